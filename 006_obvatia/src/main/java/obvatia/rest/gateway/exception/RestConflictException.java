package obvatia.rest.gateway.exception;

import obvatia.rest.exception.RestWebServicesException;

import org.springframework.http.HttpStatus;

/**
 * REST error for a request that conflicts with the stored data; answered with HTTP CONFLICT.
 */
public class RestConflictException extends RestWebServicesException {

	/**
	 * Takes the same arguments as the other REST errors here; only the HTTP status differs.
	 */
	public RestConflictException(String errorCode, String... params) {
		super(buildMessage(errorCode, params), errorCode, HttpStatus.CONFLICT);
	}
}
