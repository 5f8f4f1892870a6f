/*
 * Checks day-based rules in GstUtils against Robolectric's default shared preferences: the daily
 * update check, the server version comparison, and when a promo is loaded. Each helper writes its
 * preferences with commit, so the call that follows reads them.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    private final Context c = RuntimeEnvironment.getApplication();
    private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
    /**
     * The stored day values are days of the year, as the assertion on promo_last_view_day shows.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    private final StringBuilder pkg = new StringBuilder(), text = new StringBuilder(), img = new StringBuilder();

    private boolean checkDue(int lastDay) {
        p.edit().putInt("last_update_day", lastDay).commit();
        return GstUtils.isUpdateCheckDue(c);
    }

    @Test
    public void updateCheckIsDueOnceADay() {
        assertTrue(GstUtils.isUpdateCheckDue(c));
        assertFalse(checkDue(today));
        assertTrue(checkDue(today - 1));
        assertTrue("a later day of the year was last year", checkDue(today + 1));
    }

    @Test
    public void serverVersionIsNewerAbove25() {
        p.edit().putInt("srv_apk_version", 25).commit();
        assertFalse(GstUtils.isServerVersionNewer(c));
        p.edit().putInt("srv_apk_version", 26).commit();
        assertTrue(GstUtils.isServerVersionNewer(c));
    }

    private boolean promo(String description, int lastViewDay) {
        // The builders are emptied so that each call's output is seen on its own.
        pkg.setLength(0);
        text.setLength(0);
        img.setLength(0);
        p.edit().putString("promo_package", "com.example.promo").putString("promo_description", description)
                .putString("promo_poster", "iVBOR").putInt("promo_last_view_day", lastViewDay).commit();
        return GstUtils.loadPromoIfDue(c, pkg, text, img);
    }

    @Test
    public void promoIsDueOnlyForAnUninstalledDescribedUnseenPackage() {
        // The cases run in this order: empty description, seen 6 days ago, seen 14 days ago, asked
        // again at once, package installed, and then a stored day after today.
        assertFalse(promo("", today - 14));
        assertFalse(promo("Try it", today - 6));
        assertTrue(promo("Try it", today - 14));
        assertEquals("com.example.promo|Try it|iVBOR", pkg + "|" + text + "|" + img);
        // Loading the promo records today as its last view day, which is why the next call returns
        // false.
        assertEquals(today, p.getInt("promo_last_view_day", 0));
        assertFalse(GstUtils.loadPromoIfDue(c, pkg, text, img));
        // Robolectric's package manager is told the promo package is installed, and it is removed
        // again afterwards.
        shadowOf(c.getPackageManager()).addPackage("com.example.promo");
        assertFalse(promo("Try it", today - 14));
        shadowOf(c.getPackageManager()).removePackage("com.example.promo");
        assertTrue("a later day of the year was last year", promo("Try it", today + 1));
    }
}
