package obvatia.dal.scan;

import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {
	private PDPackingNote pdPackingNote;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private ContractService contractService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Fills route, stop, dispatch card count, next delivery date and truck load status of the scan
	 * for the given processing plant.
	 */
	private void setDeliveryScanDeliveryInfo(long processingPlantID, DTODeliveryScan delScan)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Get the delivery information for the scanned customer/department/stop/deliverydate
		long customerId = delScan.getCustomer().getID();
		long departmentId = delScan.getDepartment().getID();
		long distributionpointId = delScan.getDistributionPoint().getID();
		long deliverypointId = delScan.getDeliveryPoint().getID();
		Date currentDate = Date.valueOf(LocalDate.now());
		try {

			// Find out the route of the scan
			// check if a next delivery date exists
			// If not, no delivery information is gathered
			final String sqlNextDelDateNotNull =
					"select D.FREQUENCY, \n" +
							"       D.OFFSETWEEK, \n" +
							"       nvl(RUIR.ROUTE_ID, R.ROUTE_ID) ROUTE_ID, \n" +
							"       nvl(RUIR.ROUTENUMBER, R.ROUTENUMBER) ROUTENUMBER, \n" +
							"       nvl(RUIR.DESCRIPTION, R.DESCRIPTION) DESCRIPTION, \n" +
							"       nvl(SUIR.STOP_ID, -1) STOP_ID, \n" +
							"       nvl(SUIR.STOPNUMBER, RS.STOPNUMBER) STOPNUMBER, \n" +
							"       RS.SOILTICKETS \n" +
							"  from ROUTE R \n" +
							"  left outer join ROUTE RUIR on RUIR.ROUTE_ID = ? \n" +
							"  left outer join STOP SUIR on SUIR.STOP_ID = ?,  \n" +
							"    ROUTESTOP RS, CUSTOMERDELIVERYSCHEME C, DELIVERYSCHEME D \n" +
							" where R.ROUTE_ID = RS.ROUTE_ID \n" +
							"   and C.DELIVERYSCHEME_ID = D.DELIVERYSCHEME_ID \n" +
							"   and C.ACTIVE = 'Y' \n" +
							"   and C.CUSTOMER_ID = ? \n" +
							"   and C.DAY_ID = ? \n" +
							"   and R.PLANT_ID = ? \n" +
							"   and R.DRIVINGDAY_ID = C.DAY_ID \n" +
							"   and nvl(RS.DELIVERYPOINT_ID, ?) = ? \n" +
							"   and RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? \n" +
							"   and exists (select 1 \n" +
							"          from DELIVERYSCHEMESPERSTOP DSS \n" +
							"         where DSS.CUSTOMER_ID = C.CUSTOMER_ID \n" +
							"           and DSS.DELIVERYSCHEME_ID = D.DELIVERYSCHEME_ID \n" +
							"           and DSS.DAY_ID = C.DAY_ID \n" +
							"           and DSS.ROUTESTOP_ID = RS.ROUTESTOP_ID) \n" +
							"   order by D.FREQUENCY asc";

			// Check last delivery

			boolean checkSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
			// With settlement active the route lookup is asked for invoicesGenerated 1, otherwise
			// -1; the flag is passed through unchanged.
			int invoicesGenerated = checkSettlementActive ? 1 : -1;

			UniqueItemRoute uir = pdUniqueItemRoute.determineDeliveryDateRouteClean(processingPlantID, customerId,
					deliverypointId, departmentId, 2, currentDate, -1L, distributionpointId, null,
					false, invoicesGenerated);
			// -1 stands for no planned route. The outer join on ROUTE RUIR then matches no row, so
			// nvl falls back to the route of the matching ROUTESTOP.
			long uirRouteId = uir.getPlannedOutRoute() != null ? uir.getPlannedOutRoute().getID() : -1L;
			// Likewise -1 for no stop. STOP_ID then comes back as -1 while STOPNUMBER falls back
			// to the ROUTESTOP value.
			long uirStopId = uir.getLastOutStop() != null ? uir.getLastOutStop().getID() : -1L;
			if (uir.getPlannedOutRouteControl() != null) {
				delScan.setRouteControl(uir.getPlannedOutRouteControl());
			}
			// Calculate next delivery date
			if (uir.getPlannedOutDate() == null)
			// Without a planned date of the UIR, the next delivery date is calculated from the contract
			{
				try {
					Date nextDelDate = contractService.getNextDeliveryDate(null, customerId, departmentId, 2, true);
					delScan.setNextDelDate(nextDelDate);
				} catch (ServerArchipelException ex) {
					// A failure from the contract is only logged. The date stays unset and the
					// method returns at the null check below.
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error calculating next delivery day");
				}
			} else
			// Otherwise use the determined driving date of the UIR if it is returned
			{
				delScan.setNextDelDate(uir.getPlannedOutDate());
			}
			// Without a next delivery date no route, stop or truck load status is gathered.
			if (delScan.getNextDelDate() == null) {
				logger.debug("No delivery date determined for customer id " + customerId + ", department id " + departmentId);
				return;
			}
			// Determine delivery information
			int index = 1;
			// Day, week and year come from the UIR planned date, not from a date calculated from
			// the contract.
			int day = ABSDateUtils.getABSDayOfWeek(uir.getPlannedOutDate());
			int week = ABSDateUtils.getWeekNumber(uir.getPlannedOutDate());
			int year = ABSDateUtils.getYearNumberOfWeek(uir.getPlannedOutDate());
			stmt = con.prepareStatement(sqlNextDelDateNotNull);
			stmt.setLong(index++, uirRouteId);
			stmt.setLong(index++, uirStopId);
			stmt.setLong(index++, customerId);
			stmt.setInt(index++, day);
			stmt.setLong(index++, processingPlantID);
			// The delivery point is bound twice for nvl(RS.DELIVERYPOINT_ID, ?) = ?. A route stop
			// with no delivery point therefore matches any delivery point.
			stmt.setLong(index++, deliverypointId);
			stmt.setLong(index++, deliverypointId);
			// The date is bound twice for the half-open window DATEACTIVE <= date < DATEINACTIVE.
			// A stop that turns inactive on the delivery date is excluded.
			stmt.setDate(index++, delScan.getNextDelDate());
			stmt.setDate(index++, delScan.getNextDelDate());

			rs = stmt.executeQuery();
			boolean deliveryInfoFound = false;
			// Rows come ordered by ascending scheme frequency. The first row whose scheme delivers
			// in the target week wins, and the loop stops after it.
			while (rs.next() && !deliveryInfoFound) {
				index = 1;
				int delSchemeFrequency = rs.getInt(index++);
				int delSchemeOffset = rs.getInt(index++);
				// Skip schemes whose frequency and offset do not make this week a delivery week,
				// for example every second week in the off week.
				if (!Main.getBean(DeliverySchemeProcedures.class).isWeekDeliveryWeek(year, week, delSchemeFrequency, delSchemeOffset)) {
					continue;
				}
				Route deliveryRoute = new Route(rs.getLong(index++));
				deliveryRoute.setRouteNumber(rs.getInt(index++));
				deliveryRoute.setDescription(rs.getString(index++));
				delScan.getRouteControl().setRoute(deliveryRoute);
				Stop deliveryStop = new Stop(rs.getLong(index++));
				deliveryStop.setStopNumber(rs.getInt(index++));
				delScan.setStop(deliveryStop);
			// Index is now 8, the SOILTICKETS column, which is stored as the number of dispatch
			// cards.
			delScan.setNumberDispatchCards(rs.getInt(index));
				deliveryInfoFound = true;
			}
			if (!deliveryInfoFound) {
				logger.debug("No delivery information determined for customer id " + customerId +
						", deliverypoint id " + deliverypointId +
						", deliverydate " + new SimpleDateFormat("dd-MM-yyyy").format(delScan.getNextDelDate()));
			}
			// Truck load status is looked up only once a route is known, keyed by that route and
			// the next delivery date.
			if (delScan.getRouteControl().getRoute() != null) {
				delScan.getRouteControl().setRouteControlExtraInfo(pdRouteControlExtraInfo.getTruckLoadStatusForRouteIdAndDrivingDate(delScan.getRouteControl().getRoute().getID(), delScan.getNextDelDate()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns SQL fragments for scheduled runs only; otherwise it returns an empty string.
	 * Fragment 1 is the STOPROUTES CTE, 2 is the extra select columns (starting with a comma), 3
	 * is the join. Any other number gives an empty string.
	 */
	public String retrieveSelectBasedOnUsage(boolean isScheduledProcess, int noOfScript) {
		if (!isScheduledProcess) {
			return "";
		}
		switch (noOfScript) {
			case 1:
				// The CTE binds the driving date twice, then the plant and the merchandise type.
				// It keeps route controls driving 0 to DAYSBEFORETOGENERATEGARMDELN days after
				// that date. STOP_ID is taken from the lowest ROUTESTOP_ID, while ROUTESTOP_ID
				// itself is the highest per customer and delivery point.
				return "with STOPROUTES as\r\n" +
						" (select CUSTOMER_LINK_ID,\r\n" +
						"                  DELIVERYPOINT_ID,\r\n" +
						"                  max(ROUTESTOP_ID) OVER(partition by CUSTOMER_LINK_ID, DELIVERYPOINT_ID) ROUTESTOP_ID,\r\n" +
						"                  min(STOP_ID) KEEP(DENSE_RANK first order by ROUTESTOP_ID nulls last) OVER(partition by CUSTOMER_LINK_ID, DELIVERYPOINT_ID) STOP_ID,\r\n" +
						"                  ROUTECONTROL.ROUTECONTROL_ID,\r\n" +
						"                  ROUTE.ROUTE_ID,\r\n" +
						"                  ROUTE.ROUTENUMBER,\r\n" +
						"                  ROUTE.DESCRIPTION,\r\n" +
						"\t\t\t\t\t\t\t\t\t ROUTECONTROL.DRIVINGDATE\r\n" +
						"    from STOP, ROUTECONTROL, ROUTE\r\n" +
						"   where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID\r\n" +
						"     and ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID\r\n" +
						"     and ROUTE.DAYSBEFORETOGENERATEGARMDELN > 0\r\n" +
						"     and TRUNC(ROUTECONTROL.DRIVINGDATE) - ? >= 0\r\n" +
						"     and TRUNC(ROUTECONTROL.DRIVINGDATE) - ? <= ROUTE.DAYSBEFORETOGENERATEGARMDELN\r\n" +
						"     and ROUTECONTROL.INVOICESGENERATED = \r\n" +
						"1\r\n" +
						"     and STOP.STATUS in (0,3)\r\n" +
						"     and ROUTE.PLANT_ID = ?\r\n" +
						"\t\t\tand exists\r\n" +
						"   (select *\r\n" +
						"            from CUSTOMERDELIVERYDAY\r\n" +
						"           where CUSTOMERDELIVERYDAY.CUSTOMER_ID = CUSTOMER_LINK_ID\r\n" +
						"             and CUSTOMERDELIVERYDAY.DAY_ID = ROUTE.DRIVINGDAY_ID\r\n" +
						"             and CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?) )";
			case 2:
				return ",\r\n" +
						"       SR.STOP_ID,\r\n" +
						"       S.STOPNUMBER,\r\n" +
						"       SR.ROUTECONTROL_ID,\r\n" +
						"       SR.ROUTE_ID,\r\n" +
						"       SR.ROUTENUMBER,\r\n" +
						"       SR.DESCRIPTION,\r\n" +
						"\t\t\t\tSR.DRIVINGDATE,\r\n" +
						"       (select RS.SOILTICKETS\r\n" +
						"          from ROUTESTOP RS\r\n" +
						"         where RS.ROUTESTOP_ID = SR.ROUTESTOP_ID) SOILTICKETS \r\n";
			case 3:
				// A route stop without a delivery point is used only when the customer has no
				// route stop for the exact delivery point.
				return " join STOPROUTES SR\r\n" +
						"    on SR.CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID\r\n" +
						"   and (SR.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID or\r\n" +
						"       (SR.DELIVERYPOINT_ID is null and not exists\r\n" +
						"        (select 1\r\n" +
						"            from STOPROUTES\r\n" +
						"           where CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID\r\n" +
						"             and DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID)))\r\n" +
						"  left outer join STOP S\r\n" +
						"    on S.STOP_ID = SR.STOP_ID \r\n";

			default:
				return "";
		}
	}

	/**
	 * Stops that are null or have a non-positive id are skipped. So are packing notes that are
	 * null or have a non-positive id, and stops without a positive route control id.
	 */
	public void updateRouteControlOnlyForStops(ArrayList<Stop> stops) throws ServerArchipelException { //update deliveryscans related to packingnotes to that of the provided stops
		for (Stop stop : stops) {
			if (stop != null && stop.getID() > 0) {
				ArrayList<PackingNote> packingNoteListForStop = pdPackingNote.getPackingNotesForStop(stop);
				for (PackingNote pn : packingNoteListForStop) {
					if (pn != null && pn.getID() > 0 && stop.getRouteControl() != null && stop.getRouteControl().getID() > 0) {
						updateDeliveryScansWithoutRCForPn(pn.getID(), stop.getRouteControl().getID());
					}
				}
			}
		}
	}

	/**
	 * Sets the route control on every delivery scan of the packing note and stamps the current
	 * time and user. Errors are only logged, not passed on.
	 */
	private void updateDeliveryScansWithoutRCForPn(long packingNoteId, long routeControlId) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
					"update DELIVERYSCAN DS \n" +
							"   set DS.ROUTECONTROL_ID = ?, DS.TIMESTAMP = ?, DS.SYSTEMUSER_ID = ? \n" +
							" where DS.PACKINGNOTE_ID = ? \n";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx, packingNoteId);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Removes every delivery scan for the unique item with this batch number. Errors go to the
	 * server exception handler.
	 */
	public void deleteEnhancedCleanroomBatchDeliveryScan(long uniqueItemId, String batchNo) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStmt = "delete from DELIVERYSCAN DS\r\n" +
					" where DS.UNIQUEITEM_LINK_ID = ?\r\n" +
					"   and DS.BATCHNUMBER = ?";
			stmt = con.prepareStatement(sqlStmt);
			int idx = 1;
			stmt.setLong(idx++, uniqueItemId);
			stmt.setString(idx, batchNo);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
