/*
 * Drives the audio cutter screen end to end under Robolectric. FakeProvider answers as MediaStore,
 * and each of its rows points to a real six-second clip made by ffmpeg, so ffmpeg and ffprobe must
 * be on the path. The tests cover listing and refreshing device audio, previewing and player
 * release in the trim dialog, and cutting a range chosen by dragging the seek bar. They also cover
 * the write-settings detour, using the cut file as ringtone and share stream, and MyMediaQuery on
 * image and video rows.
 */
package com.evdelix.popeyeringtones;

import static com.evdelix.popeyeringtones.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelix.popeyeringtones.pick_media.ItemMedia;
import com.evdelix.popeyeringtones.pick_media.MyMediaQuery;
import com.evdelix.popeyeringtones.ui.AudioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCutterTest {

    /**
     * Column order matches the values addClip writes: path, date, title, size, album, artist,
     * album id, artist id, duration in ms, id.
     */
    private static final String[] AUDIO = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media._ID};

    private Activity home;
    private AudioActivity cutter;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The background work of each AsyncTask runs at once on the calling thread, so idling the
        // main looper is enough to see its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every player reports a 6000 ms length with no preparation delay, matching the generated
        // clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        home = AppStart.launch();
    }

    private static String run(String... command) throws Exception {
        // Error output is merged in and read before waitFor, so a full pipe can't stall the
        // process and a failure shows ffmpeg's message.
        java.lang.Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    private void addClip(String title) throws Exception {
        File clip = new File(home.getFilesDir(), title + ".mp3");
        // Makes a 6 s 440 Hz sine wave, matching the 6000 ms duration column.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=6", clip.getPath());
        // Appends to the current rows, so openCutter must create the cursor before the first
        // addClip.
        FakeProvider.rows.addRow(new Object[]{clip.getPath(), "0", title, clip.length(), "", "", "1", "1", "6000", "1"});
    }

    private void openCutter() throws Exception {
        // rows is static, so each test starts from a fresh cursor rather than an earlier test's
        // clips.
        FakeProvider.rows = new MatrixCursor(AUDIO);
        addClip("Sea Song");
        Robolectric.setupContentProvider(FakeProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) home.getSystemService(Context.APP_OPS_SERVICE);
        // With all-files access granted, the goMain2 tap starts the cutter directly instead of
        // asking first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), CONST.PACKAGE_NAME, AppOpsManager.MODE_ALLOWED);
        home.findViewById(R.id.goMain2).performClick();
        cutter = (AudioActivity) AppStart.open(shadowOf(home).getNextStartedActivity());
        list = cutter.findViewById(R.id.recyclerView);
    }

    private String rowText(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsDeviceAudio() throws Exception {
        openCutter();
        assertEquals(View.VISIBLE, cutter.findViewById(R.id.wait).getVisibility());
        // Runs tasks due within 500 ms so the pending list query completes and the wait view
        // hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, cutter.findViewById(R.id.wait).getVisibility());
        // The app must close the cursor it read.
        assertTrue(FakeProvider.last.isClosed());
        assertEquals(1, list.getChildCount());
        assertEquals("Sea Song", rowText(0, R.id.title));
        assertEquals("00:06", rowText(0, R.id.length));
        addClip("River Song");
        // Refresh queries again and FakeProvider copies the current rows, so the new clip appears
        // second.
        cutter.findViewById(R.id.refresh).performClick();
        idle();
        assertEquals("River Song", rowText(1, R.id.title));
    }

    private Dialog trimDialog() {
        list.getChildAt(0).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trimDialogPreviews() throws Exception {
        openCutter();
        Dialog dialog = trimDialog();
        assertEquals("Sea Song", ((TextView) dialog.findViewById(R.id.music_title)).getText().toString());
        ImageView play = dialog.findViewById(R.id.dl_playpause);
        play.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(!dialog.isShowing());
        // mediaPlayer is private and read by reflection. Reopening the dialog must release the
        // first player, and destroying the activity must release the second, both ending in
        // State.END.
        MediaPlayer first = ReflectionHelpers.getField(cutter, "mediaPlayer");
        trimDialog();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = ReflectionHelpers.getField(cutter, "mediaPlayer");
        AppStart.controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    /**
     * Drags the range's right handle to the middle, cuts, and waits for ffmpeg's answer.
     */
    private File cut() throws Exception {
        Dialog dialog = trimDialog();
        View bar = dialog.findViewById(R.id.rangeSeekBar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Pressing at width - 1 grabs the right handle, and releasing at half width puts the end
        // near 3 s of 6; cutsChosenRange accepts 1.5 to 4.5 s.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        dialog.findViewById(R.id.selectDialog).performClick();
        // ffmpeg runs in real time off the main thread, so this polls up to 200 × 50 ms = 10 s,
        // idling each time, until a new dialog replaces the trim dialog.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == dialog; i++) {
            Thread.sleep(50);
            idle();
        }
        // Where the cut is expected: the cache dir, then .tempRing, then Sea Song.mp3.
        return new File(cutter.getCacheDir(), ".tempRing/" + StorageConfiguration.getName("Sea Song"));
    }

    @Test
    public void cutsChosenRange() throws Exception {
        openCutter();
        File clip = cut();
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", clip.getPath()));
        assertTrue(String.valueOf(seconds), seconds > 1.5 && seconds < 4.5);
        // Finding lay1 means the option dialog, not the trim dialog, is now on top.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.lay1) != null);
    }

    @Test
    public void cutWithoutWriteSettingsAsksForPermission() throws Exception {
        openCutter();
        AppOpsManager appOps = (AppOpsManager) cutter.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings op makes Settings.System.canWrite false for the app.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), CONST.PACKAGE_NAME, AppOpsManager.MODE_ERRORED);
        cut();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = ask.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(cutter.getString(R.string.permission_title), title.getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(cutter).getLastRequestedPermission();
        // Grants every permission in the request; the three results assume it asks for three.
        cutter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent settings = shadowOf(cutter).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), CONST.PACKAGE_NAME, AppOpsManager.MODE_ALLOWED);
        // The result is canceled on purpose: the app must check canWrite again rather than the
        // result code, and then show the option dialog.
        shadowOf(cutter).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.lay1) != null);
    }

    @Test
    public void usesCutClip() throws Exception {
        openCutter();
        File clip = cut();
        ShadowDialog.getLatestDialog().findViewById(R.id.lay1).performClick();
        // The expected content Uri comes from the same FileProvider authority, the package plus
        // .provider.
        Uri ringtone = FileProvider.getUriForFile(cutter, CONST.PACKAGE_NAME + ".provider", clip);
        assertEquals(ringtone.toString(), Settings.System.getString(cutter.getContentResolver(), Settings.System.RINGTONE));
        // A second cut writes the same file name, so its shared stream must equal the ringtone
        // Uri.
        cut();
        ShadowDialog.getLatestDialog().findViewById(R.id.lay5).performClick();
        Intent send = shadowOf(cutter).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ringtone, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private List<String> query(String type) {
        List<String> names = new ArrayList<>();
        new MyMediaQuery(home, type, new MyMediaQuery.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(ArrayList<ItemMedia> arrayList) {
                for (ItemMedia media : arrayList) {
                    names.add(media.getDisplayName());
                }
            }
        }).execute();
        // Idling runs whatever the query posted to the main thread before names is read.
        idle();
        return names;
    }

    @Test
    public void queriesImagesAndVideo() {
        // With no provider registered for the media authority, the query must still finish with an
        // empty list.
        assertEquals(List.of(), query(MyMediaQuery.TYPE_IMAGES));
        Robolectric.setupContentProvider(FakeProvider.class, MediaStore.AUTHORITY);
        FakeProvider.rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RESOLUTION,
                MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns._ID});
        // FakeProvider ignores the Uri, so both rows come back for either type; what is checked is
        // that image and video rows with these columns become items.
        FakeProvider.rows.addRow(new Object[]{"/a.jpg", "Camera", "1", "a.jpg", "", "1", "10", "0", "1"});
        FakeProvider.rows.addRow(new Object[]{"/b.mp4", "Camera", "2", "b.mp4", "640x480", "1", "20", "5000", "2"});
        assertEquals(List.of("a.jpg", "b.mp4"), query(MyMediaQuery.TYPE_IMAGES));
        assertEquals(List.of("a.jpg", "b.mp4"), query(MyMediaQuery.TYPE_VIDEO));
    }
}
