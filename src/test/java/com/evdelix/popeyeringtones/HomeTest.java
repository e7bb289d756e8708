/*
 * Checks the launcher screen under Robolectric: its visible controls, the share chooser, the
 * rating dialog shown on back until the app is rated, AssetsDownloader copying a raw clip and
 * rejecting bad builder input, and the all-files-access gate in front of the cutter. Each test
 * starts from a fresh launch with AsyncTask work run inline, and each dialog is found as the
 * latest one Robolectric saw.
 */
package com.evdelix.popeyeringtones;

import static com.evdelix.popeyeringtones.AppStart.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evdelix.popeyeringtones.ui.ActivityHome;
import com.evdelix.popeyeringtones.ui.AudioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private ActivityHome home;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        home = (ActivityHome) AppStart.launch();
    }

    @Test
    public void startShowsHomeScreen() {
        // The manifest's application class must be AppCore.
        assertTrue(home.getApplication() instanceof AppCore);
        for (int id : new int[]{R.id.shareImage, R.id.adView, R.id.goMain1, R.id.goMain2}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
    }

    @Test
    public void shareSendsStoreLink() {
        home.findViewById(R.id.shareImage).performClick();
        // The chooser wraps the ACTION_SEND intent under EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.share_link) + CONST.PACKAGE_NAME, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private AlertDialog backToRating() {
        // While the rating flag is unset, back shows the rating dialog instead of finishing.
        home.onBackPressed();
        idle();
        assertFalse(home.isFinishing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void backAsksForRatingUntilRated() {
        click(backToRating(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + CONST.PACKAGE_NAME, shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(new Preference(home).getBoolean(CONST.RATE));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void rateWithoutStoreOpensWebPage() {
        String web = home.getString(R.string.share_link) + CONST.PACKAGE_NAME;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, starting an intent that nothing handles throws; only the web
        // URL has a handler here, so the app must fall back to it.
        shadowOf(home.getApplication()).checkActivities(true);
        click(backToRating(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(web, shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(new Preference(home).getBoolean(CONST.RATE));
    }

    @Test
    public void laterLeavesWithoutFlag() {
        click(backToRating(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
        assertFalse(new Preference(home).getBoolean(CONST.RATE));
    }

    @Test
    public void downloaderCopiesRawClip() throws Exception {
        File target = new File(home.getCacheDir(), "clip.mp3");
        List<String> calls = new ArrayList<>();
        AssetsDownloader.Listener listener = new AssetsDownloader.Listener() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onFinish(boolean response) {
                calls.add("finish " + response);
            }
        };
        // Copies tone_low to target; the listener must see start, then finish true.
        AssetsDownloader.Builder.with(home).setRaw(R.raw.tone_low).setDestinationPath(target).setListener(listener).execute();
        idle();
        // A second run with no raw clip and a folder that doesn't exist must fail; the expected
        // list shows the first listener also receiving this run's calls.
        AssetsDownloader.Builder.with(home).setDestinationPath(home.getCacheDir() + "/missing/clip.mp3").execute();
        idle();
        assertEquals(List.of("start", "finish true", "start", "finish false"), calls);
        try (InputStream raw = home.getResources().openRawResource(R.raw.tone_low)) {
            // The copy must match the raw resource byte for byte.
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void downloaderRejectsBadInput() {
        AssetsDownloader.Builder builder = AssetsDownloader.Builder.with(home);
        // Each setter rejects bad input at once with its own message: raw id 0, a null listener, a
        // null path, and a path that is neither File nor String.
        assertEquals("setRaw Params was null", assertThrows(Exception.class, () -> builder.setRaw(0)).getMessage());
        assertEquals("setListener was null", assertThrows(Exception.class, () -> builder.setListener(null)).getMessage());
        assertEquals("setDestinationPath params was null",
                assertThrows(Exception.class, () -> builder.setDestinationPath(null)).getMessage());
        assertEquals("setDestinationPath file type must be File or String",
                assertThrows(Exception.class, () -> builder.setDestinationPath(1)).getMessage());
    }

    private void allFilesAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) home.getSystemService(Context.APP_OPS_SERVICE);
        // Sets this app's all-files-access op, which decides whether goMain2 opens the cutter or
        // asks first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), CONST.PACKAGE_NAME, mode);
    }

    @Test
    public void storageGrantedOpensCutter() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        home.findViewById(R.id.goMain2).performClick();
        assertEquals(new ComponentName(home, AudioActivity.class), shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void storageAskedAsAllFilesAccess() {
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        home.findViewById(R.id.goMain2).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Denied access shows the ACCESS ALL STORAGE dialog, whose positive button opens the
        // system all-files-access screen for this package.
        assertEquals("ACCESS ALL STORAGE", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + CONST.PACKAGE_NAME, settings.getDataString());
        // Coming back while access is still denied must start nothing.
        AppStart.controller.pause().resume();
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.goMain2).performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Drops the settings intent from the second ask, so the next check sees only what resume
        // starts.
        shadowOf(home).getNextStartedActivity();
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Once access is granted, returning from settings opens the cutter without another tap.
        AppStart.controller.pause().resume();
        assertEquals(new ComponentName(home, AudioActivity.class), shadowOf(home).getNextStartedActivity().getComponent());
    }
}
