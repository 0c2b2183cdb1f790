/*
 * Persistent record whose only field links to one Workstation; the no-argument constructor passes
 * -1 as id, and the link stays null until setWorkstation runs.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class WorkstationOutClBatch extends PersistentObject {

	private Workstation workstation;

	public WorkstationOutClBatch() {
		this(-1);
	}

	public WorkstationOutClBatch(long id) {
		super(id);
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public Workstation getWorkstation() {
		return workstation;
	}
}
