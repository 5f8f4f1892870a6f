/*
 * Drives HistoryActivity over records saved through the app's helper, checking the progress and
 * empty views, newest-first order, the details dialog with copy, share and mail, the per-row menu,
 * and clear-all. The screen's AsyncTasks run on a paused executor, so each test can see the
 * loading state and then release the work with run(). The helpers open the screen, locate rows and
 * pick popup menu items by id, and chosen() unwraps chooser intents.
 */
package vicky.bonick.gst.gstin.checker.app;

import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vicky.bonick.gst.gstin.checker.app.TestSupport.*;

import android.app.Dialog;
import android.content.*;
import android.view.*;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Queued background tasks sit here until runAll(), letting the tests assert the screen before
     * and after its loads and deletes finish.
     */
    private final PausedExecutorService bg = new PausedExecutorService();
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private HistoryActivity a;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Set before any activity is built, so every AsyncTask the screen starts lands on the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(bg);
    }

    private static AppHelper store() {
        return GstUtils.getHelper(app());
    }

    /** Saves HELD, then HELD_2 if asked, and opens the screen; background work waits for run(). */
    private void open(boolean save) throws Exception {
        // Each record is fetched through GstUtils and saved via the helper, with a short pause so
        // the two get distinct save times; HELD_2, saved last, is expected in row 0.
        for (String g : save ? new String[]{HELD, HELD_2} : new String[0]) {
            store().save(GstUtils.fetchGstinInfo(app(), g));
            Thread.sleep(5);
        }
        // The screen is opened after the saves, so its first load sees them.
        a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        list = a.findViewById(R.id.history_list);
    }

    private void run() {
        // Runs the queued background work, then lets its results post to the main looper for 50
        // ms.
        bg.runAll();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private View row(int i) {
        // Only holders the list has laid out exist here; a row off screen would give a null
        // holder.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Picks the item with this id in the popup menu shown last. */
    private static void pick(int id) {
        // Every matching entry is clicked, then the looper is idled so the click's effects land
        // before the caller checks them.
        ListView l = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < l.getCount(); i++) {
            if (((MenuItem) l.getItemAtPosition(i)).getItemId() == id) {
                l.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private void menu(int row, int id) {
        row(row).findViewById(R.id.menu_button).performClick();
        pick(id);
    }

    private static Intent chosen() {
        // Unwraps the intent a chooser was built around, after checking the started activity is a
        // chooser.
        Intent c = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void opensWithProgressThenListsNewestFirst() throws Exception {
        open(true);
        // Before run(), the saved records aren't loaded yet: progress shows and the empty view
        // stays hidden.
        assertEquals(VISIBLE, shown(R.id.history_progress));
        assertEquals(GONE, shown(R.id.history_empty));
        run();
        assertEquals(GONE, shown(R.id.history_progress));
        assertEquals(GONE, shown(R.id.history_empty));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Gokarna Coir Works", text(row(0), R.id.title_view));
        assertEquals(HELD_2, text(row(0), R.id.dialog_gst_number));
        assertEquals("Deogiri Spices", text(row(1), R.id.title_view));
    }

    @Test
    public void rowOpensDetailsThatCopySharesAndMails() throws Exception {
        open(true);
        run();
        row(1).performClick();
        Dialog d = waitForDialogWith(R.id.dialog_trade_name);
        assertEquals(HELD, text(d, R.id.dialog_gst_number));
        d.findViewById(R.id.dialog_trade_name).performClick();
        // Item id 1 in the trade-name popup copies the trade name, as the clipboard and toast
        // checks show.
        pick(1);
        assertEquals("Deogiri Spices", app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Trade name copied", ShadowToast.getTextOfLatestToast());
        // Neutral shares the record's share text; reopening the row and pressing negative starts a
        // mail whose subject ends with the GSTIN.
        click(d, BUTTON_NEUTRAL);
        Intent s = chosen();
        assertEquals(GstUtils.fetchGstinInfo(app(), HELD).toShareText(app()), s.getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        click(latestDialog(), BUTTON_NEGATIVE);
        s = chosen();
        assertEquals("add-dgcei@nic.in", s.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(s.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(HELD));
    }

    @Test
    public void rowMenuDetailsAndRemove() throws Exception {
        open(true);
        run();
        menu(0, R.id.action_details);
        assertEquals(HELD_2, text(waitForDialogWith(R.id.dialog_trade_name), R.id.dialog_gst_number));
        click(latestDialog(), BUTTON_POSITIVE);
        // Removing a row first shows a progress dialog while the delete waits on the executor;
        // both records are still stored until run().
        menu(0, R.id.action_remove);
        Dialog p = latestDialog();
        assertTrue(p.isShowing());
        assertEquals(2, store().getAll().size());
        run();
        assertFalse(p.isShowing());
        assertEquals(HELD, store().getAll().get(0).getGstin());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(HELD, text(row(0), R.id.dialog_gst_number));
        assertEquals(GONE, shown(R.id.history_empty));
        // Removing the last row empties the store and brings back the empty view.
        menu(0, R.id.action_remove);
        run();
        assertTrue(store().getAll().isEmpty());
        assertEquals(VISIBLE, shown(R.id.history_empty));
    }

    @Test
    public void clearAsksThenEmptiesStoreAndList() throws Exception {
        open(true);
        run();
        shadowOf(a).clickMenuItem(R.id.action_clear_history);
        AlertDialog q = (AlertDialog) latestDialog();
        assertEquals(a.getString(R.string.yes), q.getButton(BUTTON_POSITIVE).getText());
        // Confirming the question opens a second, progress dialog; the store keeps both records
        // until the queued delete runs.
        click(q, BUTTON_POSITIVE);
        Dialog p = latestDialog();
        assertTrue(p != q && p.isShowing());
        assertEquals(2, store().getAll().size());
        run();
        assertFalse(p.isShowing());
        assertTrue(store().getAll().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(VISIBLE, shown(R.id.history_empty));
    }

    @Test
    public void emptyShowsEmptyViewClearDoesNothing() throws Exception {
        open(false);
        run();
        assertEquals(VISIBLE, shown(R.id.history_empty));
        shadowOf(a).clickMenuItem(R.id.action_clear_history);
        // With no history, clear asks nothing and no dialog is shown.
        assertNull(latestDialog());
    }

    @Test
    public void upArrowGoesBack() throws Exception {
        open(false);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
