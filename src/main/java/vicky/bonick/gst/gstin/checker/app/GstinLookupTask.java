/*
 * Runs one GSTIN lookup off the UI thread for MainActivity and turns the outcome into a dialog.
 * doInBackground fetches the details and packs the outcome into a TaskResult: success, a failure
 * message, or a null message for an unknown GSTIN. onPostExecute first closes the activity's
 * loading dialog. It stops there if the shared flag says the user closed that dialog. Otherwise it
 * saves, caches and shows a found record, or opens an error or not-found dialog. Those dialogs set
 * the activity's resultDialogShowing while shown, then clear it and forward to its dismissListener
 * on close, so automatic lookups wait for them.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import unnamed.AppDialog;
import unnamed.BackgroundTask;
import unnamed.GstUtils;
import unnamed.GstinDetails;
import unnamed.TaskResult;

/**
 * Task to look up GSTIN details in the background and show the result.
 */

class GstinLookupTask extends BackgroundTask {
	private final MainActivity activity;
	private final String gstin;
	/**
	 * The loading dialog's cancel and close handlers set this to true, and onPostExecute reads it
	 * to drop a result nobody is waiting for.
	 */
	private final AtomicBoolean flag;
	/**
	 * Written by doInBackground and read only in onPostExecute after a success, when it is
	 * non-null.
	 */
	private GstinDetails details;

	public GstinLookupTask(MainActivity _activity, String _gstin, AtomicBoolean _flag) {
		super();
		this.activity = _activity;
		this.gstin = _gstin;
		this.flag = _flag;
	}

	@Override
	protected TaskResult doInBackground(Void... params) {

		try {

			details = GstUtils.fetchGstinInfo(activity.getApplicationContext(), gstin);

			if(details == null){
				// fetchGstinInfo can return null without throwing, and that becomes a generic
				// failure message rather than the not-found case.
				return new TaskResult(false, activity.getString(R.string.lookup_failed));
			}

			return new TaskResult(true, "");
		} catch (JSONException t) {
			// An answer with no taxpayer record means the GSTIN is not found; a null message
			// marks that case.
			return new TaskResult(false, null);
		} catch (Throwable t) {
			// A non-empty exception message is shown as it is; a null or empty one falls back to
			// the lookup_failed string.
			return new TaskResult(false,
								  TextUtils.isEmpty(t.getMessage()) ? activity.getString(R.string.lookup_failed) : t.getMessage());
		}

	}

	private void markDialogShowing(DialogInterface dialog) {
		MainActivity.getResultDialogShowing(activity).set(true);
	}

	private void clearFlagAndNotify(DialogInterface dialog) {
		MainActivity.getResultDialogShowing(activity).set(false);

		try {
			// The flag is cleared first so a later automatic lookup is not blocked, and the
			// listener then decides whether scanning resumes.
			activity.runOnUiThread(() -> notifyDismissListener(dialog));
		} catch (Throwable t) {
		}

	}

	private void notifyDismissListener(DialogInterface dialog) {
		if (activity.dismissListener != null) {
			activity.dismissListener.onDismiss(dialog);
		}
	}

	/**
	 * On cancellation only the loading dialog is closed and forgotten; no result or error dialog
	 * appears and resultDialogShowing is left alone.
	 */
	@Override
	protected void onCancelled(TaskResult result) {
		super.onCancelled(result);

		if (MainActivity.getActiveDialog(activity) != null) {

			try {
				MainActivity.getActiveDialog(activity).dismiss();
			} catch (Throwable t) {
			}

			MainActivity.setActiveDialog(activity, null);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		super.onPostExecute(result);

		// The loading dialog is closed whatever the outcome, even when the flag is set, and the
		// reference is cleared so the activity sees no lookup in progress.
		if (MainActivity.getActiveDialog(activity) != null) {

			try {
				MainActivity.getActiveDialog(activity).dismiss();
			} catch (Throwable t) {
			}

			MainActivity.setActiveDialog(activity, null);
		}

		if (flag.get()) {
			return;
		}

		if (result.isSuccess()) {
			GstUtils.getHelper(activity
					.getApplicationContext()).saveAsync(details, MainActivity.getExecutor(activity));
			// Cached under the record's own GSTIN, so the next requestLookup for it shows the
			// details without another fetch.
			GstUtils.detailsCache.put(details.getGstin(), details);
			MainActivity.showResult(activity, details);
		} else if (result.getMessage() != null) {
			// A network or server failure shows its message rather than the not-found dialog.
			new AppDialog.Builder(activity)
					.content(result.getMessage())
					.positiveTextRes(R.string.close)
					.showListener(dialog -> markDialogShowing(dialog))
					.dismissListener(dialog -> clearFlagAndNotify(dialog))
					.show();
		} else {

			final View not_found_layout = activity.getLayoutInflater().inflate(R.layout.dialog_not_found, null);
			final TextView firm_name_tv = not_found_layout.findViewById(R.id.firm_name);
			final TextView firm_gstin_tv = not_found_layout.findViewById(R.id.firm_gstin);
			final TextView firm_pan_tv = not_found_layout.findViewById(R.id.firm_pan);
			final TextView firm_state_tv = not_found_layout.findViewById(R.id.firm_state);
			firm_name_tv.setText(activity.getString(R.string.not_found_name));
			firm_gstin_tv.setText(gstin);
			// Indexes 2 to 11 (ten characters) fill firm_pan and indexes 0 to 1 choose the state
			// name, so the GSTIN needs at least 12 characters here.
			firm_pan_tv.setText(gstin.substring(2, 12));
			firm_state_tv.setText(GstUtils.getStateName(gstin.substring(0, 2)));

			new AppDialog.Builder(activity)
					.title(R.string.not_found_title)
					.customView(not_found_layout, false)
					.positiveTextRes(R.string.close)
					.showListener(dialog -> markDialogShowing(dialog))
					.dismissListener(dialog -> clearFlagAndNotify(dialog))
					.show();

		}

	}

	/**
	 * Same cleanup for the no-argument cancellation callback, so the loading dialog closes
	 * whichever of the two the base task calls.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();

		if (MainActivity.getActiveDialog(activity) != null) {

			try {
				MainActivity.getActiveDialog(activity).dismiss();
			} catch (Throwable t) {
			}

			MainActivity.setActiveDialog(activity, null);
		}
	}
}
