/*
 * Shows a one-item popup menu on a tapped view and hands the choice to CopyMenuListener. That
 * listener reads the fields kept here: the activity for context and strings, the text view whose
 * text is copied, and a label for the toast.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

public class CopyClickListener implements View.OnClickListener {

    final HistoryActivity activity;
    final TextView view;
    final String text;

    CopyClickListener(HistoryActivity activity, TextView view, String text) {
        this.activity = activity;
        this.view = view;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.getMenu().add(1, 1, 1, activity.getString(R.string.action_copy));
        popupMenu.setOnMenuItemClickListener(new CopyMenuListener(this));
        popupMenu.show();
    }
}
