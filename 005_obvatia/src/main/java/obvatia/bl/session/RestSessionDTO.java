/*
 * Bean for the session a REST client sends, with a conversion to a server Session. toSession
 * builds a Session whose user, workstation, business unit and language are new objects carrying
 * only their IDs. That Session has no conversion flag, no IP address and client port 0.
 */
package obvatia.bl.session;

import java.io.Serializable;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;

/**
 * The session a REST client sends in its session header (JSON): the IDs of its user, workstation,
 * business unit and language. The server fills the objects themselves from its cache.
 */
public class RestSessionDTO implements Serializable {

	/**
	 * Every field is a primitive long or a string, so an ID reads 0 until its setter is called.
	 */
	private long sessionID;
	private String sessionUUID;
	private long sysUserProfileID;
	private long workstationID;
	private long businessUnitID;
	private long languageID;

	/**
	 * Uses the protected constructor, so the client's UUID is kept rather than replaced by a
	 * random one. Business unit and language go through updateBusinessUnit and
	 * updateCurrentLanguage, which skip the lock check and declare no exception.
	 */
	public Session toSession() {
		Session session = new Session(sessionID, sessionUUID, new SysUserProfile(sysUserProfileID), false,
				new Workstation(workstationID), null, 0);
		session.updateBusinessUnit(new BusinessUnit(businessUnitID));
		session.updateCurrentLanguage(new Language(languageID));
		return session;
	}

	public long getSessionID() {
		return sessionID;
	}

	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
	}

	public String getSessionUUID() {
		return sessionUUID;
	}

	public void setSessionUUID(String sessionUUID) {
		this.sessionUUID = sessionUUID;
	}

	public long getSysUserProfileID() {
		return sysUserProfileID;
	}

	public void setSysUserProfileID(long sysUserProfileID) {
		this.sysUserProfileID = sysUserProfileID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public long getLanguageID() {
		return languageID;
	}

	public void setLanguageID(long languageID) {
		this.languageID = languageID;
	}
}
