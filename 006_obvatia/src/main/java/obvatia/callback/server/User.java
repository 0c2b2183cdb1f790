package obvatia.callback.server;

import obvatia.forms.UserUI;

import java.io.Serializable;

/**
 * A change of the users logged in to the application server, for the server window: a user was
 * added, updated (e.g. changed workstation) or removed.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Same codes as PlantProcessSrv; any other value answers false to all three questions.
	 */
	public static final int ADDED = 1;
	public static final int UPDATED = 2;
	public static final int REMOVED = 3;

	private final UserUI userUI;
	/**
	 * Fixed at construction; the object describes one change.
	 */
	private final int change;

	/**
	 * @param change ADDED, UPDATED or REMOVED
	 */
	public User(UserUI userUI, int change) {
		this.userUI = userUI;
		this.change = change;
	}

	public UserUI getUserUI() {
		return userUI;
	}

	public boolean isAdded() {
		return change == ADDED;
	}

	public boolean isUpdated() {
		return change == UPDATED;
	}

	public boolean isRemoved() {
		return change == REMOVED;
	}
}
