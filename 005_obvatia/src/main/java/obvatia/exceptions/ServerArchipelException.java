package obvatia.exceptions;

/**
 * The checked exception of the application. It carries two texts: the message shown to the user
 * and the original message (the technical text, such as the database error, or a code the
 * caller tests for). When only one text is given both are the same.
 */
public class ServerArchipelException extends Exception {

	private String originalMessage;

	public ServerArchipelException() {
		// Both texts are empty, so getMessage returns an empty text.
		this("", "");
	}

	public ServerArchipelException(String message) {
		this(message, message);
	}

	public ServerArchipelException(String message, String originalMessage) {
		super(message);
		this.originalMessage = originalMessage;
	}

	public ServerArchipelException(String message, Throwable cause) {
		// Without a cause, the original message repeats the user message. With a cause, it becomes
		// the cause's message, which may be null.
		this(message, cause == null ? message : cause.getMessage(), cause);
	}

	public ServerArchipelException(String message, String originalMessage, Throwable cause) {
		super(message, cause);
		this.originalMessage = originalMessage;
	}

	public String getOriginalMessage() {
		return originalMessage;
	}

	public void setOriginalMessage(String originalMessage) {
		this.originalMessage = originalMessage;
	}

	/**
	 * Returns the user message, or the original message when no user message was given.
	 */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		// An empty or null user message falls back to the original message. If the original
		// message is null as well, the user message is returned as it is, even if it is null.
		if ((message == null || message.isEmpty()) && originalMessage != null) {
			return originalMessage;
		}
		return message;
	}
}
