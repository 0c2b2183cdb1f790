package obvatia.bl;

import obvatia.bl.customer.Day;

/**
 * An amount for one day of the week, e.g. the standard delivery amount or the norm stock of a
 * line. Its ID is the ID of the day, so an entry matches another entry or a Day by that ID. The
 * previous amount holds the amount before the last change (-999 for a day that did not exist).
 */
public class AmountPerDay extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private byte dayNumber;
	private int amount;
	private int previousAmount;

	public AmountPerDay(Day day, int amount) {
		// A null day gives ID -1, the ID of an object not stored yet, and so day number -1 after
		// the byte cast.
		super(day == null ? -1 : day.getID());
		this.amount = amount;
		// Day IDs are the ABS day numbers unless the loader sets the number itself.
		this.dayNumber = (byte) getID();
	}

	public byte getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getPreviousAmount() {
		return previousAmount;
	}

	public void setPreviousAmount(int previousAmount) {
		this.previousAmount = previousAmount;
	}

	/**
	 * Equal to another AmountPerDay or to a Day with the same day ID.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof AmountPerDay || obj instanceof Day) {
			// Only the ID is compared, so two entries for the same day are equal whatever their
			// amounts.
			return getID() == ((PersistentObject) obj).getID();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the ID only, matching equals among AmountPerDay entries, so hashed collections
		// find an entry by its day ID.
		return Long.hashCode(getID());
	}

	@Override
	public String toString() {
		return "AmountPerDay: ID=" + getID() + ",dayNumber=" + dayNumber + ",amount=" + amount
				+ ",previousAmount=" + previousAmount;
	}
}
