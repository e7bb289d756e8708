/*
 * Holds three strings for one ringtone in public fields, all set by the constructor.
 */
package com.evdelix.popeyeringtones;

public class GSRingtone {
    public String MY_NAME, SHOW_FILENAME, RAW_FILE_NAME;

    public GSRingtone(String rawFileName, String showFileName, String myName) {

        SHOW_FILENAME = showFileName;
        RAW_FILE_NAME = rawFileName;
        MY_NAME = myName;
    }
}
