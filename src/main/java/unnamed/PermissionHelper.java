package unnamed;

import androidx.core.app.ActivityCompat;

/**
 * ActivityCompat under the name its callers use; the static helpers are inherited.
 */
public class PermissionHelper extends ActivityCompat {
    protected PermissionHelper() {
    }
}
