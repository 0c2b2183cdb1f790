/*
 * Extends UniqueItem with the data of an item tied to a wearer: current and original wearer
 * employment and inventory, a temporary assignment, counters for this issue, labels, replacement
 * and substitute work order lines, and delivery details. A copy constructor turns any UniqueItem
 * into this type, carrying these fields over only when the source already is one.
 * getDistributionPoint derives the point from the current wearer employment.
 * makeGDTransactionForIssue builds a GDTransaction from the item's inherited data and its fixed
 * info.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.garment.WorkOrderLine;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class UniqueItemNonPool extends UniqueItem {

	private String depositStockLocation;
	/**
	 * freeExtraGarment and endDateFreeExtra are set separately, so clearing the flag leaves the
	 * date in place.
	 */
	private Date endDateFreeExtra;
	private int garmentSequenceNumber;
	private Date movedDate;
	/**
	 * The original wearer employment and inventory sit beside the current ones; no setter here
	 * moves a value from one pair to the other.
	 */
	private WearerEmployment originalWearerEmployment;
	private WearerInventory originalWearerInventory;
	/**
	 * The per-issue counters are plain ints, and nothing in this class resets them.
	 */
	private int repairsThisIssue;
	private WorkOrderLine replacementWorkOrderLine;
	private int rewashThisIssue;
	private long uniqueItemPrimaryID;
	private int washesThisIssue;
	/**
	 * getDistributionPoint reads only this field, so the temporary assignment and the original
	 * employment never affect it.
	 */
	private WearerEmployment wearerEmployment;
	private WearerInventory wearerInventory;
	private WearerTempAssignment wearerTempAssignment;
	private boolean chargedForLoss;
	private boolean freeExtraGarment;
	private Date deliveryDate;
	private LabelLayout nameLabelLayout;
	private int numberOfImages;
	private boolean printNameLabelOnEmblemTempl;
	private String batchNumber;
	private WorkOrderLine substituteWorkOrderLine;
	private LabelLayout codeLabelLayout;
	/**
	 * notDelivered and deliveryDate are independent; setting a date does not clear the flag.
	 */
	private boolean notDelivered;

	public UniqueItemNonPool() {
		this(-1);
	}

	public UniqueItemNonPool(long id) {
		super(id);
	}

	/**
	 * The item as an item of a wearer; the wearer data is copied too when it already is one.
	 */
	public UniqueItemNonPool(UniqueItem uniqueItem) {
		super(uniqueItem);
		// For any other UniqueItem the fields below keep their Java defaults: null, 0 or false.
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool other = (UniqueItemNonPool) uniqueItem;
			// Each assignment copies a reference, so dates, wearer records, work order lines and
			// label layouts become shared with the source item, and a change made through either
			// item shows in both. A field added to this class must also be copied here, or
			// conversions will drop it.
			this.depositStockLocation = other.depositStockLocation;
			this.endDateFreeExtra = other.endDateFreeExtra;
			this.garmentSequenceNumber = other.garmentSequenceNumber;
			this.movedDate = other.movedDate;
			this.originalWearerEmployment = other.originalWearerEmployment;
			this.originalWearerInventory = other.originalWearerInventory;
			this.repairsThisIssue = other.repairsThisIssue;
			this.replacementWorkOrderLine = other.replacementWorkOrderLine;
			this.rewashThisIssue = other.rewashThisIssue;
			this.uniqueItemPrimaryID = other.uniqueItemPrimaryID;
			this.washesThisIssue = other.washesThisIssue;
			this.wearerEmployment = other.wearerEmployment;
			this.wearerInventory = other.wearerInventory;
			this.wearerTempAssignment = other.wearerTempAssignment;
			this.chargedForLoss = other.chargedForLoss;
			this.freeExtraGarment = other.freeExtraGarment;
			this.deliveryDate = other.deliveryDate;
			this.nameLabelLayout = other.nameLabelLayout;
			this.numberOfImages = other.numberOfImages;
			this.printNameLabelOnEmblemTempl = other.printNameLabelOnEmblemTempl;
			this.batchNumber = other.batchNumber;
			this.substituteWorkOrderLine = other.substituteWorkOrderLine;
			this.codeLabelLayout = other.codeLabelLayout;
			this.notDelivered = other.notDelivered;
		}
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

	public Date getEndDateFreeExtra() {
		return endDateFreeExtra;
	}

	public void setEndDateFreeExtra(Date endDateFreeExtra) {
		this.endDateFreeExtra = endDateFreeExtra;
	}

	public int getGarmentSequenceNumber() {
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public Date getMovedDate() {
		return movedDate;
	}

	public void setMovedDate(Date movedDate) {
		this.movedDate = movedDate;
	}

	public WearerEmployment getOriginalWearerEmployment() {
		return originalWearerEmployment;
	}

	public void setOriginalWearerEmployment(WearerEmployment originalWearerEmployment) {
		this.originalWearerEmployment = originalWearerEmployment;
	}

	public WearerInventory getOriginalWearerInventory() {
		return originalWearerInventory;
	}

	public void setOriginalWearerInventory(WearerInventory originalWearerInventory) {
		this.originalWearerInventory = originalWearerInventory;
	}

	public int getRepairsThisIssue() {
		return repairsThisIssue;
	}

	public void setRepairsThisIssue(int repairsThisIssue) {
		this.repairsThisIssue = repairsThisIssue;
	}

	public WorkOrderLine getReplacementWorkOrderLine() {
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine) {
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public int getRewashThisIssue() {
		return rewashThisIssue;
	}

	public void setRewashThisIssue(int rewashThisIssue) {
		this.rewashThisIssue = rewashThisIssue;
	}

	public long getUniqueItemPrimaryID() {
		return uniqueItemPrimaryID;
	}

	public int getWashesThisIssue() {
		return washesThisIssue;
	}

	public void setWashesThisIssue(int washesThisIssue) {
		this.washesThisIssue = washesThisIssue;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public WearerTempAssignment getWearerTempAssignment() {
		return wearerTempAssignment;
	}

	public void setWearerTempAssignment(WearerTempAssignment wearerTempAssignment) {
		this.wearerTempAssignment = wearerTempAssignment;
	}

	public boolean isChargedForLoss() {
		return chargedForLoss;
	}

	public void setChargedForLoss(boolean chargedForLoss) {
		this.chargedForLoss = chargedForLoss;
	}

	public boolean isFreeExtraGarment() {
		return freeExtraGarment;
	}

	public void setFreeExtraGarment(boolean freeExtraGarment) {
		this.freeExtraGarment = freeExtraGarment;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public void setNumberOfImages(int numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

	public void setPrintNameLabelOnEmblemTempl(boolean printNameLabelOnEmblemTempl) {
		this.printNameLabelOnEmblemTempl = printNameLabelOnEmblemTempl;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine) {
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	public void setNotDelivered(boolean notDelivered) {
		this.notDelivered = notDelivered;
	}

	@Override
	public DistributionPoint getDistributionPoint() {
		// Overrides the inherited lookup with the current wearer employment's point. With no
		// employment set it returns null instead of throwing.
		return wearerEmployment == null ? null : wearerEmployment.getDistributionPoint();
	}

	/**
	 * The garment dispenser transaction that reports the issue of this item, in the given status.
	 */
	public GDTransaction makeGDTransactionForIssue(long statusID) {
		GDTransaction gdTransaction = new GDTransaction();
		gdTransaction.setStatus(new Status(statusID));
		gdTransaction.setPrimaryID(getPrimaryID());
		gdTransaction.setCustomer(getCustomer());
		gdTransaction.setBusinessUnit(getBusinessUnit());
		// A missing product or size leaves that code null instead of throwing. Example: no product
		// and a size with code "M" give product code null and size code "M".
		gdTransaction.setProductCode(getProduct() == null ? null : getProduct().getCode());
		gdTransaction.setSizeCode(getSizeDefinition() == null ? null : getSizeDefinition().getCode());
		// The inherited total washes is sent, not washesThisIssue.
		gdTransaction.setNumberOfWashings(getWashesTotal());
		// Taken from the system clock at each call, so the transaction gets the time it was built,
		// not a time stored on the item.
		gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
		// Without fixed info, the last issue date is never set on the transaction.
		if (getUniqueItemFixedInfo() != null) {
			gdTransaction.setLastIssueDate(getUniqueItemFixedInfo().getLastIssueDate());
		}
		// The transaction is only built and returned; this method stores it nowhere and leaves the
		// item unchanged.
		return gdTransaction;
	}
}
