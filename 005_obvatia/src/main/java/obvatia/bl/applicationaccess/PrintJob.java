package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A print file waiting in a plant's print jobs folder. Its name is built as
 * "JOBTYPE_WORKSTATIONCODE_yyyy-mm-dd_hh-mm-ss.fffffffff" plus an extension, and the job type,
 * workstation code and creation time are read back from it.
 */
public class PrintJob implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobtype;
	private Timestamp timestamp;
	private String ownerCode;
	/**
	 * Never parsed from the file name; only setOwner sets it.
	 */
	private String owner;

	/**
	 * Parses the file name; parts that cannot be read are left null.
	 */
	public PrintJob(String fileName) {
		if (fileName == null) {
			return;
		}
		String base = fileName;
		int dot = base.lastIndexOf('.');
		// The extension starts after the last dot, which lies after the fractional seconds' dot.
		if (dot > 0 && base.indexOf('.') != dot) {
			base = base.substring(0, dot);
		} else if (dot > 0 && base.substring(dot + 1).chars().allMatch(Character::isLetter)) {
			base = base.substring(0, dot);
		}
		// A job type that itself holds underscores, such as A_B, splits into A, B, code, date and
		// time. Everything before the last three parts is joined back together as the job type.
		String[] parts = base.split("_");
		// Fewer than four parts cannot hold a job type, code, date and time, so every field stays
		// null.
		if (parts.length < 4) {
			return;
		}
		String date = parts[parts.length - 2];
		// Dashes in the time become colons so Timestamp.valueOf can read hh:mm:ss.fffffffff.
		String time = parts[parts.length - 1].replace('-', ':');
		try {
			timestamp = Timestamp.valueOf(date + " " + time);
		} catch (IllegalArgumentException ex) {
			// Owner code and job type are set only after the timestamp parses, so a bad date or
			// time leaves all of them null.
			return;
		}
		ownerCode = parts[parts.length - 3];
		jobtype = String.join("_", java.util.Arrays.copyOfRange(parts, 0, parts.length - 3));
	}

	public String getJobtype() {
		return jobtype;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public String getOwnerCode() {
		return ownerCode;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
