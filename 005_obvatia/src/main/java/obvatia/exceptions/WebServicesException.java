package obvatia.exceptions;

/**
 * Thrown by the mobile web services; the error code is returned to the device.
 */
public class WebServicesException extends Exception {

	/**
	 * This is a plain Exception, not a ServerArchipelException. The code is both the message and
	 * the value returned to the device.
	 */
	private final String errorCode;

	public WebServicesException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public WebServicesException(String errorCode, Throwable cause) {
		super(errorCode, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
