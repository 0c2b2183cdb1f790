package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WorkstationPrinter extends PersistentObject implements IPOChild {

	private char dbFlag;

	private Workstation workstation;

	private String code;
	private String description;
	public WorkstationPrinter() {
		this(-1);
	}

	public WorkstationPrinter(long id) {
		super(id);
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
