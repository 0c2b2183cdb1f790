package obvatia.util;

/**
 * A one-way hash of passwords; the stored hash is compared, never decrypted.
 */
public interface ABSEncryption {

	/**
	 * The hash of the password of the user or web user with the ID.
	 */
	String encrypt(String password, long id);

	/**
	 * Whether the password gives the stored hash.
	 */
	boolean verify(String password, String storedHash, long id);

	/**
	 * The name of the method, stored with the hash.
	 */
	String getPasswordEncryption();
}
