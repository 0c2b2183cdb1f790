/*
 * Links one Workstation to one SpecialScan as a persistent child row, and through IPOChild exposes
 * a single-character database flag via getDbFlag and setDbFlag.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

public class WorkstationSpecialScans extends PersistentObject implements IPOChild {

	/**
	 * Defaults to the null character until setDbFlag is called.
	 */
	private char dbFlag;
	private Workstation workstation;
	private SpecialScan specialScan;

	public WorkstationSpecialScans() {
		this(-1);
	}

	public WorkstationSpecialScans(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public SpecialScan getSpecialScan() {
		return specialScan;
	}

	public void setSpecialScan(SpecialScan specialScan) {
		this.specialScan = specialScan;
	}
}
