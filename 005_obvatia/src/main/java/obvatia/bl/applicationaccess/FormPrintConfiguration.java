/*
 * Persistent print setting for a predefined report on a workstation: a Printer object or a printer
 * name, a preview flag and a number of copies. As an IPOChild it also carries a char dbFlag
 * through getDbFlag and setDbFlag. Accessors store and return values as given, with no range check
 * on numberOfCopies.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class FormPrintConfiguration extends PersistentObject implements IPOChild {

	/**
	 * Holds the default char, the zero character, until setDbFlag is called.
	 */
	private char dbFlag;

	private PredefinedReport predefinedReportSettings;
	private Printer printer;
	private boolean preview;
	private int numberOfCopies;
	private long workstationID;
	/**
	 * Kept apart from the printer field, and nothing here keeps the two consistent.
	 */
	private String printerName;

	public FormPrintConfiguration() {
		this(-1);
	}

	public FormPrintConfiguration(long id) {
		super(id);
	}

	public void setPredefinedReportSettings(PredefinedReport predefinedReportSettings) {
		this.predefinedReportSettings = predefinedReportSettings;
	}

	public void setPrinter(Printer printer) {
		this.printer = printer;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public void setNumberOfCopies(int numberOfCopies) {
		this.numberOfCopies = numberOfCopies;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public PredefinedReport getPredefinedReportSettings() {
		return predefinedReportSettings;
	}

	public Printer getPrinter() {
		return printer;
	}

	public boolean isPreview() {
		return preview;
	}

	public int getNumberOfCopies() {
		return numberOfCopies;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}
}
