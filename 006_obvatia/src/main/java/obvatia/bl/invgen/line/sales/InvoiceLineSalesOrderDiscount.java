/*
 * Turns a work order's discount into negative various invoice lines. generateDiscountLines takes a
 * discount already worked out for one sales line and spreads it over that line's cost center
 * reports in proportion to their amounts. generateDiscountLinesEmblem computes the discount itself
 * from the work order's percentage, with one line per emblem amount. Both build lines through
 * createDiscountLine, which draws the next line number from the shared invoice entities.
 */
package obvatia.bl.invgen.line.sales;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

/**
 * Discount lines of sales orders (sales, sub type 2): the work order's discount on a sales line, or on the emblems of a work order line.
 */
@Service
@Scope("prototype")
public class InvoiceLineSalesOrderDiscount extends AbstractInvoiceLineGenerator {

	protected InvoiceLineSalesOrderDiscount() {
		super(5, 2);
	}

	/** Adds the discount of the sales line as a negative line with the sales line's tax group and cost centers. */
	public void generateDiscountLines(InvoiceHeader invoiceHeader, ArrayList<CostCenterReport> costCenterReportLines,
			ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines, WorkOrderLine workOrderLine, double discount, InvoiceLine salesLine)
			throws ServerArchipelException {
		// A zero discount adds no line; a negative discount is not filtered out.
		if (discount == 0) {
			return;
		}
		InvoiceLineVarious line = createDiscountLine(invoiceHeader, workOrderLine, discount, salesLine.getTaxGroup());
		line.setCostCenter(salesLine.getCostCenter());
		ArrayList<CostCenterReport> reports = new ArrayList<>();
		for (CostCenterReport report : costCenterReportLines) {
			// Only reports of this very sales line count, compared by identity; a zero sales
			// amount is skipped to avoid division by zero, which leaves the discount line with no
			// cost center reports.
			if (report.getInvoiceLine() == salesLine && salesLine.getAmount() != 0) {
				CostCenterReport discountReport = new CostCenterReport();
				discountReport.setCostCenter(report.getCostCenter());
				// Each report gets its share of the sales amount: a report of 60 on a sales line
				// of 100 with a discount of 10 gets -6, rounded to the currency's decimals, so the
				// rounded shares may not sum exactly to the discount.
				discountReport.setAmount(-ABSNumberUtils.round(report.getAmount() * discount / salesLine.getAmount(), invoiceHeader.getCurrency().getDecimals()));
				discountReport.setInvoiceLine(line);
				reports.add(discountReport);
			}
		}
		line.setAllCostCenterReportLines(reports);
	}

	/** Adds per amount of the work order line's emblems (per key) the work order's discount on it as a negative line. */
	public void generateDiscountLinesEmblem(InvoiceHeader invoiceHeader, ArrayList<CostCenterReport> costCenterReportLines,
			ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines, WorkOrderLine workOrderLine, Map<Long, Double> amounts) throws ServerArchipelException {
		// A work order line without a work order counts as 0 %, so no lines are made.
		double percentage = workOrderLine.getWorkOrder() == null ? 0 : workOrderLine.getWorkOrder().getDiscountPercentage();
		if (percentage <= 0) {
			return;
		}
		for (double amount : amounts.values()) {
			// For example, an amount of 25.00 at 10 % gives a discount of 2.50 and a line of
			// -2.50; amounts that round to 0 give no line, and these lines get a null tax group.
			double discount = ABSNumberUtils.round(amount * percentage / 100, invoiceHeader.getCurrency().getDecimals());
			if (discount != 0) {
				createDiscountLine(invoiceHeader, workOrderLine, discount, null);
			}
		}
	}

	private InvoiceLineVarious createDiscountLine(InvoiceHeader invoiceHeader, WorkOrderLine workOrderLine, double discount,
			obvatia.bl.billing.TaxGroup taxGroup) throws ServerArchipelException {
		// Falls back to the code DISCOUNT when the work order line has no product.
		String code = workOrderLine.getProduct() != null ? workOrderLine.getProduct().getCode() : "DISCOUNT";
		// The discount is passed negated in both amount positions, so a positive discount becomes
		// a negative line.
		InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, code,
				getInvLineDescription(invoiceHeader.getCustomer().getLanguage(), invoiceEntities.getPlantLanguage()), -discount, 0, true, taxGroup,
				invoiceHeader.getInvoiceDate(), null, -discount, new ArrayList<>(), new HashMap<>(), invoiceHeader.getInvoiceBusinessUnit().getID(), 0, 0);
		line.setInvoiceLineSubType(invoiceLineSubType);
		// Each discount line takes the next number from the shared counter, so calling order
		// decides line numbering.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		return line;
	}
}
