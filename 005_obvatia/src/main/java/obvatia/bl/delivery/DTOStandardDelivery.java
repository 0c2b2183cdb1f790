/*
 * Pairs a distribution point ID with a delivery date and a destination date; the two dates are
 * kept separately and are never compared or derived from one another here.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTOStandardDelivery extends PersistentObject {

	private long distributionPointID;
	private Date deliveryDate;
	/**
	 * Null until set, and independent of deliveryDate.
	 */
	private Date destinationDate;

	public DTOStandardDelivery() {
		this(-1);
	}

	public DTOStandardDelivery(long id) {
		super(id);
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getDestinationDate() {
		return destinationDate;
	}

	public void setDestinationDate(Date destinationDate) {
		this.destinationDate = destinationDate;
	}
}
