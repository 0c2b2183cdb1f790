/*
 * Turns the customer's repair records into invoice lines for invoice line type 6, either as direct
 * lines (doGenerateDirectLines) or as periodical summary lines (doGeneratePeriodicalLines). Both
 * paths read the REPAIRLINES collection and price each record from the customer's active repair
 * price lists as quantity × (unit price + price per minute × minutes). Both set status 3 on
 * records the customer settings do not charge. The direct path merges adjacent records that share
 * a business unit, employment, product, size, finishing method and category into one product line,
 * or into a not-charged line for image care or budget protection. The periodical path buckets
 * records by a subtype key and builds one line per bucket, or one per cost center, plus
 * not-charged lines per wearer employment; prices, amounts and statuses are written back onto the
 * RepairHistory objects.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.DTONotChargedPeriodicalInvoiceLine;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container hand out a new instance per request, so the per-run
 * state kept in this object and its base class is not shared between invoice runs.
 */
@Service
@Scope("prototype")
public class InvoiceLineRepair extends AbstractInvoiceLineGenerator {
	/**
	 * Used only by createRepairLine to load the related details of a wearer employment before the
	 * line is built.
	 */
	private PDWearerEmployment pdWearerEmployment;

	/**
	 * Package-private; passes 6, the invoice line type this class checks, prices and labels its
	 * lines with, and 0 to the base generator.
	 */
	InvoiceLineRepair() {
		super(6, 0);
	}

