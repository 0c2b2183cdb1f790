/*
 * Builds residential rent invoice lines from client rent adjustments, at one of two levels: one
 * client's invoice when a client is set in the invoice entities, or the whole customer when it is
 * not. getClientRentAdjustments fetches quantities grouped by a
 * budget*product*size*finishing-method*business-unit key, then by client, then by year-week.
 * createResidentialRentInvoiceLines prices each key once and sums every client's weekly
 * quantities. It feeds the weekly quantities into per-budget cost center report and invoice maps,
 * then creates one product invoice line per budget code, or per budget code and cost center when
 * the customer splits invoices. doGeneratePeriodicalLines is the entry point and must set
 * custInvGen before any line is built.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineClient;
import obvatia.bl.billing.InvoiceLineClientRent;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientRentAdjustment;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDInventoryCategoryProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InvoiceLineResidentialRent extends AbstractInvoiceLineGenerator {

	/**
	 * Source of the rent adjustment quantities that drive every generated line.
	 */
	private PDClientRentAdjustment pdClientRentAdjustment;

	/**
	 * Resolves the cost center of each client and the client stored on each rent line, and gives
	 * the last client rent date for invoice type 4.
	 */
	private PDClient pdClient;

	private PDDepartmentRoom pdDepartmentRoom;
	
	private PDInventoryCategoryProduct pdInventoryCategoryProduct;


	/**
	 * The literal 30 is the same invoice line type code that doGeneratePeriodicalLines checks with
	 * isInvoiceLineTypeDefined.
	 */
	InvoiceLineResidentialRent() {
		super(30, 0);
	}

	/**
	 * Works through the adjustment map one key at a time and builds all lines for that key before
	 * moving on. The product, size, finishing method, price and inventory category are resolved
	 * once per key. Clients come only from the key's inner map.
	 */
	protected void createResidentialRentInvoiceLines(ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null map means neither the client condition nor the customer condition in
		// getClientRentAdjustments matched, so nothing is generated.
		HashMap clientRentAdjustmentLines = getClientRentAdjustments(invoiceHeader);
		if (clientRentAdjustmentLines == null || clientRentAdjustmentLines.isEmpty())
			return;
		InvoiceLineProduct invLine = null;

		HashMap allProcessingBUPerActivity = new HashMap();
		boolean defaultBUisProcessBU = false;
		
		
		// Keys are strings of the form budget*product*size*finishingMethod*businessUnit. Their
		// values are maps from Client to a map from year-week to quantity.
		Iterator itBudgetPSFM = clientRentAdjustmentLines.keySet().iterator();
		String budget = "";
		long productID = -1;
		long sizeID = -1;
		long fmID = -1;
		long residentialRentBuId = -1;
		// Both helpers are fetched once and reused for every key, client and budget.
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		while (itBudgetPSFM.hasNext()) {
			String keyBudgetPSFM = (String)itBudgetPSFM.next();

			// key format: budget*product*size*finishingMethod*businessUnit
			StringTokenizer st = new StringTokenizer(keyBudgetPSFM, "*");
			// Tokens are read in order. These variables are declared outside the loop, so a key
			// with fewer tokens keeps the values parsed from an earlier key.
			if (st.hasMoreTokens()) {
				budget = st.nextToken().trim();
			}
			if (st.hasMoreTokens()) {
				productID = Long.parseLong(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				sizeID = Long.parseLong(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				fmID = Long.parseLong(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				residentialRentBuId = Long.parseLong(st.nextToken());
			}
			
			// Per-key accumulators. Report and invoice lines are grouped by budget code, and the
			// client rent lines are gathered either in one list or per cost center.
			InventoryCategory ic = null;
			ArrayList invoiceLineClientRents = new ArrayList();
			ArrayList costCenters = new ArrayList();
			HashMap costCenterReportLinesBudget = new HashMap();
			HashMap costCenterInvoiceLinesBudget = new HashMap();
			HashMap invoiceLineClientRentPerCC = new HashMap();
			InvoiceLineClientRent clr = null;
			Product product = null;
			SizeDefinition sizeDef = null;
			FinishingMethod fm = null;
			Client cl = null;
			
			// -999.0 marks that no price was found. In that case the not-rounded amount stays 0
			// below, while the marker itself is still passed on as the price.
			double price = -999.0;
			
			product = new Product(productID);
			sizeDef = new SizeDefinition(sizeID);
			fm = new FinishingMethod(fmID);

			// Fills the bare ID-only objects with their full data so codes and descriptions are
			// available for the debug message and the invoice line.
			invoiceLineUtilityBean.loadProductFromList(product);
			invoiceLineUtilityBean.loadSizeDefinitionFromList(sizeDef);
			invoiceLineUtilityBean.loadFinishingMethodFromList(fm, invoiceHeader.getCustomer().getLanguage());
			
			invoiceEntities.getProductGroupFromList(product.getProductGroup());
			
			custInvGen.writeDebugMessage(2, "PROCESS "+product.getCode()+", "+sizeDef.getCode()+", "+fm.getCode());
			
			// Without a client invoice generator no client category is known, so -1 is used for
			// the inventory category lookup.
			long clientCategoryID = clientInvoiceGenerator == null ? -1 : clientInvoiceGenerator.getInvoiceParametersForClientDTO().getClientCategoryID();

			// Either of the two modules makes the inventory category lookup run in capped mode.
			boolean customerIsCappedClientInvoice = hasModule(ABSModules.CAPPEDCLIENTINVOICES) || hasModule(ABSModules.CLIENTCEILINGAMOUNT);
			// The category is looked up here only on a document of type 3 for a client whose
			// invoice category has invoiceTo 2. Everywhere else ic stays null unless the
			// per-client loop sets it.
			if (invoiceHeader.getDocumentType() == 3 &&  invoiceEntities.getClient() != null &&
				invoiceEntities.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2) {
				ic = invoiceLineUtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(), productID, clientCategoryID, customerIsCappedClientInvoice, 1);
			}
			// A matched category whose client-category invoice-to value is 0 drops this whole key,
			// so no lines or cost center data are made for it.
			if (ic != null && ic.getClientCategoryInventoryInvoiceTo() == 0) {
				continue;
			}

			ResidentialRent rr = new ResidentialRent();
			rr.setCustomer(invoiceHeader.getCustomer());
			rr.setProduct(product);
			rr.setSizedefinition(sizeDef);
			rr.setFinishingMethod(fm);

			invoiceLineUtilityBean.updateStrDescription(product, invoiceHeader.getCustomer().getLanguage(), invoiceEntities);

			
			ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(product.getProductGroup().getActivity());
			long processBU_ID = residentialRentBuId > 0 ? residentialRentBuId : defaultBUisProcessBU ? invoiceHeader.getCustomer().getDefaultBU().getID() : -1;

			if (processBU_ID == -1 && allProcessingBU != null) {
				if (allProcessingBU.size() > 1) {
					processBU_ID = ((BusinessUnit)allProcessingBU.get(0)).getID();
				}
				else {
					if (allProcessingBU.size() == 1) {
						processBU_ID = ((BusinessUnit)allProcessingBU.get(0)).getID();
					}
				}
			}
			
			// The price is looked up for the product, size and finishing method of this customer
			// as of the invoice end date.
			GenericPrice gPrice = pdPrices.findPrice(106, rr, invoiceHeader.getEndDate(), true);
			if (gPrice != null) {
				price = gPrice.getPrice();
			}
			
			HashMap qtyPerYearWeekForClientsPerPSFM = (HashMap)clientRentAdjustmentLines.get(keyBudgetPSFM);
			Iterator itClients = qtyPerYearWeekForClientsPerPSFM.keySet().iterator();
			while (itClients.hasNext()) {
				cl = (Client)itClients.next();
				
				// On a customer-level invoice, each client's own category decides the inventory
				// category. A resident without a category keeps the category ID left by the
				// previous client, or the one from the start.
				if (invoiceEntities.getClient() == null) {
					if (cl instanceof ClientResident) {
						ClientResident cr = (ClientResident)cl;
						if (cr.getClientCategory() != null) {
							clientCategoryID = cr.getClientCategory().getID();
						}
					}
					else {
						clientCategoryID = -1;
					}
					// ic is overwritten per client. The value left by the last client processed is
					// the one later copied onto the invoice line.
					if (cl.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2) {
						ic = invoiceLineUtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(), productID, clientCategoryID, customerIsCappedClientInvoice, 1);
					}
					// This skips the client when its category's value is nonzero, which is the
					// reverse of the key-level test above.
					if (cl.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2 && ic != null && ic.getClientCategoryInventoryInvoiceTo() != 0) {
						continue;
					}
				}

				
				HashMap qtyPerYearWeek = (HashMap)qtyPerYearWeekForClientsPerPSFM.get(cl);
				// The cost center decides both how weekly quantities are grouped in the budget
				// maps and how rent lines are split.
				CostCenter costCenter = pdClient.getDipAndCC(cl.getID()).getCostCenter();
				double quantity = 0;
				Iterator itYearWeek = qtyPerYearWeek.keySet().iterator();
				while (itYearWeek.hasNext()) {
					// yearWeek is encoded as year * 100 + week
					Long yearWeek = (Long)itYearWeek.next();
					// The total quantity is summed over all weeks. Each week is also reported
					// separately: for example, yearWeek 123407 is split into year 1234 and week 7
					// for the report line.
					quantity += (long)qtyPerYearWeek.get(yearWeek);
					ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesBudget, costCenter, (int)((long)yearWeek/100), (int)((long)yearWeek%100), (long)qtyPerYearWeek.get(yearWeek), budget);
					ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesBudget, costCenter, (long)qtyPerYearWeek.get(yearWeek), false, budget);
				}
				// A client whose weeks add up to zero or less gets no rent line, although the
				// weekly values were already added to the budget maps.
				if (quantity > 0) {
					clr = new InvoiceLineClientRent();
					clr.setClient(pdClient.getClientByID(cl.getID()));
					clr.setQuantity(quantity);
					// A split-invoices value of 2 groups the rent lines by cost center, and
					// costCenters keeps the order in which each cost center first appeared. Any
					// other value puts all clients into one list.
					if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
						ccil.insertInvoiceLineClientRentPerCC(invoiceLineClientRentPerCC, costCenter, clr);
						if (!costCenters.contains(costCenter)) {
							costCenters.add(costCenter);
						}
					}
					else {
						invoiceLineClientRents.add(clr);
					}
				}
			}
			// Each budget code found in the weekly data produces its own invoice line or lines.
			if (costCenterReportLinesBudget != null && !costCenterReportLinesBudget.isEmpty()) {
				Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesBudget.keySet().iterator();
				while (itCostCenterReportLinesPerBudget.hasNext()) {
					String budgetCode = (String)itCostCenterReportLinesPerBudget.next();
	
					ArrayList<CostCenterReport> costCenterReportLines = (ArrayList)costCenterReportLinesBudget.get(budgetCode);
					ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesBudget.get(budgetCode);
	
					if (invoiceHeader.getCustomer().getSplitInvoices() != 2) {
						// The billed quantity and the amount are computed at two decimals beyond
						// the currency's invoice decimals; for example, a currency with 2 invoice
						// decimals gives 4.
						double billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, 1);
						double notRoundedAmount = 0;
						// Without a price, the amount is left at 0 instead of being computed from
						// the -999.0 marker.
						if (price != -999.0) {
							notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1, 1);
						}

						invLine = createProductInvoiceLine(invoiceHeader, product, sizeDef, fm, "", "", 0, 0, price, 0, billQuantity, 0, 0, notRoundedAmount, processBU_ID, 0, budgetCode, null, 0, 0);
						if (ic != null) {
							invLine.setInventoryCategoryID(ic.getID());
							invLine.setInventoryCategoryCode(ic.getCategoryCode());
						}
						invLine.setAllCostCenterReportLines(costCenterReportLines);
						invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
						invLine.setAllInvoiceLineClientRents(invoiceLineClientRents);
						
						ArrayList allInvoiceLineClients = new ArrayList();
						setIlCInfo(invLine, invoiceLineClientRents, allInvoiceLineClients);
						invLine.setAllInvoiceLineClients(allInvoiceLineClients);
					}
					else {
						// One line is made per cost center, using only that cost center's report
						// lines, invoice lines and client rent lines for this budget code.
						Iterator itCC = costCenters.iterator();
						while (itCC.hasNext()) {
							CostCenter costCenter = (CostCenter)itCC.next();
							List<CostCenterReport> costCenterReportLinesSplit = ccrp.extractCostCenterReport(costCenterReportLines, costCenter.getID());
							List<CostCenterInvoiceLine> costCenterInvoiceLinesSplit = ccil.extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
							// This reuses the variable for the list that belongs to this cost
							// center. Every cost center in costCenters was put into this map
							// together with its first rent line.
							invoiceLineClientRents = (ArrayList<InvoiceLineClientRent>)invoiceLineClientRentPerCC.get(costCenter);
		
							// A cost center with no report lines under this budget code gets no
							// invoice line.
							if (costCenterReportLinesSplit != null && !costCenterReportLinesSplit.isEmpty()) {
								double billQuantity = ccrp.processCostCenterReport(costCenterReportLinesSplit, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, 1);
								double notRoundedAmount = 0;
								if (price != -999.0) {
									notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLinesSplit, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1, 1);
								}
								invLine = createProductInvoiceLine(invoiceHeader, product, sizeDef, fm, "", "", 0, 0, price, 0, billQuantity, 0, 0, notRoundedAmount, processBU_ID, 0, budgetCode, null, 0, 0);
								if (ic != null) {
									invLine.setInventoryCategoryID(ic.getID());
									invLine.setInventoryCategoryCode(ic.getCategoryCode());
								}
								invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
								invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
								invLine.setAllInvoiceLineClientRents(invoiceLineClientRents);
								
								ArrayList allInvoiceLineClients = new ArrayList();
								setIlCInfo(invLine, invoiceLineClientRents, allInvoiceLineClients);
								invLine.setAllInvoiceLineClients(allInvoiceLineClients);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Returns the nested adjustment map, or null when no query is made. In client mode the query
	 * is by client ID with customer -1; in customer mode it is by customer ID with client -1. Both
	 * use the header's start and end dates.
	 */
	private HashMap getClientRentAdjustments(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Date lastClientRentdate;
		HashMap clientRentAdjustmentLines = null;
		
		// Client mode needs residential settings with rent for clients set to 1 and a client
		// invoice category whose invoiceTo is not 0. If a client is set but any of these fails,
		// null is returned.
		if (invoiceEntities.getClient() != null && invoiceHeader.getCustomer().getCustomerResidentialSettings() != null &&
			invoiceHeader.getCustomer().getCustomerResidentialSettings().getRentForClients() == 1 &&
			invoiceEntities.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0) {
			
			lastClientRentdate = invoiceHeader.getStartDate();
			// For invoice type 4, the check uses the day after the client's last rent date. The
			// query below still uses the header start date.
			if (invoiceHeader.getInvoiceType() == 4) {
				lastClientRentdate = ABSDateUtils.getDatePlusDays(pdClient.getLastClientRentdate(invoiceEntities.getClient().getID()), 1);
			}
			// The query runs only when that date falls strictly before the invoice end date; an
			// equal or later date gives null.
			if (ABSDateUtils.compareSQLDates(lastClientRentdate, invoiceHeader.getEndDate()) < 0) {
				clientRentAdjustmentLines = pdClientRentAdjustment.getClientRentAdjustmentsForInvoicePerPSFMYearWeek(-1, invoiceEntities.getClient().getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
			}
		}
		else {
			// Customer mode applies only when no client is set at all.
			if (invoiceEntities.getClient() == null) {
				clientRentAdjustmentLines = pdClientRentAdjustment.getClientRentAdjustmentsForInvoicePerPSFMYearWeek(invoiceHeader.getCustomer().getID(), -1, invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
			}
		}
		
		return clientRentAdjustmentLines;
	}
	

	/**
	 * Sets the customer generator and then, when allowed, builds the rent lines for the header.
	 */
	public void doGeneratePeriodicalLines(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// This must be set first, because createResidentialRentInvoiceLines writes debug messages
		// through custInvGen.
		custInvGen = customerInvoiceGenerator;

		// Both line type 30 and the PWBRENT module are required; otherwise no rent lines are
		// created.
		if (isInvoiceLineTypeDefined(30) && custInvGen.hasModule(ABSModules.PWBRENT)) {
			custInvGen.writeDebugMessage(1, "Create RESIDENTIAL RENT Invoice Lines");
			createResidentialRentInvoiceLines(clientInvoiceGenerator, invoiceHeader);
		}
	}

	
	/**
	 * Adds one client entry to allInvoiceLineClients for each rent line, carrying that line's
	 * quantity and client ID.
	 */
	private void setIlCInfo(InvoiceLine invLine, ArrayList<InvoiceLineClientRent> iLCR, ArrayList<InvoiceLineClient> allInvoiceLineClients) throws ServerArchipelException {
		for (InvoiceLineClientRent ilcr : iLCR) {
			fillInvoiceLineClientInfo(invLine, allInvoiceLineClients, ilcr.getQuantity(), ilcr.getClient().getID(), 0);
		}
	}
}
