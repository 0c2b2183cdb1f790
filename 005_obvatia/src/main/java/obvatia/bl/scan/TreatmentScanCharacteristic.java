package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class TreatmentScanCharacteristic extends PersistentObject {

	public TreatmentScanCharacteristic() {
		this(-1);
	}

	public TreatmentScanCharacteristic(long id) {
		super(id);
	}
}
