package obvatia.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the credentials the mobile apps send: AES-256 in GCM mode, Base64 text of the 12 byte
 * IV followed by the encrypted bytes and the 128 bit tag.
 */
public final class ABSAES256MobileEncryption {

	private static final String KEY_SOURCE = "obvatia.mobile.credentials";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private ABSAES256MobileEncryption() {
	}

	/**
	 * @throws javax.crypto.AEADBadTagException when the text was not encrypted with the key
	 * @throws IllegalArgumentException when the text is not Base64
	 */
	public static String decrypt(String encrypted) throws GeneralSecurityException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encrypted);
		} catch (IllegalArgumentException e) {
			// Text that is not Base64 is reported as AEADBadTagException, like a wrong key, so
			// callers handle one exception.
			throw new AEADBadTagException("Not encrypted text");
		}
		// At least one byte must follow the 12 byte IV. Data too short to hold the tag still fails
		// in doFinal.
		if (data.length <= IV_LENGTH) {
			throw new AEADBadTagException("Encrypted text too short");
		}
		// The AES-256 key is the 32 byte SHA-256 digest of KEY_SOURCE; the apps must derive the
		// same key to encrypt.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
				new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(data, 0, IV_LENGTH)));
		// doFinal checks the tag over the bytes after the IV before returning any plain text.
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
