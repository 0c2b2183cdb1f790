package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class PrinterPerWorkstation extends PersistentObject {

	public PrinterPerWorkstation() {
		this(-1);
	}

	public PrinterPerWorkstation(long id) {
		super(id);
	}
}
