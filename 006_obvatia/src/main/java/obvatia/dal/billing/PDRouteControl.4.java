package obvatia.dal.billing;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {
	private PDEmployee pdEmployee;
	private PDStop pdStop;
	private PDBagTag pdBagTag;
	private PDContainer pdContainer;
	private PDTruck pdTruck;
	private PDPackingNote pdPackingNote;


	@Override
	public void loadDetails(RouteControl routeControl) throws ServerArchipelException {

		genericLoad(routeControl.getRoute());

		long idDriver = 0;
		try {
			try {
				// The driver is looked up by employee number within the route control's plant, so
				// the same number in two plants resolves to different ids.
				idDriver = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "EMPLOYEENUMBER",
						Long.valueOf(routeControl.getDriver().getEmployeeNumber()), "PLANT_ID",
						Long.valueOf(routeControl.getPlant().getID()));

				routeControl.getDriver().setID(idDriver);
				genericLoadInfo(routeControl.getDriver());
				if (routeControl.getDriver().getMobileDevice() != null) {
					genericLoadInfo(routeControl.getDriver().getMobileDevice());
				}

			} catch (ExhaustedResultSetException erse) {
				ExceptionHandlerServer.handleWithLogOnly(erse, "");
			}

			long idTruck;
			try {
				idTruck = 0;
				if (routeControl.getTruck() != null && routeControl.getTruck().getCode() != null) {
					idTruck = HelperService.getIDByCode("TRUCK", "TRUCK_ID", "CODE", routeControl.getTruck().getCode(),
							"PLANT_ID", Long.valueOf(routeControl.getPlant().getID()));
					routeControl.getTruck().setID(idTruck);
				}
				// This runs even without a code, so the truck id is reset to 0 in that case and a
				// null truck would throw here.
				routeControl.getTruck().setID(idTruck);
			} catch (ExhaustedResultSetException erse) {
				ExceptionHandlerServer.handleWithLogOnly(erse, "");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		if (routeControl.getPackingDay() != null) {
			genericLoadInfo(routeControl.getPackingDay());
		}
		if (hasBDE()) {
			loadStopsInfoForBDE(routeControl);
		}
		if (hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics()) {
			fillRCExtraInfo(routeControl);
		}
		if (hasContainers()) {
			// Truck capacity is read only for a resolved truck, meaning an id above 0.
			if (routeControl.getTruck().getID() > 0) {
				routeControl.getTruck().setMaxContainers((int) pdTruck.getTruckCapacityForRouteControl(routeControl.getID()));
			}
			routeControl.setNumberOfContainers(pdContainer.getNumberOfContainersForRouteControl(routeControl.getID()));
		}

		routeControl.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(routeControl.getID()));
		// The batch lookup is called with one id. A route control missing from the result counts
		// as 0.
		Map<Long, Integer> dnNotAssignedForRouteControl = getDnNotAssignedForRouteControl(List.of(routeControl.getID()));
		routeControl.setDnNotAssignedInteger(dnNotAssignedForRouteControl.getOrDefault(routeControl.getID(), 0));
	}

	/**
	 * Counts the route control's active stops, those with status 0, 3 or 4, and how many of them
	 * have a soil count or inscan start. The percentage is set from those two counts.
	 */
	private void loadStopsInfoForBDE(RouteControl rc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Stops with no routestop, or a routestop whose type is not 1, are counted. Both
			// subqueries share that filter, so the in-progress count never exceeds the total.
			String sqlStatement =
				    "SELECT " +
				        " (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id " +
				        "  where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4) " +
				        "        and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) NumberOfStops, " +
				        "(select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id " +
				        "where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4) " +
				        "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
				        "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) StopsInProgress " +
				        " FROM ROUTECONTROL WHERE ROUTECONTROL.ROUTECONTROL_ID = ? ";
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, rc.getID());
		rs = stmt.executeQuery();
		if (rs.next()) {
		    int numberOfStops = rs.getInt(1);
		    if (rs.wasNull()) {
		        numberOfStops = 0;
		    }
		    int stopsInProgress = rs.getInt(2);
		    if (rs.wasNull()) {
		        stopsInProgress = 0;
		    }
		    rc.setNumberOfStops(numberOfStops);
		    rc.setStopsInProgress(stopsInProgress);
		    // Checking for zero avoids dividing by zero. Integer division truncates, for example 2
		    // of 3 stops gives 66.
		    if (numberOfStops == 0 || stopsInProgress == 0) {
		    	rc.setPercentage(0);
		    } else {
		    	rc.setPercentage(100 * stopsInProgress / numberOfStops);
		    }
		}
		} catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
		} finally {
		try {
		DbUtils.close(rs, stmt);
		} catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
		}
		}
}

	/**
	 * Reads the combined-route columns from rs starting at idx and returns the index after the
	 * last one read. Each optional block advances idx by the same number of columns whether or not
	 * its id is null, so the caller's select list must match this layout exactly.
	 */
	private int mapResultSetForCombineRouteLogistics(RouteControl routecontrol, ResultSet rs, int idx) throws SQLException {
		if (routecontrol.getRouteControlExtraInfo() == null) {
			routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
		}

		long crlID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			routecontrol.getRouteControlExtraInfo().setMainRouteControl(new RouteControl(crlID));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setDrivingDate(rs.getDate(idx++));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setPlant(new Plant(rs.getLong(idx++)));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getPlant().setCode(rs.getString(idx++));

			routecontrol.getRouteControlExtraInfo().getMainRouteControl().setRoute(new Route(rs.getLong(idx++)));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getRoute().setStartTime(rs.getTime(idx++));
			routecontrol.getRouteControlExtraInfo().getMainRouteControl().getRoute().setEndTime(rs.getTime(idx++));

			// Truck
			long truckID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().setTruck(new Truck(truckID));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getTruck().setCode(rs.getString(idx++));
			} else {
				// The truck code column is skipped even when the truck id is null, so every later
				// index stays aligned.
				idx++;
			}

			crlID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().setDriver(new Employee(crlID));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
				routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setName(rs.getString(idx++));

				crlID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().setMobileDevice(new MobileDevice(crlID));
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().getMobileDevice().setCode(rs.getString(idx++));
					routecontrol.getRouteControlExtraInfo().getMainRouteControl().getDriver().getMobileDevice().setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}

			} else {
				// With no driver, skip the five columns that follow: employee number, name, device
				// id, device code and device description.
				idx += 5;
			}
		} else {
			// With no main route control, skip its fourteen columns: date, plant id and code,
			// route id, start and end time, truck id and code, driver id, number and name, device
			// id, code and description.
			idx += 14;
		}

		long reiRouteID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routecontrol.setRouteExtraInfo(null);
			// With no route extra info, skip its fourteen columns so the closing main-route flag
			// is read from the right position: main route id, start date, plant id and code, start
			// and end time, truck id and code, driver id, number and name, device id, code and
			// description.
			idx += 14;
		} else {
			routecontrol.setRouteExtraInfo(new RouteExtraInfo(reiRouteID));
			long reiMainRouteID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().setMainRoute(new Route(reiMainRouteID));
				routecontrol.getRouteExtraInfo().setMainRouteStartDate(rs.getDate(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setPlant(new Plant(rs.getLong(idx++)));
				routecontrol.getRouteExtraInfo().getMainRoute().getPlant().setCode(rs.getString(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setStartTime(rs.getTime(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().setEndTime(rs.getTime(idx++));
			} else {
				// With no main route, skip its start date, plant id, plant code, start time and
				// end time.
				idx += 5;
			}
			// Truck
			long truckID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().getMainRoute().setTruck(new Truck(truckID));
				routecontrol.getRouteExtraInfo().getMainRoute().getTruck().setCode(rs.getString(idx++));
			} else {
				idx++;
			}

			// Employee
			long employeeID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().getMainRoute().setDriver(new Employee(employeeID));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setName(rs.getString(idx++));
			} else {
				idx += 2;
			}

			// Mobile Device
			long mobileDeviceID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().getMobileDevice().setCode(rs.getString(idx++));
				routecontrol.getRouteExtraInfo().getMainRoute().getDriver().getMobileDevice().setDescription(rs.getString(idx++));
			} else {
				idx += 2;
			}

		}

		// The column is read as a flag: only "Y" marks the route as a main route, and null or any
		// other value means false.
		routecontrol.setMainRoute("Y".equals(rs.getString(idx++)));
		return idx;
	}

	/**
	 * Binds every ROUTECONTROL column in one fixed order shared by the insert and update
	 * statements. On create, the new id is bound first and the two lock columns are bound as well;
	 * on update, the id is bound last as the WHERE key.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		RouteControl routecontrol = (RouteControl) po;
		int idx = 1;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "ROUTECONTROL");
			stmt.setLong(idx++, id);
			po.setID(id);
		}

		// A missing plant, or a plant that differs from the route's plant, is only reported.
		// Execution carries on unless the handler throws.
		if (routecontrol.getPlant() == null || routecontrol.getRoute().getPlant() != null
				&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID()) {
			Exception exception = new Exception(
					"Attempt to create/update route control with a different plant than the plant of the corresponding route!");
			ExceptionHandlerServer.handle(exception,
					getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getName() : "null", " ",
					false, true);
		}

		stmt.setLong(idx++, routecontrol.getRoute().getID());
		stmt.setString(idx++, routecontrol.isRouteListPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isSoilTicketPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getInvoicesGenStatus());
		stmt.setInt(idx++, routecontrol.getSoilcountstatus());
		stmt.setInt(idx++, routecontrol.getSettlementstatus());
		stmt.setInt(idx++, routecontrol.getPackingstatus());
		stmt.setDate(idx++, routecontrol.getOriginalDrivingDate());
		stmt.setDate(idx++, routecontrol.getDrivingDate());

		Route route = routecontrol.getRoute();
		if (routecontrol.getDriver() != null) {
			// A driver without a valid id or employee number gets both filled in from the driver
			// already stored for this route control. Only the employee number is written.
			if (routecontrol.getDriver().getID() < 0 || routecontrol.getDriver().getEmployeeNumber() <= 0) {
				Employee driver = pdEmployee.getRCDriver(Transaction.getConnection(), routecontrol.getID());
				if (driver != null) {
					routecontrol.getDriver().setID(driver.getID());
					routecontrol.getDriver().setEmployeeNumber(driver.getEmployeeNumber());
				}
			}
			stmt.setLong(idx++, routecontrol.getDriver().getEmployeeNumber());

		} else if (route != null && route.getDriver() != null) {
			stmt.setLong(idx++, route.getDriver().getEmployeeNumber());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		if (routecontrol.getPackingDay() == null) {
			if (route != null && route.getPackingDay() != null) {
				stmt.setLong(idx++, route.getPackingDay().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
		} else {
			stmt.setLong(idx++, routecontrol.getPackingDay().getID());
		}
		
		stmt.setDouble(idx++, routecontrol.getOverageAmount());
		stmt.setDouble(idx++, routecontrol.getVoucherAmount());
		stmt.setDouble(idx++, routecontrol.getTotalCashCollected());

		// Cod status
		stmt.setDouble(idx++, routecontrol.getTotalCodDelayed());
		stmt.setDouble(idx++, routecontrol.getTotalCodPayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalCodUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalCodPlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodPreBilled());

		// charge status
		stmt.setDouble(idx++, routecontrol.getTotalChargeCollections());
		stmt.setDouble(idx++, routecontrol.getTotalChargePayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalChargeUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalChargePlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargeMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargePreBilled());

		if (routecontrol.getReturnTime() == null) {
			stmt.setNull(idx++, Types.TIME);
		} else {
			stmt.setTime(idx++, routecontrol.getReturnTime());
		}
		stmt.setDate(idx++, routecontrol.getReturnDate());
		if (routecontrol.getStartTime() == null) {
			stmt.setNull(idx++, Types.TIME);
		} else {
			stmt.setTime(idx++, routecontrol.getStartTime());
		}

		// A non-empty loading dock on the route control wins. Otherwise the route's dock is used,
		// and if the route has none, the route control's value, which may be null or empty, is
		// written as it is.
		if ((routecontrol.getLoadingDock() != null && !routecontrol.getLoadingDock().isEmpty()) || route == null
				|| route.getLoadingDock() == null) {
			stmt.setString(idx++, routecontrol.getLoadingDock());
		} else {
			stmt.setString(idx++, route.getLoadingDock());
		}
		if (routecontrol.getPackingDeadline() == null) {
			if (route == null || route.getPackingDeadLine() == null) {
				stmt.setNull(idx++, Types.TIME);
			} else {
				stmt.setTime(idx++, route.getPackingDeadLine());
			}
		} else {
			stmt.setTime(idx++, routecontrol.getPackingDeadline());
		}
		if (routecontrol.getTruck() != null) {
			stmt.setString(idx++, routecontrol.getTruck().getCode());
		} else if (route != null && route.getTruck() != null) {
			stmt.setString(idx++, route.getTruck().getCode());
		} else {
			// With no truck on either the route control or the route, an empty code is written
			// instead of null.
			stmt.setString(idx++, "");
		}
		stmt.setLong(idx++,
				routecontrol.getPlant() != null ? routecontrol.getPlant().getID() : routecontrol.getRoute().getPlant().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (routecontrol.getARBalance() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, routecontrol.getARBalance().getID());
		}
		stmt.setInt(idx++, routecontrol.getPocketPCStatus());
		stmt.setDouble(idx++, routecontrol.getStartMileage());
		stmt.setDouble(idx++, routecontrol.getEndMileage());
		stmt.setInt(idx++, routecontrol.getStraightEvenReturnStatus());
		stmt.setString(idx++, routecontrol.isRouteSettlementPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isActiveStockCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isBulkPutUpRouteCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.getSafetyRemarks());
		stmt.setInt(idx++, routecontrol.getOptimizingStatus());

		if (routecontrol.getExportDate() != null) {
			stmt.setDate(idx++, routecontrol.getExportDate());
		} else {
			stmt.setNull(idx++, Types.DATE);
		}

		stmt.setString(idx++, routecontrol.isTruckReloadCalculated() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getSortingStatus());
		stmt.setString(idx++, routecontrol.isDeliveryNotesPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getScrutinyStatus());
		stmt.setInt(idx++, routecontrol.getPackingNoteGeneration());
		stmt.setInt(idx++, routecontrol.getNoOfConnectedUsers());
		// Route Expenses
		stmt.setDouble(idx++, routecontrol.getExpenseparking());
		stmt.setDouble(idx++, routecontrol.getExpensetolls());
		stmt.setDouble(idx++, routecontrol.getExpensefuel());
		stmt.setDouble(idx++, routecontrol.getExpenserepair());
		stmt.setDouble(idx++, routecontrol.getExpensefood());
		stmt.setDouble(idx++, routecontrol.getExpenselodging());
		stmt.setInt(idx++, routecontrol.getRaandroidversion());
		stmt.setInt(idx++, routecontrol.getEmailStatusCNTUsageRPT());
		if (createOperation) {
			if (routecontrol.getLockWorkstationID() > 0) {
			stmt.setLong(idx++, routecontrol.getLockWorkstationID());
			} else {
			stmt.setNull(idx++, Types.NUMERIC);
			}
			if (routecontrol.getLockTimestamp() != null) {
			stmt.setTimestamp(idx++, routecontrol.getLockTimestamp());
			} else {
			stmt.setNull(idx++, Types.TIMESTAMP);
			}
			
			}
		stmt.setString(idx++, routecontrol.isReliefDriver() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getReturnStatus());
		stmt.setInt(idx++, routecontrol.getFlagForRAError());
		
		// Update only: the id fills the WHERE parameter, which is the last placeholder in the
		// statement.
		if (!createOperation) {
			stmt.setLong(idx, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that touches no row raises SQLException with vendor code 1403, so a missing
		// record is not taken as stored.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		return id;
	}

	@Override
	protected void actionsAfterStorePO(RouteControl routeControl) throws ServerArchipelException {
		// After every store, the packing notes' deadline is kept in step with the route control's
		// packing deadline.
		pdPackingNote.updateColumn("PACKINGNOTE", "ROUTECONTROL_ID", routeControl.getID(), "DEADLINE",
				routeControl.getPackingDeadline(), Types.TIME);
		if (hasBagTag()) {
			pdBagTag.updateDrivingDate(routeControl.getID());
		}
	}

	@Override
	public long create(PreparedStatement stmt, RouteControl po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControl po, long sysUserID) throws Exception {
		 createOrStore(stmt, po, sysUserID, false);
	}

}
