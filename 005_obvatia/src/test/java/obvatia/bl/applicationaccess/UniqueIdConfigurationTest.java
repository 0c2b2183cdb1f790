/*
 * Checks how UniqueIdConfiguration matches a code against a mask.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UniqueIdConfigurationTest {

	private final UniqueIdConfiguration configuration = new UniqueIdConfiguration();

	@Test
	void codeFittingTheMaskMatches() {
		// Letters and the dash match themselves, each 9 takes a digit and * takes X.
		assertTrue(configuration.doesMatchConfiguration("AB-9999*", "AB-1234X"));
	}

	@Test
	void wrongLengthOrWrongCharacterDoesNotMatch() {
		// One character too many, a letter where 9 wants a digit, or a null mask all fail.
		assertFalse(configuration.doesMatchConfiguration("AB-9999", "AB-12345"));
		assertFalse(configuration.doesMatchConfiguration("AB-9999", "AB-12A4"));
		assertFalse(configuration.doesMatchConfiguration(null, "AB-1234"));
	}
}
