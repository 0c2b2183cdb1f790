/*
 * Gathers, for one customer's invoice run, the lists of records that invoice lines were built
 * from. Every field starts as an empty collection, so callers fill it by adding to what a getter
 * returns, which is the live collection, not a copy. Some fields also have setters that replace
 * the whole collection. ParametersCreateInvoice.setDefaultParameters reads many of these lists by
 * reference, so a list replaced here after that call is not seen by a ParametersCreateInvoice that
 * has already been filled.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.billing.FinanceCharge;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.containerbilling.ContainerCharge;
import obvatia.bl.customer.containerbilling.ContainerRentDetails;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.DTONotChargedPeriodicalInvoiceLine;
import obvatia.bl.invgen.line.serviceevent.SECRentalQtyAdjustmentForInvoiceDTO;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.UniqueItemLoss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What one customer's invoice run used up: the source records (delivery notes, tickets, history
 * lines, wearer inventories ...) that are marked invoiced once the invoice is saved.
 */
public class ProcessedCustomerCollections {
	/**
	 * Every field is initialized at declaration, so on a new instance no getter returns null; only
	 * a setter given null can make one.
	 */
	private ArrayList<CustomerDownPaymentInvLine> allCdpInvLines = new ArrayList<>();
	/**
	 * Raw HashMap with no fixed key or value type; it has only a getter, so entries go in through
	 * the returned map.
	 */
	private HashMap allProcessingBUPerActivity = new HashMap();
	private List<ContainerCharge> containerChargeList = new ArrayList<>();
	private List<ContainerRentDetails> containerRentDetailsList = new ArrayList<>();
	/**
	 * Raw list with both getter and setter; the setter replaces the whole list.
	 */
	private ArrayList custActivitiesGroups = new ArrayList();
	/**
	 * Read by ParametersCreateInvoice.setDefaultParameters as its list of delivery notes without
	 * lines.
	 */
	private ArrayList deliveryNotesWihoutLines = new ArrayList();
	private ArrayList<EmblemHistory> emblemHistories = new ArrayList<>();
	private List<FinanceCharge> financeCharges = new ArrayList<>();
	private ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced = new ArrayList<>();
	private ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLinesInvoiced = new ArrayList<>();
	/**
	 * Three IssueHistory lists are kept apart; setDefaultParameters passes on only this first,
	 * general one.
	 */
	private ArrayList<IssueHistory> issueHistories = new ArrayList<>();
	private ArrayList<IssueHistory> issueHistoriesForExchangeCharge = new ArrayList<>();
	private ArrayList<IssueHistory> issueHistoriesForSpecialSizeCharge = new ArrayList<>();
	private ArrayList<MiscellaneousCharge> miscLines = new ArrayList<>();
	/**
	 * Holds NotChargedInvoiceLine entities, separate from the DTO list
	 * processedNotChargedPeriodicalInvoiceLines, which is the one setDefaultParameters passes on.
	 */
	private List<NotChargedInvoiceLine> notChargedInvoiceLineCollection = new ArrayList<>();
	private ArrayList<OnSiteInventoryAdjustment> onSiteInventoryAdjustment = new ArrayList<>();
	private ArrayList outOfCircLines = new ArrayList();
	private ArrayList printLabelLines = new ArrayList();
	private ArrayList<ClientDeliveryNote> processedCDN = new ArrayList<>();
	private ArrayList<ClientDeliveryNoteLine> processedCDNLines = new ArrayList<>();
	private ArrayList<ClientDeliveryNoteSpecCharge> processedCDNSPCharges = new ArrayList<>();
	private ArrayList<WeighingTicket> processedCleanTickets = new ArrayList<>();
	/**
	 * setDefaultParameters does not read this list; it takes its delivery notes from the parameter
	 * object instead.
	 */
	private ArrayList<PackingNote> processedDeliveryNotes = new ArrayList<>();
	private ArrayList<PrintQueueResidentialItem> processedLabelResidential = new ArrayList<>();
	/**
	 * Four WearerInventory loss lists; setDefaultParameters reads the decrease, plain and R lists,
	 * but not the one based on max.
	 */
	private ArrayList<WearerInventory> processedLossDecreaseWearerInventories = new ArrayList<>();
	private ArrayList<WearerInventory> processedLossWearerInventories = new ArrayList<>();
	private ArrayList<WearerInventory> processedLossWearerInventoriesBasedOnMax = new ArrayList<>();
	private ArrayList<WearerInventory> processedLossWearerInventoriesR = new ArrayList<>();
	/**
	 * Raw lists reachable through getters only, so they can be filled but never replaced.
	 */
	private ArrayList processedNonGarmentItemMBYO = new ArrayList();
	private ArrayList processedNonUniqueItemMBYO = new ArrayList();
	private List<DTONotChargedPeriodicalInvoiceLine> processedNotChargedPeriodicalInvoiceLines = new ArrayList<>();
	private List<WearerInventory> processedNotChargedPeriodicalLossWearerInventories = new ArrayList<>();
	private ArrayList processedOveruseHistory = new ArrayList();
	private ArrayList<WeighingTicket> processedSoilTickets = new ArrayList<>();
	private ArrayList processedUniqueItemMBYO = new ArrayList();
	private ArrayList processedWICredits = new ArrayList();
	private ArrayList<WearerInventory> processedWearerInventories = new ArrayList<>();
	private ArrayList<WearerInventory> processedWearerInventoriesForDeliveredQty = new ArrayList<>();
	/**
	 * remainingValueLines and restockingLines share the OutOfCirculationHistory type;
	 * setDefaultParameters passes on only restockingLines.
	 */
	private ArrayList<OutOfCirculationHistory> remainingValueLines = new ArrayList<>();
	private ArrayList<RepairHistory> repairLines = new ArrayList<>();
	private ArrayList<OutOfCirculationHistory> restockingLines = new ArrayList<>();
	private List<SECRentalQtyAdjustmentForInvoiceDTO> sECRentalQuantityAdjustmentList = new ArrayList<>();
	private ArrayList salesAndCreditNotesInvoiced = new ArrayList();
	private ArrayList<GarmentSalesHistory> salesHistoryLines = new ArrayList<>();
	private ArrayList<SQLease> sqLeaseItemsLines = new ArrayList<>();
	private ArrayList sqStockChargeLines = new ArrayList();
	/**
	 * Two UniqueItemLoss lists read by setDefaultParameters as its credit and pool loss lists.
	 */
	private ArrayList<UniqueItemLoss> uiLossCredit = new ArrayList<>();
	private ArrayList<UniqueItemLoss> uiLossForPool = new ArrayList<>();

