/*
 * Pairs a route control ID with a system user name, both set through setters after construction.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * The system user who manages a route control.
 */
public class DTORouteSystemUserManager extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long routeControlID;
	private String systemUsername;

	/**
	 * Starts with ID -1, a routeControlID of 0 and a null user name.
	 */
	public DTORouteSystemUserManager() {
		super(-1);
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public String getSystemUsername() {
		return systemUsername;
	}

	public void setSystemUsername(String systemUsername) {
		this.systemUsername = systemUsername;
	}
}
