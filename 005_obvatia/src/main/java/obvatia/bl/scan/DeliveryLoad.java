/*
 * Describes one delivery load: a code, the delivery point and customer it goes to, a delivery
 * date, a sequence number and a status. DeliveryLoadDetail lines point to a load, and
 * DeliveryLoadDetailScan records point to those lines, so scans reach the load through its
 * details.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import java.sql.Date;
import obvatia.bl.customer.Customer;

public class DeliveryLoad extends PersistentObject {

	private String code;
	private DeliveryPoint deliveryPoint;
	private Date deliveryDate;
	/**
	 * Held as a String, so plain text comparison would put "10" before "9".
	 */
	private String sequenceNumber;
	/**
	 * A plain int status; no values are defined here.
	 */
	private int status;
	private Customer customer;

	public DeliveryLoad() {
		this(-1);
	}

	public DeliveryLoad(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
}
