package obvatia.bl.session;

/**
 * Thrown to a client whose call reaches an application server that is shutting down.
 */
public class AppServerStoppedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so any server call can throw it without declaring it. The message is always the
	 * same.
	 */
	public AppServerStoppedException() {
		super("The application server is stopping");
	}
}
