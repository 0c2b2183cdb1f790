package obvatia.exceptions;

/**
 * Thrown at login while the server is shutting down.
 */
public class ServerShutDownException extends ServerArchipelException {

	/**
	 * The user message is shown, and the original message keeps the technical text.
	 */
	public ServerShutDownException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
