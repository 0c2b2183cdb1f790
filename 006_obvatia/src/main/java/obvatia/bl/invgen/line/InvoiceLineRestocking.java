/*
 * Builds restocking (emblem) fee invoice lines for one customer from its out-of-circulation
 * history records, as the generator for invoice line type 12. doGenerateDirectLines checks that
 * the line type is defined and that a restocking collection exists. createRestockingLines then
 * looks up the fee price valid at the invoice date and collects the budget-protected product list
 * entries. It groups the records either per wearer employment and process business unit, when
 * settlement is active, or per process business unit only. Only charge-status records are billed;
 * budget-protected ones count toward quantity but end up in a single not-charged line.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.customer.PDCustomerRestockingFeePrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested.
 */
@Service
@Scope("prototype")
public class InvoiceLineRestocking extends AbstractInvoiceLineGenerator {
	
	/**
	 * Source of the customer's restocking fee price; getActualPrice may return null, which
	 * createRestockingLines turns into the -999 marker.
	 */
	private PDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;
	
	InvoiceLineRestocking() {
		super(12, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {		
		// Nothing is generated unless invoice line type 12 is defined for this customer run.
		if(!custInvGen.isInvoiceLineTypeDefined(12)) return;
		
		// The collection comes back untyped and is cast to a list of out-of-circulation records;
		// null means there are no restocking records, so the method returns.
		ArrayList<OutOfCirculationHistory> restockingLines = 
				(ArrayList<OutOfCirculationHistory>) custInvGen.getInitialCollection(CustomerCollection.RESTOCKINGLINES);		
		if(restockingLines == null) return;

		custInvGen.writeDebugMessage(2, "CREATE RESTOCKING(EMBLEM) LINES ");

		// When the skip rule for direct handling charges holds, only a warning is logged and no
		// restocking lines are built.
		if(invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()){
			custInvGen.writeWarningLOG("\t\tCustomer " + String.valueOf(invoiceHeader.getCustomer()) + ":  has no linen billing day. No RESTOCKING(EMBLEM) lines will be created!");
		}else{
			// Passes the customer's special charges configured for line type 12 so they can be
			// attached to each generated line.
			createRestockingLines(invoiceHeader, restockingLines, (ArrayList)invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(12));
		}
	}
	
	private void createRestockingLines(InvoiceHeader invoiceHeader, List<OutOfCirculationHistory> restockingLines, ArrayList invLineTypeCustSpecCharges) throws ServerArchipelException {										
		custInvGen.writeDebugMessage(2, "Create restocking lines");
		
		// An empty list returns before the price lookup, so no not-charged line is written either.
		if(restockingLines == null || restockingLines.isEmpty()) return;
		
		IPOPrice poPrice = pdCustomerRestockingFeePrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
		// -999 marks a missing price; the amount calculation and the not-charged line both check
		// for it and use an amount of 0.
		double price = poPrice == null ? -999 : poPrice.getPrice();
		
		Customer customer = invoiceHeader.getCustomer();
		// Must be built before either branch runs, because both branches and the not-charged step
		// use it to decide which records budget protection makes free.
		List<ProductListPerCustomer> ochPlpcList = getPlpcListForBudgetProtection(restockingLines, customer);
		
		HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap<SpecialCharge, Double>)invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer());
		
		if(custInvGen.getSettingOrModule().isSettlementActive()){
			createRestockingLinesPerWearerEmploymentAndBU(invoiceHeader, restockingLines, price, ochPlpcList, invLineTypeCustSpecCharges, custSpecChargeAmounts);	
		}else{
			createRestockingLinesPerBU(invoiceHeader, restockingLines, price, ochPlpcList, invLineTypeCustSpecCharges, custSpecChargeAmounts);
		}
				
		// Uses the same price and entry list as the branch above, so the charged and not-charged
		// quantities together cover every charge-status record.
		createBudgetProtectionNotChargedRestockingInvoiceLines(invoiceHeader, ochPlpcList, restockingLines, price);
		
	}
	
