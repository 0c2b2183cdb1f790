/*
 * Describes one packing note as a list row: customer, delivery point, department and distribution
 * point identifiers and descriptions, the note, corrected note and highest invoice numbers, route
 * and stop numbers, status and reason codes, and a delivery date and deadline. Most values enter
 * through setters, and only a few can be read back.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Time;

public class DTOPackingNote extends PersistentObject {

	/**
	 * customerID and customerNumber are separate fields; setting one does not fill the other.
	 */
	private long customerID;
	private long customerNumber;
	/**
	 * deliveryDate is a java.sql.Date with no time part, while deadline is a java.sql.Time that
	 * holds only a time of day.
	 */
	private Date deliveryDate;
	/**
	 * origin and consNoteEmailStatus are plain int codes; the class checks no range for either.
	 */
	private int origin;
	private String statusCode;
	private long correctedNoteNumber;
	private String customerName;
	private Time deadline;
	private String deliveryPointCode;
	private String deliveryPointDescription;
	private String departmentDescription;
	private long departmentNumber;
	private String distributionPointDescription;
	private long distributionPointNumber;
	private long maxInvoiceNumber;
	private long noteNumber;
	/**
	 * Takes an int, unlike the long route numbers in DTORouteInfo; a long value passed to
	 * setRouteNumber must be cast down, which keeps only its low 32 bits.
	 */
	private int routeNumber;
	private int stopNumber;
	private int consNoteEmailStatus;
	private String freeOfChargeReasonCode;

	public DTOPackingNote() {
		this(-1);
	}

	public DTOPackingNote(long id) {
		super(id);
	}


	public long getCustomerID() {
		return customerID;
	}


	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getOrigin() {
		return origin;
	}



	public String getStatusCode() {
		return statusCode;
	}





	public void setCorrectedNoteNumber(long correctedNoteNumber) {
		this.correctedNoteNumber = correctedNoteNumber;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}


	public void setDeadline(Time deadline) {
		this.deadline = deadline;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public void setDeliveryPointDescription(String deliveryPointDescription) {
		this.deliveryPointDescription = deliveryPointDescription;
	}


	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDistributionPointDescription(String distributionPointDescription) {
		this.distributionPointDescription = distributionPointDescription;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public void setMaxInvoiceNumber(long maxInvoiceNumber) {
		this.maxInvoiceNumber = maxInvoiceNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}







	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}


	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public void setConsNoteEmailStatus(int consNoteEmailStatus) {
		this.consNoteEmailStatus = consNoteEmailStatus;
	}

	public void setFreeOfChargeReasonCode(String freeOfChargeReasonCode) {
		this.freeOfChargeReasonCode = freeOfChargeReasonCode;
	}
















}
