/*
 * Models one order for a distribution point on a date, with its order lines, an int status, the
 * web user ID and a deadline timestamp. The lines list is held by reference: setInternetOrderLines
 * stores the caller's list and getInternetOrderLines returns that same list, so a change made
 * through either side shows in the order.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

public class InternetOrder extends PersistentObject {

	private Date date;
	private DistributionPoint distributionPoint;
	/**
	 * Null until setInternetOrderLines runs; no empty list is created, so callers must check for
	 * null before iterating.
	 */
	private List<InternetOrderLine> internetOrderLines;
	private int status;
	private long webUserID;
	private Timestamp extendedOrderDeadline;

	public InternetOrder() {
		this(-1);
	}

	public InternetOrder(long id) {
		super(id);
	}

	public Date getDate() {
		return date;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public List<InternetOrderLine> getInternetOrderLines() {
		return internetOrderLines;
	}

	public void setInternetOrderLines(List<InternetOrderLine> internetOrderLines) {
		this.internetOrderLines = internetOrderLines;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}

	public Timestamp getExtendedOrderDeadline() {
		return extendedOrderDeadline;
	}

	public void setExtendedOrderDeadline(Timestamp extendedOrderDeadline) {
		this.extendedOrderDeadline = extendedOrderDeadline;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
}
