/*
 * Value-type key made of four long IDs, compared field by field in equals and hashed from the same
 * four fields, so equal keys always find the same entry in a hash map or set.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies the open uses of one dialog by one user on one plant and workstation.
 */
public class DialogUseLogKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long plantID;
	private final long workstationID;
	private final long dialogID;
	private final long systemUserID;

	public DialogUseLogKey(long plantID, long workstationID, long dialogID, long systemUserID) {
		this.plantID = plantID;
		this.workstationID = workstationID;
		this.dialogID = dialogID;
		this.systemUserID = systemUserID;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof is false for null, so equals(null) returns false; an instance of a subclass
		// can still compare equal to a plain key.
		if (!(obj instanceof DialogUseLogKey)) {
			return false;
		}
		DialogUseLogKey other = (DialogUseLogKey) obj;
		return plantID == other.plantID && workstationID == other.workstationID && dialogID == other.dialogID
				&& systemUserID == other.systemUserID;
	}

	@Override
	public int hashCode() {
		// Objects.hash boxes the four longs into a new array on every call; it has to use exactly
		// the fields compared in equals so that equal keys give equal hashes.
		return Objects.hash(plantID, workstationID, dialogID, systemUserID);
	}
}
