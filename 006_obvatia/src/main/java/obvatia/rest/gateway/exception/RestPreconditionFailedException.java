package obvatia.rest.gateway.exception;

import obvatia.rest.exception.RestWebServicesException;

import org.springframework.http.HttpStatus;

/**
 * REST error for a request whose preconditions on the stored data do not hold; answered with HTTP PRECONDITION_FAILED.
 */
public class RestPreconditionFailedException extends RestWebServicesException {

	/**
	 * Thrown by FlexFieldRestService when stored data blocks a request, for example when a code
	 * already exists.
	 */
	public RestPreconditionFailedException(String errorCode, String... params) {
		super(buildMessage(errorCode, params), errorCode, HttpStatus.PRECONDITION_FAILED);
	}
}
