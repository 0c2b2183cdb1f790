package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ExchangeCartReplacement extends PersistentObject {

	public ExchangeCartReplacement() {
		this(-1);
	}

	public ExchangeCartReplacement(long id) {
		super(id);
	}
}
