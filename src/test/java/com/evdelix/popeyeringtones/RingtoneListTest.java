/*
 * Robolectric tests that drive the ringtone list screen through its real views. setUp launches the
 * home activity and clicks goMain1. It then opens the activity that click started as the
 * ActivityRingtone under test and keeps its ringtoneList, and every test works on those two
 * fields. Row actions go through choose, which clicks a row, runs queued work with idle, and
 * clicks one option in the dialog that appeared. Tests then read the results back from Settings,
 * the contacts provider, the started intents or the ringtone folder.
 */
package com.evdelix.popeyeringtones;

import static com.evdelix.popeyeringtones.AppStart.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evdelix.popeyeringtones.ui.ActivityRingtone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListTest {

    private ActivityRingtone screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Any AsyncTask background work runs at once on the calling thread, so its results are in
        // place before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // ShadowMediaPlayer rejects a data source that has no MediaInfo, so every source is given
        // a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity home = AppStart.launch();
        home.findViewById(R.id.goMain1).performClick();
        // The cast throws ClassCastException if the goMain1 click started some other activity.
        screen = (ActivityRingtone) AppStart.open(shadowOf(home).getNextStartedActivity());
        list = screen.findViewById(R.id.ringtoneList);
    }

    /**
     * Rows are counted among the list's attached child views, not adapter positions, so a row that
     * is not laid out gives null. If the row click shows no dialog, getLatestDialog gives null and
     * the option lookup fails.
     */
    private void choose(int row, int option) {
        list.getChildAt(row).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        idle();
    }

    /**
     * Builds the android.resource URI for a row's entry in CONST.rawArray, the form the screen is
     * expected to store in Settings and in contacts.
     */
    private static String clipUri(int row) {
        return "android.resource://" + CONST.PACKAGE_NAME + "/" + CONST.rawArray[row];
    }

    @Test
    public void listsEveryBundledClip() {
        String[] names = screen.getResources().getStringArray(R.array.ringtone_names);
        // Names are compared in order, and the loop runs over the string array, so that array must
        // be no longer than the list.
        assertEquals(CONST.rawArray.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
    }

    /**
     * Reads the resource id that the row's play drawable was created from, so the icon checks
     * compare resource ids rather than bitmaps.
     */
    private int icon(int row) {
        ImageView play = list.getChildAt(row).findViewById(R.id.play);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPreviewsAndPauses() {
        list.getChildAt(1).findViewById(R.id.play).performClick();
        idle();
        assertEquals(R.drawable.ic_pause, icon(1));
        // Row 0 still shows play, so starting one preview changes only its own row's icon.
        assertEquals(R.drawable.ic_play, icon(0));
        list.getChildAt(1).findViewById(R.id.play).performClick();
        idle();
        assertEquals(R.drawable.ic_play, icon(1));
    }

    @Test
    public void setsDefaultSounds() {
        // The two arrays are parallel. For example, i = 1 clicks row 1, picks lay2 and expects
        // ALARM_ALERT to hold clipUri(1).
        String[] settings = {Settings.System.RINGTONE, Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND};
        int[] options = {R.id.lay1, R.id.lay2, R.id.lay3};
        for (int i = 0; i < options.length; i++) {
            choose(i, options[i]);
            assertEquals(clipUri(i), Settings.System.getString(screen.getContentResolver(), settings[i]));
            String name = CONST.ringtones.get(i).SHOW_FILENAME + ".mp3";
            // Each choice must also leave a copy named after the clip's SHOW_FILENAME, with .mp3,
            // in the ringtone folder.
            assertTrue(new File(AudioStream.getInstance().getRingtonePath(screen), name).isFile());
        }
    }

    @Test
    public void withoutWriteSettingsAsksFirst() {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Marks the WRITE_SETTINGS app-op as errored for this app's uid, the denied state the
        // screen must detect before writing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), CONST.PACKAGE_NAME, AppOpsManager.MODE_ERRORED);
        choose(0, R.id.lay1);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        // Nothing is written while the permission is missing.
        assertEquals(null, Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), CONST.PACKAGE_NAME, AppOpsManager.MODE_ALLOWED);
        // The result comes back as cancelled even though the app-op is now allowed, so the screen
        // must re-check the permission rather than trust the result code.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(clipUri(0), Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void contactGetsClip() {
        // Seeds FakeProvider with a single contact whose _ID is 7.
        FakeProvider.rows = new MatrixCursor(new String[]{ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME});
        FakeProvider.rows.addRow(new Object[]{"7", "Olive"});
        // Registers FakeProvider under the contacts authority, so the screen's contact queries and
        // updates reach it.
        Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
        // With WRITE_CONTACTS already granted, the row option goes straight to the contact picker.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        choose(2, R.id.lay4);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(505, picker.requestCode);
        // The picked contact URI ends in id 7. The update must set CUSTOM_RINGTONE to row 2's clip
        // URI and pass only that id as its selection argument.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals(clipUri(2), FakeProvider.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertArrayEquals(new String[]{"7"}, FakeProvider.updatedArgs);
    }

    @Test
    public void shareSendsCopiedFile() {
        choose(0, R.id.lay5);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File copy = new File(AudioStream.getInstance().getRingtonePath(screen), CONST.ringtones.get(0).SHOW_FILENAME + ".mp3");
        // The stream must be the FileProvider URI for the copied file under the package name plus
        // .provider, so the provider's paths must cover the ringtone folder.
        assertEquals(FileProvider.getUriForFile(screen, CONST.PACKAGE_NAME + ".provider", copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
