/*
 * Exercises the once-a-day server config and the prompts it drives on MainActivity: the version
 * check service, a forced-update gate, a promo dialog, the rate prompt, the extra link and the
 * main menu. Each test seeds shared preferences, launches the screen through TestSupport, then
 * reads the dialogs, started intents and stored preferences. launch() keeps the newest
 * MainActivity in a for the helpers, and next() takes started activities in the order they were
 * queued, so each assertion consumes exactly one intent.
 */
package vicky.bonick.gst.gstin.checker.app;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vicky.bonick.gst.gstin.checker.app.TestSupport.*;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.GstUtils;

@RunWith(RobolectricTestRunner.class)
public class DailyConfigTest {

    /**
     * The folder holding config.json and the images it names; the stubs.data system property can
     * override it.
     */
    private static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/server/data"));
    private static final long DAY = 86400000L;
    /**
     * Day of year when the test object is built, compared with the stored last_update_day and used
     * to backdate the promo view day.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    private final String pkg = app().getPackageName();
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private MainActivity a;

    /**
     * Pops the oldest activity intent not yet read; it returns null once the queue is empty.
     */
    private Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private void assertStorePage(String id) {
        assertEquals("market://details?id=" + id, next().getDataString());
    }

    /**
     * Builds a fresh menu on the current screen each call, so the check reflects the preferences
     * as they stand now.
     */
    private boolean rateItemShown() {
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m.findItem(R.id.action_rate).isVisible();
    }

    /** Launches the main screen; returns whether it opened a dialog. */
    private boolean launch() {
        // Counting shown dialogs before and after the launch tells whether this launch added one,
        // even when earlier launches left dialogs in the list.
        int shown = ShadowDialog.getShownDialogs().size();
        a = launchMain();
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    @Test
    public void versionCheckServiceStoresTheStandInConfigOnceADayUnderItsNotice() throws Exception {
        // Battery optimisation is left on for the first run; the service is then expected to post
        // a foreground notice on the silent channel.
        PowerManager pm = app().getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations(pkg, false);
        launchMain();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(CheckAppVersion.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent MainActivity started, so it gets the same
        // extras the app passes.
        IntentServiceController<CheckAppVersion> service = Robolectric.buildIntentService(CheckAppVersion.class, started).create();
        Notification[] notice = new Notification[1];
        // The notice is captured when a preference is written, because by the end of handleIntent
        // the service has left the foreground and its last notification reads null.
        OnSharedPreferenceChangeListener onStore = (p, k) -> notice[0] = shadowOf(service.get()).getLastForegroundNotification();
        prefs().registerOnSharedPreferenceChangeListener(onStore);
        service.handleIntent();
        assertEquals("GC_silent_nid", notice[0].getChannelId());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());

        // Expected values come from the same config.json and image file, so the test keeps working
        // when that data changes.
        JSONObject conf = new JSONObject(Files.readString(DATA.resolve("config.json")));
        // The promo poster is stored as Base64 text of the image bytes.
        String poster = Base64.getEncoder().encodeToString(Files.readAllBytes(DATA.resolve(conf.getString("promo_image"))));
        assertEquals(conf.getString("ua"), prefs().getString("user_agent", null));
        assertEquals(conf.getString("gm_tgu"), prefs().getString("gm_tgu", null));
        assertEquals(conf.getInt("version"), prefs().getInt("srv_apk_version", 0));
        assertEquals(today, prefs().getInt("last_update_day", 0));
        assertEquals(conf.getInt("promo_version"), prefs().getInt("promo_version", 0));
        assertEquals(conf.getString("promo_package"), prefs().getString("promo_package", null));
        assertEquals(conf.getString("promo_description"), prefs().getString("promo_description", null));
        assertEquals(poster, prefs().getString("promo_poster", null));

        // The second pass runs with last_update_day already equal to today and battery
        // optimisation ignored; user_agent keeps the value set here and no foreground notice id is
        // recorded.
        prefs().edit().putString("user_agent", "asked again").commit();
        shadowOf(pm).setIgnoringBatteryOptimizations(pkg, true);
        CheckAppVersion again = Robolectric.buildIntentService(CheckAppVersion.class, started).create().handleIntent().get();
        assertEquals("asked again", prefs().getString("user_agent", null));
        assertEquals(0, shadowOf(again).getLastForegroundNotificationId());
    }

    @Test
    public void newerServerVersionBlocksTheScreenUntilUpdated() throws Exception {
        // A stored server version of 26 is expected to be newer than the app, so every launch
        // opens the update gate.
        prefs().edit().putInt("srv_apk_version", 26).commit();
        // Both buttons are tried on fresh launches; either one finishes the activity, and the
        // loop's assertions run once per button.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            launch();
            Dialog gate = latestDialog();
            assertEquals(a.getString(R.string.update_required_message), text(gate, android.R.id.message));
            // Back must not dismiss the gate.
            gate.onBackPressed();
            assertTrue(gate.isShowing());
            click(gate, button);
            assertTrue(a.isFinishing());
        }
        // Only one store-page intent is queued after the two launches, so just one of the two
        // buttons opens the store.
        assertStorePage(pkg);
        assertNull(next());
    }

