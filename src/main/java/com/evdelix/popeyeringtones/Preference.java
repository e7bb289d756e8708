/*
 * Stores boolean flags in one private SharedPreferences file; getBoolean returns false for any
 * name never stored.
 */
package com.evdelix.popeyeringtones;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public Preference(Context context) {

        pref = context.getSharedPreferences(CONST.PACKAGE_NAME + "1", Context.MODE_PRIVATE);
        editor = pref.edit();

    }

    public void setBoolean(String name, Boolean value) {

        editor.putBoolean(name, value);
        // commit writes synchronously, so the value is on disk before setBoolean returns.
        editor.commit();

    }

    public boolean getBoolean(String name) {

        return pref.getBoolean(name, false);

    }

}
