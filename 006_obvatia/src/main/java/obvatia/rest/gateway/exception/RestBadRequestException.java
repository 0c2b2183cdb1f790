package obvatia.rest.gateway.exception;

import obvatia.rest.exception.RestWebServicesException;

import org.springframework.http.HttpStatus;

/**
 * REST error for a request whose values are not valid; answered with HTTP BAD_REQUEST.
 */
public class RestBadRequestException extends RestWebServicesException {

	/**
	 * The message comes from buildMessage with errorCode and params, and errorCode is passed on as
	 * well.
	 */
	public RestBadRequestException(String errorCode, String... params) {
		super(buildMessage(errorCode, params), errorCode, HttpStatus.BAD_REQUEST);
	}
}
