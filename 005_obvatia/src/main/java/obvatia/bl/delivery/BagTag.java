/*
 * Holds one bag tag's data as plain fields behind getters and setters, linking it to a packing
 * note, a stop, a distribution point and a stay. No setter checks or derives anything, so the
 * object keeps whatever the caller last set, and references stay null until set.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;

import java.sql.Date;

public class BagTag extends PersistentObject {

	private PackingNote packingNote;
	private Stop stop;
	private Date deliveryDate;
	private DistributionPoint distributionPoint;
	/**
	 * extraBag and unexpected start false until a setter changes them.
	 */
	private boolean extraBag;
	private String primaryID;
	/**
	 * Priority and status are raw ints, and no range is checked here.
	 */
	private int priority;
	private int status;
	private Stay stay;
	private boolean unexpected;

	public BagTag() {
		// The no-argument form passes -1 as the id to PersistentObject.
		this(-1);
	}

	public BagTag(long id) {
		super(id);
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Stop getStop() {
		return stop;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setExtraBag(boolean extraBag) {
		this.extraBag = extraBag;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public void setUnexpected(boolean unexpected) {
		this.unexpected = unexpected;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public boolean isExtraBag() {
		return extraBag;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public int getPriority() {
		return priority;
	}

	public int getStatus() {
		return status;
	}

	public Stay getStay() {
		return stay;
	}

	public boolean isUnexpected() {
		return unexpected;
	}

	/** The date the bag is planned to be delivered on (its delivery date). */
	public Date getPlannedDeliveryDate() {
		// Reads the same field as getDeliveryDate, so setDeliveryDate changes both results.
		return deliveryDate;
	}
}
