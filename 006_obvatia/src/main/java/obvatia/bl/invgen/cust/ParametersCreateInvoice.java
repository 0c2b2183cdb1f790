/*
 * Holds the flags and the source-record lists that saving one customer invoice works from.
 * setDefaultParameters fills it first: the flags are read from the customer's parameter object and
 * the generator, and most lists are taken by reference from the generator's
 * ProcessedCustomerCollections, so each stays the same object that collection holds until a setter
 * here replaces it. The flags, the end-of-year marker, the finance charges and the two garment
 * sales history lists have no setter, so they keep what setDefaultParameters gave them. As a
 * prototype-scoped Spring bean, each request to the container for one yields a new instance.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.billing.FinanceCharge;
import obvatia.bl.customer.containerbilling.ContainerCharge;
import obvatia.bl.customer.containerbilling.ContainerRentDetails;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.invgen.DTONotChargedPeriodicalInvoiceLine;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.serviceevent.SECRentalQtyAdjustmentForInvoiceDTO;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * What one invoice is saved with: its flags and the source lines that get marked invoiced with it.
 */
@Service
@Scope("prototype")
public class ParametersCreateInvoice {
	/**
	 * Filled from the parameter object, not from the processed collections; raw list, so readers
	 * must cast its elements.
	 */
	private ArrayList deliveryNote;
	private ArrayList deliveryNotesWihoutLines;
	/**
	 * Boxed so it can stay null: setDefaultParameters sets it only when the parameters carry an
	 * end date, and unboxing a null Boolean to boolean throws NullPointerException.
	 */
	private Boolean isEndOfYearInvoicing;
	private ArrayList processedWINVCredits;
	/**
	 * Soil and clean weighing tickets come from the processed soil and clean ticket lists
	 * respectively.
	 */
	private ArrayList<WeighingTicket> ccSoilTickets;
	private ArrayList<WeighingTicket> ccCleanTickets;
	private ArrayList transferDeliveryNotes;
	private ArrayList salesHistoryLines;
	private ArrayList repairLines;
	private ArrayList outOfCircLines;
	private ArrayList restockingLines;
	private ArrayList issueLines;
	private ArrayList emblemHistories;
	private ArrayList miscLines;
	private ArrayList overuseHistories;
	private ArrayList sqLeaseItemsLines;
	private ArrayList printLabelLines;
	private ArrayList processedLossWINVLines;
	private ArrayList processedDecreaseWINV;
	private ArrayList processedWINVLinesR;
	/**
	 * Has no setter, so a split invoice cannot narrow it; it holds the customer-wide list from the
	 * last setDefaultParameters call.
	 */
	private List<FinanceCharge> financeCharges;
	private ArrayList sqStockChargeLines;
	private ArrayList cdNotes;
	private ArrayList processedCDNLines;
	private ArrayList printResidentialLabelLines;
	private ArrayList clientDelNoteSpCharges;
	private ArrayList allCdnpInvLines;
	private ArrayList<OnSiteInventoryAdjustment> onSiteInventoryForUpdate;
	private ArrayList uiLOSSPOOL;
	private ArrayList uiLOSSCREDIT;
	private List<ContainerRentDetails> containerRentDetailsList;
	private List<ContainerCharge> containerChargeList;
	private List<SECRentalQtyAdjustmentForInvoiceDTO> secRQAForInvoiceList;
	private List<DTONotChargedPeriodicalInvoiceLine> processedNoChargedInvoiceLines;
	/**
	 * These two garment sales history lists have getters only and keep the customer-wide lists set
	 * by setDefaultParameters.
	 */
	private ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLinesInvoiced;
	private ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced;
	/**
	 * Set of java.sql.Date values, so two equal dates count once; taken from the parameters and
	 * replaceable with setDeliveryDates.
	 */
	private HashSet<Date> deliveryDates;
	/**
	 * Copied as a plain int, so later changes on the parameter object do not reach this field.
	 */
	private int invoiceType;
	private boolean createTaxInvoiceLines;
	private boolean alwaysAttachTaxes;
	private boolean createSpecialChargeLines;
	private boolean direct;
	private boolean excludeSPforSplitByReference;
	private boolean createMinInvAmountLines;
	private boolean generateRevenueInvoices;
	/**
	 * Unlike the other flags, this one comes from the generator's setting or module, not from the
	 * parameter object.
	 */
	private boolean createTransactions;

