package obvatia.bl.session;

import java.io.Serializable;

/**
 * A token a REST client renews its authentication token with: its value, the system user and
 * application it was given for, and when it expires (milliseconds since 1970).
 */
public class RefreshToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;
	private final long systemUserID;
	private final String application;
	private final long expiryTime;

	/**
	 * Every field is final, so a token never changes once it is made. Nothing here checks a null
	 * value or an expiryTime already in the past.
	 */
	public RefreshToken(String value, long systemUserID, String application, long expiryTime) {
		this.value = value;
		this.systemUserID = systemUserID;
		this.application = application;
		this.expiryTime = expiryTime;
	}

	public String getValue() {
		return value;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public String getApplication() {
		return application;
	}

	public long getExpiryTime() {
		return expiryTime;
	}
}
