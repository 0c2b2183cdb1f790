/*
 * Holds the filter for a delivery lot monitor: a date range, a customer and a delivery point id,
 * and a status code.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTODeliveryLotMonitor extends PersistentObject {

	private Date fromDate;
	private Date toDate;
	private long customerID;
	private long deliveryPointID;
	private int status;

	/**
	 * Delegates with an id of -1 to the id constructor.
	 */
	public DTODeliveryLotMonitor() {
		this(-1);
	}

	public DTODeliveryLotMonitor(long id) {
		super(id);
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
