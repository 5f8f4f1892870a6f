/*
 * Tests GSTIN entry on MainActivity: the manual entry dialog, lookups against the server held by
 * the TestSupport.StandIn rule, the details dialog with copy, share and report, caching,
 * cancellation and failure, and the showSearchResult bridge that answers a lookup from a page
 * body. enter() types a value and presses Check without idling, so tests can see the loading state
 * before waitFor or waitForDialogWith lets the lookup finish. The server's lookups() count tells
 * whether a result came from the cache or from a request.
 */
package vicky.bonick.gst.gstin.checker.app;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vicky.bonick.gst.gstin.checker.app.TestSupport.*;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.GstUtils;

@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest {

    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a launched main screen.
        a = launchMain();
    }

    @After
    public void tearDown() throws Exception {
        // Blocks until an empty task run through MainActivity's executor completes, so the test
        // waits for that executor to reach it before finishing.
        MainActivity.getExecutor(a).submit(() -> { }).get();
    }

    /** Types s in the manual entry dialog and presses Check, without idling after. */
    private EditText enter(String s) {
        // The dialog opens from the manual entry button, and the looper is idled so it is shown
        // before its field is read.
        a.findViewById(R.id.manual_entry_button).performClick();
        idle();
        Dialog d = latestDialog();
        EditText in = d.findViewById(R.id.gstin_input);
        in.setText(s);
        ((AlertDialog) d).getButton(BUTTON_POSITIVE).performClick();
        return in;
    }

    private Dialog details() throws Exception {
        enter(HELD);
        return waitForDialogWith(R.id.firm_trade_name);
    }

    private String clip() {
        return ((ClipboardManager) app().getSystemService("clipboard")).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void validEntryShowsSavesAndCachesTheRecord() throws Exception {
        // Padded lowercase input still shows HELD, so entry is trimmed and upper-cased before the
        // lookup.
        enter(" " + HELD.toLowerCase() + " ");
        // Right after Check, the dialog tracked as active is the newest one shown, and it is
        // visible while the lookup runs.
        assertSame(MainActivity.getActiveDialog(a), latestDialog());
        assertTrue(latestDialog().isShowing());
        Dialog d = waitForDialogWith(R.id.firm_trade_name);
        assertEquals(HELD, text(d, R.id.firm_gstin));
        assertEquals("Deogiri Spices", text(d, R.id.firm_trade_name));
        assertEquals("Ward-C-601, Pune", text(d, R.id.firm_state_jurisdiction));
        // Saving happens apart from showing, so the test polls until the record is stored.
        waitFor(() -> GstUtils.getHelper(a).getAll().size() == 1);
        assertEquals(HELD, GstUtils.getHelper(a).getAll().get(0).getGstin());
        click(d, BUTTON_POSITIVE);
        // Refresh after closing builds a new details dialog, yet the server still counts one
        // lookup, so the record came from the cache.
        a.findViewById(R.id.refresh_button).performClick();
        assertNotSame(d, waitForDialogWith(R.id.firm_trade_name));
        assertEquals(1, standIn.server.lookups());
    }

    @Test
    public void invalidEntrySetsErrorAndLooksNothingUp() throws Exception {
        // HELD with its 8s changed to 9s is rejected, as is empty input; both set an error on the
        // field and start no lookup.
        assertNotNull(enter(HELD.replace('8', '9')).getError());
        assertNotNull(enter("").getError());
        assertNull(MainActivity.getActiveDialog(a));
        assertEquals(0, standIn.server.lookups());
    }

    @Test
    public void notHeldShowsNotFound() throws Exception {
        enter(NOT_HELD);
        Dialog d = waitForDialogWith(R.id.firm_pan);
        assertEquals(NOT_HELD, text(d, R.id.firm_gstin));
        assertEquals("AAACT9876R", text(d, R.id.firm_pan));
        assertEquals("Tamil Nadu", text(d, R.id.firm_state));
    }

    @Test
    public void failedLookupShowsItsMessageNotNotFound() throws Exception {
        // Lookups are pointed at a path on the test server that this test expects to fail, with %s
        // where the GSTIN goes.
        prefs().edit().putString("lookup_url", standIn.server.baseUrl() + "/none/%s").commit();
        enter(HELD);
        // A failure clears the active dialog and shows a plain message dialog rather than the
        // not-found layout.
        waitFor(() -> MainActivity.getActiveDialog(a) == null && latestDialog().isShowing());
        assertNull(latestDialog().findViewById(R.id.firm_pan));
        assertEquals(a.getString(R.string.lookup_failed), text(latestDialog(), android.R.id.message));
    }

    @Test
    public void cancelledLookupDropsTheResult() throws Exception {
        enter(HELD);
        // Cancelling the loading dialog doesn't stop the request, since the server still counts
        // it, but the result is neither shown nor cached.
        latestDialog().cancel();
        waitFor(() -> standIn.server.lookups() == 1 && MainActivity.getActiveDialog(a) == null);
        assertNull(latestDialog().findViewById(R.id.firm_trade_name));
        assertNull(GstUtils.detailsCache.get(HELD));
    }

    @Test
    public void fieldTapCopiesItsText() throws Exception {
        details().findViewById(R.id.firm_trade_name).performClick();
        idle();
        ListView l = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // The popup's first entry is the Copy item, so a click at position 0 copies the field's
        // text.
        assertEquals(a.getString(R.string.copy), l.getAdapter().getItem(0).toString());
        l.performItemClick(null, 0, 0);
        assertEquals("Deogiri Spices", clip());
        assertEquals("Trade name copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndReportOpenChoosers() throws Exception {
        // Negative shares a text naming the GSTIN and trade name; neutral on a refreshed dialog
        // starts a report mail whose subject contains the GSTIN.
        click(details(), BUTTON_NEGATIVE);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        String s = ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(s, s.contains("GSTIN: " + HELD) && s.contains("Trade name: Deogiri Spices"));
        a.findViewById(R.id.refresh_button).performClick();
        click(waitForDialogWith(R.id.firm_trade_name), BUTTON_NEUTRAL);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent m = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("add-dgcei@nic.in", m.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(m.getStringExtra(Intent.EXTRA_SUBJECT).contains(HELD));
    }

    @Test
    public void copyButtonCopiesTheShownGstin() throws Exception {
        click(details(), BUTTON_POSITIVE);
        // With the details closed, the validate button copies the GSTIN on show.
        a.findViewById(R.id.validate_button).performClick();
        assertEquals(HELD, clip());
    }

    /** Starts a look-up of HELD, then answers it through the script bridge for HELD_2. */
    private Dialog bridge(String body) throws Exception {
        enter(HELD);
        // The result URL carries HELD_2 while HELD is being looked up; the dialog shows HELD_2's
        // data, and the cache gains an entry under HELD.
        a.showSearchResult("https://x" + GstUtils.substituteChars("/r/izaxjbcuih-nhxznd/") + HELD_2 + "/", body);
        Dialog d = latestDialog();
        waitFor(() -> GstUtils.detailsCache.get(HELD) != null);
        idle();
        // No further dialog opens once the result lands; the one shown when the answer arrived
        // stays on screen.
        assertSame(d, latestDialog());
        assertTrue(d.isShowing());
        return d;
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoded body on a single line.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void bridgeShowsAndSavesTheRecord() throws Exception {
        // The body is a script assignment whose JSON holds taxpayerInfo.tradeNam; that value
        // becomes the trade name, and the record is saved under HELD_2.
        Dialog d = bridge(b64("x={\"taxpayerInfo\": {\"tradeNam\": \"Bridge Co\"}};"));
        assertEquals(HELD_2, text(d, R.id.firm_gstin));
        assertEquals("Bridge Co", text(d, R.id.firm_trade_name));
        waitFor(() -> GstUtils.getHelper(a).getAll().stream().anyMatch(r -> r.getGstin().equals(HELD_2)));
    }

    @Test
    public void bridgeServerErrorShowsInvalidGstin() throws Exception {
        // An HTML server error page gives the invalid-GSTIN message naming HELD_2.
        Dialog d = bridge(b64("<h1>Server Error (500)</h1>"));
        assertEquals(a.getString(R.string.invalid_gstin_message, HELD_2), text(d, android.R.id.message));
    }

    @Test
    public void bridgeUnreadableBodyShowsNotFound() throws Exception {
        // A body that isn't Base64 falls back to the not-found layout for HELD_2.
        assertEquals(HELD_2, text(bridge("%%not base64"), R.id.firm_gstin));
    }

    @Test
    public void infoButtonShowsAbout() {
        a.findViewById(R.id.info_button).performClick();
        assertEquals(a.getString(R.string.about_message), text(latestDialog(), android.R.id.message));
    }
}
