package obvatia.rest.exception;

import obvatia.bl.webservice.errors.ErrorMessages;

import org.springframework.http.HttpStatus;

/**
 * Error of a REST web service: carries the error code sent back to the caller and the HTTP status
 * to answer with.
 */
public class RestWebServicesException extends Exception {

	private final String errorCode;
	private final HttpStatus httpStatus;

	public RestWebServicesException(String message, String errorCode, HttpStatus httpStatus) {
		super(message);
		this.errorCode = errorCode;
		this.httpStatus = httpStatus;
	}

	/**
	 * The message is the text registered for the error code. Its %s placeholders are filled with
	 * the parameters; a text without placeholders gets the non-null parameters appended.
	 */
	protected static String buildMessage(String errorCode, String... params) {
		String message = ErrorMessages.getInstance().getMessage(errorCode);
		// Null or empty params return the registered text unchanged, even if it holds %s
		// placeholders.
		if (params == null || params.length == 0) {
			return message;
		}
		// For example, "Customer %s not found" with "42" gives "Customer 42 not found". Fewer
		// params than placeholders make String.format throw, and extra ones are ignored.
		if (message.contains("%s")) {
			return String.format(message, (Object[]) params);
		}
		// Params are appended with no separator: "Bad value: " with "a", null, "b" gives "Bad
		// value: ab".
		StringBuilder sb = new StringBuilder(message);
		for (String param : params) {
			if (param != null) {
				sb.append(param);
			}
		}
		return sb.toString();
	}

	public String getErrorCode() {
		return errorCode;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}
}
