/*
 * Tests the two ways ExceptionHandlerServer.handle reports an error: an application exception is
 * thrown again as the same object, and any other error is wrapped.
 */
package obvatia.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The server handler passes errors on to the caller as ServerArchipelException.
 */
class ExceptionHandlerServerTest {

	@Test
	void applicationExceptionIsPassedOnAsItIs() {
		NoDataFoundException notFound = new NoDataFoundException("Unique item null.", "Unique item null.");
		// The rethrown object is identical to the one passed in, which also shows that
		// NoDataFoundException is a ServerArchipelException.
		ServerArchipelException thrown = assertThrows(ServerArchipelException.class, () -> ExceptionHandlerServer.handle(notFound, false));
		assertSame(notFound, thrown);
	}

	@Test
	void otherErrorIsWrappedWithTheGivenMessage() {
		IllegalStateException cause = new IllegalStateException("broken");
		ServerArchipelException thrown = assertThrows(ServerArchipelException.class,
				() -> ExceptionHandlerServer.handle(cause, "Cannot load the customer"));
		assertEquals("Cannot load the customer", thrown.getMessage());
		assertEquals("broken", thrown.getOriginalMessage());
		assertSame(cause, thrown.getCause());
	}
}
