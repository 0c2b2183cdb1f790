package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.billing.PDRouteControl;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: completes the settlement of the plant's route controls whose route is set
 * to automatic settlement and that are ready for it, each in its own transaction. Ends with
 * status 2 when all were settled, 6 when some failed and 3 when none could be settled.
 */
@Service
@Scope("prototype")
public class ProcessAutomaticSettlement implements IScheduledProcessProcessor, MethodObject {

	private PDRouteControl pdRouteControl;
	private SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// With settlement off, false is returned and a priority 3 line is logged.
		if (!getBooleanSettingValue(plantProcess.getPlant(), "SETTLEMENTACTIVE")) {
			logFile.addMessageLinePlusNewLine("System setting SETTLEMENTACTIVE is off: no automatic settlement", 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		List<RouteControl> routeControls = pdRouteControl.getAllRCsForAutomaticSettlementForCurrentPlant();
		if (routeControls.isEmpty()) {
			logFile.addMessageLinePlusNewLine("No route controls to settle");
			// The status is left unchanged when there is nothing to settle.
			return;
		}
		// One progress listener, writing to the plant process's log job, serves all route
		// controls.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(null, plantProcess.getAbsLogProcessJob(),
				"ProcessAutomaticSettlement", true);
		int failed = 0;
		for (RouteControl rc : routeControls) {
			String route = "route " + rc.getRoute().getRouteNumber() + " of " + rc.getDrivingDate();
			try {
				// A discarded settlement comes back as null.
				if (settlementAndSoilCountProcessing.completeSettlementWithCommit(proxyPL, rc.getID()) == null) {
					failed++;
					logFile.addMessageLinePlusNewLine("Settlement discarded for " + route, 3);
				} else {
					logFile.addMessageLinePlusNewLine("Settlement completed for " + route);
				}
			} catch (Exception e) {
				failed++;
				ExceptionHandlerServer.handleWithLogOnly(e, "Automatic settlement failed for route control " + rc.getID());
				logFile.addMessageLinePlusNewLine("Settlement failed for " + route + ": " + e.getMessage(), 3);
			}
		}
		// A discarded settlement counts as a failure, just as an exception does.
		plantProcess.setStatus(failed == 0 ? 2 : (failed < routeControls.size() ? 6 : 3));
	}
}
