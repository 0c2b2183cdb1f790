/*
 * Holds one item's primary ID, issue date, wearer end date, wearer inventory end date and id,
 * reason code, replacement work order, and whether a replacement flag is allowed. Each field has a
 * plain getter and setter, so the object can be filled and read in any order after construction.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOUniqueItemToBeProcessedRouteReturns extends PersistentObject {

	private Date issueDate;
	private long reasonCodeID;
	private long replacementWorkOrderID;
	private String uniqueItemPrimaryID;
	/**
	 * wearerEndDate and wearerInventoryEndDate are separate java.sql.Date fields. Either may be
	 * null, and nothing here compares them.
	 */
	private Date wearerEndDate;
	private Date wearerInventoryEndDate;
	private long wearerInventoryID;
	/**
	 * replacementFlagAllowed is false and the ids are 0 until set, so a fresh instance reads as
	 * not allowed, with no reason code and no work order.
	 */
	private boolean replacementFlagAllowed;

	public DTOUniqueItemToBeProcessedRouteReturns() {
		this(-1);
	}

	public DTOUniqueItemToBeProcessedRouteReturns(long id) {
		super(id);
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public long getReasonCodeID() {
		return reasonCodeID;
	}

	public long getReplacementWorkOrderID() {
		return replacementWorkOrderID;
	}

	public void setReplacementWorkOrderID(long replacementWorkOrderID) {
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	public String getUniqueItemPrimaryID() {
		return uniqueItemPrimaryID;
	}

	public void setUniqueItemPrimaryID(String uniqueItemPrimaryID) {
		this.uniqueItemPrimaryID = uniqueItemPrimaryID;
	}

	public Date getWearerEndDate() {
		return wearerEndDate;
	}

	public void setWearerEndDate(Date wearerEndDate) {
		this.wearerEndDate = wearerEndDate;
	}

	public Date getWearerInventoryEndDate() {
		return wearerInventoryEndDate;
	}

	public void setWearerInventoryEndDate(Date wearerInventoryEndDate) {
		this.wearerInventoryEndDate = wearerInventoryEndDate;
	}

	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public boolean isReplacementFlagAllowed() {
		return replacementFlagAllowed;
	}

	public void setReplacementFlagAllowed(boolean replacementFlagAllowed) {
		this.replacementFlagAllowed = replacementFlagAllowed;
	}

	public void setReasonCodeID(long reasonCodeID) {
		this.reasonCodeID = reasonCodeID;
	}
}
