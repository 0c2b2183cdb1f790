package obvatia.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reversible encryption of passwords and other secrets on their way from the client to the
 * server and in the database (AES-128 in CBC mode, Base64 text). The same text always gives the
 * same encrypted text, so an encrypted value can be searched for in the database.
 */
public final class ABSCripto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_SOURCE = "obvatia.password.transport";
	private static final String ENCODING = "UTF-8";

	private static SecretKeySpec key;
	private static IvParameterSpec iv;

	private ABSCripto() {
	}

	/**
	 * Prepares the key, so the first password to encrypt does not wait for it.
	 */
	public static synchronized void initCipherForPWD() throws GeneralSecurityException, UnsupportedEncodingException {
		if (key == null) {
			// The key and the IV both come from one SHA-256 digest of KEY_SOURCE, encoded in
			// UTF-8. Changing KEY_SOURCE makes every stored value unreadable.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(ENCODING));
			// Bytes 0 to 15 of the digest are the AES-128 key.
			key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
			// Bytes 16 to 31 of the digest are the IV. The IV is the same for every call, which is
			// why equal texts give equal encrypted texts.
			iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException, UnsupportedEncodingException {
		initCipherForPWD();
		// A Cipher instance keeps state, so each call gets its own and threads never share one.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key, iv);
		return cipher;
	}

	/**
	 * @return the encrypted text, or null for null
	 */
	public static String encryptPassword(String password) throws GeneralSecurityException, UnsupportedEncodingException {
		if (password == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(ENCODING)));
	}

	/**
	 * @return the plain text, or null for null
	 * @throws GeneralSecurityException when the text was not encrypted by encryptPassword
	 */
	public static String decryptPassword(String encrypted) throws GeneralSecurityException, UnsupportedEncodingException {
		if (encrypted == null) {
			return null;
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encrypted);
		} catch (IllegalArgumentException e) {
			// Bad Base64 is wrapped, so callers get one exception type for any text they cannot
			// decrypt.
			throw new GeneralSecurityException("Not an encrypted password", e);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), ENCODING);
	}
}
