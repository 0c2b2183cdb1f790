/*
 * Adds budget protection invoice lines (line type 11) for one customer product entry to an invoice
 * header. doGenerateDirectLines checks the module settings and protection records, then splits by
 * merchandise type. Linen can get up to three lines: material maintenance (0), material loss (7)
 * and merchandise buyout (5). Their quantity is either summed from rent lines already on the
 * header or fetched through the rental-quantity lookup. Garment loops protection types 1 to 6 and
 * bills per wearer or per product inventory. Every line goes through createBudgetProtectionLine,
 * which prices it, attaches type 11 special charges, takes the next shared line number and appends
 * it to the header.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineBudgetProtection extends AbstractInvoiceLineGenerator_PLPCbased {
	/**
	 * Used only by the linen quantity lookup, for entries whose quantity is not summed from
	 * existing rent lines.
	 */
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	public InvoiceLineBudgetProtection() {
		// The 11 is the same invoice line type that doGenerateDirectLines checks and that keys the
		// special charges in createBudgetProtectionLine.
		super(11, 0);
	}

	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Customer customer = invoiceHeader.getCustomer();
		// All five conditions must hold, otherwise no budget protection line is made for this
		// entry on this invoice date; custSpecChargeAmounts is the inherited per-charge amount map
		// passed through to line creation.
		if (isInvoiceLineTypeDefined(11)
				&& settingsAndModules.isModuleBudgetProtection() && customer.getCustomerBudgetProtection() != null
				&& plpc.getPlpcBudgetProtection() != null && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
			createBudgetProtectionLines(customer, plpc, invoiceHeader, custSpecChargeAmounts);
		}
	}

	/**
	 * Any merchandise type other than 1 or 2 produces no lines.
	 */
	private void createBudgetProtectionLines(Customer customer, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, HashMap<SpecialCharge, Double> custSpecChargeAmounts)
			throws ServerArchipelException {
		// 1 = linen, 2 = garment
		if (plpc.getProduct().getTypeOfMerchandise() == 1) {
			createBudgetProtectionLinesForLinnen(customer, plpc, invoiceHeader, custSpecChargeAmounts);
		} else if (plpc.getProduct().getTypeOfMerchandise() == 2) {
			createBudgetProtectionLinesForGarment(customer, plpc, invoiceHeader, custSpecChargeAmounts);
		}
	}

	private void createBudgetProtectionLinesForLinnen(Customer customer, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, HashMap<SpecialCharge, Double> custSpecChargeAmounts)
			throws ServerArchipelException {
		
		// A specific percentage of -999 means the customer-wide maintenance percentage applies
		// (see getBudgetProtectionPrice); zero or any other negative value suppresses the line,
		// and billing method 1 never gets one.
		if (customer.getCustomerBudgetProtection().getMaterialMaintenancePercentage() > 0
				&& plpc.getBillingMethod() != 1
				&& (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999
						|| plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() > 0)) {
			
			int qtyToBeBilled = getQtyToBeBilledForLinenBudgetProtection(customer, plpc, invoiceHeader, 0);
			
			// Only a zero quantity is skipped; a negative quantity still produces a line.
			if (qtyToBeBilled != 0) {
				createBudgetProtectionLine(null, qtyToBeBilled ,customer, invoiceHeader, custSpecChargeAmounts, plpc, 0);
			}
		}

		// Material loss has no customer-level fallback: the price uses only the entry's specific
		// percentage, so that percentage must be positive.
		if (settingsAndModules.isModuleBudgetProtectionMLP() && customer.getCustomerBudgetProtection().getMaterialLossPercentage() > 0
				&& plpc.getBillingMethod() != 1
				&& (plpc.getPlpcBudgetProtection().getMlpSpecificPercentage() > 0)) {
			
			int qtyToBeBilled = getQtyToBeBilledForLinenBudgetProtection(customer, plpc, invoiceHeader, 7);
			
			if (qtyToBeBilled != 0) {
				createBudgetProtectionLine(null, qtyToBeBilled, customer, invoiceHeader, custSpecChargeAmounts, plpc, 7);
			}
		}
		
		// Unlike the other two, buyout does not look at the billing method, and its price comes
		// from the stored price lookup rather than from these percentages.
		if (settingsAndModules.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) 
				&& invoiceHeader.getCustomer().getCustomerExtraInfo() != null 
				&& invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge() 
				&& customer.getCustomerBudgetProtection().getMBYOPercentage() > 0 
				&& plpc.getPlpcBudgetProtection().getMBYOPercentage() > 0) {
			
			int qtyToBeBilled = getQtyToBeBilledForLinenBudgetProtection(customer, plpc, invoiceHeader, 5);
			
			if (qtyToBeBilled != 0) {
				createBudgetProtectionLine(null, qtyToBeBilled, customer, invoiceHeader, custSpecChargeAmounts, plpc, 5);
			}
		}
	}

	/**
	 * budgetProtectionType is 0, 5 or 7 here, matching the three linen cases above.
	 */
	private int getQtyToBeBilledForLinenBudgetProtection(Customer customer, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, int budgetProtectionType) throws ServerArchipelException {
		
		int qtyToBeBilled = 0;
		
		// For billing method 2, maintenance and loss follow what rent lines (type 1) for the same
		// entry already bill on this header. For example, rent lines of 10 and 5.5 sum to 15.5,
		// which the int cast truncates to 15. Buyout always uses the lookup below.
		if (plpc.getBillingMethod() == 2 && (budgetProtectionType == 0 || budgetProtectionType == 7)) {
			qtyToBeBilled = (int) invoiceHeader.getInvoiceLines().stream()
								.filter(ilp -> ilp instanceof InvoiceLineProduct)
								.filter(ilp -> ((InvoiceLineProduct) ilp).getInvoiceLineType().getType() == 1)
								.filter(ilp -> ((InvoiceLineProduct) ilp).getProductListPerCustomer() != null)
								.filter(ilp -> ((InvoiceLineProduct) ilp).getProductListPerCustomer().getID() == plpc.getID())
								.mapToDouble(ilp -> ((InvoiceLineProduct) ilp).getBilledQty()).sum();
			
		} else {
		
			DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
			
			dtoRentAmountPLPCCustomerInput.setCustomerID(customer.getID());
			dtoRentAmountPLPCCustomerInput.setProductID(plpc.getProduct().getID());
			dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(plpc.getSizeDefinition().getID());
			dtoRentAmountPLPCCustomerInput.setFinishingMethodID(plpc.getFinishingMethod().getID());
			dtoRentAmountPLPCCustomerInput.setDate(invoiceHeader.getInvoiceDate());
			dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1L);
			dtoRentAmountPLPCCustomerInput.setOrigin(-1);
			dtoRentAmountPLPCCustomerInput.setNoLoan(false);
			dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
			// Exactly one of these three flags is true for each of types 0, 5 and 7, so the lookup
			// computes the quantity for that protection kind alone.
			dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(budgetProtectionType == 0);
			dtoRentAmountPLPCCustomerInput.setCalculateMBYO(budgetProtectionType == 5);
			dtoRentAmountPLPCCustomerInput.setCalculateMaterialLoss(budgetProtectionType == 7);
	
			qtyToBeBilled = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
		}
		
		return qtyToBeBilled;
	}

	/**
	 * j encodes the protection kind as the checks map it: 1 maintenance, 2 setup, 3 loss, 4
	 * repair, 5 buyout, 6 emblem. Lines are created in j order, so maintenance comes before setup
	 * even though setup is tested first.
	 */
	public void createBudgetProtectionLinesForGarment(Customer customer, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, Map<SpecialCharge, Double> custSpecChargeAmounts)
			throws ServerArchipelException {

		for (int j = 1; j <= 6; j++) {
			if ((j == 2 && plpc.getPlpcBudgetProtection().isGarmentSetup())
					|| (j == 1 && plpc.getPlpcBudgetProtection().isGarmentMaintenance())
					|| (j == 3 && plpc.getPlpcBudgetProtection().isGarmentLoss())
					|| (j == 4 && plpc.getPlpcBudgetProtection().isGarmentRepair())
					|| (j == 5 && plpc.getPlpcBudgetProtection().getMBYOPercentage() > 0)
					|| (j == 6 && plpc.getPlpcBudgetProtection().isGarmentEmblem()
							&& settingsAndModules.isBpGarmentEmblemProtection())) {
				// Rent specifications 1, 2 and 3 bill each wearer's inventory separately; every
				// other value bills one combined quantity per product.
				if (customer.getGarmentRentSpecification() == 1
						|| customer.getGarmentRentSpecification() == 2
						|| customer.getGarmentRentSpecification() == 3) {
					createBudgetProtectionLinePerWearerProduct(customer, plpc, invoiceHeader, custSpecChargeAmounts, j);
				} else {
					createBudgetProtectionLinePerProduct(customer, plpc, invoiceHeader, custSpecChargeAmounts, j);
				}
			}
		}
	}

	private void createBudgetProtectionLinePerWearerProduct(Customer customer, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, Map<SpecialCharge, Double> custSpecChargeAmounts, int j)
			throws ServerArchipelException {
		// The boolean arguments tell the lookup whether the insurance method is 2, whether the
		// invoice type is 9 and whether replaced products are charged.
		Map<WearerInventory, Integer> inventoryPerWearers = pdWearerInventory.getWearerInventoryForBudgetProtection(
				customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
				plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), j,
				settingsAndModules.getInvoiceInsuranceMethod() == 2,
				invoiceHeader.getInvoiceType() == 9,
				settingsAndModules.isChargeReplacedProduct());
		for (Map.Entry<WearerInventory, Integer> entry : inventoryPerWearers.entrySet()) {
			WearerInventory wearerInv = entry.getKey();
			// A wearer gets a line only when their count is non-zero and a rent line with billed
			// quantity exists for that wearer on this invoice.
			if (inventoryPerWearers.get(wearerInv) != 0) {
				if (invoiceLineUtilityBean.existsRentLineWithBilledQty(plpc, invoiceHeader, wearerInv)) {
					createBudgetProtectionLine(wearerInv, inventoryPerWearers.get(wearerInv), customer, invoiceHeader,
							custSpecChargeAmounts, plpc, j);
				}
			}
		}
	}

	private void createBudgetProtectionLinePerProduct(Customer customer, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, Map<SpecialCharge, Double> custSpecChargeAmounts, int j)
			throws ServerArchipelException {
		int inventory = pdWearerInventory.getInventoryForCustomerProductSizeFM(customer.getID(),
				plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
				invoiceHeader.getInvoiceDate(), settingsAndModules.getInvoiceInsuranceMethod() == 2,
				true, j);
		// A zero inventory produces no line; a negative one is still billed.
		if (inventory != 0) {
			createBudgetProtectionLine(null, inventory, customer, invoiceHeader, custSpecChargeAmounts, plpc, j);
		}
	}

	protected void createBudgetProtectionLine(WearerInventory wearerInv, int invInCirc, Customer customer,
			InvoiceHeader invoiceHeader, Map<SpecialCharge, Double> custSpecChargeAmounts,
			ProductListPerCustomer plpc, int budgetProtectionType) throws ServerArchipelException {
		// The price may be the -999 marker when no rent price or stored price was found; it is
		// passed to line creation unchanged.
		Double price = getBudgetProtectionPrice(customer, invoiceHeader, plpc, budgetProtectionType);

		InfoForInsuranceLineDTO infoForInsuranceLine = invoiceLineUtilityBean.getInfoForInsurance(invoiceEntities,
				custInvGen, invoiceHeader.getCustomer().getLanguage(), budgetProtectionType, 0);
		int invLineSubType = infoForInsuranceLine.getInvLineSubType();
		custInvGen.writeDebugMessage(3, "Create invLineSubType " + invLineSubType + " line, qty =" + invInCirc);

		List<SpecialCharge> specialCharges = invoiceEntities.getInvLineTypeCustSpecCharges(customer)
				.get(11);
		Map<Integer, ArrayList<SpecialCharge>> custSpecialChargeRent = invoiceEntities
				.getInvLineTypeCustSpecCharges(customer);
		// The merge with PersistentObject.union only runs when the map and its type 11 entry are
		// both present.
		if (custSpecialChargeRent != null && custSpecialChargeRent
				.get(11) != null) {
			specialCharges = (List<SpecialCharge>) PersistentObject.union(specialCharges, custSpecialChargeRent
					.get(11));
		}
		// A negative quantity is billed as given while the delivered amount is clamped to zero,
		// e.g. -3 gives delivered 0.0 and billed -3.
		double deliveredAmount = (invInCirc < 0 ? 0.0d : invInCirc);
		InvoiceLineProduct invLineProduct = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(),
				plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
				plpc.getBillingMethod(), 0, price, 0.0, 0.0, deliveredAmount,
				invInCirc, true, taxGroup, specialCharges, custSpecChargeAmounts, 0.0, true, plpc.getProcessBU_ID(),
				plpc, false);
		// For per-wearer lines, the wearer's employment and the size definition from their
		// inventory replace the entry's size, and the size description is refreshed to match.
		if (wearerInv != null) {
			invLineProduct.setWearerEmployment(wearerInv.getWearerEmployment());
			// set invoiceline sizedefinition to sizedefinition from wearerinventory
			invLineProduct.setSizeDefinition(wearerInv.getSizeDefinition());
			invoiceLineUtilityBean.updateStrDescription(wearerInv.getSizeDefinition(),
					invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
		}
		// Line numbers come from a counter shared in invoiceEntities, so each added line takes the
		// next number in creation order.
		invLineProduct.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invLineProduct.setInvoiceLineSubType(invLineSubType);
		invoiceHeader.getInvoiceLines().add(invLineProduct);
	}

	public Double getBudgetProtectionPrice(Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			int budgetProtectionType) throws ServerArchipelException {
		// -999.0 is the "no price" marker returned whenever no price can be found.
		Double price = -999.0;
		if (budgetProtectionType == 0 || budgetProtectionType == 7) {
			double rentPrice;
			rentPrice = plpc.getCurrentPriceValue(2);
			// A missing rent price is returned straight away, before any percentage or rounding is
			// applied.
			if (rentPrice == -999) {
				return rentPrice;
			}

			if (budgetProtectionType == 0) {
				if (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage() == -999) {
					// Example: rent price 20.00 and a customer percentage of 5 give 20.00 × 5 /
					// 100 = 1.00, then rounded to the currency's decimals.
					price = rentPrice * (customer.getCustomerBudgetProtection().getMaterialMaintenancePercentage())
							/ 100.0;
				} else {
					price = rentPrice * (plpc.getPlpcBudgetProtection().getMmpSpecificPercentage()) / 100.0;
				}
			} else {
				price = rentPrice * (plpc.getPlpcBudgetProtection().getMlpSpecificPercentage())
						/ 100.0;
			}

			price = ABSNumberUtils.round(price, invoiceHeader.getCurrency().getDecimals());
		} else if (budgetProtectionType != 0 && budgetProtectionType != 7) {
			// Setup, repair, emblem, garment maintenance or loss, and buyout use a stored price
			// for the customer, product, size, protection type and invoice date; if none exists
			// the result is -999.0.
			GenericPrice gwp = pdPrices.findBudgetProtectionPrice(customer.getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), budgetProtectionType, invoiceHeader.getInvoiceDate());
			price = gwp == null ? -999.0 : gwp.getPrice();
		}
		return price;
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.BUDGET_PROTECTION.getName();
	}
}
