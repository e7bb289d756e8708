/*
 * Turns the bundled raw clips into the shared CONST.ringtones list and applies a clip or Uri where
 * Android keeps tones: as the default ringtone, notification or alarm sound, or as one contact's
 * custom ringtone. The three set methods share setDefault, which writes the system setting and
 * then shows a toast. The contact method reads the selection left in CONST.POS, so that must be
 * set before it is called.
 */
package com.evdelix.popeyeringtones;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.io.File;

public class AudioStream {

    /**
     * Created once when the class loads; the class holds no state, so every caller shares this one
     * object.
     */
    private static final AudioStream instance = new AudioStream();

    public static AudioStream getInstance() {
        return instance;
    }

    /**
     * Fills CONST.ringtones anew, one entry per CONST.rawArray clip, named from ringtone_names.
     */
    public static void listRingtones(Activity activity) {
        // names is indexed by clip position, so ringtone_names needs at least as many entries as
        // rawArray.
        String[] names = activity.getResources().getStringArray(R.array.ringtone_names);
        // Cleared first so a second call rebuilds rather than appends: with three clips, two calls
        // still leave three entries.
        CONST.ringtones.clear();
        for (int i = 0; i < CONST.rawArray.length; i++) {
            CONST.ringtones.add(new GSRingtone(activity.getResources().getResourceEntryName(CONST.rawArray[i]),
                    names[i], activity.getString(R.string.app_name)));
        }
    }

    /**
     * The folder SetTone copies clips into; res/xml/file_paths shares it.
     */
    public File getRingtonePath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
    }

    public void setRingtone(Context context, Uri uri) {
        setDefault(context, RingtoneManager.TYPE_RINGTONE, uri, "Ringtone");
    }

    public void setNotification(Context context, Uri uri) {
        setDefault(context, RingtoneManager.TYPE_NOTIFICATION, uri, "Notification");
    }

    public void setAlarm(Context context, Uri uri) {
        setDefault(context, RingtoneManager.TYPE_ALARM, uri, "Alarm");
    }

    private void setDefault(Context context, int type, Uri uri, String what) {
        // This writes a system setting, which the platform refuses without the write-settings
        // permission; if it throws, the toast below is never reached.
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
        Toast.makeText(context, what + " set successfully", Toast.LENGTH_SHORT).show();
    }

    /**
     * Gives the contact the selected bundled clip, CONST.rawArray[CONST.POS].
     */
    public void assignRingtoneToContact(Activity activity, String contactId, String displayName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE,
                "android.resource://" + CONST.PACKAGE_NAME + "/" + CONST.rawArray[CONST.POS]);
        activity.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId});
        Toast.makeText(activity, "Ringtone set for " + displayName, Toast.LENGTH_SHORT).show();
    }
}