    /**
     * The last view day is set fourteen days back, which the test expects to make the promo due on
     * the next launch.
     */
    private void storePromo(String poster) {
        prefs().edit().putString("promo_package", "com.example.promo").putString("promo_description", "Try <b>it</b>")
                .putString("promo_poster", poster).putInt("promo_last_view_day", today - 14).commit();
    }

    @Test
    public void duePromoShowsItsPictureOrTextAndOpensItsStorePage() throws Exception {
        storePromo(Base64.getEncoder().encodeToString(Files.readAllBytes(DATA.resolve("placeholder.png"))));
        launch();
        // The picture is decoded from the stored poster, so the dialog may appear only after
        // background work; waitForDialogWith waits for it.
        Dialog message = waitForDialogWith(R.id.message_image);
        ImageView image = message.findViewById(R.id.message_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The description's HTML tags are rendered, leaving the plain text.
        assertEquals("Try it", text(message, R.id.message_text));
        click(message, BUTTON_POSITIVE);
        assertStorePage("com.example.promo");

        // An empty poster hides the image and shows the dialog with text alone.
        storePromo("");
        assertTrue(launch());
        message = latestDialog();
        assertEquals(View.GONE, message.findViewById(R.id.message_image).getVisibility());
        assertEquals("Try it", text(message, R.id.message_text));
        click(message, BUTTON_POSITIVE);
        assertStorePage("com.example.promo");
    }

    @Test
    public void ratePromptWaitsForItsThresholdsAndRemindersUntilRated() {
        // With the first launch four days back, the first launch shows no prompt but the second
        // does, so a launch count is kept alongside the elapsed time.
        prefs().edit().putLong("rate_first_launch_time", System.currentTimeMillis() - 4 * DAY).commit();
        assertFalse(launch());
        assertTrue(rateItemShown());
        assertTrue(launch());
        assertEquals(a.getString(R.string.rate_message, a.getString(R.string.app_name)), text(latestDialog(), android.R.id.message));
        // While the prompt is up, the Rate menu item is hidden.
        assertFalse(rateItemShown());
        click(latestDialog(), BUTTON_NEGATIVE);

        // Choosing later sets a new wait: once rate_later_time is four days old, the prompt again
        // needs one more launch before it shows.
        prefs().edit().putLong("rate_later_time", System.currentTimeMillis() - 4 * DAY).commit();
        assertFalse(launch());
        assertTrue(launch());
        click(latestDialog(), BUTTON_NEGATIVE);
        // With the later launch count reset to 0, the launch just after clicking later shows
        // nothing.
        prefs().edit().putInt("rate_later_launch_count", 0).commit();
        assertFalse(launch());

        // After that launch, backdating the later time is enough for the next launch to prompt at
        // once.
        prefs().edit().putLong("rate_later_time", System.currentTimeMillis() - 4 * DAY).commit();
        assertTrue(launch());
        // Rating records the app as rated and opens its store page; after that, neither the prompt
        // nor the menu item comes back.
        click(latestDialog(), BUTTON_POSITIVE);
        assertTrue(GstUtils.isAppRated(a));
        assertStorePage(pkg);
        assertFalse(launch());
        assertFalse(rateItemShown());
    }

    @Test
    public void extraLinkOpensInTelegramWhenInstalledElseInTheBrowser() {
        String link = "https://t.me/example";
        prefs().edit().putString("gm_tgu", link).commit();
        launch();
        View extra = a.findViewById(R.id.extra_link_text);
        assertEquals(View.VISIBLE, extra.getVisibility());
        // The packages build up across passes: none installed gives no target package, so the link
        // opens in any viewer; with org.telegram.plus alone it goes there; once
        // org.telegram.messenger is also installed it goes to messenger, so messenger wins when
        // both are present.
        for (String telegram : new String[]{null, "org.telegram.plus", "org.telegram.messenger"}) {
            if (telegram != null) {
                shadowOf(a.getPackageManager()).addPackage(telegram);
            }
            extra.performClick();
            Intent open = next();
            assertEquals(Intent.ACTION_VIEW + " " + link + " " + telegram, open.getAction() + " " + open.getDataString() + " " + open.getPackage());
        }
    }

    @Test
    public void mainMenuSharesOpensScreensAndRates() {
        launch();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent sits inside the chooser as its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + pkg));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        assertEquals(HistoryActivity.class.getName(), next().getComponent().getClassName());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
        RoboMenuItem rate = new RoboMenuItem(R.id.action_rate);
        a.onOptionsItemSelected(rate);
        // Picking Rate hides the item it was given, marks the app rated and opens the store page.
        assertFalse(rate.isVisible());
        assertTrue(GstUtils.isAppRated(a));
        assertStorePage(pkg);
        assertFalse(rateItemShown());
    }
}
