package unnamed;

/**
 * One call to the API. Marker type passed through RequestSender.
 */
public interface ApiCall {
}
