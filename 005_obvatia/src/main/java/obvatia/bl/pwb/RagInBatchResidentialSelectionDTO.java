/*
 * Serializable filter holder for a residential-item selection: customer, client and product IDs, a
 * last-in-scan cutoff date and an only-finished flag. It has only the implicit no-argument
 * constructor, and callers fill it through setters.
 */
package obvatia.bl.pwb;

import java.io.Serializable;
import java.sql.Date;

public class RagInBatchResidentialSelectionDTO implements Serializable {
	/**
	 * The IDs are primitives, so an unset ID reads as 0 rather than null, and 0 cannot be told
	 * apart from an ID that was set to 0.
	 */
	private long customerID;
	private long clientID;
	private long productID;
	/**
	 * Null until set; onlyFinished defaults to false.
	 */
	private Date lastInScanBefore;
	private boolean onlyFinished;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public Date getLastInScanBefore() {
		return lastInScanBefore;
	}

	public void setLastInScanBefore(Date lastInScanBefore) {
		this.lastInScanBefore = lastInScanBefore;
	}

	public boolean isOnlyFinished() {
		return onlyFinished;
	}

	public void setOnlyFinished(boolean onlyFinished) {
		this.onlyFinished = onlyFinished;
	}
}
