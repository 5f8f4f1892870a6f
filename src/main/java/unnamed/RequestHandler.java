/*
 * Single-method hook taking a call on its own, without a callback.
 */
package unnamed;

/**
 * Handles one ApiCall.
 */
public interface RequestHandler {
    void handle(ApiCall call);
}
