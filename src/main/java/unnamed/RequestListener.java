package unnamed;

/**
 * Hears about a request's progress. Marker type passed through RequestSender.
 */
public interface RequestListener {
}
