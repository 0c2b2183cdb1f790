/*
 * Holds one line of a multi-read outscan batch listing as flat values. These are customer,
 * department, route and wearer numbers with their names, a quantity and a delivery date, each kept
 * as a primitive or a string rather than as a linked object. Values come in only through the
 * setters, which store what they are given with no checks, and the class declares no getters.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class MultiReadOutscanBatchContentsLine extends PersistentObject {

	private long customerID;
	private String customerName;
	private long customerNumber;
	private String departmentDescription;
	private long departmentID;
	private int departmentNumber;
	private long quantity;
	private String routeDescription;
	private long routeID;
	private int routeNumber;
	private String wearerName;
	private long wearerNumber;
	private Date deliveryDate;

	public MultiReadOutscanBatchContentsLine() {
		// Passes -1 as the id to the PersistentObject constructor. The numeric fields keep Java's
		// default 0, and the strings and the date stay null until set.
		this(-1);
	}

	public MultiReadOutscanBatchContentsLine(long id) {
		super(id);
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public void setDepartmentNumber(int departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
}
