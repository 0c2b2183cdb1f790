/*
 * Takes the PBKDF2SHA256B64 method from the factory and checks that a hash verifies only with its
 * own password and user id, and that an unknown method name is refused with
 * IllegalArgumentException.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Password hashes salted with the user.
 */
class ABSEncryptionFactoryTest {

	@Test
	void hashVerifiesOnlyForItsPasswordAndUser() {
		ABSEncryption encryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
		String hash = encryption.encrypt("s3cret", 12);
		assertTrue(encryption.verify("s3cret", hash, 12));
		assertFalse(encryption.verify("other", hash, 12));
		// The same password for user 13 gives a different hash than for user 12, because the user
		// id salts it.
		assertNotEquals(hash, encryption.encrypt("s3cret", 13));
	}

	@Test
	void unknownMethodIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> new ABSEncryptionFactory().getABSEncryption("MD5"));
	}
}
