/*
 * Copies one raw app resource into a file on a background thread and reports the start and the
 * boolean outcome to an optional listener on the UI thread. All settings are static, so the
 * Builder writes them and any instance created afterward reads them. Call with() first, then
 * setRaw, setDestinationPath and optionally setListener, then execute() or build(). A later
 * configuration replaces the one that any task not yet run will use.
 */
package com.evdelix.popeyeringtones;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetsDownloader extends AsyncTask<Void, Boolean, Boolean> {
    private static final String TAG = "Android Assets";
    private static Activity activity;
    private static int rawId;
    private static File destinationFile;
    /**
     * Stays as initialized until setRaw runs; any value but "raw" makes doInBackground skip the
     * copy and return false.
     */
    private static String downloadType = "";
    private static Listener mListener;

    public AssetsDownloader(Activity activity) {

        AssetsDownloader.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStart();
        }
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        Boolean state = false;
        try {
            if (downloadType.equals("raw")) {

                try (InputStream inputStream = activity.getResources().openRawResource(rawId);
                     FileOutputStream fileOutputStream = new FileOutputStream(destinationFile)) {
                    // Copies in 1024-byte chunks until read returns -1; a 2500-byte resource takes
                    // writes of 1024, 1024 and 452 bytes.
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = inputStream.read(buffer, 0, 1024)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                }

                // Reached only when the copy finished and both streams closed without throwing.
                state = true;
            }
        } catch (Exception ie) {
            // Any failure, such as an unknown resource id or an unwritable destination, leaves
            // state false, so the listener receives false.
            ie.printStackTrace();
            print("Exception => " + ie.getMessage());
        }

        return state;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (mListener != null) {
            mListener.onFinish(aBoolean);
        }
        super.onPostExecute(aBoolean);

    }

    private static void print(Object object) {

        Log.e(TAG, "print: " + object);
    }

    /**
     * Turns a message into a checked Exception, which is how each Builder setter rejects bad
     * input.
     */
    private static void forceStop(Object object) throws Exception {
        throw new Exception(String.valueOf(object));
    }

    /**
     * Uses the static activity from the most recent constructor call and posts to the UI thread,
     * so it can be called from doInBackground.
     */
    public static void showToast(Object object) {

        activity.runOnUiThread(() -> {
            Toast.makeText(activity, String.valueOf(object), Toast.LENGTH_SHORT).show();
        });
    }

    public interface Listener {

        void onStart();

        void onFinish(boolean response);
    }


    public static class Builder {

        /**
         * Static, so the most recent with() call decides the activity for every Builder.
         */
        private static Activity buildActivity;

        private Builder() {
        }

        public static Builder with(Activity activity) {

            buildActivity = activity;

            return new Builder();
        }

        /**
         * Accepts a File as is or builds one from a path String; null or any other type throws.
         */
        public Builder setDestinationPath(Object object) throws Exception {

            if (object != null) {
                if (object instanceof File) {
                    destinationFile = (File) object;
                } else if (object instanceof String) {
                    destinationFile = new File((String) object);
                } else {
                    forceStop("setDestinationPath file type must be File or String");
                }
            } else
                forceStop("setDestinationPath params was null");

            return this;
        }

        public Builder setRaw(int rawInt) throws Exception {
            // Zero, which Android never assigns as a resource id, is rejected; any nonzero id is
            // stored without further checks.
            if (rawInt != 0) {
                downloadType = "raw";
                rawId = rawInt;
            } else
                forceStop("setRaw Params was null");

            return this;
        }

        public Builder setListener(Listener listener) throws Exception {

            if (listener != null) {
                mListener = listener;
            } else
                forceStop("setListener was null");

            return this;
        }

        /**
         * build returns an unstarted task, while execute starts one at once and returns it; both
         * read the shared static settings.
         */
        public AssetsDownloader build() {

            return new AssetsDownloader(buildActivity);
        }

        public AsyncTask execute() {
            return new AssetsDownloader(buildActivity).execute();
        }


    }

}
