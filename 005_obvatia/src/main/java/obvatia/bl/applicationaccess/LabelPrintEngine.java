package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class LabelPrintEngine extends PersistentObject {

	public LabelPrintEngine() {
		this(-1);
	}

	public LabelPrintEngine(long id) {
		super(id);
	}
}
