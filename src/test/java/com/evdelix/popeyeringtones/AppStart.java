/*
 * Runs the app under Robolectric from its launcher activity and prints the visible views that have
 * ids, indented by depth, with their text. Other tests reuse launch, open, controller and idle.
 * launch resets device state and opens the launcher screen, open starts any later activity from
 * the intent the app fired, and idle flushes the main looper between steps. main lets the class
 * run without a build tool and exits with the result.
 */
package com.evdelix.popeyeringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does, from the manifest's launcher activity, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Set before runClasses, since Robolectric reads it when its runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when every test passed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The manifest's launcher activity, started as Android starts it; the tests begin here too.
     */
    public static Activity launch() throws Exception {
        // A device has shared storage, Robolectric none. A new process also starts with
        // FileProvider's cache of folders empty, but Robolectric keeps the last test's.
        ShadowEnvironment.addExternalDir("storage");
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Resolves the manifest's MAIN/LAUNCHER entry, the same activity a home-screen tap would
        // start.
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * The last activity opened, to pause, resume or destroy it as Android does.
     */
    public static ActivityController<? extends Activity> controller;

    /**
     * Starts the activity that the intent names, as the app asked for it.
     */
    public static Activity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; the intent must name an
        // explicit component or getComponent returns null.
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Runs what the main thread has queued, as Android would between events.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print nothing, but their children are still walked.
        if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
