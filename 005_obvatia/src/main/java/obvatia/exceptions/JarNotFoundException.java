package obvatia.exceptions;

/**
 * Thrown when a library jar or its manifest cannot be found.
 */
public class JarNotFoundException extends ServerArchipelException {

	public JarNotFoundException(String message) {
		super(message);
	}

	/**
	 * This keeps the underlying failure as the cause.
	 */
	public JarNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
