/*
 * Serializable bean holding an AngularAppCode, a user name and a password. Every field has a plain
 * getter and setter, and all start null because no constructor sets them.
 */
package obvatia.dto;

import java.io.Serializable;

import obvatia.proxy.AngularAppCode;

/**
 * What the browser application sends to log in.
 */
public class AngularSessionInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private AngularAppCode appCode;
	private String username;
	private String password;

	public AngularAppCode getAppCode() {
		return appCode;
	}

	public void setAppCode(AngularAppCode appCode) {
		this.appCode = appCode;
	}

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
