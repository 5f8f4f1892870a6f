/*
 * An immutable pair set once in the constructor; BackgroundTask subclasses return it and
 * ProgressBackgroundTask passes it on to onTaskFinished.
 */
package unnamed;

/**
 * Outcome of a BackgroundTask: whether it succeeded, and a message for the user.
 */
public class TaskResult {
    private final boolean success;
    private final String message;

    public TaskResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
