// Stand-in for mobile-ffmpeg (not served by any registry here): the end of an FFmpeg.executeAsync run.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
