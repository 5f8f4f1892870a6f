package unnamed;

import androidx.core.content.ContextCompat;

/**
 * ContextCompat under the name its callers use; the static helpers are inherited.
 */
public class ContextColors extends ContextCompat {
    protected ContextColors() {
    }
}
