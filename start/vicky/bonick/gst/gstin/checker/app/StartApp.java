package vicky.bonick.gst.gstin.checker.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandInServer;

/**
 * The start: runs the app under Robolectric as Android does (the manifest's application, then its launcher
 * activity, with the camera permission granted), against the stand-in server, and writes a screenshot of
 * the main screen. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 takes any free port, so a server already running elsewhere does not clash with
        // this one.
        StandInServer server = StandInServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("lookup_url", server.lookupUrl())
                    .putString("config_url", server.configUrl()).commit();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            // The services the screen started run as Android would run them.
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // Each recorded intent is run synchronously through CheckAppVersion's handleIntent
                // on this thread.
                Robolectric.buildIntentService(CheckAppVersion.class, service).create().handleIntent();
            }
            // Runs what the services and the screen posted, so their results are on screen before
            // the drawing.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so the decor view must already be laid
            // out, which setup's visible step does.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes this draw real pixels into the bitmap.
            root.draw(new Canvas(bitmap));
            // Relative to the working directory, which under Maven is the project folder.
            File file = new File("target/main-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen: " + file);
        } finally {
            server.stop();
        }
    }
}
