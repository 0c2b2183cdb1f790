/*
 * Holds a user name and a password as a serializable pair; with no constructor of its own, both
 * start null until their setters are called.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * The credentials the push notification service logs in with.
 */
public class FirebaseInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