	/**
	 * Starts from the whole invoice: the run's flags from the customer parameters and every line the
	 * customer's run used up. A split invoice then replaces the lists with its own part.
	 */
	public void setDefaultParameters(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceParametersForCustomerDTO param) {
		// Read once; each list assigned from pe below is pe's own list object, because those
		// getters return their fields directly, so adding to or removing from it here also changes
		// pe.
		ProcessedCustomerCollections pe = custInvGen.getInvoiceEntities().getProcessedInvoiceEntities();
		// Primitive flags are copied by value at call time; calling this method again re-reads
		// them all.
		invoiceType = param.getInvoiceType();
		direct = param.isDirect();
		createSpecialChargeLines = param.isCreateSpecialChargeLines();
		createMinInvAmountLines = param.isCreateMinInvAmountLines();
		generateRevenueInvoices = param.isGenerateRevenueInvoices();
		alwaysAttachTaxes = param.isAlwaysAttachTaxes();
		excludeSPforSplitByReference = param.isExcludeSPforSplitByReference();
		// Taken from the generator's invoice entities rather than from the parameter object.
		createTaxInvoiceLines = custInvGen.getInvoiceEntities().isCreateTaxInvoiceLines();
		createTransactions = custInvGen.getSettingOrModule().isRecordPassiveTruckStock();
		// The minimum invoice amount is not applied on the invoice that closes the year.
		if (param.getEndDate() != null) {
			// The year plays no part: only the month and day are checked, so month value 12 with
			// day 31 gives true, while month 12 with day 30, or month 1 with day 31, gives false.
			LocalDate end = param.getEndDate().toLocalDate();
			isEndOfYearInvoicing = end.getMonthValue() == 12 && end.getDayOfMonth() == 31;
		}
		// Delivery notes come from the parameter object, not from pe's processed delivery notes
		// list.
		deliveryNote = param.getDeliveryNotes();
		// From here on every list is pe's live list; a later setter here swaps only this object's
		// reference and leaves pe unchanged.
		deliveryNotesWihoutLines = pe.getDeliveryNotesWihoutLines();
		processedWINVCredits = pe.getProcessedWICredits();
		ccSoilTickets = pe.getProcessedSoilTickets();
		ccCleanTickets = pe.getProcessedCleanTickets();
		salesHistoryLines = pe.getSalesHistoryLines();
		repairLines = pe.getRepairLines();
		outOfCircLines = pe.getOutOfCircLines();
		restockingLines = pe.getRestockingLines();
		// Only pe's general issue history list is passed on; the exchange-charge and special-size
		// issue lists are not read here.
		issueLines = pe.getIssueHistories();
		emblemHistories = pe.getEmblemHistories();
		miscLines = pe.getMiscLines();
		overuseHistories = pe.getProcessedOveruseHistory();
		sqLeaseItemsLines = pe.getSqLeaseItemsLines();
		printLabelLines = pe.getPrintLabelLines();
		// Three of pe's four wearer-inventory loss lists are mapped here: plain losses, the R list
		// and the decrease list; the list based on max is not read.
		processedLossWINVLines = pe.getProcessedLossWearerInventories();
		processedWINVLinesR = pe.getProcessedLossWearerInventoriesR();
		processedDecreaseWINV = pe.getProcessedLossDecreaseWearerInventories();
		financeCharges = pe.getFinanceCharges();
		sqStockChargeLines = pe.getSqStockChargeLines();
		// Client delivery notes, their lines and their special charges are taken as three separate
		// lists.
		cdNotes = pe.getProcessedCDN();
		processedCDNLines = pe.getProcessedCDNLines();
		printResidentialLabelLines = pe.getProcessedLabelResidential();
		clientDelNoteSpCharges = pe.getProcessedCDNSPCharges();
		allCdnpInvLines = pe.getAllCdpInvLines();
		onSiteInventoryForUpdate = pe.getOnSiteInventoryAdjustment();
		uiLOSSPOOL = pe.getUiLossForPool();
		uiLOSSCREDIT = pe.getUiLossCredit();
		containerRentDetailsList = pe.getContainerRentDetailsList();
		containerChargeList = pe.getContainerChargeList();
		secRQAForInvoiceList = pe.getSECRentalQuantityAdjustmentList();
		processedNoChargedInvoiceLines = pe.getProcessedNotChargedPeriodicalInvoiceLines();
		gshForSalesOrderLinesInvoiced = pe.getGshForSalesOrderLinesInvoiced();
		gshForSalesOrderLineEmblemsInvoiced = pe.getGshForSalesOrderLineEmblemsInvoiced();
		// Assigned last and from the parameter object again, like the delivery notes.
		deliveryDates = param.getDeliveryDates();
	}

