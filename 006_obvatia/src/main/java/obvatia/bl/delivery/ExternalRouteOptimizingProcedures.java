/*
 * Supports an external route optimizer in two independent steps. doExport writes the stops of one
 * driving date as CSV lines. doImportRouteStopChanges reads the optimizer's reply file and moves
 * each listed stop to the route control of the named route on that stop's own driving date,
 * renumbering the stop and updating its delivery notes through the data layer. Both wrap the
 * callback in a progress listener that the finally block ends. After a real import the reply file
 * is renamed to .done; a test run changes neither data nor file and only reports.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * External route optimization: the stops of the routes driving on a date are exported (route,
 * stop, stop number, customer, delivery point) to EXTROUTEOPTEXPORTPATH/stops_&lt;date&gt;.csv;
 * the optimizer's answer EXTROUTEOPTIMPORTPATH/routestopchanges.csv ("stop;route number;stop
 * number") moves stops (and their delivery notes) to the route control of that route on the same
 * date. A test run only reports the changes.
 */
@Service
@Scope("prototype")
public class ExternalRouteOptimizingProcedures implements MethodObject {

	static final String SETTING_EXPORT = "EXTROUTEOPTEXPORTPATH";
	static final String SETTING_IMPORT = "EXTROUTEOPTIMPORTPATH";

	private PDPackingNote pdPackingNote;

	public void doExport(CallbackObject callback, Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			// The query compares the allRoutes parameter with 'Y'; when it matches, the route
			// number range is ignored. Stops with status 1 or 4 are left out, and a stop without a
			// delivery point exports -1.
			List<String> lines = BillingSql.list("select R.ROUTENUMBER, S.STOP_ID, S.STOPNUMBER, C.CUSTOMERNUMBER, nvl(S.DELIVERYPOINT_ID, -1) from STOP S"
					+ " join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID"
					+ " where RC.DRIVINGDATE = ? and (? = 'Y' or R.ROUTENUMBER between ? and ?) and S.STATUS not in (1, 4) order by R.ROUTENUMBER, S.STOPNUMBER",
					rs -> rs.getInt(1) + ";" + rs.getLong(2) + ";" + rs.getInt(3) + ";" + rs.getLong(4) + ";" + rs.getLong(5), drivingDate, allRoutes, minRouteNumber,
					maxRouteNumber);
			// The file name holds only the driving date, so exporting the same date again
			// overwrites it.
			File file = new File(getStringSettingValue(SETTING_EXPORT), "stops_" + drivingDate + ".csv");
			try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
				for (String line : lines) {
					writer.println(line);
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
			progress.setMessage(lines.size() + " stops exported to " + file.getAbsolutePath());
		} finally {
			progress.endProcess();
		}
	}

	public void doImportRouteStopChanges(CallbackObject callback, boolean testRun) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		// The setting is read after startProcess but outside the try, so the finally block does
		// not cover this lookup.
		File file = new File(getStringSettingValue(SETTING_IMPORT), "routestopchanges.csv");
		try {
			// A missing file ends the run with an error message; the finally block still ends the
			// progress listener.
			if (!file.exists()) {
				progress.setErrorMessage("No route stop changes found: " + file.getAbsolutePath());
				return;
			}
			int moved = 0;
			// The whole file is read into memory as UTF-8 before any line is applied.
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split(";");
				// Lines with fewer than three fields, such as blank lines, are skipped without a
				// message; extra fields are ignored.
				if (f.length < 3) {
					continue;
				}
				try {
					long stopID = Long.parseLong(f[0].trim());
					int routeNumber = Integer.parseInt(f[1].trim());
					int stopNumber = Integer.parseInt(f[2].trim());
					// Finds the route control of the given route number that drives on the same
					// date as the stop's current route control, and returns its ID and route ID.
					// Example: for the line "501;7;3", stop 501 goes to route 7's control on that
					// date as stop 3.
					long[] target = BillingSql.first("select RC2.ROUTECONTROL_ID, RC2.ROUTE_ID from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID"
							+ " join ROUTECONTROL RC2 on RC2.DRIVINGDATE = RC.DRIVINGDATE join ROUTE R on R.ROUTE_ID = RC2.ROUTE_ID where S.STOP_ID = ? and R.ROUTENUMBER = ?",
							rs -> new long[] { rs.getLong(1), rs.getLong(2) }, stopID, routeNumber);
					// Null when the stop is unknown or route 7 has no route control on that date;
					// the line is reported and skipped.
					if (target == null) {
						progress.setErrorMessage("Stop " + stopID + ": route " + routeNumber + " does not drive on the stop's date");
						continue;
					}
					progress.setMessage("Stop " + stopID + " to route " + routeNumber + " as stop " + stopNumber);
					if (!testRun) {
						// The stop row is moved first, then its delivery notes are updated with
						// the new route control, stop number and route.
						BillingSql.update("update STOP set ROUTECONTROL_ID = ?, STOPNUMBER = ?, TIMESTAMP = ? where STOP_ID = ?", target[0], stopNumber, PDRowSupport.now(),
								stopID);
						pdPackingNote.updateForExternalOptimizing(stopID, stopID, target[0], stopNumber, target[1]);
					}
					// Counted in test runs too, so the final message gives how many stops would
					// move.
					moved++;
				} catch (NumberFormatException e) {
					// A non-numeric field reports the line and continues with the next one.
					progress.setErrorMessage("Line not readable: " + line);
				}
			}
			progress.setMessage(moved + " stops " + (testRun ? "would be moved (test run)" : "moved"));
			// Only a real run renames the file, even if some lines were skipped. A failed rename
			// gives a warning, and the next import would read the same file again.
			if (!testRun && !file.renameTo(new File(file.getPath() + ".done"))) {
				progress.setWarningMessage("The file could not be renamed");
			}
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			progress.endProcess();
		}
	}
}
