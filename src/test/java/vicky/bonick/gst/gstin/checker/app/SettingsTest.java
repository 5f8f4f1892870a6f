package vicky.bonick.gst.gstin.checker.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vicky.bonick.gst.gstin.checker.app.TestSupport.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.*;
import android.view.View;
import android.widget.*;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String ACTION = "key_action_after_response";
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();

    private static void frames() {
        // Advances the looper clock by 50 ms and runs whatever falls due, including delayed posts
        // that idle alone would leave waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void screenShowsSummaryAndStoresPrefs() {
        // Stored before the screen starts, so the summary is built from "2".
        prefs().edit().putString(ACTION, "2").commit();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        ListPreference l = (ListPreference) f.findPreference(ACTION);
        assertEquals(2, f.getPreferenceScreen().getPreferenceCount());
        assertEquals("Stay on screen", l.getSummary());
        ListView rows = f.getView().findViewById(android.R.id.list);
        // Row 0 is the action list; clicking it opens its choice dialog, whose item 1 stores "1".
        rows.performItemClick(null, 0, 0);
        frames();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        frames();
        assertEquals("Close the app", l.getSummary());
        assertEquals("1", prefs().getString(ACTION, null));
        // A read with a false default still gives true, so a true value is already stored; tapping
        // row 1 then turns it off.
        assertTrue(prefs().getBoolean("key_auto_search", false));
        rows.performItemClick(null, 1, 1);
        assertFalse(prefs().getBoolean("key_auto_search", true));
    }

    private static MainActivity lookUpAndClose(String action) throws Exception {
        prefs().edit().putString(ACTION, action).commit();
        MainActivity m = launchMain();
        m.findViewById(R.id.manual_entry_button).performClick();
        ((EditText) latestDialog().findViewById(R.id.gstin_input)).setText(HELD);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The result dialog's positive button runs the configured action.
        click(waitForDialogWith(R.id.firm_trade_name), DialogInterface.BUTTON_POSITIVE);
        return m;
    }

    @Test
    public void action1FinishesMainScreen() throws Exception {
        assertTrue(lookUpAndClose("1").isFinishing());
    }

    @Test
    public void action2KeepsScreenWithButtons() throws Exception {
        MainActivity m = lookUpAndClose("2");
        assertFalse(m.isFinishing());
        for (int id : new int[]{R.id.scan_button, R.id.details_button, R.id.validate_button}) {
            assertEquals(View.VISIBLE, m.findViewById(id).getVisibility());
        }
    }
}
