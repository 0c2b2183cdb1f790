/*
 * Defines a stock count schedule for a customer: its code and description, how delivery days are
 * determined, its replenishment type, and whether packing happens on the count day. It keeps three
 * lists of child rows, for days, mobile devices and distribution points; the device and
 * distribution point rows are IPOChild types that carry a dbFlag. Each setter stores the given
 * list itself and each getter returns that same list, so a change made through either side is
 * shared. Each list is null until set.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

import java.util.ArrayList;

public class StockCountSchedule extends PersistentObject {

	/**
	 * This is a raw ArrayList, so the compiler checks no element type. Readers must cast each
	 * element, and a wrong type fails only at that cast.
	 */
	private ArrayList allStockCountScheduleDays;
	private ArrayList<StockCountScheduleMobileDevice> allStockCountScheduleDevices;
	/**
	 * Adding a StockCountScheduleDist to this list does not set its stockCountSchedule
	 * back-reference, which has to be set on the child separately.
	 */
	private ArrayList<StockCountScheduleDist> allStockCountScheduleDist;
	private String code;
	private Customer customer;
	/**
	 * deliveryDayDetermination and replenishmentType are plain ints with no constants or checks in
	 * this class.
	 */
	private int deliveryDayDetermination;
	private String description;
	private int replenishmentType;
	private boolean packOnCountDay;

	public StockCountSchedule() {
		this(-1);
	}

	public StockCountSchedule(long id) {
		super(id);
	}

	public ArrayList getAllStockCountScheduleDays() {
		return allStockCountScheduleDays;
	}

	public void setAllStockCountScheduleDays(ArrayList allStockCountScheduleDays) {
		this.allStockCountScheduleDays = allStockCountScheduleDays;
	}

	public ArrayList<StockCountScheduleMobileDevice> getAllStockCountScheduleDevices() {
		return allStockCountScheduleDevices;
	}

	public void setAllStockCountScheduleDevices(ArrayList<StockCountScheduleMobileDevice> allStockCountScheduleDevices) {
		this.allStockCountScheduleDevices = allStockCountScheduleDevices;
	}

	public ArrayList<StockCountScheduleDist> getAllStockCountScheduleDist() {
		return allStockCountScheduleDist;
	}

	public void setAllStockCountScheduleDist(ArrayList<StockCountScheduleDist> allStockCountScheduleDist) {
		this.allStockCountScheduleDist = allStockCountScheduleDist;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getDeliveryDayDetermination() {
		return deliveryDayDetermination;
	}

	public void setDeliveryDayDetermination(int deliveryDayDetermination) {
		this.deliveryDayDetermination = deliveryDayDetermination;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getReplenishmentType() {
		return replenishmentType;
	}

	public void setReplenishmentType(int replenishmentType) {
		this.replenishmentType = replenishmentType;
	}

	public boolean isPackOnCountDay() {
		return packOnCountDay;
	}

	public void setPackOnCountDay(boolean packOnCountDay) {
		this.packOnCountDay = packOnCountDay;
	}
}