	/**
	 * Getters return the live collection, so records are added by calling add on the result.
	 */
	public ArrayList<CustomerDownPaymentInvLine> getAllCdpInvLines() {
		return allCdpInvLines;
	}

	public HashMap getAllProcessingBUPerActivity() {
		return allProcessingBUPerActivity;
	}

	public List<ContainerCharge> getContainerChargeList() {
		return containerChargeList;
	}

	public List<ContainerRentDetails> getContainerRentDetailsList() {
		return containerRentDetailsList;
	}

	public ArrayList getCustActivitiesGroups() {
		return custActivitiesGroups;
	}

	/**
	 * Replaces the list reference; any object that took the old list earlier keeps pointing at the
	 * old one.
	 */
	public void setCustActivitiesGroups(ArrayList custActivitiesGroups) {
		this.custActivitiesGroups = custActivitiesGroups;
	}

	public void setDeliveryNotesWihoutLines(ArrayList deliveryNotesWihoutLines) {
		this.deliveryNotesWihoutLines = deliveryNotesWihoutLines;
	}

	public ArrayList<EmblemHistory> getEmblemHistories() {
		return emblemHistories;
	}

	public void setEmblemHistories(ArrayList<EmblemHistory> emblemHistories) {
		this.emblemHistories = emblemHistories;
	}

