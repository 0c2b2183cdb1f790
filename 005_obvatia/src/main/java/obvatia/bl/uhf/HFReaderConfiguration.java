/*
 * Persistent object linking a reader setup to one workstation by ID. The no-argument constructor
 * gives ID -1, and workstationID reads 0 until set.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * The HF reader set up for a workstation.
 */
public class HFReaderConfiguration extends PersistentObject {

	private long workstationID;

	public HFReaderConfiguration() {
		this(-1);
	}

	public HFReaderConfiguration(long id) {
		super(id);
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}
}
