// Stand-in for mobile-ffmpeg (not served by any registry here): one run's execution id and how
// long it took.
package com.arthenica.mobileffmpeg;

/**
 * Unlike the library's class, this has no getters.
 */
public class Statistics {

    private final long executionId;
    private final long time;

    public Statistics(long executionId, long time) {
        this.executionId = executionId;
        this.time = time;
    }

    @Override
    public String toString() {
        return "Statistics{executionId=" + executionId + ", time=" + time + "ms}";
    }
}
