package obvatia.bl.applicationaccess;

/**
 * How the task statuses of the teleservices system map to the statuses of a contact (1 new,
 * 2 follow up, 3 in progress, 4 completed, 6 closed).
 */
public enum ContactTeleservicesStatusMappingEnum {

	OPEN("Open", 1),
	PLANNED("Planned", 2),
	IN_PROGRESS("In Progress", 3),
	COMPLETED("Completed", 4),
	CLOSED("Closed", 6);

	private final String teleservicesStatus;
	private final int absContactStatus;

	ContactTeleservicesStatusMappingEnum(String teleservicesStatus, int absContactStatus) {
		this.teleservicesStatus = teleservicesStatus;
		this.absContactStatus = absContactStatus;
	}

	/**
	 * The contact status of the task status (compared without case); an unknown status gives a
	 * new contact (1).
	 */
	public static int getAbsContactStatus(String teleservicesStatus) {
		for (ContactTeleservicesStatusMappingEnum mapping : values()) {
			// Null is compared as no text and never matches. Other statuses are trimmed first, so
			// " In Progress " gives 3. No task status maps to 5.
			if (mapping.teleservicesStatus.equalsIgnoreCase(teleservicesStatus == null ? "" : teleservicesStatus.trim())) {
				return mapping.absContactStatus;
			}
		}
		return OPEN.absContactStatus;
	}
}
