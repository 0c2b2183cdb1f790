/*
 * Prices the repairs recorded on a client's delivery notes within the invoice period and writes
 * one line per repair type. A grouped SQL query gives the total quantity per type, and the
 * customer's active repair price lists are loaded once. Each type is then loaded, priced and
 * turned into a line. The method does not set custInvGen or invoiceEntities, so both must be set
 * before it is called.
 */
package obvatia.bl.invgen.line;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.scan.RepairType;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.scan.PDRepairType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Repair lines of a client (residential) invoice: the repairs of the client's items recorded on the
 * client's delivery notes of the invoice period, one line per repair type at the customer's repair
 * price (unit price plus the price per minute for the type's default time).
 */
@Service
@Scope("prototype")
public class InvoiceLineResidentialRepair extends AbstractInvoiceLineGenerator {

	protected InvoiceLineResidentialRepair() {
		super(6, 0);
	}

	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader, long clientID) throws ServerArchipelException {
		custInvGen.writeDebugMessage(1, "Create RESIDENTIAL REPAIR Invoice Lines");
		// Each row is {repair type ID, total quantity}, and the rows are ordered by type ID, which
		// is also the order of the lines.
		List<long[]> repairs = BillingSql.list("select RR.REPAIRTYPE_ID, sum(RR.QUANTITY) from RESIDENTIALREPAIR RR "
				+ "join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = RR.CLIENTDELIVERYNOTE_ID "
				+ "where CDN.CLIENT_LINK_ID = ? and CDN.DELIVERYDATE between ? and ? group by RR.REPAIRTYPE_ID order by RR.REPAIRTYPE_ID",
				rs -> new long[] { rs.getLong(1), rs.getLong(2) }, clientID, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
		if (repairs.isEmpty()) {
			return;
		}
		List<PriceListPerCustomer> repairPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), invoiceLineType,
				invoiceHeader.getInvoiceDate(), PriceListPerCustomer.class);
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		for (long[] repair : repairs) {
			RepairType repairType = new RepairType(repair[0]);
			// Loads the code, description and default time that the pricing and the line below
			// use.
			Main.getBean(PDRepairType.class).loadInfo(repairType);
			GenericRepairPrice price = pdPrices.findRepairPrice(repairPriceLists, repairType, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			// A repair type with no price is logged and skipped, so it leaves no line and no
			// amount on the invoice.
			if (price == null) {
				custInvGen.writeWarningLOG("\t\tClient invoice: no repair price for repair type " + repairType.getCode());
				continue;
			}
			// Example: a price of 5, 0.5 per minute and a default time of 10 give 5 + 0.5·10 = 10
			// per unit, and 3 repairs then give 30 after rounding.
			double unitPrice = price.getPrice() + price.getPricePerMinute() * repairType.getDefaultTime();
			InvoiceLineVarious line = createVariousInvoiceLine(invoiceHeader, repairType.getCode(), repairType.getStrDescription(), repair[1], 0, 0,
					ABSNumberUtils.round(repair[1] * unitPrice, decimals), unitPrice, invoiceHeader.getInvoiceBusinessUnit().getID(), "", 0, 0,
					repairType.getDefaultTime(), price.getPricePerMinute());
			line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		}
	}
}
