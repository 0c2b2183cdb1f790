package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class TreatmentScan extends PersistentObject {

	private Scan scan;

	public TreatmentScan() {
		this(-1);
	}

	public TreatmentScan(long id) {
		super(id);
	}

	public Scan getScan() {
		return scan;
	}
}
