package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.LabelLayout;
import obvatia.dto.DTOCodeDesc;

import java.sql.Date;
import java.util.ArrayList;

public class UniqueItemPool extends UniqueItem {

	private long activeStockDeliveryID;
	private DistributionPoint distributionPoint;
	private Customer lastCustomerFromWearerEmployment;
	private DistributionPointLink lastDistributionPointLink;
	private ResidualValueScheme residualValueScheme;
	private DTOCodeDesc DTOFM;
	private DTOCodeDesc DTOSize;
	private long debtOrMasterAccntRelatedCustID;
	private long debtOrMasterAccntRelatedCustNumber;
	private Date deliveryDate;
	private LabelLayout nameLabelLayout;
	private int numberOfImages;
	private int OOS;
	private int scannedCorrection;
	private ArrayList<UniqueItemModification> allUniqueItemModifications;
	private DTOCodeDesc DTOProd;
	private LabelLayout codeLabelLayout;
	private boolean notDelivered;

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

	public void setOOS(int OOS) {
		this.OOS = OOS;
	}

	public void setScannedCorrection(int scannedCorrection) {
		this.scannedCorrection = scannedCorrection;
	}

	public void setAllUniqueItemModifications(ArrayList<UniqueItemModification> allUniqueItemModifications) {
		this.allUniqueItemModifications = allUniqueItemModifications;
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
}
