/*
 * Checks GstUtils' GSTIN rules on one fixture: format and check character, extraction from free
 * text with case and letter-for-digit fixes, and state names by code.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GstinRulesTest {

    private static final String G = "27AABCD1234E1Z8";

    @Test
    public void formatAndCheckDigit() throws Exception {
        assertTrue(GstUtils.isValidGstinFormat(G));
        // Only the last character differs from G, so the rejection comes from it.
        assertFalse(GstUtils.isValidGstinFormat("27AABCD1234E1Z9"));
        assertFalse(GstUtils.isValidGstinFormat("2AABCD1234E1Z8X"));
    }

    @Test
    public void extractFindsAndCorrects() {
        assertEquals(G, GstUtils.extractGstin("Tax Invoice. GSTIN: " + G.toLowerCase() + " Date 1/2"));
        assertEquals(G, GstUtils.extractGstin("GSTIN:27AABCD1234E1Z8".replace("D12", "DI2") + " ok"));
    }

    @Test
    public void stateNames() {
        assertEquals("Maharashtra", GstUtils.getStateName("27"));
        assertEquals("-", GstUtils.getStateName("99"));
    }
}