	private void createRestockingLinesPerWearerEmploymentAndBU(InvoiceHeader invoiceHeader,
															   List<OutOfCirculationHistory> restockingLines,
															   double price,
															   List<ProductListPerCustomer> ochPlpcList,
															   ArrayList invLineTypeCustSpecCharges,
															   HashMap<SpecialCharge, Double> custSpecChargeAmounts)
			throws ServerArchipelException
	{
		String code = res.getString("RESTOCK");
		String description = res.getString("RESTOCK_DESCR");
		
		Map<WearerEmployment, Map<BusinessUnit, List<OutOfCirculationHistory>>> restockingPerWEAndBU = groupByWearerEmploymentAndBU(restockingLines);
		
		// HashMap iteration order is unspecified, so the order in which groups receive line
		// numbers is not fixed.
		for(Map.Entry<WearerEmployment, Map<BusinessUnit, List<OutOfCirculationHistory>>> ochPerWE : restockingPerWEAndBU.entrySet()){

			WearerEmployment we = ochPerWE.getKey();
			// The null key collects records without a wearer employment; related info is loaded
			// only for a real one, and the debug line also needs a wearer.
			if ( we != null ){
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(we);
			}

			if ( we != null && we.getWearer() != null ){
				custInvGen.writeDebugMessage(3, "Wearer " +  we.getWearer().getWearerNumber() + ": " + we.getWearer().getFullName());
			}
			
			for(Map.Entry<BusinessUnit, List<OutOfCirculationHistory>> ochPerBU : ochPerWE.getValue().entrySet()){
				ochPerBU.getValue().forEach(och -> custInvGen.writeDebugMessage(3, "Price=" + price + ", QTY=" + och.getQuantity() + ", STATUS=" + och.getStatus()));
				
				// billQty includes budget-protected quantities, so a line can carry more quantity
				// than it charges: quantities 3 and 4 with the 4 covered give billQty 7 but an
				// amount of price times 3.
				int billQty = calculateBilledQuantity(ochPerBU.getValue());
				if(billQty > 0){
					InvoiceLine invLine = createProductInvoiceLineDummyPLPC(invoiceHeader, we,
							code, description, 0, price, 0, 0,
							billQty, 0, true, 
							null, invLineTypeCustSpecCharges, custSpecChargeAmounts, 0, ochPerBU.getKey().getID(),
							false);
					
					// Replaces the amount given to the factory with the sum of charged records;
					// this call also writes each record's own amount.
					invLine.setAmount(calculateRestockingFeeAmountAndUpdateRestockingLines(ochPerBU.getValue(), price, invoiceHeader.getCurrency(), ochPlpcList));
					invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
					invLine.setInvoiceLineSubType(12L);
					
					// A zero amount, from a missing price or from every record being
					// budget-protected, keeps the line off the invoice and skips its special
					// charges; the line number has already been consumed.
					if(invLine.getAmount() == 0) continue;
					
					invoiceHeader.getInvoiceLines().add(invLine);
					invoiceLineUtilityBean.addSpecialChargesToInvLine(invLine, invLineTypeCustSpecCharges, custSpecChargeAmounts, custInvGen.getSettingOrModule().isSettlementActive());
				}
			}
		}
	}
	
	
	private void createRestockingLinesPerBU(InvoiceHeader invoiceHeader,
											List<OutOfCirculationHistory> restockingLines,
											double price,
											List<ProductListPerCustomer> ochPlpcList,
											ArrayList invLineTypeCustSpecCharges,
											HashMap<SpecialCharge, Double> custSpecChargeAmounts
	) throws ServerArchipelException {
		String code = res.getString("RESTOCK");
		String description = res.getString("RESTOCK_DESCR");
		
		// Collectors.groupingBy throws on a null key, so every record here needs a process
		// business unit; wearer employment plays no part in this branch.
		Map<BusinessUnit, List<OutOfCirculationHistory>> restockingPerBuList = restockingLines.stream().collect(Collectors.groupingBy(OutOfCirculationHistory::getProcessBusinessUnit));		
		for(Map.Entry<BusinessUnit, List<OutOfCirculationHistory>> ochPerBU : restockingPerBuList.entrySet()){
			ochPerBU.getValue().forEach(och -> custInvGen.writeDebugMessage(3, "Price=" + price + ", QTY=" + och.getQuantity() + ", STATUS=" + och.getStatus()));
			
			int billQty = calculateBilledQuantity(ochPerBU.getValue());
			if(billQty > 0){
				// The amount is computed before the line is created, and the billed quantity is
				// set on the line afterwards.
				double amount = calculateRestockingFeeAmountAndUpdateRestockingLines(ochPerBU.getValue(), price, invoiceHeader.getCurrency(), ochPlpcList);
				InvoiceLine invLine = createVariousInvoiceLine(invoiceHeader, code, description, amount, 0, true, 
									null, null, null, price, 
									invLineTypeCustSpecCharges, custSpecChargeAmounts, ochPerBU.getKey().getID(), 0, 0);
				invLine.setBilledQty(billQty);
				invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
				invLine.setInvoiceLineSubType(12L);
			}
		}
	}
	