	/**
	 * Entry point for direct invoicing; does nothing unless line type 6 is defined for the
	 * customer and a repair collection exists.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader header) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(6)) { // repairs are defined
			return;
		}

		// The collection is cast to ArrayList, so the supplier must hand back an ArrayList or
		// null; any other List type fails with a ClassCastException.
		ArrayList<RepairHistory> repairLines = (ArrayList<RepairHistory>) custInvGen
				.getInitialCollection(CustomerCollection.REPAIRLINES);
		if (repairLines == null) {
			return;
		}

		// Check if any REPAIR line must be created
		if (invoiceEntities.isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			// When the shared skip flag is set, no repair record is priced or marked at all; only
			// this warning is logged.
			custInvGen.writeWarningLOG("\t\tCustomer " + header.getCustomer()
					+ ":  has no linen billing day. No REPAIR lines will be created!");
		} else {
			createRepairInvoiceLines(header, repairLines);
		}
	}

	/**
	 * Uses control-break grouping: records are walked in collection order and an invoice line is
	 * flushed whenever rhTypeChanged reports a new combination. Equal combinations must therefore
	 * be adjacent. For example, the sequence A, B, A yields three lines instead of two.
	 */
	private void createRepairInvoiceLines(InvoiceHeader header, ArrayList repairLines)
			throws ServerArchipelException {
		custInvGen.writeDebugMessage(2, "Create REPAIR lines");
		// Returning here also avoids the get(0) below, which needs at least one record.
		if (repairLines == null || repairLines.isEmpty()) {
			return; // for null-pointer exception prevention
		}

		// The Repair Price Lists and special charges must exist for all cases
		List<PriceListPerCustomer> repairPriceLists = pdPrices.getAllActivePriceLists(header.getCustomer(),
				6, header.getInvoiceDate(), PriceListPerCustomer.class);
		// Special charges are looked up per line type, keyed by the invoiceLineType field of the
		// base class, and passed unchanged to every line this call creates.
		ArrayList specialCharges = (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(header.getCustomer())
				.get(invoiceLineType);

		// State variables
		GenericRepairPrice currentPrice;
		// The first record seeds the comparison state, so it never counts as a change. Its values
		// become the key of the first group.
		RepairHistory rh1 = (RepairHistory) repairLines.get(0);
		long lastBUId = rh1.getBusinessUnit().getID();
		WearerEmployment lastWEmp = rh1.getWearerEmployment();
		// The record's distribution point is copied onto the employment object so that
		// createRepairLine can later read its budget protection flag from the employment.
		if (rh1.getDistributionPoint() != null && lastWEmp != null)
			lastWEmp.setDistributionPoint(rh1.getDistributionPoint());
		Product lastProduct = rh1.getUniqueItem() != null ? rh1.getUniqueItem().getProduct() : null;
		SizeDefinition lastSize = rh1.getUniqueItem() != null ? rh1.getUniqueItem().getSizeDefinition() : null;
		FinishingMethod lastFM = rh1.getUniqueItem() != null ? rh1.getUniqueItem().getFinishingMethod() : null;
		int lastRepairTypeCategory = rh1.getRepairType().getCategory();
		int billQty = 0; // sum of quantities for REPAIR line
		double amount = 0d;
		ArrayList lastRHs = new ArrayList();

		// The customer's special charge amounts are fetched once and shared by every line of this
		// run.
		HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap) invoiceEntities
				.getCustSpecChargeAmounts(header.getCustomer());

		// This map is used in order to controll that the invoice price audit is not
		// saved for same object duplicates
		HashMap<RepairHistory, RepairHistory> distinctRepairTypes = new HashMap<>();

		// The subtype count bounds the loop below. With variable services the split only ever
		// produces keys 0 to 5, so for subtypes 6 to 10 the lookup returns null and they are
		// skipped.
		int subtypes = 1;
		HashMap<String, List<RepairHistory>> repairLinesPerSubtypes = new HashMap<String, List<RepairHistory>>();

		if (settingsAndModules.isModuleVariableServices()) {
			subtypes = 11;
			splitRepairLinesPerSubtypes(repairLines, repairLinesPerSubtypes);
		} else {
			// With no variable services everything is of the same type
			subtypes = 1;
			// Without variable services, the whole collection goes under key "0", so all lines get
			// subtype 0.
			repairLinesPerSubtypes.put(String.valueOf(0), repairLines);
		}

		// The comparison state (last business unit, product and so on) is not reset between
		// subtypes. The first record of a new subtype is compared with the last record of the
		// previous one, and the running totals are only reset after a flush.
		for (int i = 0; i < subtypes; i++) {
			List<RepairHistory> repairLinesPerSubType = repairLinesPerSubtypes.get(String.valueOf(i));
			if (repairLinesPerSubType == null || repairLinesPerSubType.isEmpty()) {// for no values exists
				continue;
			}

			for (RepairHistory rh : repairLinesPerSubType) {
				// Logs each record's employment, product, size and finishing method IDs, with 0
				// shown for a missing object.
				custInvGen.writeDebugMessage(5,
						"wemp=" + (rh.getWearerEmployment() == null ? 0 : rh.getWearerEmployment().getID())
								+ ", product="
								+ (rh.getUniqueItem() == null || rh.getUniqueItem().getProduct() == null ? 0
										: rh.getUniqueItem().getProduct().getID())
								+ ", size=" + (rh.getUniqueItem() == null || rh.getUniqueItem().getSizeDefinition() == null ? 0
										:rh.getUniqueItem().getSizeDefinition().getID()
										)
								+ ", finMeth=" + (rh.getUniqueItem() == null || rh.getUniqueItem().getFinishingMethod() == null ? 0
										: rh.getUniqueItem().getFinishingMethod().getID())
								+ ", status=" + rh.getStatus());

				// On a change, the totals gathered so far belong to the previous group and are
				// flushed before the state is switched to the current record.
				if (rhTypeChanged(rh, lastBUId, lastWEmp, lastProduct, lastSize, lastFM, lastRepairTypeCategory)) {
					// add invoice line to invoice, if lines must be created
					if (billQty > 0) {
						// Before the new line is created, mark if it was created or not.
						int prevLastLineNumber = invoiceEntities.getLastLineNumber();
						// createRepairLine adds a line only on its normal path. When the line is
						// skipped for the billing day, or diverted to a not-charged line, the
						// counter stays the same and the gathered records are marked with status
						// 3.
						createRepairLine(header, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount,
								specialCharges, custSpecChargeAmounts, i, lastBUId, lastRepairTypeCategory);
						if (prevLastLineNumber == invoiceEntities.getLastLineNumber()) // means the line was skipped
							setStatusForLastRHLines(lastRHs, 3);
					}

					// Only the key fields are switched here; the current record's own quantity and
					// amount are added further down in the same iteration.
					lastBUId = rh.getBusinessUnit().getID();
					lastWEmp = rh.getWearerEmployment();
					if (rh.getDistributionPoint() != null && lastWEmp != null)
						lastWEmp.setDistributionPoint(rh.getDistributionPoint());
					lastProduct = rh.getUniqueItem() == null ? null : rh.getUniqueItem().getProduct();
					lastSize = rh.getUniqueItem() == null ? null : rh.getUniqueItem().getSizeDefinition();
					lastFM = rh.getUniqueItem() == null ? null : rh.getUniqueItem().getFinishingMethod();
					lastRepairTypeCategory = rh.getRepairType().getCategory();
					billQty = 0;
					amount = 0d;
					lastRHs.clear();
				}

				// find the price, valid for invoice end date
				currentPrice = pdPrices.findRepairPrice(repairPriceLists, rh.getRepairType(), header.getCustomer(),
						header.getEndDate());

				// -999 in the per-minute and unit price fields marks a record for which no price
				// was found. Its amount is forced to 0, so the marker never enters a total.
				rh.setPricePerMinute(currentPrice == null ? -999 : currentPrice.getPricePerMinute());
				rh.setUnitPrice(currentPrice == null ? -999 : currentPrice.getPrice());
				// Example: quantity 2, unit price 5.00, 0.50 per minute and 10 minutes gives 2 ×
				// (5.00 + 0.50 × 10) = 20.00, rounded to the currency's invoice decimals.
				rh.setAmount(currentPrice == null ? 0
						: ABSNumberUtils.round(
								// +----quantity for this repair
								// +----(price/unit for this repair + (price/min for this repair) * number of
								// minutes for this repair).
								rh.getQuantity() * (rh.getUnitPrice() + rh.getPricePerMinute() * rh.getMinutes()),
								header.getCurrency().getInvoiceAmountDecimals()));

				custInvGen.writeDebugMessage(3, "PRICE PER MINUTE=" + rh.getPricePerMinute() + ", PER UNIT="
						+ rh.getUnitPrice() + ", MINUTES=" + rh.getMinutes());

				// A still charged repair is marked as not charged when the customer
				// settings do not allow charging it.
				if (rh.getStatus() == 0) {
					// Category 1 repairs are charged only when the matching customer switch is 2:
					// getChargeRepairCog for customer-owned items and getChargeRepairs otherwise.
					// Every other category depends on getVariableServices, whether or not the
					// variable services module is on.
					if (rh.getRepairType().getCategory() == 1) {
						if (rh.getUniqueItem() != null && rh.getUniqueItem().isCustomerOwned()) {
							// Here ownership is taken only from the unique item. A record without
							// a unique item always falls under getChargeRepairs, even if the
							// record itself is flagged as customer owned.
							if (header.getCustomer().getChargeRepairCog() != 2)
								rh.setStatus(3);
						} else if (header.getCustomer().getChargeRepairs() != 2)
							rh.setStatus(3);
					} else if (header.getCustomer().getVariableServices() != 2)
						rh.setStatus(3);
				}

				// Only records still at status 0 add to the totals. Records marked 3 above still
				// count toward grouping and the price audit.
				if (rh.getStatus() == 0) { // add repair line
					amount += rh.getAmount();
					billQty += rh.getQuantity();
					lastRHs.add(rh);
				}

				// Create invoice audit price info for repairs. This method will
				// be called, only once per repair type
				if (!distinctRepairTypes.containsKey(rh)) {
					// The key is the record itself, so how often audit information is written
					// depends on RepairHistory's equals and hashCode. The price passed may be null
					// when no price was found.
					distinctRepairTypes.put(rh, rh);
					createInvoicePriceAuditInfoRepair(header, rh.getRepairType(), currentPrice);
				}
			}

			// add invoice line to invoice, if lines must be created
			if (billQty > 0) {
				// Before the new line is created, mark if it was created or not.
				int prevlastLineNumber = invoiceEntities.getLastLineNumber();
				// Flushes the last open group of the subtype, because the loop above only flushes
				// when the next record differs.
				createRepairLine(header, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount, specialCharges,
						custSpecChargeAmounts, i, lastBUId, lastRepairTypeCategory);
				if (prevlastLineNumber == invoiceEntities.getLastLineNumber()) // means the line was skipped
					setStatusForLastRHLines(lastRHs, 3);
				// Without variable services there is only one subtype, so the totals are not reset
				// and the loop ends right after this flush.
				if (settingsAndModules.isModuleVariableServices()) {
					billQty = 0;
					amount = 0d;
					lastRHs.clear();
				}
			}
		}
	}

