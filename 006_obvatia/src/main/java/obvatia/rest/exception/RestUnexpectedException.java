package obvatia.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * REST error for an unexpected failure; answered with HTTP INTERNAL_SERVER_ERROR.
 */
public class RestUnexpectedException extends RestWebServicesException {

	public RestUnexpectedException(String errorCode, String... params) {
		// The message follows buildMessage, and the status is always 500.
		super(buildMessage(errorCode, params), errorCode, HttpStatus.INTERNAL_SERVER_ERROR);
	}
}
