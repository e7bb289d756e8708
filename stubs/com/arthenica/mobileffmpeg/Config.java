// Stand-in for mobile-ffmpeg (not served by any registry here): return codes and the statistics
// callback that FFmpeg hands each later run's Statistics.
package com.arthenica.mobileffmpeg;

public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;

    static StatisticsCallback statisticsCallback;

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }
}
