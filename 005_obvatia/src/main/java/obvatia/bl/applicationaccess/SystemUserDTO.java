/*
 * Serializable holder of a user's name, password, language id and id.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class SystemUserDTO implements Serializable {

	private String userName;
	private String password;
	private long languageId;

	private long id;
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLanguageId(long languageId) {
		this.languageId = languageId;
	}

	public long getId() {
		return id;
	}

	/**
	 * This is the only constructor, so every instance needs its id up front; no method here
	 * changes the id afterwards.
	 */
	public SystemUserDTO(long id) {
		this.id = id;
	}
}
