/*
 * start launches the task, and AsyncTask then calls the untyped doInBackground, onPostExecute and
 * onCancelled, which cast and forward to the typed overloads. The typed ones run only while the
 * untyped ones stay in place.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * An AsyncTask with no parameters and a TaskResult result. It extends the raw AsyncTask so that
 * subclasses may override either the untyped methods or the typed ones, which these route to.
 */
@SuppressWarnings({"rawtypes", "unchecked", "deprecation"})
public abstract class BackgroundTask extends AsyncTask {

    /** Runs the task with an empty Void[] as its parameters. */
    public void start() {
        execute((Object[]) new Void[0]);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The cast holds because start passes a Void[]; an execute call with another array type
        // fails here with a ClassCastException.
        return doInBackground((Void[]) params);
    }

    protected TaskResult doInBackground(Void... params) {
        // With no override the task yields null, which reaches onPostExecute as a null result.
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((TaskResult) result);
    }

    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Object result) {
        onCancelled((TaskResult) result);
    }

    /** AsyncTask's own onCancelled(Object), which calls onCancelled(). */
    protected void onCancelled(TaskResult result) {
        super.onCancelled((Object) result);
    }
}
