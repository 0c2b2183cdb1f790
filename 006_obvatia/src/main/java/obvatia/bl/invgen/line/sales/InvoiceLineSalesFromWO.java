/*
 * Builds the invoice lines of line type 5 from two sources: garment sales history records and the
 * work-order lines of sales and credit notes. doGenerateDirectLines reads both collections from
 * custInvGen and hands each to its own builder. Sales history records are merged into one line for
 * each run of consecutive records that share product, processing business unit, optional size and
 * optional wearer employment. Each sales or credit note line becomes its own invoice line, and its
 * emblems are collected and billed in a later pass. invoiceEntities is shared by all three
 * builders: it hands out line numbers and keeps the set of notes already invoiced, which the entry
 * point uses to filter its input.
 */
package obvatia.bl.invgen.line.sales;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ProductSizePriceWole;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generates invoice lines for garment sales history and for Sales and Credit Notes
 * 
 */

@Service
@Scope("prototype")
public class InvoiceLineSalesFromWO extends AbstractInvoiceLineGenerator {

	/**
	 * Passes 5 and 0 to the base generator. 5 is the same line type that doGenerateDirectLines
	 * checks and uses as the key into the customer's special-charge map.
	 */
	InvoiceLineSalesFromWO() {
		super(5, 0);
	}