	/**
	 * Returns the stored list itself, so a caller's edits change whatever list was last set or
	 * taken from pe.
	 */
	public ArrayList getDeliveryNote() {
		return deliveryNote;
	}

	public void setDeliveryNote(ArrayList deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

	public ArrayList getDeliveryNotesWihoutLines() {
		return deliveryNotesWihoutLines;
	}

	public void setDeliveryNotesWihoutLines(ArrayList deliveryNotesWihoutLines) {
		this.deliveryNotesWihoutLines = deliveryNotesWihoutLines;
	}

	/**
	 * Returns null when the parameters had no end date, and also before setDefaultParameters has
	 * run.
	 */
	public Boolean getIsEndOfYearInvoicing() {
		return isEndOfYearInvoicing;
	}

	public ArrayList getProcessedWINVCredits() {
		return processedWINVCredits;
	}

	public void setProcessedWINVCredits(ArrayList processedWINVCredits) {
		this.processedWINVCredits = processedWINVCredits;
	}

	/**
	 * Typed to WeighingTicket, unlike most raw lists here, so the compiler checks what a setter
	 * stores.
	 */
	public ArrayList<WeighingTicket> getCcSoilTickets() {
		return ccSoilTickets;
	}

	public void setCcSoilTickets(ArrayList<WeighingTicket> ccSoilTickets) {
		this.ccSoilTickets = ccSoilTickets;
	}

	public ArrayList<WeighingTicket> getCcCleanTickets() {
		return ccCleanTickets;
	}

	public void setCcCleanTickets(ArrayList<WeighingTicket> ccCleanTickets) {
		this.ccCleanTickets = ccCleanTickets;
	}

	public ArrayList getTransferDeliveryNotes() {
		return transferDeliveryNotes;
	}

	/**
	 * After setDefaultParameters this holds pe's GarmentSalesHistory list, but the raw type lets a
	 * setter store any list.
	 */
	public ArrayList getSalesHistoryLines() {
		return salesHistoryLines;
	}

	public void setSalesHistoryLines(ArrayList salesHistoryLines) {
		this.salesHistoryLines = salesHistoryLines;
	}

	public ArrayList getRepairLines() {
		return repairLines;
	}

	public void setRepairLines(ArrayList repairLines) {
		this.repairLines = repairLines;
	}

	public ArrayList getOutOfCircLines() {
		return outOfCircLines;
	}

	public void setOutOfCircLines(ArrayList outOfCircLines) {
		this.outOfCircLines = outOfCircLines;
	}

	public ArrayList getRestockingLines() {
		return restockingLines;
	}

	public void setRestockingLines(ArrayList restockingLines) {
		this.restockingLines = restockingLines;
	}

	public ArrayList getIssueLines() {
		return issueLines;
	}

	public void setIssueLines(ArrayList issueLines) {
		this.issueLines = issueLines;
	}

	public ArrayList getEmblemHistories() {
		return emblemHistories;
	}

	public void setEmblemHistories(ArrayList emblemHistories) {
		this.emblemHistories = emblemHistories;
	}

	public ArrayList getMiscLines() {
		return miscLines;
	}

	public void setMiscLines(ArrayList miscLines) {
		this.miscLines = miscLines;
	}

	public ArrayList getOveruseHistories() {
		return overuseHistories;
	}

	public void setOveruseHistories(ArrayList overuseHistories) {
		this.overuseHistories = overuseHistories;
	}

	public ArrayList getSqLeaseItemsLines() {
		return sqLeaseItemsLines;
	}

	public void setSqLeaseItemsLines(ArrayList sqLeaseItemsLines) {
		this.sqLeaseItemsLines = sqLeaseItemsLines;
	}

	public ArrayList getPrintLabelLines() {
		return printLabelLines;
	}

	public void setPrintLabelLines(ArrayList printLabelLines) {
		this.printLabelLines = printLabelLines;
	}

	public ArrayList getProcessedLossWINVLines() {
		return processedLossWINVLines;
	}

	public void setProcessedLossWINVLines(ArrayList processedLossWINVLines) {
		this.processedLossWINVLines = processedLossWINVLines;
	}

	public ArrayList getProcessedDecreaseWINV() {
		return processedDecreaseWINV;
	}

	public void setProcessedDecreaseWINV(ArrayList processedDecreaseWINV) {
		this.processedDecreaseWINV = processedDecreaseWINV;
	}

	public ArrayList getProcessedWINVLinesR() {
		return processedWINVLinesR;
	}

	public void setProcessedWINVLinesR(ArrayList processedWINVLinesR) {
		this.processedWINVLinesR = processedWINVLinesR;
	}

	/**
	 * Only setDefaultParameters assigns this field, so it returns null until that method has run.
	 */
	public List<FinanceCharge> getFinanceCharges() {
		return financeCharges;
	}

	public ArrayList getSqStockChargeLines() {
		return sqStockChargeLines;
	}

	public void setSqStockChargeLines(ArrayList sqStockChargeLines) {
		this.sqStockChargeLines = sqStockChargeLines;
	}

	public ArrayList getCdNotes() {
		return cdNotes;
	}

	public void setCdNotes(ArrayList cdNotes) {
		this.cdNotes = cdNotes;
	}

	public ArrayList getProcessedCDNLines() {
		return processedCDNLines;
	}

	public void setProcessedCDNLines(ArrayList processedCDNLines) {
		this.processedCDNLines = processedCDNLines;
	}

	public ArrayList getPrintResidentialLabelLines() {
		return printResidentialLabelLines;
	}

	public void setPrintResidentialLabelLines(ArrayList printResidentialLabelLines) {
		this.printResidentialLabelLines = printResidentialLabelLines;
	}

	public ArrayList getClientDelNoteSpCharges() {
		return clientDelNoteSpCharges;
	}

	public void setClientDelNoteSpCharges(ArrayList clientDelNoteSpCharges) {
		this.clientDelNoteSpCharges = clientDelNoteSpCharges;
	}

	public ArrayList getAllCdnpInvLines() {
		return allCdnpInvLines;
	}

	public void setAllCdnpInvLines(ArrayList allCdnpInvLines) {
		this.allCdnpInvLines = allCdnpInvLines;
	}

	/**
	 * Holds pe's on-site inventory adjustment list after setDefaultParameters, unless replaced
	 * through the setter.
	 */
	public ArrayList<OnSiteInventoryAdjustment> getOnSiteInventoryForUpdate() {
		return onSiteInventoryForUpdate;
	}

	public void setOnSiteInventoryForUpdate(ArrayList<OnSiteInventoryAdjustment> onSiteInventoryForUpdate) {
		this.onSiteInventoryForUpdate = onSiteInventoryForUpdate;
	}

	public ArrayList getUiLOSSPOOL() {
		return uiLOSSPOOL;
	}

	public void setUiLOSSPOOL(ArrayList uiLOSSPOOL) {
		this.uiLOSSPOOL = uiLOSSPOOL;
	}

	public ArrayList getUiLOSSCREDIT() {
		return uiLOSSCREDIT;
	}

	public void setUiLOSSCREDIT(ArrayList uiLOSSCREDIT) {
		this.uiLOSSCREDIT = uiLOSSCREDIT;
	}

	public List<ContainerRentDetails> getContainerRentDetailsList() {
		return containerRentDetailsList;
	}

	public void setContainerRentDetailsList(List<ContainerRentDetails> containerRentDetailsList) {
		this.containerRentDetailsList = containerRentDetailsList;
	}

	public List<ContainerCharge> getContainerChargeList() {
		return containerChargeList;
	}

	public void setContainerChargeList(List<ContainerCharge> containerChargeList) {
		this.containerChargeList = containerChargeList;
	}

	public List<SECRentalQtyAdjustmentForInvoiceDTO> getSecRQAForInvoiceList() {
		return secRQAForInvoiceList;
	}

	public void setSecRQAForInvoiceList(List<SECRentalQtyAdjustmentForInvoiceDTO> secRQAForInvoiceList) {
		this.secRQAForInvoiceList = secRQAForInvoiceList;
	}

	public List<DTONotChargedPeriodicalInvoiceLine> getProcessedNoChargedInvoiceLines() {
		return processedNoChargedInvoiceLines;
	}

	public void setProcessedNoChargedInvoiceLines(List<DTONotChargedPeriodicalInvoiceLine> processedNoChargedInvoiceLines) {
		this.processedNoChargedInvoiceLines = processedNoChargedInvoiceLines;
	}

	/**
	 * No setter exists, so this is always the list from the last setDefaultParameters call, or
	 * null before one.
	 */
	public ArrayList<DTOGarmentSalesHistory> getGshForSalesOrderLinesInvoiced() {
		return gshForSalesOrderLinesInvoiced;
	}

	public ArrayList<DTOGarmentSalesHistory> getGshForSalesOrderLineEmblemsInvoiced() {
		return gshForSalesOrderLineEmblemsInvoiced;
	}

	/**
	 * No getter for this field exists in this class.
	 */
	public void setDeliveryDates(HashSet<Date> deliveryDates) {
		this.deliveryDates = deliveryDates;
	}

	/**
	 * Value read from the parameter object by setDefaultParameters; it is 0 before that method has
	 * run.
	 */
	public int getInvoiceType() {
		return invoiceType;
	}

	/**
	 * False until setDefaultParameters runs, as for every boolean flag here.
	 */
	public boolean isCreateTaxInvoiceLines() {
		return createTaxInvoiceLines;
	}

	public boolean isAlwaysAttachTaxes() {
		return alwaysAttachTaxes;
	}

	public boolean isCreateSpecialChargeLines() {
		return createSpecialChargeLines;
	}

	public boolean isDirect() {
		return direct;
	}

	public boolean isExcludeSPforSplitByReference() {
		return excludeSPforSplitByReference;
	}

	public boolean isCreateMinInvAmountLines() {
		return createMinInvAmountLines;
	}

	public boolean isGenerateRevenueInvoices() {
		return generateRevenueInvoices;
	}

	/**
	 * Reflects the generator's passive truck stock setting, not a customer parameter.
	 */
	public boolean isCreateTransactions() {
		return createTransactions;
	}
}
