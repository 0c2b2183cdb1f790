/*
 * Serializable carrier of a user ID, name and password, set only by the constructor; the name is
 * read through getUsername, with a lower-case n.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class DTOSystemUser implements Serializable {

	private long id;

	private String userName;
	private String password;
	public long getId() {
		return id;
	}

	public String getUsername() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public DTOSystemUser(long id, String userName, String password) {
		this.id = id;
		this.userName = userName;
		this.password = password;
	}
}
