/*
 * Generates one customer's direct invoices for a US route-control run. validateCustomerAndLogInfo
 * decides whether a customer on a route stop is invoiced at all. createInvoiceHeaderObject then
 * builds the shared invoiceHeader, and doGenerateInvoiceLines runs a fixed chain of line
 * generators against that header, each pulling its data through the CustomerCollection queries in
 * collect. After saving, updateInvoiceSourceDocuments marks every consumed source record (delivery
 * notes, tickets, histories, loss items) with the invoice, and separate paths build loss-credit
 * and per-sales-note sales invoices. The inherited fields invoiceHeader, invoiceEntities and
 * parameters carry state between these calls, so the header must exist before lines are generated
 * and must be saved before sources are updated.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineAutoReplace;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.bl.invgen.line.InvoiceLineCashDelay;
import obvatia.bl.invgen.line.InvoiceLineCreditLoss;
import obvatia.bl.invgen.line.InvoiceLineCustomGarmentCharge;
import obvatia.bl.invgen.line.InvoiceLineEmblem;
import obvatia.bl.invgen.line.InvoiceLineExchange;
import obvatia.bl.invgen.line.InvoiceLineFinanceCharge;
import obvatia.bl.invgen.line.InvoiceLineGarmentInsurance;
import obvatia.bl.invgen.line.InvoiceLineImageCare;
import obvatia.bl.invgen.line.InvoiceLineLease;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_UnrelatedLoan;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_oldPLPCforUS;
import obvatia.bl.invgen.line.InvoiceLineLossCreditForPool;
import obvatia.bl.invgen.line.InvoiceLineMerchandiseBuyoutCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineMerchandiseBuyoutCharge_NonGarments;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineMiscellaneous;
import obvatia.bl.invgen.line.InvoiceLineRemainValue;
import obvatia.bl.invgen.line.InvoiceLineRepair;
import obvatia.bl.invgen.line.InvoiceLineReplace;
import obvatia.bl.invgen.line.InvoiceLineReplaceLoss;
import obvatia.bl.invgen.line.InvoiceLineRestocking;
import obvatia.bl.invgen.line.InvoiceLineService;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineStatementFee;
import obvatia.bl.invgen.line.InvoiceLineStockCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.OLDPLPCbased_InvoiceLineLOSS;
import obvatia.bl.invgen.line.rent.InvoiceLineRentBM6;
import obvatia.bl.invgen.line.rent.InvoiceLineRentDirectUS;
import obvatia.bl.invgen.line.rent.InvoiceLineRentWearer;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesFromWO;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDNotChargedInvoiceLine;
import obvatia.dal.billing.PDStates;
import obvatia.dal.customer.PDCustomerBudgetProtection;
import obvatia.dal.garment.PDDeliveredQtyPerInventory;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemLoss;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Prototype scope means the Spring container returns a new instance for each lookup, so the
 * per-customer state held in inherited fields is not shared between generators obtained
 * separately.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorRouteControlUS extends CustomerInvoiceGeneratorRouteControlParent {

	public static final String TAB = "\t";
	/**
	 * pdStates and pdCityCounty load the customer's state and its city and county tax authority
	 * records in initializeCustomerDetails.
	 */
	private PDStates pdStates;
	private PDCityCounty pdCityCounty;
	/**
	 * Loads the customer's budget protection record, but only when line type 11 is defined and the
	 * budget protection module is on.
	 */
	private PDCustomerBudgetProtection pdCustomerBudgetProtection;
	/**
	 * These item DAOs are used only after saving: they record loss charges, loss decreases and
	 * delivered quantities against the new invoice in updateInvoiceSourceDocuments and
	 * saveInvoiceHeaderAndLines.
	 */
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDDeliveredQtyPerInventory pdDeliveredQtyPerInventory;
	private PDUniqueItemLoss pdUniqueItemLoss;
	/**
	 * Persists the NotChargedInvoiceLine entries gathered during generation, once the invoice
	 * header ID is known.
	 */
	private PDNotChargedInvoiceLine pdNotChargedInvoiceLine;
	/**
	 * Used only to fetch rebill entities for the original route and customer while the header is
	 * being created.
	 */
	private PDInvoiceLine pdInvoiceLine;

	/**
	 * Runs every line generator against the same invoiceHeader in a fixed order, each obtained
	 * fresh from the container through Main.getBean. The order is part of the behaviour: the taxes
	 * generator is the last generator called, after every charge generator, and the warnings and
	 * processed-collection copy run only after all lines exist. The two merchandise buyout
	 * generators are skipped entirely when that module is off.
	 */
	@Override
	public void doGenerateInvoiceLines(RouteStop routeStop) throws ServerArchipelException {
		// Both rent generators are held through the AbstractInvoiceLineRentGenerator type, so they
		// are driven through the same doMainGenerateDirectLines entry point as the other
		// generators.
		AbstractInvoiceLineRentGenerator l1 = Main.getBean(InvoiceLineRentDirectUS.class);
		l1.doMainGenerateDirectLines(invoiceHeader);

		AbstractInvoiceLineRentGenerator l36 = Main.getBean(InvoiceLineRentBM6.class);
		l36.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineWashGenerator l2 = Main.getBean(InvoiceLineWashGenerator.class);
		l2.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineSales l3 = Main.getBean(InvoiceLineSales.class);
		l3.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineReplace l4 = Main.getBean(InvoiceLineReplace.class);
		l4.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineReplaceLoss l5 = Main.getBean(InvoiceLineReplaceLoss.class);
		l5.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineAutoReplace l6 = Main.getBean(InvoiceLineAutoReplace.class);
		l6.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineLossCharge_Garments l7 = Main.getBean(InvoiceLineLossCharge_Garments.class);
		l7.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineImageCare l8 = Main.getBean(InvoiceLineImageCare.class);
		l8.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineBudgetProtection l10 = Main.getBean(InvoiceLineBudgetProtection.class);
		l10.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineLossCharge_oldPLPCforUS l11 = Main.getBean(InvoiceLineLossCharge_oldPLPCforUS.class);
		l11.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineRentWearer l12 = Main.getBean(InvoiceLineRentWearer.class);
		l12.doMainGenerateDirectLines(invoiceHeader);

		OLDPLPCbased_InvoiceLineLOSS l13 = Main.getBean(OLDPLPCbased_InvoiceLineLOSS.class);
		l13.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineLossCharge_UnrelatedLoan l14 = Main.getBean(InvoiceLineLossCharge_UnrelatedLoan.class);
		l14.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineLossCreditForPool llossCreditPool = Main.getBean(InvoiceLineLossCreditForPool.class);
		llossCreditPool.doMainGenerateDirectLines(invoiceHeader);

		// Garment and non-garment buyout lines are generated together or not at all; the matching
		// MBYO source updates in updateInvoiceSourceDocuments are gated by the
		// MERCHANDISEBUYOUTCHARGE module check.
		if (getSettingOrModule().isModuleMERCHANDISEBUYOUTCHARGE()) {
			InvoiceLineMerchandiseBuyoutCharge_Garments lMBYOGarment = Main.getBean(InvoiceLineMerchandiseBuyoutCharge_Garments.class);
			lMBYOGarment.doMainGenerateDirectLines(invoiceHeader);

			InvoiceLineMerchandiseBuyoutCharge_NonGarments lMBYONonGarment = Main.getBean(InvoiceLineMerchandiseBuyoutCharge_NonGarments.class);
			lMBYONonGarment.doMainGenerateDirectLines(invoiceHeader);
		}

		InvoiceLineSoilClean_Weighing l15 = Main.getBean(InvoiceLineSoilClean_Weighing.class);
		l15.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineSalesFromWO l16 = Main.getBean(InvoiceLineSalesFromWO.class);
		l16.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineGarmentInsurance l17 = Main.getBean(InvoiceLineGarmentInsurance.class);
		l17.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineExchange lExchange = Main.getBean(InvoiceLineExchange.class);
		lExchange.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineCustomGarmentCharge lGarmentCharge = Main.getBean(InvoiceLineCustomGarmentCharge.class);
		lGarmentCharge.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineEmblem l18 = Main.getBean(InvoiceLineEmblem.class);
		l18.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineRestocking l19 = Main.getBean(InvoiceLineRestocking.class);
		l19.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineRemainValue l20 = Main.getBean(InvoiceLineRemainValue.class);
		l20.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineLease il21 = Main.getBean(InvoiceLineLease.class);
		il21.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineStockCharge l21 = Main.getBean(InvoiceLineStockCharge.class);
		l21.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineMiscellaneous l22 = Main.getBean(InvoiceLineMiscellaneous.class);
		l22.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineRepair l23 = Main.getBean(InvoiceLineRepair.class);
		l23.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineService l35 = Main.getBean(InvoiceLineService.class);
		l35.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineSpecialCharge l24 = Main.getBean(InvoiceLineSpecialCharge.class);
		l24.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineMinimum l25 = Main.getBean(InvoiceLineMinimum.class);
		l25.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineFinanceCharge l26 = Main.getBean(InvoiceLineFinanceCharge.class);
		l26.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineStatementFee l27 = Main.getBean(InvoiceLineStatementFee.class);
		l27.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineCashDelay l28 = Main.getBean(InvoiceLineCashDelay.class);
		l28.doMainGenerateDirectLines(invoiceHeader);

		// Taxes come after every other generator in this chain, including minimum, finance charge,
		// statement fee and cash delay lines.
		InvoiceLineTaxes ltaxes = Main.getBean(InvoiceLineTaxes.class);
		ltaxes.doMainGenerateDirectLines(invoiceHeader);

		// Logs the entries found in the WEARERINVENTORIES and OLD_WEARERINV collections once every
		// generator has run.
		showWINVWarnings(invoiceHeader.getInvoiceDate());

		// Copies the source collections into the processed entities; updateInvoiceSourceDocuments
		// later reads exactly these lists to mark records as invoiced, so anything not copied here
		// stays unmarked.
		saveCustomerInitialCollectionIntoProcessedInvoiceEntities();
	}

	/**
	 * Reduced chain for sales invoices: only sales lines and taxes, through doGenerateLines and
	 * doGenerateDirectLines rather than the doMain entry points. createSalesInvoice calls it once
	 * per sales note, after it has set the delivery note IDs that restrict which lines are picked
	 * up.
	 */
	public void doGenerateSalesInvoiceLines() throws ServerArchipelException {
		InvoiceLineSales l3 = Main.getBean(InvoiceLineSales.class);
		l3.doGenerateLines(invoiceHeader);
		InvoiceLineTaxes ltaxes = Main.getBean(InvoiceLineTaxes.class);
		ltaxes.doGenerateDirectLines(invoiceHeader);
	}

	/**
	 * Copy all customer collection linked lists into ProcessedCustomerCollections object
	 *
	 * @throws ServerArchipelException
	 */
	private void saveCustomerInitialCollectionIntoProcessedInvoiceEntities() throws ServerArchipelException {
		// The lists are appended to with addAll, so entries accumulate until
		// resetInvoiceEntitiesForCustomer clears the entities for the next customer.
		ProcessedCustomerCollections processedInvoiceEntities = getInvoiceEntities().getProcessedInvoiceEntities();

		// getInitialCollection returns an untyped list; the casts are unchecked, so an element of
		// the wrong type would only fail later when the element is read as that type.
		processedInvoiceEntities.getProcessedDeliveryNotes().addAll((Collection<? extends PackingNote>) getInitialCollection(CustomerCollection.DELIVERYNOTE));
		// Soil and clean tickets are both WeighingTicket objects and are kept in separate lists
		// because they come from different collections with the soil/clean flag set differently.
		processedInvoiceEntities.getProcessedSoilTickets().addAll((Collection<? extends WeighingTicket>) getInitialCollection(CustomerCollection.SOILTICKET));
		processedInvoiceEntities.getProcessedCleanTickets().addAll((Collection<? extends WeighingTicket>) getInitialCollection(CustomerCollection.CLEANTICKET));
		processedInvoiceEntities.getSalesHistoryLines().addAll((Collection<? extends GarmentSalesHistory>) getInitialCollection(CustomerCollection.SALESHISTORYLINES));
		processedInvoiceEntities.getMiscLines().addAll((Collection<? extends MiscellaneousCharge>) getInitialCollection(CustomerCollection.MISCLINES));
		// The same issue history query feeds three collections; each is copied into its own list
		// so that regular, special size and exchange charges are each marked invoiced through
		// their own update call.
		processedInvoiceEntities.getIssueHistories().addAll((Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY));
		processedInvoiceEntities.getIssueHistoriesForSpecialSizeCharge().addAll((Collection<? extends IssueHistory>) getInitialCollection(
		    CustomerCollection.ISSUEHISTORY_FOR_SPECIALSIZECHARGE));
		processedInvoiceEntities.getIssueHistoriesForExchangeCharge().addAll((Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_EXCHANGECHARGE));
		processedInvoiceEntities.getEmblemHistories().addAll((Collection<? extends EmblemHistory>) getInitialCollection(CustomerCollection.EMBLEMHISTORY));
		processedInvoiceEntities.getRestockingLines().addAll((Collection<? extends OutOfCirculationHistory>) getInitialCollection(CustomerCollection.RESTOCKINGLINES));
		processedInvoiceEntities.getRemainingValueLines().addAll((Collection<? extends OutOfCirculationHistory>) getInitialCollection(CustomerCollection.REMAINING_VALUE));
		processedInvoiceEntities.getSqLeaseItemsLines().addAll((Collection<? extends SQLease>) getInitialCollection(CustomerCollection.SQLEASEITEMSLINES));
		processedInvoiceEntities.getRepairLines().addAll((Collection<? extends RepairHistory>) getInitialCollection(CustomerCollection.REPAIRLINES));
	}

	/**
	 * Builds the header for the direct invoice and prepares per-customer settings on it. Billing
	 * info is loaded before it is read, statement settings are checked, and the invoice type is
	 * set to 9 for a sample invoice and 1 otherwise. The invoice date is then copied into both the
	 * header end date and the shared invoice entities.
	 */
	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO,
													  Customer customer, InvoiceHeaderCreator invoiceHeaderCreator)
			throws ServerArchipelException {
		InvoiceHeader invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer,
				invoiceParametersForCustomerDTO, getInvoiceEntities().getDirectInvoiceFrequency());
		// The invoice covers a single day: the end date is the invoice date itself.
		invoiceHeader.setEndDate(invoiceHeader.getInvoiceDate());
		// The utility bean is fetched lazily once and then reused for later customers processed by
		// this same instance.
		if (utilityBean == null) {
			utilityBean = Main.getBean(CustomerInvoiceUtillityBean.class);
		}
		utilityBean.setGarmentRentStop(invoiceHeader, getInvoiceEntities(), parentInvoiceGenerator);
		// Must run before the next line, which reads billing info from the debtor;
		// loadCustomerBillingInfo guarantees the debtor holds a loaded CustomerBillingInfo.
		loadCustomerBillingInfo(invoiceHeader);
		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();

		checkStatementSettings(customer, invoiceHeader, billingInfo);
		invoiceHeader.setInvoiceType(invoiceParametersForCustomerDTO.isSampleInvoice() ? 9 : 1);
		// Receives the shared InvoiceEntities, whose isSkip flags later decide which source lines
		// updateInvoiceSourceDocuments marks as invoiced.
		utilityBean.defineSkipVariables(invoiceParametersForCustomerDTO,getInvoiceEntities() ,getSettingOrModule(),invoiceHeader.getInvoiceDate());

		// set the rebill entities when the customer is billed on the invoice date
		if (hasModule(ABSModules.UNFCUSTOM) && (customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()) ||
				customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))) {
			// Rebill entities are looked up only with the UNFCUSTOM module and only when the
			// customer is billed for linen or garments on the invoice date; otherwise the
			// parameters keep whatever rebill entities they already had.
			invoiceParametersForCustomerDTO.setReBillEntities(pdInvoiceLine.getReBillEntities(
					invoiceParametersForCustomerDTO.getOriginalRouteID(),
					invoiceParametersForCustomerDTO.getCustomer().getID()));
		}

		// The shared entities get the same end date as the header, so collections and the header
		// agree on the invoiced period.
		invoiceEntities.setEndDate(invoiceHeader.getInvoiceDate());
		return invoiceHeader;
	}

	/**
	 * Returns false to skip the customer. A customer that was not visited and has no moved stops
	 * is still processed when the route control holds a sales note for it; the parameters are then
	 * flagged as a customer with sales notes but not visited. Customer details are loaded before
	 * the weekly check, so a customer rejected because another invoice exists this week has still
	 * had its delivery days and tax data loaded.
	 */
	@Override
	protected boolean validateCustomerAndLogInfo(RouteStop routeStop, Customer customer, Date invoiceDate)
			throws ServerArchipelException {
		// Runs first so per-customer lists are reset before anything about the new customer is
		// logged or loaded.
		actionsAfterSwitchingCustomer();
		logCustomerInformation(customer);
		boolean isCustomerVisitedOrHasMovedStops = isCustomerVisitedOrHasMovedStops(routeStop, customer, invoiceDate);
		if (!isCustomerVisitedOrHasMovedStops) {
			// Example: an unvisited customer with no sales note on this route control returns
			// false here, before any customer details are loaded.
			if (!parameters.getRouteControl().hasSalesNote(customer.getID())) {
				return false;
			}
			parameters.setCustomerWithSalesNotesNotVisited(true);
		}
		initializeCustomerDetails(customer);
		// The result is not returned but stored on invoiceEntities, where getInsuranceLines also
		// reads it later.
		checkIfExistsAnOtherGenerateInvoiceForThisWeek(customer, invoiceDate);
		if (invoiceEntities.isOtherGenerateInvoiceForThisWeek()) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a separate loss-credit invoice when the customer has wearer inventories with
	 * credits. The entities are reset first, even when no credits exist, so nothing from the main
	 * invoice carries over. The credit header starts as a copy of the main header with type 4 and
	 * status "1", receives the credit loss lines, and is then saved through
	 * createCreditInvoiceRouteControlUS.
	 */
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
		InvoiceHeader creditLossInvoiceHeader = null;

		getInvoiceEntities().resetInvoiceEntitiesForCustomer();

		ArrayList<WearerInventory> wearerInvCredits = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WERERINVENTORY_CREDITS);

		if (wearerInvCredits != null && !wearerInvCredits.isEmpty()) {
			// Works on the object returned by makeCopy, so the type and status changes below are
			// not made on invoiceHeader itself.
			creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
			creditLossInvoiceHeader.setInvoiceType(4);
			creditLossInvoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
			InvoiceLineCreditLoss l29 = Main.getBean(InvoiceLineCreditLoss.class);
			l29.doGenerateDirectLines(creditLossInvoiceHeader);
			InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
			// The returned header may be null, so the log line below is written only when an
			// invoice was actually created.
			creditLossInvoiceHeader = invoiceHeaderCreator.createCreditInvoiceRouteControlUS(getInvoiceEntities(),
					creditLossInvoiceHeader, parameters,
					getInvoiceEntities().getProcessedInvoiceEntities());

			if (creditLossInvoiceHeader != null) {
				writeMessageLOG("\t\tCreate loss credit invoice " + creditLossInvoiceHeader.getInvoiceNumber());
			}
		}
	}

	/**
	 * Sets status "1", creates the US invoice from the current header and replaces the inherited
	 * invoiceHeader field with the result. When the AUSCUSTOM module is off and the customer does
	 * not charge loss, unique and non-unique items are updated for that case right after saving.
	 * The invoiceEntities and parameters arguments are not read; entities come from
	 * getInvoiceEntities().
	 */
	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities,
													  InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
		// The field itself is reassigned, so callers that read invoiceHeader afterwards see the
		// saved object, or null, which the next check guards against.
		invoiceHeader = invoiceHeaderCreator.createInvoiceUS(invoiceHeader, getInvoiceEntities());
		if (!hasModule(ABSModules.AUSCUSTOM) && invoiceHeader != null && !invoiceHeader.getCustomer().isChargeLossCharge()) {
			pdUniqueItemNonPool.updateUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(invoiceHeader);
			pdNonUniqueItem.updateNonUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(invoiceHeader);
		}
		return invoiceHeader;
	}

	/**
	 * Three passes over the remaining wearer inventories. The first warns about every entry still
	 * in the WEARERINVENTORIES collection. The second walks OLD_WEARERINV, logs and removes
	 * entries that are not active on the invoice date. The third logs whatever is left with its
	 * replaced-item count. Example: old list {A inactive before the date, B active}: pass two logs
	 * and removes A, pass three logs only B.
	 */
	private void showWINVWarnings(java.util.Date invoiceDate) throws ServerArchipelException {
		ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WEARERINVENTORIES);
		ArrayList<WearerInventory> oldWInvLines = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.OLD_WEARERINV);

		if (wearerInventories != null && !wearerInventories.isEmpty()) {
			writeWarningLOG("\t\t WARNING No lease charged for wearer inventories, please check if OK");
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				// Called before the getters below read the wearer, product, size definition and
				// finishing method codes of this inventory.
				loadWearerInvntoryFromLists(wInv);
				writeWarningLOG("\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber() + ", Product: " +
						wInv.getProduct().getCode() + ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: " + wInv.getFinishingMethod().getCode());

			}
		}

		// This pass skips entries only when both the inventory and its wearer are still active,
		// and it shrinks oldWInvLines as it goes, so the third pass sees only those skipped
		// entries.
		if (oldWInvLines != null && !oldWInvLines.isEmpty()) {
			boolean inactiveWIMessageGiven = false;
			for (Iterator it = oldWInvLines.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				// skip wearer inventories that are still active on the invoice date
				if (ABSDateUtils.compareSQLDates(wInv.getDateInActive(), invoiceDate) > 0
						&& ABSDateUtils.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(),
						invoiceDate) > 0) {
					continue;
				}
				loadWearerInvntoryFromLists(wInv);
				// The flag makes the heading appear at most once, before the first listed entry,
				// and not at all when every entry is skipped.
				if (!inactiveWIMessageGiven) {
					writeWarningLOG("\t\tWARNING Wearer inventories (inactive) not found in product catalog:");
					inactiveWIMessageGiven = true;
				}
				writeWarningLOG("\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber() + ", Product: " +
						wInv.getProduct().getCode() + ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: " + wInv.getFinishingMethod().getCode());
				// remove from list so the message is not printed again
				it.remove();
			}
		}

		// Reached only with entries that survived the removal in the previous loop, so each is an
		// inventory that is still active on the invoice date.
		if (oldWInvLines != null && !oldWInvLines.isEmpty()) {
			boolean activeWIForReplacedItemsMessageGiven = false;
			for (Iterator it = oldWInvLines.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				loadWearerInvntoryFromLists(wInv);
				if (!activeWIForReplacedItemsMessageGiven) {
					writeWarningLOG("\t\tWARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
					activeWIForReplacedItemsMessageGiven = true;
				}
				writeWarningLOG("\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber() + ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber() + ", Product: " +
						wInv.getProduct().getCode() + ", Size Definition: " + wInv.getSizeDefinition().getCode() + ", Finishing Method: " + wInv.getFinishingMethod().getCode() + ", no of replaced items: " +
						wInv.getCircInventory());
			}
		}

	}

	/**
	 * Decides whether a print statement fee applies. The check needs line type 33 to be defined,
	 * SendStatement equal to 1, and statements not sent by e-mail. With a last statement date on
	 * record, the fee applies only when no invoice has been generated between that date and this
	 * invoice date. Example: last statement on the 1st, invoice on the 15th, no invoice in
	 * between, so the flag becomes true; without any earlier statement it stays false.
	 */
	private void checkStatementSettings(Customer customer, InvoiceHeader invoiceHeader, CustomerBillingInfo billingInfo) throws ServerArchipelException {
		boolean addPrintStatementFee = false;
		// a print statement fee is only considered when SendStatement is 1 and the statement is not sent by e-mail
		boolean checkStatementSettings = isInvoiceLineTypeDefined(33) && billingInfo.getSendStatement() == 1 &&
				!billingInfo.isSendStatementByEMail();
		if (checkStatementSettings) {
			Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(customer.getID());
			if (lastStatementDate != null) {
				// With statements per customer the period check is limited to this invoice's
				// customer; otherwise -1 is passed in place of a customer ID.
				long delToCustomerID = billingInfo.isStatementPerCustomer() ? invoiceHeader.getCustomer().getID() : -1;
				addPrintStatementFee = !pdInvoiceHeader.existsGeneratedInvoiceInPeriod(billingInfo.getID(), lastStatementDate, invoiceHeader.getInvoiceDate(), delToCustomerID);
			}
		}
	}

	/**
	 * Reuses billing info already attached to the debtor; only when there is none is a new
	 * CustomerBillingInfo built from the debtor ID and loaded from the database. The final setter
	 * reattaches it, which changes nothing in the cached case.
	 */
	private void loadCustomerBillingInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();
		if (billingInfo == null) {
			billingInfo = new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
			pdCustomerBillingInfo.loadInfo(billingInfo);

		}
		invoiceHeader.getDebtor().setCustomerBillingInfo(billingInfo);
	}

	/**
	 * Loads everything the line generators read from the customer: delivery days (type 2 for
	 * garment days, type 1 for linen days), the product-size surcharge pricing flag, the state and
	 * tax authorities when the customer references them, and budget protection only when line type
	 * 11 is defined, the module is on and the customer has a record.
	 */
	private void initializeCustomerDetails(Customer customer) throws ServerArchipelException {
		customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
		customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));
		customer.setUseProdSizeSurchargePricing(pdCustomer.getUseProdSizeSurchargePricing(customer.getID()));

		// Written at debug level 6, so the delivery days appear only in the most detailed logs.
		parentInvoiceGenerator.writeDebugMessage(6, "Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays());
		parentInvoiceGenerator.writeDebugMessage(6, "Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays());
		if (customer.getStates() != null) {
			pdStates.loadInfo(customer.getStates());
		}
		if (customer.getCityTaxAuthority() != null) {
			pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if (customer.getCountyTaxAuthority() != null) {
			pdCityCounty.load(customer.getCountyTaxAuthority());
		}
		if (isInvoiceLineTypeDefined(11) && getSettingOrModule().isModuleBudgetProtection() && customer.getCustomerBudgetProtection() != null) {
			pdCustomerBudgetProtection.loadInfo(customer.getCustomerBudgetProtection());
		}
	}

	/**
	 * Logs the route stop and customer, then asks DeliverySchemeProcedures whether the customer
	 * was visited or has moved stops on the invoice date. Any exception is logged as an error and
	 * treated as not visited, which makes validateCustomerAndLogInfo skip the customer unless it
	 * has a sales note on the route control.
	 */
	private boolean isCustomerVisitedOrHasMovedStops(RouteStop routeStop, Customer customer, Date invoiceDate) {
		parentInvoiceGenerator.writeMessageLOG("Process Route Stop "
				+ routeStop.getStopNumber()
				+ ", Customer "
				+ customer.getNumber());

		parentInvoiceGenerator.writeDebugMessage(2, "Garment Rent Specification: " + customer.getGarmentRentSpecification());

		try {
			DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			if (deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(invoiceDate, customer.getID(), true, false)) {
				return true;
			}
			parentInvoiceGenerator.writeWarningLOG("\t\tCustomer " + customer.getNumber() + ": Customer is not visited on this date");
			return false;
		} catch (Exception ex) {
			parentInvoiceGenerator.writeErrorLOG("\t\t" + ex.getMessage());
			return false;
		}
	}

	/**
	 * @see CustomerInvoiceGeneratorParent#collect(CustomerCollection)
	 */
	@Override
	protected List<?> collect(final CustomerCollection name) throws ServerArchipelException {
		// set the data based on earlier input
		InvoiceParametersForCustomerDTO param = getParam();
		// Each CustomerCollection name maps to one query for this customer, combining the customer
		// from the per-customer parameters with the invoice date from the global parameters; a
		// name without a case throws IllegalArgumentException.
		Customer customer = param.getCustomer();
		Date invoiceDate = getGlobalParam().getInvoiceDate();
		// Weighing ticket status "30" is looked up once here and used only by the soil and clean
		// ticket cases below.
		Status statusWTicket = getInvoiceEntities().getStatusWeighingTicket().get("30");
		// for loss for pool
		final int lossForPoolMethod = getSettingOrModule().getLossForPoolMethod();

		switch (name) {
		// The plant language ID is passed so product list lines come back in the plant's language.
		case PLPC:
			return pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate,
					getInvoiceEntities().getPlantLanguage().getID());
		case OLD_PLPC:
			return pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, invoiceDate,
					getInvoiceEntities().getPlantLanguage().getID());
		// The CHARGELOSSUSINGSTAY system setting is turned into a boolean: only the value 1
		// enables it.
		case OLD_WEARERINV:
			return pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), invoiceDate,
					getSettingOrModule().getWeeksWarnLossCharge(), false, null,
					getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1);
		case DELIVERYNOTE:
			return getDeliveryNotes(param, customer, invoiceDate);
		// Both wearer inventory collections use the same query; the rent one passes true for
		// neededForRent, the loss one passes false, which also lets the stay-based loss setting
		// apply.
		case WEARERINVENTORIES:
			return getWearerInventories(param, customer, invoiceDate, true);
		case WEARERINVENTORIES_FOR_LOSS:
			return getWearerInventories(param, customer, invoiceDate, false);
		case REPL_WI_ID:
			return getRepl_WI_IDs(invoiceDate);
		case WEARERINVENTORIES_FOR_WASH:
			return pdWearerInventory.getWearerInvForLeaseWashToInvoice(customer.getID(), invoiceDate,
					getSettingOrModule().isModuleDeliveredQtyPerInventory());
		// Reads the DELIVERYNOTE collection first, so the scans returned always belong to the
		// delivery notes being invoiced.
		case DELIVERYSCAN_FOR_WASH:
			return getDeliveryScanForWash(customer);
		case WEIGHINGCATEGORYPERCUSTOMER:
			return pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
		// Soil and clean tickets, and their lines, run the same queries; only the boolean flag
		// after the status ID differs, true for soil and false for clean.
		case SOILTICKET:
			return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(),
					true, session.getCurrentBusinessUnit().getID(), invoiceDate, false);
		case SOILTICKETLINES:
			return pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(),
					true, session.getCurrentBusinessUnit().getID(), invoiceDate);
		case CLEANTICKET:
			return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(),
					false, session.getCurrentBusinessUnit().getID(), invoiceDate, false);
		case CLEANTICKETLINES:
			return pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(),
					false, session.getCurrentBusinessUnit().getID(), invoiceDate);
		case SALESHISTORYLINES:
			return pdGarmentSalesHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
		case SALES_CREDIT_NOTELINES:
			return getSalesAndCreditNoteLines(param, customer);
		case ARTRANSACTION:
			return pdARTransaction.getOutstandCashDelayTransactions(customer.getDebtor().getID(), customer.getID());
		case EMBLEMHISTORY:
			return pdEmblemHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
		// The three issue history names return identical query results; they exist as separate
		// collections so each charge type can be consumed and marked invoiced on its own.
		case ISSUEHISTORY:
			return pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
		case ISSUEHISTORY_FOR_SPECIALSIZECHARGE:
			return pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
		case ISSUEHISTORY_FOR_EXCHANGECHARGE:
			return pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
		case RESTOCKINGLINES:
			return pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate,
					OutOfCirculationHistory.CHARGETYPE_RESTOCKING_FEE, false);
		case MISCLINES:
			return pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(), 0, session.getCurrentBusinessUnit().getID(), invoiceDate);
		case REMAINING_VALUE:
			return getRemainValueLines(customer, invoiceDate);
		case SQLEASEITEMSLINES:
			// When line type 22 is defined, the SQ lease is calculated for the customer before its
			// lines are read; without that type the lines already stored are returned as they are.
			if (isInvoiceLineTypeDefined(22)) {
				StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);
				// calculate the lease for the customer before collecting the lines
				sqProcess.runSQLeaseFromInvoicing(customer.getID());
			}
			return pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), session.getCurrentBusinessUnit().getID());
		case REPAIRLINES:
			return pdRepairHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
		case INSURANCELINES_PER_PSFM:
			return getInsuranceLines(customer, invoiceDate);
		case WERERINVENTORY_CREDITS:
			return pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());
		case MBYO_UNIQUE_GARMENTS:
			// The query result is wrapped as the single element of a new list, so consumers of the
			// MBYO unique and non-unique collections must unwrap element zero.
			List listMBYOUniqueGarments = new ArrayList();
			listMBYOUniqueGarments.add(pdUniqueItemMBYO.getLinesToInvoice(customer.getID(), invoiceDate));
			return listMBYOUniqueGarments;
		case MBYO_NONUNIQUE_GARMENTS:
			List listMBYONonUniqueGarments = new ArrayList();
			listMBYONonUniqueGarments.add(pdNonUniqueItemMBYO.getLinesToInvoice(customer.getID(), invoiceDate));
			return listMBYONonUniqueGarments;
		case MBYO_NONGARMENTS:
			return pdNonGarmentMBYO.getLinesToInvoice(customer.getID(), invoiceDate);
		// Restricted to the delivery note IDs held in the parameters, which createSalesInvoice
		// sets per sales note; the emblems flag is true only when the emblems-on-sales-note
		// setting is 1.
		case WORKORDERSFORSALES:
			return pdWorkOrderLine.getLinesToInvoiceForSalesOrder(param.getInvoiceBU(),
					param.getCustomer(),
					param.getDeliveryNotesIDs(),
					getSettingOrModule().getSettingEmblemsOnSalesNote() == 1,
					param.getStartDate());
		// Loss and credit for pool share one query, with the lossForPoolMethod setting read above;
		// true selects loss lines and false selects credit lines.
		case UILOSSFORPOOL:
			// for pool only
			return pdUniqueItemLoss.getUniqueItemLossToDirectInvoice(customer.getID(), invoiceDate, true,
					lossForPoolMethod);
		case UICREDITFORPOOL:
			return pdUniqueItemLoss.getUniqueItemLossToDirectInvoice(customer.getID(), invoiceDate, false,
					lossForPoolMethod);
		case PLPCFORLOSSPOOL:
			return pdProductListPerCustomer.getPLPCToInvoiceLOSSPOOL(customer, invoiceDate,
					getInvoiceEntities().getPlantLanguage().getID());
		case LASTPRODUCTPRICEUSED:
			return pdLastProductPriceUsed.getLinesToInvoice(customer.getID());
		case LASTCUSTOMERPRICEUSED:
			return pdLastCustomerPriceUsed.getLinesToInvoice(customer.getID());
		case LASTEMBLEMPRICEUSED:
			return pdLastEmblemPriceUsed.getLinesToInvoice(customer.getID());
		case LASTREPAIRPRICEUSED:
			return pdLastRepairPriceUsed.getLinesToInvoice(customer.getID());
		case LASTSPECIALCHARGEPRICEUSED:
			return pdLastSpecialChargePriceUsed.getLinesToInvoice(customer.getID());
		case LASTPREPCHARGEPRICEUSED:
			return pdLastPrepChargePriceUsed.getLinesToInvoice(customer.getID());
		case INACTIVE_REPLACED_NO_LONGER_CHARGED_WI:
			return getInactiveReplacedNoLongerToBeChargedWI(customer.getID(), invoiceDate);
		default:
			throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check "
					+ getClass().getName() + ".collect method");
		}

	}

	/**
	 * Get list of insurance for the given customer.
	 */
	private ArrayList<CustomerProdSizeFM> getInsuranceLines(Customer customer, Date invoiceDate) throws ServerArchipelException {
		// Returns null when no branch applies. With US delivery days, lines are read only when the
		// customer is billed on the invoice date; otherwise they are read only when no other
		// invoice exists this week. Insurance method 1 uses in-circulation inventory; any other
		// value uses maximum inventory. Example: US delivery days, billed today, method 2 gives
		// the maximum inventory per product, size and finishing method.
		ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = null;

		if (getSettingOrModule().isDeliveryDaysUS()) {
			if (isBilledOnDay(customer, invoiceDate)) {
				if (getSettingOrModule().getInvoiceInsuranceMethod() == 1) {
					insuranceLinesPerPSFM = pdWearerInventory.getInCircInventoryPerPSFM(customer.getID(), invoiceDate);
				} else {
					insuranceLinesPerPSFM = pdWearerInventory.getMaxInventoryPerPSFM(customer.getID(), invoiceDate);
				}
			}
		} else if (!invoiceEntities.isOtherGenerateInvoiceForThisWeek()) {
			if (getSettingOrModule().getInvoiceInsuranceMethod() == 1) {
				// Insurance calculated based on in circulation inventory
				insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM(
						customer.getID(), invoiceDate);
			} else {
				// Insurance calculated based on maximum inventory
				insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM_MaxQty(
						customer.getID(), invoiceDate);
			}
		}
		return insuranceLinesPerPSFM;
	}

	/**
	 * Retrieve the remaining value lines for the allowed charge types
	 * 
	 * @return List of OutOfCirculationHistory with charge type 1-Commercial, 3-Reconstruction and 4-Buyout
	 * @throws ServerArchipelException
	 */
	private List<?> getRemainValueLines(Customer customer, Date invoiceDate) throws ServerArchipelException {
		// The remaining value lines are limited to charge types 1, 4 and 3, as the comment above
		// lists; the final true argument differs from the restocking query, which passes false.
		ArrayList<Integer> allowedChargeTypes = new ArrayList();
		allowedChargeTypes.add(1);
		allowedChargeTypes.add(4);
		allowedChargeTypes.add(3);
		return pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer,
				invoiceDate, allowedChargeTypes, true);
	}

	/**
	 * process the sales and credit notes lines
	 */
	private List<?> getSalesAndCreditNoteLines(InvoiceParametersForCustomerDTO param, Customer customer) throws ServerArchipelException {
		// Sales and credit notes are normally restricted to the route; with US delivery days and
		// direct invoice handling charges set to 1 or 2 the route is not checked. Example:
		// handling charges 3 keeps shouldCheckRoute true.
		boolean shouldCheckRoute = true;
		// with US delivery days and direct invoice handling charges 1 or 2 the sales and credit notes
		// are checked for the customer and not for a particular route
		if (getSettingOrModule().isDeliveryDaysUS() &&
				(getSettingOrModule().getDirectInvoiceHandlingCharges() == 1 || getSettingOrModule().getDirectInvoiceHandlingCharges() == 2)) {
			shouldCheckRoute = false;
		}
		// The route control must carry a route, because its ID is read even when the route is not
		// checked.
		RouteControl routeControl = param.getRouteControl();
		return pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(session.getCurrentBusinessUnit(),
				customer, routeControl.getRoute()
						.getID(), false,
				getSettingOrModule().getSettingEmblemsOnSalesNote() == 1
				, shouldCheckRoute);
	}

	/**
	 * Copies the DELIVERYNOTE collection into a new list before handing it to the scan query, so
	 * the query receives its own list object.
	 */
	private List<?> getDeliveryScanForWash(Customer customer) throws ServerArchipelException {
		ArrayList<PackingNote> deliveryNotes = new ArrayList<>();
		deliveryNotes.addAll((Collection<? extends PackingNote>) getInitialCollection(CustomerCollection.DELIVERYNOTE));
		return pdDeliveryScan.getDeliveryScansPerWearerToInvoice(deliveryNotes,
				getInvoiceEntities().getPlantLanguage().getID(), customer);
	}

	/**
	 * For rent, chargeLossBasedOnStay is always passed as false; for loss it follows the
	 * CHARGELOSSUSINGSTAY setting. The WMU flag is true only when the company uses WMU and the
	 * customer's garment rent specification is one of the all-garment values. The route control's
	 * driving date is passed along with the invoice date.
	 */
	private List<?> getWearerInventories(InvoiceParametersForCustomerDTO param, Customer customer, Date invoiceDate,
										 boolean neededForRent) throws ServerArchipelException {
		RouteControl routeControl = param.getRouteControl();
		final boolean allGarmentRentSecification = isAllGarmentRentSpecification(customer);
		final boolean sampleInvoice = param.isSampleInvoice();
		final boolean chargeLossBasedOnStay =
				getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1;
		return pdWearerInventory.getWearerInvToInvoice(customer
						.getID(), invoiceDate, false,
				routeControl.getDrivingDate(), getSettingOrModule().isForCompanyWMU() && allGarmentRentSecification
				, null, sampleInvoice, neededForRent ? false : chargeLossBasedOnStay, null, neededForRent);
	}

	/**
	 * True for garment rent specifications 1, 2, 3, 4 and 6; every other value, including 5,
	 * returns false.
	 */
	public static boolean isAllGarmentRentSpecification(Customer customer) {
		return customer.getGarmentRentSpecification() == 1
				|| customer.getGarmentRentSpecification() == 2
				|| customer.getGarmentRentSpecification() == 3
				|| customer.getGarmentRentSpecification() == 4
				|| customer.getGarmentRentSpecification() == 6;
	}

	/**
	 * Returns the distinct IDs of replacement wearer inventories that have no invoicable items in
	 * circulation on the invoice date, taken from inventories whose ReplStillToBeCharged is "Y".
	 * The list is empty when charging replaced products is off or there are no wearer inventories.
	 * Sorting a private copy puts the "Y" entries first without reordering the shared collection.
	 */
	private List<?> getRepl_WI_IDs(Date invoiceDate) throws ServerArchipelException {
		ArrayList<WearerInventory> wearerInventories = new ArrayList();
		wearerInventories.addAll((Collection<? extends WearerInventory>) getInitialCollection(CustomerCollection.WEARERINVENTORIES));
		ArrayList<Long> notInvoicedReplacingWI = new ArrayList();
		// Process data of Replacing / Replaced products that are not in customer's PLPC
		if (getSettingOrModule().isChargeReplacedProduct() && !wearerInventories.isEmpty()) {

			Collections.sort(wearerInventories, new MyWearerInventoryComparator());

			for (Iterator it = wearerInventories.iterator(); it.hasNext(); ) {
				WearerInventory wInventory = (WearerInventory) it.next();
				if ("Y".equals(wInventory.getReplStillToBeCharged())) {
					// consider the replacing wearerInventory id.
					long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
					// An ID of zero or less means no replacement was found, so the inventory adds
					// nothing.
					if (replWiID > 0) {
						boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceDate);
						// The contains check keeps each replacement ID once even when several
						// replaced inventories point to it.
						if (!considerRepl && !notInvoicedReplacingWI.contains(replWiID)) {
							notInvoicedReplacingWI.add(replWiID);
						}
					}
				}
			}
		}
		return notInvoicedReplacingWI;
	}

	/**
	 * Get the replaced wearer inventories still to be charged that are not in the wearer inventories to invoice
	 * and whose replacement has invoicable items in circulation.
	 *
	 * @return inactive items
	 * @throws ServerArchipelException
	 */
	private List<WearerInventory> getInactiveReplacedNoLongerToBeChargedWI(final long customerId, final Date invoiceDate) throws ServerArchipelException {
		final List<WearerInventory> outputList = new ArrayList<>();

		// The IDs are put into a set so that each replaced inventory is checked against the
		// collection without a list scan; elements are read as PersistentObject only for their ID.
		final Set<Long> wiIdsToInvoice = getInitialCollection(CustomerCollection.WEARERINVENTORIES).stream()
				.map(po -> ((PersistentObject) po).getID())
				.collect(Collectors.toSet());

		for (WearerInventory wi : pdWearerInventory.getReplacedWearerInvStillToBeCharged(customerId)) {
			if (!wiIdsToInvoice.contains(wi.getID())) {
				long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wi.getID(), true);
				// The opposite of getRepl_WI_IDs: here the replaced inventory is kept when its
				// replacement does have invoicable items in circulation.
				if (replWiID > 0 && pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceDate)) {
					outputList.add(wi);
				}
			}
		}

		return outputList;
	}

	// comparator between wearer inventory class objects
	protected static class MyWearerInventoryComparator implements Comparator, Serializable {

		/**
		 * Orders "Y" before "N" and "N" before null. Example: comparing "N" with "Y" reaches the
		 * fourth rule and returns 1, and comparing null with "Y" reaches the third rule and
		 * returns 1.
		 */
		@Override
		public int compare(final Object o1, final Object o2) {
			WearerInventory wi1 = (WearerInventory) o1;
			WearerInventory wi2 = (WearerInventory) o2;

			if ("Y".equals(wi1.getReplStillToBeCharged()) && !"Y".equals(wi2.getReplStillToBeCharged())) {
				return -1;
			}
			if ("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null) {
				return -1;
			}
			if (wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null) {
				return 1;
			}
			if ("N".equals(wi1.getReplStillToBeCharged()) && "Y".equals(wi2.getReplStillToBeCharged())) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Protected hook called at the start of validateCustomerAndLogInfo, before the new customer is
	 * logged.
	 */
	protected void actionsAfterSwitchingCustomer() {
		emptyBasicInfoListsPerCustomer();
	}

	private void emptyBasicInfoListsPerCustomer() {
	}

	/**
	 * Does nothing at debug level 0. Otherwise the customer's settings are written at the
	 * configured debug level. ProcessCancelledException is rethrown so a cancelled run still
	 * stops. Any other exception, such as a null currency, language or frequency reached while
	 * building the text, is only logged, and invoicing continues.
	 */
	private void logCustomerInformation(Customer customer) {
		try {
			if (getSettingOrModule().getDEBUG_LEVEL() == 0) {
				return;
			}

			parentInvoiceGenerator.writeDebugMessage(getSettingOrModule().getDEBUG_LEVEL(), "Customer information: "
					+ "DateActive ="
					+ customer.getDateActive()
					+ ";DateInactive = "
					+ customer.getDateInactive()
					+ ";"
					+ "\n                    SPLITINVOICES = " + customer.getSplitInvoices()
					+ ";\n                    INVOICEADDRESS = " + customer.getInvoiceAddress()
					+ ";\n                    InvoiceFrequency = " + customer.getInvoiceFrequency().getID()
					+ ";\n                    Extraname1 = " + customer.getExtraname1()
					+ ";Extraname2 = " + customer.getExtraname2()
					+ ";\n                    GarmentRentSpecification = " + customer.getGarmentRentSpecification()
					+ ";\n                    Currency:CODE = " + customer.getCurrency().getCode()
					+ ";Decimals = " + customer.getCurrency().getDecimals()
					+ ";InvAmtDecimals = " + customer.getCurrency().getInvoiceAmountDecimals()
					+ ";\n                    LanguageID = " + customer.getLanguage().getID()
					+ ";\n                    RentPeriod = " + customer.getRentPeriod()
					+ ";\n                    EmblemSpecification = " + customer.getEmblemSpecification()
					+ ";\n                    InsurancePriceType = " + customer.getInsurancePriceType()
					+ ";\n                    GarmentInsurance = " + customer.getGarmentInsurance()
					+ ";\n                    States=" + customer.getStates()
					+ ";CityTaxAuthority = " + customer.getCityTaxAuthority()
					+ ";CountyTaxAuthority = " + customer.getCountyTaxAuthority()
					+ ";\n                    MinimumInvoiceAmount = " + customer.getMinimumInvoiceAmount()
					+ ";\n                    DirectInvDeliveries = " + customer.isDirectInvDeliveries()
					+ (customer.getCustomerLockerManagement() != null ?
					"\n                    CustomerLockerManagement: ChargeRent ="
							+ customer.getCustomerLockerManagement().getChargeRent()
							+ ";FixedNumberBank =" + customer.getCustomerLockerManagement().getFixedNumberBank()
							+ ";ChargeService =" + customer.getCustomerLockerManagement().getChargeService()
					: "\n                    CustomerLockerManagement = NULL ")
			);
		} catch (ProcessCancelledException pce) {
			throw pce;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
		}
	}

	/**
	 * Reset invoice entities collections for customer <br/>
	 */
	@Override
	protected void resetInvoiceEntities() {
		// The same reset that createAnOtherInvoiceHeader_for_CREDIT_LOSS performs before building
		// a credit invoice.
		getInvoiceEntities().resetInvoiceEntitiesForCustomer();
	}

	/**
	 * For a sample invoice the sample invoice number is updated and the invoice ID is used as invoice number,
	 * otherwise the source documents are marked as invoiced.
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader,
													 ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
		// A sample invoice gets its sample number updated and its ID used as invoice number; this
		// method leaves its source documents unmarked, so they are not recorded against the
		// sample.
		if (parameters.isSampleInvoice()) {
			pdInvoiceHeader.updateSampleInvoiceNumber(invoiceHeader);
			invoiceHeader.setInvoiceNumber(invoiceHeader.getID());
		} else {
			updateInvoiceSourceDocuments(processedInvoiceEntities, invoiceHeader, getInvoiceEntities(), parameters.getRouteControl());
		}
	}

	/**
	 * Splits the sales billing-day map by value: true returns the product list IDs whose value is
	 * true, false returns those whose value is false. Example: {10 to true, 11 to false} gives
	 * [10] for the billing day and [11] for the delivery day. An empty or null map gives an empty
	 * list.
	 */
	private List<Long> getPlpcIdsForSalesDOrBDay(boolean forBDay) {
		if (CollectionUtils.isEmpty(invoiceEntities.getBm4PlpcBillingDayForSales())) {
			return Collections.emptyList();
		}
		return forBDay
				? invoiceEntities.getBm4PlpcBillingDayForSales().entrySet().stream()
				.filter(entry -> entry.getValue())
				.map(entry -> entry.getKey()).collect(Collectors.toList())
				: invoiceEntities.getBm4PlpcBillingDayForSales().entrySet().stream()
						.filter(entry -> !entry.getValue())
						.map(entry -> entry.getKey()).collect(Collectors.toList());
	}

	/**
	 * Marks every consumed source record with the saved invoice, reading the lists filled by
	 * saveCustomerInitialCollectionIntoProcessedInvoiceEntities and by the generators. Delivery
	 * notes come first, then tickets, histories, lease and stock charges, loss updates, delivered
	 * quantities, sales orders and MBYO lines. The invoice number update follows, then audit
	 * changes, pool losses and not-charged lines. The skip flags on invoiceEntities leave the
	 * matching lines unmarked, so they remain available to a later invoice.
	 */
	private void updateInvoiceSourceDocuments(ProcessedCustomerCollections processedInvoiceEntities,
											  InvoiceHeader invoiceHeader,
											  InvoiceEntities invoiceEntities,
											  RouteControl routeControl) throws ServerArchipelException {
		// All delivery note handling, including the BM4, sales and one-time-order billing day
		// updates, happens only when a processed delivery note list exists.
		if (processedInvoiceEntities.getProcessedDeliveryNotes() != null) {
			pdPackingNote.setDeliveryNotesToInvoiced(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader);
			if (getSettingOrModule().getBm4BillOnBDayOnly() == 1) {
				updateDeliveryNotesForBM4(processedInvoiceEntities, invoiceHeader, invoiceEntities.getBm4PlpcBillingDay());
			}
			if (!invoiceEntities.getBm4PlpcBillingDayForSales().isEmpty()) {
				updateDeliveryNotesForSales(processedInvoiceEntities, invoiceHeader, invoiceEntities.getBm4PlpcBillingDayForSales());
			}
			List<Long> plpcIdsForSalesDDay = getPlpcIdsForSalesDOrBDay(false);
			List<Long> plpcIdsForSalesBDay = getPlpcIdsForSalesDOrBDay(true);
			// Rows are inserted with true when bill-on-B-day-only is 1 or some sales product lists
			// bill on the delivery day.
			if (getSettingOrModule().getBm4BillOnBDayOnly() == 1 || !CollectionUtils.isEmpty(plpcIdsForSalesDDay)) {
				pdPackingNote.insertPNLDELINVForInvoiceHeader(processedInvoiceEntities.getProcessedDeliveryNotes(),
						invoiceHeader, true);
			}
			// Line types are collected per case: 2 when bill-on-B-day-only is 1, 5 when some sales
			// product lists bill on the billing day. Example: setting 0 with a non-empty
			// billing-day list gives [5].
			if (getSettingOrModule().getBm4BillOnBDayOnly() == 1 || !CollectionUtils.isEmpty(plpcIdsForSalesBDay)) {
				ArrayList<Integer> invoiceLineTypes = new ArrayList<>();
				if (getSettingOrModule().getBm4BillOnBDayOnly() == 1) {
					invoiceLineTypes.add(2);
				}
				if (!CollectionUtils.isEmpty(plpcIdsForSalesBDay)) {
					invoiceLineTypes.add(5);
				}
				// The header is removed from the delivered lines of these types before it is set
				// again, so the update starts from lines without this invoice header.
				pdPackingNoteLine.removeInvoiceHeaderForDeliveredLines(invoiceHeader.getID(), invoiceLineTypes);
				pdPackingNoteLine.updateInvoiceHeaderForDeliveredLines(invoiceHeader.getID(), invoiceLineTypes);
			}
			if (!invoiceEntities.getOneTimeOrderPLPCBillingDay().isEmpty()) {
				updateDeliveryNotesForOneTimeOrdering(processedInvoiceEntities, invoiceHeader, invoiceEntities.getOneTimeOrderPLPCBillingDay());
			}
		}
		// Soil and clean tickets are marked with the same call, once for each list.
		pdWeighingTicket.setWeighingTicketsToInvoiced(processedInvoiceEntities.getProcessedSoilTickets(), invoiceHeader);
		pdWeighingTicket.setWeighingTicketsToInvoiced(processedInvoiceEntities.getProcessedCleanTickets(), invoiceHeader);
		// Garment sales history lines are marked only when the garment skip flag is off.
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdGarmentSalesHistory.setLinesToInvoiced(processedInvoiceEntities.getSalesHistoryLines(), invoiceHeader);
		}
		// Wearer inventories are updated for swing suit sets and for replacements still to be
		// charged, from the processed wearer inventory list.
		pdWearerInventory.updateSwingSuitSetCharged(processedInvoiceEntities.getProcessedWearerInventories(), (short) 1, (short) 2);
		pdWearerInventory.updateReplStillToBeCharged(processedInvoiceEntities.getProcessedWearerInventories());

		pdMiscellaneousCharge.setLinesToInvoiced(processedInvoiceEntities.getMiscLines(), invoiceHeader);
		// Cancelled miscellaneous lines are marked by invoice header, independent of the processed
		// list.
		pdMiscellaneousCharge.setCancelledLinesToInvoiced(invoiceHeader);
		// When this skip flag is set, issue, special size, exchange, emblem and restocking lines
		// all stay unmarked together.
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			pdIssueHistory.setLinesToInvoiced(processedInvoiceEntities.getIssueHistories(), invoiceHeader);
			pdIssueHistory.setLinesToInvoicedForSpecialSizeCharge(processedInvoiceEntities.getIssueHistoriesForSpecialSizeCharge(),
					invoiceHeader);
			pdIssueHistory.setLinesToInvoicedForExchangeCharge(processedInvoiceEntities.getIssueHistoriesForExchangeCharge(),
					invoiceHeader);
			pdEmblemHistory.setLinesToInvoiced(processedInvoiceEntities.getEmblemHistories(), invoiceHeader);
			pdOutOfCirculationHistory.setLinesToInvoiced(processedInvoiceEntities.getRestockingLines(), invoiceHeader);
		}
		// Remaining value lines have their own skip flag, separate from restocking lines even
		// though both are out-of-circulation history.
		if (!invoiceEntities.isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			pdOutOfCirculationHistory.setLinesToInvoiced(processedInvoiceEntities.getRemainingValueLines(), invoiceHeader);
		}
		pdSQLease.setLinesToInvoiced(processedInvoiceEntities.getSqLeaseItemsLines(), invoiceHeader);
		// Stock charges are marked by customer, business unit and invoice ID, not from a processed
		// list.
		pdSQStockCharge.setLinesToInvoiced(invoiceHeader.getCustomer().getID(),
				session.getCurrentBusinessUnit().getID(), invoiceHeader.getID());
		if (!invoiceEntities.isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			pdRepairHistory.setLinesToInvoiced(processedInvoiceEntities.getRepairLines(), invoiceHeader);
		}

		// Loss invoice lines are recorded for both the regular and the maximum-based loss
		// inventories; loss decreases follow only when the garment skip flag is off and the list
		// exists.
		pdWearerInventory.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventories());
		pdWearerInventory.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventoriesBasedOnMax());
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()
				&& processedInvoiceEntities.getProcessedLossDecreaseWearerInventories() != null) {
			pdWearerInventory.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories());
		}

		// The stay-based flag is computed once and passed to every unique item loss update below,
		// so they all apply the same rule.
		boolean updateBasedOnStay = getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1;
		pdUniqueItemFixedInfo.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventories(), updateBasedOnStay);
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItemFixedInfo.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate(), updateBasedOnStay, false);
		}

		// Unique, non-pool unique and non-unique items repeat one pattern: the loss update always
		// runs, and the decrease update runs only when the garment skip flag is off.
		pdUniqueItem.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventoriesR(),
				invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItem.updateLossDecreaseInvoiceLine(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		}
		pdUniqueItemNonPool.updateChargedForLoss(processedInvoiceEntities.getProcessedLossWearerInventories(),
				processedInvoiceEntities.getProcessedLossWearerInventoriesR(), invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		}

		pdNonUniqueItem.updateChargedForLoss(processedInvoiceEntities.getProcessedLossWearerInventories(),
				processedInvoiceEntities.getProcessedLossWearerInventoriesR(), invoiceHeader.getInvoiceDate());
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdNonUniqueItem.updateChargedForLossDecreaseInv(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate());
		}

		// Delivered quantities are marked with the route control's driving date along with the
		// invoice ID.
		pdDeliveredQtyPerInventory.setLinesToInvoiced(invoiceHeader.getID(), processedInvoiceEntities.getProcessedWearerInventoriesForDeliveredQty(), routeControl.getDrivingDate());

		pdWorkOrder.setLinesToInvoiced(processedInvoiceEntities.getSalesAndCreditNotesInvoiced(), invoiceHeader);

		// With the TRADE module, sales-order lines and their emblems are marked through packing
		// note lines and garment sales history; without it, garment sales history is marked from
		// the invoiced work orders.
		if (hasModule(ABSModules.TRADE)) {
			if (processedInvoiceEntities.getGshForSalesOrderLinesInvoiced() != null && !processedInvoiceEntities.getGshForSalesOrderLinesInvoiced().isEmpty()) {
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
				// The delivery notes behind the invoiced sales-order lines get their invoice
				// status updated and may turn a special stop into a regular one.
				final ArrayList<Long> deliveryNotesForSales = (ArrayList<Long>) pdPackingNoteLine.getPackingNoteFromSalesOrder(processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
				// A null stop is passed when no parameters are set.
				pdPackingNote.updateInvoiceStatus(deliveryNotesForSales, parameters != null ? parameters.getStop() : null);
				updateSpecialStopServices(deliveryNotesForSales);
			}
			if (processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced() != null && !processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced().isEmpty()) {
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
				pdEmblemHistory.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
			}
		} else {

			pdGarmentSalesHistory.setLinesToInvoicedForWO(processedInvoiceEntities.getSalesAndCreditNotesInvoiced(), invoiceHeader);
		}
		// MBYO
		if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
			// MBYO updates read the processed lists on invoiceEntities, not on the
			// processedInvoiceEntities argument.
			pdUniqueItemMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedUniqueItemMBYO());
			pdNonUniqueItemMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedNonUniqueItemMBYO());
			pdNonGarmentMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedNonGarmentItemMBYO());
		}

		// Runs after every source-document update above, with a sequence-name prefix as its
		// argument.
		pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, "SEQ_CONSIGNMENT_");

		// update the invoice changes when the invoice date is a billing day of the customer
		if (getSettingOrModule().isModuleCUSTOMERAUDITREPORTS() && getSettingOrModule().isDeliveryDaysUS()) {
			ArrayList deliveryDays = pdCustomer.loadDeliveryDays(invoiceHeader.getCustomer().getID(), 1);
			int day = ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
			if (deliveryDays != null && !deliveryDays.isEmpty()) {
				for (Iterator it = deliveryDays.iterator(); it.hasNext(); ) {
					DeliveryDay dd = (DeliveryDay) it.next();
					if (dd.getDeliveryType() == 'B' && dd.getDayNumber() == day) {
						pdInvoiceHeader.updateChanges_Customer_Wearer(invoiceHeader.getID(),
								invoiceHeader.getCustomer().getID(),
								invoiceHeader.getInvoiceDate());
					}
				}
			}
		}

		if (hasModule(ABSModules.LOSSFORPOOL)) {
			if (invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit() != null
					&& !invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit().isEmpty()) {
				// Credit lines are marked with false and loss-for-pool lines with true, matching
				// the flags used when they were collected.
				pdUniqueItemLoss.setLinesInvoiced(invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit(),
						invoiceHeader.getID(), false);
			}
			if (invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool() != null
					&& !invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool().isEmpty()) {
				pdUniqueItemLoss.setLinesInvoiced(invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool(),
						invoiceHeader.getID(), true);
			}
		}

		// update table NOT_CHARGED_INVOICELINE
		if (!ABSCollectionsUtils.isEmpty(invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection())) {
			// Each not-charged line gets the new invoice header ID before it is created, linking
			// it to this invoice.
			for (NotChargedInvoiceLine notChargedInvoiceLine : invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()) {
				notChargedInvoiceLine.setInvoiceHeaderID(invoiceHeader.getID());
				pdNotChargedInvoiceLine.create(notChargedInvoiceLine);
			}
		}
	}

	/**
	 * Only when sales delivery notes were updated and parameters are present: a stop whose
	 * services value is 1 is set to 0 directly in the STOP table and the change is logged.
	 */
	private void updateSpecialStopServices(ArrayList<Long> deliveryNotesForSales) throws ServerArchipelException {
		// change the special stop to a regular one
		if (!deliveryNotesForSales.isEmpty() && parameters != null) {
			Stop invoiceStop = parameters.getStop();
			if (invoiceStop != null && invoiceStop.getServices() == 1) {
				pdStop.updateColumn("STOP", "SERVICES", invoiceStop.getID(), 0);
				writeMessageLOG("\t" + String.format("The invoiced stop number [ %d ] assigned for sales delivery note is a special delivery stop " +
						"and has been changed to regular delivery.", invoiceStop.getStopNumber()));
			}
		}
	}

	/**
	 * Marks lines on the processed delivery notes per product list according to the BM4
	 * billing-day map.
	 */
	private void updateDeliveryNotesForBM4(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader,
										   Map<Long, Boolean> bm4PlpcBillingDay) throws ServerArchipelException {
		// Can have several plpcs for wash with billing day or not set to true
		pdPackingNote.updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader, bm4PlpcBillingDay);
	}

	/**
	 * Update delivery scans for sales with deliver billing delDay set to true or not set
	 *
	 * @throws ServerArchipelException
	 */
	private void updateDeliveryNotesForSales(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader,
											 Map<Long, Boolean> bm4PlpcBillingDaySales) throws ServerArchipelException {
		// Can have several plpcs for sales with billing day or not set to true
		pdPackingNote.updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader, bm4PlpcBillingDaySales);
	}

	/**
	 * it's used only if there is at least one product in the one time ordering billing day map
	 * 
	 * @throws ServerArchipelException
	 */
	private void updateDeliveryNotesForOneTimeOrdering(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader,
													   Map<Long, Boolean> oneTimeOrderingBillingDay) throws ServerArchipelException {
		// Can have several plpcs for wash with billing day or not set to true
		pdPackingNote.updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader, oneTimeOrderingBillingDay);
		// Unlike the call in updateInvoiceSourceDocuments, the rows here are inserted with false.
		pdPackingNote.insertPNLDELINVForInvoiceHeader(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader, false);
	}

	/**
	 * Returns null when no header exists. Otherwise it keeps a copy of the standard header,
	 * switches the current header to type 4 and creates one sales invoice for each sales note that
	 * has delivery notes. Example: lines from two sales notes, each with its own delivery notes,
	 * produce two invoices. The copy, taken before the type changed, is returned so the caller
	 * continues with the standard header.
	 */
	@Override
	protected InvoiceHeader createSalesInvoice(InvoiceEntities invoiceEntities,
											   InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		List<WorkOrderLine> salesAndCreditNotesLines;
		if (invoiceHeader == null) {
			return null;
		}
		final InvoiceHeader standardInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();

		invoiceHeader.setInvoiceType(4);
		// sales
		parameters.setDifferentInvoiceFromSalesFromRSC(true);
		salesAndCreditNotesLines = (List<WorkOrderLine>) collect(CustomerCollection.WORKORDERSFORSALES);

		// Collecting into a set leaves one ID per work order, however many lines it has.
		Set<Long> salesNoteIDs = salesAndCreditNotesLines
				.stream()
				.map(line -> line.getWorkOrder().getID())
				.collect(Collectors.toSet());

		// GET map the delivery note IDs for each sales note ID from the salesAndCreditNotesLines
		Map<Long, List<Long>> deliveryNotesIDsPerSalesNote = pdWorkOrder
				.getDeliveryNotesIDsPerSalesNote(salesNoteIDs);
		if (deliveryNotesIDsPerSalesNote != null && !deliveryNotesIDsPerSalesNote.isEmpty()) {
			for (Map.Entry<Long, List<Long>> deliveryNotesIDs :
					deliveryNotesIDsPerSalesNote.entrySet()) {
				// clear the invoice lines - they are already saved in other invoices headers
				invoiceHeader.setInvoiceLines(new ArrayList<>());
				// The IDs are set on both the field and the argument, since
				// doGenerateSalesInvoices reads them from this.parameters.
				this.parameters.setDeliveryNotesIDs((ArrayList<Long>) deliveryNotesIDs.getValue());
				parameters.setDeliveryNotesIDs((ArrayList<Long>) deliveryNotesIDs.getValue());
				doGenerateSalesInvoiceLines();
				doGenerateSalesInvoices(invoiceEntities, parameters);
				// reset the sales and credit note lines processed for sales for the new invoice
				resetDataToProcess(CustomerCollection.WORKORDERSFORSALES);
				// The sales-order and work order lists are cleared so updateInvoiceSourceDocuments
				// for the next invoice marks only that invoice's lines.
				invoiceEntities.getProcessedInvoiceEntities().setGshForSalesOrderLineEmblemsInvoiced(null);
				invoiceEntities.getProcessedInvoiceEntities().setGshForSalesOrderLinesInvoiced(null);
				invoiceEntities.getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().clear();
			}
		}
		// reset the delivery notes ids previously populated before sales generating invoices
		this.parameters.setDeliveryNotesIDs(null);
		parameters.setDeliveryNotesIDs(null);
		return standardInvoiceHeader;
	}

	/**
	 * try to generate an invoice for received parameter and generated lines
	 *
	 * @param invoiceEntities
	 * @param parameters
	 * @throws ServerArchipelException
	 */
	private void doGenerateSalesInvoices(final InvoiceEntities invoiceEntities,
										 final InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		// Saves a sales invoice only when the current header has lines; otherwise it logs a
		// warning. A non-blank reference number from the delivery notes becomes the purchase
		// order. The header is saved and its sources marked before it is registered with the proxy
		// and the parent generator.
		if (invoiceHeader != null && invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {
			final String refNumber = pdWorkOrder.getReferenceNumberForInvoice(this.parameters.getDeliveryNotesIDs());
			if (refNumber != null && !refNumber.isBlank()) {
				invoiceHeader.setPurchaseOrder(refNumber);
			}
			invoiceHeader = saveInvoiceHeaderAndLines(invoiceEntities, parameters);
			updateProcessedCustomerCollection(invoiceHeader, invoiceEntities.getProcessedInvoiceEntities());
			// Only the log line depends on a positive invoice number; the header is registered
			// with the proxy and the parent generator either way.
			if (invoiceHeader.getInvoiceNumber() > 0) {
				writeMessageLOG("\t\tCreate sales invoice with invoice number :" + invoiceHeader.getInvoiceNumber());
			}
			addObjectToProxyPL(invoiceHeader.getInvoiceNumber());
			parentInvoiceGenerator.addInvoiceGenerated(invoiceHeader);
		} else {
			writeWarningLOG("\tNothing found to invoice for sales");
		}
	}

}
