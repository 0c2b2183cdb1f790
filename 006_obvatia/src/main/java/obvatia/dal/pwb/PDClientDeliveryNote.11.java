package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Handles the database queries and updates for client delivery notes: finding unassigned
 * notes, linking notes to route controls and stops, batch checks, and link records.
 */
@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Selects all client delivery notes that are not yet assigned to a route control.
	 * If ABSModules.RESIDENTDELNOTE is available, notes whose packing note has a given status are
	 * not considered.
	 *
	 * @param rc the route control
	 * @return the unassigned client delivery notes
	 * @throws ServerArchipelException
	 */
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc)
			throws ServerArchipelException {
		ArrayList<ClientDeliveryNote> allCDNs = new ArrayList<ClientDeliveryNote>();
		// Filters by the plant of the current business unit, not by the unit itself. Notes
		// processed by any business unit of that plant are returned.
		long currentBU = getSession().getCurrentBusinessUnit().getPlant().getID();
		long rcID = rc.getID();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		// Read once, because the same flag decides the extra select columns, the extra
		// placeholders and the extra reads per row. All three must stay in step or columns and
		// parameters shift.
		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		try {
			// Only notes without an invoice line, neither on the note itself nor on one of its
			// lines, are selected. Residents and private persons are selected in two unioned parts.
			sqlStatement = "select DISTINCT "
											+ "CDN.CLIENTDELIVERYNOTE_ID,\n                "
											+ "CDN.CLIENTDELIVERYNOTENUMBER,\n                "
											+ "CDN.DELIVERYDATE,\n                "
											+ "c.CUSTOMER_ID,\n                "
											+ "c.CUSTOMERNUMBER,\n                "
											+ "cl.client_id,\n                "
											+ "cl.clientnumber,\n                "
											+ "dp.deliverypoint_id "
											+ (hasRESIDENTDELNOTE ? ",cdn.packingnote_id, pn.notenumber" : "")
											+ "  from Clientdeliverynote CDN \n"
											+ (hasRESIDENTDELNOTE ? " left OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id " : "")
											+ "       ,STOP,\n       Client             cl,\n       clientresident     cr,\n       departmentroom     de,\n       department         d,\n       distributionpoint  dp,\n       CUSTOMER           c,\n       BUSINESSUNIT       BU\n "
											+ "where cdn.customer_link_id = c.customer_id\n   "
											+ "and cdn.client_link_id = cl.client_id\n   "
											+ "and cl.client_id = cr.client_id\n   "
											+ "and cr.departmentroom_id = de.departmentroom_id\n   "
											+ "and de.department_id = d.department_id\n   "
											+ "and de.distributionpoint_id = dp.distributionpoint_id\n   "
											+ "and d.customer_id = c.customer_id\n   "
											+ "AND STOP.ROUTECONTROL_ID = ?\n   "
											+ "AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n   "
											+ "AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n   "
											+ "and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n   "
											+ "AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n       "
											+ "nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n   "
											+ "AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n   "
											+ "AND BU.PLANT_ID = ?\n"
											+ "   AND cdn.invoiceline_id IS null" + "    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)"
											+ (hasRESIDENTDELNOTE ? " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?)) " : "")
											+ "union all\n"
											+ "select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n                "
											+ "CDN.CLIENTDELIVERYNOTENUMBER,\n                "
											+ "CDN.DELIVERYDATE,\n                "
											+ "c.CUSTOMER_ID,\n                "
											+ "c.CUSTOMERNUMBER,\n                cl.client_id\n,                "
											+ "cl.clientnumber,\n                "
											+ "dp.deliverypoint_id "
											+ (hasRESIDENTDELNOTE ? ",cdn.packingnote_id, pn.notenumber" : "")
											+ "  from Clientdeliverynote  CDN \n"
											+ (hasRESIDENTDELNOTE ? " LEFT OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id " : "")
											+ "       ,STOP,\n       client              cl,\n       clientprivateperson cp,\n       CUSTOMER            c,\n       deliverypoint       dp,\n       BUSINESSUNIT        BU\n "
											+ "where cdn.customer_link_id = c.customer_id\n   "
											+ "and cdn.client_link_id = cl.client_id\n   "
											+ "and cl.client_id = cp.client_id\n   "
											+ "and cp.deliverypoint_id = dp.deliverypoint_id\n   "
											+ "AND STOP.ROUTECONTROL_ID = ?\n   "
											+ "AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n   "
											+ "AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n   "
											+ "and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n   "
											+ "AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n       "
											+ "nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n   "
											+ "AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n   "
											+ "AND BU.PLANT_ID = ? "
											+ "   AND cdn.invoiceline_id IS null" + "    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)"
											+ (hasRESIDENTDELNOTE ? " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?))" : "");

			// Placeholders are bound in the order they appear in the text: route control, plant,
			// and the packing-note status code only when the module is present, then the same
			// again for the second union part. With the module that makes 6 parameters, without it
			// 4. Adding a placeholder to one part means adding a matching bind in both groups
			// below. The stop condition "(STATUS - 0) * (STATUS - 3) = 0" is true only for stop
			// status 0 or 3.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, currentBU);
			if (hasRESIDENTDELNOTE) {
				stmt.setString(index++, "30");
			}
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, currentBU);
			if (hasRESIDENTDELNOTE) {
				stmt.setString(index++, "30");
			}

			rs = stmt.executeQuery();

			ClientDeliveryNote cdn = null;
			// "union all" keeps rows found by both the resident and the private-person part. A
			// client in both would give the same note twice.
			while (rs.next()) {
				int idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setDeliveryDate(rs.getDate(idx++));
				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cdn.setCustomer(cust);
				Client client = new Client(rs.getLong(idx++));
				client.setClientNumber(rs.getLong(idx++));
				cdn.setClient(client);
				DeliveryPoint dp = new DeliveryPoint(rs.getLong(idx++));
				cdn.setDeliveryPoint(dp);
				if (hasRESIDENTDELNOTE) {
					PackingNote pn = new PackingNote(rs.getLong(idx++));
					pn.setNoteNumber(rs.getLong(idx++));
					// With the left outer join, a note without a packing note gives SQL nulls,
					// which getLong reads as 0. A note number of 0 therefore means no packing
					// note, and none is attached.
					if (pn.getNoteNumber() > 0) {
						cdn.setPackingNote(pn);
					}
				}
				allCDNs.add(cdn);
			}

			return allCDNs;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any failure the handler is called and null is returned, not an empty list.
			// Callers must tell a failure apart from "no notes".
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Save (update) a CND: associate the CDN with the given route control and stop.
	 */
	public void linkCNDToRC(RouteControl rc, ClientDeliveryNote cdn, Stop stop)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// this query also sets the delivery date to the driving date
			sqlStatement = "UPDATE clientdeliverynote cdn "
											+ "SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? "
											+ "WHERE cdn.clientdeliverynote_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, rc.getRoute().getID());
			stmt.setDate(idx++, rc.getDrivingDate());
			stmt.setLong(idx++, cdn.getID());
			// The number of updated rows is not checked. An id that matches no note passes
			// silently.
			stmt.executeUpdate();
		} catch (SQLException e) {
			// SQL errors are passed to the handler and not rethrown from here, so the caller
			// continues as if the update had run.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * Links all client delivery notes of the given packing note to the stop, its route control
	 * and route.
	 */
	public void updateAllCDNsBelongingToPN(Stop stop, long pn_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// this query also sets the delivery date to the driving date
			sqlStatement = "UPDATE clientdeliverynote cdn "
											+ "SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? "
											+ "WHERE cdn.packingnote_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, stop.getRouteControl().getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());
			stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
			stmt.setLong(idx++, pn_id);
			// Every note of the packing note gets the same stop, route control, route and delivery
			// date. If there are no such notes, nothing changes and no error is raised.
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(distinct DELIVERYDATE) "
											+ "  from CLIENTDELIVERYNOTE "
											+ " where BATCH_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			// A count query always returns one row, so this branch is only a guard.
			if (!rs.next()) {
				return false;
			}

			// count(distinct) ignores null delivery dates. A batch with no notes, or with notes
			// all on one date, gives false.
			return rs.getInt(1) > 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Failures are reported as false, the same as "only one date".
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Return a list with the status codes for the packing notes of client delivery notes on a
	 * given batch.
	 * 
	 * @param batchID the batch id
	 * @return the status codes
	 * @throws ServerArchipelException
	 */
	public List<String> getPackingNoteStatusForClientDelNotesInBatch(long batchID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			// One code per note that has a packing note, so the list can hold the same code many
			// times. Notes without a packing note are left out by the inner join.
			String sqlStatement = "select S.CODE "
											+ "  from CLIENTDELIVERYNOTE CDN, PACKINGNOTE PN, STATUS S "
											+ " where CDN.BATCH_ID = ? "
											+ "   and CDN.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
											+ "   and PN.STATUS_ID = S.STATUS_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (Exception e) {
			// After an error the rows read so far are still returned, which may be an empty list.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Batch update client delivery notes between a given customer, route and date . The new
	 * RouteControl, Stop and stopnumber will be set.
	 */
	public void batchUpdateClientDeliveryNotesForCustomerRouteDate(ArrayList<Stop> stops)
			throws ServerArchipelException {
		// An empty or null list returns before a connection or statement is obtained.
		if (stops == null || stops.isEmpty()) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int count = 0;
		int batchSize = 100;

		// Only notes with no stop yet (stop_id null or 0) are changed. Running it again for the
		// same stops does not move notes that were already assigned.
		String sql = "update clientdeliverynote\r\n   "
								 + "set stop_id         = ?,\r\n       "
								 + "routecontrol_id = ?,\r\n       "
								 + "stopnumber      = ?,\r\n       "
								 + "systemuser_id   = ?,\r\n       "
								 + "timestamp       = ?\r\n "
								 + "where clientdeliverynote_id in      \r\n       "
								 + "(select cdn.clientdeliverynote_id\r\n          "
								 + "from clientdeliverynote cdn, deliverypoint delp\r\n         "
								 + "where cdn.deliverydate = ?\r\n           "
								 + "and cdn.route_id = ?\r\n           "
								 + "and nvl(cdn.stop_id, 0) = 0\r\n           "
								 + "and delp.deliverypoint_id =\r\n               "
								 + "(select dp.deliverypoint_id\r\n                  "
								 + "from clientresident    cr,\r\n                       "
								 + "departmentroom    de,\r\n                       "
								 + "department        d,\r\n                       "
								 + "distributionpoint dp\r\n                 "
								 + "where cdn.client_link_id = cr.client_id\r\n                   "
								 + "and cr.departmentroom_id = de.departmentroom_id\r\n                   "
								 + "and de.department_id = d.department_id\r\n                   "
								 + "and de.distributionpoint_id = dp.distributionpoint_id\r\n\t\t\t\t\t\t\t\t\t\t"
								 + "and cdn.customer_link_id = ?\r\n                "
								 + "union \r\n                "
								 + "select cp.deliverypoint_id\r\n                  "
								 + "from clientprivateperson cp\r\n                 "
								 + "where cdn.client_link_id = cp.client_id\r\n\t\t\t\t\t\t\t\t\t\t"
								 + "and cdn.customer_link_id = ?)\r\n "
								 + "and (delp.deliverypoint_id = ? OR 1 = ?) )";

		try {
			stmt = con.prepareStatement(sql);
			for (Stop stop : stops) {
				// -1 can never equal a real delivery point id, so for such stops only the "1 = ?"
				// branch can let rows through.
				long deliveryPointID = (stop.getRouteStop() != null && stop.getRouteStop()
																																	 .getDeliveryPoint() != null) ? stop.getRouteStop()
																																																			.getDeliveryPoint()
																																																			.getID()
																											: -1;
				int idx = 1;
				stmt.setLong(idx++, stop.getID());
				stmt.setLong(idx++, stop.getRouteControl().getID());
				stmt.setInt(idx++, stop.getStopNumber());
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				// Taken fresh for each stop, so stops in one call can carry slightly different
				// timestamps.
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
				stmt.setLong(idx++, stop.getRouteStop().getRoute().getID());
				// Bound twice because the customer filter appears once in each branch of the union
				// that finds the client's delivery point.
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setLong(idx++, deliveryPointID);
				// "1 = ?" is only true (matching every delivery point) when the stop has none
				if (deliveryPointID > 0) {
					stmt.setLong(idx++, 2);
				} else {
					stmt.setLong(idx++, 1);
				}

				stmt.addBatch();
				count++;
				// Sends every 100 queued updates, so one batch never grows without limit. For 250
				// stops the batch runs after 100 and 200, and the last 50 go through the call
				// after the loop.
				if (count % batchSize == 0) {
					stmt.executeBatch();
				}
			}
			// Sends the rest of the queue. When the stop count is an exact multiple of 100 this
			// batch is empty.
			stmt.executeBatch();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Creates a link between a main client delivery note and a not main clientdeliverynote
	 * 
	 * @param mainClientDeliveryNoteID the id of the main client delivery note
	 * @param clientDeliveryNoteID the id of the secondary client delivery note
	 * @throws ServerArchipelException
	 */
	public void createLinkBetweenMainClientDeliveryNoteAndSecondary(
	                                                                long mainClientDeliveryNoteID,
	                                                                long clientDeliveryNoteID
	)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement =
					"insert into CLIENTDELIVERYNOTELINK CDNL\r\n  "
							+ "(CDNL.MAINCLIENTDELIVERYNOTE_ID,\r\n   "
							+ "CDNL.CLIENTDELIVERYNOTE_ID,\r\n   "
							+ "CDNL.SYSTEMUSER_ID,\r\n   "
							+ "CDNL.TIMESTAMP)\r\n"
							+ "values\r\n  (?, ?, ?, ?)";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, mainClientDeliveryNoteID);
			stmt.setLong(2, clientDeliveryNoteID);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));

			// Each call inserts a new link row stamped with the current user and time.
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Retrieve the client delivery note that has the uniqueResidentialItemID scanned in the
	 * residentialitemscan table.
	 * 
	 * @param clientID the client id
	 * @param batchID the batch id
	 * @param uniqueResidentialItemID the id of the scanned unique residential item
	 * @return the client delivery note, or null if none is found
	 * @throws ServerArchipelException
	 */
	public ClientDeliveryNote getClientDelNoteForExtraBox(
	                                                      long clientID,
	                                                      long batchID,
	                                                      long uniqueResidentialItemID
	)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID\r\n  "
											+ "from CLIENTDELIVERYNOTE CDN\r\n"
											+ "join RESIDENTIALITEMSCAN RSI\r\n    "
											+ "on RSI.CLIENTDELIVERYNOTENUMBER = CDN.CLIENTDELIVERYNOTENUMBER\r\n "
											+ "where CDN.CLIENT_LINK_ID = ?\r\n   "
											+ "and CDN.BATCH_ID = ?\t\t"
											+ "and RSI.TRANSACTIONTYPE_ID = ?\r\n   "
											+ "and RSI.UNIQUERESIDENTIALITEM_LINK_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, clientID);
			stmt.setLong(2, batchID);
			// The transaction type is fixed here; scans of other types never match.
			stmt.setLong(3, 2L);
			stmt.setLong(4, uniqueResidentialItemID);

			rs = stmt.executeQuery();

			// Only the first matching row is used. If several notes match, which one is returned
			// depends on the database's row order.
			if (!rs.next()) {
				return null;
			}

			return new ClientDeliveryNote(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception, so null means either "not found" or "failed".
		return null;
	}

	/**
	 * Returns whether a CDN exists for the given batch id or not
	 * 
	 * @param batchID the batch id
	 * @return true if at least one CDN exists for the batch
	 * @throws ServerArchipelException
	 */
	public boolean existsCDNForBatch(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0L;
		try {
			String sqlStatement = "select count(*)\r\n"
											+ "          from CLIENTDELIVERYNOTE CDN1\r\n"
											+ "         where CDN1.BATCH_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// An error leaves the count at 0, so a failed query also reports that no note exists.
		return result > 0;
	}
}