	/**
	 * Entry point for one invoice. Sales history is processed first and sales and credit notes
	 * second, so the history lines take the lower line numbers from the shared counter.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		// Nothing is generated for either source unless line type 5 is defined for this customer's
		// generator.
		if (!custInvGen.isInvoiceLineTypeDefined(5))
			return;

		// SalesHistory Lines
		ArrayList<GarmentSalesHistory> salesHistoryLines = (ArrayList<GarmentSalesHistory>) custInvGen.getInitialCollection(CustomerCollection.SALESHISTORYLINES);
		// A null or empty sales history collection skips only the garment sales part. The note
		// part below still runs.
		if (salesHistoryLines != null && !salesHistoryLines.isEmpty()) {
			// Garment sales lines require two things. The garment direct-invoicing handling-charge
			// setting must not demand skipping, and, when the AUJ custom module is active, the
			// invoice date must be a garment billing day for the customer. Otherwise only a
			// warning is written.
			if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()
					&& (!this.settingsAndModules.isModuleAUJCustom() || invoiceHeader.getCustomer().isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))) {
				createSalesLines(invoiceHeader, salesHistoryLines, 
						(ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(5));
			} else {
				custInvGen.writeWarningLOG("\t\tCustomer " + invoiceHeader.getCustomer() 
						+ ":  has no garment billing day. No garment SALES lines will be created!");
			}
		}
		
		// Sales and Credit Note Lines
		ArrayList<WorkOrder> salesAndCreditNotesLines = (ArrayList<WorkOrder>) custInvGen.getInitialCollection(CustomerCollection.SALES_CREDIT_NOTELINES);
		
		// remove the sales and credit notes which are already processed for the invoice
		for (Iterator itSCN = salesAndCreditNotesLines.iterator(); itSCN.hasNext();) {
			// Each entry is cast to WorkOrderLine, and it is removed through the iterator when its
			// work order is already in the processed set. createSALESInvoiceLinesFromWOForUS adds
			// to that set at its end.
			if (custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced()
					.contains(((WorkOrderLine) itSCN.next()).getWorkOrder())) itSCN.remove();
		}
 
		// The note builder runs only when at least one note line is still left after the
		// filtering.
		if (!salesAndCreditNotesLines.isEmpty()) {			
			custInvGen.writeDebugMessage(2, "PROCESS SALES AND CREDIT NOTES ");

			// True only for the route-control US generator. Only in that case does the note
			// builder apply its per-merchandise skip checks.
			final boolean fromRSC = custInvGen instanceof CustomerInvoiceGeneratorRouteControlUS;

			createSALESInvoiceLinesFromWOForUS(invoiceHeader, salesAndCreditNotesLines,
					(ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(5),
					fromRSC);
		}
	}

	/**
	 * Works as a control break over the list order. Consecutive records with equal keys are summed
	 * into one line, so the same keys split by a different record produce two lines. The break
	 * check runs before the current record's price lookup, which means price and currentPrice
	 * still belong to the group being closed.
	 */
	private void createSalesLines(	InvoiceHeader invoiceHeader, 
									ArrayList salesHistoryLines, 
									ArrayList specialCharges) throws ServerArchipelException {
		
		// Loads the customer's price lists for billing method 4 that are active at the invoice end
		// date. The same billing method is set on the lookup key built for each record.
		List<PriceListPerCustomer> salesPriceLists = pdPrices.getAllActivePriceLists(
				invoiceHeader.getCustomer(), 4,
				invoiceHeader.getEndDate(), PriceListPerCustomer.class);
		custInvGen.writeDebugMessage(1, "Create SALES lines based on garment sales history");
		// -1 in the log means the price-list lookup returned null rather than an empty list.
		custInvGen.writeDebugMessage(2, "Number of Sales Price Lists "+(salesPriceLists == null ? -1 : salesPriceLists.size()));
		Customer customer = invoiceHeader.getCustomer();

		// With the US delivery-days setting, this flag is whether garments are delivered to the
		// customer on the invoice date. Otherwise it is whether the payment method equals 1. The
		// value is passed unchanged to every line built here.
		boolean extend = settingsAndModules.isDeliveryDaysUS() ? 
				customer.isDeliveredGarmOnDate(invoiceHeader.getInvoiceDate()) 
				: 
				(customer.getPaymentMethod() == 1);
		
		// With AUSCUSTOM, size becomes an extra grouping key and is passed to each line. Without
		// it, the lines carry no size.
		boolean hasAusCustomModule = this.systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
		
		// attributes common to sales price lines			
		double price = 0;
		// Keeps the last price found. It is handed to the price-audit entry of the group being
		// closed.
		GenericPrice currentPrice = null;
		int billQty = 0;
		double amount = 0;
		Product product = null;
		BusinessUnit processBU = null;
		WearerEmployment wEmp = null;
		String remark = "";
		TaxGroup taxGroup = null;
		SizeDefinition sizeDefinition = null;
		
		HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
		// Specifications 1, 2 and 3 make the wearer employment a grouping key and link each line
		// to it. Any other value ignores wearers.
		boolean wEmpLevel =  customer.getGarmentRentSpecification() == 1 
				|| 	customer.getGarmentRentSpecification() == 2
				||  customer.getGarmentRentSpecification() == 3;
		custInvGen.writeDebugMessage(3, "Customer's garment rent specification: " + customer.getGarmentRentSpecification());
		
		// process sales lines and create invoice line in intervals when one of the following change
		final Iterator it =  salesHistoryLines.iterator();
		while (it.hasNext()) {
			GarmentSalesHistory gsh = (GarmentSalesHistory) it.next();
			
			custInvGen.writeDebugMessage(3, "PROCESS Product " + gsh.getProduct().getCode() + ", gsh.ID = "+gsh.getID()
					+", quantity= "+gsh.getQuantity()+", status = "+gsh.getStatus());
			
			// start a new invoice line if one of the following changes
			boolean breakWEmp = wEmpLevel;
			if (breakWEmp) {			
				// A wearer change is detected when exactly one side is null or when both are set
				// with different IDs. Two null wearers count as no change.
				breakWEmp = (wEmp != null && gsh.getWearerEmployment() == null) 
						|| (wEmp == null && gsh.getWearerEmployment() != null)
						|| ((wEmp != null && gsh.getWearerEmployment() != null && wEmp.getID() != gsh.getWearerEmployment().getID()));
			}
			// The first record leaves product and processBU null, so it falls to the else branch.
			// Under AUSCUSTOM the same happens while sizeDefinition is null, so the size
			// comparison below is never reached with a null group size.
			if (	product != null && processBU != null &&
				(!hasAusCustomModule || sizeDefinition != null)) {
				
				// Closes the current group when the product, wearer, processing unit or (with
				// AUSCUSTOM) size differs from the incoming record.
				if (	product.getID() != gsh.getProduct().getID()
					|| 	breakWEmp
					|| 	processBU.getID() != gsh.getProcessBusinessUnit().getID()
					|| hasAusCustomModule && (sizeDefinition.getID() != gsh.getSizeDefinition().getID())) {
					
					// create invoice line
					if (billQty != 0) {
						
						// log products without a valid size definition
						if (hasAusCustomModule && "*".equals(sizeDefinition.getCode()) && product.getTypeOfMerchandise() == 2) {
							// Under AUSCUSTOM, a garment (merchandise type 2) whose size code is
							// "*" is only logged and gets no line. A group whose status-0
							// quantities sum to 0, for example one that has only records with
							// another status, also gets no line.
							logProductWithNoValidSize(product, sizeDefinition);
						} else {
							// The closing group's tax group is looked up for its product before
							// the line is built.
							invoiceEntities.getProductFromList(product);
							invoiceLineUtilityBean.updateStrDescription(product, customer.getLanguage(), invoiceEntities);
							taxGroup = invoiceLineUtilityBean.getTaxGroup(
									custInvGen, invoiceEntities, 
									customer, 2, product.getID());
							// The group's unit price is passed as price, and the summed quantity
							// is passed as both quantity arguments.
							InvoiceLineProduct invLine = createProductInvoiceLineUS(
									invoiceHeader, product, 
									hasAusCustomModule ? sizeDefinition : null, 
									null, null, null, 0, 0, 
									price, 0, billQty, billQty,
									0, extend, taxGroup, 
									(List) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(Integer.valueOf(5)),
									custSpecChargeAmounts,
									0,
									false, processBU.getID(), null, false);
							// Suppose the unit price is 10.00 and there are two records of
							// quantity 1 with a 10% discount. The record amounts are 9.00 each, so
							// the line amount becomes 18.00 instead of 10.00 × 2.
							invLine.setAmount(amount); // adjust the amount in case discount specified / independent of rounding done to price
							
							if (invoiceLineUtilityBean == null) invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
							invoiceLineUtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts,
									custInvGen.getSettingOrModule().isSettlementActive());
							// add special size group price
							ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
							dummyPlpc.setProduct(product);
							dummyPlpc.setCustomer(customer);
							setSpecialSizeGroupPrice(invLine, dummyPlpc, invoiceHeader, 4);
							// Takes the next number from the counter in invoiceEntities and
							// advances it, so numbering continues across all lines added through
							// that counter.
							invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
							// link the invoice line to the wearer employment
							if (wEmp != null) {
								// Loads the wearer employment's related data before the line
								// refers to it.
								pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
							}
							invLine.setWearerEmployment(wEmp);
							// At wearer level, the line's parent line type is set to type 1 from
							// the invoice line types map.
							if (wEmpLevel) {
								invLine.setParentInvoiceLineType(
										invoiceEntities.getInvoiceLineTypes().get(1));
							}

							invoiceHeader.getInvoiceLines().add(invLine);
							
							// create PriceAuditLine
							ProductListPerCustomer plpcForPriceIncrease = (ProductListPerCustomer) dummyPlpc.makeCopy();
							plpcForPriceIncrease.setSizeDefinition(sizeDefinition);
							createInvoicePriceAuditInfoProduct(invoiceHeader, plpcForPriceIncrease, 
									invLine, currentPrice, price);
						}
					}
					// The accumulators are reset for the new group whether or not a line was
					// created.
					remark = "";
					price = 0; 
					billQty = 0;
					amount = 0;
					// The tracked wearer is moved forward only at wearer level. Otherwise it stays
					// null, and the lines carry no wearer.
					if (wEmpLevel) wEmp = gsh.getWearerEmployment();
					
					//start a new article if one of the following changes
					if (product.getID() != gsh.getProduct().getID()
							||  processBU.getID() != gsh.getProcessBusinessUnit().getID()
							||  hasAusCustomModule && (sizeDefinition.getID() != gsh.getSizeDefinition().getID())) {
						// Copies the incoming record's product, size and processing unit into the
						// new article.
						product = gsh.getProduct();
						sizeDefinition = gsh.getSizeDefinition();
						processBU = gsh.getProcessBusinessUnit();
						// Recomputes the tax group for the new article's product.
						taxGroup = invoiceLineUtilityBean.getTaxGroup(
								custInvGen, invoiceEntities, 
								customer, 2, product.getID());
					}
				}
			} else {
				//start a new invoice line + article
				product = gsh.getProduct();
				// Initializes the first group from the first record.
				sizeDefinition = gsh.getSizeDefinition();
				processBU = gsh.getProcessBusinessUnit();
				if (wEmpLevel) wEmp = gsh.getWearerEmployment();
			}
			
			// A product-list key is built from the record's own product and size, so every record
			// is priced individually even though records are grouped.
			ProductListPerCustomer plpc = new ProductListPerCustomer();
			plpc.setBillingMethod(4);
			plpc.setCustomerID(invoiceHeader.getCustomer().getID());
			plpc.setProduct(gsh.getProduct());
			plpc.setSizeDefinition(gsh.getSizeDefinition());
			//		PRICE
			currentPrice = pdPrices.findPriceForPriceLists(4, 
					salesPriceLists, plpc, invoiceHeader.getEndDate(), false);
			// A missing price is only logged. The record is still processed with price -999 and,
			// if its amount is computed below, an amount of 0.
			if (currentPrice == null) {
				invoiceEntities.getProductFromList(gsh.getProduct());
				invoiceEntities.getSizeDefinitionFromList(gsh.getSizeDefinition());
				custInvGen.writeWarningLOG("\t\tCustomer " + invoiceHeader.getCustomer() 
						+ ": Sales price not found for : Product " 
						+ gsh.getProduct().getCode() + ", Size " + gsh.getSizeDefinition().getCode());
			}
			// A sales price of -999 means the record has no price yet. The list price is stored,
			// and a discount of -999 counts as 0. The amount is then price × quantity × (100 −
			// discount) / 100, rounded to the invoice decimals. For example, 12.50 × 4 × 80 / 100
			// gives 40.00.
			if (gsh.getSalesPrice() == -999.0) {
				// calculate price and amount manually
				gsh.setSalesPrice(currentPrice == null ? -999 : currentPrice.getPrice());
				double discount = gsh.getDiscountPercentage() == -999.0 ? 0 : gsh.getDiscountPercentage();
				gsh.setAmount(currentPrice == null ? 0 	: ABSNumberUtils.round(
						gsh.getSalesPrice() * gsh.getQuantity() * (100 - discount) / 100, 								
						invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			}
				
			// Only status-0 records add quantity and amount. Each of them overwrites price, so a
			// line carries the price of the last status-0 record in its group.
			if (gsh.getStatus() == 0) {
					if(currentPrice == null)
						price = -999;
					else
						price = currentPrice.getPrice();
					amount += gsh.getAmount();
					billQty += gsh.getQuantity();
			}
		}
		// generate last Line
		if (billQty != 0) {
			
			// log products without a valid size definition
			if (hasAusCustomModule && "*".equals(sizeDefinition.getCode()) && product.getTypeOfMerchandise() == 2) {
				// After the loop, the still-open group is closed with the same size check as
				// inside the loop.
				logProductWithNoValidSize(product, sizeDefinition);
			} else {
				// Loads the last group's product through invoiceEntities and updates its
				// description in the customer's language.
				invoiceEntities.getProductFromList(product);
				invoiceLineUtilityBean.updateStrDescription(product, customer.getLanguage(), invoiceEntities);
				// For the last group, the tax group is recomputed only when line type 18 is
				// defined and the customer is taxable. Otherwise the value left by the loop is
				// used.
				if (isInvoiceLineTypeDefined(18) && customer.isTaxable()) {
					taxGroup = invoiceLineUtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, product.getID());
				}
				// Builds the final group's line with the same arguments as the lines closed inside
				// the loop.
				InvoiceLineProduct invLine = createProductInvoiceLineUS(
						invoiceHeader, product, 
						hasAusCustomModule ? sizeDefinition : null, 
						null, null, null, 0, 0, 
						price, 0, billQty, billQty,
						0, extend, taxGroup, 
						(List) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(Integer.valueOf(5)),
						custSpecChargeAmounts,
						0,
						false, processBU.getID(), null, false);
				// Takes the next line number from the shared counter before the amount is
				// overwritten.
				invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
				// As in the loop, the summed per-record amount replaces the value derived from
				// price and quantity.
				invLine.setAmount(amount); // adjust the amount in case discount specified / independent of rounding done to price
				// link the invoice line to the wearer employment
				if (wEmp != null) {
					// Loads the wearer employment's related data before it is linked to the final
					// line.
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
				}
				invLine.setWearerEmployment(wEmp);
				// At wearer level, the final line also gets line type 1 as its parent line type.
				if (wEmpLevel) {
					invLine.setParentInvoiceLineType(
							invoiceEntities.getInvoiceLineTypes().get(1));
				}
				// add special size group price
				ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
				// As in the loop, only product and customer are set for the special size group
				// price lookup.
				dummyPlpc.setProduct(product);
				dummyPlpc.setCustomer(customer);
				setSpecialSizeGroupPrice(invLine, dummyPlpc, invoiceHeader, 4);
				// The final line has its product-list reference cleared after the size group price
				// is set.
				invLine.setProductListPerCustomer(null);

				// Adds the customer's sales special charges to the final line, using the
				// settlement flag from the settings.
				if (invoiceLineUtilityBean == null) invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
				invoiceLineUtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts,
						custInvGen.getSettingOrModule().isSettlementActive());
				
				// The final line is added to the invoice before its price-audit entry is written.
				invoiceHeader.getInvoiceLines().add(invLine);
				
				// create PriceAuditLine
				ProductListPerCustomer plpcForPriceIncrease = (ProductListPerCustomer) dummyPlpc.makeCopy();
				plpcForPriceIncrease.setSizeDefinition(sizeDefinition);
				createInvoicePriceAuditInfoProduct(invoiceHeader, plpcForPriceIncrease, 
						invLine, currentPrice, price);
			}
		}
	}
	
	/**
	 * This method is specific to US invoicing. Invoice lines are generated based on
	 * work order lines of Sales and Credit Notes.
	 * 
	 * @param invoiceHeader - current invoice being generated
	 * @param salesAndCreditNotesLines - WorkOrderLines for Sales and Credit Notes
	 * @param specialCharges - special charges of the customer for the sales invoice line type
	 * @param fromRSC - flag to determine invocation of this method is from the route control invoice generator
	 * @throws ServerArchipelException
	 */
	private void createSALESInvoiceLinesFromWOForUS(InvoiceHeader invoiceHeader, ArrayList salesAndCreditNotesLines,
			ArrayList specialCharges, boolean fromRSC) throws ServerArchipelException {
		
		// Sizes the progress bar to the number of note lines. It is set again before the main
		// loop.
		custInvGen.setNoOfSubunitsBar(salesAndCreditNotesLines.size());
		boolean extend = true;
		Iterator it;
		WorkOrderLine wol;
		// The subtype keeps its last value after the loop and is reused for the emblem lines.
		long invoiceLineSubType = 0;
		Date salesDate = null;
		InvoiceLineProduct invLine;
		String supplMsg;
		double billQty = 0.0;
		double amount = 0.0;
		// Holds the previous line's work-order number, so the debug header is written once per
		// consecutive run of the same note.
		int prevWorkOrderNumber = -1;
		// Groups emblems by a ProductSizePriceWole key. Merging therefore depends on how that
		// class compares keys.
		final Hashtable wolEmblemsPerProductSizePriceHT = new Hashtable();
		
		// work orders of the sales and credit notes that were invoiced
		final ArrayList<WorkOrder> salesAndCreditNotesInvoiced = new ArrayList<WorkOrder>();
		
		// check for DIRECT INVOICING HANDLING CHARGES settings
		boolean createLines = false;
		it = salesAndCreditNotesLines.iterator();
		boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = this.invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen();
		boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = this.invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm();
		// Under route control, when both the linen and garment skip settings apply, every line
		// will be skipped, so a warning is written.
		if (fromRSC && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen &&
				skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm) {			
			custInvGen.writeWarningLOG("\t\tCustomer " + invoiceHeader.getCustomer() 
					+ ":  has no billing day. No SALES lines will be created!");
		}
		
		// A pre-scan that stops at the first line that would be invoiced. createLines only decides
		// whether the next warning is written. It does not stop the main loop.
		while (!createLines && it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			this.invoiceEntities.getProductFromList(wol.getProduct());
			// Lines are skipped only under route control. The skip applies to linen (merchandise
			// type 1) with the linen skip set, garments (type 2) with the garment skip set, or any
			// line when the AUJ custom module is inactive.
			if (fromRSC && ((wol.getProduct().getTypeOfMerchandise() == 1
					&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) ||
					wol.getProduct().getTypeOfMerchandise() == 2
					&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm
					|| !this.settingsAndModules.isModuleAUJCustom()))
				continue;
			// Reaching this line means at least one line will be invoiced, which ends the
			// pre-scan.
			createLines = true;
		}
		
		if (!createLines) {			
			custInvGen.writeWarningLOG("\t\tCustomer " + invoiceHeader.getCustomer() 
					+ ":  has no billing day. No SALES lines will be created!");
		}

		// Resets the progress bar for the main pass, which advances it once per line.
		custInvGen.setNoOfSubunitsBar(salesAndCreditNotesLines.size());		
		it = salesAndCreditNotesLines.iterator();
		// Emblem lines are collected and billed only when this setting equals 1.
		final int settingEmblemsOnSalesNote = this.settingsAndModules.getSettingEmblemsOnSalesNote();
		final boolean hasTradeSalesWearer = custInvGen.getSettingOrModule().hasModule(ABSModules.TRADESALESWEARER);
		TaxGroup taxGroup = null;

		// Each line is skipped or billed individually. Nothing is merged except emblems.
		while (it.hasNext()) {
			custInvGen.incrementProgressBar();
			wol = (WorkOrderLine) it.next();
			final WorkOrder workOrder = wol.getWorkOrder();
			salesDate = workOrder.getCompletionDate();
			this.invoiceEntities.getProductFromList(wol.getProduct());
			// Uses the same skip rule as the pre-scan. Skipped lines also do not register their
			// work order as processed.
			if (fromRSC && ((wol.getProduct().getTypeOfMerchandise() == 1
				&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) ||
					wol.getProduct().getTypeOfMerchandise() == 2
					&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm
					|| !this.settingsAndModules.isModuleAUJCustom())) continue;
			
			// Loads the size and finishing method through invoiceEntities, the latter in the
			// customer's language.
			this.invoiceEntities.getSizeDefinitionFromList(wol.getSizeDefinition());
			this.invoiceEntities.getFinishingMethodFromList(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
			supplMsg = "";
			// Origin 6 is a sales note: subtype 17, billed at the quantity filled. Origin 7 is a
			// credit note: subtype 18, billed at the negated quantity returned, e.g. 2 returned
			// gives −2. Any other origin keeps the quantity and subtype from the previous line.
			if (workOrder.getOrigin() == 6) {
				invoiceLineSubType = 17L;
				supplMsg = " SALES NOTE=";
				billQty = wol.getQuantityFilled();
			} else if (workOrder.getOrigin() == 7) {
				invoiceLineSubType = 18L;
				supplMsg = " CREDIT NOTE=";
				billQty = -(wol.getQuantityReturned());
			}
					
			// Writes the note header only when the work-order number differs from the previous
			// line's.
			if (prevWorkOrderNumber != workOrder.getWorkOrderNumber()) {
				custInvGen.writeDebugMessage(3, "PROCESS " + supplMsg + workOrder.getWorkOrderNumber() 
						+ ", Sales Date=" + salesDate);
			}
			
			ProductListPerCustomer plpc = null;
			// Failures in the description updates or the product-list lookup are only logged. plpc
			// then stays null, and the line is built without a custom code or description.
			try {
				this.invoiceLineUtilityBean.updateStrDescription(wol.getProduct(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
				this.invoiceLineUtilityBean.updateStrDescription(wol.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
				this.invoiceLineUtilityBean.updateStrDescription(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
				custInvGen.getInvoiceEntities().fillPGDescription(invoiceHeader.getCustomer(), wol.getProduct().getProductGroup());
				plpc = pdProductListPerCustomer.getProductListPerCustomer(
					invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), wol.getProduct().getID(), 
					wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
			// The tax group is looked up for each line's product. The value from the last line
			// also goes to the emblem lines.
			taxGroup = this.invoiceLineUtilityBean.getTaxGroup(custInvGen, this.invoiceEntities, 
						invoiceHeader.getCustomer(), 2, wol.getProduct().getID());
			HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) 
					invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
					
			// Records this line's work order so the next line's header check can compare against
			// it.
			prevWorkOrderNumber = (int) workOrder.getWorkOrderNumber();
			// Only sales notes get a net price. For example, 20.00 with a 15 discount gives 20.00
			// × 85 / 100 = 17.00, rounded to the invoice decimals. Credit notes keep the gross
			// sales price.
			double netSalesPrice = -999;
			if (workOrder.getOrigin() == 6 ) {
				netSalesPrice = ABSNumberUtils.round(wol.getSalesPrice() * ((100.0 - wol.getDiscount()) / 100.0), invoiceHeader.getCurrency().getInvoiceAmountDecimals());
			}
						
			// The logged price is the net price for sales notes and the gross sales price
			// otherwise, the same price the line is built with.
			custInvGen.writeDebugMessage(4, "Product=" + wol.getProduct().getCode() 
					+ ", SizeDef=" + wol.getSizeDefinition().getCode() 
					+ ", FinMeth=" + wol.getFinishingMethod().getCode()
					+ ", BilledQty=" + billQty 
					+ ", SalesPrice=" + (workOrder.getOrigin() == 6 ? netSalesPrice : wol.getSalesPrice()));
			
			// With the figures above, 3 filled at 17.00 gives 51.00. A credit note with −2 at
			// 20.00 gives −40.00.
			if (workOrder.getOrigin() == 6 ) {
				amount = billQty * netSalesPrice;
			} else {
				amount = billQty * wol.getSalesPrice();
			}
			
			// create invoice line
			wol.getFinishingMethod().setPriceFactor(1);

			// For the WMU company, the work-order number and remark replace the product-list
			// custom code and description on the line.
			boolean forCompanyWMU = settingsAndModules.isForCompanyWMU();
			// log products without a valid size definition
			if (this.systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM) && "*".equals(wol.getSizeDefinition().getCode())
					&& wol.getProduct().getTypeOfMerchandise() == 2) {
				// A garment whose size code is "*" is only logged under AUSCUSTOM. Its work order
				// is still recorded as processed.
				logProductWithNoValidSize(wol.getProduct(), wol.getSizeDefinition());
			} else {
				// The line is priced at the net price for sales notes and at the gross sales price
				// otherwise.
				double price = workOrder.getOrigin() == 6 ? netSalesPrice : wol.getSalesPrice();
				String customCodeFromPlpc = plpc != null ? plpc.getCustomCode() : null;
				String customDescFromPlpc = plpc != null ? plpc.getCustomDescription() : null;
				// The quantity is cast to int for both quantity arguments, so any fraction is
				// dropped. The line uses the work order's business unit.
				invLine = createProductInvoiceLineUS(
				invoiceHeader, wol.getProduct(), 
				wol.getSizeDefinition(), wol.getFinishingMethod(), 																								
				forCompanyWMU ? String.valueOf(workOrder.getWorkOrderNumber()) : customCodeFromPlpc, 
				forCompanyWMU ? workOrder.getRemark() : customDescFromPlpc, 
				0, 0,
				price, 
				0, (int) billQty, (int) billQty,
				0, extend, taxGroup,
				(List) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer())
					.get(Integer.valueOf(5)), custSpecChargeAmounts,
				0, false, workOrder.getBusinessUnit().getID(), plpc, false);
								
				// The line amount is the quantity × price product, rounded to the invoice
				// decimals.
				invLine.setAmount(ABSNumberUtils.round(amount, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					
				// add special charges
				if (invoiceLineUtilityBean == null) invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
				// Adds the customer's special charges for this line type to the line.
				invoiceLineUtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts,
						custInvGen.getSettingOrModule().isSettlementActive());
				// add special size group price
				setSpecialSizeGroupPrice(invLine, plpc, invoiceHeader, 4);
				// Takes the next number from the shared counter.
				invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
				
				// The subtype tells sales-note lines (17) apart from credit-note lines (18).
				invLine.setInvoiceLineSubType(invoiceLineSubType);
				// The line is added to the invoice only after its number and subtype are set.
				invoiceHeader.getInvoiceLines().add(invLine);
			}
			
			// Adds each work order only once, even when it has several lines.
			if (!salesAndCreditNotesInvoiced.contains(workOrder)) {
				salesAndCreditNotesInvoiced.add(workOrder);
			}
			// collect WOL Emblems per product, size and price if setting value is yes
			if (settingEmblemsOnSalesNote == 1 
					&& wol.getAllEmblems() != null && !wol.getAllEmblems().isEmpty()) { 
				// The emblem's own ID is part of the key only with the TRADESALESWEARER module and
				// a work order that has sales wearers. Otherwise the key uses -1, so emblems with
				// equal product, size and price merge across lines and notes.
				boolean canSetSalesWearer = hasTradeSalesWearer && workOrder.isSalesWearers();
				Iterator itEmblems = wol.getAllEmblems().iterator();
				while (itEmblems.hasNext()) {
					WorkOrderLineEmblem wole = (WorkOrderLineEmblem) itEmblems.next();
					long woleId = canSetSalesWearer ? wole.getID() : -1;
					// Emblems without a product or a size are left out of the grouping.
					if (wole.getProduct() != null && wole.getSizeDefinition() != null) {
						ProductSizePriceWole psp = 
							new ProductSizePriceWole(wole.getProduct().getID(), wole.getSizeDefinition().getID(), wole.getSalesPrice(), woleId);
						// The first emblem for a key creates its list. Later ones with an equal
						// key are appended.
						ArrayList wolEmblems = (ArrayList) wolEmblemsPerProductSizePriceHT.get(psp);
						if (wolEmblems == null) wolEmblems = new ArrayList();
						wolEmblems.add(wole);
						wolEmblemsPerProductSizePriceHT.put(psp, wolEmblems);
					}
				}
			}
		}
		
		// mark the invoiced sales and credit notes as processed
		this.invoiceEntities.getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().addAll(salesAndCreditNotesInvoiced);
		
		// generate invoice lines for WOL Emblems if setting value is yes
		if (settingEmblemsOnSalesNote == 1 
				&& !wolEmblemsPerProductSizePriceHT.isEmpty()) {
			// Emblem lines are built after all note lines. They get extend = true, along with the
			// tax group and subtype of the last line processed. The table is cleared afterwards.
			createSALESInvoiceLineForWOLEForUS(invoiceHeader, wolEmblemsPerProductSizePriceHT, extend, taxGroup, invoiceLineSubType);
			wolEmblemsPerProductSizePriceHT.clear();
		}
	}

	/**
	 * Generates invoice lines for WOL Emblems in US invoicing
	 *	
	 * @param invoiceHeader
	 * @param wolEmblemsPerProductSizePriceHT
	 * @throws ServerArchipelException
	 */
	private void createSALESInvoiceLineForWOLEForUS(InvoiceHeader invoiceHeader, Hashtable wolEmblemsPerProductSizePriceHT, 
			boolean extend, TaxGroup taxGroup, long invoiceLineSubType) throws ServerArchipelException {
		// Writes one invoice line per key in the emblem table. Keys come from the table's key set,
		// so the lines follow its iteration order and not the note order.
		InvoiceLineProduct invLine;
		
		custInvGen.writeDebugMessage(3, "create SALES Invoice Line For WOL Emblem ");	
		
		final HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) 
				invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
		// Special charges come from invoiceEntities for the whole invoice rather than from the
		// sales list the caller received.
		final List specialCharges = this.invoiceEntities.getSpecialCharges(custInvGen, invoiceHeader, null);
		final Iterator it = wolEmblemsPerProductSizePriceHT.keySet().iterator();
		while (it.hasNext()) {
			ProductSizePriceWole psp = (ProductSizePriceWole) it.next();
			double price = psp.getPrice();
			// Product and size objects are created from the key's IDs and then passed through the
			// invoiceEntities lookups and description updates.
			Product product = new Product(psp.getProductId());
			SizeDefinition size = new SizeDefinition(psp.getSizeDefinitionId());
			this.invoiceEntities.getProductFromList(product);
			this.invoiceEntities.getSizeDefinitionFromList(size);
			invoiceLineUtilityBean.updateStrDescription(product, invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
			invoiceLineUtilityBean.updateStrDescription(size, invoiceHeader.getCustomer().getLanguage(), invoiceEntities);

			// Fetches the emblems collected under this key.
			ArrayList wolEmblems = (ArrayList) wolEmblemsPerProductSizePriceHT.get(psp);

			int billQty = 0;
			double amount = 0.0;
			Iterator itEmblems = wolEmblems.iterator(); 
			while (itEmblems.hasNext()) {
				WorkOrderLineEmblem wole = (WorkOrderLineEmblem) itEmblems.next();
				// Sums the issued quantity of every emblem under the key. For example, three
				// emblems of 2 each at 1.50 give 6 × 1.50 = 9.00.
				billQty += wole.getQtyIssued();
			}
			
			amount = billQty * price ;
			// log products without a valid size definition
			if (this.systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM) && "*".equals(size.getCode())
					&& product.getTypeOfMerchandise() == 2) {
				// Under AUSCUSTOM, a garment whose size code is "*" is only logged here as well.
				logProductWithNoValidSize(product, size);				
			} else {
				// create invoice line
				invLine = createProductInvoiceLineUS(
						invoiceHeader, product, size, 
						null,  
						null, 
						null, 
						0, 0,
						price,
						0, billQty,billQty,
						0, extend, taxGroup, 
						(List) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(Integer.valueOf(5)),
						custSpecChargeAmounts, 
						0, 
						false, 
						session.getCurrentBusinessUnit().getID(),
						null, true);
				// Overwrites the line amount with the quantity × key price product, rounded to the
				// invoice decimals.
				invLine.setAmount(ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				// add special charges
				if (invoiceLineUtilityBean == null) invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
				invoiceLineUtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts,
						custInvGen.getSettingOrModule().isSettlementActive());
				// The line is numbered from the shared counter and gets the subtype handed over by
				// the caller.
				invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber()); 
				invLine.setInvoiceLineSubType(invoiceLineSubType);
				// add special size group price				
				ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
				dummyPlpc.setProduct(product);
				dummyPlpc.setSizeDefinition(size);
				dummyPlpc.setCustomer(invoiceHeader.getCustomer());				
				setSpecialSizeGroupPrice(invLine, dummyPlpc, invoiceHeader, 4);
				// The emblem line is added to the invoice after its size group price is set.
				invoiceHeader.getInvoiceLines().add(invLine);
			}
		}		
	}
}
