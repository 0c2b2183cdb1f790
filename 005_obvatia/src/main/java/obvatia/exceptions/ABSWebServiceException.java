/*
 * Defines the checked exception of the web service layer. It keeps the error code as the standard
 * exception message and carries a detailed text and an additional text beside it. Every
 * constructor passes through the four-argument one.
 */
package obvatia.exceptions;

/**
 * Thrown by the web service interfaces. The message is the error code returned to the caller
 * (e.g. "CUS003"); the detailed and additional messages explain it.
 */
public class ABSWebServiceException extends Exception {

	private final String detailedErrorMessage;
	private final String aditionalErrorMessage;

	public ABSWebServiceException(String errorCode) {
		this(errorCode, null, null, null);
	}

	public ABSWebServiceException(String errorCode, String detailedErrorMessage) {
		this(errorCode, detailedErrorMessage, null, null);
	}

	/**
	 * Uses the cause's message as the detailed message, so new ABSWebServiceException("CUS003",
	 * ex) reports ex.getMessage() there. A null cause gives an empty detailed message.
	 */
	public ABSWebServiceException(String errorCode, Throwable cause) {
		this(errorCode, cause == null ? null : cause.getMessage(), null, cause);
	}

	public ABSWebServiceException(String errorCode, String detailedErrorMessage, String aditionalErrorMessage) {
		this(errorCode, detailedErrorMessage, aditionalErrorMessage, null);
	}

	public ABSWebServiceException(String errorCode, String detailedErrorMessage, String aditionalErrorMessage, Throwable cause) {
		super(errorCode, cause);
		// Null texts become empty strings, so neither getter ever returns null.
		this.detailedErrorMessage = detailedErrorMessage == null ? "" : detailedErrorMessage;
		this.aditionalErrorMessage = aditionalErrorMessage == null ? "" : aditionalErrorMessage;
	}

	public String getDetailedErrorMessage() {
		return detailedErrorMessage;
	}

	public String getAditionalErrorMessage() {
		return aditionalErrorMessage;
	}
}
