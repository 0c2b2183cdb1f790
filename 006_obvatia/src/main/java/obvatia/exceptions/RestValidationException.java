package obvatia.exceptions;

import obvatia.bl.webservices.rest.RestApiStatusCode;

/**
 * Thrown by the REST services when a request is not valid; carries the status to answer with.
 */
public class RestValidationException extends ServerArchipelException {

	/**
	 * The status the REST service answers with. The message goes to ServerArchipelException
	 * unchanged.
	 */
	private final RestApiStatusCode statusCode;

	public RestValidationException(RestApiStatusCode statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public RestApiStatusCode getStatusCode() {
		return statusCode;
	}
}
