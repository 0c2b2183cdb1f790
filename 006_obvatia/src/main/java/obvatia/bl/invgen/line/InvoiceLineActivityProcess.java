/*
 * Accumulates invoice line activities, one per processing business unit, year, week and optionally
 * cost center, into plain lists or into maps of lists keyed by price, budget key or
 * product-size-price key. Each map-based variant fetches or creates the list for its key,
 * delegates to a list-level insert-or-update, then puts the list back so new lists get stored.
 * That list-level step adds to the first matching activity or appends a new one. Later steps round
 * quantities, recompute amounts, attach activities to an invoice line and push any rounding
 * remainder onto the last activity.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.ObjectKeyValueForSDL;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ProductSizePriceWole;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Declares no fields, so every prototype-scoped instance carries no state between calls and
 * methods only change the collections passed in.
 */
@Service
@Scope(value = "prototype")
public class InvoiceLineActivityProcess implements MethodObject {

	public InvoiceLineActivityProcess() {
	}

	public void insertOrUpdateInvoiceLineActivitiesPerProcBU(List<InvoiceLineActivity> invoiceLineActivitiesPerProcBU, BusinessUnit procBU,
			CostCenter costCenter, int year, int week, double quantity, double amount) {

		if (invoiceLineActivitiesPerProcBU == null) {
			invoiceLineActivitiesPerProcBU = new ArrayList();
		}
		for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			// Matches by business unit ID, year and week; a null costCenter matches an activity
			// with any cost center, while a given one needs an equal cost center ID. A null procBU
			// never matches, so it always appends. Only the first match is updated, e.g. cost
			// center 5 adds to the first activity with cost center 5.
			if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year
					&& ilA.getWeek() == week
					&& (costCenter == null || ((ilA.getCostCenter() != null) && ilA.getCostCenter().getID() == costCenter.getID()))) {
				ilA.setBilledQty(ilA.getBilledQty() + quantity);
				ilA.setAmount(ilA.getAmount() + amount);
				return;
			}
		}
		// Reached only when nothing matched; the new activity keeps the given cost center even
		// when it is null.
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setCostCenter(costCenter);
		ilA.setYear(year);
		ilA.setWeek(week);
		ilA.setBilledQty(quantity);
		ilA.setAmount(amount);
		invoiceLineActivitiesPerProcBU.add(ilA);
	}

	/**
	 * Runs only for lists of two or more activities; a single-activity list is neither linked to
	 * the line nor attached to it.
	 */
	public void createInvoiceLineActivitiesPerProcBU(List<InvoiceLineActivity> invoiceLineActivitiesPerProcBU, InvoiceLine invLine) {
		if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >=2 ) //if size >= 2 
		{
			double sumAmount = 0;
			Iterator it = invoiceLineActivitiesPerProcBU.iterator();
			InvoiceLineActivity ilA = null;
			while (it.hasNext()) {
				ilA = (InvoiceLineActivity) it.next();
				sumAmount += ilA.getAmount();
				// After the loop ilA holds the last activity, which later absorbs any rounding
				// remainder.
				ilA.setInvoiceLine(invLine);
			}
			// The sum is kept at two more decimals than the invoice currency so small shares
			// survive before the comparison.
			sumAmount = ABSNumberUtils.round(sumAmount,
							invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() + 2);
			if (ilA != null
					&& invLine.getInvoiceHeader().getCustomer().getSplitInvoices() == 0)
			{
				// Example with 2 invoice decimals: activities 3.3333 and 3.3333 sum to 6.6666,
				// rounded 6.67; if the line amount is 6.66 the last activity becomes round(3.3333
				// + (6.66 - 6.6666), 4) = 3.3267. This applies only when the customer's
				// split-invoices value is 0.
				double sumAmountRoundedToInvAmntDecimals = ABSNumberUtils.round(sumAmount,
						invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
				if (ABSNumberUtils.compareDoubles(sumAmountRoundedToInvAmntDecimals,
						invLine.getAmount()) != 0) {
					// put the rounding difference on the last activity
					ilA.setAmount(ABSNumberUtils.round((ilA.getAmount()+(invLine.getAmount() - sumAmount)),
							invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() + 2));
				}

			}
			invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
		}
	}

	public void insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(
			HashMap<ProductSizePriceWole, ArrayList<InvoiceLineActivity>> invoiceLineActivitiesPeProductSizePrice, BusinessUnit procBU, CostCenter costCenter,
			int year, int week, double quantity, double amount, double price, long productID, long sizeID, long woleId) {
		// Product, size, price and the wole ID together form the map key, so any difference in one
		// of them starts a separate activity list.
		ProductSizePriceWole psp = new ProductSizePriceWole(productID, sizeID, price, woleId);
		ArrayList<InvoiceLineActivity> invoiceLineActivities = invoiceLineActivitiesPeProductSizePrice.get(psp);
		if (invoiceLineActivities == null) {
			invoiceLineActivities = new ArrayList();
		}	
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, procBU, costCenter, year, week, quantity, amount);
		// The put is needed for a newly created list; re-putting an existing list leaves the map
		// unchanged.
		invoiceLineActivitiesPeProductSizePrice.put(psp, invoiceLineActivities);
	}

	public List<InvoiceLineActivity> extractILABasedOnCostCenter(List<InvoiceLineActivity> ar, long costCenterID) {
		List<InvoiceLineActivity> result;
		// Null or empty input gives null, but a non-empty input with no matches gives an empty
		// list, so callers must handle both.
		if (ar == null || ar.isEmpty()) {
			return null;
		}
		InvoiceLineActivity iLA;
		Iterator it = ar.iterator();
		result = new ArrayList();
		while (it.hasNext()) {
			iLA = (InvoiceLineActivity) it.next();
			// Activities without a cost center are never included.
			if (iLA.getCostCenter() == null)
				continue;

			if (iLA.getCostCenter().getID() == costCenterID) {
				result.add(iLA);
			}
		}
		return result;
	}

	/**
	 * @return the overall quantity
	 */
	public double processInvoiceLineActivitiesPerProc(List invoiceLineActivitiesPerProcBU, double price, double discount, int decimals, int priceFactor,
			double coeff) {
		// Delegates with updateAmounts true and useOldAmount false, so each amount is recomputed
		// from its rounded billed quantity.
		if (invoiceLineActivitiesPerProcBU == null)
			return 0;
		return processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, decimals, true, priceFactor, false, coeff);

	}

	/**
	 * Amount per activity is price * coeff / priceFactor * base * (100 - discount) / 100, rounded
	 * to decimals. For example, price 12, coeff 1, priceFactor 10, quantity 25 and discount 20
	 * give 12 / 10 * 25 * 0.8 = 24.00. With useOldAmount the existing amount is the base instead
	 * of the quantity.
	 */
	protected double processInvoiceLineActivitiesPerProc(List invoiceLineActivitiesPerProcBU, double price, double discount, int decimals,
			boolean updateAmounts, int priceFactor, boolean useOldAmount, double coeff) {
		Iterator it;
		double quantity = 0;

		// A zero or negative factor is treated as 1 so the division stays defined.
		if (priceFactor <= 0)
			priceFactor = 1;

		it = invoiceLineActivitiesPerProcBU.iterator();
		while (it.hasNext()) {
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();

			// Quantity is rounded first, so the amount below uses the rounded quantity.
			ilA.setBilledQty(ABSNumberUtils.round(ilA.getBilledQty(), decimals));

			// a price of -999 leaves the amounts unchanged
			if (updateAmounts && price != -999) {
				double amount = ABSNumberUtils.round(price * coeff / priceFactor * (useOldAmount ? ilA.getAmount() : ilA.getBilledQty()) * (100.0 - discount)
						/ 100.0, decimals);
				ilA.setAmount(amount);
			}
			// The returned total sums rounded quantities and is computed even when amounts are
			// left unchanged.
			quantity += ilA.getBilledQty();
		}
		return quantity;
	}

	public void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU,
			CostCenter costCenter, Date date, double quantity) {
		// The date becomes a week-based year and week number via ABSDateUtils, so activities group
		// by calendar week.
		int year = ABSDateUtils.getYearNumberOfWeek(date);
		int week = ABSDateUtils.getWeekNumber(date);
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, year, week, quantity, false);
	}

	/**
	 * This overload changes quantities only; amounts are never touched here and new activities
	 * keep the default amount of InvoiceLineActivity.
	 */
	public void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU,
			CostCenter costCenter, int year, int week, double quantity, boolean removeZeroQtyLine) {

		Iterator it = invoiceLineActivitiesPerProcBU.iterator();
		while (it.hasNext()) {
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year
					&& ilA.getWeek() == week
					&& (costCenter == null || ((ilA.getCostCenter() != null) && ilA.getCostCenter().getID() == costCenter.getID()))) {
				ilA.setBilledQty(ilA.getBilledQty() + quantity);
				// When requested, an activity whose total reaches exactly zero, e.g. +5 then -5,
				// is removed through the iterator so the list can shrink during the loop.
				if (removeZeroQtyLine && (ilA.getBilledQty() == 0)) {
					it.remove();
				}
				return;
			}
		}
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setCostCenter(costCenter);
		ilA.setYear(year);
		ilA.setWeek(week);
		ilA.setBilledQty(quantity);
		invoiceLineActivitiesPerProcBU.add(ilA);
	}

	public void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(HashMap invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU,
			CostCenter costCenter, Date date, double quantity, double price) {
		// The key is the autoboxed price, so activities at different prices stay in separate
		// lists.
		ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProcBU_PerPrice.get(price);
		if (invoiceLineActivitiesPerProcBU == null) {
			invoiceLineActivitiesPerProcBU = new ArrayList();
		}

		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);
		invoiceLineActivitiesPerProcBU_PerPrice.put(price, invoiceLineActivitiesPerProcBU);
	}

	public void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(HashMap invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU,
			CostCenter costCenter, Date date, double quantity, double price, String budget, String pnReference) {
		// Budget, price and PN reference together form the key, so lists split along all three.
		KeyStructure key = new KeyStructure(budget, price, pnReference);
		ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProcBU_PerPrice.get(key);
		if (invoiceLineActivitiesPerProcBU == null) {
			invoiceLineActivitiesPerProcBU = new ArrayList();
		}

		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);
		invoiceLineActivitiesPerProcBU_PerPrice.put(key, invoiceLineActivitiesPerProcBU);
	}

	/**
	 * Unlike the other variants, matching ignores cost center and new activities get none.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_Excess(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, Date date,
			double quantity, double minimumQty) {
		int year = ABSDateUtils.getYearNumberOfWeek(date);
		int week = ABSDateUtils.getWeekNumber(date);

		Iterator it = invoiceLineActivitiesPerProcBU.iterator();
		while (it.hasNext()) {
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year
					&& ilA.getWeek() == week) {
				// The billed quantity is capped at minimumQty: 8 + 5 with a minimum of 10 gives
				// 10, while 3 + 5 gives 8.
				ilA.setBilledQty((ilA.getBilledQty() + quantity) > minimumQty ? minimumQty : ilA.getBilledQty() + quantity);
				return;
			}
		}
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setYear(year);
		ilA.setWeek(week);
		ilA.setBilledQty(quantity > minimumQty ? minimumQty : quantity);
		invoiceLineActivitiesPerProcBU.add(ilA);
	}

	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, Date date, double quantity) {
		// Passing a null cost center makes any activity with the same unit, year and week a match.
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, null, date, quantity);
	}

	/**
	 * Like the date-based price variant, but year and week are given and the amount accumulates
	 * alongside the quantity.
	 */
	public void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(HashMap invoicelineActivitiesFreeOfChargePerProcBU, BusinessUnit procBU, int year, int week,
			double quantity, double amount, double price, CostCenter cc) {

		ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesFreeOfChargePerProcBU.get(price);
		if (invoicelineActivitiesPerProcBU == null) {
			invoicelineActivitiesPerProcBU = new ArrayList();
		}

		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);
		invoicelineActivitiesFreeOfChargePerProcBU.put(price, invoicelineActivitiesPerProcBU);
	}

	/**
	 * Uses the first inner map met in HashMap iteration order as the accumulator and folds every
	 * other map's activities into it, so that first map is changed and returned. Null input and an
	 * empty outer map both yield null.
	 */
	public HashMap mergeInvoiceLineActivitiesLines(
			HashMap<ObjectKeyValueForSDL, HashMap> invoicelineActivitiesPerProcBU_PerPricePerSize) {
		if (invoicelineActivitiesPerProcBU_PerPricePerSize == null) {
			return null;
		}
		HashMap invoicelineActivitiesPerProcBU_PerPriceCummulated = null;

		Iterator it = invoicelineActivitiesPerProcBU_PerPricePerSize.keySet().iterator();

		while (it.hasNext()) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if (invoicelineActivitiesPerProcBU_PerPriceCummulated == null) {
				invoicelineActivitiesPerProcBU_PerPriceCummulated = invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
				continue;
			}
			HashMap invoicelineActivitiesPerProcBUPerPriceS = invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
			Iterator itPrice = invoicelineActivitiesPerProcBUPerPriceS.keySet().iterator();
			while (itPrice.hasNext()) {
				// Inner keys are cast to KeyStructure and values to ArrayList, so every merged map
				// must follow that shape.
				KeyStructure key = (KeyStructure) itPrice.next();
				Iterator itBU = ((ArrayList) invoicelineActivitiesPerProcBUPerPriceS.get(key)).iterator();
				while (itBU.hasNext()) {
					InvoiceLineActivity ilA = (InvoiceLineActivity) itBU.next();
					// Looked up per activity because the first activity under a new key creates a
					// list that later activities must reuse.
					ArrayList cumulatedList = (ArrayList) invoicelineActivitiesPerProcBU_PerPriceCummulated.get(key);
					if (cumulatedList == null) {
						cumulatedList = new ArrayList();
					}
					// Quantities and amounts of matching activities are summed into the
					// accumulated list.
					insertOrUpdateInvoiceLineActivitiesPerProcBU(cumulatedList, ilA.getProcessingBusinessUnit(), ilA.getCostCenter(), ilA.getYear(),
							ilA.getWeek(), ilA.getBilledQty(), ilA.getAmount());
					invoicelineActivitiesPerProcBU_PerPriceCummulated.put(key, cumulatedList);
				}

			}
		}
		return invoicelineActivitiesPerProcBU_PerPriceCummulated;
	}

	public void insertOrUpdateInvoiceLineActivitiesPerProcBuHtBudget(HashMap invoicelineActivitiesPerProcBuPerPrice, BusinessUnit procBU, int year, int week,
			double quantity, double amount, double price, String budgetCode, CostCenter cc) {
		// Keys are built with an empty PN reference, so entries added here do not line up with lists
		// stored under a non-empty reference and start new ones.
		KeyStructure key = new KeyStructure(budgetCode, price, "");
		ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBuPerPrice.get(key);
		if (invoicelineActivitiesPerProcBU == null) {
			invoicelineActivitiesPerProcBU = new ArrayList();
		}
		// Uses the amount-carrying overload, so quantity and amount accumulate together.
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);
		invoicelineActivitiesPerProcBuPerPrice.put(key, invoicelineActivitiesPerProcBU);
	}

}
