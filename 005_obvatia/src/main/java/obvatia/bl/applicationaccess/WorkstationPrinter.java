/*
 * Printer entry belonging to one Workstation, with a code, a description and the LabelPrinter it
 * uses. As an IPOChild it exposes a char dbFlag through the two overridden methods. setWorkstation
 * only stores the reference and does not register this printer with that workstation.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WorkstationPrinter extends PersistentObject implements IPOChild {

	/**
	 * No constructor sets this, so it holds the char zero value until setDbFlag runs.
	 */
	private char dbFlag;

	private Workstation workstation;

	private String code;
	private String description;
	private LabelPrinter labelPrinter;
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

	public Workstation getWorkstation() {
		return workstation;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
