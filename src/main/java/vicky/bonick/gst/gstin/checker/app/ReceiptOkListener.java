package vicky.bonick.gst.gstin.checker.app;

import unnamed.AppDialog;
import unnamed.DialogButton;
import unnamed.GstUtils;

/**
 *
 * Opens the store link when the message dialog's positive button is pressed.
 */

class ReceiptOkListener implements AppDialog.ButtonCallback {

	private final ReceiptImageTask task;

	public ReceiptOkListener(ReceiptImageTask _task) {
		task = _task;
	}

	@Override
	public void onClick(AppDialog dialog, DialogButton which) {
		// The link is read from the task's builder at click time.
		GstUtils.openStorePage(task.activity, task.storeLinkBuilder.toString());
	}
}
