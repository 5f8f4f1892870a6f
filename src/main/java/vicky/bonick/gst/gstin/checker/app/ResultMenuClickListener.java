/*
 * Opens a one-item popup menu with a copy entry over a tapped result value; ResultMenuItemListener
 * handles the choice using this object's fields.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

/**
 *
 * Listener to detect the click event on result view.
 */

class ResultMenuClickListener implements View.OnClickListener {

	final TextView valueView;
	final String gstin;
	final MainActivity activity;

	public ResultMenuClickListener(MainActivity _activity, TextView _gstin_value_text_view, String _gstin) {
		activity = _activity;
		valueView = _gstin_value_text_view;
		gstin = _gstin;
	}

	@Override
	public void onClick(View view) {

		PopupMenu result_menu = new PopupMenu(activity, view);
		// Group, id and order are all 1, and the item listener matches on id 1.
		result_menu.getMenu().add(1, 1, 1, activity.getString(R.string.copy));
		result_menu.setOnMenuItemClickListener(new ResultMenuItemListener(this));
		result_menu.show();

	}
}
