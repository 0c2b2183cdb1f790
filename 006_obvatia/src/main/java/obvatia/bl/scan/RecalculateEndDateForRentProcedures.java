package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.callback.CallbackObject;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Date;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Recalculates the end date of the full rent of the garments issued on rent, for the customers,
 * products, sizes and last issue dates in the given ranges (and, when given, for the product
 * list lines with the residual value scheme). Every item whose end date changes is written to
 * the log file RecalculateEndDateForRent; the new end date is stored unless it is a test run.
 */
@Service
@Scope("prototype")
public class RecalculateEndDateForRentProcedures implements MethodObject {

	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	/**
	 * These fields hold the state of one run. They are set at the start of doRecalculate and used
	 * by the two public methods below while the recalculation is running.
	 */
	private ScheduledProcessLogFile log;
	private ProxyCallbackProgressListener progress;
	private boolean testRun;
	private int changed;

	/**
	 * @param minCustomer           lowest customer number, -1 for all customers
	 * @param minProduct            lowest product code, null for all products
	 * @param minSize               lowest size code, null for all sizes
	 * @param minDate               lowest last issue date, null for any date
	 * @param isTestRun             only report the new end dates, store nothing
	 * @param residualValueSchemeID only the product list lines with this scheme; zero or less for all
	 */
	public void doRecalculate(CallbackObject callback, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize,
			String maxSize, Date minDate, Date maxDate, boolean isTestRun, long residualValueSchemeID) throws ServerArchipelException {
		progress = new ProxyCallbackProgressListener(callback);
		testRun = isTestRun;
		// The counter is reset so that a reused instance does not add to an earlier run.
		changed = 0;
		// The timestamp in the name gives each run its own log file.
		log = new ScheduledProcessLogFile("RecalculateEndDateForRent", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")), null, 1);
		try {
			progress.startProcess();
			log.addMessageLinePlusNewLine("Customers " + (minCustomer == -1 ? "all" : minCustomer + " - " + maxCustomer)
					+ ", products " + (minProduct == null ? "all" : minProduct + " - " + maxProduct)
					+ ", sizes " + (minSize == null ? "all" : minSize + " - " + maxSize)
					+ ", last issue dates " + (minDate == null ? "all" : minDate + " - " + maxDate)
					+ (residualValueSchemeID > 0 ? ", residual value scheme " + residualValueSchemeID : "")
					+ (isTestRun ? " (test run, nothing is stored)" : ""));
			// This object is handed to the recalculation, which calls
			// writeHeaderInformationoLogFile and processOneUniqueItem for the item lines.
			pdUniqueItem.recalculateEndDateForRent(minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, minDate, maxDate,
					residualValueSchemeID, this);
			log.addMessageLinePlusNewLine(changed + " items with a new end date" + (isTestRun ? " (not stored)" : ""));
			progress.setMessage(changed + " items with a new end date");
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The log is closed in finally, so lines written before a failure are kept.
			ScheduledProcessLogFile.close(log);
			progress.endProcess();
		}
	}

	/**
	 * The header of the item lines; the number is the expected number of items (a hint only).
	 */
	public void writeHeaderInformationoLogFile(int expectedItems) throws ServerArchipelException {
		// With zero or fewer expected items, the progress bar is left without a size.
		if (expectedItems > 0) {
			progress.setNoOfUnitsBar(expectedItems);
		}
		log.addMessageLinePlusNewLine("Customer;Wearer;Product;Size;Finishing method;ID code;Old end date;New end date");
	}

	/**
	 * One item whose end date changes: the current end date is held in the last issue date of its
	 * fixed info, the new one in the end date of the full rent.
	 */
	public void processOneUniqueItem(UniqueItemNonPool ui) throws ServerArchipelException {
		UniqueItemFixedInfo info = ui.getUniqueItemFixedInfo();
		// The fields follow the header columns in order. The finishing method must be set; only
		// its code may be null.
		log.addMessageLinePlusNewLine(ui.getWearerEmployment().getWearer().getCustomer().getNumber() + ";"
				+ ui.getWearerEmployment().getWearer().getWearerNumber() + ";" + ui.getProduct().getCode() + ";"
				+ ui.getSizeDefinition().getCode() + ";" + (ui.getFinishingMethod().getCode() == null ? "" : ui.getFinishingMethod().getCode()) + ";"
				+ ui.getPrimaryID() + ";" + (info.getLastIssueDate() == null ? "" : info.getLastIssueDate()) + ";" + info.getEndDateFullRent());
		// A test run still logs and counts the item but stores nothing.
		if (!testRun) {
			pdUniqueItemFixedInfo.updateEndDateFullRent(ui.getID(), info.getEndDateFullRent());
		}
		changed++;
		progress.incrementBar();
	}
}