	/**
	 * @param header
	 *            - the current invoice header
	 * @param wemp
	 *            - the one and only one {@code WearerEmployment} for this invoice
	 *            line
	 * @param billQty
	 *            - quantity of repairs
	 * @param amount
	 *            - all repairs amount
	 * @param specialCharges
	 *            - array containing currently valid {@code SpecialCharge} objects
	 *            only (valid for the date that the invoice is created)
	 * @param custSpecChargeAmounts
	 *            the {@code HashMap} that contains current customer special charges
	 *            amount, for the key {@code SpecialCharge}
	 * @throws ServerArchipelException
	 */
	public void createRepairLine(InvoiceHeader header, WearerEmployment wemp, Product product, SizeDefinition sizeDef,
			FinishingMethod finMeth, int billQty, double amount, ArrayList specialCharges,
			HashMap<SpecialCharge, Double> custSpecChargeAmounts, int invoiceLineSubtype, long processBU_ID,
			int lastRepairTypeCategory) throws ServerArchipelException {
		// wemp may be null if we are dealing with products that are not attached to
		// specific wearer employments
		boolean dpBPHasGarmentRepair = false;
		// wemp may be null. The garment-repair flag of the distribution point is read first, from
		// the point that createRepairInvoiceLines set on the employment.
		if (wemp != null) {
			if (wemp.getDistributionPoint() != null)
				dpBPHasGarmentRepair = wemp.getDistributionPoint().getDistribPointBgProtection().isGarmentRepair();

			try {
				// If loading fails for any reason, a Wearer is rebuilt from the employment link
				// with only its number and full name. The line can then still show who the repair
				// belongs to.
				pdWearerEmployment.loadRelatedInfo(wemp);
			} catch (Exception e) {
				// possibly it's a deleted wemp
				WearerEmploymentLink wempL = new WearerEmploymentLink(wemp.getID());
				pdWearerEmploymentLink.loadInfo(wempL);
				wemp.setWearer(new Wearer());
				wemp.getWearer().setWearerNumber(wempL.getWearerNumber());
				wemp.getWearer().setFullName(wempL.getWearerName());
			}
		}

		Customer customer = header.getCustomer();

		// Create string description for product, size and finmeth
		if (product != null) {
			// Each of product, size and finishing method is first resolved through the cached
			// lists of invoiceEntities and then given its text in the customer's language.
			invoiceEntities.getProductFromList(product);
			invoiceLineUtilityBean.updateStrDescription(product, customer.getLanguage(), invoiceEntities);
		}

		if (sizeDef != null) {
			invoiceEntities.getSizeDefinitionFromList(sizeDef);
			invoiceLineUtilityBean.updateStrDescription(sizeDef, customer.getLanguage(), invoiceEntities);
		}

		if (finMeth != null) {
			invoiceEntities.getFinishingMethodFromList(finMeth, customer.getLanguage());
			invoiceLineUtilityBean.updateStrDescription(finMeth, customer.getLanguage(), invoiceEntities);
			// The price factor is forced to 1 for repair lines, whatever the finishing method's
			// stored factor was.
			finMeth.setPriceFactor(1);
		}

		// get ProductListPerCustomer, validate date (if on customer base)
		ProductListPerCustomer plpc = null;
		// A product list entry is looked up only when product, size and finishing method are all
		// known. Otherwise plpc stays null and the later checks fall back to customer-level
		// settings.
		if (product != null && sizeDef != null && finMeth != null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(header.getInvoiceDate(), customer.getID(),
					product.getID(), sizeDef.getID(), finMeth.getID());

		// Check for billing day
		if (calculateSkipRepairLinesAccordingToDirectInvHandlingCharges(header, product, sizeDef, customer, plpc))
			return;

		// The amount is rounded once here and used both for the not-charged lines and as the
		// amount of the normal line.
		double roundedAmount = ABSNumberUtils.round(amount, header.getCurrency().getInvoiceAmountDecimals());

		// Image care applies only when the module is on, the product list entry has one of the
		// image care values 1, 3, 5 or 7, and the repair category is not 3. The line then goes out
		// with no-charge reason 2 and nothing is added to the header.
		if (this.settingsAndModules.isModuleImageCare() && calculatePLPCHasImageCareForRepair(plpc)
				&& lastRepairTypeCategory != 3) {
			createNotChargedInvoiceLineForRepair(wemp, billQty, roundedAmount, invoiceLineSubtype, plpc, sizeDef);
			return;
		}

		// Budget protection needs four flags at once: the module, the customer's garment repair
		// flag, the product list entry's garment repair flag, and the distribution point's flag
		// read at the top. A missing plpc or distribution point disables it.
		if (this.settingsAndModules.isModuleBudgetProtection() && customer.getCustomerBudgetProtection() != null
				&& customer.getCustomerBudgetProtection().isGarmentRepair()
				&& (plpc != null && plpc.getPlpcBudgetProtection() != null
						&& plpc.getPlpcBudgetProtection().isGarmentRepair())
				&& dpBPHasGarmentRepair) {
			createNotChargedInvoiceLineForRepairBP(wemp, billQty, roundedAmount, invoiceLineSubtype, plpc, sizeDef);
			return;
		}

		// retrieve Tax Group for product (only if it exists for current customer)
		TaxGroup taxGroup = product == null ? null
				: invoiceLineUtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2,
						product.getID());

		// Logs the unrounded amount, while the line itself gets the rounded value.
		custInvGen.writeDebugMessage(4, "Create line billQty=" + billQty + ", amount=" + amount);

		// create an InvoiceLineProduct
		InvoiceLineProduct ilp = createProductInvoiceLineUS(header, product, sizeDef, finMeth,
				plpc == null ? null : plpc.getCustomCode(), plpc == null ? null : plpc.getCustomDescription(),
				plpc == null ? 0 : plpc.getBillingMethod(), 0, 0.0, 0.0, 0.0, billQty, 0, true,
				taxGroup,
				PersistentObject.union(specialCharges,
						(List) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(Integer.valueOf(6))),
				custSpecChargeAmounts, 0.0, false, processBU_ID, plpc, true);

		// The employment and the rounded amount are set after creation and replace what the line
		// was built with.
		ilp.setWearerEmployment(wemp);
		ilp.setAmount(roundedAmount);

		if (invoiceLineUtilityBean == null)
			invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);

