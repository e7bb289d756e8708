/*
 * Copies the raw resource at CONST.POS as an mp3 into the ringtone directory that AudioStream
 * provides, naming it after CONST.SELECTED_SHOW_FILE_NAME, then acts on CONST.SELECTED_TYPE once
 * the background step ends. Those CONST fields are read while the task runs, so they must be set
 * before execute(). doInBackground returns "SUCCESS" or "FAIL", and only the share branch checks
 * that result; the other branches act on the resource id, so they run even after a failed copy.
 */
package com.evdelix.popeyeringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SetTone extends AsyncTask<String, String, String> {

    private static final String TAG = "SetTone";

    private Activity context;
    private File savedFile;

    public SetTone(Activity context) {

        this.context = context;

    }

    @Override
    protected String doInBackground(String... strings) {

        byte[] audio;

        try (InputStream inputStream = context.getResources().openRawResource(CONST.rawArray[CONST.POS])) {

            // The buffer is sized from available() and filled by a single read call.
            audio = new byte[inputStream.available()];
            inputStream.read(audio);

        } catch (IOException e) {

            Log.e(TAG, "IOException: " + e.getMessage());
            // A failed read ends the task before any directory or file is touched.
            return "FAIL";

        }

        String path = AudioStream.getInstance().getRingtonePath(context).getAbsolutePath();
        String name;
        // Example: "Theme" becomes "Theme.mp3" while "Theme.mp3" is kept; any name containing
        // ".mp3" anywhere is left unchanged.
        if (CONST.SELECTED_SHOW_FILE_NAME.contains(".mp3")) {
            name = CONST.SELECTED_SHOW_FILE_NAME;
        } else {
            name = CONST.SELECTED_SHOW_FILE_NAME + ".mp3";
        }

        if (!new File(path).exists()) {
            // mkdirs also creates missing parent directories; its result is not checked, so a
            // failure shows up as the FileNotFoundException below.
            new File(path).mkdirs();
        }

        // FileOutputStream replaces any existing file with the same name.
        try (FileOutputStream outputStream = new FileOutputStream(path + "/" + name)) {

            outputStream.write(audio);
            outputStream.flush();

        } catch (FileNotFoundException e) {

            Log.e(TAG, "FileNotFoundException: " + e.getMessage());
            return "FAIL";

        } catch (IOException e) {

            Log.e(TAG, "IOException: " + e.getMessage());
            return "FAIL";

        }

        // savedFile is assigned only here, so the share branch reads it only after "SUCCESS".
        savedFile = new File(path + "/" + name);
        return "SUCCESS";
    }

    @Override
    protected void onPostExecute(String s) {

        // The ringtone, notification and alarm types pass the android.resource URI of the raw id,
        // not the copied file, and only 105 uses the copy. Any other value does nothing.
        switch (CONST.SELECTED_TYPE) {

            case RingtoneManager.TYPE_RINGTONE:

                AudioStream.getInstance().setRingtone(context, Uri.parse("android.resource://" + CONST.PACKAGE_NAME + "/" + CONST.rawArray[CONST.POS]));
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                AudioStream.getInstance().setNotification(context, Uri.parse("android.resource://" + CONST.PACKAGE_NAME + "/" + CONST.rawArray[CONST.POS]));
                break;

            case RingtoneManager.TYPE_ALARM:

                AudioStream.getInstance().setAlarm(context, Uri.parse("android.resource://" + CONST.PACKAGE_NAME + "/" + CONST.rawArray[CONST.POS]));
                break;

            case 104:

                // Pick a contact; the result is handled by the activity
                context.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 505);
                break;

            case 105:

                if (s.equals("SUCCESS")) {
                    // The authority is the package name plus ".provider", so it has to match the
                    // FileProvider the app declares.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", savedFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("audio/mp3");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent srcIntent = Intent.createChooser(shareIntent, CONST.SHARE_AUDIO_TITLE);
                    List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(srcIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Grants read and write on the uri to every app that can handle the chooser
                    // intent, in addition to the read flag the intent carries.
                    for (ResolveInfo resInfo : infos) {
                        String packageName = resInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    context.startActivity(srcIntent);
                } else {
                    // A failed copy in the share case is reported only through this short toast.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Something Want Wrong...", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }

    }

}
