/*
 * Shared values and steps of the Robolectric tests. The StandIn rule runs around each test, first
 * clearing static state that would otherwise carry over between tests in the same JVM, then
 * starting a server and pointing the app's settings at it. The helpers drive the paused main
 * looper by hand: nothing posted to it runs until idle is called, so waitFor alternates idling
 * with short sleeps while background threads and the server work.
 */
package vicky.bonick.gst.gstin.checker.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.CameraSource;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;
import unnamed.GstUtils;

/** Shared steps of the tests: the stand-in server, the app's settings, the main screen and its dialogs. */
final class TestSupport {

    static final String HELD = "27AABCD1234E1Z8";
    static final String HELD_2 = "29AAFCG5678H1Z3";
    static final String NOT_HELD = "33AAACT9876R1ZD";

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The stand-in server of one test: the app's settings point at it and what a test before left is cleared. */
    static final class StandIn extends ExternalResource {
        StandInServer server;

        @Override
        protected void before() throws Exception {
            // Static fields outlive a single test, so the helper, the details cache and the
            // camera's shown text are reset before each one.
            GstUtils.helper = null;
            GstUtils.detailsCache.evictAll();
            CameraSource.showText(null);
            // Port 0 lets the system pick a free port; the URLs written below carry the port
            // actually bound.
            server = StandInServer.start(0);
            prefs().edit().putString("lookup_url", server.lookupUrl()).putString("config_url", server.configUrl()).commit();
        }

        @Override
        protected void after() {
            // ExternalResource calls this even when the test fails, so the port is always freed.
            server.stop();
        }
    }

    /** Opens the main screen as the launcher does, with the camera permission granted. */
    static MainActivity launchMain() {
        // Granted before the build, so the screen starts with the camera permission already in
        // place.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with 10 ms sleeps, so roughly ten seconds plus idle time before the
        // test fails.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a showing dialog that holds the view with this id. */
    static Dialog waitForDialogWith(int id) throws InterruptedException {
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(id) != null);
        return latestDialog();
    }

    static void click(Dialog dialog, int which) {
        // Pending main-looper work runs before the click, and the work the click posts runs after
        // it. Only appcompat AlertDialogs pass the cast.
        idle();
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
