package vicky.bonick.gst.gstin.checker.app;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;
import unnamed.GstUtils;

@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void validEntryShowsSavesAndCachesTheRecord() throws Exception {
        MainActivity activity = TestSupport.launchMain();
        activity.findViewById(R.id.manual_entry_button).performClick();
        Dialog input = TestSupport.latestDialog();
        ((EditText) input.findViewById(R.id.gstin_input)).setText(" " + TestSupport.HELD.toLowerCase() + " ");
        TestSupport.click(input, DialogInterface.BUTTON_POSITIVE);
        Dialog details = TestSupport.waitForDialogWith(R.id.firm_trade_name);
        assertEquals("Deogiri Spices", TestSupport.text(details, R.id.firm_trade_name));
        assertEquals(1, server.lookups());
        TestSupport.waitFor(() -> GstUtils.getHelper(activity).getAll().size() == 1);
    }
}
