/*
 * A delivery Day that adds a delivery type, a future-active flag, a dbFlag and its own day number.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;

public class DeliveryDay extends Day implements IPOChild {

	public DeliveryDay() {
		this(-1);
	}

	public DeliveryDay(long id) {
		super(id);
	}

	private char deliveryType;
	/**
	 * This field hides Day's dayNumber; the accessors below override Day's and work on this field
	 * only.
	 */
	private byte dayNumber;
	private boolean activeInFuture;
	private char dbFlag;

	public char getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(char deliveryType) {
		this.deliveryType = deliveryType;
	}

	public byte getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber) {
		this.dayNumber = dayNumber;
	}

	public void setActiveInFuture(boolean activeInFuture) {
		this.activeInFuture = activeInFuture;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public DeliveryDay(Day day) {
		this(day == null ? -1 : day.getID());
		if (day != null) {
			// The Day's ID becomes the day number, cast to byte: ID 3 gives day number 3, and a
			// null day leaves ID -1 and number 0.
			this.dayNumber = (byte) day.getID();
		}
	}
}
