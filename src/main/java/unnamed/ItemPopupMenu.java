package unnamed;

import android.content.Context;
import android.view.View;

/**
 * The same popup menu as OptionsPopup, under the name the result screen uses.
 */
public class ItemPopupMenu extends OptionsPopup {

    public ItemPopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
