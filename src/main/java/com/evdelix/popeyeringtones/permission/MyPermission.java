/*
 * Base activity that asks for a runtime permission or, from API 30 on, for all-files storage
 * access, and reports the outcome to the subclass through PermissionListener. A subclass calls
 * startPermission or startExternalStorage with a permission and a request code. These are kept in
 * fields until afterPermission reports the code through onRequest and clears the permission.
 * Runtime prompts come back through the launcher callback. The all-files path leaves for the
 * settings screen and is resolved in onResume when the activity returns.
 */
package com.evdelix.popeyeringtones.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class MyPermission extends AppCompatActivity {

    private PermissionListener listener;
    private int mRequestCode = 0;
    /**
     * Request code and permission of the pending request. The permission is emptied once the
     * outcome is reported, and onResume checks it before acting.
     */
    private String permission = "";

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. A grant reports through afterPermission; a refusal only shows a toast and does not
     * call onPermissionDenied.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    afterPermission();
                } else {
                    Toast.makeText(this, "Please allow permission", Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires every subclass to implement PermissionListener; one that doesn't fails
        // here with a ClassCastException when it is created.
        listener = (PermissionListener) this;
    }

    /**
     * From API 30 on storage access means all-files access. Lower levels check
     * WRITE_EXTERNAL_STORAGE.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Public entry for runtime permissions: records the permission and code for later callbacks,
     * then runs the check-and-ask flow.
     */
    public void startPermission(String permission, int requestCode) {
        this.permission = permission;
        this.mRequestCode = requestCode;
        startPermission(this, permission, requestCode);
    }

    @Override
    protected void onResume() {
        // Coming back from the all-files settings screen resumes this activity, so from API 30 on
        // the grant is checked again and reported either way. Clearing permission after a denial
        // or a grant stops later resumes from reporting it again.
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                afterPermission();
            } else {
                if (listener != null) {
                    listener.onPermissionDenied(mRequestCode, permission);
                    permission = "";
                }
            }
        }
        super.onResume();
    }

    /**
     * Shows a non-cancelable explanation first. Its button opens the all-files access screen for
     * this package, and if that intent throws, the general all-files list opens instead. Result
     * code 100 is never read; the outcome is picked up in onResume when the user comes back.
     */
    private void openExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("ACCESS ALL STORAGE");
            dialog.setMessage("App needs the permission to access the all files");
            dialog.setCancelable(false);
            dialog.setPositiveButton("I UNDERSTAND", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                        startActivityForResult(intent, 100);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        startActivityForResult(intent, 100);
                    }
                }
            });
            dialog.show();
        }
    }


    /**
     * Reports at once if access is already held. Otherwise it asks through the settings screen
     * from API 30 on, or through the runtime prompt below that. For example, on API 33 with access
     * missing, the dialog opens and onResume later reports the code.
     */
    public void startExternalStorage(String permission, int requestCode) {
        this.permission = permission;
        this.mRequestCode = requestCode;

        if (isStoragePermissionGranted()) {
            afterPermission();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openExternalStorage();
            } else startPermission(this, permission, requestCode);
        }
    }

    /**
     * From API 23 on, a permission that is already held reports at once. If the system says a
     * rationale should be shown, the user is sent to the app's details settings page. Otherwise
     * the system prompt is launched and answered in requestPermissionLauncher.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void startPermission(Activity activity, String permission, int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                afterPermission();
            } else {
                if (activity.shouldShowRequestPermissionRationale(permission)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission");
                    builder.setMessage("You need to grant the " + permission + " permission for use our application");
                    builder.setCancelable(false);

                    builder.setPositiveButton("I UNDERSTAND", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                } else requestPermissionLauncher.launch(permission);
            }
        }
    }

    /**
     * Passes back the request code stored by the most recent start call, once.
     */
    private void afterPermission() {
        // Emptied before the callback, so a resume caused by the callback's own navigation does
        // not report the same request again.
        permission = "";
        if (listener != null) {
            listener.onRequest(mRequestCode);
        }
    }
}
