/*
 * Holds a consignment note's header: its number, business unit, customer, department, delivery
 * point, route, stop number, delivery date and an external order reference. Two int status fields
 * track email and EDI apart from each other. Accessors only store and return fields, and nothing
 * is checked or computed.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

public class ConsignmentNote extends PersistentObject {

	/**
	 * Its values are not interpreted in this class, and like ediStatus it starts at 0.
	 */
	private int emailStatus;
	/**
	 * A long note number, kept apart from the PersistentObject id passed to the constructor.
	 */
	private long noteNumber;
	private BusinessUnit businessUnit;
	private Customer customer;
	private Date deliveryDate;
	private DeliveryPoint deliveryPoint;
	private Department department;
	private int ediStatus;
	private String externalOrder;
	private Route route;
	/**
	 * An int position, held apart from the Route reference and not checked against it.
	 */
	private int stopNumber;

	public ConsignmentNote() {
		// Passes -1 as the id to PersistentObject.
		this(-1);
	}

	public ConsignmentNote(long id) {
		super(id);
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public void setEdiStatus(int ediStatus) {
		this.ediStatus = ediStatus;
	}

	public void setExternalOrder(String externalOrder) {
		this.externalOrder = externalOrder;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public Department getDepartment() {
		return department;
	}

	public int getEdiStatus() {
		return ediStatus;
	}

	public String getExternalOrder() {
		return externalOrder;
	}

	public Route getRoute() {
		return route;
	}

	public int getStopNumber() {
		return stopNumber;
	}
}