	/**
	 * Replacing this list after setDefaultParameters has run does not change that
	 * ParametersCreateInvoice, which has no setter for finance charges.
	 */
	public void setFinanceCharges(List<FinanceCharge> financeCharges) {
		this.financeCharges = financeCharges;
	}

	public ArrayList<DTOGarmentSalesHistory> getGshForSalesOrderLineEmblemsInvoiced() {
		return gshForSalesOrderLineEmblemsInvoiced;
	}

	public void setGshForSalesOrderLineEmblemsInvoiced(ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced) {
		this.gshForSalesOrderLineEmblemsInvoiced = gshForSalesOrderLineEmblemsInvoiced;
	}

	public ArrayList<DTOGarmentSalesHistory> getGshForSalesOrderLinesInvoiced() {
		return gshForSalesOrderLinesInvoiced;
	}

	public void setGshForSalesOrderLinesInvoiced(ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLinesInvoiced) {
		this.gshForSalesOrderLinesInvoiced = gshForSalesOrderLinesInvoiced;
	}

	public ArrayList<IssueHistory> getIssueHistories() {
		return issueHistories;
	}

	public void setIssueHistories(ArrayList<IssueHistory> issueHistories) {
		this.issueHistories = issueHistories;
	}

	/**
	 * Getter only: this list can be filled but not swapped for another.
	 */
	public ArrayList<IssueHistory> getIssueHistoriesForExchangeCharge() {
		return issueHistoriesForExchangeCharge;
	}

	public ArrayList<IssueHistory> getIssueHistoriesForSpecialSizeCharge() {
		return issueHistoriesForSpecialSizeCharge;
	}

	public ArrayList<MiscellaneousCharge> getMiscLines() {
		return miscLines;
	}

	public void setMiscLines(ArrayList<MiscellaneousCharge> miscLines) {
		this.miscLines = miscLines;
	}

	/**
	 * Getter only; setDefaultParameters does not read this list.
	 */
	public List<NotChargedInvoiceLine> getNotChargedInvoiceLineCollection() {
		return notChargedInvoiceLineCollection;
	}

	public ArrayList<OnSiteInventoryAdjustment> getOnSiteInventoryAdjustment() {
		return onSiteInventoryAdjustment;
	}

	public ArrayList getOutOfCircLines() {
		return outOfCircLines;
	}

	public void setOutOfCircLines(ArrayList outOfCircLines) {
		this.outOfCircLines = outOfCircLines;
	}

	public ArrayList getPrintLabelLines() {
		return printLabelLines;
	}

	public void setPrintLabelLines(ArrayList printLabelLines) {
		this.printLabelLines = printLabelLines;
	}

	public ArrayList<ClientDeliveryNote> getProcessedCDN() {
		return processedCDN;
	}

	public ArrayList<ClientDeliveryNoteLine> getProcessedCDNLines() {
		return processedCDNLines;
	}

	public ArrayList<ClientDeliveryNoteSpecCharge> getProcessedCDNSPCharges() {
		return processedCDNSPCharges;
	}

	public ArrayList<WeighingTicket> getProcessedCleanTickets() {
		return processedCleanTickets;
	}

	public ArrayList<PackingNote> getProcessedDeliveryNotes() {
		return processedDeliveryNotes;
	}

	public ArrayList<PrintQueueResidentialItem> getProcessedLabelResidential() {
		return processedLabelResidential;
	}

	public ArrayList<WearerInventory> getProcessedLossDecreaseWearerInventories() {
		return processedLossDecreaseWearerInventories;
	}

	public void setProcessedLossDecreaseWearerInventories(ArrayList<WearerInventory> processedLossDecreaseWearerInventories) {
		this.processedLossDecreaseWearerInventories = processedLossDecreaseWearerInventories;
	}

	public ArrayList<WearerInventory> getProcessedLossWearerInventories() {
		return processedLossWearerInventories;
	}

