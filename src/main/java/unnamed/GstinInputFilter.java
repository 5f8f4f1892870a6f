/*
 * Android calls filter for every edit; it upper-cases the inserted text, drops other characters
 * and stops at the room left.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps GSTIN input to upper-case ASCII letters and digits, at most 15 characters.
 */
public class GstinInputFilter implements InputFilter {
    private static final int MAX_LENGTH = 15;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Room is what remains after the replaced range is removed; with 10 characters in the
        // field and 2 selected it is 7, so typing "ab-12cd9x" yields AB12CD9.
        int room = MAX_LENGTH - (dest.length() - (dend - dstart));
        StringBuilder out = new StringBuilder();
        for (int i = start; i < end && out.length() < room; i++) {
            char c = Character.toUpperCase(source.charAt(i));
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                out.append(c);
            }
        }
        // null keeps the source as typed, with its spans.
        return out.toString().contentEquals(source.subSequence(start, end)) ? null : out.toString();
    }
}
