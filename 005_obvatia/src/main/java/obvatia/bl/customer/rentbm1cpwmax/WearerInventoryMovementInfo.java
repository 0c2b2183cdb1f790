/*
 * Snapshot of one movement of a wearer's inventory. It holds the movement date, creation time,
 * product, size, finishing method, employment and cost-center references, and three current counts
 * with their prev counterparts. Every member is a setter that stores its argument unchanged, with
 * no check that the values fit together.
 */
package obvatia.bl.customer.rentbm1cpwmax;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.sql.Timestamp;

public class WearerInventoryMovementInfo extends PersistentObject {

	public WearerInventoryMovementInfo() {
		this(-1);
	}

	public WearerInventoryMovementInfo(long id) {
		super(id);
	}

	/**
	 * References are held as bare long IDs, so each stays 0 until its setter is called.
	 */
	private long wearerInventoryID;
	/**
	 * Holds a java.sql.Date, while creationTimestamp below holds a java.sql.Timestamp.
	 */
	private Date movementDate;
	private int maxInventory;
	private int changesPerWeek;
	private int circInventory;
	/**
	 * Each prev field is set on its own, so nothing keeps it in step with its current counterpart.
	 */
	private int prevMaxInventory;
	private int prevChangesPerWeek;
	private int prevCircInventory;
	private Timestamp creationTimestamp;
	/**
	 * A short with no values defined or checked here.
	 */
	private short temporaryRentStop;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private long wearerEmploymentID;
	private long costCenterID;
	/**
	 * Stored next to sizeDefinitionID as free text and not derived from it.
	 */
	private String sizeCode;
	private String sizeDescription;

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public void setMovementDate(Date movementDate) {
		this.movementDate = movementDate;
	}

	public void setMaxInventory(int maxInventory) {
		this.maxInventory = maxInventory;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public void setCircInventory(int circInventory) {
		this.circInventory = circInventory;
	}

	public void setPrevMaxInventory(int prevMaxInventory) {
		this.prevMaxInventory = prevMaxInventory;
	}

	public void setPrevChangesPerWeek(int prevChangesPerWeek) {
		this.prevChangesPerWeek = prevChangesPerWeek;
	}

	public void setPrevCircInventory(int prevCircInventory) {
		this.prevCircInventory = prevCircInventory;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setTemporaryRentStop(short temporaryRentStop) {
		this.temporaryRentStop = temporaryRentStop;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID) {
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public void setCostCenterID(long costCenterID) {
		this.costCenterID = costCenterID;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}
}