	public void setProcessedLossWearerInventories(ArrayList<WearerInventory> processedLossWearerInventories) {
		this.processedLossWearerInventories = processedLossWearerInventories;
	}

	/**
	 * Getter only; setDefaultParameters does not read this list.
	 */
	public ArrayList<WearerInventory> getProcessedLossWearerInventoriesBasedOnMax() {
		return processedLossWearerInventoriesBasedOnMax;
	}

	public ArrayList<WearerInventory> getProcessedLossWearerInventoriesR() {
		return processedLossWearerInventoriesR;
	}

	public void setProcessedLossWearerInventoriesR(ArrayList<WearerInventory> processedLossWearerInventoriesR) {
		this.processedLossWearerInventoriesR = processedLossWearerInventoriesR;
	}

	public ArrayList getProcessedNonGarmentItemMBYO() {
		return processedNonGarmentItemMBYO;
	}

	public ArrayList getProcessedNonUniqueItemMBYO() {
		return processedNonUniqueItemMBYO;
	}

	public List<DTONotChargedPeriodicalInvoiceLine> getProcessedNotChargedPeriodicalInvoiceLines() {
		return processedNotChargedPeriodicalInvoiceLines;
	}

	public List<WearerInventory> getProcessedNotChargedPeriodicalLossWearerInventories() {
		return processedNotChargedPeriodicalLossWearerInventories;
	}

	public ArrayList getProcessedOveruseHistory() {
		return processedOveruseHistory;
	}

	public ArrayList<WeighingTicket> getProcessedSoilTickets() {
		return processedSoilTickets;
	}

	public ArrayList getProcessedUniqueItemMBYO() {
		return processedUniqueItemMBYO;
	}

	public ArrayList getProcessedWICredits() {
		return processedWICredits;
	}

	public ArrayList<WearerInventory> getProcessedWearerInventories() {
		return processedWearerInventories;
	}

	public ArrayList<WearerInventory> getProcessedWearerInventoriesForDeliveredQty() {
		return processedWearerInventoriesForDeliveredQty;
	}

	public ArrayList<OutOfCirculationHistory> getRemainingValueLines() {
		return remainingValueLines;
	}

	public ArrayList<RepairHistory> getRepairLines() {
		return repairLines;
	}

	public void setRepairLines(ArrayList<RepairHistory> repairLines) {
		this.repairLines = repairLines;
	}

	public ArrayList<OutOfCirculationHistory> getRestockingLines() {
		return restockingLines;
	}

	public void setRestockingLines(ArrayList<OutOfCirculationHistory> restockingLines) {
		this.restockingLines = restockingLines;
	}

	/**
	 * setDefaultParameters stores this list in its service-event rental quantity adjustment field.
	 */
	public List<SECRentalQtyAdjustmentForInvoiceDTO> getSECRentalQuantityAdjustmentList() {
		return sECRentalQuantityAdjustmentList;
	}

	public ArrayList getSalesAndCreditNotesInvoiced() {
		return salesAndCreditNotesInvoiced;
	}

	public ArrayList<GarmentSalesHistory> getSalesHistoryLines() {
		return salesHistoryLines;
	}

	public ArrayList<SQLease> getSqLeaseItemsLines() {
		return sqLeaseItemsLines;
	}

	public ArrayList getSqStockChargeLines() {
		return sqStockChargeLines;
	}

	public ArrayList<UniqueItemLoss> getUiLossCredit() {
		return uiLossCredit;
	}

	public ArrayList<UniqueItemLoss> getUiLossForPool() {
		return uiLossForPool;
	}

	/**
	 * Returns the current list, which is the initial empty one unless the setter replaced it.
	 */
	public ArrayList getDeliveryNotesWihoutLines() {
		return deliveryNotesWihoutLines;
	}

	/**
	 * Returns the current finance charge list, which is the initial empty one unless
	 * setFinanceCharges replaced it.
	 */
	public List<FinanceCharge> getFinanceCharges() {
		return financeCharges;
	}
}
