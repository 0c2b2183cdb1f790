package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PrinterPerWorkstation extends PersistentObject implements IPOChild {

	private char dbFlag;

	private boolean empty;

	private String printerName;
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
}
