package obvatia.bl.webservices.ra;

import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Proof of visit: a driver scans the barcode hung at a consumption point to prove the stop was
 * visited.
 */
@Service
@Scope("prototype")
public class RAMobileProofOfVisit extends RouteAssistantMobileBasicWS {

	/**
	 * Records in the proof of visit history the stops of the route controls where a scanned
	 * barcode (string value 1 of a route transaction of the stop) is the proof of visit barcode
	 * of a consumption point, once per stop and consumption point.
	 */
	public void processPovTransactions(List<Long> routeControlIDs) throws WebServicesException {
		// Returns without a query for a null or empty list, which keeps an empty "in ()" out of
		// the SQL.
		if (routeControlIDs == null || routeControlIDs.isEmpty()) {
			return;
		}
		int recorded;
		try {
			// The not-exists check means a rerun for the same route controls adds no second row.
			// The grouping keeps one row per stop and consumption point, with the latest device
			// scan time when a barcode was scanned several times.
			recorded = BillingSql.update("insert into PROOFOFVISITHISTORY (STOP_ID, DISTRIBUTIONPOINT_ID, SCANTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP)"
				+ " select RT.STOP_ID, DP.DISTRIBUTIONPOINT_ID, max(RT.PDACREATIONTIMESTAMP), ?, ? from ROUTETRANSACTION RT"
				+ " join DISTRIBUTIONPOINT DP on DP.PROOFOFVISITBARCODE = RT.STRINGVALUE1"
				+ " where RT.STOP_ID is not null and RT.ROUTECONTROL_ID in (" + BillingSql.marks(routeControlIDs) + ")"
				+ " and not exists (select 1 from PROOFOFVISITHISTORY H where H.STOP_ID = RT.STOP_ID and H.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID)"
				+ " group by RT.STOP_ID, DP.DISTRIBUTIONPOINT_ID",
				BillingSql.params(routeControlIDs, PDRowSupport.sysUserID(), PDRowSupport.now()));
		} catch (ServerArchipelException e) {
			// Callers of the web service get a WebServicesException only; the cause is kept.
			throw new WebServicesException(e.getMessage(), e);
		}
		// Written only at a debug level of 6 or more.
		writeMessage(recorded + " proofs of visit recorded", 6);
	}
}
