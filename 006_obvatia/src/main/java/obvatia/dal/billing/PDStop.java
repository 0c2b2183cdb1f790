package obvatia.dal.billing;

import obvatia.bl.customer.Address;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTORouteInfo;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence of stops, plus the stop queries of routing, billing, check-in and the route
 * assistant. TABLE_FIELDS fixes the column order used when reading and binding.
 */
@Repository
public class PDStop extends PersistenceDelegate<Stop> {

	/**
	 * Gives the visit address of the customers on the check-in screen, so it must be set before
	 * getStopsPerRouteForCheckInScreen runs.
	 */
	private obvatia.dal.customer.PDCustomer pdCustomer;

	public PDStop() {
		TABLE_FIELDS = "STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, ROUTESTOP_ID, CONTACTPERSON_ID, REASONCODE_ID, NOSCANREASONCODE_ID, MOVEDTOSTOP_ID, ORIGINALSTOP_ID, STOPNUMBER, STATUS, STOPTYPE, SERVICES, SCRUTINYSTATUS, UNLOADINGSTATUS, SORTINGSTATUS, SOILCOUNTSTARTDATE, INSCANSTARTDATE, EMAILSTATUSCNTUSAGERPT, DELIVERYFEE, ARRIVALTIME, DEPARTURETIME, TRAVELMINUTES, VISITMINUTES, SATISFACSURVEY, CONTAINERNUMBER, ROUTELISTINSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "STOP";
		TABLENAME_ID = "STOP_ID";
		LOAD = "select " + TABLE_FIELDS + " from STOP where STOP_ID = ?";
		// Thirty markers, one per column of TABLE_FIELDS.
		CREATE = "insert into STOP (" + TABLE_FIELDS + ") values (" + getParams(30) + ")";
		STORE = "update STOP set ROUTECONTROL_ID = ?, CUSTOMER_LINK_ID = ?, DELIVERYPOINT_ID = ?, ROUTESTOP_ID = ?, CONTACTPERSON_ID = ?, REASONCODE_ID = ?, NOSCANREASONCODE_ID = ?, MOVEDTOSTOP_ID = ?, ORIGINALSTOP_ID = ?, STOPNUMBER = ?, STATUS = ?, STOPTYPE = ?, SERVICES = ?, SCRUTINYSTATUS = ?, UNLOADINGSTATUS = ?, SORTINGSTATUS = ?, SOILCOUNTSTARTDATE = ?, INSCANSTARTDATE = ?, EMAILSTATUSCNTUSAGERPT = ?, DELIVERYFEE = ?, ARRIVALTIME = ?, DEPARTURETIME = ?, TRAVELMINUTES = ?, VISITMINUTES = ?, SATISFACSURVEY = ?, CONTAINERNUMBER = ?, ROUTELISTINSTRUCTIONS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ?";
		REMOVE = "delete from STOP where STOP_ID = ?";
		// Locks the row and reads who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOP where STOP_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Stop po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No stop with that ID is reported as an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Stop po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, Stop po, int idx) throws SQLException {
		long routeControlID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull decides whether a link is set. A missing link
		// becomes null.
		po.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long deliveryPointID = rs.getLong(idx++);
		po.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(deliveryPointID));
		long routeStopID = rs.getLong(idx++);
		po.setRouteStop(rs.wasNull() ? null : new RouteStop(routeStopID));
		long contactPersonID = rs.getLong(idx++);
		po.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
		long reasonCodeID = rs.getLong(idx++);
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		long noScanReasonCodeID = rs.getLong(idx++);
		po.setNoScanReasonCode(rs.wasNull() ? null : new ReasonCode(noScanReasonCodeID));
		long moveToStopID = rs.getLong(idx++);
		po.setMoveToStop(rs.wasNull() ? null : new Stop(moveToStopID));
		// ORIGINALSTOP_ID is a plain number, not a link. NULL reads as 0 here.
		po.setOriginalID(rs.getLong(idx++));
		po.setStopNumber(rs.getInt(idx++));
		po.setStatus(rs.getInt(idx++));
		po.setStopType(rs.getInt(idx++));
		po.setServices(rs.getInt(idx++));
		po.setScrutinyStatus(rs.getInt(idx++));
		po.setUnloadingStatus(rs.getInt(idx++));
		po.setSortingStatusBag(rs.getInt(idx++));
		po.setSoilCountStartDate(rs.getDate(idx++));
		po.setInscanStartDate(rs.getDate(idx++));
		po.setEmailStatusCNTUsageRpt(rs.getInt(idx++));
		po.setDeliveryFee(rs.getInt(idx++));
		// getTime and getDate give null for NULL columns; the int columns give 0.
		po.setArrivalTime(rs.getTime(idx++));
		po.setDepartureTime(rs.getTime(idx++));
		po.setTravelMinutes(rs.getInt(idx++));
		po.setVisitMinutes(rs.getInt(idx++));
		// "Y" means true; anything else, NULL included, is false.
		po.setSatisfacSurvey("Y".equals(rs.getString(idx++)));
		po.setContainerNumber(rs.getString(idx++));
		po.setRouteListInstructions(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after TIMESTAMP, for callers that selected more columns.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, Stop po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is taken and set on the stop before the insert runs.
			id = getTableNextID(Transaction.getConnection(), "STOP");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getRouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getRouteControl().getID());
		}
		if (po.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCustomer().getID());
		}
		if (po.getDeliveryPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getDeliveryPoint().getID());
		}
		if (po.getRouteStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getRouteStop().getID());
		}
		if (po.getContactPerson() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getContactPerson().getID());
		}
		if (po.getReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getReasonCode().getID());
		}
		if (po.getNoScanReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getNoScanReasonCode().getID());
		}
		if (po.getMoveToStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getMoveToStop().getID());
		}
		// A missing original stop is written as 0, not NULL, the mirror of how it is read.
		stmt.setLong(idx++, po.getOriginalID());
		stmt.setInt(idx++, po.getStopNumber());
		stmt.setInt(idx++, po.getStatus());
		stmt.setInt(idx++, po.getStopType());
		stmt.setInt(idx++, po.getServices());
		stmt.setInt(idx++, po.getScrutinyStatus());
		stmt.setInt(idx++, po.getUnloadingStatus());
		stmt.setInt(idx++, po.getSortingStatusBag());
		stmt.setDate(idx++, po.getSoilCountStartDate());
		stmt.setDate(idx++, po.getInscanStartDate());
		stmt.setInt(idx++, po.getEmailStatusCNTUsageRpt());
		stmt.setInt(idx++, po.getDeliveryFee());
		stmt.setTime(idx++, po.getArrivalTime());
		stmt.setTime(idx++, po.getDepartureTime());
		stmt.setInt(idx++, po.getTravelMinutes());
		stmt.setInt(idx++, po.getVisitMinutes());
		stmt.setString(idx++, po.getSatisfacSurvey() ? "Y" : "N");
		stmt.setString(idx++, po.getContainerNumber());
		stmt.setString(idx++, po.getRouteListInstructions());
		stmt.setLong(idx++, sysUserID);
		// Always the current server time, not the stop's timestamp.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that finds no row fails with the same 1403 code as a missing stop on load.
			throw new SQLException("", "", 1403);
		}
		// 0 for a store; only a create returns the new ID.
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "routeControl":
			return "ROUTECONTROL_ID";
		case "customer":
			return "CUSTOMER_LINK_ID";
		case "deliveryPoint":
			return "DELIVERYPOINT_ID";
		case "routeStop":
			return "ROUTESTOP_ID";
		case "contactPerson":
			return "CONTACTPERSON_ID";
		case "reasonCode":
			return "REASONCODE_ID";
		case "noScanReasonCode":
			return "NOSCANREASONCODE_ID";
		case "moveToStop":
			return "MOVEDTOSTOP_ID";
		case "originalID":
			return "ORIGINALSTOP_ID";
		case "stopNumber":
			return "STOPNUMBER";
		case "status":
			return "STATUS";
		case "stopType":
			return "STOPTYPE";
		case "services":
			return "SERVICES";
		case "scrutinyStatus":
			return "SCRUTINYSTATUS";
		case "unloadingStatus":
			return "UNLOADINGSTATUS";
		case "sortingStatusBag":
			return "SORTINGSTATUS";
		case "soilCountStartDate":
			return "SOILCOUNTSTARTDATE";
		case "inscanStartDate":
			return "INSCANSTARTDATE";
		case "emailStatusCNTUsageRpt":
			return "EMAILSTATUSCNTUSAGERPT";
		case "deliveryFee":
			return "DELIVERYFEE";
		case "arrivalTime":
			return "ARRIVALTIME";
		case "departureTime":
			return "DEPARTURETIME";
		case "travelMinutes":
			return "TRAVELMINUTES";
		case "visitMinutes":
			return "VISITMINUTES";
		case "satisfacSurvey":
			return "SATISFACSURVEY";
		case "containerNumber":
			return "CONTAINERNUMBER";
		case "routeListInstructions":
			return "ROUTELISTINSTRUCTIONS";
		default:
			// ID, user and timestamp have no mapping here and give null.
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, Stop po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, Stop po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Stop status as the route check-in pages read it: 0 normal, 1 cancelled, 2 moved out, 3 moved in, 4 inactive. A normal or
	 * moved-in stop without arrival time is not visited (with a reason code it is undeliverable).
	 */
	private static final int NORMAL = 0;
	/**
	 * The status values also appear as literals (0, 3, 2, 3) in SQL below, so changing one means
	 * changing those texts too.
	 */
	private static final int MOVED_OUT = 2;
	private static final int MOVED_IN = 3;
	private static final int INACTIVE = 4;
	/**
	 * The SQL form of "not visited": normal or moved in, with no arrival time. getCollection uses
	 * the same rule in Java.
	 */
	private static final String NOT_VISITED = "S.STATUS in (0, 3) and S.ARRIVALTIME is null";

	/**
	 * The caller gives everything after "from STOP S", joins included, with parameters in marker
	 * order. Columns are read with the S prefix.
	 */
	private ArrayList<Stop> read(String whereAndOrder, Object... params) throws ServerArchipelException {
		return BillingSql.list("select " + getTableFields("S") + " from STOP S " + whereAndOrder, rs -> {
			Stop stop = new Stop(rs.getLong(1));
			readDataIntoObject(rs, stop, 2);
			return stop;
		}, params);
	}

	/**
	 * Reads every matching stop and keeps the first, so the order in whereAndOrder decides which
	 * stop is returned.
	 */
	private Stop first(String whereAndOrder, Object... params) throws ServerArchipelException {
		ArrayList<Stop> stops = read(whereAndOrder, params);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/**
	 * Only the join. The trailing space is needed before the "where" or "join" that callers add,
	 * and the date condition is up to each caller.
	 */
	private static final String OF_ROUTE_ON_DATE = "join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID ";

	// ---------------------------------------------------------------- creation and status

	/** Creates one stop for every active route stop of the control's route, in stop number order. */
	public void createStopsForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		// A route stop counts when it became active on or before the driving date and is not
		// inactive by then.
		List<Object[]> routeStops = BillingSql.list("select ROUTESTOP_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, STOPTYPE from ROUTESTOP where ROUTE_ID = ? "
				+ "and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?) order by STOPNUMBER",
				rs -> new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getInt(4), rs.getInt(5) }, routeControl.getRoute().getID(),
				routeControl.getDrivingDate(), routeControl.getDrivingDate());
		for (Object[] rs : routeStops) {
			Stop stop = new Stop();
			stop.setRouteControl(routeControl);
			stop.setRouteStop(new RouteStop((Long) rs[0]));
			stop.setCustomer(new Customer((Long) rs[1]));
			// getLong gives 0 for a NULL delivery point, so 0 or less means the stop has none.
			stop.setDeliveryPoint((Long) rs[2] > 0 ? new DeliveryPoint((Long) rs[2]) : null);
			stop.setStopNumber((Integer) rs[3]);
			stop.setStopType((Integer) rs[4]);
			stop.setStatus(NORMAL);
			// The control's existing stops are not looked up first, so each call adds a full set.
			create(stop);
		}
	}

	public boolean existsActiveStop(long routeStopID) throws ServerArchipelException {
		// Any status but inactive, on route controls driven today or later.
		return BillingSql.exists("select 1 from STOP S " + OF_ROUTE_ON_DATE + "where S.ROUTESTOP_ID = ? and S.STATUS <> ? and RC.DRIVINGDATE >= ?", routeStopID,
				INACTIVE, new Date(System.currentTimeMillis()));
	}

	/** @return the ID of the customer's active stop on the route on the date (at the delivery point when given), 0 when there is none */
	public long getActiveStop(long routeID, Date date, long customerID, long deliveryPointID) throws ServerArchipelException {
		// A delivery point of 0 or less matches any, so its ID is bound twice. Only normal or
		// moved-in stops count.
		return BillingSql.longValue("select S.STOP_ID from STOP S " + OF_ROUTE_ON_DATE + "where RC.ROUTE_ID = ? and RC.DRIVINGDATE = ? and S.CUSTOMER_LINK_ID = ? "
				+ "and (? <= 0 or S.DELIVERYPOINT_ID = ?) and S.STATUS in (0, 3)", routeID, date, customerID, deliveryPointID, deliveryPointID);
	}

	public boolean existsManualStopForRouteStop(long routeStopID, long routeControlID) throws ServerArchipelException {
		// STOPTYPE 2 in that route control for that route stop.
		return BillingSql.exists("select 1 from STOP where ROUTESTOP_ID = ? and ROUTECONTROL_ID = ? and STOPTYPE = 2", routeStopID, routeControlID);
	}

	public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from STOP where ROUTECONTROL_ID = ? and STATUS in (2, 3)", routeControlID);
	}

	public boolean routeControlHasOnlyPickUpStops(long routeControlID) throws ServerArchipelException {
		// A control without stops gives false. Otherwise it is true only when every stop has
		// SERVICES 2; a NULL SERVICES counts as 0, so it gives false.
		return BillingSql.exists("select 1 from STOP where ROUTECONTROL_ID = ?", routeControlID)
				&& !BillingSql.exists("select 1 from STOP where ROUTECONTROL_ID = ? and coalesce(SERVICES, 0) <> 2", routeControlID);
	}

	public int getMaxStopNumberOfRouteControl(long routeControlID) throws ServerArchipelException {
		// getStopForCustomerForRoute numbers a new stop 10 above this value.
		return (int) BillingSql.longValue("select max(STOPNUMBER) from STOP where ROUTECONTROL_ID = ?", routeControlID);
	}

	/** Sets the stops of the customer from the date on inactive. */
	public void setStopsInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws ServerArchipelException {
		// Covers all route controls driving on or after the date, on any route. The message goes
		// out only when rows changed and a listener is given.
		int rows = BillingSql.update("update STOP set STATUS = ? where CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID in (select ROUTECONTROL_ID from ROUTECONTROL "
				+ "where DRIVINGDATE >= ?)", INACTIVE, customer.getID(), inactiveDate);
		if (proxyPL != null && rows > 0) {
			proxyPL.setMessage(rows + " stops of customer " + customer.getNumber() + " set inactive");
		}
	}

	/** Takes the stop reference off the rows of the table (SOILTICKET, CONTACT, PROOFOFVISITHISTORY ...) before the stop goes. */
	public void unlinkFromStop(long stopID, String tableName) throws ServerArchipelException {
		// The table name goes into the SQL text, not into a marker. Only upper-case letters and
		// underscores are accepted; anything else throws before any SQL runs.
		if (!tableName.matches("[A-Z_]+")) {
			throw new IllegalArgumentException(tableName);
		}
		BillingSql.update("update " + tableName + " set STOP_ID = null where STOP_ID = ?", stopID);
	}

	public void updateStopForInscan(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException {
		// Only the first inscan sets the date; later calls leave it as it is. A delivery point of
		// 0 or less matches any.
		BillingSql.update("update STOP set INSCANSTARTDATE = ? where CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?) "
				+ "and INSCANSTARTDATE is null", new Date(System.currentTimeMillis()), customerID, routeControlID, deliveryPointID, deliveryPointID);
	}

	/** Records that the container usage report of the stop was made (status 1). */
	public void updateStopForPDFCntUsageReportGeneration(long stopID, String fileName) throws ServerArchipelException {
		// Status 1 is the same value as EMAIL_NEEDS_PDF below.
		BillingSql.update("update STOP set EMAILSTATUSCNTUSAGERPT = 1 where STOP_ID = ?", stopID);
	}

	/** Sets the stop's not-visited reason; without a reason the stop is visited and gets the arrival time now. */
	public void updateStopReasonAndArrivalTime(long stopID, long reasonCodeID, boolean visited) throws ServerArchipelException {
		// A reason code of 0 or less is stored as NULL. visited false clears the arrival time.
		BillingSql.update("update STOP set REASONCODE_ID = ?, ARRIVALTIME = ? where STOP_ID = ?", reasonCodeID > 0 ? reasonCodeID : null,
				visited ? new Time(System.currentTimeMillis()) : null, stopID);
	}

	public void updateStopSoilCountDate(long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
		// Unlike the inscan date, this overwrites a count date that is already set.
		BillingSql.update("update STOP set SOILCOUNTSTARTDATE = ? where ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?)",
				new Date(System.currentTimeMillis()), routeControlID, customerID, deliveryPointID, deliveryPointID);
	}

	/** Marks the soil count of the distribution point's stops complete (scrutiny status 2). */
	public void updateStopsForCompleteSoilCount(long distributionPointID) throws ServerArchipelException {
		// Only stops whose soil count has started get status 2.
		BillingSql.update("update STOP set SCRUTINYSTATUS = 2 where STOP_ID in (select S.STOP_ID from STOP S join DISTRIBUTIONPOINT DP "
				+ "on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID and DP.CUSTOMER_ID = S.CUSTOMER_LINK_ID where DP.DISTRIBUTIONPOINT_ID = ?) and SOILCOUNTSTARTDATE is not null",
				distributionPointID);
	}

	/** The bag tag was scanned at the stop: its soil count starts. */
	public void processScanBagTag(long bagTagID) throws ServerArchipelException {
		// Only a stop whose count has not started yet gets the date.
		BillingSql.update("update STOP set SOILCOUNTSTARTDATE = ? where SOILCOUNTSTARTDATE is null and STOP_ID in (select STOP_ID from BAGTAG where BAGTAG_ID = ?)",
				new Date(System.currentTimeMillis()), bagTagID);
	}

	/** Ends the bag tag scanning of the workstation for the pick-up date: scanned stops without a count get their count date. */
	public void quitScanBagTag(Date pickUpDate, long workstationID) throws ServerArchipelException {
		// The pick-up date is both the date set and the lower bound for the scan time. Only scans
		// of that workstation count.
		BillingSql.update("update STOP set SOILCOUNTSTARTDATE = ? where SOILCOUNTSTARTDATE is null and STOP_ID in (select PICKUPSTOP_ID from BAGTAG where "
				+ "SCANTIMESTAMP >= ? and SCANWORKSTATION_ID = ?)", pickUpDate, pickUpDate, workstationID);
	}

	// ---------------------------------------------------------------- one stop

	/** @return the customer's normal or moved-in stop on a route driven on the date, or null */
	public Stop getStopForCustomerForDate(long customerID, Date date) throws ServerArchipelException {
		// -1 for the delivery point and business unit means no narrowing.
		return getStopForCustomerForDate(customerID, date, false, -1, -1);
	}

	public Stop getStopForCustomerForDate(long customerID, Date date, boolean onlyVisited) throws ServerArchipelException {
		return getStopForCustomerForDate(customerID, date, onlyVisited, -1, -1);
	}

	/** Same, narrowed to a delivery point and to routes of a processing business unit when those are above 0. */
	public Stop getStopForCustomerForDate(long customerID, Date date, boolean onlyVisited, long deliveryPointID, long processBusinessUnitID)
			throws ServerArchipelException {
		// The flag is compared with 'N' in SQL, so it must reach the statement as 'Y' or 'N'. When
		// it is set, stops with a reason code (not visited) are left out.
		return first(OF_ROUTE_ON_DATE + "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE = ? and S.STATUS in (0, 3) "
				+ "and (? = 'N' or S.REASONCODE_ID is null) and (? <= 0 or S.DELIVERYPOINT_ID = ?) and (? <= 0 or R.BUSINESSUNIT_ID = ?) order by S.STOPNUMBER",
				customerID, date, onlyVisited, deliveryPointID, deliveryPointID, processBusinessUnitID, processBusinessUnitID);
	}

	public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
		return getStopForCustomerForRoute(customerID, routeID, drivingDate, -1L);
	}

	/** @return the customer's stop on the route driven on the date (at the delivery point when above 0), or null */
	public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate, long deliveryPointID) throws ServerArchipelException {
		// Only inactive stops are left out, so moved-out and cancelled stops can be returned.
		return first(OF_ROUTE_ON_DATE + "where S.CUSTOMER_LINK_ID = ? and RC.ROUTE_ID = ? and RC.DRIVINGDATE = ? and (? <= 0 or S.DELIVERYPOINT_ID = ?) "
				+ "and S.STATUS <> ? order by S.STOPNUMBER", customerID, routeID, drivingDate, deliveryPointID, deliveryPointID, INACTIVE);
	}

	/** @return the customer's stop in the route control, created from the route stop when the control has none */
	public Stop getStopForCustomerForRoute(long routeControlID, long customerID, long deliveryPointID, long contactPersonID, int deliveryFee, long routeStopID)
			throws ServerArchipelException {
		// An existing stop of the customer in the control is taken as it is; the other arguments
		// are used only for a new one.
		Stop stop = first("where S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = ? and (? <= 0 or S.DELIVERYPOINT_ID = ?) and S.STATUS <> ?", routeControlID,
				customerID, deliveryPointID, deliveryPointID, INACTIVE);
		if (stop == null) {
			stop = new Stop();
			stop.setRouteControl(new RouteControl(routeControlID));
			stop.setCustomer(new Customer(customerID));
			stop.setDeliveryPoint(deliveryPointID > 0 ? new DeliveryPoint(deliveryPointID) : null);
			stop.setContactPerson(contactPersonID > 0 ? new ContactPerson(contactPersonID) : null);
			stop.setRouteStop(routeStopID > 0 ? new RouteStop(routeStopID) : null);
			stop.setDeliveryFee(deliveryFee);
			stop.setStatus(NORMAL);
			// Placed after every existing stop: with a highest stop number of 40, the new stop
			// gets 50.
			stop.setStopNumber(getMaxStopNumberOfRouteControl(routeControlID) + 10);
			create(stop);
		}
		return stop;
	}

	/** @return the stop moved out to the given (moved-in) stop, or null */
	public Stop getMoveOutStop(long movedInStopID) throws ServerArchipelException {
		return first("where S.MOVEDTOSTOP_ID = ?", movedInStopID);
	}

	/** @return the first stop of the chain the moved-in stop came from */
	public long getOriginalMovedOutStop(long stopID) throws ServerArchipelException {
		long current = stopID;
		// At most 100 steps, so a loop in the move chain cannot run forever. Past 100, the stop
		// reached so far is returned. Each step is one query.
		for (int i = 0; i < 100; i++) {
			Stop previous = getMoveOutStop(current);
			if (previous == null) {
				break;
			}
			current = previous.getID();
		}
		return current;
	}

	/** @return the last stop of the chain the moved-out stop went to */
	public long getFinalMovedInStop(long stopID) throws ServerArchipelException {
		long current = stopID;
		for (int i = 0; i < 100; i++) {
			// Stopping at the stop whose MOVEDTOSTOP_ID is NULL means next is null only at the end
			// of the chain.
			Long next = BillingSql.first("select MOVEDTOSTOP_ID from STOP where STOP_ID = ? and MOVEDTOSTOP_ID is not null", rs -> rs.getLong(1), current);
			if (next == null) {
				break;
			}
			current = next;
		}
		return current;
	}

	/** @return "route description, driving date" of the stop's route control */
	public String getRouteDescAndRCDrivingDateForStop(long stopID) throws ServerArchipelException {
		String text = BillingSql.first("select R.DESCRIPTION, RC.DRIVINGDATE from STOP S " + OF_ROUTE_ON_DATE + "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID "
				+ "where S.STOP_ID = ?", rs -> rs.getString(1) + ", " + rs.getDate(2), stopID);
		// An empty string when the stop is not found.
		return text == null ? "" : text;
	}

	public Stop getFirstStopForDeliveryPoint(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException {
		// The delivery point must match exactly, with no 0-or-less shortcut, and any status
		// counts.
		return first("where S.CUSTOMER_LINK_ID = ? and S.ROUTECONTROL_ID = ? and S.DELIVERYPOINT_ID = ? order by S.STOPNUMBER", customerID, routeControlID,
				deliveryPointID);
	}

	/** @return the stop of the client delivery note's customer in the route control, or null */
	public Stop getStopForCDN(RouteControl routeControl, ClientDeliveryNote clientDeliveryNote) throws ServerArchipelException {
		// The customer comes from the client of the note. Only normal or moved-in stops count.
		return first("where S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = (select CUSTOMER_ID from CLIENT where CLIENT_ID = ?) and S.STATUS in (0, 3) "
				+ "order by S.STOPNUMBER", routeControl.getID(), clientDeliveryNote.getClient().getID());
	}

	/** @return the customer's stop at the delivery point on a route driven on the date, or null */
	public Stop getStopForContainerShippingScan(long customerID, long deliveryPointID, Date date) throws ServerArchipelException {
		return getStopForCustomerForDate(customerID, date, false, deliveryPointID, -1);
	}

	/** @return the stop of the packing note's customer in the route control the note is moved to, or null */
	public Stop getStopToMovePackingNoteToRouteControl(long packingNoteID, long routeControlID) throws ServerArchipelException {
		// The customer comes from the department of the note's distribution point. The subquery
		// must give at most one row.
		return first("where S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = (select D.CUSTOMER_ID from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where PN.PACKINGNOTE_ID = ?) and S.STATUS in (0, 3) "
				+ "order by S.STOPNUMBER", routeControlID, packingNoteID);
	}

	/** @return whether the route stop's stop with that number is moved out on the driving date */
	public boolean isStopMovedOutForDrivingDate(long routeStopID, int stopNumber, Date drivingDate) throws ServerArchipelException {
		return BillingSql.exists("select 1 from STOP S " + OF_ROUTE_ON_DATE + "where S.ROUTESTOP_ID = ? and S.STOPNUMBER = ? and RC.DRIVINGDATE = ? and S.STATUS = ?",
				routeStopID, stopNumber, drivingDate, MOVED_OUT);
	}

	/** @return the last driving date the invoice of the stop can still be moved to: the day before the next route control of the route */
	public LocalDate getMaxDateToMoveInvoice(Stop stop, String routeCode, long plantID) throws ServerArchipelException {
		// min() over no row gives NULL, so a route without a later control returns null. Example:
		// the stop's control drives on day 10 and the next on day 14, so day 13 is returned.
		Date next = BillingSql.first("select min(RC.DRIVINGDATE) from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where R.CODE = ? and RC.PLANT_ID = ? "
				+ "and RC.DRIVINGDATE > (select RC2.DRIVINGDATE from STOP S2 join ROUTECONTROL RC2 on RC2.ROUTECONTROL_ID = S2.ROUTECONTROL_ID where S2.STOP_ID = ?)",
				rs -> rs.getDate(1), routeCode, plantID, stop.getID());
		return next == null ? null : next.toLocalDate().minusDays(1);
	}

	// ---------------------------------------------------------------- lists

	@Override
	public ArrayList<Stop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, every stop is loaded.
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList<Stop> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordered by route control and stop number.
			stmt = Transaction.getConnection().prepareStatement("select " + TABLE_FIELDS + " from STOP" + (where == null ? "" : " where " + where)
					+ " order by ROUTECONTROL_ID, STOPNUMBER");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Stop stop = new Stop(rs.getLong(1));
				readDataIntoObject(rs, stop, 2);
				result.add(stop);
			}
		} catch (Exception e) {
			// Errors are passed to the server exception handler; the list gathered so far is what
			// is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * @return the matching stops as short values (customer number and name, stop number), only the
	 *         not visited ones when asked; with settlement active the stops delivered for the given
	 *         route control are the ones settled on it
	 */
	public ArrayList<StopVO> getCollection(SelectionCriteria sc, boolean onlyNotVisited, long deliveredForRouteControlID, boolean isSettlementActive)
			throws ServerArchipelException {
		ArrayList<StopVO> result = new ArrayList<>();
		for (Stop stop : getCollection(sc)) {
			// Filtered in Java after loading, by the same rule as NOT_VISITED.
			if (onlyNotVisited && ((stop.getStatus() != NORMAL && stop.getStatus() != MOVED_IN) || stop.getArrivalTime() != null)) {
				continue;
			}
			// Stops without a route control pass this filter.
			if (isSettlementActive && deliveredForRouteControlID > 0 && stop.getRouteControl() != null
					&& stop.getRouteControl().getID() != deliveredForRouteControlID) {
				continue;
			}
			// One more query per stop that passes.
			result.add(toVO(stop.getID()));
		}
		return result;
	}

	private StopVO toVO(long stopID) throws ServerArchipelException {
		// An inner join, so a stop without a customer gives null.
		return BillingSql.first("select S.STOP_ID, C.CUSTOMERNUMBER, C.NAME, S.STOPNUMBER from STOP S join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "where S.STOP_ID = ?", rs -> {
					StopVO vo = new StopVO(rs.getLong(1));
					vo.setCustomerNo(rs.getLong(2));
					vo.setCustomerName(rs.getString(3));
					vo.setStopNo(rs.getInt(4));
					return vo;
				}, stopID);
	}

	/** @return the stops of the list as full stops, with their delivery points, for the map */
	public ArrayList<Stop> getStopsForMaps(ArrayList<StopVO> stops) throws ServerArchipelException {
		ArrayList<Stop> result = new ArrayList<>();
		for (StopVO vo : stops) {
			Stop stop = new Stop(vo.getID());
			// One load per stop, plus one for its delivery point.
			loadInfo(stop);
			if (stop.getDeliveryPoint() != null) {
				genericLoadInfo(stop.getDeliveryPoint());
			}
			result.add(stop);
		}
		return result;
	}

	/** @return the not visited stops of the route control */
	public ArrayList<StopVO> getNotVisitedStops(Long routeControlID) throws ServerArchipelException {
		ArrayList<StopVO> result = new ArrayList<>();
		// Each stop found is read again as a short value, one query per stop.
		for (Stop stop : read("where S.ROUTECONTROL_ID = ? and " + NOT_VISITED + " order by S.STOPNUMBER", routeControlID)) {
			result.add(toVO(stop.getID()));
		}
		return result;
	}

	/** @return the stops moved in for the customer on routes driven on the date */
	public ArrayList<Stop> getAllMoveInStops(long customerID, Date deliveryDate) throws ServerArchipelException {
		// Moved-in stops only; the status is bound, not written as a literal.
		return read(OF_ROUTE_ON_DATE + "where S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE = ? and S.STATUS = ? order by S.STOPNUMBER", customerID, deliveryDate,
				MOVED_IN);
	}

	/** @return the customer's normal and moved-in stops of the route control (at the delivery point when above 0) */
	public ArrayList<Stop> getNormalOrMovedInStopsPerRouteControl(long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
		return read("where S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = ? and (? <= 0 or S.DELIVERYPOINT_ID = ?) and S.STATUS in (0, 3) order by S.STOPNUMBER",
				routeControlID, customerID, deliveryPointID, deliveryPointID);
	}

	public List<Stop> getStopsForRouteControlAndStatusNormalOrMovedIn(long routeControlID) throws ServerArchipelException {
		List<Stop> stops = read("where S.ROUTECONTROL_ID = ? and S.STATUS in (0, 3) order by S.STOPNUMBER", routeControlID);
		for (Stop stop : stops) {
			// The route control and customer are loaded once per stop, even when stops share them.
			genericLoadInfo(stop.getRouteControl());
			genericLoadInfo(stop.getCustomer());
		}
		return stops;
	}

	/** @return the stops of the route stop in the route control for the customer (at the delivery point when above 0) */
	public ArrayList<Stop> getStopsPerRouteStop(long routeStopID, long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
		// A route stop or delivery point of 0 or less matches any. Each is bound twice.
		return read("where S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = ? and (? <= 0 or S.ROUTESTOP_ID = ?) and (? <= 0 or S.DELIVERYPOINT_ID = ?) "
				+ "and S.STATUS <> ? order by S.STOPNUMBER", routeControlID, customerID, routeStopID, routeStopID, deliveryPointID, deliveryPointID, INACTIVE);
	}

	public List<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID, boolean onlyActive) throws ServerArchipelException {
		return getStopsForCustomerInRouteControl(customerID, routeControlID, onlyActive, false);
	}

	/** @return the customer's stops in the route control, without inactive ones and, when asked, without moved-out ones */
	public List<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID, boolean onlyActive, boolean withoutMovedOut)
			throws ServerArchipelException {
		// Each flag is compared with 'N' in SQL, so it must be bound as 'Y' or 'N'. Set flags drop
		// inactive or moved-out stops.
		return read("where S.CUSTOMER_LINK_ID = ? and S.ROUTECONTROL_ID = ? and (? = 'N' or S.STATUS <> ?) and (? = 'N' or S.STATUS <> ?) order by S.STOPNUMBER",
				customerID, routeControlID, onlyActive, INACTIVE, withoutMovedOut, MOVED_OUT);
	}

	/** @return the route control's stops of customers with work order lines on the work order */
	public List<Stop> getStopsForWorkOrderAndRouteControl(long workOrderID, long routeControlID, boolean onlyActive) throws ServerArchipelException {
		// The customer is the one on the work order. The subquery must give at most one row.
		return read("where S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = (select CUSTOMER_ID from WORKORDER where WORKORDER_ID = ?) and (? = 'N' or S.STATUS <> ?) "
				+ "order by S.STOPNUMBER", routeControlID, workOrderID, onlyActive, INACTIVE);
	}

	/** @return the stops of inactive customers in the route control (only of the internal business unit when asked) */
	public ArrayList<Stop> getInactiveStopsForInactiveCustomers(RouteControl routeControl, boolean onlyInternalBusinessUnit) throws ServerArchipelException {
		// A customer whose ACTIVE is NULL counts as active and is not returned.
		return read("join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID where S.ROUTECONTROL_ID = ? and S.STATUS = ? and coalesce(C.ACTIVE, 'Y') = 'N' "
				+ "order by S.STOPNUMBER", routeControl.getID(), INACTIVE);
	}

	/** @return the customers of the route control's stops whose route stop has the sort sequence */
	public List<Long> getCustomerBySortSequence(long routeControlID, String sortSequence) throws ServerArchipelException {
		return BillingSql.list("select distinct S.CUSTOMER_LINK_ID from STOP S join ROUTESTOP RS on RS.ROUTESTOP_ID = S.ROUTESTOP_ID where S.ROUTECONTROL_ID = ? "
				+ "and RS.SORTSEQUENCE = ?", rs -> rs.getLong(1), routeControlID, sortSequence);
	}

	/** @return the stops of customers and delivery points on routes driven on the date, per weekday of the date's year, to color the delivery calendar */
	public ArrayList<Stop> getStatusFromStopsForDateField(long distributionPointID, long customerID, int year, boolean checkStopsWithoutDistributionPoint,
			long routeControlID) throws ServerArchipelException {
		// Stops at the distribution point's delivery point, or, when the flag is 'Y', stops
		// without a delivery point. All statuses are included.
		return read(OF_ROUTE_ON_DATE + "where S.CUSTOMER_LINK_ID = ? and extract(year from RC.DRIVINGDATE) = ? and (? <= 0 or S.ROUTECONTROL_ID = ?) "
				+ "and (S.DELIVERYPOINT_ID in (select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?) or (? = 'Y' and S.DELIVERYPOINT_ID is null)) "
				+ "order by RC.DRIVINGDATE", customerID, year, routeControlID, routeControlID, distributionPointID, checkStopsWithoutDistributionPoint);
	}

	/** @return the active stops of the route driven on the date, for consignment notes */
	public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(long routeID, Date deliveryDate) throws ServerArchipelException {
		return read(OF_ROUTE_ON_DATE + "where RC.ROUTE_ID = ? and RC.DRIVINGDATE = ? and S.STATUS in (0, 3) order by S.STOPNUMBER", routeID, deliveryDate);
	}

	/** Same for the routes with numbers in the range. */
	public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(long fromRouteNumber, long toRouteNumber, Date deliveryDate) throws ServerArchipelException {
		return read(OF_ROUTE_ON_DATE + "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where R.ROUTENUMBER between ? and ? and RC.DRIVINGDATE = ? and S.STATUS in (0, 3) "
				+ "order by R.ROUTENUMBER, S.STOPNUMBER", fromRouteNumber, toRouteNumber, deliveryDate);
	}

	/** @return the customer's stops at the delivery point on the date on routes of the plant, as route stops */
	public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long plantID, long routeID, long customerID, Date date, long deliveryPointID)
			throws ServerArchipelException {
		ArrayList<RouteStop> routeStops = new ArrayList<>();
		for (Stop stop : read(OF_ROUTE_ON_DATE + "where RC.PLANT_ID = ? and (? <= 0 or RC.ROUTE_ID = ?) and S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE = ? "
				+ "and (? <= 0 or S.DELIVERYPOINT_ID = ?) and S.STATUS in (0, 3) order by S.STOPNUMBER", plantID, routeID, routeID, customerID, date, deliveryPointID,
				deliveryPointID)) {
			// Stops without a route stop are skipped. The route stop returned is the stop's own
			// link object, updated with the stop's number, customer and delivery point.
			if (stop.getRouteStop() != null) {
				RouteStop routeStop = stop.getRouteStop();
				routeStop.setStopNumber(stop.getStopNumber());
				routeStop.setCustomer(stop.getCustomer());
				routeStop.setDeliveryPoint(stop.getDeliveryPoint());
				routeStops.add(routeStop);
			}
		}
		return routeStops;
	}

	/** @return [stop number, route number] of the customer's stop at the delivery point on the date, empty when none */
	public ArrayList<Object> getStopNumberAndRouteForDelDateCustDelPoint(Date deliveryDate, long customerID, long deliveryPointID, boolean onlyActive)
			throws ServerArchipelException {
		// Returns only the first match, by stop number. With onlyActive set, only normal or
		// moved-in stops count.
		ArrayList<Object> result = BillingSql.first("select S.STOPNUMBER, R.ROUTENUMBER from STOP S " + OF_ROUTE_ON_DATE + "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID "
				+ "where RC.DRIVINGDATE = ? and S.CUSTOMER_LINK_ID = ? and (? <= 0 or S.DELIVERYPOINT_ID = ?) and (? = 'N' or S.STATUS in (0, 3)) order by S.STOPNUMBER",
				rs -> {
					ArrayList<Object> values = new ArrayList<>();
					values.add(rs.getInt(1));
					values.add(rs.getInt(2));
					return values;
				}, deliveryDate, customerID, deliveryPointID, deliveryPointID, onlyActive);
		// An empty list, never null, when there is no stop.
		return result == null ? new ArrayList<>() : result;
	}

	/** @return the IDs of the customer's stops from the date on that are moved (status 2 or 3, as asked) at the delivery point */
	public ArrayList<Long> getStopsForMoveStopLogging(Date startDate, long customerNumber, String deliveryPointCode, int status, boolean movedIn)
			throws ServerArchipelException {
		// movedIn overrides status with MOVED_IN. A null delivery point code matches any stop,
		// including stops without a delivery point.
		return BillingSql.list("select S.STOP_ID from STOP S " + OF_ROUTE_ON_DATE + "join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "left outer join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID where RC.DRIVINGDATE >= ? and C.CUSTOMERNUMBER = ? "
				+ "and (? is null or DP.CODE = ?) and S.STATUS = ? order by RC.DRIVINGDATE", rs -> rs.getLong(1), startDate, customerNumber, deliveryPointCode,
				deliveryPointCode, movedIn ? MOVED_IN : status);
	}

	/** @return the routes with a route control on the date that the stop's invoice can be moved to (other than the stop's own) */
	public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, Date routeDate) throws ServerArchipelException {
		// The stop's own route control is left out. Controls of all routes on that date are
		// candidates.
		return BillingSql.list("select R.ROUTE_ID, R.ROUTECODE, R.DESCRIPTION, R.ROUTENUMBER, RC.ROUTECONTROL_ID from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID "
				+ "where RC.DRIVINGDATE = ? and RC.ROUTECONTROL_ID <> (select ROUTECONTROL_ID from STOP where STOP_ID = ?) order by R.ROUTECODE", rs -> {
					DTORoute route = new DTORoute(rs.getLong(1), rs.getInt(4));
					route.setRouteCode(rs.getString(2));
					route.setDescription(rs.getString(3));
					route.setRouteControlId(rs.getLong(5));
					return route;
				}, routeDate, stopID);
	}

	/** @return the not delivered stops of the route control moved to a route whose control is not there */
	public List<DTOUndeliverableInfo> getUndeliverableWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
		// Stops with a reason code that point to a stop that no longer exists.
		return BillingSql.list("select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ? and S.REASONCODE_ID is not null and S.MOVEDTOSTOP_ID is not null "
				+ "and not exists (select 1 from STOP S2 where S2.STOP_ID = S.MOVEDTOSTOP_ID)", rs -> new DTOUndeliverableInfo(rs.getLong(1)), routeControlID);
	}

	/** @return per stop of the plant's route controls driven today with a container usage report still to send, what the e-mail needs */
	public List<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(long plantID) throws ServerArchipelException {
		// Driving date today. An EMAILSTATUSCNTUSAGERPT of NULL counts as 0, still to send. The
		// e-mail flag is true whenever the customer has an e-mail address.
		return BillingSql.list("select S.STOP_ID, S.STOPNUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL from STOP S " + OF_ROUTE_ON_DATE
				+ "join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID where RC.PLANT_ID = ? and RC.DRIVINGDATE = ? and coalesce(S.EMAILSTATUSCNTUSAGERPT, 0) = 0 "
				+ "and S.STATUS in (0, 3)", rs -> new SendReportsByEmail.POEmailEntity(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4), 0, "",
						rs.getString(5), rs.getString(5) != null, 0), plantID, new Date(System.currentTimeMillis()));
	}

	/** @return whether the stop belongs to the customer and its route control drives within the dates */
	public boolean existsStopForCustomer(long customerID, long stopID, Date fromDate, Date toDate) throws ServerArchipelException {
		return BillingSql.exists("select 1 from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID where S.STOP_ID = ? "
				+ "and S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE between ? and ?", stopID, customerID, fromDate, toDate);
	}

	/** @return the driving dates, in order, of the route controls visiting the customer within the dates */
	public ArrayList<Date> getVisitDates(long customerID, Date fromDate, Date toDate) throws ServerArchipelException {
		return BillingSql.list("select distinct RC.DRIVINGDATE from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
				+ "where S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE between ? and ? order by RC.DRIVINGDATE", rs -> rs.getDate(1), customerID, fromDate, toDate);
	}

	/** @return whether every active garment delivery line of the customer has its rent stopped on the date */
	public boolean isGarmentRentStopped(long customerID, Date date) throws ServerArchipelException {
		String garmentLines = "from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID "
				+ "join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID where PLPC.CUSTOMER_ID = ? and P.TYPEOFMERCHANDISE = 2 and SDL.DATEACTIVE <= ? "
				+ "and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)";
		// A customer with no garment lines gives false. Otherwise it is true only when every line
		// has a rent stop covering the date; with two lines and only one stopped, it is false.
		return BillingSql.exists("select 1 " + garmentLines, customerID, date, date)
				&& !BillingSql.exists("select 1 " + garmentLines + " and not exists (select 1 from TEMPORARYRENTSTOP TRS where TRS.STANDARDDELIVERYLINE_ID = "
						+ "SDL.STANDARDDELIVERYLINE_ID and TRS.STARTDATE <= ? and (TRS.ENDDATE is null or TRS.ENDDATE >= ?))", customerID, date, date, date, date);
	}

	// ---------------------------------------------------------------- route check-in

	/**
	 * Stops of the route control of the criteria ("routeControl"), in stop number order, with their route control (its
	 * driving date and route), customer (and visit address), delivery point, reason code, invoices and invoice totals per collection type (1 COD, 2 charge). With
	 * "showUndeliverableStopsFilter" = Y only the stops whose reason code cancels the invoice (CANCELINVOICE 4) are given.
	 */
	public List<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria sc) throws ServerArchipelException {
		// The route control condition is required; without it an IllegalArgumentException is
		// thrown.
		SelectionCriteria.ConditionObject rcCondition = sc.getConditionForField("routeControl");
		if (rcCondition == null) {
			throw new IllegalArgumentException("routeControl condition missing");
		}
		long routeControlID = ((Number) rcCondition.getValue()).longValue();
		SelectionCriteria.ConditionObject undeliverable = sc.getConditionForField("showUndeliverableStopsFilter");
		// The value is compared through String.valueOf, so both "Y" and 'Y' turn the filter on.
		boolean onlyUndeliverable = undeliverable != null && "Y".equals(String.valueOf(undeliverable.getValue()));
		ArrayList<Stop> stops = read((onlyUndeliverable ? "join REASONCODE R on R.REASONCODE_ID = S.REASONCODE_ID and R.CANCELINVOICE = 4 " : "")
				+ "where S.ROUTECONTROL_ID = ? order by S.STOPNUMBER", routeControlID);
		java.util.Map<Long, Stop> byID = new java.util.HashMap<>();
		// One RouteControl object is shared by all stops and replaces their own link objects. It
		// is not read when there are no stops.
		RouteControl routeControl = stops.isEmpty() ? null : BillingSql.first("select DRIVINGDATE, ROUTE_ID from ROUTECONTROL where ROUTECONTROL_ID = ?", rs -> {
			RouteControl rc = new RouteControl(routeControlID);
			rc.setDrivingDate(rs.getDate(1));
			rc.setRoute(new obvatia.bl.delivery.Route(rs.getLong(2)));
			return rc;
		}, routeControlID);
		if (routeControl != null) {
			genericLoadInfo(routeControl.getRoute());
		}
		for (Stop stop : stops) {
			byID.put(stop.getID(), stop);
			stop.setRouteControl(routeControl);
			stop.setInvoiceHeaders(new ArrayList<>());
			if (stop.getCustomer() != null) {
				genericLoadInfo(stop.getCustomer());
				// Needs pdCustomer to be set. This is one query per stop with a customer, on top
				// of its load.
				stop.getCustomer().setVisitAddress(pdCustomer.getVisitAddress(stop.getCustomer().getID()));
			}
			if (stop.getDeliveryPoint() != null) {
				genericLoadInfo(stop.getDeliveryPoint());
			}
			if (stop.getReasonCode() != null) {
				genericLoadInfo(stop.getReasonCode());
			}
		}
		// Without stops there is nothing to total, so the invoice query is skipped.
		if (stops.isEmpty()) {
			return stops;
		}
		// Only invoices (document type 1) count, not those with the invoice status of code "3".
		// The undelivered flag comes from the stop's reason code, and a NULL flag counts as 'N'.
		BillingSql.list("select IH.STOP_ID, IH.INVOICEHEADER_ID, IH.REALCOLLECTIONTYPE, IH.PREBILLAMOUNT, IH.PAYTHISAMOUNT, "
				+ "IH.TOTALPLUSADJUSTMENT, IH.TOTALMINUSADJUSTMENT, nvl(R.CUSTOMERUNDELIVERED, 'N') "
				+ "  from INVOICEHEADER IH join STOP S on S.STOP_ID = IH.STOP_ID "
				+ "  left outer join REASONCODE R on R.REASONCODE_ID = S.REASONCODE_ID "
				+ " where S.ROUTECONTROL_ID = ? and IH.DOCUMENTTYPE = 1 "
				+ "   and IH.STATUS_ID <> (select ST.STATUS_ID from STATUS ST where ST.STATUSTYPE = 'IN' and ST.CODE = ?)", rs -> {
					Stop stop = byID.get(rs.getLong(1));
					if (stop == null) {
						// Rows of stops not in the list are skipped. The filter may have dropped
						// such stops, but the invoice query still covers the whole route control.
						return null;
					}
					stop.getInvoiceHeaders().add(new obvatia.bl.billing.InvoiceHeader(rs.getLong(2)));
					int collectionType = rs.getInt(3);
					double payThis = rs.getDouble(5);
					boolean undelivered = "Y".equals(rs.getString(8));
					// Totals add up per stop. Example: two COD invoices paying 100 and 50 at a
					// stop whose reason marks the customer undelivered give COD total 150 and
					// undelivered COD 150.
					if (collectionType == 1) {
						stop.setPrebilledAmountCOD(stop.getPrebilledAmountCOD() + rs.getDouble(4));
						stop.setTotalAmountCOD(stop.getTotalAmountCOD() + payThis);
						if (undelivered) {
							stop.setTotalAmountUndeliveredCOD(stop.getTotalAmountUndeliveredCOD() + payThis);
						}
					} else if (collectionType == 2) {
						stop.setPrebilledAmountCharge(stop.getPrebilledAmountCharge() + rs.getDouble(4));
						stop.setTotalAmountCharge(stop.getTotalAmountCharge() + payThis);
						if (undelivered) {
							stop.setTotalAmountUndeliveredCharge(stop.getTotalAmountUndeliveredCharge() + payThis);
						}
					}
					// Adjustments add up over every invoice, whatever its collection type.
					stop.setTotalPlusAdjustments(stop.getTotalPlusAdjustments() + rs.getDouble(6));
					stop.setTotalMinusAdjustments(stop.getTotalMinusAdjustments() + rs.getDouble(7));
					return stop;
				}, routeControlID, "3");
		return stops;
	}

	/** @return the customer's active stops on route controls of the plant driven from today on, with the control's packing status */
	public ArrayList<Stop> getStopsForCustomerAndPlant(long customerID, long plantID) throws ServerArchipelException {
		// PACKINGSTATUS follows the stop columns, so the index returned by readDataIntoObject
		// points at it. The inner join means the route control link is always set.
		return BillingSql.list("select " + getTableFields("S") + ", RC.PACKINGSTATUS from STOP S " + OF_ROUTE_ON_DATE
				+ "where S.CUSTOMER_LINK_ID = ? and RC.PLANT_ID = ? and RC.DRIVINGDATE >= current_date and S.STATUS <> ? order by RC.DRIVINGDATE, S.STOPNUMBER", rs -> {
					Stop stop = new Stop(rs.getLong(1));
					int idx = readDataIntoObject(rs, stop, 2);
					stop.getRouteControl().setPackingstatus(rs.getInt(idx));
					return stop;
				}, customerID, plantID, INACTIVE);
	}

	// ---------------------------------------------------------------- route assistant

	/** EMAILSTATUSCNTUSAGERPT: the count usage report of the stop is to be made as PDF and emailed. */
	private static final int EMAIL_NEEDS_PDF = 1;

	/**
	 * Marks the visited stops of the route control whose count usage report was not handled yet:
	 * their report is to be made and emailed.
	 */
	public void updateEmailStatusForStops(long routeControlID) throws ServerArchipelException {
		// Only normal stops are marked, not moved-in ones. A status already set (not 0 or NULL) is
		// kept, so a rerun does not mark stops again.
		BillingSql.update("update STOP set EMAILSTATUSCNTUSAGERPT = ? where ROUTECONTROL_ID = ? and STATUS = ? and coalesce(EMAILSTATUSCNTUSAGERPT, 0) = 0",
				EMAIL_NEEDS_PDF, routeControlID, NORMAL);
	}

	public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(long routeControlID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from STOP where ROUTECONTROL_ID = ? and EMAILSTATUSCNTUSAGERPT = ?", routeControlID, EMAIL_NEEDS_PDF);
	}

	/**
	 * The stops of the route control for the device, by stop number, with their customer, route
	 * stop and delivery point loaded; inactive stops only when onlyActive is false.
	 */
	public List<Stop> loadStopInfoForHHT(RouteControl routeControl, boolean onlyActive, boolean withNavigation) throws ServerArchipelException {
		// With onlyActive, only inactive stops are left out; moved and cancelled stops stay.
		List<Stop> stops = onlyActive ? read("where S.ROUTECONTROL_ID = ? and S.STATUS <> ? order by S.STOPNUMBER", routeControl.getID(), INACTIVE)
				: read("where S.ROUTECONTROL_ID = ? order by S.STOPNUMBER", routeControl.getID());
		for (Stop stop : stops) {
			loadLinks(stop);
			// Needs the route loaded on the given route control; without a route no route info is
			// set.
			if (stop.getCustomer() != null && routeControl.getRoute() != null) {
				// the route the customer is visited on, as the route assistant's stop reads it
				DTORouteInfo routeInfo = new DTORouteInfo(routeControl.getRoute().getID());
				routeInfo.setRouteNumber(routeControl.getRoute().getRouteNumber());
				routeInfo.setRouteDescription(routeControl.getRoute().getDescription());
				stop.getCustomer().setCustomerRouteInfo(routeInfo);
			}
		}
		return stops;
	}

	private void loadLinks(Stop stop) throws ServerArchipelException {
		if (stop.getCustomer() != null) {
			genericLoadInfo(stop.getCustomer());
		}
		if (stop.getRouteStop() != null) {
			genericLoadInfo(stop.getRouteStop());
		}
		if (stop.getDeliveryPoint() != null) {
			genericLoadInfo(stop.getDeliveryPoint());
		}
	}

	/** The code of the route stop: the route code followed by the stop number in three digits. */
	public String getRouteStopCode(long routeStopID) throws ServerArchipelException {
		return BillingSql.first("select R.ROUTECODE, RS.STOPNUMBER from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID where RS.ROUTESTOP_ID = ?",
				rs -> (rs.getString(1) == null ? "" : rs.getString(1)) + String.format("%03d", rs.getInt(2)), routeStopID);
	}

	/**
	 * The coordinates of the stop: those of the address of its delivery point, else those of its
	 * customer's visit address; an address without coordinates when there are none.
	 */
	public Address getStopAddressCoordinates(long stopID) throws ServerArchipelException {
		// The delivery point's address comes first, then the customer's visit address, chosen per
		// coordinate.
		Address address = BillingSql.first("select coalesce(A1.LATITUDE, A2.LATITUDE), coalesce(A1.LONGITUDE, A2.LONGITUDE) from STOP S"
				+ " left outer join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID left outer join ADDRESS A1 on A1.ADDRESS_ID = DP.DELIVERYADDRESS_ID"
				+ " left outer join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID left outer join ADDRESS A2 on A2.ADDRESS_ID = C.VISITADDRESS_ID"
				+ " where S.STOP_ID = ?", rs -> {
					Address a = new Address();
					a.setLatitude(rs.getString(1));
					a.setLongitude(rs.getString(2));
					return a;
				}, stopID);
		// A stop that is not found also gives an address without coordinates, never null.
		return address == null ? new Address() : address;
	}

	private static final String SIGNATURE_FIELDS = "DS.DELIVERYSIGNATURE_ID, DS.STOP_ID, DS.BARCODE, DS.GPSWIDTH, DS.GPSLENGTH, DS.GPSTIME, DS.PERSONIDENTIFICATION, DS.SCANTIMESTAMP, DS.SCANNED";

	/** The latest delivery signature at a stop of the customer (with coordinates only when withGPS), or null. */
	public DeliverySignature getMostRecentDelivSignature(long customerID, boolean withGPS) throws ServerArchipelException {
		// The newest signature by scan time over all of the customer's stops. withGPS requires
		// both coordinates.
		return BillingSql.first("select " + SIGNATURE_FIELDS + " from DELIVERYSIGNATURE DS join STOP S on S.STOP_ID = DS.STOP_ID where S.CUSTOMER_LINK_ID = ?"
				+ (withGPS ? " and DS.GPSWIDTH is not null and DS.GPSLENGTH is not null" : "") + " order by DS.SCANTIMESTAMP desc", rs -> {
					DeliverySignature signature = new DeliverySignature(rs.getLong(1));
					signature.setStop(new Stop(rs.getLong(2)));
					signature.setBarcode(rs.getString(3));
					signature.setGpsWidth(rs.getString(4));
					signature.setGpsLength(rs.getString(5));
					signature.setGpsTime(rs.getString(6));
					signature.setPersonIdentification(rs.getString(7));
					signature.setScanTimestamp(rs.getTimestamp(8));
					signature.setScannedYN("Y".equals(rs.getString(9)));
					return signature;
				}, customerID);
	}

	/** Stores the signature (and coordinates) the driver took at the stop. */
	public void createStopSignature(DeliverySignature signature) throws ServerArchipelException {
		// The ID is taken and set on the signature before the insert. The values follow the 12
		// columns in order.
		long id = getTableNextID("DELIVERYSIGNATURE");
		signature.setID(id);
		BillingSql.update("insert into DELIVERYSIGNATURE (DELIVERYSIGNATURE_ID, STOP_ID, BARCODE, GPSWIDTH, GPSLENGTH, GPSTIME, PERSONIDENTIFICATION,"
				+ " SCANTIMESTAMP, SCANNED, SIGNATURE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")", id,
				signature.getStop() == null ? null : signature.getStop().getID(), signature.getBarcode(), signature.getGpsWidth(), signature.getGpsLength(),
				signature.getGpsTime(), signature.getPersonIdentification(), signature.getScanTimestamp(), signature.getScannedYN(),
				signature.getSignature() == null ? null : signature.getSignature().getInternalImageData(), getSysUserID(),
				new Timestamp(System.currentTimeMillis()));
	}

	/** The stop with its customer loaded, or null. */
	public Stop getCustomerForStop(long stopID) throws ServerArchipelException {
		Stop stop = first("where S.STOP_ID = ?", stopID);
		if (stop != null && stop.getCustomer() != null) {
			genericLoadInfo(stop.getCustomer());
		}
		return stop;
	}

	/** Hands the stops of a contact person who was replaced to the new contact person. */
	public void updateStopsForReplacedPerson(long replacedContactPersonID, long newContactPersonID) throws ServerArchipelException {
		// Every stop of the replaced person changes, whatever its date or status.
		BillingSql.update("update STOP set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", newContactPersonID, replacedContactPersonID);
	}

	/** Reads the stop (stop number, customer, delivery point) into it, with its customer loaded. */
	public void loadStopForGPSTransactions(Stop stop) throws ServerArchipelException {
		// A missing stop fails like loadInfo, with vendor code 1403.
		loadInfo(stop);
		if (stop.getCustomer() != null) {
			genericLoadInfo(stop.getCustomer());
		}
	}

	/** The stop with its customer, route stop and delivery point loaded, for the delivery log. */
	public Stop getStopForGarmentDeliveryLogging(Long stopID) throws ServerArchipelException {
		// The ID is bound as a Long object, so a null ID reaches the query as a NULL marker.
		Stop stop = first("where S.STOP_ID = ?", stopID);
		if (stop != null) {
			loadLinks(stop);
		}
		return stop;
	}
}
