package obvatia.bl.session;

/**
 * Thrown when the business unit or language of a session is changed while a running process holds
 * the session's lock.
 */
public class SessionLockedException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionLockedException(String message) {
		super(message);
	}
}
