package unnamed;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * AppCompat's PopupMenu with its item listener under another name.
 */
public class OptionsPopup extends PopupMenu {

    public interface OnItemClickListener extends PopupMenu.OnMenuItemClickListener {
    }

    public OptionsPopup(Context context, View anchor) {
        super(context, anchor);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setOnMenuItemClickListener(listener);
    }
}
