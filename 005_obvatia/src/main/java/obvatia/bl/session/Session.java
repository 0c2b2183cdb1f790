package obvatia.bl.session;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.applicationaccess.DTOLicenseInfoEvent;

/**
 * The server-side state of one logged-in client: who is logged in, from which workstation and
 * address, and the business unit and language the client currently works in. A running process
 * can lock the session so that its business unit and language stay as they are until it ends.
 */
public class Session {

	private final long sessionID;
	private final String sessionUUID;
	private SysUserProfile sysUserProfile;
	private final boolean conversion;
	private Workstation workstation;
	private final String ipAddress;
	private final int portClient;
	/**
	 * Every session starts as REGULAR until setType changes it.
	 */
	private SessionType type = SessionType.REGULAR;
	private BusinessUnit currentBusinessUnit;
	private Language currentLanguage;
	private Language currentLanguageForMenu;
	private BatchJob currentBatchJob;
	/**
	 * -1 means none chosen; any value of 0 or below makes getCurrentPlantDepartmentID fall back to
	 * the workstation's department.
	 */
	private long currentPlantDepartmentID = -1;
	private long lockedImportBusinessUnitID = -1;
	/**
	 * Counts nested locks: each lock() needs its own unlock(). The business unit and the language
	 * stay fixed while the count is above 0.
	 */
	private int lockCount;

	private boolean reconnected;
	private obvatia.bl.applicationaccess.DTOLicenseInfoEvent dtoLicenseInfoEvent;
	public Session(long sessionID, SysUserProfile sysUserProfile, boolean conversion, Workstation workstation,
			String ipAddress, int portClient) {
		// Each new session gets a fresh random UUID. The protected constructor takes a given UUID,
		// so a rebuilt session keeps the client's.
		this(sessionID, UUID.randomUUID().toString(), sysUserProfile, conversion, workstation, ipAddress, portClient);
	}

	protected Session(long sessionID, String sessionUUID, SysUserProfile sysUserProfile, boolean conversion,
			Workstation workstation, String ipAddress, int portClient) {
		this.sessionID = sessionID;
		this.sessionUUID = sessionUUID;
		this.sysUserProfile = sysUserProfile;
		this.conversion = conversion;
		this.workstation = workstation;
		this.ipAddress = ipAddress;
		this.portClient = portClient;
	}

	/**
	 * Returns the numeric session ID.
	 */
	public long getObjectID() {
		return sessionID;
	}

	public String getSessionUUID() {
		return sessionUUID;
	}

	/**
	 * Fails when no user is logged in on this session.
	 */
	public void checkLogin() {
		if (sysUserProfile == null) {
			throw new IllegalStateException("Session " + sessionID + " has no logged-in user");
		}
	}

	public SysUserProfile getSysUserProfile() {
		return sysUserProfile;
	}

	public void setSysUserProfile(SysUserProfile sysUserProfile) {
		this.sysUserProfile = sysUserProfile;
	}

