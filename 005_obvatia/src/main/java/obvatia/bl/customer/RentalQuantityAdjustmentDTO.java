/*
 * Carries a rental quantity adjustment's product line, reason code and delivery variation as long
 * ids, plus its adjustment date and cancellation timestamp, in a Serializable form that offers
 * getters only.
 */
package obvatia.bl.customer;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class RentalQuantityAdjustmentDTO implements Serializable {

	private long productListPerDistributionPointID;
	private Date adjustmentDate;
	private long reasonCodeID;
	private Timestamp cancellationTimestamp;
	private long deliveryVariationID;

	public long getProductListPerDistributionPointID() {
		return productListPerDistributionPointID;
	}

	public Date getAdjustmentDate() {
		return adjustmentDate;
	}

	public long getReasonCodeID() {
		return reasonCodeID;
	}

	public Timestamp getCancellationTimestamp() {
		return cancellationTimestamp;
	}

	public long getDeliveryVariationID() {
		return deliveryVariationID;
	}
}
