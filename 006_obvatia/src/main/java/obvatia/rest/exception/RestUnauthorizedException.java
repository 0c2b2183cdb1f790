package obvatia.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * REST error for a request without a valid session; answered with HTTP UNAUTHORIZED.
 */
public class RestUnauthorizedException extends RestWebServicesException {

	public RestUnauthorizedException(String errorCode, String... params) {
		// The message is the registered text for the code, built with the params. The status is
		// always 401.
		super(buildMessage(errorCode, params), errorCode, HttpStatus.UNAUTHORIZED);
	}
}
