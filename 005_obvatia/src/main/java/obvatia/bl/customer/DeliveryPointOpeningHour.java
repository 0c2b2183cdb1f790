/*
 * Gives one opening period of a delivery point, made of a day, a start and end time, and a dbFlag
 * as an IPOChild.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.sql.Time;

public class DeliveryPointOpeningHour extends PersistentObject implements IPOChild {

	public DeliveryPointOpeningHour() {
		this(-1);
	}

	public DeliveryPointOpeningHour(long id) {
		super(id);
	}

	private char dbFlag;
	/**
	 * The day is a Day object; a DeliveryDay also fits here, since it extends Day.
	 */
	private Day day;
	/**
	 * Times are stored as given. This class does not check that both are set or that the start
	 * comes before the end.
	 */
	private Time startTime;
	private Time endTime;
	private DeliveryPoint deliveryPoint;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public Time getEndTime() {
		return endTime;
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
}
