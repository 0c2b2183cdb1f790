package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class WorkstationOutClBatch implements Serializable {

	private Workstation workstation;

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}
}