		// Special charges are attached with the settlement flag of the current settings.
		invoiceLineUtilityBean.addSpecialChargesToInvLine(ilp, specialCharges, custSpecChargeAmounts,
				custInvGen.getSettingOrModule().isSettlementActive());

		// Set the InvoiceLine's unique number
		ilp.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());

		// The line number comes from the shared counter, and taking it moves the counter on. The
		// callers compare this counter before and after the call to detect a skipped line.
		ilp.setInvoiceLineSubType(invoiceLineSubtype);

		header.getInvoiceLines().add(ilp);

		// Create extra info invoice line for audit (to display per wearer on the
		// additional information in the invoice)
		setInvoiceLineExtraInfoPriceInformation(ilp, 1, -1L);
	}

	/**
	 * Returns true only for the four image care values listed. Any other value, or a null plpc,
	 * counts as no image care.
	 */
	private boolean calculatePLPCHasImageCareForRepair(ProductListPerCustomer plpc) {
		if (plpc != null) {
			return plpc.getImageCare() == 1
					|| plpc.getImageCare() == 3
					|| plpc.getImageCare() == 5
					|| plpc.getImageCare() == 7;
		} else {
			return false;
		}
	}

	/**
	 * Records repairs covered by image care as a not-charged line with no-charge reason 2 and
	 * price 0.0, keeping the quantity and amount so the uncharged value is still recorded.
	 */
	public void createNotChargedInvoiceLineForRepair(WearerEmployment wemp, int billQty, double amount,
			int invoiceLineSubtype, ProductListPerCustomer plpc, SizeDefinition sizeDefinition)
			throws ServerArchipelException {
		DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
		// A placeholder inventory holds only the employment ID and size ID, with -1 used for a
		// missing employment or size.
		WearerInventory dummyWearerInventory = new WearerInventory();
		dummyWearerInventory.setWearerEmployment(new WearerEmployment(
				Optional.ofNullable(wemp).map(we -> we.getID()).orElse(Long.valueOf(-1L))));
		dummyWearerInventory.setSizeDefinition(new SizeDefinition(
				Optional.ofNullable(sizeDefinition).map(sd -> sd.getID()).orElse(Long.valueOf(-1L))));
		notChargedInvoiceLineInput
				.setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(6).getID())
				.setInvoiceLineSubType(invoiceLineSubtype).setNoChargeReason(2)
				.setPlpc(plpc).setWearerInventory(dummyWearerInventory).setBillQuantity(billQty).setPrice(0.0)
				.setAmount(amount);
		invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()
				.add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));
	}

	/**
	 * Same as createNotChargedInvoiceLineForRepair, but for budget protected repairs; the only
	 * difference is no-charge reason 3.
	 */
	public void createNotChargedInvoiceLineForRepairBP(WearerEmployment wemp, int billQty, double amount,
			int invoiceLineSubtype, ProductListPerCustomer plpc, SizeDefinition sizeDefinition)
			throws ServerArchipelException {
		DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
		WearerInventory dummyWearerInventory = new WearerInventory();
		dummyWearerInventory.setWearerEmployment(new WearerEmployment(
				Optional.ofNullable(wemp).map(we -> we.getID()).orElse(Long.valueOf(-1L))));
		dummyWearerInventory.setSizeDefinition(new SizeDefinition(
				Optional.ofNullable(sizeDefinition).map(sd -> sd.getID()).orElse(Long.valueOf(-1L))));
		notChargedInvoiceLineInput
				.setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(6).getID())
				.setInvoiceLineSubType(invoiceLineSubtype)
				.setNoChargeReason(3).setPlpc(plpc)
				.setWearerInventory(dummyWearerInventory).setBillQuantity(billQty).setPrice(0.0).setAmount(amount);
		invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection()
				.add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));
	}

	/**
	 * Returns true only when the US delivery days setting is on and the direct invoice handling
	 * charge mode is 2. In every other configuration repair lines are never skipped here.
	 */
	public boolean calculateSkipRepairLinesAccordingToDirectInvHandlingCharges(InvoiceHeader header, Product product,
			SizeDefinition sizeDef, Customer customer, ProductListPerCustomer plpc) {
		boolean skipRepairLinesAccordingToDIRECTINVHANDLINGCHARGES = false;
		int directInvoiceHandlingCharges = this.settingsAndModules.getDirectInvoiceHandlingCharges();

		if (this.settingsAndModules.isDeliveryDaysUS() && directInvoiceHandlingCharges == 2) // For
																								// mode
																								// 2
																								// the
																								// date
																								// must
																								// be
																								// checked.
		{
			// The product list entry's billing days take precedence; the customer's linen billing
			// days are checked only when there is no entry. In createRepairLine plpc is non-null
			// only when product and size are set, which the warning below reads.
			if (plpc != null) {
				if (!plpc.isBilledOnDate(header.getInvoiceDate())) {
					// skip the lines
					custInvGen.writeWarningLOG("\t\tCustomer " + header.getCustomer()
							+ ": Product list per customer has no billing day: Product " + product.getCode() + ", Size "
							+ sizeDef.getCode());
					skipRepairLinesAccordingToDIRECTINVHANDLINGCHARGES = true;
				}
			} else {
				if (!customer.isBilledLinenOnDate(header.getInvoiceDate())) {
					// skip the lines
					custInvGen.writeWarningLOG(
							"\t\tCustomer " + header.getCustomer() + ":  has no linen billing day: ");
					skipRepairLinesAccordingToDIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		// Only a warning is logged on skip. The caller returns without adding a line, and the
		// direct path then marks the group's records with status 3.
		return skipRepairLinesAccordingToDIRECTINVHANDLINGCHARGES;
	}

	/**
	 * Sorts records into buckets keyed by the subtype number as a string. Non-owned repairs of
	 * category 1, 2 and 3 go to 0, 2 and 4; owned repairs go to 1, 3 and 5. Any other category
	 * stays at 0 in the non-owned case and goes to 0 in the owned case, since the inner switch
	 * sets nothing and the start value is 0.
	 */
	protected void splitRepairLinesPerSubtypes(List<RepairHistory> repairLines,
			Map<String, List<RepairHistory>> repairLinesPerSubtypes) {
		for (RepairHistory rh : repairLines) {
			int subtype = 0;
			// Ownership comes from the unique item when there is one, and from the record's own
			// flag otherwise.
			if ((rh.getUniqueItem() == null && !rh.isCustomerOwned())
					|| (rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned()))
				switch (rh.getRepairType().getCategory()) {
				case 1:
					subtype = 0;
					break;
				case 2:
					subtype = 2;
					break;
				case 3:
					subtype = 4;
				}
			else
				switch (rh.getRepairType().getCategory()) {
				case 1:
					subtype = 1;
					break;
				case 2:
					subtype = 3;
					break;
				case 3:
					subtype = 5;
				}

			// A bucket is created on first use, and records keep their input order within it,
			// which the control-break grouping of the direct path depends on.
			if (repairLinesPerSubtypes.get(String.valueOf(subtype)) == null)
				repairLinesPerSubtypes.put(String.valueOf(subtype), new ArrayList<>());
			repairLinesPerSubtypes.get(String.valueOf(subtype)).add(rh);
		}
	}

	/**
	 * Changes the status on the same objects that are held in the repair collection, so the change
	 * is visible to later processing. A null or empty list does nothing.
	 */
	private void setStatusForLastRHLines(ArrayList<RepairHistory> lastRHs, int status) {
		if (lastRHs != null && !lastRHs.isEmpty())
			for (RepairHistory lastRH : lastRHs)
				lastRH.setStatus(status);
	}

	/**
	 * Checks are made in a fixed order and stop at the first difference. The business unit is
	 * compared by ID and the category by value; the other fields go through the inherited
	 * two-argument equals.
	 */
	private boolean rhTypeChanged(RepairHistory rh, long lastBUId, WearerEmployment lastWEmp, Product lastProduct,
			SizeDefinition lastSize, FinishingMethod lastFM, int lastRepairTypeCategory) {
		if (lastBUId != rh.getBusinessUnit().getID())
			return true;
		else if (!equals(rh.getWearerEmployment(), lastWEmp))
			return true;
		else if (!equals(rh.getUniqueItem() == null ? null : rh.getUniqueItem().getProduct(), lastProduct))
			return true;
		else if (!equals(rh.getUniqueItem() == null ? null : rh.getUniqueItem().getSizeDefinition(), lastSize))
			return true;
		else if (!equals(rh.getUniqueItem() == null ? null : rh.getUniqueItem().getFinishingMethod(), lastFM))
			return true;
		else if (rh.getRepairType().getCategory() != lastRepairTypeCategory)
			return true;
		else
			return false;
	}

	/**
	 * Periodical mode: instead of one line per adjacent group, it builds one summary line per
	 * bucket key, or one per cost center when the customer's split invoices setting is 2.
	 * Uncharged repairs are recorded as not-charged periodical lines per wearer employment.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isInvoiceLineTypeDefined(6)) {
			return;
		}
		final CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		final CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		final InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
		// Zero-amount lines are allowed unless the ZEROAMOUNTINVOICELINES system setting is 3.
		final boolean zeroLines = custInvGen.getSettingOrModule()
				.getIntSystemSetting("ZEROAMOUNTINVOICELINES") != 3;
		final boolean hasVariableServices = custInvGen.getSettingOrModule().hasModule(ABSModules.VARIABLESERVICES);
		// This flag only enables the extra zero-price filter further down.
		boolean isCustomerBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(getCompanyShortName());
		final Language customerLanguage = invoiceHeader.getCustomer().getLanguage();
		final Language plantLanguage = custInvGen.getInvoiceEntities().getPlantLanguage();

		// The whole collection is priced and then stored on the processed entities at the end,
		// including records that end up not charged.
		ArrayList<RepairHistory> repairLines = (ArrayList<RepairHistory>) custInvGen
				.getInitialCollection(CustomerCollection.REPAIRLINES);
		// Not to perform this procedure if no repair lines exist at all or the
		// collection is null
		if (repairLines == null || repairLines.isEmpty())
			return;
		// Logged only after the null and empty check, so the count always refers to an existing,
		// non-empty collection.
		custInvGen.writeDebugMessage(1, "Number of Repair Lines=" + repairLines.size());

		// zero-quantity lines are still created when configured or for document types 4 and 5
		boolean zeroLinesOrRevenue = zeroLines || invoiceHeader.getDocumentType() == 4
				|| invoiceHeader.getDocumentType() == 5;

		// The Repair Price Lists must exist for all repair cases
		List<PriceListPerCustomer> repairPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
				6, invoiceHeader.getEndDate(), PriceListPerCustomer.class);
		custInvGen.writeDebugMessage(2,
				"Number of Repair Price Lists " + (repairPriceLists == null ? -1 : repairPriceLists.size()));
		custInvGen.writeDebugMessage(2, "Customer's charge repair COG = " + invoiceHeader.getCustomer().getChargeRepairCog());
		custInvGen.writeDebugMessage(2, "Customer's charge repair = " + invoiceHeader.getCustomer().getChargeRepairs());

		// The cost centers collected here build up across all buckets of this call. In split mode
		// each bucket therefore walks every cost center seen so far, and those with no report
		// lines in the current bucket are skipped.
		ArrayList distinctCostCenters = new ArrayList();

		Map<String, List<RepairHistory>> repairLinesPerRepairTypeAndSubtype = new HashMap<>();

		// With variable services the keys are the plain subtypes 0 to 5. Otherwise the key shape
		// depends on the customer's repair-specification setting; see
		// splitRepairLinesPerSubtypesNoVariableServices.
		if (hasVariableServices) {
			splitRepairLinesPerSubtypes(repairLines, repairLinesPerRepairTypeAndSubtype);
		} else {
			splitRepairLinesPerSubtypesNoVariableServices(repairLines, repairLinesPerRepairTypeAndSubtype,
					invoiceHeader.getCustomer().getRepairSpecifOnInvoice());
		}

		boolean isRepairSpecifOnInvoice = invoiceHeader.getCustomer().getRepairSpecifOnInvoice() != 0;

		int subtype = 0;

		// Entries come in HashMap order, so the order in which lines are created follows no key
		// order.
		for (Map.Entry<String, List<RepairHistory>> repairLinesPerRepairTypeAndSubtypeEntry : repairLinesPerRepairTypeAndSubtype
				.entrySet()) {
			String key = repairLinesPerRepairTypeAndSubtypeEntry.getKey();
			if (hasVariableServices || invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 0) {
				subtype = Integer.parseInt(key);
			} else {
				// Keys of the form "repairTypeId#subtype" or "wearerId$repairTypeId#subtype" keep
				// the subtype after the '#'. For example, "15$42#9" gives 9.
				subtype = Integer.parseInt(key.substring(key.indexOf('#') + 1, key.length()));
			}
			// All totals, the remark, the report lists and the per-cost-center amounts are fresh
			// for each bucket.
			BusinessUnit processBU = null;
			double billQty = 0d; // repair quantity
			double amount = 0d; // repair total amount
			double price = 0d; // repair price
			String remark = "";
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			Map<Long, Double> amountPerCostCenter = new HashMap<>();
			ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
			List<RepairHistory> repairLinesPerSubType = repairLinesPerRepairTypeAndSubtypeEntry.getValue();
			if (repairLinesPerSubType == null || repairLinesPerSubType.isEmpty())
				continue; // for no values exists
			String repairTypeCode = null;
			String repairTypeDesc = null;
			int repairNumberOfMinutes = 0;
			double repairPricePerMinute = 0;
			WearerEmployment wearerEmp = null;
			List<RepairHistory> noChargedRepairList = new ArrayList<>();
			// The processing business unit of the line is taken from the first record of the
			// bucket.
			for (RepairHistory rh : repairLinesPerSubType) {
				if (processBU == null) // first time here
					processBU = rh.getBusinessUnit();

				// find the price, valid for invoice end date
				GenericRepairPrice currentPrice = pdPrices.findRepairPrice(repairPriceLists, rh.getRepairType(),
						invoiceHeader.getCustomer(), invoiceHeader.getEndDate());

				rh.setPricePerMinute(currentPrice == null ? -999 : currentPrice.getPricePerMinute());
				rh.setUnitPrice(currentPrice == null ? -999 : currentPrice.getPrice());
				rh.setAmount(currentPrice == null ? 0
						: ABSNumberUtils.round(
								// +----quantity for this repair
								// +----(price/unit for this repair + (price/min for this repair) *
								// number of minutes for this repair).
								rh.getQuantity() * (rh.getUnitPrice() + rh.getPricePerMinute() * rh.getMinutes()),
								invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				// The copy is taken after pricing but before the status change below. It is used
				// for the not-charged line only when this call marks the record.
				RepairHistory rhNoCharged = (RepairHistory) rh.makeCopy();
				if (setRepairNoChargeStatusForPeriodical(invoiceHeader, hasVariableServices, rh)) {
						// A null employment is replaced by a dummy with ID -1, because
						// Collectors.groupingBy rejects null keys.
						// addNotChargedInvoiceLinesForPeriodical recognises -1 and then leaves the
						// link ID unset.
						if(rhNoCharged.getWearerEmployment() == null) {
							rhNoCharged.setWearerEmployment(new WearerEmployment(-1L));
						}
						noChargedRepairList.add(rhNoCharged);
				}

				custInvGen.writeDebugMessage(6,
						"RepairHistID=" + rh.getID() + (rh.getUniqueItem() != null
								? ", uniqueItem is cust owned=" + rh.getUniqueItem().isCustomerOwned() : "")
								+ ", repairType=" + rh.getRepairType().getCode() + ", price/min="
								+ rh.getPricePerMinute() + ", price/UNIT=" + rh.getUnitPrice() + ", amount="
								+ rh.getAmount() + ", MINUTES=" + rh.getMinutes() + ", Status=" + rh.getStatus()
								+ ", process on BU.ID=" + rh.getBusinessUnit().getID());

				// Only repairs that are still charged are added to the invoice
				boolean addRepairToInvoice = rh.getStatus() == 0;

				// The extra filter drops only records whose per-minute and unit prices are both 0.
				// A missing price gives -999, which is not 0, so such a record is still added with
				// amount 0 and appears in the remark.
				if (isCustomerBNL)
					// take special care of the case of 0 amount Repair lines
					addRepairToInvoice = addRepairToInvoice && (rh.getPricePerMinute() != 0 || rh.getUnitPrice() != 0);

				if (addRepairToInvoice) {
					CostCenter cc = null;
					// The cost center is taken from the record's distribution point. Records
					// without one are still totalled, but they are left out of the per-cost-center
					// amounts.
					if (rh.getDistributionPoint() != null && rh.getDistributionPoint().getCostCenter() != null)
						cc = rh.getDistributionPoint().getCostCenter();

					if (cc != null && !existsCostCenter(distinctCostCenters, cc.getID())) // don't add same cost center
						distinctCostCenters.add(cc);
					if (cc != null)
						amountPerCostCenter.merge(cc.getID(), rh.getAmount(), Double::sum);

					// A missing price sets the line price to -999 and appends ",CODE" to the
					// remark. The leading comma is cut off with substring(1) when the remark is
					// applied, so ",R1,R2" becomes "R1,R2".
					if (currentPrice == null) {
						price = -999;
						remark += "," + rh.getRepairType().getCode(); // and add to remark
					} else if (!hasVariableServices && isRepairSpecifOnInvoice) {
						// Without variable services and with repair specification on, the line
						// price is the unit price of the last priced record. Otherwise price keeps
						// its earlier value, which starts at 0 or is -999 if a price was missing.
						price = currentPrice.getPrice();
					}

					// CostCenter per Week report
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLines,
							cc,
							ABSDateUtils.getYearNumberOfWeek(rh.getRepairDate()),
							ABSDateUtils.getWeekNumber(rh.getRepairDate()), rh.getQuantity(), rh.getAmount());

					// CostCenter per day report
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,
							cc, rh.getQuantity(), rh.getAmount());

					// Invoice Line Activities Per Processing BU report
					ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
							rh.getBusinessUnit(),
							invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null
									: cc, // put null so that the intermediate
																					// store will group everything
									ABSDateUtils.getYearNumberOfWeek(rh.getRepairDate()),
									ABSDateUtils.getWeekNumber(rh.getRepairDate()), rh.getQuantity(), rh.getAmount());
							

					// Update Quantity and Amount
					amount += rh.getAmount();
					// Quantities add up in a double here, because the split path below reassigns
					// billQty from the report processing.
					billQty += rh.getQuantity();

					// The code and description come from the last added record. With repair
					// specification on, every bucket holds a single repair type, so they describe
					// the whole bucket.
					repairTypeCode = rh.getRepairType().getCode();
					repairTypeDesc = rh.getRepairType().getDescription();
					if (rh.getStatus() == 0) {
						repairNumberOfMinutes += rh.getMinutes();
					}
					// The per-minute price is shown only with repair specification on, and a -999
					// marker becomes 0.
					repairPricePerMinute = isRepairSpecifOnInvoice ? rh.getPricePerMinute() == -999 ? 0 : rh.getPricePerMinute() : 0 ;
					
						// The employment of the last added record is used, and it is put on the
						// line only when a product line is created.
						wearerEmp = rh.getWearerEmployment();
				}

			}
			// Without cost center splitting, exactly one line is made per bucket, provided the
			// quantity is non-zero or zero lines are allowed. Document types 4 and 5 always allow
			// them.
			if (invoiceHeader.getCustomer().getSplitInvoices() != 2) {
				// Create the invoice line only if it has created something (===> quantity !=
				// 0).
				if (billQty != 0 || zeroLinesOrRevenue) {
					// Specification mode 2, where buckets are also keyed by wearer, gives a
					// product line carrying the employment. Every other case gives a various line
					// on the processing business unit of the first record.
					if (!hasVariableServices && (invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 2)) {
						InvoiceLineProduct invLineProd = createProductInvoiceLine(invoiceHeader, null, null, null,
								isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"),
								isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(customerLanguage, plantLanguage),
								0, 0, price, 0.0, billQty, 0, 0L, ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
								invoiceHeader.getInvoiceBusinessUnit().getID(), 0, null, null, repairNumberOfMinutes, repairPricePerMinute);
						invLineProd.setWearerEmployment(wearerEmp);
						if (!"".equals(remark))
							invLineProd.setRemark(res.getString("Repair_Type") + remark.substring(1));
						invLineProd.setPrice(price);
						invLineProd.setInvoiceLineSubType(subtype);
						setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU,
								invLineProd);
						
					} else {
						InvoiceLine invLine = createVariousInvoiceLine(invoiceHeader,
								!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"),
										!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(customerLanguage, plantLanguage),
												billQty, 0.0, 0.0, ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price,
												processBU.getID(), "", 0.0, 0.0, repairNumberOfMinutes, repairPricePerMinute);
						if (!"".equals(remark))
							invLine.setRemark(res.getString("Repair_Type") + remark.substring(1));
						invLine.setPrice(price);
						invLine.setInvoiceLineSubType(subtype);
						setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU,
								invLine);
					}
				}
			} else {
				// invoices are split per cost center
				Iterator itCC = distinctCostCenters.iterator();
				while (itCC.hasNext()) {
					CostCenter costCenter = (CostCenter) itCC.next();
					// The three reports are cut down to the records of one cost center, and each
					// line gets only its own part.
					List<CostCenterReport> costCenterReportLinesSplit = ccrp
							.extractCostCenterReport(costCenterReportLines, costCenter.getID());
					List<CostCenterInvoiceLine> costCenterInvoiceLinesSplit = ccil
							.extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
					List<InvoiceLineActivity> invoiceLineActivitiesPerProcBUSplit = ila
							.extractILABasedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
					// A line is made only when the cost center has report lines in this bucket.
					// Its quantity is recalculated from the report and its amount taken from the
					// per-cost-center sum, and the zero-line setting plays no part here.
					if (costCenterReportLinesSplit != null && !costCenterReportLinesSplit.isEmpty()) {
						// The quantity and the amount are recalculated per cost center.
						billQty = ccrp.processCostCenterReport(costCenterReportLinesSplit, 0d, 0d, 0, false, 0, 1d);
						amount = amountPerCostCenter.getOrDefault(costCenter.getID(), 0d);
						if (!hasVariableServices && (invoiceHeader.getCustomer().getRepairSpecifOnInvoice() == 2)) {
							InvoiceLineProduct invLineProd = createProductInvoiceLine(invoiceHeader, null, null, null,
									isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"),
											isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(customerLanguage, plantLanguage),
													0, 0, price, 0.0, billQty, 0, 0L, ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
													invoiceHeader.getInvoiceBusinessUnit().getID(), 0, null, null, repairNumberOfMinutes, repairPricePerMinute);
							invLineProd.setWearerEmployment(wearerEmp);
							if (!"".equals(remark))
								invLineProd.setRemark(res.getString("Repair_Type") + remark.substring(1));
							invLineProd.setPrice(price);
							invLineProd.setInvoiceLineSubType(subtype);
							setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit,
									invoiceLineActivitiesPerProcBUSplit, invLineProd);
							
						} else {
							InvoiceLine invLine = createVariousInvoiceLine(invoiceHeader,!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeCode : res.getString("REPAIR"),
									!hasVariableServices && isRepairSpecifOnInvoice ? repairTypeDesc : getInvLineDescription(customerLanguage, plantLanguage),
											billQty, 0.0, 0.0, ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), price,
											processBU.getID(), "", 0.0, 0.0, repairNumberOfMinutes, repairPricePerMinute);
							if (!"".equals(remark))
								invLine.setRemark(res.getString("Repair_Type") + remark.substring(1));
							invLine.setPrice(price);
							invLine.setInvoiceLineSubType(subtype);
							setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit,
									invoiceLineActivitiesPerProcBUSplit, invLine);
						}
					}

				}
			}
			// The not-charged lines are tagged with the subtype parsed from this bucket's key.
			addNotChargedInvoiceLinesForPeriodical(subtype, noChargedRepairList);
		}
		// Stores the same collection, now carrying the prices, amounts and statuses set above, for
		// later processing.
		invoiceEntities.getProcessedInvoiceEntities().setRepairLines(repairLines);
	}
	
	/**
	 * Builds one not-charged periodical line per wearer employment, summing quantity and amount.
	 * Grouping uses WearerEmployment's equals and hashCode, so separate objects for the same
	 * employment are merged only if those methods match them.
	 */
	private void addNotChargedInvoiceLinesForPeriodical(int subtype, List<RepairHistory> noChargedRepairList)
			throws ServerArchipelException {
		Map<WearerEmployment, List<RepairHistory>> repairPerWerarerEmployment = noChargedRepairList.stream()
				.collect(Collectors.groupingBy((RepairHistory::getWearerEmployment)));
		for (Map.Entry<WearerEmployment, List<RepairHistory>> repairPerWerarerEmploymententry : repairPerWerarerEmployment
				.entrySet()) {
			// Amounts are summed without rounding. They are the per-record amounts, which were
			// already rounded when priced.
			int qtyNoCharged = repairPerWerarerEmploymententry.getValue().stream()
					.mapToInt(RepairHistory::getQuantity).sum();
			double amountNoCharged = repairPerWerarerEmploymententry.getValue().stream()
					.mapToDouble(RepairHistory::getAmount).sum();
			// The cost center is taken from the first record of each group. A record without a
			// distribution point or cost center gives the line no cost center.
			DistributionPoint distributionPoint = repairPerWerarerEmploymententry.getValue().get(0).getDistributionPoint();
			CostCenter costCenter = distributionPoint == null ? null : distributionPoint.getCostCenter();
			NotChargedInvoiceLine notChargedInvoiceLine = createNotChargedInvoiceLineForRepairPeriodical();
			notChargedInvoiceLine.setInvoiceLineSubType(subtype);
			notChargedInvoiceLine.setBilledQty(qtyNoCharged);
			notChargedInvoiceLine.setAmount(amountNoCharged);
			// Skips the dummy employment with ID -1 that doGeneratePeriodicalLines puts on records
			// without an employment.
			if(repairPerWerarerEmploymententry.getKey().getID() != -1L) {
				notChargedInvoiceLine.setWearerEmploymentLinkID(repairPerWerarerEmploymententry.getKey().getID());
			}

			DTONotChargedPeriodicalInvoiceLine dto = new DTONotChargedPeriodicalInvoiceLine();
			dto.setNotChargedInvoiceLine(notChargedInvoiceLine);
			// Only the cost center's ID is passed on, in a new CostCenter object.
			dto.setCostCenter(costCenter == null ? null : new CostCenter(costCenter.getID()));

			invoiceEntities
					.getProcessedInvoiceEntities()
					.getProcessedNotChargedPeriodicalInvoiceLines()
					.add(dto);
		}
	}

	/**
	 * Returns true only when this call moves a status-0 record to 3, so records that were already
	 * uncharged are not listed again as not-charged lines.
	 */
	private boolean setRepairNoChargeStatusForPeriodical(InvoiceHeader invoiceHeader, boolean hasVariableServices,
			RepairHistory rh) {
		// Category 1 follows the same switches as the direct path. Here a missing unique item
		// counts as not customer owned.
		if (rh.getRepairType().getCategory() == 1
				&& rh.getStatus() == 0) {
			if (rh.getUniqueItem() != null && rh.getUniqueItem().isCustomerOwned()
					&& invoiceHeader.getCustomer().getChargeRepairCog() != 2) {
				rh.setStatus(3);
				return true;
			}
			// Reached only when the first test did not mark the record, so the two ownership cases
			// cannot both apply.
			if((rh.getUniqueItem() == null || !rh.getUniqueItem().isCustomerOwned())
					&& invoiceHeader.getCustomer().getChargeRepairs() != 2) {
				rh.setStatus(3);
				return true;
				}
			}
		// Unlike the direct path, other categories are marked uncharged only when the variable
		// services module is on. Without it they stay charged.
		if (rh.getRepairType().getCategory() != 1
				&& hasVariableServices// Only with VariableServices
				&& invoiceHeader.getCustomer().getVariableServices() != 2
				&& rh.getStatus() == 0) {
			rh.setStatus(3);
			return true;
		}
		return false;
	}

	/**
	 * Builds bucket keys from ownership and the customer's repair-specification setting. Settings
	 * 0, 1 and 2 give subtypes 0, 6 and 8 for non-owned repairs and 1, 7 and 9 for owned ones. Any
	 * other setting gives a null key, and the record is left out of every bucket.
	 */
	protected void splitRepairLinesPerSubtypesNoVariableServices(List<RepairHistory> repairLines,
			Map<String, List<RepairHistory>> repairLinesPerRepairTypeAndSubtype, int customerRepairOnInvoice) {
		int subtype = 0;
		long repairTypeID = -1L;

		for (RepairHistory rh : repairLines) {
			subtype = 0;
			// Ownership is taken the same way as in splitRepairLinesPerSubtypes: from the unique
			// item when present, else from the record.
			if ((rh.getUniqueItem() == null && !rh.isCustomerOwned())
					|| (rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned()))
				switch (customerRepairOnInvoice) {
				case 0:
					subtype = 0;
					break;
				case 1:
					subtype = 6;
					break;
				case 2:
					subtype = 8;
				}
			else
				switch (customerRepairOnInvoice) {
				case 0:
					subtype = 1;
					break;
				case 1:
					subtype = 7;
					break;
				case 2:
					subtype = 9;
				}

			String key = null;
			repairTypeID = rh.getRepairType().getID();

			if (customerRepairOnInvoice == 0) {
				key = String.valueOf(subtype);
			} else if (customerRepairOnInvoice == 1) {
				// Example: repair type 42, a non-owned item and setting 1 give "42#6", so every
				// repair type gets its own line.
				key = String.valueOf(repairTypeID) + '#' + String.valueOf(subtype);
			} else if (customerRepairOnInvoice == 2) {
				// Setting 2 also splits by wearer, using -1 when there is no employment. For
				// example, wearer 15 gives "15$42#8". An employment that is present must have a
				// wearer loaded.
				key = String.valueOf(
						rh.getWearerEmployment() != null ? rh.getWearerEmployment().getWearer().getID() : -1L) + '$'
						+ String.valueOf(repairTypeID) + '#' + String.valueOf(subtype);
			}

			if (key != null) {
				if (repairLinesPerRepairTypeAndSubtype.get(key) == null) {
					repairLinesPerRepairTypeAndSubtype.put(key, new ArrayList<RepairHistory>());
				}
				repairLinesPerRepairTypeAndSubtype.get(key).add(rh);
			}
		}
	}

	/**
	 * Used only by the periodical path. It sets the line type ID of line type 6 and no-charge
	 * reason type 1, and the caller fills in subtype, quantity, amount and employment link.
	 */
	private NotChargedInvoiceLine createNotChargedInvoiceLineForRepairPeriodical() throws ServerArchipelException {
		NotChargedInvoiceLine notChargedInvoiceLine = new NotChargedInvoiceLine();
		notChargedInvoiceLine.setInvoiceLineTypeID(invoiceEntities.getInvoiceLineTypes().get(6).getID());
		notChargedInvoiceLine.setNoChargeReasonType(1);
		return notChargedInvoiceLine;
	}
}
