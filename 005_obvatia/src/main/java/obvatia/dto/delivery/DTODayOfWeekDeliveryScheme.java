package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTODayOfWeekDeliveryScheme extends PersistentObject {

	public DTODayOfWeekDeliveryScheme() {
		this(-1);
	}

	public DTODayOfWeekDeliveryScheme(long id) {
		super(id);
	}
}
