/*
 * Holds one line of stock count schedule data for a count date: the schedule and day ids, the
 * count and delivery dates with their day names, the deadlines, and counts of departments in each
 * counting state. Related records are referenced by plain ids, scheduleID and dayID, rather than
 * by objects. The class only stores values, and none is derived from another.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Time;

public class StockCountScheduleWeb extends PersistentObject {

	/**
	 * The four department counters are independent ints that each start at 0. Nothing here checks
	 * that the confirmed, counted, not counted and to-be-calculated counts add up to any
	 * department total.
	 */
	private int deptsConfirmed;
	private int deptsCounted;
	private int deptsToBeCalculated;
	private String code;
	private boolean complusoryOrderDay;
	/**
	 * countDate with countDay, like deliveryDate with deliveryDay, pairs a Date with a String that
	 * is not computed from it, so the two can differ when only one is set.
	 */
	private Date countDate;
	private String countDay;
	private long dayID;
	private Date deliveryDate;
	private String deliveryDay;
	private int deptsNotCounted;
	private String description;
	/**
	 * Both deadlines are java.sql.Time values, which carry only a time of day.
	 */
	private Time extendedOrderingDeadline;
	private Time orderingDeadline;
	private long scheduleID;

	public StockCountScheduleWeb() {
		this(-1);
	}

	public StockCountScheduleWeb(long id) {
		super(id);
	}

	public int getDeptsConfirmed() {
		return deptsConfirmed;
	}

	public void setDeptsConfirmed(int deptsConfirmed) {
		this.deptsConfirmed = deptsConfirmed;
	}

	public int getDeptsCounted() {
		return deptsCounted;
	}

	public void setDeptsCounted(int deptsCounted) {
		this.deptsCounted = deptsCounted;
	}

	public int getDeptsToBeCalculated() {
		return deptsToBeCalculated;
	}

	public void setDeptsToBeCalculated(int deptsToBeCalculated) {
		this.deptsToBeCalculated = deptsToBeCalculated;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setComplusoryOrderDay(boolean complusoryOrderDay) {
		this.complusoryOrderDay = complusoryOrderDay;
	}

	public void setCountDate(Date countDate) {
		this.countDate = countDate;
	}

	public void setCountDay(String countDay) {
		this.countDay = countDay;
	}

	public void setDayID(long dayID) {
		this.dayID = dayID;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDeliveryDay(String deliveryDay) {
		this.deliveryDay = deliveryDay;
	}

	public void setDeptsNotCounted(int deptsNotCounted) {
		this.deptsNotCounted = deptsNotCounted;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExtendedOrderingDeadline(Time extendedOrderingDeadline) {
		this.extendedOrderingDeadline = extendedOrderingDeadline;
	}

	public void setOrderingDeadline(Time orderingDeadline) {
		this.orderingDeadline = orderingDeadline;
	}

	public void setScheduleID(long scheduleID) {
		this.scheduleID = scheduleID;
	}
}
