/*
 * Lists the device's audio files, previews a chosen track inside a trim range, cuts that range
 * with FFmpeg into a cache folder, and offers the clip as ringtone, alarm, notification or contact
 * ringtone, or for sharing. Tapping a list item prepares a new MediaPlayer and opens a full-screen
 * dialog with a range bar, play/pause and select controls. The fields mediaPlayer, startTrim and
 * endTrim are shared by the range listener, the playback monitor and the trim step. Selecting runs
 * trimAudio. On success, currentFile and currentUri are set and checkPermission runs. That leads
 * to the option menu, or first to a permission request (code 101) and the write-settings screen
 * (code 404). Picking a contact returns through request 505.
 */
package com.evdelix.popeyeringtones.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.evdelix.popeyeringtones.AudioStream;
import com.evdelix.popeyeringtones.CONST;
import com.evdelix.popeyeringtones.R;
import com.evdelix.popeyeringtones.StorageConfiguration;
import com.evdelix.popeyeringtones.adapter.AudioAdapter;
import com.evdelix.popeyeringtones.pick_media.ItemMedia;
import com.evdelix.popeyeringtones.pick_media.MyMediaQuery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import vocsy.ads.AdsHandler;
import vocsy.ads.GoogleAds;

public class AudioActivity extends AppCompatActivity {

    private ImageView backButton, dlPlayPause, refresh, dlCancel;
    private RecyclerView recyclerView;
    private LinearLayout wait, adContainer;
    private AudioAdapter adapter;
    /**
     * One player per selected track; it is released when another track is picked and again in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The dialog views below are null until setupDialog runs, which is why several uses check for
     * null.
     */
    private RangeSeekBar rangeSeekBar;
    private Dialog dialog;
    private TextView musicTitle, musicDuration;
    private RelativeLayout selectDialog;
    /**
     * Set only when a trim succeeds; every option-menu action works on currentUri from the latest
     * successful trim.
     */
    private File currentFile=null;
    private Uri currentUri=null;
    /**
     * Trim bounds in milliseconds; they start as the whole track (0 to its duration) and change
     * only on user drags of the range bar.
     */
    private int startTrim=0;
    private int endTrim=0;
    /**
     * Main-looper handler that schedules the monitor runnable, which is replaced each time
     * playback starts.
     */
    private Handler mHandler;
    private Runnable monitor;

