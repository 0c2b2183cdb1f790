/*
 * Persists delivery schemes, each a frequency in weeks with an offset week, and answers the
 * queries that tie them to route stops, standard delivery lines and customers. The inherited
 * PersistenceDelegate flow drives create, store and load through bind and readDataIntoObject,
 * which share the TABLE_FIELDS column order. The list queries go through select and readRow.
 * getDeliveryDateExchangeMethod4 reads a customer's visits on a route and steps through the days
 * after a date until one fits a visit's week day and week cycle.
 */
package obvatia.dal.customer;

import obvatia.dal.billing.BillingSql;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTODayOfWeekDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScheme extends PersistenceDelegate<DeliveryScheme> {

	public PDDeliveryScheme() {
		TABLE_FIELDS = "DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK, DEFAULTDELIVERYSCHEME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		// loadInfo binds the current language id as parameter 1, for the description sub-select
		// before the where clause, and the scheme id as parameter 2.
		LOAD = "select " + TABLE_FIELDS + ", " + getCFsDescriptionSubSelect("DELIVERYSCHEME.DELIVERYSCHEME_ID", "DELIVERYSCHEME") + " from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?";
		CREATE = "insert into DELIVERYSCHEME (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update DELIVERYSCHEME set CODE = ?, FREQUENCY = ?, OFFSETWEEK = ?, DEFAULTDELIVERYSCHEME = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYSCHEME_ID = ?";
		REMOVE = "delete from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYSCHEME where DELIVERYSCHEME_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYSCHEME");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// After the id at 1, bind fills 2 to 8; in store it fills 1 to 7 and the id goes to 8.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, DeliveryScheme obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getFrequency());
		stmt.setInt(idx++, obj.getOffsetWeek());
		// Both flags are stored as 'Y' or 'N' and read back as true only for 'Y'.
		stmt.setString(idx++, obj.isDefault() ? "Y" : "N");
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryScheme obj) throws Exception {
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// readDataIntoObject reads columns 2 to 8 and returns 9, the description sub-select
			// column.
			obj.setDescription(rs.getString(readDataIntoObject(rs, obj, 2)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, DeliveryScheme obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setFrequency(rs.getInt(idx++));
		obj.setOffsetWeek(rs.getInt(idx++));
		obj.setDefault("Y".equals(rs.getString(idx++)));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is DELIVERYSCHEME_ID.
	 */
	private DeliveryScheme readRow(ResultSet rs) throws SQLException {
		DeliveryScheme obj = new DeliveryScheme(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * values are bound by position through setObject, and the SQL must select the columns in
	 * TABLE_FIELDS order with the id first, as readRow expects. Failures go to
	 * ExceptionHandlerServer.handle, and the statement is closed in finally.
	 */
	private ArrayList<DeliveryScheme> select(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScheme> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The delivery schemes the route stop delivers with.
	 */
	public ArrayList<DeliveryScheme> getDeliverySchemesPerRouteStop(long routeStopID) throws ServerArchipelException {
		return select("select " + getTableFields("DS") + " from DELIVERYSCHEME DS where DS.DELIVERYSCHEME_ID in (select DSPS.DELIVERYSCHEME_ID from DELIVERYSCHEMESPERSTOP DSPS where DSPS.ROUTESTOP_ID = ?) order by DS.FREQUENCY, DS.CODE", routeStopID);
	}

	/**
	 * The active delivery schemes the route stop delivers with.
	 */
	public ArrayList<DeliveryScheme> getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		return select("select " + getTableFields("DS") + " from DELIVERYSCHEME DS where DS.ACTIVE = 'Y' and DS.DELIVERYSCHEME_ID in (select DSPS.DELIVERYSCHEME_ID from DELIVERYSCHEMESPERSTOP DSPS where DSPS.ROUTESTOP_ID = ?) order by DS.FREQUENCY, DS.CODE", routeStopID);
	}

	/**
	 * The delivery schemes of the running standard delivery lines of the product, size and
	 * finishing method at the distribution point.
	 */
	public ArrayList<DeliveryScheme> getDeliverySchemesThroughPLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// today is bound twice: the standard delivery line must have started on or before today
		// and, if it has an end date, end today or later.
		Date today = new Date(System.currentTimeMillis());
		return select("select " + getTableFields("DS") + " from DELIVERYSCHEME DS where DS.DELIVERYSCHEME_ID in (select SDL.DELIVERYSCHEME_ID from STANDARDDELIVERYLINE SDL "
				+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ " where PLPD.DISTRIBUTIONPOINT_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? "
				+ " and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)) order by DS.FREQUENCY, DS.CODE",
				distributionPointID, productID, sizeDefinitionID, finishingMethodID, today, today);
	}

	/**
	 * The delivery scheme the customer's product is delivered most often with (the lowest
	 * frequency in weeks) by its running standard delivery lines, or null.
	 */
	public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		ArrayList<DeliveryScheme> schemes = select("select " + getTableFields("DS") + " from DELIVERYSCHEME DS where DS.DELIVERYSCHEME_ID in (select SDL.DELIVERYSCHEME_ID from STANDARDDELIVERYLINE SDL "
				+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID "
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? "
				+ " and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)) order by DS.FREQUENCY, DS.CODE",
				customerID, productID, sizeDefinitionID, finishingMethodID, today, today);
		// Rows are ordered by frequency ascending, so the first has the fewest weeks between
		// deliveries, with ties broken by code.
		return schemes.isEmpty() ? null : schemes.get(0);
	}

	/**
	 * The frequency (weeks between deliveries) of the delivery scheme with the code; 0 when there
	 * is none.
	 */
	public int getDeliverySchemeFrequencyForCode(String code) throws ServerArchipelException {
		ArrayList<DeliveryScheme> schemes = select("select " + getTableFields("DS") + " from DELIVERYSCHEME DS where DS.CODE = ?", code);
		// The code lookup has no order by, so if several schemes share a code the database decides
		// whose frequency is returned.
		return schemes.isEmpty() ? 0 : schemes.get(0).getFrequency();
	}

	/**
	 * The id of the active delivery scheme with the frequency and offset week (offset -1: any),
	 * or -1.
	 */
	public long getDeliverySchemeIDForFrequencyAndOffset(int frequency, int offsetWeek) throws ServerArchipelException {
		// With offset -1 the lowest offset week wins and then the lowest code; otherwise only the
		// code orders the matches.
		ArrayList<DeliveryScheme> schemes = offsetWeek == -1
				? select("select " + getTableFields("DS") + " from DELIVERYSCHEME DS where DS.ACTIVE = 'Y' and DS.FREQUENCY = ? order by DS.OFFSETWEEK, DS.CODE", frequency)
				: select("select " + getTableFields("DS") + " from DELIVERYSCHEME DS where DS.ACTIVE = 'Y' and DS.FREQUENCY = ? and DS.OFFSETWEEK = ? order by DS.CODE", frequency, offsetWeek);
		return schemes.isEmpty() ? -1 : schemes.get(0).getID();
	}

	/**
	 * True when the two delivery schemes deliver in the same weeks: either is weekly (or not
	 * given), they are the same scheme, or they have the same frequency and offset week.
	 */
	public boolean matchDeliveryScheme(DeliveryScheme first, DeliveryScheme second) throws ServerArchipelException {
		// Null on either side, or the same id, counts as a match without any database access.
		if (first == null || second == null || first.getID() == second.getID()) {
			return true;
		}
		// Both are loaded first, so the comparison uses the frequencies and offset weeks that
		// loadInfo puts on them.
		loadInfo(first);
		loadInfo(second);
		// A frequency of 0 or 1 counts as weekly. Example: (2, offset 0) and (2, offset 1) do not
		// match, while (2, offset 0) and (1, any offset) do.
		if (first.getFrequency() <= 1 || second.getFrequency() <= 1) {
			return true;
		}
		return first.getFrequency() == second.getFrequency() && first.getOffsetWeek() == second.getOffsetWeek();
	}

	/**
	 * The week days (1 Monday .. 7 Sunday) with the delivery scheme the customer is delivered on.
	 */
	public List<DTODayOfWeekDeliveryScheme> getNextPossibleDeliveriesBasedOnDayOfWeekAndDeliveryScheme(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTODayOfWeekDeliveryScheme> result = new ArrayList<>();
		try {
			// nvl makes a NULL ACTIVE count as active, and distinct gives each pair of day and
			// scheme once.
			stmt = con.prepareStatement("select distinct D.DAYNUMBER, CDS.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME CDS join DAY D on D.DAY_ID = CDS.DAY_ID "
					+ " where CDS.CUSTOMER_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' order by D.DAYNUMBER");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTODayOfWeekDeliveryScheme pair = new DTODayOfWeekDeliveryScheme();
				pair.setDayOfWeek(rs.getInt(1));
				pair.setDeliverySchemeID(rs.getLong(2));
				result.add(pair);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The route stops of the customer (all customers when customerID is not given) that deliver
	 * on the day with the delivery scheme, each with its route; from the dashboard only the stops
	 * running today.
	 */
	public ArrayList<RouteStop> getDeliverySchemesAndRoutesForCustomerScreen(long dayID, DeliveryScheme deliveryScheme, boolean fromDashBoard, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteStop> result = new ArrayList<>();
		try {
			// The optional clauses are added to the SQL text, so the placeholder positions below
			// follow the same two conditions. Example: customerID 0 with fromDashBoard true gives
			// the day at 1, the scheme at 2 and today at 3 and 4.
			stmt = con.prepareStatement("select distinct RS.ROUTESTOP_ID, RS.ROUTE_ID from ROUTESTOP RS join DELIVERYSCHEMESPERSTOP DSPS on DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID "
					+ " where DSPS.DAY_ID = ? and DSPS.DELIVERYSCHEME_ID = ? " + (customerID > 0 ? " and DSPS.CUSTOMER_ID = ? " : "")
					+ (fromDashBoard ? " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?) " : "") + " order by RS.ROUTE_ID");
			int idx = 1;
			stmt.setLong(idx++, dayID);
			// deliveryScheme must not be null, since its id is bound here.
			stmt.setLong(idx++, deliveryScheme.getID());
			if (customerID > 0) {
				stmt.setLong(idx++, customerID);
			}
			if (fromDashBoard) {
				Date today = new Date(System.currentTimeMillis());
				stmt.setDate(idx++, today);
				stmt.setDate(idx, today);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteStop routeStop = new RouteStop(rs.getLong(1));
				// The route carries only its id.
				routeStop.setRoute(new Route(rs.getLong(2)));
				result.add(routeStop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** As below, for all delivery points and delivery schemes of the customer on the route. */
	public Date getDeliveryDateExchangeMethod4(long routeID, long customerID, Date fromDate, Calendar cal) throws ServerArchipelException {
		// -1 for the delivery point and the scheme makes both "? <= 0" tests true, which switches
		// those two filters off.
		return getDeliveryDateExchangeMethod4(routeID, customerID, -1, fromDate, cal, -1);
	}

	/**
	 * The first date after the given one on which the route visits the customer at the delivery
	 * point: a week day of its delivery schemes (only the given one when filterDeliverySchemeID
	 * is positive) in a week the scheme delivers ((week - offset) divisible by the frequency).
	 * Null when no delivery falls in the next year.
	 */
	public Date getDeliveryDateExchangeMethod4(long routeID, long customerID, long deliveryPointID, Date fromDate, Calendar cal, long filterDeliverySchemeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<int[]> visits = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select D.DAYNUMBER, DS.FREQUENCY, DS.OFFSETWEEK from DELIVERYSCHEMESPERSTOP DSPS "
					+ " join ROUTESTOP RS on RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID "
					+ " join DAY D on D.DAY_ID = DSPS.DAY_ID where RS.ROUTE_ID = ? and DSPS.CUSTOMER_ID = ? and (? <= 0 or RS.DELIVERYPOINT_ID = ?) "
					+ " and (? <= 0 or DSPS.DELIVERYSCHEME_ID = ?)");
			stmt.setLong(1, routeID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, deliveryPointID);
			stmt.setLong(4, deliveryPointID);
			stmt.setLong(5, filterDeliverySchemeID);
			stmt.setLong(6, filterDeliverySchemeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each visit is {day number, frequency, offset week}. The frequency is raised to
				// at least 1, so floorMod never divides by zero and 0 behaves as weekly.
				visits.add(new int[] { rs.getInt(1), Math.max(rs.getInt(2), 1), rs.getInt(3) });
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The search starts one day after fromDate, so fromDate itself is never returned, and it
		// checks 371 days at most; with no visits the loop is skipped and null is returned.
		for (int i = 1; i <= 371 && !visits.isEmpty(); i++) {
			Date day = ABSDateUtils.getDatePlusDays(fromDate, i);
			cal.setTime(day);
			// The week number comes from the caller's Calendar, so its first day of week and
			// minimal days in the first week decide the numbering. dayOfWeek uses ISO numbering,
			// Monday 1 to Sunday 7.
			int week = cal.get(Calendar.WEEK_OF_YEAR);
			int dayOfWeek = day.toLocalDate().getDayOfWeek().getValue();
			for (int[] visit : visits) {
				// Example: the visit {3, 2, 1} matches a Wednesday in week 5, since floorMod(5 -
				// 1, 2) = 0, but not one in week 6. floorMod keeps the result non-negative when
				// the offset exceeds the week; week 1 with offset 3 gives floorMod(-2, 2) = 0.
				if (visit[0] == dayOfWeek && Math.floorMod(week - visit[2], visit[1]) == 0) {
					return day;
				}
			}
		}
		return null;
	}

	/** The active delivery schemes (delivery frequencies), by code. */
	public List<DeliveryScheme> getAllDeliveryFrequencies() throws ServerArchipelException {
		// readRow needs TABLE_FIELDS to start with the id.
		return BillingSql.list("select " + TABLE_FIELDS + " from DELIVERYSCHEME where ACTIVE = 'Y' order by CODE", this::readRow);
	}
}