	protected List<ProductListPerCustomer> getPlpcListForBudgetProtection(List<OutOfCirculationHistory> restockingLines, Customer customer) throws ServerArchipelException {
		
		List<ProductListPerCustomer> ochPlpcList = new ArrayList<>();
		// An empty list makes isAmountCharged find no entry and treat every record as charged.
		if(!settingsAndModules.isModuleBudgetProtection() || 
				customer.getCustomerBudgetProtection() == null || !customer.getCustomerBudgetProtection().isGarmentSetup()){
			
			return ochPlpcList;
		}
		
		for(OutOfCirculationHistory och : restockingLines){
			if(och.getStatus() != OutOfCirculationHistory.STATUS_CHARGE) continue;
			
			if(och.getDistributionPoint() == null ||
					och.getDistributionPoint().getDistribPointBgProtection() == null ||
					!och.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup()){
				continue;//need only the distribution points that have budget protection and garment setup checked.
			}
			
			boolean plpcExists = false;
			
			// Only one lookup is made per product and size ID pair, even when many records share
			// the same garment.
			for(ProductListPerCustomer plpc : ochPlpcList){
				if(plpc.getProduct().getID() == och.getProduct().getID() && plpc.getSizeDefinition().getID() == och.getSizeDefinition().getID()){
					plpcExists = true;
					break;
				}
			}
			
			if(plpcExists) continue;
								
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), och.getProduct().getID(), och.getSizeDefinition().getID(), -1);
			
