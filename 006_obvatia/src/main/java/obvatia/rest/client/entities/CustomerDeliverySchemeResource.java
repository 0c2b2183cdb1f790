/*
 * Stores a scheme code and description together with frequency, offsetWeek, a day ID and day
 * number, and an active flag, on top of a PersistentResource typed on CustomerDeliveryScheme.
 * Nothing here checks these values against one another.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.CustomerDeliveryScheme;

/**
 * Client-side data holder for a delivery day of a customer delivery scheme.
 */
public class CustomerDeliverySchemeResource extends PersistentResource<CustomerDeliveryScheme> {

	private String code;
	private String description;
	/**
	 * frequency and offsetWeek are plain ints with no range check here.
	 */
	private int frequency;
	private int offsetWeek;
	private long dayID;
	/**
	 * A byte, so only -128 to 127 fit; a caller holding an int must cast it, and nothing here
	 * limits it further.
	 */
	private byte dayNumber;
	private boolean active;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getOffsetWeek() {
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek) {
		this.offsetWeek = offsetWeek;
	}

	public long getDayID() {
		return dayID;
	}

	public void setDayID(long dayID) {
		this.dayID = dayID;
	}

	public byte getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber) {
		this.dayNumber = dayNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