    /**
     * Finds only views in the activity layout; the dialog's views are looked up in setupDialog.
     */
    private void bindView() {
        adContainer = findViewById(R.id.adContainer);
        recyclerView = findViewById(R.id.recyclerView);
        wait = findViewById(R.id.wait);
        refresh = findViewById(R.id.refresh);
        backButton = findViewById(R.id.back_bt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        bindView();

        // The ad area is hidden entirely when ads are switched off, rather than left empty.
        adContainer.setVisibility(AdsHandler.isAdsOn() ? View.VISIBLE : View.GONE);
        GoogleAds.getInstance().addBigNativeView(this, adContainer);

        // The adapter is created before the first query so the list passed to onDone has an
        // adapter to fill.
        setAdapter();
        getData();

        // Refresh reruns the same audio query and shows the wait overlay again.
        refresh.setOnClickListener(view -> {
            getData();
        });

        backButton.setOnClickListener(view -> onBackPressed());

        // The handler and the dialog are created after the list is set up; both are needed only
        // once the user taps an item, after onCreate has returned.
        createHandler();

        setupDialog();

    }

    private void createHandler() {
        mHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * MyMediaQuery reports through its listener: onStart shows the wait overlay, and onDone fills
     * the adapter and hides the overlay half a second later.
     */
    private void getData() {
        new MyMediaQuery(this, MyMediaQuery.TYPE_AUDIO, new MyMediaQuery.Listener() {
            @Override
            public void onStart() {
                wait.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDone(ArrayList<ItemMedia> list) {
                if (adapter != null) {
                    adapter.updateList(list);
                }
                new Handler().postDelayed(() -> wait.setVisibility(View.GONE), 500);
            }
        }).execute();
    }

    /**
     * Always gives three fields for FFmpeg time arguments, dropping the milliseconds. For example,
     * 3725000 ms gives hrs 1, mns 62 % 60 = 2, scs 5000 / 1000 = 5, so the result is "01:02:05".
     * Hours are not capped at 24.
     */
    @SuppressLint("DefaultLocale")
    public String timerConversionFfmpeg(long value) {
        String audioTime;
        int dur = (int) value;
        int hrs = (dur / 3600000);
        int mns = (dur / 60000) % 60;
        int scs = dur % 60000 / 1000;

        audioTime = String.format("%02d:%02d:%02d", hrs, mns, scs);
        return audioTime;
    }

    /**
     * Display form of the same conversion: the hours field appears only when it is non-zero. So
     * 75000 ms gives "01:15" and 3725000 ms gives "01:02:05".
     */
    public String timerConversion(long value) {
        String audioTime;
        int dur = (int) value;
        int hrs = (dur / 3600000);
        int mns = (dur / 60000) % 60;
        int scs = dur % 60000 / 1000;

        if (hrs > 0) {
            audioTime = String.format("%02d:%02d:%02d", hrs, mns, scs);
        } else {
            audioTime = String.format("%02d:%02d", mns, scs);
        }

        return audioTime;
    }

    private void setAdapter() {
        adapter = new AudioAdapter(this);
        adapter.setOnClickListener((position, media) -> {
            // The previous preview and its monitor are stopped before the player is replaced
            // below.
            pauseMediaPlayer();
            if (musicTitle != null) {
                musicTitle.setText(media.getDisplayName());
            }
            if (musicDuration != null) {
                // Duration strings hold milliseconds; a non-numeric value makes parseLong throw
                // here.
                musicDuration.setText(timerConversion(Long.parseLong(media.getDuration())));
            }
            if (rangeSeekBar != null){
                rangeSeekBar.setProgressDescription("0");
            }
            if (rangeSeekBar != null){
                // The bar spans the full track and both thumbs go to its ends, so a new selection
                // starts with the whole track chosen.
                rangeSeekBar.setRange(0, Float.parseFloat(media.getDuration()));
            }
            if (rangeSeekBar != null){
                rangeSeekBar.setValue(0, Float.parseFloat(media.getDuration()));
            }
            // Reset to match the thumbs just set, because setValue does not count as a user change
            // and so never reaches the listener.
            startTrim=0;
            endTrim=Integer.parseInt(media.getDuration());

            // A new player is made for each selection and the previous one released. The range
            // listener and the monitor read the field, so they always act on the latest player.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer=new MediaPlayer();

            // The listener is attached again on each selection. Only user drags update the trim
            // bounds, and each drag seeks the player to the left thumb so a preview starts at the
            // new start.
            rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    if (isFromUser){
                        mediaPlayer.seekTo((int) leftValue);
                        startTrim=(int) leftValue;
                        endTrim=(int) rightValue;
                        // The thumb labels use the short display format, not the FFmpeg one.
                        rangeSeekBar.setLeftProgressDescription(timerConversion((int) leftValue));
                        rangeSeekBar.setRightProgressDescription(timerConversion((int) rightValue));
                    }
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }
            });

            // If preparing fails, the error is printed and shown, and the dialog stays closed.
            try {
                // prepare() is synchronous, so the player is ready to start by the time the dialog
                // opens.
                mediaPlayer.setDataSource(AudioActivity.this,media.getUri());
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(AudioActivity.this, "Cannot open this audio", Toast.LENGTH_SHORT).show();
                return;
            }

            if (dialog != null){
                dialog.show();
            }

            // The select handler is replaced on each selection so it captures the current media
            // item.
            selectDialog.setOnClickListener(view -> {
                dialog.dismiss();
                // The clips go into a subfolder of the app cache; mkdirs also creates any missing
                // parent folders.
                String baseDirectory=getCacheDir() + "/.tempRing";
                File folder = new File(baseDirectory);
                if (!folder.exists()){
                    folder.mkdirs();
                }


                // length of the selected range
                int trimLength=endTrim - startTrim;

                // Preview playback is stopped before the trim starts.
                pauseMediaPlayer();

                // The output name comes from the track's display name, so a clip left from an
                // earlier trim of the same track is removed first.
                File outputFile = new File(baseDirectory + "/"+ StorageConfiguration.getName(media.getDisplayName()));
                if(outputFile.exists()){
                    outputFile.delete();
                }

                // ffmpeg's -t takes a length, not an end point, so trimLength (end minus start) is
                // passed. For example, start 30000 ms and end 75000 ms give "-ss
                // 00:00:30 -t 00:00:45". Both values lose their milliseconds in the conversion.
                trimAudio(media.getUri().getPath(),timerConversionFfmpeg(startTrim),timerConversionFfmpeg(trimLength),outputFile.getAbsolutePath());


            });

        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

    }

    /**
     * FFmpeg runs asynchronously. "-ss" before "-i" sets the input start point, "-t" sets the
     * length, and "-c copy" copies the streams without re-encoding. The callback reacts only to a
     * success return code, by storing the output file and its content URI and going on to the
     * permission check. Any other code leaves currentFile and currentUri as they were, and nothing
     * more happens.
     */
    public void trimAudio(String inputPath,
                          String startTime,
                          String duration,
                          String outputPath) {

        FFmpeg.executeAsync(
                new String[]{
                        "-ss", startTime, // start time
                        "-i", inputPath, // Input
                        "-t", duration, // duration
                        "-c", "copy", // set output codec to copy
                        outputPath // output
                },
                new ExecuteCallback() {

                    @Override
                    public void apply(long executionId, int returnCode) {
                        if (returnCode == Config.RETURN_CODE_SUCCESS) {
                            currentFile=new File(outputPath);
                            // The authority is the package name plus ".provider" and must match a
                            // FileProvider declared for the app; getUriForFile throws if the file
                            // is outside that provider's configured paths.
                            currentUri=FileProvider.getUriForFile(AudioActivity.this, getPackageName() + ".provider", currentFile);
                            checkPermission();
                        }
                    }
                });

        // Registered after the call is queued; FFmpeg progress statistics are only written to the
        // debug log.
        Config.enableStatisticsCallback(newStatistics -> Log.d("FFMPEG", "apply: " + newStatistics));

    }


    /**
     * Built once and reused for every selection. The transparent background and match-parent size
     * let the layout draw its own full-screen look.
     */
    private void setupDialog() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dailog_audio_cut);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rangeSeekBar = dialog.findViewById(R.id.rangeSeekBar);
        musicTitle = dialog.findViewById(R.id.music_title);
        musicDuration = dialog.findViewById(R.id.music_duration);
        musicDuration.setText("00:00");
        dlPlayPause = dialog.findViewById(R.id.dl_playpause);
        dlCancel = dialog.findViewById(R.id.cancel);
        selectDialog = dialog.findViewById(R.id.selectDialog);



        // Toggles playback. Starting playback also starts a fresh monitor, and pausing goes
        // through pauseMediaPlayer, which cancels it.
        dlPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        dlPlayPause.setImageResource(R.drawable.ic_pause);

                        // Polls every 500 ms, updating the time label, and stops playback once it
                        // passes endTrim. For example, with endTrim 75000 and a position of 75400
                        // it pauses and rewinds to startTrim. Because it polls, playback can run
                        // up to about half a second past the end before it stops.
                        monitor = new Runnable() {
                            @Override
                            public void run() {
                                    musicDuration.setText(timerConversion(mediaPlayer.getCurrentPosition()));

                                if (mediaPlayer.getCurrentPosition() > endTrim){
                                    pauseMediaPlayer();
                                    mediaPlayer.seekTo(startTrim);
                                }else {
                                    mHandler.postDelayed(this, 500);
                                }
                            }
                        };

                        // The first check runs half a second after playback starts.
                        mHandler.postDelayed(monitor, 500);

                    } else {
                        pauseMediaPlayer();
                    }

                }


            }
        });

        // Cancel pauses and closes the dialog but keeps the player, so reopening the same item is
        // not needed to resume.
        dlCancel.setOnClickListener(view -> {
            pauseMediaPlayer();
            if (dialog != null) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Stops the preview monitor. Pauses only a playing player, and the play icon is reset only in
     * that case.
     */
    private void pauseMediaPlayer() {
        // The pending monitor is removed even when no player exists or it is already paused.
        mHandler.removeCallbacks(monitor);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (dlPlayPause != null) {
                    dlPlayPause.setImageResource(R.drawable.ic_play);
                }
            }
        }
    }


    /**
     * Below API 23 the menu opens directly. On newer versions it opens when write-settings access
     * is present, or else when all three listed permissions are granted; otherwise an explanation
     * dialog is shown first.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                    optionMenu();
                } else {
                    openDialogForPermission();
                }
            } else {
                optionMenu();
            }
        } else {
            optionMenu();
        }
    }

    /**
     * Only a positive button is shown, since the negative text is null; tapping it starts the
     * runtime request.
     */
    private void openDialogForPermission() {
        showDialog(this, getResources().getString(R.string.permission_title),
                getResources().getString(R.string.permission_msg),
                getResources().getString(R.string.permission_positive), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        grantAllPermissions();
                    }
                }, null, null);
    }

    /**
     * The result arrives in onRequestPermissionsResult under request code 101, whether or not the
     * permissions were granted.
     */
    private void grantAllPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                101);
    }

    /**
     * Write-settings access has no runtime request, so after request 101 its settings screen opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Request 404 brings the user back to onActivityResult, where write access is checked
            // again.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), 404);
        }
    }

    /**
     * Each part of the alert is added only when its text is non-null, so callers pass null to
     * leave out a title, message or button.
     */
    public static void showDialog(Context context, String title, String msg,
                                  String positiveText, DialogInterface.OnClickListener positiveOnClick, String negativeText, DialogInterface.OnClickListener negativeOnClick) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        if (title != null)
            dialog.setTitle(title);
        if (msg != null)
            dialog.setMessage(msg);
        if (positiveText != null)
            dialog.setPositiveButton(positiveText, positiveOnClick);
        if (negativeText != null)
            dialog.setNegativeButton(negativeText, negativeOnClick);

        dialog.create().show();
    }

    /**
     * A new dialog is built on each call. The first five rows map to ringtone, alarm,
     * notification, contact and share; the cancel row is hidden, so the dialog closes through a
     * choice or by dismissal.
     */
    private void optionMenu() {
        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_lay);
        dialog.show();
        LinearLayout setRingtone = dialog.findViewById(R.id.lay1);
        LinearLayout setAlarm = dialog.findViewById(R.id.lay2);
        LinearLayout setNotification = dialog.findViewById(R.id.lay3);
        LinearLayout setContact = dialog.findViewById(R.id.lay4);
        LinearLayout setShare = dialog.findViewById(R.id.lay5);
        LinearLayout setCancel = dialog.findViewById(R.id.lay6);
        setCancel.setVisibility(View.GONE);

        setRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioStream.getInstance().setRingtone(AudioActivity.this, currentUri);
                dialog.dismiss();
            }
        });

        setAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioStream.getInstance().setAlarm(AudioActivity.this, currentUri);
                dialog.dismiss();
            }
        });

        setNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioStream.getInstance().setNotification(AudioActivity.this, currentUri);
                dialog.dismiss();
            }
        });

        setContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The contact picker returns under request 505 and is handled by
                // assignPickedContact.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 505);
                dialog.dismiss();
            }
        });

        setShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read and write access to the clip's URI is granted to each activity the package
                // manager resolves for the chooser intent, in addition to the read flag on the
                // intent itself.
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/mp3");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, currentUri);
                Intent shareIntent = Intent.createChooser(intent, CONST.SHARE_AUDIO_TITLE);
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, currentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(shareIntent);
            }
        });


        setCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 505 returns from the contact picker. For 404, the option menu opens only once
        // write-settings access is present.
        if (requestCode == 505 && resultCode == RESULT_OK) {
            assignPickedContact(this, data);
        } else if (requestCode == 404) {
            if (Settings.System.canWrite(this)) {
                optionMenu();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The monitor is removed before the player is released, so no pending check runs against a
        // released player.
        mHandler.removeCallbacks(monitor);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Gives the contact picked for request 505 the selected clip; the ringtone list uses it too.
     */
    public static void assignPickedContact(Activity activity, Intent data) {
        // Reads the _ID and DISPLAY_NAME of the cursor's first row and passes them to AudioStream.
        // Any exception, including a missing column, is logged and swallowed, and
        // try-with-resources closes the cursor.
        if (data.getData() != null) {
            ContentResolver resolver = activity.getContentResolver();
            try (Cursor cursor = resolver.query(data.getData(), new String[]{
                                ContactsContract.Data._ID,
                                ContactsContract.Data.DISPLAY_NAME,
                        },
                        null, null, null)) {

                if (cursor != null) {
                    cursor.moveToFirst();
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
                    AudioStream.getInstance().assignRingtoneToContact(activity, id, displayName);
                }

            } catch (Exception ex) {
                Log.e("TAG", "onActivityResult: " + ex.getMessage());
            }

        }
    }
}
