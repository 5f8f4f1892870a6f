package vicky.bonick.gst.gstin.checker.app;

import static android.Manifest.permission.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vicky.bonick.gst.gstin.checker.app.TestSupport.*;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.vision.CameraSource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import unnamed.GstUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScanTest {
    // HELD with its first "1" read as "I", among other words.
    private static final String SEEN = "TAX INVOICE\nGSTIN: 27AABCDI234E1Z8 DATE 01/02\nTOTAL 500";
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    /** Creates the preview surface as Android does, which starts the camera. */
    private static MainActivity start(MainActivity a) {
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        // The callbacks are copied first so that a callback which adds or removes callbacks while
        // it runs cannot break the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) c.surfaceCreated(h);
        idle();
        return a;
    }

    private static MainActivity scanning(boolean auto) {
        // commit writes at once, so the activity reads the value when it is created.
        prefs().edit().putBoolean("key_auto_search", auto).commit();
        return start(launchMain());
    }

    private static Camera cam(MainActivity a) {
        // The field is null while no camera is open, as the denied-permission test checks.
        return ReflectionHelpers.getField(a, "camera");
    }

    private static boolean previewing(MainActivity a) {
        return cam(a) != null && shadowOf(cam(a)).isPreviewing();
    }

    private static boolean lineDrawn(View o) {
        Canvas c = new Canvas();
        // LEGACY graphics records draw calls on the shadow canvas instead of painting pixels. The
        // overlay draws its line only while shown, so any recorded line means it is on.
        o.draw(c);
        return shadowOf(c).getLinePaintHistoryCount() > 0;
    }

    private static boolean overlayOn(MainActivity a) {
        return lineDrawn(a.findViewById(R.id.scanner_overlay));
    }

    private static void show(String t) {
        CameraSource.showText(t);
        idle();
    }

    private static String gstin(MainActivity a) {
        return ((TextView) a.findViewById(R.id.gstin_text)).getText().toString();
    }

    private static void tap(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static int vis(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void cameraPermissionIsAskedThenStartsCameraAndAsksForNotifications() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Code 101 goes with the camera request here, and 102 with the notification request.
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED.
        a.onRequestPermissionsResult(101, new String[]{CAMERA}, new int[]{-1});
        idle();
        assertEquals(a.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(cam(a));
        assertNull(latestDialog());
        // The grant comes before the result call, so any permission check made inside the handler
        // sees it.
        shadowOf(app()).grantPermissions(CAMERA);
        a.onRequestPermissionsResult(101, new String[]{CAMERA}, new int[]{0});
        idle();
        assertTrue(previewing(a));
        // Leaving the app destroys the preview surface, which stops the camera; coming back starts it again.
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) c.surfaceDestroyed(h);
        assertFalse(previewing(a));
        assertTrue(previewing(start(a)));
        // The notification permission is asked only once the camera runs.
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void readGstinIsCorrectedStopsCameraAndIsLookedUp() throws Exception {
        // The look-up waits until the camera's state is seen: its dialog's closing restarts scanning.
        PausedExecutorService bg = new PausedExecutorService();
        // AsyncTask background work now waits in bg until runAll, so the stopped camera and hidden
        // overlay can be checked before the look-up answer arrives.
        ShadowPausedAsyncTask.overrideExecutor(bg);
        MainActivity a = scanning(true);
        show(SEEN);
        assertEquals(HELD, gstin(a));
        assertFalse(previewing(a));
        assertFalse(overlayOn(a));
        bg.runAll();
        assertEquals("Deogiri Spices", text(waitForDialogWith(R.id.firm_trade_name), R.id.firm_trade_name));
        assertEquals(1, standIn.server.lookups());
    }

    @Test
    public void withoutAutoLookupReadGstinShowsButtons() {
        MainActivity a = scanning(false);
        show(SEEN);
        assertEquals(HELD, gstin(a));
        for (int id : new int[]{R.id.scan_button, R.id.details_button, R.id.validate_button}) assertEquals(VISIBLE, vis(a, id));
        assertNull(latestDialog());
        assertEquals(0, standIn.server.lookups());
    }

    @Test
    public void textWithoutGstinShowsNaOnlyWhenNothingShown() {
        MainActivity a = scanning(false);
        show("TOTAL 500\nTHANK YOU");
        assertEquals("N/A", gstin(a));
        show(SEEN);
        // After a GSTIN is shown and scanning restarts, text without a GSTIN leaves that GSTIN on
        // screen and the camera keeps running.
        tap(a, R.id.scan_button);
        show("TOTAL 500");
        assertTrue(previewing(a));
        assertEquals(HELD, gstin(a));
    }

    @Test
    public void sameGstinWithinFourSecondsIsDropped() {
        MainActivity a = scanning(false);
        show(SEEN);
        tap(a, R.id.scan_button);
        // The looper clock is not advanced between the two reads, so the repeat falls inside the
        // window the test name gives. Because the repeat is dropped, the camera keeps running and
        // the scan button stays gone.
        show(SEEN);
        assertTrue(previewing(a));
        assertEquals(GONE, vis(a, R.id.scan_button));
    }

    @Test
    public void scanAgainRestartsCameraAndOverlay() {
        MainActivity a = scanning(false);
        show(SEEN);
        // Clears the text; otherwise the restart would feed SEEN again on start, the repeat would
        // be handled at once, and the preview check would depend on that.
        CameraSource.showText(null);
        tap(a, R.id.scan_button);
        assertTrue(previewing(a));
        assertTrue(overlayOn(a));
        show(HELD_2);
        assertEquals(HELD_2, gstin(a));
    }

    @Test
    public void torchShowsTogglesAndNeedsACamera() {
        MainActivity a = launchMain();
        FloatingActionButton f = a.findViewById(R.id.flash_button);
        tap(a, R.id.flash_button);
        assertEquals(a.getString(R.string.flash_unavailable), ShadowToast.getTextOfLatestToast());
        Camera c = Camera.open();
        // Changes to p reach the app's camera only because parameters are shared across opens;
        // release frees the camera for the app.
        Camera.Parameters p = c.getParameters(); // shared by every later open of camera 0
        c.release();
        shadowOf(p).setSupportedFlashModes("off");
        p.setFlashMode("off");
        start(a);
        assertNotEquals(VISIBLE, f.getVisibility());
        shadowOf(p).setSupportedFlashModes("off", "torch");
        // Restarting opens the camera again, and this time torch is among the supported modes.
        tap(a, R.id.scan_button);
        assertEquals(VISIBLE, f.getVisibility());
        tap(a, R.id.flash_button);
        assertEquals("torch", cam(a).getParameters().getFlashMode());
        assertEquals(a.getColor(R.color.accent), f.getBackgroundTintList().getDefaultColor());
        // The tag records the torch state; the tint switches to the accent colour while it is on.
        assertEquals(true, f.getTag());
        tap(a, R.id.flash_button);
        assertEquals("off", cam(a).getParameters().getFlashMode());
        assertEquals(false, f.getTag());
    }

    @Test
    public void manualEntryStopsScanningAndCancelBringsItBack() {
        MainActivity a = scanning(false);
        tap(a, R.id.manual_entry_button);
        assertFalse(previewing(a));
        assertFalse(overlayOn(a));
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(previewing(a));
        assertTrue(overlayOn(a));
        show(HELD);
        assertEquals(HELD, gstin(a));
    }

    @Test
    public void overlayDrawsAMovingLineOnlyWhenShown() {
        ScannerOverlay o = new ScannerOverlay(app(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.width, "100").addAttribute(R.attr.line_speed, "3").build());
        Canvas c = new Canvas();
        // Drawn before show, so it records nothing; the two lines counted come from the two draws
        // while shown.
        o.draw(c);
        o.show();
        o.draw(c);
        o.draw(c);
        o.hide();
        o.draw(c);
        ShadowCanvas s = shadowOf(c);
        assertEquals(2, s.getLinePaintHistoryCount());
        ShadowCanvas.LinePaintHistoryEvent l = s.getDrawnLine(0);
        // Each draw moves the line down by line_speed: 3 after the first, 6 after the second.
        assertEquals(3, l.startY, 0);
        assertEquals(6, s.getDrawnLine(1).startY, 0);
        // The line spans the overlay's width attribute, 100 dp, in pixels.
        assertEquals(GstUtils.dpToPx(100), l.stopX, 0);
        assertEquals(GstUtils.dpToPx(250), s.getDrawnRoundRect(0).bottom, 0);
        assertEquals(app().getColor(R.color.scanner_line), l.paint.getColor());
        assertEquals(4, l.paint.getStrokeWidth(), 0);
    }
}