			// The contains check stops an entry from being added twice when the lookup returns one
			// already in the list.
			if(plpc != null && !ochPlpcList.contains(plpc)){ 
				ochPlpcList.add(plpc);
			}
		}
		return ochPlpcList;
	}
	
	private boolean isAmountCharged(List<ProductListPerCustomer> ochPlpcList, OutOfCirculationHistory och){
		// An exact match on product and size IDs is tried first.
		ProductListPerCustomer currentPlpc = ochPlpcList.stream()
			.filter(plpc -> plpc.getProduct().getID() == och.getProduct().getID() && plpc.getSizeDefinition().getID() == och.getSizeDefinition().getID())
			.findFirst()
			.orElse(null);

		// Fall back to a plpc of the same product defined for all sizes ("*")
		if ( currentPlpc == null ){
			currentPlpc = ochPlpcList.stream()
					.filter(plpc -> plpc.getProduct().getID() == och.getProduct().getID() && ("*").equals(plpc.getSizeDefinition().getCode()))
					.findFirst()
					.orElse(null);
		}

		// A record is charged unless a matching entry exists whose budget protection has garment
		// setup; no entry or no protection means it is charged.
		return currentPlpc == null || currentPlpc.getPlpcBudgetProtection() == null || !currentPlpc.getPlpcBudgetProtection().isGarmentSetup();
	}
	
	private double calculateRestockingFeeAmountAndUpdateRestockingLines(List<OutOfCirculationHistory> restockingLines, double price, Currency currency, List<ProductListPerCustomer> ochPlpcList){
		// With the -999 marker nothing is priced, and the records' own amounts are left unchanged.
		if(price == -999) return 0;

		double totalAmount = 0;
		for(OutOfCirculationHistory och : restockingLines){
			if(och.getStatus() != OutOfCirculationHistory.STATUS_CHARGE) continue;
			
			if(!isAmountCharged(ochPlpcList, och)) continue;
					
			// Each record's amount is rounded to the currency's invoice decimals before totalling:
			// price 2.5 with quantities 3 and 4 at 2 decimals gives 7.5 and 10.0, total 17.5.
			double amount = ABSNumberUtils.round(price * och.getQuantity(), currency.getInvoiceAmountDecimals());
			och.setAmount(amount);
			totalAmount += amount;
		}
		// Rounding the sum again removes floating-point drift from adding already rounded values.
		return ABSNumberUtils.round(totalAmount, currency.getInvoiceAmountDecimals());
	}
	
	private static int calculateBilledQuantity(List<OutOfCirculationHistory> restockingLines){
		// Only lines with status 0 are billed
		return restockingLines.stream()
							  .filter(och -> och.getStatus() == OutOfCirculationHistory.STATUS_CHARGE)
							  .mapToInt(och -> och.getQuantity())
							  .sum();
	}

	private void createBudgetProtectionNotChargedRestockingInvoiceLines(InvoiceHeader invoiceHeader,
			List<ProductListPerCustomer> ochPlpcList, List<OutOfCirculationHistory> restockingLines, double price)
			throws ServerArchipelException {
		// Counts charge-status records that budget protection covers; with an empty entry list
		// isAmountCharged is always true, so this is 0.
		int notChargedQty = restockingLines.stream()
				.filter(och -> och.getStatus() == OutOfCirculationHistory.STATUS_CHARGE && !isAmountCharged(ochPlpcList, och))
				.mapToInt(och -> och.getQuantity())
				.sum();

		if (notChargedQty == 0) {
			return;
		}

		DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
		// An empty product entry is used because the quantity spans all products; the amount is
		// price times quantity, e.g. 2.5 × 4 = 10.0, or 0 when the price is missing.
		notChargedInvoiceLineInput.setPlpc(new ProductListPerCustomer())
								  .setBillQuantity(notChargedQty)
								  .setInvoiceHeader(invoiceHeader)
								  .setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(12).getID())
								  .setInvoiceLineSubType(12L)
								  .setPrice(price)
								  .setAmount(ABSNumberUtils.round((price == -999 ? 0 : price * notChargedQty), invoiceHeader.getCurrency().getInvoiceAmountDecimals()))
								  .setNoChargeReason(3);

		// Each call adds at most one not-charged line, to the processed not-charged collection
		// rather than to the header's invoice lines.
		invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()
					   .add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));	
	}

	private static Map<WearerEmployment, Map<BusinessUnit, List<OutOfCirculationHistory>>> groupByWearerEmploymentAndBU(List<OutOfCirculationHistory> restockingLines){
		// We are going to group by wearer employment and business unit
		// map structure: wearerEmployment -> bu -> list(och)

		Map<WearerEmployment, Map<BusinessUnit, List<OutOfCirculationHistory>>> outputMap = new HashMap<>();

		// HashMap accepts null keys, so records without a wearer employment or business unit are
		// grouped under null instead of failing.
		for (OutOfCirculationHistory och : restockingLines){
			WearerEmployment we = och.getWearerEmployment();
			BusinessUnit processingBU = och.getProcessBusinessUnit();

			Map<BusinessUnit, List<OutOfCirculationHistory>> weLines = outputMap.computeIfAbsent(we, key -> new HashMap<>());
			List<OutOfCirculationHistory> weBULines = weLines.computeIfAbsent(processingBU, key -> new ArrayList<>());
			weBULines.add(och);
		}

		return outputMap;
	}
}
