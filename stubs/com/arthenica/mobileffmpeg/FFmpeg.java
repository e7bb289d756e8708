// Stand-in for mobile-ffmpeg (not served by any registry here): runs the machine's ffmpeg program
// with the given arguments on a thread of its own, and reports on the main thread.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {

    private static final AtomicLong executions = new AtomicLong();

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = executions.incrementAndGet();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            long start = System.currentTimeMillis();
            int returnCode = run(arguments);
            // A single Statistics is sent, after the process ends, whereas the library calls the
            // statistics callback repeatedly while a run goes on.
            Statistics statistics = new Statistics(executionId, System.currentTimeMillis() - start);
            main.post(() -> {
                if (Config.statisticsCallback != null) {
                    Config.statisticsCallback.apply(statistics);
                }
                callback.apply(executionId, returnCode);
            });
        }).start();
        return executionId;
    }

    /**
     * Any exception while starting or waiting for the process gives return code 1.
     */
    private static int run(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            return new ProcessBuilder(command)
                    .redirectInput(new File("/dev/null"))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                    .waitFor();
        } catch (Exception e) {
            return 1;
        }
    }
}
