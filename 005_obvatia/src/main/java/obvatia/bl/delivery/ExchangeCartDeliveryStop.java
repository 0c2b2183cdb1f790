package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ExchangeCartDeliveryStop extends PersistentObject {

	public ExchangeCartDeliveryStop() {
		this(-1);
	}

	public ExchangeCartDeliveryStop(long id) {
		super(id);
	}
}
