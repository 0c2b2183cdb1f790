/*
 * Reads the customer's sales history lines from the customer generator and groups them by a text
 * key, so that identical sales become one product invoice line. It then records every grouped
 * history line as processed in the shared invoice entities. Nothing happens unless the line type
 * is defined for the customer and the collection holds lines.
 */
package obvatia.bl.invgen.line.sales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;

/**
 * Sales lines of a periodical invoice (line type 5): the customer's garment sales not invoiced yet, one line per product, size, sales
 * price, discount and process business unit.
 */
@Service
@Scope("prototype")
public class InvoiceLineSalesPeriodical extends AbstractInvoiceLineGenerator {

	protected InvoiceLineSalesPeriodical() {
		super(5, 0);
	}

	@SuppressWarnings("unchecked")
	public void createSALESInvoiceLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(invoiceLineType)) {
			return;
		}
		Collection<GarmentSalesHistory> sales = (Collection<GarmentSalesHistory>) custInvGen.getInitialCollection(CustomerCollection.SALESHISTORYLINES);
		if (sales == null || sales.isEmpty()) {
			return;
		}
		// A LinkedHashMap keeps the groups in the order their first sale was met, so the lines
		// come out in history order.
		Map<String, List<GarmentSalesHistory>> groups = new LinkedHashMap<>();
		for (GarmentSalesHistory sale : sales) {
			// Null parts key as -1 and numbers print as Java text, e.g. product 12, no size, price
			// 9.5, discount 0.0 and business unit 3 give 12/-1/9.5/0.0/3.
			String key = id(sale.getProduct()) + "/" + id(sale.getSizeDefinition()) + "/" + sale.getSalesPrice() + "/" + sale.getDiscountPercentage() + "/"
					+ id(sale.getProcessBusinessUnit());
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(sale);
		}
		for (List<GarmentSalesHistory> group : groups.values()) {
			GarmentSalesHistory first = group.get(0);
			int quantity = group.stream().mapToInt(GarmentSalesHistory::getQuantity).sum();
			double amount = group.stream().mapToDouble(GarmentSalesHistory::getAmount).sum();
			// Price, discount, size and unit come from the group's first sale, which all its sales
			// share through the key; with no process business unit the invoice's business unit is
			// used.
			InvoiceLineProduct line = createProductInvoiceLineUS(invoiceHeader, first.getProduct(), first.getSizeDefinition(), null, null, null, 0, 0,
					first.getSalesPrice(), first.getDiscountPercentage(), 0, quantity, 0, true, null, new ArrayList<>(), new HashMap<>(), 0, true,
					first.getProcessBusinessUnit() != null ? first.getProcessBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID(), null, false);
			// The line amount is the sum of the group's amounts, e.g. 10.0 and 12.5 give 22.5.
			line.setAmount(amount);
			invoiceEntities.getProcessedInvoiceEntities().getSalesHistoryLines().addAll(group);
		}
	}

	private static long id(obvatia.bl.PersistentObject po) {
		return po == null ? -1 : po.getID();
	}
}
