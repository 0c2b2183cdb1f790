package obvatia.dal.customer;

import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.DTORouteStopDeliveryScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The delivery schemes of customers per week day (CUSTOMERDELIVERYSCHEME: customer, day, delivery
 * scheme, active) and what hangs on them: the customer's delivery days (CUSTOMERDELIVERYDAY, per
 * day and type of merchandise, delivery type D delivery, P pickup, B both) and the route stops that
 * deliver with a scheme (DELIVERYSCHEMESPERSTOP). A customer delivery scheme has the id of its
 * delivery scheme.
 */
@Repository
public class PDCustomerDeliveryScheme extends PersistenceDelegate<CustomerDeliveryScheme> {

	private static final String SCHEME_FIELDS = "DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK, DS.ACTIVE";

	private PDDeliveryScheme pdDeliveryScheme;

	public PDCustomerDeliveryScheme() {
		TABLE_FIELDS = "DELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select ACTIVE from CUSTOMERDELIVERYSCHEME where DELIVERYSCHEME_ID = ? and CUSTOMER_ID = ? and DAY_ID = ?";
		CREATE = "insert into CUSTOMERDELIVERYSCHEME (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CUSTOMERDELIVERYSCHEME set ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYSCHEME_ID = ? and CUSTOMER_ID = ? and DAY_ID = ?";
		REMOVE = "delete from CUSTOMERDELIVERYSCHEME where DELIVERYSCHEME_ID = ? and CUSTOMER_ID = ? and DAY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerDeliveryScheme obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, obj.getID());
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setLong(idx++, obj.getDay().getID());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerDeliveryScheme obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setLong(idx, obj.getDay().getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerDeliveryScheme obj) throws Exception {
		stmt.setLong(1, obj.getID());
		stmt.setLong(2, obj.getCustomerID());
		stmt.setLong(3, obj.getDay().getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			obj.setActive("Y".equals(rs.getString(1)));
		} finally {
			DbUtils.close(rs);
		}
	}

	private static DeliveryScheme readScheme(ResultSet rs, DeliveryScheme scheme) throws SQLException {
		scheme.setCode(rs.getString(2));
		scheme.setFrequency(rs.getInt(3));
		scheme.setOffsetWeek(rs.getInt(4));
		scheme.setActive("Y".equals(rs.getString(5)));
		return scheme;
	}

	private ArrayList<DeliveryScheme> selectSchemes(String sql, Object... values) throws ServerArchipelException {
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
				result.add(readScheme(rs, new DeliveryScheme(rs.getLong(1))));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private List<Long> selectIDs(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private int execute(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	private boolean exists(String sql, Object... values) throws ServerArchipelException {
		return !selectIDs(sql, values).isEmpty();
	}

	/**
	 * The active delivery schemes of the customer on the day (day number = day id), lowest
	 * frequency first; onlyActiveSchemes leaves out inactive delivery schemes, onlyDeliverySchemeID
	 * (when positive) keeps only that scheme.
	 */
	public ArrayList<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerID, int day, boolean onlyActiveSchemes, long onlyDeliverySchemeID) throws ServerArchipelException {
		return selectSchemes("select " + SCHEME_FIELDS + " from CUSTOMERDELIVERYSCHEME CDS join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID "
				+ " where CDS.CUSTOMER_ID = ? and CDS.DAY_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' " + (onlyActiveSchemes ? " and DS.ACTIVE = 'Y' " : "")
				+ (onlyDeliverySchemeID > 0 ? " and DS.DELIVERYSCHEME_ID = ? " : "") + " order by DS.FREQUENCY, DS.CODE",
				onlyDeliverySchemeID > 0 ? new Object[] { customerID, day, onlyDeliverySchemeID } : new Object[] { customerID, day });
	}

	public ArrayList<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerID, int day, boolean onlyActiveSchemes) throws ServerArchipelException {
		return getCustomerDeliverySchemeForDay(customerID, day, onlyActiveSchemes, -1);
	}

	/**
	 * The scheme of the customer on the day, active or not, or null.
	 */
	public CustomerDeliveryScheme getCustomerDeliverySchemeForDayAndScheme(long customerID, long deliverySchemeID, int day) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select " + SCHEME_FIELDS + ", CDS.ACTIVE from CUSTOMERDELIVERYSCHEME CDS join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID "
					+ " where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? and CDS.DAY_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, deliverySchemeID);
			stmt.setLong(3, day);
			rs = stmt.executeQuery();
			if (rs.next()) {
				CustomerDeliveryScheme scheme = (CustomerDeliveryScheme) readScheme(rs, new CustomerDeliveryScheme(rs.getLong(1)));
				scheme.setActive(!"N".equals(rs.getString(6)));
				scheme.setCustomerID(customerID);
				scheme.setDay(new Day(day));
				return scheme;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The customer's delivery schemes, one per scheme and day with its active flag, in scheme order.
	 */
	public ArrayList<CustomerDeliveryScheme> loadAllPerDay(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerDeliveryScheme> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + SCHEME_FIELDS + ", CDS.ACTIVE, D.DAY_ID, D.DAYNUMBER from CUSTOMERDELIVERYSCHEME CDS join DELIVERYSCHEME DS "
					+ " on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID join DAY D on D.DAY_ID = CDS.DAY_ID where CDS.CUSTOMER_ID = ? order by DS.DELIVERYSCHEME_ID, D.DAYNUMBER");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerDeliveryScheme scheme = (CustomerDeliveryScheme) readScheme(rs, new CustomerDeliveryScheme(rs.getLong(1)));
				scheme.setActive(!"N".equals(rs.getString(6)));
				scheme.setCustomerID(customerID);
				scheme.setDay(new Day(rs.getLong(7)));
				scheme.getDay().setDayNumber(rs.getByte(8));
				result.add(scheme);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The id of a delivery scheme of the customer with the frequency, or -1.
	 */
	public long getCustomerDeliverySchemeIDForFrequency(long frequency, long customerID) throws ServerArchipelException {
		List<Long> ids = selectIDs("select distinct DS.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME CDS join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID "
				+ " where CDS.CUSTOMER_ID = ? and DS.FREQUENCY = ? and DS.ACTIVE = 'Y' order by DS.DELIVERYSCHEME_ID", customerID, frequency);
		return ids.isEmpty() ? -1 : ids.get(0);
	}

	/**
	 * The ids of the customer's delivery schemes on the day where the customer has a delivery day
	 * for the type of merchandise.
	 */
	public List<Long> getDeliverySchemes(long customerID, long dayID, int typeOfMerchandise) throws ServerArchipelException {
		return selectIDs("select distinct CDS.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = ? and CDS.DAY_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' "
				+ " and exists (select 1 from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID and CDD.DAY_ID = CDS.DAY_ID and CDD.TYPEOFMERCHADISE = ?)",
				customerID, dayID, typeOfMerchandise);
	}

	/**
	 * The delivery scheme of the customer on the day that delivers most often (lowest frequency),
	 * or null.
	 */
	public DeliveryScheme getMaxFreqCustomerDeliverySchemeForDay(long customerID, int day) throws ServerArchipelException {
		ArrayList<DeliveryScheme> schemes = getCustomerDeliverySchemeForDay(customerID, day, true);
		return schemes.isEmpty() ? null : schemes.get(0);
	}

	/**
	 * The distinct delivery schemes of the customer.
	 */
	public ArrayList<DeliveryScheme> getAllDistinctCustomerDeliverySchemes(long customerID) throws ServerArchipelException {
		return selectSchemes("select distinct " + SCHEME_FIELDS + " from CUSTOMERDELIVERYSCHEME CDS join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID "
				+ " where CDS.CUSTOMER_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' order by DS.FREQUENCY, DS.CODE", customerID);
	}

	/**
	 * The customer's delivery schemes, each with its days; onlyActive leaves out inactive ones.
	 */
	public List<DeliveryScheme> loadAll(long customerID, boolean onlyActive) throws ServerArchipelException {
		ArrayList<DeliveryScheme> schemes = selectSchemes("select distinct " + SCHEME_FIELDS + " from CUSTOMERDELIVERYSCHEME CDS join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID "
				+ " where CDS.CUSTOMER_ID = ? " + (onlyActive ? " and nvl(CDS.ACTIVE, 'Y') = 'Y' and DS.ACTIVE = 'Y' " : "") + " order by DS.FREQUENCY, DS.CODE", customerID);
		for (DeliveryScheme scheme : schemes) {
			scheme.setAllDays(loadAllDeliveryDays(customerID, scheme.getID()));
		}
		return schemes;
	}

	/**
	 * The customer's active delivery schemes with their days and descriptions.
	 */
	public ArrayList<DeliveryScheme> loadAllInfo(long customerID) throws ServerArchipelException {
		ArrayList<DeliveryScheme> schemes = new ArrayList<>(loadAll(customerID, true));
		for (DeliveryScheme scheme : schemes) {
			pdDeliveryScheme.loadInfo(scheme);
		}
		return schemes;
	}

	/**
	 * The days the customer is delivered with the delivery scheme, in day order; each marked active
	 * when it is also one of the customer's delivery days.
	 */
	public ArrayList<Day> loadAllDeliveryDays(long customerID, long deliverySchemeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Day> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select D.DAY_ID, D.DAYNUMBER, (select count(*) from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID "
					+ " and CDD.DAY_ID = CDS.DAY_ID and CDD.DELIVERYTYPE != 'P') from CUSTOMERDELIVERYSCHEME CDS join DAY D on D.DAY_ID = CDS.DAY_ID "
					+ " where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' order by D.DAYNUMBER");
			stmt.setLong(1, customerID);
			stmt.setLong(2, deliverySchemeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				day.setActiveCustomerDeliveryDay(rs.getInt(3) > 0);
				result.add(day);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The delivery scheme of the customer with its days and the route stops that deliver with it.
	 */
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerID, long deliverySchemeID) throws ServerArchipelException {
		CustomerDeliverySchemePerWeek scheme = new CustomerDeliverySchemePerWeek(deliverySchemeID);
		pdDeliveryScheme.loadInfo(scheme);
		for (Day day : loadAllDeliveryDays(customerID, deliverySchemeID)) {
			scheme.addDay(day);
		}
		List<RouteStop> routeStops = new ArrayList<>();
		for (Long routeStopID : selectIDs("select distinct ROUTESTOP_ID from DELIVERYSCHEMESPERSTOP where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", customerID, deliverySchemeID)) {
			routeStops.add(new RouteStop(routeStopID));
		}
		scheme.addRoutes(routeStops);
		return scheme;
	}

	/**
	 * The running route stops of the customer that deliver with the delivery scheme on the day
	 * (day number), by route stop.
	 */
	public List<RouteStop> getRouteStopsForDeliverySchemeAndDay(long customerID, long deliverySchemeID, int dayNumber) throws ServerArchipelException {
		List<RouteStop> routeStops = new ArrayList<>();
		for (Long routeStopID : selectIDs("select distinct DSPS.ROUTESTOP_ID from DELIVERYSCHEMESPERSTOP DSPS join DAY D on D.DAY_ID = DSPS.DAY_ID"
				+ " join ROUTESTOP RS on RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID where DSPS.CUSTOMER_ID = ? and DSPS.DELIVERYSCHEME_ID = ? and D.DAYNUMBER = ?"
				+ " and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?) order by DSPS.ROUTESTOP_ID", customerID, deliverySchemeID, dayNumber,
				new Date(System.currentTimeMillis()))) {
			routeStops.add(new RouteStop(routeStopID));
		}
		return routeStops;
	}

	/**
	 * The delivery schemes the customer's route stop delivers with.
	 */
	public ArrayList<DeliveryScheme> getDeliverySchemeForCustomerAndRoute(long customerID, long routeStopID) throws ServerArchipelException {
		return selectSchemes("select distinct " + SCHEME_FIELDS + " from DELIVERYSCHEMESPERSTOP DSPS join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID "
				+ " where DSPS.CUSTOMER_ID = ? and DSPS.ROUTESTOP_ID = ? order by DS.FREQUENCY, DS.CODE", customerID, routeStopID);
	}

	/**
	 * The running route stops of the customer in the plant (at the delivery point when given)
	 * with the delivery scheme and driving day they deliver with.
	 */
	public List<DTORouteStopDeliveryScheme> getActiveDeliverySchemeAndRouteStop(long customerID, long plantID, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTORouteStopDeliveryScheme> result = new ArrayList<>();
		try {
			Date today = new Date(System.currentTimeMillis());
			stmt = con.prepareStatement("select RS.ROUTESTOP_ID, RS.ROUTE_ID, RS.DATEACTIVE, D.DAYNUMBER, " + SCHEME_FIELDS.replace("DS.DELIVERYSCHEME_ID", "DS.DELIVERYSCHEME_ID DSID")
					+ " from DELIVERYSCHEMESPERSTOP DSPS join ROUTESTOP RS on RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID "
					+ " join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID join DAY D on D.DAY_ID = DSPS.DAY_ID "
					+ " where DSPS.CUSTOMER_ID = ? and R.PLANT_ID = ? and DS.ACTIVE = 'Y' and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?) "
					+ (deliveryPointID > 0 ? " and RS.DELIVERYPOINT_ID = ? " : "") + " order by D.DAYNUMBER, RS.ROUTESTOP_ID");
			stmt.setLong(1, customerID);
			stmt.setLong(2, plantID);
			stmt.setDate(3, today);
			if (deliveryPointID > 0) {
				stmt.setLong(4, deliveryPointID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTORouteStopDeliveryScheme dto = new DTORouteStopDeliveryScheme(rs.getLong(1));
				dto.setRouteStopID(rs.getLong(1));
				dto.setRouteID(rs.getLong(2));
				dto.setRouteStopDateActive(rs.getDate(3));
				dto.setDrivingDay(rs.getInt(4));
				DeliveryScheme scheme = new DeliveryScheme(rs.getLong(5));
				scheme.setCode(rs.getString(6));
				scheme.setFrequency(rs.getInt(7));
				scheme.setOffsetWeek(rs.getInt(8));
				scheme.setActive("Y".equals(rs.getString(9)));
				dto.setDeliveryScheme(scheme);
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The week days (1 Monday .. 7 Sunday) the customer is delivered on (delivery or both).
	 */
	public List<Integer> getAllBillingDaysForCustomer(long customerID) throws ServerArchipelException {
		List<Integer> days = new ArrayList<>();
		for (Long day : selectIDs("select distinct D.DAYNUMBER from CUSTOMERDELIVERYSCHEME CDS join DAY D on D.DAY_ID = CDS.DAY_ID "
				+ " where CDS.CUSTOMER_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' and exists (select 1 from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID "
				+ " and CDD.DAY_ID = CDS.DAY_ID and CDD.DELIVERYTYPE in ('D', 'B')) order by D.DAYNUMBER", customerID)) {
			days.add(day.intValue());
		}
		return days;
	}

	/**
	 * The customer's delivery week days other than the given one.
	 */
	public List<Integer> getCustomerBillingDaysExceptDay(long customerID, int exceptDay) throws ServerArchipelException {
		List<Integer> days = getAllBillingDaysForCustomer(customerID);
		days.removeIf(day -> day == exceptDay);
		return days;
	}

	/**
	 * The next day number after currentDay (0: the first) on which the customer is delivered with
	 * the scheme and has a delivery day for the type of merchandise; 0 when there is none this
	 * week.
	 */
	public int getNextDeliveryDay(long customerID, long deliverySchemeID, int typeOfMerchandise, int currentDay) throws ServerArchipelException {
		return getNextDeliveryDay(customerID, deliverySchemeID, typeOfMerchandise, currentDay, -1);
	}

	/**
	 * As getNextDeliveryDay, leaving out the days the department is not delivered on
	 * (DELIVERYDAY) when departmentID is given.
	 */
	public int getNextDeliveryDay(long customerID, long deliverySchemeID, int typeOfMerchandise, int currentDay, long departmentID) throws ServerArchipelException {
		List<Long> days = selectIDs("select D.DAYNUMBER from CUSTOMERDELIVERYSCHEME CDS join DAY D on D.DAY_ID = CDS.DAY_ID "
				+ " where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' and D.DAYNUMBER > ? "
				+ " and exists (select 1 from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID and CDD.DAY_ID = CDS.DAY_ID "
				+ " and CDD.TYPEOFMERCHADISE = ? and CDD.DELIVERYTYPE in ('D', 'B')) "
				+ " and not exists (select 1 from DELIVERYDAY DD where DD.DEPARTMENT_ID = ? and DD.DAY_ID = CDS.DAY_ID) order by D.DAYNUMBER",
				customerID, deliverySchemeID, currentDay, typeOfMerchandise, departmentID);
		return days.isEmpty() ? 0 : days.get(0).intValue();
	}

	/**
	 * True when the customer has a delivery day for the type of merchandise.
	 */
	public boolean existsDeliveryDayOfTypeOfMerchandise(long customerID, int typeOfMerchandise) throws ServerArchipelException {
		return exists("select 1 from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ?", customerID, typeOfMerchandise);
	}

	/**
	 * True when another delivery scheme of the customer delivers on a day with a delivery day for
	 * the type of merchandise.
	 */
	public boolean existsOtherSchemeWithDelivery(long customerID, long deliverySchemeID, int typeOfMerchandise) throws ServerArchipelException {
		return exists("select 1 from CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID <> ? and nvl(CDS.ACTIVE, 'Y') = 'Y' "
				+ " and exists (select 1 from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID and CDD.DAY_ID = CDS.DAY_ID and CDD.TYPEOFMERCHADISE = ?)",
				customerID, deliverySchemeID, typeOfMerchandise);
	}

	/**
	 * True when the customer has the delivery scheme.
	 */
	public boolean isCustomerDeliverySchemeDefined(long customerID, long deliverySchemeID) throws ServerArchipelException {
		return exists("select 1 from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", customerID, deliverySchemeID);
	}

	/**
	 * True when the customer of the distribution point is delivered on the day.
	 */
	public boolean isCustomerDeliveredOnDayForECA(long dayID, long distributionPointID) throws ServerArchipelException {
		return exists("select 1 from CUSTOMERDELIVERYSCHEME CDS join DEPARTMENT D on D.CUSTOMER_ID = CDS.CUSTOMER_ID "
				+ " join DISTRIBUTIONPOINT DIP on DIP.DEPARTMENT_ID = D.DEPARTMENT_ID where DIP.DISTRIBUTIONPOINT_ID = ? and CDS.DAY_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y'",
				distributionPointID, dayID);
	}

	/**
	 * True when the customer is visited on the week day of the date by a route stop moved into a
	 * route (other: by a stop that was not moved).
	 */
	public boolean existsDeliveryDayForMovedInRoute(long customerID, Date deliveryDate, boolean other) throws ServerArchipelException {
		long day = deliveryDate.toLocalDate().getDayOfWeek().getValue();
		return exists("select 1 from DELIVERYSCHEMESPERSTOP DSPS join ROUTESTOP RS on RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID "
				+ " where DSPS.CUSTOMER_ID = ? and DSPS.DAY_ID = ? and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?) "
				+ " and RS.MOVEDROUTESTOP_ID is " + (other ? "" : "not ") + "null", customerID, day, deliveryDate, deliveryDate);
	}

	public void removeCustomerDeliveryScheme(long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException {
		execute("delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYSCHEME_ID = ?", customerID, dayID, deliverySchemeID);
	}

	public void deleteCustomerDeliverySchemes(long customerID, long deliverySchemeID) throws ServerArchipelException {
		execute("delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", customerID, deliverySchemeID);
	}

	/**
	 * Removes the links of the customer's route stops to the delivery scheme.
	 */
	public void deleteRouteStops(long customerID, long deliverySchemeID) throws ServerArchipelException {
		execute("delete from DELIVERYSCHEMESPERSTOP where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", customerID, deliverySchemeID);
	}

	/** Removes the links of the customer's route stops on the day to the delivery scheme. */
	public void deleteRouteStops(long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException {
		execute("delete from DELIVERYSCHEMESPERSTOP where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYSCHEME_ID = ?", customerID, dayID, deliverySchemeID);
	}

	/**
	 * True when the customer is delivered with the scheme on the day number and has a delivery
	 * day there for the type of merchandise.
	 */
	public boolean isCustomerDeliveredOnDay(long customerID, long deliverySchemeID, int typeOfMerchandise, int dayNumber) throws ServerArchipelException {
		return exists("select 1 from CUSTOMERDELIVERYSCHEME CDS join DAY D on D.DAY_ID = CDS.DAY_ID "
				+ " where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' and D.DAYNUMBER = ? "
				+ " and exists (select 1 from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID and CDD.DAY_ID = CDS.DAY_ID "
				+ " and CDD.TYPEOFMERCHADISE = ? and CDD.DELIVERYTYPE in ('D', 'B'))",
				customerID, deliverySchemeID, dayNumber, typeOfMerchandise);
	}

	/**
	 * Removes the customer's delivery days on which no delivery scheme other than the given one
	 * (-1: none at all) delivers any more.
	 */
	public void deleteCustomerDeliveryDays(long customerID, long deliverySchemeID) throws ServerArchipelException {
		execute("delete from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = ? and not exists (select 1 from CUSTOMERDELIVERYSCHEME CDS "
				+ " where CDS.CUSTOMER_ID = CDD.CUSTOMER_ID and CDS.DAY_ID = CDD.DAY_ID and CDS.DELIVERYSCHEME_ID <> ?)", customerID, deliverySchemeID);
	}

	/**
	 * Removes the customer's schemes of the comma separated scheme ids on the day that no route
	 * stop delivers with any more.
	 */
	public void deleteCustomerDeliverySchemesWithoutRouteStop(long customerID, long dayID, String deliverySchemeIDs) throws ServerArchipelException {
		for (String id : deliverySchemeIDs.split(",")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			execute("delete from CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = ? and CDS.DAY_ID = ? and CDS.DELIVERYSCHEME_ID = ? "
					+ " and not exists (select 1 from DELIVERYSCHEMESPERSTOP DSPS where DSPS.CUSTOMER_ID = CDS.CUSTOMER_ID and DSPS.DAY_ID = CDS.DAY_ID "
					+ " and DSPS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID)", customerID, dayID, Long.parseLong(id.trim()));
		}
	}

	/**
	 * Removes the customer's delivery days, and the department exceptions (DELIVERYDAY), for days
	 * on which the customer has no delivery scheme any more.
	 */
	public void cleanCustomerAndDepartmentDeliveryDays(long customerID) throws ServerArchipelException {
		deleteCustomerDeliveryDays(customerID, -1);
		execute("delete from DELIVERYDAY DD where DD.DEPARTMENT_ID in (select D.DEPARTMENT_ID from DEPARTMENT D where D.CUSTOMER_ID = ?) "
				+ " and not exists (select 1 from CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = ? and CDS.DAY_ID = DD.DAY_ID)", customerID, customerID);
	}

	/**
	 * The week days the customer gets garments (merchandise type 2) delivered, in day order, each
	 * with the day number as its ID, for simulated in scans.
	 */
	public List<Day> getCustomerGarmentDeliveryDaysForSimulateInscan(long customerID) throws ServerArchipelException {
		List<Day> days = new ArrayList<>();
		for (Long dayNumber : selectIDs("select distinct D.DAYNUMBER from CUSTOMERDELIVERYDAY CDD join DAY D on D.DAY_ID = CDD.DAY_ID "
				+ " where CDD.CUSTOMER_ID = ? and CDD.TYPEOFMERCHADISE = 2 and CDD.DELIVERYTYPE != 'P' order by D.DAYNUMBER", customerID)) {
			Day day = new Day(dayNumber);
			day.setDayNumber(dayNumber.byteValue());
			days.add(day);
		}
		return days;
	}

	/**
	 * The delivery scheme the customer uses on the most days (active rows), the lowest ID on a tie;
	 * -1 when the customer has none.
	 */
	public long getMostFrequentDeliverySchemeID(long customerID) throws ServerArchipelException {
		List<Long> ids = selectIDs("select CDS.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' "
				+ "group by CDS.DELIVERYSCHEME_ID order by count(*) desc, CDS.DELIVERYSCHEME_ID", customerID);
		return ids.isEmpty() ? -1 : ids.get(0);
	}
}
