package unnamed;

/**
 * The credentials a request carries. Marker type passed through RequestSender.
 */
public interface AuthInfo {
}
