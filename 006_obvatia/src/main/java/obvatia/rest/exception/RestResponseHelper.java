package obvatia.rest.exception;

import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.gateway.dtos.RestErrorResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Builds the error answer of a REST request from an exception.
 */
@Component
public class RestResponseHelper {

	/**
	 * A REST exception gives its own code and status; any other exception is answered as the
	 * unexpected error GE001.
	 */
	public ResponseEntity<ABSRestReponseEntity> getRestErrorResponse(Exception ex) {
		// Any exception that is not a REST error is answered as GE001, so its own message never
		// reaches the caller.
		RestWebServicesException rex = ex instanceof RestWebServicesException ? (RestWebServicesException) ex
				: new RestUnexpectedException("GE001");
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// The path is null when no servlet request is bound to the current thread.
		String path = attributes instanceof ServletRequestAttributes
				? ((ServletRequestAttributes) attributes).getRequest().getRequestURI() : null;
		// The same status goes into the body and onto the response, so the two always agree.
		return new ResponseEntity<>(new RestErrorResponse(rex, path, rex.getHttpStatus()), rex.getHttpStatus());
	}
}
