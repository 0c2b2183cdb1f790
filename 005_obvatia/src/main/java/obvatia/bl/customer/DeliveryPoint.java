/*
 * Describes one place where a customer receives deliveries: code, description, active flag,
 * address, break times, opening hours, GPS coordinates, signature barcode, sort address, a
 * consignment-note-by-email flag and a dbFlag. It only stores values through getters and setters.
 * No field is checked, derived or kept in step with another.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import java.util.List;
import java.sql.Time;

public class DeliveryPoint extends PersistentObject implements IPOChild {

	public DeliveryPoint() {
		this(-1);
	}

	public DeliveryPoint(long id) {
		super(id);
	}

	private boolean active;
	private String code;
	private String description;
	/**
	 * Break start and end are set independently, and no order between them is enforced here.
	 */
	private Time breakStartTime;
	private Time breakEndTime;
	/**
	 * A raw List whose element type is not fixed here. The getter and setter pass the same list
	 * object, so a caller's later changes show up in this point.
	 */
	private List openingHours;
	/**
	 * The customer and the address are kept by reference, not copied.
	 */
	private Customer customer;
	private Address deliveryAddress;
	private String signatureBarcode;
	private String sortAddress;
	private boolean consignmentnoteToEmail;
	/**
	 * Coordinates are kept as text exactly as given; nothing here parses or range-checks them.
	 */
	private String gpsLatitude;
	private String gpsLongitude;
	private char dbFlag;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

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

	public void setBreakStartTime(Time breakStartTime) {
		this.breakStartTime = breakStartTime;
	}

	public void setBreakEndTime(Time breakEndTime) {
		this.breakEndTime = breakEndTime;
	}

	public List getOpeningHours() {
		return openingHours;
	}

	public void setOpeningHours(List openingHours) {
		this.openingHours = openingHours;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Address getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public String getSignatureBarcode() {
		return signatureBarcode;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail) {
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public String getGpsLatitude() {
		return gpsLatitude;
	}

	public void setGpsLatitude(String gpsLatitude) {
		this.gpsLatitude = gpsLatitude;
	}

	public String getGpsLongitude() {
		return gpsLongitude;
	}

	public void setGpsLongitude(String gpsLongitude) {
		this.gpsLongitude = gpsLongitude;
	}

	public Time getBreakStartTime() {
		return breakStartTime;
	}

	public Time getBreakEndTime() {
		return breakEndTime;
	}

	public void setSignatureBarcode(String signatureBarcode) {
		this.signatureBarcode = signatureBarcode;
	}

	public boolean isConsignmentnoteToEmail() {
		return consignmentnoteToEmail;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
