/*
 * Checks AppHelper on Robolectric's database: re-saving replaces a row and moves it first, delete
 * removes one GSTIN, and clearAll empties the table.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    private static GstinDetails rec(String gstin, String name) throws Exception {
        // The JSON has no gstin key, so each record takes the GSTIN given here.
        return new GstinDetails(gstin, "{\"tradeNam\":\"" + name + "\"}");
    }

    private static List<String> all(AppHelper h) {
        List<String> out = new ArrayList<>();
        for (GstinDetails d : h.getAll()) {
            out.add(d.getGstin() + "=" + d.getTradeName());
        }
        return out;
    }

    @Test
    public void saveReplacesNewestFirstDeleteAndClear() throws Exception {
        AppHelper h = new AppHelper(RuntimeEnvironment.getApplication());
        for (GstinDetails d : new GstinDetails[]{rec("A1", "a"), rec("B2", "b"), rec("C3", "c"), rec("A1", "a2")}) {
            h.save(d);
            // The pause gives each save its own saved_at, so the order follows time rather than
            // the rowid tie-break.
            Thread.sleep(5);
        }
        assertEquals(List.of("A1=a2", "C3=c", "B2=b"), all(h));
        // Only the GSTIN matters for delete, so the empty trade name is fine.
        h.delete(rec("C3", ""));
        assertEquals(List.of("A1=a2", "B2=b"), all(h));
        h.clearAll();
        assertTrue(h.getAll().isEmpty());
    }
}
