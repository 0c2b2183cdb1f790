package obvatia.bl.customer;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.IProgressListener;
import obvatia.dal.customer.PDCustomerProcessing;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import org.springframework.stereotype.Service;

/**
 * Scheduled process: completes the settlement of the past route controls of routes set to
 * automatic settlement (the routes that deliver web catalog orders).
 */
@Service
public class SettleWebCatalogRoutesProcessing implements MethodObject {

	private PDCustomerProcessing pdCustomerProcessing;
	private SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;

	/**
	 * Progress listener for processes that run without a client: all messages are dropped.
	 */
	public static class MyDummyProgressListener implements IProgressListener {
	}

	/**
	 * Returns the number of route controls handed to the settlement.
	 */
	public int runProcess(PlantProcess plantProcess) throws ServerArchipelException {
		// Today's date is the bound for which route controls count as past.
		List<Long> routeControls = pdCustomerProcessing.getAutomaticSettlementRouteControls(plantProcess.getPlant().getID(), Date.valueOf(LocalDate.now()));
		if (routeControls.isEmpty()) {
			return 0;
		}
		// The listener is given no client callback (null), only the process key, the log name and
		// the current session.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(null, "SETTLEWEBCATALOGROUTES",
				"SettleWebCatalogRoutes", ServerSessionMgr.getCurrentSession(), false);
		settlementAndSoilCountProcessing.completeSettlement(proxyPL, routeControls);
		// This is the number handed over, not the number the settlement actually completed.
		return routeControls.size();
	}
}
