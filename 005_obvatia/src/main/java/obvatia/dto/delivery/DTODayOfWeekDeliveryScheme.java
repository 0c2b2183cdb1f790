/*
 * Pairs a day-of-week int with a delivery scheme id. The class does not check the range of
 * dayOfWeek or say which numbering of days it uses.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTODayOfWeekDeliveryScheme extends PersistentObject {

	private int dayOfWeek;
	private long deliverySchemeID;

	public DTODayOfWeekDeliveryScheme() {
		this(-1);
	}

	public DTODayOfWeekDeliveryScheme(long id) {
		super(id);
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public long getDeliverySchemeID() {
		return deliverySchemeID;
	}

	public void setDeliverySchemeID(long deliverySchemeID) {
		this.deliverySchemeID = deliverySchemeID;
	}
}
