/*
 * Extends UniqueItem with pool data for a scanned item: the active stock delivery, a distribution
 * point and its last link, a residual value scheme, code and description objects, two label
 * layouts, a delivery date and several boolean markers. Nothing is computed here; values go in
 * through setters and the constructors and come back out unchanged. The id and UniqueItem
 * constructors pass their argument straight to the superclass, and the no-argument one chains to
 * the id constructor with -1.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.LabelLayout;
import obvatia.dto.DTOCodeDesc;

import java.sql.Date;

public class UniqueItemPool extends UniqueItem {

	/**
	 * Until a setter runs, primitive fields hold 0 or false and reference fields hold null.
	 */
	private long activeStockDeliveryID;
	private DistributionPoint distributionPoint;
	private Customer lastCustomerFromWearerEmployment;
	private DistributionPointLink lastDistributionPointLink;
	private ResidualValueScheme residualValueScheme;
	private DTOCodeDesc DTOFM;
	private DTOCodeDesc DTOSize;
	/**
	 * The related customer id and number are two separate longs; no setter keeps them pointing at
	 * the same customer, so callers must set both.
	 */
	private long debtOrMasterAccntRelatedCustID;
	private long debtOrMasterAccntRelatedCustNumber;
	private Date deliveryDate;
	private LabelLayout nameLabelLayout;
	/**
	 * A plain int count that is stored as given, including 0 or a negative value.
	 */
	private int numberOfImages;
	private boolean OOS;
	private boolean scannedCorrection;
	private DTOCodeDesc DTOProd;
	/**
	 * codeLabelLayout and nameLabelLayout are independent references; setting one never touches
	 * the other.
	 */
	private LabelLayout codeLabelLayout;
	private boolean notDelivered;

	/**
	 * Chains with -1, so every construction path ends in a single superclass call.
	 */
	public UniqueItemPool() {
		this(-1);
	}

	public UniqueItemPool(long id) {
		super(id);
	}

	public long getActiveStockDeliveryID() {
		return activeStockDeliveryID;
	}

	public void setActiveStockDeliveryID(long activeStockDeliveryID) {
		this.activeStockDeliveryID = activeStockDeliveryID;
	}

	/**
	 * Overrides the inherited getter, so code holding a UniqueItem reference to a pool item gets
	 * the field that setDistributionPoint writes.
	 */
	@Override
	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Customer getLastCustomerFromWearerEmployment() {
		return lastCustomerFromWearerEmployment;
	}

	public DistributionPointLink getLastDistributionPointLink() {
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(DistributionPointLink lastDistributionPointLink) {
		this.lastDistributionPointLink = lastDistributionPointLink;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	/**
	 * DTOFM, DTOSize and DTOProd are separate DTOCodeDesc references; each setter stores the
	 * object it is given, null included.
	 */
	public void setDTOFM(DTOCodeDesc DTOFM) {
		this.DTOFM = DTOFM;
	}

	public void setDTOSize(DTOCodeDesc DTOSize) {
		this.DTOSize = DTOSize;
	}

	public void setDebtOrMasterAccntRelatedCustID(long debtOrMasterAccntRelatedCustID) {
		this.debtOrMasterAccntRelatedCustID = debtOrMasterAccntRelatedCustID;
	}

	public void setDebtOrMasterAccntRelatedCustNumber(long debtOrMasterAccntRelatedCustNumber) {
		this.debtOrMasterAccntRelatedCustNumber = debtOrMasterAccntRelatedCustNumber;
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

	public void setOOS(boolean OOS) {
		this.OOS = OOS;
	}

	public void setScannedCorrection(boolean scannedCorrection) {
		this.scannedCorrection = scannedCorrection;
	}

	public void setDTOProd(DTOCodeDesc DTOProd) {
		this.DTOProd = DTOProd;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}


	public void setNotDelivered(boolean notDelivered) {
		this.notDelivered = notDelivered;
	}

	/**
	 * Only the superclass state comes from uniqueItem. Every field declared in this class keeps
	 * its default (0, false or null), so callers must set them afterwards.
	 */
	public UniqueItemPool(UniqueItem uniqueItem) {
		super(uniqueItem);
	}
}
