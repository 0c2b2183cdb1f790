package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	private PDRouteControlExtraInfo pdRouteControlExtraInfo;

	/**
	 * Returns one route control ready for finalization in the given plant, skipping any ID in
	 * routeControlsWithErrors so that a control that already failed is not picked again. Returns
	 * null when nothing matches or when the query fails.
	 */
	public RouteControl getRouteControlForRouteFinalizationProcess(long plantID, List<Long> routeControlsWithErrors)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// Column order matters: the route control columns come first, then the five extra
			// columns, read back in exactly this order below.
			String sqlStatement = "select  " + getRouteControlColumnsForSQL()
					+ ",       RCE.TAXSTATUS, " + "       RCE.FINALIZATIONSTATUS, " + "       R.ROUTENUMBER, "
					+ "       R.DRIVER_ID, " + "       E.MOBILEDEVICE_ID  " + " from ROUTECONTROL RC"
					+ "   left outer join ROUTECONTROLEXTRAINFO RCE on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID"
					+ "   left join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
					+ "   left join EMPLOYEE E on E.EMPLOYEE_ID = R.DRIVER_ID" + "  where RC.PLANT_ID = ? "
					+ "   and RC.INVOICESGENERATED = 3"
					+ "   and RC.POCKETPCSTATUS = 0" + "   and RC.SETTLEMENTSTATUS = 1"
					+ "   and RCE.TAXSTATUS = 2"
					+ "   and RCE.FINALIZATIONSTATUS = 0"
					+ (ABSCollectionsUtils.isEmpty(routeControlsWithErrors) ? ""
							: "   and " + prepareConditionsForSqlNotInSplitted("RC.ROUTECONTROL_ID",
									routeControlsWithErrors.size(), 999))
					+ " fetch first row only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plantID);

			for (Long rcId : routeControlsWithErrors) {
				stmt.setLong(index++, rcId);
			}

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			index = 1;

			RouteControl routeControl = new RouteControl();

			// Returns the next unread column index, so the extra columns are read from where the
			// route control columns end.
			index = createRouteControlObject(rs, routeControl, index);
			RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(routeControl.getID());
			routeControlExtraInfo.setTaxStatus(rs.getInt(index++));
			routeControlExtraInfo.setFinalizationStatus(rs.getInt(index++));
			routeControl.setRouteControlExtraInfo(routeControlExtraInfo);

			// These are left joins, so a route without a driver or device yields 0 from getLong
			// rather than null.
			routeControl.getRoute().setRouteNumber(rs.getInt(index++));
			routeControl.getRoute().setDriver(new Employee(rs.getLong(index++)));
			routeControl.getRoute().getDriver().setMobileDevice(new MobileDevice(rs.getLong(index++)));

			return routeControl;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Lists the route controls in the plant whose invoices are all taxed. Returns an empty list
	 * when nothing matches or the query fails.
	 */
	public List<RouteControl> getRouteControlsWithPendingTaxationStatus(long plantID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RouteControl> routeControls = new ArrayList<>();
		try {
			// The CTE counts each route control's invoices and how many carry one of the listed
			// tax statuses. A control qualifies only when both counts are equal, for example 5
			// invoices with 5 taxed. A control with no invoices gets null counts from the left
			// join, and null = null is not true, so it is left out.
			String sqlStatement = "with INVOICESINFOPERROUTECONTROL as\r\n" + " (select IH.ROUTECONTROL_ID,\r\n"
					+ "         count(*) as NUMBEROFINVOICES,\r\n"
					+ "         sum(case\r\n               when IHE.TAXSTATUS = "
					+ "2" + " or IHE.TAXSTATUS = "
					+ "4" + " \t\t\t\t\t\t\t\t\t or IHE.TAXSTATUS = "
					+ "5"
					+ " then\r\n                1\r\n               else\r\n                0\r\n             end) as NUMBEROFINVOICESTAXED\r\n"
					+ "    from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE\r\n"
					+ "   where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\r\n"
					+ "   group by IH.ROUTECONTROL_ID)\r\n" + "select RC.ROUTECONTROL_ID,\r\n"
					+ "       RC.DRIVINGDATE,\r\n" + "       RC.POCKETPCSTATUS,\r\n"
					+ "       RC.INVOICESGENERATED,\r\n" + "       RC.ROUTE_ID,\r\n" + "       R.DRIVER_ID,\r\n"
					+ "       E.MOBILEDEVICE_ID,\r\n" + "       R.ROUTENUMBER\r\n" + "  from ROUTECONTROL RC\r\n"
					+ "  join ROUTECONTROLEXTRAINFO RCE\r\n"
					+ "    on RC.ROUTECONTROL_ID = RCE.ROUTECONTROL_ID\r\n" + "  left join ROUTE R\r\n"
					+ "    on R.ROUTE_ID = RC.ROUTE_ID\r\n" + "  left join EMPLOYEE E\r\n"
					+ "    on E.EMPLOYEE_ID = R.DRIVER_ID\r\n"
					+ "  left join INVOICESINFOPERROUTECONTROL\r\n"
					+ "    on INVOICESINFOPERROUTECONTROL.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ " where RC.PLANT_ID = ?\r\n" + "   and RC.INVOICESGENERATED = "
					+ "3" + "\r\n" + "   and RCE.FINALIZATIONSTATUS = "
					+ "1" + "\r\n" + "   and RCE.TAXSTATUS = "
					+ "2" + "\r\n"
					+ "   and INVOICESINFOPERROUTECONTROL.NUMBEROFINVOICES = INVOICESINFOPERROUTECONTROL.NUMBEROFINVOICESTAXED";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				RouteControl routeControl = new RouteControl(rs.getLong(idx++));
				routeControl.setDrivingDate(rs.getDate(idx++));
				routeControl.setPocketPCStatus(rs.getInt(idx++));
				routeControl.setInvoicesGenStatus(rs.getInt(idx++));
				routeControl.setRoute(new Route(rs.getLong(idx++)));
				routeControl.getRoute().setDriver(new Employee(rs.getLong(idx++)));
				routeControl.getRoute().getDriver().setMobileDevice(new MobileDevice(rs.getLong(idx++)));
				// The last column has no increment because nothing is read after it.
				routeControl.getRoute().setRouteNumber(rs.getInt(idx));
				routeControls.add(routeControl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControls;
	}

	/**
	 * Moves the control back only if it is still in the expected status, so calling it again, or
	 * calling it for a control in another status, updates no rows.
	 */
	public void updateRouteControlForReopenTruck(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// The status values are formatted into the SQL text before preparing; only the three
			// question marks are bound below.
			String sqlStatement = ("update ROUTECONTROL RC\n" + "   set RC.POCKETPCSTATUS = %d, RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ?\n"
					+ " where RC.ROUTECONTROL_ID = ?\n" + "   and RC.POCKETPCSTATUS = %d")
					.formatted(0, 3);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateOrdersReview(long routeControlID) throws ServerArchipelException {
		this.pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID,
				"WEARERMAINTENANCEREVIEW", "Y", Types.CHAR);
	}

	/**
	 * True when the route already has a control on that original driving date whose bulk packing
	 * status differs from the listed value. Also returns false when the query fails.
	 */
	public boolean existsRouteControlBulkPackedForPreviousWeek(long routeID, Date originalDrivingDate)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sqlString = "select RC.ROUTECONTROL_ID\r\n" + "  from ROUTECONTROL RC\r\n"
				+ "  join ROUTECONTROLEXTRAINFO RCEI\r\n"
				+ "    on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + " where RC.ROUTE_ID = ?\r\n"
				+ " and RC.ORIGINALDRIVINGDATE = ?\r\n" + " and RCEI.BULKPACKINGSTATUS != "
				+ "1";

		try {
			stmt = con.prepareStatement(sqlString);

			int idx = 1;

			stmt.setLong(idx++, routeID);
			stmt.setDate(idx, originalDrivingDate);

			rs = stmt.executeQuery();

			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * If a matching stop remains, the update touches no rows and the status stays unchanged.
	 */
	public void updateRouteControlSoilCountStatusCompleted(long routeControlID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Only completes the soil count when no relevant stop is still waiting for its count to start
			String sqlStatement = ("  update ROUTECONTROL RC\n" + "set RC.SOILCOUNTSTATUS = %d,\n"
					+ "    RC.SYSTEMUSER_ID = ?,\n" + "    RC.TIMESTAMP = ?\n" + "   where RC.ROUTECONTROL_ID = ?\n"
					+ "     and not exists (select 1\n" + "            from STOP S\n"
					+ "           where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" + "             and S.STATUS in (%d, %d, %d)\n"
					+ "             and S.SOILCOUNTSTARTDATE is null)\n")
					.formatted(3, 0, 3, 4);

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, routeControlID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Picks the most recent route control driving on or before soilCountDate for the customer in
	 * the current plant. The route's driving day must be one of the customer's delivery days that
	 * is not a delivery day of the department.
	 */
	public RouteControl determinePickUpRouteControlForCustomer(long customerID, long departmentID, long deliveryPointID,
			Date soilCountDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The first argument to formatted fills the two excluded stop statuses, the next two fill
		// the excluded stop types, and the last fills SERVICES. NVL treats a null stop type as 0
		// before the exclusion test.
		final String sqlString = ("select RC.ROUTECONTROL_ID,\n" + "\t\t\t RC.SOILCOUNTSTATUS\n"
				+ "  from ROUTECONTROL RC\n" + "  join STOP ST\n" + "    on RC.ROUTECONTROL_ID = ST.ROUTECONTROL_ID\n"
				+ "  join ROUTESTOP RS\n" + "    on RS.ROUTESTOP_ID = NVL(ST.ROUTESTOP_ID, 0)\n" + "  join ROUTE RT\n"
				+ "    on RS.ROUTE_ID = RT.ROUTE_ID\n" + " where ST.CUSTOMER_LINK_ID = ?\n"
				+ "   and RC.PLANT_ID = ?\n" + "   and ST.CUSTOMER_LINK_ID = RS.CUSTOMER_ID\n"
				+ "   and RC.PLANT_ID = RT.PLANT_ID\n" + "   and NVL(ST.DELIVERYPOINT_ID, 0) = NVL(RS.DELIVERYPOINT_ID, 0)\n"
				+ "   and ST.STATUS not in (%d, %d)\n" + "   and NVL(ST.STOPTYPE, 0) not in (%d, %d)\n"
				+ "   and ST.SERVICES = %d\n" + "   and TRUNC(RC.DRIVINGDATE) <= TRUNC(?)\n"
				+ "   and (ST.DELIVERYPOINT_ID is null or ST.DELIVERYPOINT_ID = ?)\n" + "   and RT.DRIVINGDAY_ID in\n"
				+ "       ((select CDD.DAY_ID\n" + "           from CUSTOMERDELIVERYDAY CDD\n"
				+ "          where CDD.CUSTOMER_ID = ST.CUSTOMER_LINK_ID\n" + "        ) minus\n"
				+ "        (select DD.DAY_ID from DELIVERYDAY DD where DD.DEPARTMENT_ID = ?))\n"
				+ " order by RC.DRIVINGDATE desc\n" + " fetch first row only\n")
				.formatted(1, 2, 4, 1, 0);

		try {
			stmt = con.prepareStatement(sqlString);
			// Bindings follow the placeholder order in the SQL: customer, plant, date, delivery
			// point, department.
			int idx = 1;

			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, getSession().getCurrentPlantID());
			stmt.setDate(idx++, soilCountDate);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, departmentID);

			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			idx = 1;
			RouteControl rc = new RouteControl(rs.getLong(idx++));
			rc.setSoilcountstatus(rs.getInt(idx));
			return rc;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Returns, in ascending order, the distinct driving dates from one month before today up to
	 * today on which the customer had a stop of the given type or with one of the given statuses.
	 */
	public List<Date> getRouteControlDrivingDatesForCancelledOrMovedStops(long customerID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Date> routeControlDrivingDateList = new ArrayList<>();
		try {
			String sqlStatement = "select distinct RC.DRIVINGDATE\n"
					+ " from ROUTESTOP RS, STOP S, ROUTECONTROL RC\n" + "where RS.ROUTESTOP_ID = S.ROUTESTOP_ID\n"
					+ "  and RS.ROUTE_ID = RC.ROUTE_ID\n" + "  and (RS.STOPTYPE = ? or S.STATUS in (?, ?))\n"
					+ "  and RC.DRIVINGDATE between ADD_MONTHS(TRUNC(?), -1) and TRUNC(?)\n"
					+ "  and S.CUSTOMER_LINK_ID = ?\n" + "  and RC.PLANT_ID = ?\n" + "order by RC.DRIVINGDATE";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// These three values fill, in order, the stop type and the two stop statuses.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			// Today's date is bound twice: once for the lower bound shifted back one month and
			// once for the upper bound. TRUNC makes both ends whole days, and between includes
			// both ends.
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				routeControlDrivingDateList.add(rs.getDate(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return routeControlDrivingDateList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlDrivingDateList;
	}
}
