/*
 * Checks that password encryption is repeatable and reversible: two calls on "s3cret" give the
 * same cipher text, which differs from the input and decrypts back to "s3cret", while text that
 * was never encrypted makes decryptPassword throw GeneralSecurityException.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

/**
 * The reversible password encryption shared by client and server.
 */
class ABSCriptoTest {

	@Test
	void encryptedPasswordDecryptsToItself() throws Exception {
		String encrypted = ABSCripto.encryptPassword("s3cret");
		assertNotEquals("s3cret", encrypted);
		assertEquals(encrypted, ABSCripto.encryptPassword("s3cret"));
		assertEquals("s3cret", ABSCripto.decryptPassword(encrypted));
	}

	@Test
	void plainTextIsNotAcceptedAsEncrypted() {
		assertThrows(GeneralSecurityException.class, () -> ABSCripto.decryptPassword("not encrypted"));
	}
}
