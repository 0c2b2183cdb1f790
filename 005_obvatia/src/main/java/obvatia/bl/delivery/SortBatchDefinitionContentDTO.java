/*
 * Carries one flattened row of customer, route and route-stop data, tied to a sort batch
 * definition detail through sortBatchDefinitionDetailID. Most related records are held as plain
 * ids and numbers, while the delivery point and visit address are held as objects. The class only
 * sets fields: primitives start at 0, and the object and date fields start at null.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryPoint;

import java.sql.Date;

public class SortBatchDefinitionContentDTO extends PersistentObject {

	private long customerID;
	private String customerName;
	private long customerNumber;
	private DeliveryPoint deliveryPoint;
	private String routeDescription;
	private long routeID;
	/**
	 * routeNumber is an int here, while StockCountOrder keeps its route number as a String, so
	 * moving values between the two needs a conversion.
	 */
	private int routeNumber;
	/**
	 * The active and inactive dates are java.sql.Date values stored as given. Nothing here checks
	 * that the inactive date follows the active one, or gives null any special meaning.
	 */
	private Date routeStopDateActive;
	private Date routeStopDateInactive;
	private long routeStopID;
	/**
	 * A short holds -32768 to 32767, so a caller narrowing an int must stay in that range; for
	 * example, (short) 40000 wraps to -25536.
	 */
	private short sequenceNumber;
	private long sortBatchDefinitionDetailID;
	private int stopNumber;
	private Address visitAddress;

	public SortBatchDefinitionContentDTO() {
		this(-1);
	}

	public SortBatchDefinitionContentDTO(long id) {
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

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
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

	public void setRouteStopDateActive(Date routeStopDateActive) {
		this.routeStopDateActive = routeStopDateActive;
	}

	public void setRouteStopDateInactive(Date routeStopDateInactive) {
		this.routeStopDateInactive = routeStopDateInactive;
	}

	public void setRouteStopID(long routeStopID) {
		this.routeStopID = routeStopID;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setSortBatchDefinitionDetailID(long sortBatchDefinitionDetailID) {
		this.sortBatchDefinitionDetailID = sortBatchDefinitionDetailID;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public void setVisitAddress(Address visitAddress) {
		this.visitAddress = visitAddress;
	}
}
