/*
 * onPreExecute puts up a non-cancelable spinner dialog with the title and message before the
 * background work runs. onPostExecute hands the result to onTaskFinished, which takes the dialog
 * down.
 */
package unnamed;

import android.app.Activity;

/**
 * A BackgroundTask that shows a progress dialog from its start until onTaskFinished.
 */
public class ProgressBackgroundTask extends BackgroundTask {
    private final Activity activity;
    private final String title, message;
    private AppDialog dialog;

    public ProgressBackgroundTask(Activity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        dialog = new AppDialog.Builder(activity).title(title).content(message)
                .progress(true, 0).cancelable(false).show();
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        onTaskFinished(result);
    }

    /** Closes the progress dialog; result may be null. */
    public void onTaskFinished(TaskResult result) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            // The activity's window is already gone.
        }
        // Cleared so that a second call does nothing.
        dialog = null;
    }
}
