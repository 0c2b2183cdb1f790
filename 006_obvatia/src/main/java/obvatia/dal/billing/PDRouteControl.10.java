package obvatia.dal.billing;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDRouteExtraInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDRouteExtraInfo pdRouteExtraInfo;
	
	/*
	 * Loads the imported route controls of the current plant, optionally
	 * restricted to those with pending route assistant transactions.
	 */
	public List<RouteControl> getImportedRouteControls(
			final SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> al = null;

		boolean showPendingOnly = false;
		// Falls back to -1 when the session has no business unit or plant, which matches no
		// PLANT_ID row, so the result is then an empty list rather than all plants.
		long plantID = (getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null) ? //
				getSession().getCurrentBusinessUnit().getPlant().getID() : -1;

		try {
			String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n"
					+ "       A.ROUTE_ID,\n" + "       A.DRIVINGDATE,\n"
					+ "       R.ROUTENUMBER,\n" + "       R.DESCRIPTION,\n"
					+ "       DAY.DAYNUMBER, DAY_DESC.Description,\n"
					+ "       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n"
					+ "       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n"
					+ "       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n"
					+ "      \n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n"
					+ "       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)) totalPending                  \n"
					+ "       \n"
					+ "  FROM ROUTECONTROL A, \n"
					+ "  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n"
					+ "          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
					+ "          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n"
					+ " ,DAY, DISTRICT DI, DISTRICTPLANT DP\n"
					+ " WHERE A.ROUTE_ID = R.ROUTE_ID\n"
					+ "   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n"
					+ "   AND DP.Plant_Id = R.Plant_Id\n"
					+ "   AND A.Pocketpcstatus = 2 "
					+ "   AND A.PLANT_ID = " + plantID;

			if (sc != null) {
				// The showPendingOnly condition is not a real column, so it is taken out of the
				// criteria before getSQLWhere builds the clause; the passed criteria object is
				// changed by this.
				SelectionCriteria.ConditionObject co = sc.getConditionForField("showPendingOnly");
				if (co != null) {
					// Unboxes the condition value, so a showPendingOnly condition holding null
					// throws and is routed to the exception handler.
					showPendingOnly = (Boolean) co.getValue();
					sc.removeCondition(co);
				}
			}
			// Keeps only route controls whose count of transactions with a status outside 2 and 4
			// is above zero, the same rule used for totalPending.
			if (showPendingOnly) {
				sqlStatement = sqlStatement
						+ " AND (select count(rat.routeassistanttransaction_id)"
						+ "from routeassistanttransaction rat\n"
						+ "          where rat.routecontrol_id = A.Routecontrol_Id and rat.status not in (2, 4)) > 0 \n ";

			}

			// The first placeholder in the statement is the DAY_DESC language ID, so it is bound
			// as parameter 1 and any criteria bind variables start at 2.
			int idx = 1;
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The criteria clause is appended after the fixed conditions, so its placeholders
				// come after the language placeholder and must keep that order in doBindVariables.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();

			// The list is created only after the query runs, so a caller sees null rather than an
			// empty list when preparing or executing fails.
			al = new ArrayList<RouteControl>();
			RouteControl routecontrol = null;
			while (rs.next()) {
				// Column positions are reset for each row and must follow the SELECT list order
				// exactly; for example the first pending count is column 17 whether or not depot
				// and driver are present.
				idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.getRoute().setDrivingDay(
						new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay()
						.setAllDescriptions(getSession().getCurrentLanguage(),
								rs.getString(idx++));
				id = rs.getLong(idx++);
				// wasNull refers to the last column read, so it must be checked right after the
				// depot ID and before any other getter is called.
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot()
							.setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot()
							.setDescription(rs.getString(idx++));
				} else {
					// The depot columns are read in pairs after the ID, so a null depot still has
					// to advance the index past code and description, or the district columns
					// would be read from the wrong positions.
					idx += 2;
				}
				routecontrol.getRoute().setDistrictPlant(
						new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant()
						.setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant()
						.setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver()
							.setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver()
							.setName(rs.getString(idx++));
				} else {
					// Same skip for a route with no driver: the six pending counts follow, so the
					// index must move past employee number and name to land on the first count.
					idx += 2;
				}
				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				// totalPending counts every pending transaction type, not just the five types
				// above, so it can exceed their sum.
				routecontrol.setTotalPending(rs.getInt(idx++));

				if (!al.add(routecontrol)) {
					break;
				}
			}
		} catch (Exception e) {
			// Errors are passed to the handler instead of being rethrown here; if it returns, the
			// method yields null for a failure before the list was created or a partial list
			// after.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads the basics route information for the passed route control id
	 * 
	 * @param routeControlID id of the RouteControl
	 * @return {@link RouteControl} loaded or NULL
	 */
	public RouteControl loadRouteControlMinInfo(long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		try {
			String sqlStatement = "select A.ROUTECONTROL_ID,\r\n"
					+ "       A.ROUTE_ID,\r\n" + "       A.DRIVINGDATE,\r\n"
					+ "       A.ORIGINALDRIVINGDATE,\r\n"
					+ "       R.ROUTENUMBER,\r\n" + "       A.PLANT_ID,\r\n"
					+ "       R.DESCRIPTION,\r\n" + "       A.PACKINGSTATUS,\r\n"
					+ "       A.BULKPUTUPFIRSTTIMESTAMP,\r\n"
					+ "       R.DAYSBEFORETOGENERATEGARMDELN,\r\n"
					+ "       R.TWOWEEKLYSOILTURNAROUND, "
					+ "      R.DRIVINGDAY_ID\r\n"
					+ "  from ROUTECONTROL A, ROUTE R\r\n"
					+ " where A.ROUTE_ID = R.ROUTE_ID\r\n"
					+ "   and A.ROUTECONTROL_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// The index is set once outside the row check because at most one row is read for the
			// single route control ID.
			int index = 1;
			if (rs.next()) {
				long id = rs.getLong(index++);
				routecontrol = new RouteControl(id);
				long id2 = rs.getLong(index++);
				routecontrol.setRoute(new Route(id2));
				routecontrol.setDrivingDate(rs.getDate(index++));
				routecontrol.setOriginalDrivingDate(rs.getDate(index++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(index++));
				routecontrol.setPlant(new Plant(rs.getLong(index++)));
				routecontrol.getRoute().setDescription(rs.getString(index++));
				routecontrol.setPackingstatus(rs.getInt(index++));
				routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(index++));
				routecontrol.getRoute().setDaysBeforeToGenerateGarmDelN(
						rs.getInt(index++));
				// Only the exact value "Y" counts as true; null or any other value gives false.
				routecontrol.getRoute().setTwoWeeklySoilTurnaround(
						"Y".equals(rs.getString(index++)));
				// The last column is read without incrementing, since driving day ID is the final
				// field in the SELECT.
				routecontrol.getRoute().setDrivingDay(
						new Day(rs.getLong(index)));

				// Transactions are loaded only when the route control row exists, so a null return
				// means no row matched.
				routecontrol.setRouteAssistantTransaction(genericLoadAll(
						routecontrol.getID(),
						RouteAssistantTransaction.class));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Fills the extra info in place; on any failure the extra info is cleared and the error only
	 * logged, so callers never get an exception from here.
	 */
	private void fillRCExtraInfo(RouteControl routeControl) {
		// extra info
		try {
			routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(
					routeControl.getID()));
			genericLoad(routeControl.getRouteControlExtraInfo(), false,
					RouteControlExtraInfo.class);

			if (hasCombinedRouteLogistics()) {
				routeControl.getRouteControlExtraInfo().setMainRouteControl(
						pdRouteControlExtraInfo
								.getMainRouteControl(routeControl.getID()));
								
				// An already set route extra info is kept and not reloaded.
				if (routeControl.getRouteExtraInfo() == null) {
					routeControl.setRouteExtraInfo(pdRouteExtraInfo.getRouteExtraInfo(routeControl.getRoute().getID()));
				}
			}

		} catch (Exception e) {
			routeControl.setRouteControlExtraInfo(null);
			ExceptionHandlerServer.handleWithLogOnly(e,
					"");
		}
	}

	/**
	 * @param routeControlID id of the imported RouteControl
	 * @return RouteControl or null
	 * @throws ServerArchipelException
	 */
	public RouteControl getImportedRouteControlInfo(final long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		// Uses -1 when no plant is in the session, so the lookup then finds no route control.
		long plantID = (getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null) ? //
				getSession().getCurrentBusinessUnit().getPlant().getID() : -1;

		try {
			String sqlStatement = getStatementForImportedRouteControlInfo(
					routeControlID, plantID);
			stmt = con.prepareStatement(sqlStatement);

			// The language ID is the only placeholder; plant and route control IDs are written
			// into the SQL text by getStatementForImportedRouteControlInfo.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			// Only the first row is read; a route control that is not imported, not on the current
			// plant or missing returns null.
			if (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.getRoute().setDrivingDay(
						new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay()
						.setAllDescriptions(getSession().getCurrentLanguage(),
								rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot()
							.setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot()
							.setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}
				routecontrol.getRoute().setDistrictPlant(
						new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant()
						.setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant()
						.setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver()
							.setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver()
							.setName(rs.getString(idx++));
				} else {
					idx += 2;
				}
				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Builds the same query as getImportedRouteControls, with the route control ID as an extra
	 * filter, so the column order and the reading code in both methods must stay in step.
	 */
	private String getStatementForImportedRouteControlInfo(
			final long routeControlID, final long plantID) {
		return "SELECT A.ROUTECONTROL_ID,\n"
				+ "       A.ROUTE_ID,\n"
				+ "       A.DRIVINGDATE,\n"
				+ "       R.ROUTENUMBER,\n"
				+ "       R.DESCRIPTION,\n"
				+ "       DAY.DAYNUMBER, DAY_DESC.Description,\n"
				+ "       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n"
				+ "       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n"
				+ "       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n"
				+ "      \n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n"
				+ "       (select count(rat.routeassistanttransaction_id)"
				+ "from routeassistanttransaction rat\n"
				+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
				+ "            and rat.status not in (2, 4)) totalPending                  \n"
				+ "       \n"
				+ "  FROM ROUTECONTROL A, \n"
				+ "  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n"
				+ "          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
				+ "          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n"
				+ " ,DAY, DISTRICT DI, DISTRICTPLANT DP\n"
				+ " WHERE A.ROUTE_ID = R.ROUTE_ID\n"
				+ "   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n"
				+ "   AND DP.Plant_Id = R.Plant_Id\n"
				+ "   AND A.Pocketpcstatus = 2 "
				+ "   AND A.PLANT_ID = " + plantID + "   AND A.Routecontrol_Id = " + routeControlID;
	}
	
}
