/*
 * Serializable client-side mirror of a server Session, filled by Session.toUserSession. The ID and
 * UUID setters are package-private, so only code in this package can set them; the other fields
 * have public setters. objectID starts at -1, and getWorkstationID also returns -1 when no
 * workstation is set.
 */
package obvatia.bl.session;

import java.io.Serializable;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;

/**
 * The client's copy of its server session: identity, user, workstation, business unit and
 * language. Changes made here reach the server through IHelperMgr.updateUserSession.
 */
public class UserSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private long objectID = -1;
	private String sessionUUID;
	private SysUserProfile sysUserProfile;
	private Workstation workstation;
	private BusinessUnit businessUnit;
	private Language currentLanguage;
	/**
	 * Session.toUserSession copies the server's raw menu-language field, not
	 * getCurrentLanguageForMenu. It can therefore be null where the server would fall back to the
	 * current language.
	 */
	private Language currentLanguageForMenu;
	/**
	 * Null until setType is called; toUserSession copies the server session's type, which starts
	 * as REGULAR there.
	 */
	private SessionType type;
	/**
	 * Session.toUserSession never sets this, so it stays false unless setExpired is called.
	 */
	private boolean expired;

	public long getObjectID() {
		return objectID;
	}

	/**
	 * Package-private; Session.toUserSession sets it to the server session ID.
	 */
	void setObjectID(long objectID) {
		this.objectID = objectID;
	}

	public String getSessionUUID() {
		return sessionUUID;
	}

	void setSessionUUID(String sessionUUID) {
		this.sessionUUID = sessionUUID;
	}

	public SysUserProfile getSysUserProfile() {
		return sysUserProfile;
	}

	public void setSysUserProfile(SysUserProfile sysUserProfile) {
		this.sysUserProfile = sysUserProfile;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public long getWorkstationID() {
		return workstation == null ? -1 : workstation.getID();
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Language getCurrentLanguage() {
		return currentLanguage;
	}

	public void setCurrentLanguage(Language currentLanguage) {
		this.currentLanguage = currentLanguage;
	}

	public void setCurrentLanguageForMenu(Language currentLanguageForMenu) {
		this.currentLanguageForMenu = currentLanguageForMenu;
	}

	public void setType(SessionType type) {
		this.type = type;
	}

	/**
	 * True when the user's password has expired and must be changed.
	 */
	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	@Override
	public String toString() {
		// Prints only the user ID and workstation code, and "null" when either is absent; unlike
		// Session.toString it omits IP address and port.
		return "UserSession: ID=" + objectID + ",UUID=" + sessionUUID
				+ ",user=" + (sysUserProfile == null ? "null" : String.valueOf(sysUserProfile.getID()))
				+ ",workstation=" + (workstation == null ? "null" : workstation.getCode()) + ",type=" + type;
	}
}
