package unnamed;

/**
 * The context a request is sent in. Marker type passed through RequestSender.
 */
public interface ApiContext {
}
