/*
 * Takes a built request and the callback to call when it ends.
 */
package unnamed;

/**
 * Sends an ApiRequest and reports its end to the callback.
 */
public interface RequestExecutor {
    void execute(ApiRequest request, CompletionCallback callback);
}
