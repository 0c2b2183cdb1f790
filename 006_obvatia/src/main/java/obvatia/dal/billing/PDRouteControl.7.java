package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	public ArrayList getOutstandingNotInvoicedRecords(long customerID,
			long buID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList notInvoiced = new ArrayList();
		try {
			// Packing notes in status PN 10, 20 or 30 count as outstanding. The three IDs go into
			// an IN list, so their binding order does not matter.
			long statusPNNew = appServerCache.getStatusID(
					"PN", "10", getSession()
							.getLocale());
			long statusPNInProgress = appServerCache.getStatusID(
					"PN", "20", getSession()
							.getLocale());
			long statusPNProcessed = appServerCache.getStatusID(
					"PN", "30", getSession()
							.getLocale());
			sqlStatement = "SELECT ROUTECONTROL.ROUTECONTROL_ID, "
					+ "ROUTE.ROUTENUMBER, "
					+ "ROUTECONTROL.DRIVINGDATE, "
					+ "ROUTE.DESCRIPTION FROM ROUTE, ROUTECONTROL "
					+ "WHERE ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID "
					+ "AND ROUTECONTROL.PACKINGSTATUS > 0 "
					+ "AND ROUTECONTROL.ROUTECONTROL_ID in "
					+ "(select PACKINGNOTE.ROUTECONTROL_ID "
					+ "FROM PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT, PACKINGNOTELINE "
					+ "WHERE INVOICEBUSINESSUNIT_ID = ? "
					+ "and nvl(INVOICEHEADER_ID, 0) = 0 "
					+ "AND  PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
					+ "AND  DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
					+ "AND  DEPARTMENT.CUSTOMER_ID = ? "
					+ "and PACKINGNOTE.STATUS_ID in (?, ?, ?) "
					+ "AND PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID) "
					+ "  order by ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, statusPNProcessed);
			stmt.setLong(4, statusPNNew);
			stmt.setLong(5, statusPNInProgress);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteControl rc = new RouteControl(rs.getLong(1));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.setDrivingDate(rs.getDate(3));
				rc.getRoute().setDescription(rs.getString(4));
				notInvoiced.add(rc);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On error, the handler runs and the rows read so far are returned.
			return notInvoiced;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return notInvoiced;
	}
	private DTORouteControlPackingStatus loadRouteControlPackingNoteStatus(
			long routeControlID, long internalBusinessUnitID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int countStatusNew = 0;
		int countStatusInProgress = 0;
		int countStatusPacked = 0;
		int countStatusProcessed = 0;
		int countStatusCancelled = 0;

		// The DTO is created with ID -1, and its counters stay 0 for codes that have no packing
		// notes or when the query fails.
		DTORouteControlPackingStatus dtoRouteControlPackingStatus = new DTORouteControlPackingStatus(
				-1L);

		try {
			// The IN list limits the codes to 10, 20, 25, 30 and 40, so the default case below
			// only ever receives "40". The business unit filter is added only for a positive ID,
			// and it takes the last placeholder.
			sqlStatement = ""
					+ "select S.CODE, count(P.PACKINGNOTE_ID)\n" + "  from PACKINGNOTE P, ROUTECONTROL R, STATUS S\n"
							+ " where P.STATUS_ID = S.STATUS_ID\n"
							+ "   and P.ROUTECONTROL_ID = R.ROUTECONTROL_ID\n"
							+ "   and R.ROUTECONTROL_ID = ?\n"
							+ "   and S.CODE in (?, ?, ?, ?, ?)\n"
							+ (internalBusinessUnitID > 0 ? " and P.INTERNALPROCESSINGBU_ID = ? "
									: "") + " group by S.CODE";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, routeControlID);
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "25");
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "40");

			if (internalBusinessUnitID > 0)
				stmt.setLong(idx, internalBusinessUnitID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// The column index is reset for every row: column 1 is the status code and column
				// 2 is its count.
				idx = 1;
				switch (rs.getString(idx++)) {
				case "10":
					countStatusNew = rs.getInt(idx);
					break;

				case "20":
					countStatusInProgress = rs.getInt(idx);
					break;

				case "25":
					countStatusPacked = rs.getInt(idx);
					break;

				case "30":
					countStatusProcessed = rs.getInt(idx);
					break;

				default:
					countStatusCancelled = rs.getInt(idx);
				}
			}

			dtoRouteControlPackingStatus.updateCounters(countStatusNew,
					countStatusInProgress, countStatusPacked,
					countStatusProcessed, countStatusCancelled);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dtoRouteControlPackingStatus;
	}

	/**
	 * Returns true if this business unit already has an invoice for the route control, or if the
	 * route control has no invoices at all. It returns false if only other business units invoiced
	 * it, or on error.
	 */
	public boolean canInvoiceForBU(long routeControlID, long buID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select count(*) "
					+ "from INVOICEHEADER "
					+ "where ROUTECONTROL_ID = ? "
					+ "and INVOICEBUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			if (rs.next())
				if (rs.getInt(1) > 0)
					return true;
			// The first statement is closed here because the variables are reused. The finally
			// block closes only the second pair.
			rs.close();
			stmt.close();
			sqlStatement = "select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next())
				if (rs.getInt(1) == 0)
					return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean result = false;
		try {
			// Matches a route control in POCKETPCSTATUS 1 or 3, or in 0 when its driver has a PDA
			// number or a mobile device. Counting by a single ROUTECONTROL_ID gives 0 or 1, so ==
			// 1 means it matches.
			stmt = con.prepareStatement("select count(rc.routecontrol_id) \tfrom routecontrol rc \twhere ((exists (select e.employee_id from employee e                    where rc.drivernumber = e.employeenumber and (e.pdanumber != 0 or e.mobiledevice_id is not null)) and \t\t\t\t  rc.pocketpcstatus = 0) or \t\t\t\trc.pocketpcstatus = 1 or       rc.pocketpcstatus = 3) and \t\t\t\trc.routecontrol_id = ?");

			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			rs.next();
			result = rs.getInt(1) == 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	public List<RouteControl> getRouteControlforPDA(long employeeNr, long plantID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> routeControls = null;
		boolean settlementActive = systemSettingsAndModulesMgr
				.getBooleanSettingValue("SETTLEMENTACTIVE");
		try {
			// PLANT_ID is bound three times: truck, employee and route control all belong to the
			// same plant. Only status 3 routes are listed, and when settlement is active only
			// those with SETTLEMENTSTATUS 1. The list stays null if an error occurs before the
			// query runs.
			stmt = con.prepareStatement(
					"select RC.ROUTECONTROL_ID,       E.NAME,       T.DESCRIPTION,       RC.ROUTE_ID,       RCI.PAYMENTCOLLECTIONCONFIRM  from ROUTECONTROL RC  left outer join TRUCK T    on RC.TRUCKCODE = T.CODE   and T.PLANT_ID = ?  left outer join ROUTEEXTRAINFO RCI    on RC.ROUTE_ID = RCI.ROUTE_ID, EMPLOYEE E where RC.DRIVERNUMBER = ?   and RC.POCKETPCSTATUS = ?   and E.EMPLOYEENUMBER = RC.DRIVERNUMBER   and E.PLANT_ID = ?   and RC.PLANT_ID = ?\n"
							+ (settlementActive ? "   and RC.SETTLEMENTSTATUS = ?\n" : "\n")
							+ " order by RC.DRIVINGDATE");
			stmt.setLong(1, plantID);
			stmt.setLong(2, employeeNr);
			stmt.setLong(3, 3);
			stmt.setLong(4, plantID);
			stmt.setLong(5, plantID);
			if (settlementActive) {
				stmt.setLong(6, 1);
			}

			rs = stmt.executeQuery();
			// The fetch size is used only as an initial capacity, and the list grows as rows are
			// added.
			routeControls = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				RouteControl rc = new RouteControl(rs.getLong(1));
				// The driver name and truck description come from this query's joins and overwrite
				// what loadInfo set. They are copied only when loadInfo produced the objects.
				loadInfo(rc);
				genericLoadInfo(rc.getRoute());
				if (rc.getDriver() != null) {
					rc.getDriver().setName(rs.getString(2));
				}
				if (rc.getTruck() != null) {
					rc.getTruck().setDescription(rs.getString(3));
				}
				RouteExtraInfo rei = new RouteExtraInfo(rs.getLong(4));
				rei.setPaymentCollectionConfirm(rs.getInt(5));
				rc.setRouteExtraInfo(rei);

				routeControls.add(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeControls;
	}

	/**
	 * Option 1 marks the route ready for transfer (0 -> 3), option 2 resets it (3 -> 0), and any
	 * other value moves 1 -> 3. Each WHERE also checks the current status, so a call on a route
	 * control in another state updates no rows and raises no error.
	 */
	public void updateMarkTransfer(long routeControlID, int option, boolean packingNoteObligated, boolean hasOnlyPickStops)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		boolean combinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		try {
			if (option == 1) {
				// The BDE stop clean-up runs before the status update. It selects on
				// POCKETPCSTATUS = 0, so it must see the route control before it moves to 3.
				if (hasBDE())
					updateMarkTransferForBDE(routeControlID);
				sqlStatement = getMarkReadyForTransferQuery(packingNoteObligated, hasOnlyPickStops, combinedRouteLogistics);
			} else if (option == 2)
				sqlStatement = ("UPDATE ROUTECONTROL SET POCKETPCSTATUS = 0" 
						+ updateFlagForRAError("FLAGFORRAERROR")
						+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 3");
			else {
				sqlStatement = ("UPDATE ROUTECONTROL SET POCKETPCSTATUS = 3"
						+ updateFlagForRAError("FLAGFORRAERROR")
						+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 1");

			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			// Only the combined-logistics option 1 query has a fourth placeholder, for
			// MAINROUTECONTROL_ID. Binding it in any other case would fail.
			if ((option == 1) && combinedRouteLogistics) {
				stmt.setLong(index, routeControlID);
			}
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public void updateMarkReadyForTransfer(long routeControlID)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			sqlStatement = ("UPDATE ROUTECONTROL RC SET RC.POCKETPCSTATUS = 3"
						+ updateFlagForRAError("RC.FLAGFORRAERROR")
						+ "\r\n      \t\t RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ?\r\n"
						+ "      \t\t WHERE RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0");

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns ", column = 0, ". Its leading and trailing commas let it sit between the
	 * POCKETPCSTATUS assignment and SYSTEMUSER_ID, so it clears the RA error flag in every
	 * transfer update.
	 */
	private static String updateFlagForRAError(String columnName)
	{
		return ", " + columnName + " = 0, ";
	}

	/**
	 * Builds the option 1 update, which moves route controls from POCKETPCSTATUS 0 to 3. With
	 * combined route logistics the WHERE has two placeholders: the main route control and every
	 * route control linked to it through ROUTECONTROLEXTRAINFO.MAINROUTECONTROL_ID. The caller
	 * must bind the ID twice, after the system user and timestamp.
	 */
	private static String getMarkReadyForTransferQuery(
			boolean packingNoteObligated, boolean hasOnlyPickStops, boolean combinedRouteLogistics) {
		
		
		// The PACKINGSTATUS >= 2 condition applies only when packing notes are obligated and the
		// route has stops other than pick stops. Otherwise the status can move regardless of
		// packing.
		String packigStatusCheck = hasOnlyPickStops || !packingNoteObligated ? "" : "and PACKINGSTATUS >= 2 ";
		return (
				"UPDATE ROUTECONTROL RC SET RC.POCKETPCSTATUS = 3" 
						+ updateFlagForRAError("RC.FLAGFORRAERROR")
						+ " RC.SYSTEMUSER_ID = ?, RC.TIMESTAMP = ? "
						+ (combinedRouteLogistics ?
							" where (RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0" + packigStatusCheck + ")\r\n" + 
							"    or (RC.ROUTECONTROL_ID in\r\n" + 
							"       (select RCEI.ROUTECONTROL_ID\r\n" + 
							"           from ROUTECONTROLEXTRAINFO RCEI\r\n" + 
							"          where RCEI.MAINROUTECONTROL_ID = ?) and\r\n" + 
							"       RC.POCKETPCSTATUS = 0" + packigStatusCheck + ")\r\n"
								: " WHERE RC.ROUTECONTROL_ID = ? and RC.POCKETPCSTATUS = 0" + packigStatusCheck)
				);
	}



	/**
	 * When the DELETENOTVISITEDSTOPS setting is on, deletes the not visited stops of the route control
	 * that have no packing note, even return or invoice, and whose customer either has no delayed even
	 * exchange product active on the driving date or has no standard delivery line that is valid for
	 * the driving date.
	 */

	public void updateMarkTransferForBDE(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtRC = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSDL = null;
		PreparedStatement stmtPLPC = null;
		ResultSet rsRC = null;
		ResultSet rs = null;
		ResultSet rsSDL = null;
		ResultSet rsPLPC = null;
		try {
			int deleteNotVisitedStops = systemSettingsAndModulesMgr.getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
			// -1 means the "*" size definition could not be found. The SDL query then matches
			// sizes exactly and binds no wildcard parameter.
			long sizeStarID = -1;
			try {
				sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			} catch (Exception e) {
				sizeStarID = -1;
			}
			Date drivingDate = null;
			// No row, meaning the status is not 0 or packing is below 2, leaves drivingDate null,
			// and the method does nothing.
			String sqlStatementRC = "SELECT "
					+ " DRIVINGDATE "
					+ " FROM ROUTECONTROL "
					+ " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 and PACKINGSTATUS >=2 ";
			stmtRC = con.prepareStatement(sqlStatementRC);
			stmtRC.setLong(1, routeControlID);
			rsRC = stmtRC.executeQuery();
			if (rsRC.next()) drivingDate = rsRC.getDate(1);
			if (drivingDate != null) {
				// Candidate stops are route stops whose status is not 1 or 3 and that have no
				// packing note, straight even return or invoice header.
				String sqlStatement = " select stop_id from stop s "
						+ " where s.routestop_id is not null and s.status not in ( 1, 3) "
						+ " and s.routecontrol_id = ? and \n"
						+ " not exists (select pn.packingnote_id from packingnote pn where pn.routecontrol_id = ? and pn.stop_id = s.stop_id ) and \n"
						+ " not exists (select sr.straightevenreturn_id  from straightevenreturn sr  where sr.stop_id = s.stop_id ) "
						+ " and not exists (select ih.stop_id\n from invoiceheader ih\n where ih.stop_id = s.stop_id)";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, routeControlID);
				stmt.setLong(2, routeControlID);
				rs = stmt.executeQuery();
				String sqlStatementPLPC = "select plpc.productlistpercustomer_id " +
						" from  \n"
						+ "                 productlistpercustomer plpc, stop s  where \n"
						+ "                 s.stop_id = ? and plpc.customer_id = s.customer_link_id and\n"
						+ "                  plpc.delayedevenexchange <> 0 and plpc.soilcountmethod <>0 and\n"
						+ "                  plpc.dateactive <= ? and plpc.dateinactive > ?   " ;
				stmtPLPC = con.prepareStatement(sqlStatementPLPC);
				String sqlStatementSDL = "select sdl.standarddeliveryline_id " +
						" from     productlistpercustomer plpc, productlistperdistribpoint plpd, \n"
						+ "    standarddeliveryline sdl, stop s  where \n"
						+ "    s.stop_id = ? and plpc.customer_id = s.customer_link_id and plpc.delayedevenexchange <> 0 and \n"
						+ "    plpc.dateactive <= ? and plpc.dateinactive > ? and "
						+ "    plpc.soilcountmethod <> 0  and  plpc.product_id = plpd.product_id and \n"
						+ "    plpc.finishingmethod_id = plpd.finishingmethod_id and \n"
						+ (sizeStarID != -1 ? " (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = ?) and \n" :
						"    (plpc.sizedefinition_id = plpd.sizedefinition_id ) and \n")
						+ "    sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n"
						+ "    sdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n"
						+ "    sdl.dateactive <= ? and sdl.dateinactive > ? " ;

				stmtSDL = con.prepareStatement(sqlStatementSDL);
				while (rs.next()) {
					long stopid = rs.getLong(1);
					stmtPLPC.setLong(1, stopid);
					stmtPLPC.setDate(2, drivingDate);
					stmtPLPC.setDate(3, drivingDate);
					// The previous result set is closed before the same statement is re-executed
					// for the next stop.
					if (rsPLPC != null) rsPLPC.close();
					rsPLPC = stmtPLPC.executeQuery();
					// A customer with no active delayed-even-exchange product on the driving date
					// loses the stop at once when the setting is non-zero. With the setting at 0
					// it falls through to the SDL check, which still deletes nothing.
					if (!rsPLPC.next() && deleteNotVisitedStops != 0) deleteStop(stopid);
					else {
						int idx = 1;
						// Bind order follows the query text: stop, PLPC dates, the optional "*"
						// size ID, then SDL dates. Skipping the size ID when it is -1 keeps the
						// indexes aligned.
						stmtSDL.setLong(idx++, stopid);
						stmtSDL.setDate(idx++, drivingDate);
						stmtSDL.setDate(idx++, drivingDate);
						if (sizeStarID != -1) {
							stmtSDL.setLong(idx++, sizeStarID);
						}
						stmtSDL.setDate(idx++, drivingDate);
						stmtSDL.setDate(idx++, drivingDate);
						if (rsSDL != null) rsSDL.close();
						rsSDL = stmtSDL.executeQuery();
						boolean plpcValid = true;
						boolean deleteStop = true;
						// The loop ends at the first line that has no temporary stop on the
						// driving date while no earlier line had one, and the stop is kept. Once
						// any line has such a stop, plpcValid stays false, so later lines cannot
						// keep it. No lines at all means the stop is deleted.
						while (rsSDL.next() && deleteStop) {
							StandardDeliveryLine sdl = new StandardDeliveryLine(rsSDL.getLong(1));
							sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));
							if (sdl.hasYearWeekStop(drivingDate)
									|| sdl.hasWeekStop(drivingDate)
									|| sdl.hasDateStop(drivingDate)) plpcValid = false;
							if (plpcValid) deleteStop = false;
						}
						if (deleteStop && deleteNotVisitedStops != 0)
							deleteStop(stopid);
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;

		} finally {
			DbUtils.close(rsSDL, stmtSDL);
			DbUtils.close(rsPLPC, stmtPLPC);
			DbUtils.close(rs, stmt);
			DbUtils.close(rsRC, stmtRC);
		}
	}

}
