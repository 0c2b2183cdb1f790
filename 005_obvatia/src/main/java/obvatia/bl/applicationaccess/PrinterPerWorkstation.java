/*
 * Persistent link between a workstation, held only as its numeric ID, and a printer, held only by
 * name. It also carries an empty flag and the dbFlag character that IPOChild requires.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PrinterPerWorkstation extends PersistentObject implements IPOChild {

	/**
	 * Holds the char value 0 until setDbFlag is called.
	 */
	private char dbFlag;

	private boolean empty;

	private String printerName;
	private long workstationID;
	public PrinterPerWorkstation() {
		this(-1);
	}

	public PrinterPerWorkstation(long id) {
		super(id);
	}

	public boolean isEmpty() {
		return empty;
	}

	public String getPrinterName() {
		return printerName;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}
}
