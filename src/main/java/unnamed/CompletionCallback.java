/*
 * Single-method callback, usable as a lambda, for the end of a request.
 */
package unnamed;

/**
 * Told when a request ends; e is null on success.
 */
public interface CompletionCallback {
    void onComplete(Exception e);
}
