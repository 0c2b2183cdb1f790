package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * The push notification token of a mobile device.
 */
public class DTOFirebaseToken extends PersistentObject {

	private static final long serialVersionUID = 1L;
	private String token;

	/**
	 * Starts with ID -1 and a null token.
	 */
	public DTOFirebaseToken() {
		super(-1);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
