/*
 * Handles the popup built by CopyClickListener. Choosing the item with id 1 copies the current
 * text of the clicked view to the clipboard, then shows a long toast saying whether the copy
 * worked. The toast names the copied field by the label stored in the click listener.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import unnamed.GstUtils;

public class CopyMenuListener implements PopupMenu.OnMenuItemClickListener {

    private final CopyClickListener clickListener;

    CopyMenuListener(CopyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Id 1 is the only item CopyClickListener adds, so any other id does nothing but is still
        // reported as handled.
        if (menuItem.getItemId() == 1) {
            // The view's text at click time is what gets copied; clickListener.text is only a
            // label, used in the success message.
            if (GstUtils.copyToClipboard(clickListener.activity.getApplicationContext(), clickListener.view.getText().toString())) {
                Toast.makeText(clickListener.activity.getApplicationContext(), clickListener.activity.getString(R.string.copied, clickListener.text), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(clickListener.activity.getApplicationContext(), clickListener.activity.getString(R.string.copy_failed), Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }
}
