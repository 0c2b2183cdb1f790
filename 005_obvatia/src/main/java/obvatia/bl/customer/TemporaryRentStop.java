package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class TemporaryRentStop extends PersistentObject {

	public TemporaryRentStop() {
		this(-1);
	}

	public TemporaryRentStop(long id) {
		super(id);
	}

	private StandardDeliveryLine standardDeliveryLine;

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
		this.standardDeliveryLine = standardDeliveryLine;
	}
}