	public boolean isConversion() {
		return conversion;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public long getWorkstationID() {
		// -1 when no workstation is set.
		return workstation == null ? -1 : workstation.getID();
	}

	public String getWorkstationCode() {
		return workstation == null ? null : workstation.getCode();
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public int getPortClient() {
		return portClient;
	}

	public SessionType getType() {
		return type;
	}

	public void setType(SessionType type) {
		this.type = type;
	}

	public synchronized void lock() {
		lockCount++;
	}

	public synchronized void unlock() {
		// An extra unlock is ignored, so the count never goes below 0 and one later lock() locks
		// the session again.
		if (lockCount > 0) {
			lockCount--;
		}
	}

	/**
	 * The callers are synchronized on the same monitor and Java monitors are reentrant, so calling
	 * this from them does not block.
	 */
	private synchronized boolean isLocked() {
		return lockCount > 0;
	}

	public BusinessUnit getCurrentBusinessUnit() {
		return currentBusinessUnit;
	}

	/**
	 * Changes the business unit; refused while a process holds the session's lock.
	 */
	public synchronized void setBusinessUnit(BusinessUnit businessUnit) throws SessionLockedException {
		// While locked, setting the same unit again (the same ID, or null twice) is still allowed;
		// only a real change is refused.
		if (isLocked() && !sameID(currentBusinessUnit, businessUnit)) {
			throw new SessionLockedException("The business unit of session " + sessionID + " cannot change while a process runs");
		}
		this.currentBusinessUnit = businessUnit;
	}

	/**
	 * Sets the business unit without the lock check, for a session rebuilt for one REST request.
	 */
	public void updateBusinessUnit(BusinessUnit businessUnit) {
		// Neither synchronized nor lock-checked.
		this.currentBusinessUnit = businessUnit;
	}

	public long getCurrentPlantID() {
		// -1 when there is no business unit or the unit has no plant.
		return currentBusinessUnit == null || currentBusinessUnit.getPlant() == null ? -1 : currentBusinessUnit.getPlant().getID();
	}

	public Language getCurrentLanguage() {
		return currentLanguage;
	}

	/**
	 * Changes the language; refused while a process holds the session's lock.
	 */
	public synchronized void setCurrentLanguage(Language language) throws SessionLockedException {
		if (isLocked() && !sameID(currentLanguage, language)) {
			throw new SessionLockedException("The language of session " + sessionID + " cannot change while a process runs");
		}
		this.currentLanguage = language;
	}

	public void updateCurrentLanguage(Language language) {
		this.currentLanguage = language;
	}

	public Language getCurrentLanguageForMenu() {
		// Falls back to the current language when no menu language is set.
		return currentLanguageForMenu == null ? currentLanguage : currentLanguageForMenu;
	}

	public void setCurrentLanguageForMenu(Language language) {
		this.currentLanguageForMenu = language;
	}

	public Locale getLocale() {
		// Uses the JVM default locale when no language is set.
		return currentLanguage == null ? Locale.getDefault() : currentLanguage.getLocale();
	}

	public BatchJob getCurrentBatchJob() {
		return currentBatchJob;
	}

	public void setCurrentBatchJob(BatchJob currentBatchJob) {
		this.currentBatchJob = currentBatchJob;
	}

	/** The plant department chosen in the session, else that of its workstation. */
	public long getCurrentPlantDepartmentID() {
		// With a chosen ID of -1 and workstation department 7, this returns 7. A chosen 5 returns
		// 5. With no workstation department, the stored value is returned as it is, -1 included.
		if (currentPlantDepartmentID <= 0 && workstation != null && workstation.getPlantDepartment() != null) {
			return workstation.getPlantDepartment().getID();
		}
		return currentPlantDepartmentID;
	}

	public void setCurrentPlantDepartmentID(long currentPlantDepartmentID) {
		this.currentPlantDepartmentID = currentPlantDepartmentID;
	}

	public void setLockedImportBusinessUnitID(long lockedImportBusinessUnitID) {
		this.lockedImportBusinessUnitID = lockedImportBusinessUnitID;
	}

	/**
	 * The plant department that documents made in this session belong to: the workstation's
	 * department. With onlyFromList, the choice is limited to the given departments: the
	 * workstation's department when it is among them, else the first of them (null for none).
	 */
	public PlantDepartment getDefaultPlantDepartmentForSession(boolean onlyFromList, List<PlantDepartment> plantDepartments) {
		PlantDepartment wsPlantDepartment = workstation == null ? null : workstation.getPlantDepartment();
		if (!onlyFromList) {
			return wsPlantDepartment;
		}
		// A null or empty list gives null, even when the workstation has a department.
		if (plantDepartments == null || plantDepartments.isEmpty()) {
			return null;
		}
		if (wsPlantDepartment != null) {
			for (PlantDepartment pd : plantDepartments) {
				// Matches by ID and returns the list's own object, not the workstation's one.
				if (pd.getID() == wsPlantDepartment.getID()) {
					return pd;
				}
			}
		}
		return plantDepartments.get(0);
	}

	/**
	 * The client's copy of this session.
	 */
	public UserSession toUserSession() {
		// The IP address, port, conversion flag, lock count, plant department, batch job,
		// reconnect flag and license event are not copied.
		UserSession us = new UserSession();
		us.setObjectID(sessionID);
		us.setSessionUUID(sessionUUID);
		us.setSysUserProfile(sysUserProfile);
		us.setWorkstation(workstation);
		us.setBusinessUnit(currentBusinessUnit);
		us.setCurrentLanguage(currentLanguage);
		us.setCurrentLanguageForMenu(currentLanguageForMenu);
		us.setType(type);
		return us;
	}

	private static boolean sameID(obvatia.bl.PersistentObject a, obvatia.bl.PersistentObject b) {
		// The same object, including null twice, counts as the same; otherwise the IDs must be
		// equal.
		return a == b || (a != null && b != null && a.getID() == b.getID());
	}

	@Override
	public String toString() {
		// Shows only the user's ID, never the profile itself.
		return "Session: ID=" + sessionID + ",UUID=" + sessionUUID
				+ ",user=" + (sysUserProfile == null ? "null" : String.valueOf(sysUserProfile.getID()))
				+ ",workstation=" + (workstation == null ? "null" : workstation.getCode())
				+ ",ip=" + ipAddress + ",port=" + portClient + ",type=" + type;
	}

	public boolean isReconnected() {
		return reconnected;
	}

	public void setReconnected(boolean reconnected) {
		this.reconnected = reconnected;
	}

	public obvatia.bl.applicationaccess.DTOLicenseInfoEvent getDtoLicenseInfoEvent() {
		return dtoLicenseInfoEvent;
	}

	public void setDtoLicenseInfoEvent(obvatia.bl.applicationaccess.DTOLicenseInfoEvent dtoLicenseInfoEvent) {
		this.dtoLicenseInfoEvent = dtoLicenseInfoEvent;
	}
}
