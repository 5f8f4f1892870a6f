/*
 * Checks that the running application is a GSTINApplication, that the package's launcher intent
 * resolves to MainActivity, and that building that activity from the intent yields a screen
 * holding every expected view.
 */
package vicky.bonick.gst.gstin.checker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    @Test
    public void launcherOpensTheMainScreenWithItsViews() throws Exception {
        assertTrue(TestSupport.app() instanceof GSTINApplication);
        // Camera access is granted before launch, so the screen is built with that permission
        // already held.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        // The class is loaded from the launcher component's name, so the test follows what the
        // manifest declares instead of naming the activity up front.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(MainActivity.class, launcher);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Work posted during setup is drained here, so views added after creation exist before the
        // lookups below.
        TestSupport.idle();
        for (int id : new int[]{R.id.toolbar, R.id.camera_preview, R.id.scanner_overlay, R.id.gstin_text, R.id.refresh_button,
                R.id.scan_button, R.id.details_button, R.id.validate_button, R.id.flash_button, R.id.manual_entry_button, R.id.info_button}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
