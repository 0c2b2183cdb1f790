package obvatia.bl.webservice.process;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: a smart barcode carries the route number, route day and sort sequence of
 * the customer's stop, so the route of each active stop of the plant's routes is stored in the
 * customer's smart barcode history whenever it differs from the last one stored for that day;
 * barcodes printed for an earlier route are still recognised that way.
 */
@Service
@Scope("prototype")
public class ProcessStoreRouteChangesForSmartBarcodes implements IScheduledProcessProcessor, MethodObject {

	/**
	 * Reports false, with a log line, when the SMARTBARCODES module is not active.
	 */
	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		if (!hasModule(ABSModules.SMARTBARCODES)) {
			logFile.addMessageLinePlusNewLine("The SMARTBARCODES module is not active", 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The same day is used for two things: a stop is active when DATEACTIVE <= today <
		// DATEINACTIVE, and today is also the STARTDATE of every new history row.
		Date today = Date.valueOf(LocalDate.now());
		// Stops without a sort sequence are left out, because the barcode has nothing to carry for
		// them. Each row holds customer, route day, route number and sort sequence, in that order.
		List<long[]> stops = SqlRunner.list("select RS.CUSTOMER_ID, R.DRIVINGDAY_ID, R.ROUTENUMBER, RS.SORTSEQUENCE from ROUTESTOP RS "
				+ "join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID where R.PLANT_ID = ? and RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? "
				+ "and RS.SORTSEQUENCE is not null order by RS.CUSTOMER_ID, R.DRIVINGDAY_ID",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) }, plantProcess.getPlant().getID(), today, today);
		int stored = 0;
		for (long[] stop : stops) {
			// Only the newest history row for this customer and route day counts (highest
			// STARTDATE).
			long[] last = SqlRunner.first("select ROUTENUMBER, SORTSEQUENCE from CUSTOMERSMARTBARCODEHISTORY where CUSTOMER_ID = ? "
					+ "and ROUTEDAY = ? order by STARTDATE desc", rs -> new long[] { rs.getLong(1), rs.getLong(2) }, stop[0], stop[1]);
			// With no history yet, last is null and a row is always stored. An unchanged route
			// stores nothing, so running this again on the same day adds no rows.
			if (last != null && last[0] == stop[2] && last[1] == stop[3]) {
				continue;
			}
			// The history is append-only: older rows stay, so barcodes printed for an earlier
			// route can still be matched.
			SqlRunner.update("insert into CUSTOMERSMARTBARCODEHISTORY (CUSTOMER_ID, ROUTEDAY, ROUTENUMBER, SORTSEQUENCE, STARTDATE, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)", stop[0], stop[1], stop[2], stop[3], today,
					ServerSessionMgr.getCurrentSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
			stored++;
		}
		// The count is of inserted rows, not of stops read.
		logFile.addMessageLinePlusNewLine(stored + " route changes stored for smart barcodes");
	}
}
