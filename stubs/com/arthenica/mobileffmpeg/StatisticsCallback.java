// Stand-in for mobile-ffmpeg (not served by any registry here): receives a run's Statistics.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
