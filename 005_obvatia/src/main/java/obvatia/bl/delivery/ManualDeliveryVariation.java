/*
 * Holds a manual delivery variation for a distribution point on a delivery date. The distribution
 * point is kept as a raw long ID, alongside a reason code, a reference text and an int named
 * multiply.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.garment.ReasonCode;

public class ManualDeliveryVariation extends PersistentObject {

	private long distributionPointID;
	private Date deliveryDate;
	/**
	 * No range check: 0, negatives and any other int are stored as given, and nothing in this
	 * class applies the value.
	 */
	private int multiply;
	private ReasonCode reasonCode;
	private String reference;

	public ManualDeliveryVariation() {
		this(-1);
	}

	public ManualDeliveryVariation(long id) {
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

	public int getMultiply() {
		return multiply;
	}

	public void setMultiply(int multiply) {
		this.multiply = multiply;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
}
