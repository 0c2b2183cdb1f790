package obvatia.bl.invgen.costcenter;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.InvoiceLineClientRent;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ProductSizePriceWole;
import obvatia.util.ABSNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Keeps the cost center split of one invoice line: one cost center invoice line per cost center
 * with its billed quantity, delivered quantity and amount. The companion of
 * CostCenterReportProcess, which keeps the same split per week.
 */
@Service
@Scope("prototype")
public class CostCenterInvoiceLineProcess implements MethodObject {

	public void insertOrUpdateCostCenterInvoice(List costCenterInvoiceLines, CostCenter costCenter, double quantity) {
		// The boolean in fifth place selects the removeZeroQtyLine overload: billed quantity only,
		// no delivered quantity, no removal.
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, 0, false, false);
	}

	/** Adds quantity and amount to the line of the cost center. */
	public void insertOrUpdateCostCenterInvoice(List costCenterInvoiceLines, CostCenter costCenter, double quantity, double amount) {
		// The int 0 in fifth place selects the amount overload; delivered quantity is not touched.
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, 0, false);
	}

	/**
	 * Adds the billed quantity to the line of the cost center; the delivered quantity is added only
	 * when updateDelQty is set. Amounts are left to processCostCenterInvoice.
	 */
	public void insertOrUpdateCostCenterInvoice(List costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQuantity,
			boolean updateDelQty) {
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQuantity, updateDelQty, false);
	}

	/** As above; with removeZeroQtyLine a line whose quantity comes to exactly 0 is dropped. */
	public void insertOrUpdateCostCenterInvoice(List costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQuantity,
			boolean updateDelQty, boolean removeZeroQtyLine) {
		CostCenterInvoiceLine line = findOrAdd(costCenterInvoiceLines, costCenter);
		line.setQuantity(line.getQuantity() + quantity);
		if (updateDelQty) {
			// The cast truncates toward zero: 2.7 adds 2 and -1.5 adds -1.
			line.setDeliveredQuantity(line.getDeliveredQuantity() + (int) deliveredQuantity);
		}
		// Only an exact 0.0 drops the line. Adding 0.1 and 0.2 and then -0.3 leaves about 5.6e-17,
		// which keeps it.
		if (removeZeroQtyLine && line.getQuantity() == 0.0) {
			costCenterInvoiceLines.remove(line);
		}
	}

	/** Adds quantity and amount, and the delivered quantity when updateDelQty is set. */
	public void insertOrUpdateCostCenterInvoice(List costCenterInvoiceLines, CostCenter costCenter, double quantity, double amount,
			int deliveredQuantity, boolean updateDelQty) {
		CostCenterInvoiceLine line = findOrAdd(costCenterInvoiceLines, costCenter);
		line.setQuantity(line.getQuantity() + quantity);
		line.setAmount(line.getAmount() + amount);
		if (updateDelQty) {
			line.setDeliveredQuantity(line.getDeliveredQuantity() + deliveredQuantity);
		}
	}

	private CostCenterInvoiceLine findOrAdd(List costCenterInvoiceLines, CostCenter costCenter) {
		for (Object o : costCenterInvoiceLines) {
			CostCenterInvoiceLine line = (CostCenterInvoiceLine) o;
			// Matches on cost center ID, and lines without a cost center never match. A new line
			// is appended, so the list keeps first-seen order.
			if (line.getCostCenter() != null && line.getCostCenter().getID() == costCenter.getID()) {
				return line;
			}
		}
		CostCenterInvoiceLine line = new CostCenterInvoiceLine();
		line.setCostCenter(costCenter);
		costCenterInvoiceLines.add(line);
		return line;
	}

	/** Same, on the list kept per budget code, price and packing note reference. */
	public void insertOrUpdateCostCenterInvoiceHTBudget(HashMap costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double price,
			double deliveredQuantity, boolean updateDelQty, boolean removeZeroQtyLine, double amount, String budget, String pnReference) {
		KeyStructure key = new KeyStructure(budget, price, pnReference);
		ArrayList lines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
		if (lines == null) {
			lines = new ArrayList();
			costCenterInvoiceLinesPerPrice.put(key, lines);
		}
		insertOrUpdateCostCenterInvoice(lines, costCenter, quantity, deliveredQuantity, updateDelQty, removeZeroQtyLine);
		// This runs after the quantity update: if that dropped the line, findOrAdd appends a new
		// line for the cost center carrying this amount.
		if (amount != 0) {
			CostCenterInvoiceLine line = findOrAdd(lines, costCenter);
			line.setAmount(line.getAmount() + amount);
		}
	}

	/** Same, on the list kept per budget code. */
	public void insertOrUpdateCostCenterInvoiceBudget(HashMap costCenterInvoiceLinesPerBudget, CostCenter costCenter, double quantity, boolean updateDelQty,
			String budgetCode) {
		ArrayList lines = (ArrayList) costCenterInvoiceLinesPerBudget.get(budgetCode);
		if (lines == null) {
			lines = new ArrayList();
			costCenterInvoiceLinesPerBudget.put(budgetCode, lines);
		}
		// The same value is passed as both billed and delivered quantity.
		insertOrUpdateCostCenterInvoice(lines, costCenter, quantity, quantity, updateDelQty);
	}

	/** Same, on the list kept per product, size, price and work order line emblem. */
	public void insertOrUpdateCostCenterInvoiceHT(HashMap<ProductSizePriceWole, ArrayList<CostCenterInvoiceLine>> costCenterInvoiceLinesPerProductSizePrice,
			CostCenter costCenter, double quantity, double price, int deliveredQuantity, long productID, long sizeID, long woleId) {
		ProductSizePriceWole key = new ProductSizePriceWole(productID, sizeID, price, woleId);
		ArrayList<CostCenterInvoiceLine> lines = costCenterInvoiceLinesPerProductSizePrice.get(key);
		if (lines == null) {
			lines = new ArrayList<>();
			costCenterInvoiceLinesPerProductSizePrice.put(key, lines);
		}
		// The delivered quantity is always added here; as a double it goes through the int cast in
		// the update.
		insertOrUpdateCostCenterInvoice(lines, costCenter, quantity, deliveredQuantity, true);
	}

	/** Groups the client rents per cost center, in the order the cost centers come. */
	public void insertInvoiceLineClientRentPerCC(HashMap invoiceLineClientRentPerCC, CostCenter costCenter, InvoiceLineClientRent invoiceLineClientRent) {
		ArrayList<InvoiceLineClientRent> rents = (ArrayList<InvoiceLineClientRent>) invoiceLineClientRentPerCC.get(costCenter);
		if (rents == null) {
			rents = new ArrayList<>();
			invoiceLineClientRentPerCC.put(costCenter, rents);
		}
		rents.add(invoiceLineClientRent);
	}

	/**
	 * Rounds each line's quantity and sets its amount: price times coefficient, per price factor,
	 * times quantity, less the discount percentage, rounded to the decimals. A price of -999 (no
	 * price) leaves the amounts. Returns the sum of the amounts.
	 */
	public double processCostCenterInvoice(List costCenterInvoiceLines, double price, double discount, int decimals, int priceFactor, double coeff) {
		double total = 0;
		if (costCenterInvoiceLines == null) {
			return total;
		}
		// A factor of 0 or less counts as 1, so the division never divides by zero.
		if (priceFactor <= 0) {
			priceFactor = 1;
		}
		for (Iterator it = costCenterInvoiceLines.iterator(); it.hasNext();) {
			CostCenterInvoiceLine line = (CostCenterInvoiceLine) it.next();
			// The quantity is rounded first, so the amount uses the rounded quantity. For example,
			// price 12.50, coeff 1, factor 10, quantity 4 and discount 20 give 12.50 / 10 × 4 × 80
			// / 100 = 4.00.
			line.setQuantity(ABSNumberUtils.round(line.getQuantity(), decimals));
			if (price != -999) {
				line.setAmount(ABSNumberUtils.round(price * coeff / priceFactor * line.getQuantity() * (100 - discount) / 100, decimals));
			}
			// With price -999 the existing amounts are still summed into the total; a null list
			// gives 0.
			total += line.getAmount();
		}
		return total;
	}

	/** @return a new list holding the lines of that cost center */
	public List<CostCenterInvoiceLine> extractCostCenterInvoice(List costCenterInvoiceLines, long costCenterID) {
		// The list is new but its lines are the same objects, so changes to them show in the
		// source list.
		List<CostCenterInvoiceLine> result = new ArrayList<>();
		if (costCenterInvoiceLines != null) {
			for (Object o : costCenterInvoiceLines) {
				CostCenterInvoiceLine line = (CostCenterInvoiceLine) o;
				if (line.getCostCenter() != null && line.getCostCenter().getID() == costCenterID) {
					result.add(line);
				}
			}
		}
		return result;
	}
}
