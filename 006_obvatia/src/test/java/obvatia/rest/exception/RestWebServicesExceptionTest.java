/*
 * Tests that REST exceptions build their message from the error code, and that RestResponseHelper
 * turns any exception into a response with status and error code.
 */
package obvatia.rest.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.gateway.dtos.RestErrorResponse;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * REST errors carry the registered message of their code and are answered with their status.
 */
class RestWebServicesExceptionTest {

	@Test
	void placeholdersOfTheMessageAreFilledWithTheParameters() {
		// The three parameters fill the placeholders of the WRR053 message in the order they are
		// given: customer, wearer, sequence.
		RestPreconditionFailedException ex = new RestPreconditionFailedException("WRR053", "1", "2", "3");
		assertEquals("WRR053", ex.getErrorCode());
		assertEquals(HttpStatus.PRECONDITION_FAILED, ex.getHttpStatus());
		assertEquals("Wearer employment does not exist for customer: 1, wearer: 2, sequence: 3", ex.getMessage());
	}

	@Test
	void parametersAreAppendedToAMessageWithoutPlaceholders() {
		// ABS007 has no placeholders, so the parameter is appended after " : ". The null argument
		// leaves no trace in the message.
		RestPreconditionFailedException ex = new RestPreconditionFailedException("ABS007", null, "ImageCare is mandatory.");
		assertEquals("Attribute is mandatory : ImageCare is mandatory.", ex.getMessage());
	}

	@Test
	void otherExceptionIsAnsweredAsUnexpectedError() {
		// An exception that is not a REST exception is answered with 500 and the general code
		// GE001.
		ResponseEntity<ABSRestReponseEntity> response = new RestResponseHelper().getRestErrorResponse(new IllegalStateException("broken"));
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
		assertEquals("GE001", ((RestErrorResponse) response.getBody()).getErrorCode());
	}

	@Test
	void restExceptionIsAnsweredWithItsOwnStatusAndCode() {
		// A REST exception keeps its own status, here 401, and the body carries its code with the
		// registered text.
		ResponseEntity<ABSRestReponseEntity> response = new RestResponseHelper().getRestErrorResponse(new RestUnauthorizedException("ABS011"));
		assertEquals(HttpStatus.UNAUTHORIZED, response.getStatusCode());
		RestErrorResponse body = (RestErrorResponse) response.getBody();
		assertEquals("ABS011", body.getErrorCode());
		assertEquals("ABS Session Configuration is missing!", body.getMessage());
	}
}
