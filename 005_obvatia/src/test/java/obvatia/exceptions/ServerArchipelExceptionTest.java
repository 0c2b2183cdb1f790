/*
 * Checks the two texts of the exception: with an empty user message, getMessage returns the
 * original message, and InvalidSysUserException returns its text from getOriginalMessage.
 */
package obvatia.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The two texts of the application's exception.
 */
class ServerArchipelExceptionTest {

	@Test
	void emptyUserMessageShowsTheOriginalMessage() {
		ServerArchipelException e = new ServerArchipelException("", "Item was already processed by another user.");
		assertEquals("Item was already processed by another user.", e.getMessage());
		assertEquals("MAXRETRIESREACHED", new InvalidSysUserException("MAXRETRIESREACHED").getOriginalMessage());
	}
}
