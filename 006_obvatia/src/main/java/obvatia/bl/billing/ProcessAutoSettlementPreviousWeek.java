/*
 * Picks the plant's route controls driven last Monday through Sunday whose route is flagged for
 * automatic settlement and whose settlement status is not 3. It logs their count and hands all
 * their IDs, in driving-date order, to the settlement processing in one call. Nothing more runs
 * when none qualify.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (177): completes the settlement of the plant's route controls driven in the
 * previous week (Monday to Sunday) on routes set to settle automatically and not settled yet.
 */
@Service
@Scope("prototype")
public class ProcessAutoSettlementPreviousWeek implements IScheduledProcessProcessor, MethodObject {

	/**
	 * Performs the settlement itself; execute calls it once with the full ID list.
	 */
	private SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// There are no settings to check, so validation always passes.
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// with(MONDAY) moves to the Monday of the current ISO week, even from a Sunday. On a
		// Sunday, that is six days back, so the range is the week before the one ending today.
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1);
		// The between filter includes both ends, Monday and Monday+6. nvl treats a null status as
		// 0, so rows with no status are kept. The ordering settles earlier days first.
		List<Long> routeControls = BillingSql.list("select RC.ROUTECONTROL_ID from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
				+ " where RC.PLANT_ID = ? and RC.DRIVINGDATE between ? and ? and nvl(RC.SETTLEMENTSTATUS, 0) != 3 and R.AUTOMATICSETTLEMENT = 'Y'"
				+ " order by RC.DRIVINGDATE, RC.ROUTECONTROL_ID", rs -> rs.getLong(1), plantProcess.getPlant().getID(), Date.valueOf(monday),
				Date.valueOf(monday.plusDays(6)));
		logFile.addMessageLinePlusNewLine("Route controls to settle: " + routeControls.size());
		// With nothing to settle, no progress listener is created and the settlement processing is
		// not called.
		if (routeControls.isEmpty()) {
			return;
		}
		// The listener gets no callback object and is bound to the current server session.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(null, "AUTOSETTLEMENTPREVIOUSWEEK",
				"AutoSettlementPreviousWeek", ServerSessionMgr.getCurrentSession(), false);
		settlementAndSoilCountProcessing.completeSettlement(proxyPL, routeControls);
	}
}
