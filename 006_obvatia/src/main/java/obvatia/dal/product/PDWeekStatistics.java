/*
 * Folds invoices into weekly totals. For each invoice it reads the date and DELTOCUSTOMER_LINK_ID,
 * which fills CUSTOMER_ID, and works out the ISO week. It then sums the invoice lines per turnover
 * group and adds each sum to the matching WEEKSTATISTICS row, inserting that row when none exists
 * yet.
 */
package obvatia.dal.product;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Invoiced amounts per customer, ISO year and week of the invoice date, and turnover group
 * (WEEKSTATISTICS), kept apart for revenue invoices.
 */
@Repository
public class PDWeekStatistics implements IPersistenceDelegateBasic {

	/**
	 * Adds the amounts of the finalized invoices to the statistics of their week.
	 */
	public void fillWeekStatistics(List<?> invoices, boolean revenueInvoices) throws ServerArchipelException {
		// Each element must be an InvoiceHeader; only its ID is used, and the rest is read from
		// the database.
		for (Object o : invoices) {
			long invoiceHeaderID = ((InvoiceHeader) o).getID();
			Object[] header = BillingSql.first("select INVOICEDATE, DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?",
					rs -> new Object[] { rs.getDate(1), rs.getLong(2) }, invoiceHeaderID);
			// Invoices without a header row or date are skipped.
			if (header == null || header[0] == null) {
				continue;
			}
			LocalDate date = ((Date) header[0]).toLocalDate();
			// The week-based year is paired with the week, since days around the turn of the year
			// can belong to a week of the neighbouring year.
			int year = date.get(IsoFields.WEEK_BASED_YEAR);
			int week = date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
			List<Object[]> amounts = BillingSql.list("select TURNOVERGROUP_ID, sum(AMOUNT) from INVOICELINE where INVOICEHEADER_ID = ? group by TURNOVERGROUP_ID",
					rs -> new Object[] { rs.getObject(1), rs.getDouble(2) }, invoiceHeaderID);
			for (Object[] amount : amounts) {
				// coalesce with -1 lets a null turnover group match the stored null row; zero
				// updated rows lead to the insert below.
				int updated = BillingSql.update("update WEEKSTATISTICS set AMOUNT = AMOUNT + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and YEAR = ? and WEEK = ?"
						+ " and coalesce(TURNOVERGROUP_ID, -1) = coalesce(?, -1) and REVENUE = ?", amount[1], PDRowSupport.sysUserID(), PDRowSupport.now(), header[1], year, week,
						amount[0], revenueInvoices);
				if (updated == 0) {
					BillingSql.update("insert into WEEKSTATISTICS (WEEKSTATISTICS_ID, CUSTOMER_ID, YEAR, WEEK, TURNOVERGROUP_ID, AMOUNT, REVENUE, SYSTEMUSER_ID, TIMESTAMP)"
							+ " values (SEQ_WEEKSTATISTICS.nextval, ?, ?, ?, ?, ?, ?, ?, ?)", header[1], year, week, amount[0], amount[1], revenueInvoices,
							PDRowSupport.sysUserID(), PDRowSupport.now());
				}
			}
		}
	}
}
