/*
 * Holds one day entry of a stock count schedule: a day, a separate delivery day, an ordering
 * deadline given as a time of day, and a compulsory-order marker.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;

import java.sql.Time;

public class StockCountScheduleDay extends PersistentObject {

	/**
	 * This is an int here, while StockCountOrder keeps compulsoryOrderDate as a boolean, so
	 * copying between them needs an explicit mapping of values.
	 */
	private int compulsoryorderday;
	private Day day;
	private Day deliveryDay;
	private Time orderingDeadline;

	public StockCountScheduleDay() {
		this(-1);
	}

	public StockCountScheduleDay(long id) {
		super(id);
	}

	public int getCompulsoryorderday() {
		return compulsoryorderday;
	}

	public void setCompulsoryorderday(int compulsoryorderday) {
		this.compulsoryorderday = compulsoryorderday;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public Day getDeliveryDay() {
		return deliveryDay;
	}

	public void setDeliveryDay(Day deliveryDay) {
		this.deliveryDay = deliveryDay;
	}

	public Time getOrderingDeadline() {
		return orderingDeadline;
	}

	public void setOrderingDeadline(Time orderingDeadline) {
		this.orderingDeadline = orderingDeadline;
	}
}
