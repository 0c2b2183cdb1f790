package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class PrinterPerWorkstation extends PersistentObject {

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
}
