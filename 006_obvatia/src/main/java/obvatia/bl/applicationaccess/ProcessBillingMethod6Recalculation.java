/*
 * Recalculates the billing method 6 product-list lines of each customer whose default business
 * unit belongs to the plant and who has at least one billing method 6 line that is not yet
 * inactive today. The customer query returns distinct customer IDs. The lines of each customer are
 * loaded through pdPLPCBM6 and passed one at a time to callRecalculation. The message that call
 * returns is compared with the success message, and the resulting counts feed both the summary log
 * line and the final process status.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: recalculates the fixed billing quantity, circulating inventory and standard
 * delivery quantity of every active billing method 6 product of the plant's customers, so the
 * factors valid today are applied.
 */
@Service
@Scope("prototype")
public class ProcessBillingMethod6Recalculation implements IScheduledProcessProcessor, MethodObject {

	private PDPLPCBM6 pdPLPCBM6;
	private PDProductListPerCustomer pdProductListPerCustomer;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Customers are linked to the plant through their default business unit. The condition
		// DATEINACTIVE > today keeps only customers with a billing method 6 line still active.
		List<Long> customers = SqlRunner.list("select distinct PLPC.CUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC "
				+ "join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
				+ "where BU.PLANT_ID = ? and PLPC.BILLINGMETHOD = ? and PLPC.DATEINACTIVE > ?",
				rs -> rs.getLong(1), plantProcess.getPlant().getID(), 6, Date.valueOf(LocalDate.now()));
		int recalculated = 0;
		int failed = 0;
		String success = PDProductListPerCustomer.BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();
		for (long customerID : customers) {
			for (PLPCBM6 plpcBM6 : pdPLPCBM6.getAllPLPCBM6ForCustomer(customerID)) {
				// Each line is marked as having a changed factor before it is handed to
				// callRecalculation.
				plpcBM6.setChangedPLPCFactor(true);
				String message = pdProductListPerCustomer.callRecalculation(plpcBM6);
				// The comparison ignores case. Any other message, including null, counts as a
				// failure and is logged with priority 3 together with the line's ID.
				if (success.equalsIgnoreCase(message)) {
					recalculated++;
				} else {
					failed++;
					logFile.addMessageLinePlusNewLine("Recalculation " + message + " failed for product list line " + plpcBM6.getID(), 3);
				}
			}
		}
		logFile.addMessageLinePlusNewLine(recalculated + " billing method 6 products recalculated, " + failed + " failed");
		// Status is 2 when nothing failed, 6 when some lines were recalculated and some failed,
		// and 3 when all failed. With no lines at all, both counts are 0, which gives 2.
		plantProcess.setStatus(failed == 0 ? 2 : (recalculated > 0 ? 6 : 3));
	}
}
