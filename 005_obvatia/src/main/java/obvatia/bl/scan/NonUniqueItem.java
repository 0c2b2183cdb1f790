/*
 * Holds one non-unique item issued to a wearer's inventory. It keeps the flag and flag start date,
 * issue and rent-start dates, reason code, loss-charge invoice line, substitute product, size and
 * work order line, replacement work order line, and label layouts. The static factory
 * makeIssueHistory builds an IssueHistory row from its arguments without touching any
 * NonUniqueItem instance. It derives the process business unit and the distribution point, and
 * marks the row as taken from non-unique stock with a quantity of 1.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.UserSession;

import java.sql.Date;

public class NonUniqueItem extends PersistentObject {

	private Flag flag;
	private Date flagStartDate;
	private Date issueDate;
	private InvoiceLineProduct lossChargeInvoiceLine;
	private ReasonCode reasonCode;
	/**
	 * replacementWorkOrderLine and substituteWorkOrderLine are set independently, and nothing here
	 * keeps them apart or in step.
	 */
	private WorkOrderLine replacementWorkOrderLine;
	private int sequenceNumber;
	private Date startRentDate;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrderLine substituteWorkOrderLine;
	private WearerInventory wearerInventory;
	/**
	 * chargedForLoss and freeItem default to false and are stored independently, so both can be
	 * true at once.
	 */
	private boolean chargedForLoss;
	private boolean freeItem;
	private boolean allowToReplaceInActivePLPC;
	private boolean canBeUniquelyCoded;
	private LabelLayout codeLabelLayout;
	/**
	 * Kept as a long id rather than a Customer reference, and any value, including 0 or a negative
	 * one, is stored.
	 */
	private long custID;
	private LabelLayout nameLabelLayout;

	public NonUniqueItem() {
		// Passes -1 as the id; sequenceNumber and custID start at 0 and all flags at false.
		this(-1);
	}

	public NonUniqueItem(long id) {
		super(id);
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine() {
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine) {
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public WorkOrderLine getReplacementWorkOrderLine() {
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine) {
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Date getStartRentDate() {
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate) {
		this.startRentDate = startRentDate;
	}

	public Product getSubstituteProduct() {
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition() {
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WorkOrderLine getSubstituteWorkOrderLine() {
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine) {
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public boolean isChargedForLoss() {
		return chargedForLoss;
	}

	public void setChargedForLoss(boolean chargedForLoss) {
		this.chargedForLoss = chargedForLoss;
	}

	public boolean isFreeItem() {
		return freeItem;
	}

	public void setFreeItem(boolean freeItem) {
		this.freeItem = freeItem;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC) {
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public void setCanBeUniquelyCoded(boolean canBeUniquelyCoded) {
		this.canBeUniquelyCoded = canBeUniquelyCoded;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	public void setCustID(long custID) {
		this.custID = custID;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	/**
	 * The issue record of non-unique items of a wearer; the caller sets the quantity.
	 */
	public static IssueHistory makeIssueHistory(UserSession session, BusinessUnit processBusinessUnit, Customer customer, Customer relatedCustomer,
			Date issueDate, boolean freeOfCharge, boolean willBeSold, QualityGrade issueGrade, QualityGrade requestedGrade, ReasonCode reasonCode,
			Product product, SizeDefinition sizeDefinition, WearerEmployment wearerEmployment) {
		IssueHistory issueHistory = new IssueHistory();
		// Uses the given unit when it is not null, and falls back to the session's unit only when
		// the unit is null and a session exists. With unit A and any session the result is A. With
		// a null unit and session S it is S.getBusinessUnit(). With a null unit and a null session
		// it is null, and no NullPointerException is thrown.
		issueHistory.setProcessBusinessUnit(processBusinessUnit != null || session == null ? processBusinessUnit : session.getBusinessUnit());
		issueHistory.setCustomer(customer);
		issueHistory.setRelatedCustomer(relatedCustomer);
		issueHistory.setIssueDate(issueDate);
		issueHistory.setFreeOfCharge(freeOfCharge);
		issueHistory.setWillBeSold(willBeSold);
		issueHistory.setIssueGrade(issueGrade);
		// requestedGrade is stored through setOriginalGrade. Both grade parameters share one type,
		// so swapping them at a call site compiles but records the grades the wrong way round.
		issueHistory.setOriginalGrade(requestedGrade);
		issueHistory.setReasonCode(reasonCode);
		issueHistory.setProduct(product);
		issueHistory.setSizeDefinition(sizeDefinition);
		issueHistory.setWearerEmployment(wearerEmployment);
		// Copied from the wearer employment when the row is built. With no wearer employment the
		// distribution point is null rather than an error.
		issueHistory.setDistributionPoint(wearerEmployment == null ? null : wearerEmployment.getDistributionPoint());
		issueHistory.setFromNonUniqueStock(true);
		// Quantity starts at 1; a caller needing another count calls setQuantity on the returned
		// object.
		issueHistory.setQuantity(1);
		return issueHistory;
	}
}
