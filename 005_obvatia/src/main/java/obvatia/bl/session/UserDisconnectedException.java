package obvatia.bl.session;

/**
 * Thrown when a call cannot be served for the client's session, for example because the session
 * is gone or the called object is not reachable.
 */
public class UserDisconnectedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * A RuntimeException, so it propagates through methods that declare no throws clause.
	 */
	public UserDisconnectedException(String message) {
		super(message);
	}
}
