/*
 * For each route control, the route and driving date are read first and then the stops in
 * stop-number order. For each stop's customer link and delivery point, pdWorkOrder supplies the
 * orders to link. Each order is updated with the route control, the stop and a new timestamp, and
 * the number of affected rows gives the per-control count. The progress bar is sized to the number
 * of IDs passed in.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Links the open orders of the customers on the route controls to them: per stop the orders of the
 * customer (and delivery point) for the route and driving date get the route control and stop.
 */
@Service
@Scope("prototype")
public class LinkOrdersToRouteStatusControlProcess implements MethodObject {

	private PDWorkOrder pdWorkOrder;

	public void startProcess(CallbackObject callback, ArrayList routeControlIDs, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(callback, dialogCode, "LinkOrdersToRouteStatusControl",
				obvatia.bl.session.ServerSessionMgr.getCurrentSession(), true);
		progress.startProcess();
		try {
			// The bar is advanced only for route controls that are found, since unknown IDs skip
			// the increment.
			progress.setNoOfUnitsBar(routeControlIDs.size());
			for (Object o : routeControlIDs) {
				// The list may hold persistent objects or plain numbers; both give the ID.
				long routeControlID = o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue();
				// Element 0 is a boxed Long and element 1 a Date, which is what the casts in the
				// order lookup below rely on.
				Object[] routeAndDate = BillingSql.first("select ROUTE_ID, DRIVINGDATE from ROUTECONTROL where ROUTECONTROL_ID = ?",
						rs -> new Object[] { rs.getLong(1), rs.getDate(2) }, routeControlID);
				// An unknown route control ID is skipped without a message.
				if (routeAndDate == null) {
					continue;
				}
				// Each stop becomes {stop ID, customer link ID, delivery point ID}. A stop with no
				// delivery point gets -1.
				List<long[]> stops = BillingSql.list("select STOP_ID, CUSTOMER_LINK_ID, nvl(DELIVERYPOINT_ID, -1) from STOP where ROUTECONTROL_ID = ? order by STOPNUMBER",
						rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, routeControlID);
				int linked = 0;
				for (long[] stop : stops) {
					for (Object order : pdWorkOrder.getAllOrdersToLinkToRouteStatusControl(stop[1], stop[2], (Long) routeAndDate[0], (Date) routeAndDate[1])) {
						long workOrderID = order instanceof PersistentObject ? ((PersistentObject) order).getID() : ((Number) order).longValue();
						// The count adds up the rows the update reports, so an order whose row was
						// not found adds 0.
						linked += BillingSql.update("update WORKORDER set ROUTECONTROL_ID = ?, STOP_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", routeControlID, stop[0],
								PDRowSupport.now(), workOrderID);
					}
				}
				progress.setMessage("Route control " + routeControlID + ": " + linked + " orders linked");
				progress.incrementBar();
			}
		} finally {
			progress.endProcess();
		}
	}
}
