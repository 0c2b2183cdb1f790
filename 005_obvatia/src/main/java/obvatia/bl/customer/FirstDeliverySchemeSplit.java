/*
 * One entry of a FirstDeliveryScheme, pairing a percentage with a sequence number; both are plain
 * ints, zero until set, with no range or sum check made here.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class FirstDeliverySchemeSplit extends PersistentObject {

	public FirstDeliverySchemeSplit() {
		this(-1);
	}

	public FirstDeliverySchemeSplit(long id) {
		super(id);
	}

	private int percentage;
	private int sequenceNumber;

	public int getPercentage() {
		return percentage;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
