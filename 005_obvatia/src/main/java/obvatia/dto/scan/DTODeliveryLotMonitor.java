package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTODeliveryLotMonitor extends PersistentObject {

	public DTODeliveryLotMonitor() {
		this(-1);
	}

	public DTODeliveryLotMonitor(long id) {
		super(id);
	}
}
