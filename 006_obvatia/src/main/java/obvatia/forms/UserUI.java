/*
 * Holds one logged-in user for the server window's list. The name, session id and single-task flag
 * are fixed when it is built, while the workstation can be replaced later.
 */
package obvatia.forms;

import java.io.Serializable;

/**
 * A user logged in to the application server, as its window lists it.
 */
public class UserUI implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final long sessionID;
	private final boolean singleTaskUser;
	/**
	 * Not final, so setWorkstation can change it on the same entry.
	 */
	private String workstation;

	public UserUI(String name, long sessionID, boolean singleTaskUser, String workstation) {
		this.name = name;
		this.sessionID = sessionID;
		this.singleTaskUser = singleTaskUser;
		this.workstation = workstation;
	}

	public String getName() {
		return name;
	}

	public long getSessionID() {
		return sessionID;
	}

	public boolean isSingleTaskUser() {
		return singleTaskUser;
	}

	public String getWorkstation() {
		return workstation;
	}

	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}
}
