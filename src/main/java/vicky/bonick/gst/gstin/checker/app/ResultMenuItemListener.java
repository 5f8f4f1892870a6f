/*
 * Handles the copy entry of the result popup by copying the value view's text to the clipboard and
 * toasting success or failure.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import unnamed.GstUtils;

/**
 *
 * Listener to detect the popup menu item click event of result view.
 */

class ResultMenuItemListener implements PopupMenu.OnMenuItemClickListener {

	private final ResultMenuClickListener clickListener;

	public ResultMenuItemListener(ResultMenuClickListener _click_listener) {
		clickListener = _click_listener;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {

		// Id 1 is the only item ResultMenuClickListener adds. The toast names the field with the
		// string held in gstin, which showGstinDetails sets to the field's label.
		if (menuItem.getItemId() == 1) {

			if (GstUtils.copyToClipboard(clickListener.activity.getApplicationContext(), clickListener.valueView.getText().toString())) {
				Toast.makeText(clickListener.activity.getApplicationContext(), clickListener.activity.getString(R.string.copied_to_clipboard, clickListener.gstin), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(clickListener.activity.getApplicationContext(), clickListener.activity.getString(R.string.copy_failed), Toast.LENGTH_LONG).show();
			}

		}

		return true;
	}

}
