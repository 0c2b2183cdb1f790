package obvatia.dto;

import java.io.Serializable;

/**
 * What the browser application sends to log in.
 */
public class AngularSessionInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appCode;
	private String username;
	private String password;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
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
