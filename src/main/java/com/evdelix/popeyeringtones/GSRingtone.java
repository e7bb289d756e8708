package com.evdelix.popeyeringtones;

public class GSRingtone {
    public String MY_NAME, SHOW_FILENAME, RAW_FILE_NAME;

    /**
     * The first argument is the raw file name and the second is the shown name.
     */
    public GSRingtone(String str, String str2, String my_name) {

        SHOW_FILENAME = str2;
        RAW_FILE_NAME = str;
        MY_NAME = my_name;
    }
}
