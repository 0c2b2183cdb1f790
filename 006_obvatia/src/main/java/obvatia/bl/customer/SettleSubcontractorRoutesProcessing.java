/*
 * Scheduled process for a plant: it asks pdCustomerProcessing for the subcontractor route controls
 * up to today and passes them all to settlementAndSoilCountProcessing.completeSettlement, with a
 * progress listener that logs under its own process name.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomerProcessing;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import org.springframework.stereotype.Service;

/**
 * Scheduled process: completes the settlement of the past route controls that only serve
 * subcontractor customers.
 */
@Service
public class SettleSubcontractorRoutesProcessing implements MethodObject {

	private PDCustomerProcessing pdCustomerProcessing;
	private SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;

	/**
	 * Returns the number of route controls handed to the settlement.
	 */
	public int runProcess(PlantProcess plantProcess) throws ServerArchipelException {
		// Today's date goes to the query, which decides which route controls count as past.
		List<Long> routeControls = pdCustomerProcessing.getSubcontractorRouteControls(plantProcess.getPlant().getID(), Date.valueOf(LocalDate.now()));
		if (routeControls.isEmpty()) {
			// When there is nothing to do, no listener is built and no settlement runs.
			return 0;
		}
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(null, "SETTLESUBCONTRACTORROUTES",
				"SettleSubcontractorRoutes", ServerSessionMgr.getCurrentSession(), false);
		settlementAndSoilCountProcessing.completeSettlement(proxyPL, routeControls);
		// This is the number of route controls handed over, not a count of successful settlements.
		return routeControls.size();
	}
}
