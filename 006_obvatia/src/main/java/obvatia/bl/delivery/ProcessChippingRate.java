/*
 * For each active product list line that uses a chipping rate, counts the matching items and how
 * many of them have a secondary ID, then logs the percentage; nothing is stored. Formula 1 counts
 * the customer's items with status UI 20. Any other formula value counts the items
 * delivery-scanned for the customer in the last four weeks.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Chipping rate of the product list lines that use it (USECHIPPINGRATEDEE or
 * USECHIPPINGRATEEXCHCART): the share of items with a chip (secondary ID) among the items in
 * circulation of the customer's article (formula 1, standard), or among the items delivered
 * in the last four weeks (formula 2, deviating). The rates are written to the run's log.
 */
@Service
@Scope("prototype")
public class ProcessChippingRate implements MethodObject {

	/**
	 * Any formula value other than this one selects the delivery scan count.
	 */
	static final int STANDARD_FORMULA = 1;

	private AppServerCache appServerCache;

	public void calculateChippingPercentage(PlantProcess plantProcess, int formula) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ChippingRate");
		try {
			long inCirculation = appServerCache.getStatusID("UI", "20", Locale.getDefault());
			Date fourWeeksBack = Date.valueOf(LocalDate.now().minusWeeks(4));
			// A line is active when it has no inactive date or one after today.
			List<long[]> lines = BillingSql.list("select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER PLPC"
					+ " where (PLPC.USECHIPPINGRATEDEE = 'Y' or PLPC.USECHIPPINGRATEEXCHCART = 'Y') and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?)",
					rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) }, Date.valueOf(LocalDate.now()));
			for (long[] line : lines) {
				long[] counts;
				if (formula == STANDARD_FORMULA) {
					// count(UI.SECONDARYID) counts only the items whose secondary ID is not null.
					counts = BillingSql.first("select count(*), count(UI.SECONDARYID) from UNIQUEITEM UI where UI.RELATEDCUSTOMER_ID = ? and UI.PRODUCT_ID = ?"
							+ " and UI.SIZEDEFINITION_ID = ? and UI.STATUS_ID = ?", rs -> new long[] { rs.getLong(1), rs.getLong(2) }, line[1], line[2], line[3], inCirculation);
				} else {
					// This counts join rows, so an item scanned twice in the four weeks counts
					// twice in both numbers.
					counts = BillingSql.first("select count(*), count(UI.SECONDARYID) from DELIVERYSCAN DS join UNIQUEITEM UI on UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID"
							+ " where DS.CUSTOMER_LINK_ID = ? and UI.PRODUCT_ID = ? and UI.SIZEDEFINITION_ID = ? and DS.SCANTIMESTAMP >= ?",
							rs -> new long[] { rs.getLong(1), rs.getLong(2) }, line[1], line[2], line[3], fourWeeksBack);
				}
				// Example: 50 items with 40 chipped give 80.0; no items, or no row, give 0 instead
				// of a division by zero.
				double percentage = counts == null || counts[0] == 0 ? 0d : 100d * counts[1] / counts[0];
				log.addMessageLinePlusNewLine(String.format("Product list line %d: %d of %d items chipped, %.1f%% (formula %d)", line[0],
						counts == null ? 0 : counts[1], counts == null ? 0 : counts[0], percentage, formula));
			}
		} finally {
			// The log is closed even when a query fails.
			ScheduledProcessLogFile.close(log);
		}
	}
}
