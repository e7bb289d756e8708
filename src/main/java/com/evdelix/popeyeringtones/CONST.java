/*
 * Holds app-wide constants and static fields that screens share; ActivityRingtone writes the three
 * selection fields before starting SetTone.
 */
package com.evdelix.popeyeringtones;

import java.util.ArrayList;

public class CONST {

    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;

    // Preference key of the rating flag.
    public static final String RATE = "rate";

    public static final String SHARE_AUDIO_TITLE = "Share Audio";

    // The bundled clips, in the order the ringtone list shows them.
    public static final int[] rawArray = {R.raw.tone_low, R.raw.tone_mid, R.raw.tone_high};

    // Filled by AudioStream.listRingtones, one entry per rawArray clip.
    public static final ArrayList<GSRingtone> ringtones = new ArrayList<>();

    // The selection SetTone acts on.
    public static int POS = 0;
    public static String SELECTED_SHOW_FILE_NAME = "";
    /**
     * Either a RingtoneManager type or ActivityRingtone's CONTACT or SHARE code.
     */
    public static int SELECTED_TYPE = 0;
}
