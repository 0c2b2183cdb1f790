package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class DeliveryNoteRemark extends PersistentObject {

	public DeliveryNoteRemark() {
		this(-1);
	}

	public DeliveryNoteRemark(long id) {
		super(id);
	}
}
