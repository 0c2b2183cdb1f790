/*
 * Maps a stored method name to a password hasher. Only PBKDF2SHA256B64 is known. Its hasher
 * derives a 256-bit PBKDF2 key with HMAC-SHA256 over 65536 iterations, salted with a text built
 * from the user ID.
 */
package obvatia.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Gives the password hash method stored under a name. Known methods: PBKDF2SHA256B64 (PBKDF2
 * with HMAC-SHA256, 65536 iterations, 256 bits, salted with the user ID, Base64 text).
 */
public class ABSEncryptionFactory {

	public static final String PBKDF2SHA256B64 = "PBKDF2SHA256B64";

	/**
	 * @throws IllegalArgumentException for an unknown method
	 */
	public ABSEncryption getABSEncryption(String passwordEncryption) {
		// A null or unknown name falls through to the exception.
		if (PBKDF2SHA256B64.equals(passwordEncryption)) {
			return new Pbkdf2Sha256();
		}
		throw new IllegalArgumentException("Unknown password encryption " + passwordEncryption);
	}

	private static final class Pbkdf2Sha256 implements ABSEncryption {

		private static final int ITERATIONS = 65536;
		private static final int KEY_LENGTH = 256;

		@Override
		public String encrypt(String password, long id) {
			// The same password under IDs 1 and 2 gives different hashes, so a hash only verifies
			// for the ID it was made with.
			byte[] salt = ("obvatia-user-" + id).getBytes(StandardCharsets.UTF_8);
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
			try {
				byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
				return Base64.getEncoder().encodeToString(hash);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
			} finally {
				// Clears the spec's copy of the password whether hashing succeeded or failed.
				spec.clearPassword();
			}
		}

		@Override
		public boolean verify(String password, String storedHash, long id) {
			if (password == null || storedHash == null) {
				return false;
			}
			// Recomputes the hash and compares the bytes in a time that does not depend on where
			// they differ. A null password or hash gives false rather than an exception.
			return MessageDigest.isEqual(encrypt(password, id).getBytes(StandardCharsets.UTF_8),
					storedHash.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public String getPasswordEncryption() {
			return PBKDF2SHA256B64;
		}
	}
}
