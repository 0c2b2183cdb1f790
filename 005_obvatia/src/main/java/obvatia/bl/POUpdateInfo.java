package obvatia.bl;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * The update info of a database row: the system user who changed it last and the timestamp of
 * that change. The data layer compares it with the object's own values for optimistic locking.
 */
public class POUpdateInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long systemUserID;
	private final Timestamp timestamp;

	/**
	 * The Timestamp is stored and returned as given, so whoever holds it shares the same mutable
	 * object.
	 */
	public POUpdateInfo(long systemUserID, Timestamp timestamp) {
		this.systemUserID = systemUserID;
		this.timestamp = timestamp;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "POUpdateInfo: systemUserID=" + systemUserID + ",timestamp=" + timestamp;
	}
}
