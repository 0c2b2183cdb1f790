/*
 * Records a pair of standard delivery lines, the old one and the new one, as a persistent object;
 * the class declares only setters for the two fields.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CPLTransition extends PersistentObject {

	public CPLTransition() {
		this(-1);
	}

	public CPLTransition(long id) {
		super(id);
	}

	private StandardDeliveryLine oldStandardDeliveryLine;
	private StandardDeliveryLine newStandardDeliveryLine;

	public void setOldStandardDeliveryLine(StandardDeliveryLine oldStandardDeliveryLine) {
		this.oldStandardDeliveryLine = oldStandardDeliveryLine;
	}

	public void setNewStandardDeliveryLine(StandardDeliveryLine newStandardDeliveryLine) {
		this.newStandardDeliveryLine = newStandardDeliveryLine;
	}
}
