/*
 * Data access for the table that links a customer's route stops to delivery schemes per day, where
 * each row is keyed by route stop, delivery scheme, day and customer. The constructor hands the
 * insert, update and delete statements to the PDPOChild base, and create and removeOldStop bind
 * parameters in the order those statements expect. The query methods take a connection from
 * Transaction, build SQL text, and map rows into DeliverySchemesPerStop, RouteStop or
 * DeliveryScheme objects. They close their result set and statement in finally. Several queries
 * keep only route stops active on a date by comparing truncated active and inactive dates, and
 * loaded descriptions use the session's current language.
 */
package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean whose child rows hang off a route stop: getParentID reports that stop,
 * while create receives it separately as routestopid.
 */
@Repository
public class PDDeliverySchemesPerStop extends PDPOChild<DeliverySchemesPerStop> {

    /**
     * Supplies the route sorting module flag and the ROUTECODECHECK setting read in
     * geAllDeliverySchemePerStop.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public PDDeliverySchemesPerStop() {
	// The update and the delete both identify a row by route stop, delivery scheme, day and
	// customer together, so that combination acts as the row key; the update only refreshes the
	// audit columns.
	super("insert into DELIVERYSCHEMESPERSTOP (routestop_id, deliveryscheme_id, day_id, customer_id, systemuser_id, timestamp ) " + "values (?, ?, ?, ?, ?, ?)",
		"update DELIVERYSCHEMESPERSTOP    set systemuser_id = ?, timestamp = ?  " + "where routestop_id = ? and deliveryscheme_id = ? and day_id = ? and customer_id = ?",
		"delete from DELIVERYSCHEMESPERSTOP " + "where routestop_id = ? and deliveryscheme_id = ? and day_id = ? and customer_id = ?");
	// LOAD selects by delivery scheme, not by route stop.
	LOAD = "select routestop_id, deliveryscheme_id, day_id, customer_id, systemuser_id, timestamp  " + "from deliveryschemesperstop where deliveryscheme_id = ?";
    }

    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
	return null;
    }

    @Override
    public void load(DeliverySchemesPerStop dps) throws ServerArchipelException {
    }

    /**
     * Binds the six INSERT placeholders in column order, taking the route stop from the
     * routestopid argument rather than from the object, and executes at once; the returned id
     * stays 0.
     */
    @Override
    public long create(PreparedStatement stmt, long routestopid, DeliverySchemesPerStop po, long sysUserID) throws SQLException {
	DeliverySchemesPerStop dps = po;
	long id = 0;
	int j = 1;
	stmt.setLong(j++, routestopid);
	stmt.setLong(j++, dps.getDeliveryscheme().getID());
	stmt.setLong(j++, dps.getDay().getID());
	stmt.setLong(j++, dps.getCustomer());
	stmt.setLong(j++, sysUserID);
	stmt.setTimestamp(j++, Timestamp.valueOf(LocalDateTime.now())); // set now as last modified
	stmt.execute();

	return id;
    }

    @Override
    public void store(PreparedStatement stmt, long routestopid, DeliverySchemesPerStop po, long sysUserID) throws SQLException {
    }

    @Override
    public long getParentID(PersistentObject po) {
	DeliverySchemesPerStop dps = (DeliverySchemesPerStop) po;
	// An entry without a route stop yields -1 as its parent ID.
	return (dps.getRouteStop() == null) ? -1 : dps.getRouteStop().getID();
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
	return "formatted message here";
    }

    /**
     * Gets all the Delivery Schemes for a customer sorted by frequency but only returns the maximum one.
     * 
     * @param customerID the customer ID.
     * @param dayId the day ID for which you look for the max frequency.
     */

    public DeliveryScheme getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayId, long routestop_id) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	String sqlStatement = null;
	try {

	    // Joins the stop's scheme entries with the scheme table for one customer, day and route
	    // stop, ordered by ascending frequency; the description column comes from a subselect for
	    // the session language.
	    sqlStatement = "SELECT DS.DELIVERYSCHEME_ID,DS.CODE, " + getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID", "DELIVERYSCHEME", String.valueOf(getSession().getCurrentLanguage().getID()))
		    + "  , ds.frequency from deliveryschemesperstop dss ,deliveryscheme ds "
		    + "where dss.deliveryscheme_id=ds.deliveryscheme_id and customer_id=? and day_id= ? and routestop_id=? " + "order by ds.frequency asc  ";

	    stmt = con.prepareStatement(sqlStatement);

	    stmt.setLong(1, customerID);
	    stmt.setInt(2, dayId);
	    stmt.setLong(3, routestop_id);

	    rs = stmt.executeQuery();

	    // Only the first row is read, so the entry with the smallest frequency value is returned;
	    // with frequencies 1, 2 and 4 the scheme with 1 is chosen.
	    if (rs.next()) {
		DeliveryScheme deliveryScheme = new DeliveryScheme(rs.getLong(1));
		deliveryScheme.setCode(rs.getString(2));
		deliveryScheme.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(3));
		deliveryScheme.setFrequency(rs.getInt(4));
		return deliveryScheme;
	    }

	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(rs, stmt);
	}

	// Reached when no row matches, or when the exception handler returns without throwing.
	return null;
    }

    /**
     * Get list of all Delivery scheme used per stop for customer
     * 
     * @param parentID
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList<DeliverySchemesPerStop> geAllDeliverySchemePerStop(long parentID, boolean onRouteStopCurrentOrFutureSCV, boolean isCallFromDashBoard) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	String sqlStatement = null;
	// Computed once so all four date placeholders compare against the same day.
	final Date today = Date.valueOf(LocalDate.now());
	// These two values decide whether the route stop code and sort sequence columns are selected
	// and, later, read; both checks must stay identical or columns 35 and 36 would be read when
	// absent.
	boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
	int ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
	try {
	    // The literal ' ' fills column 11, which is never read. In dashboard mode column 21 is the
	    // plant of the customer's default business unit, found by a subselect with its own
	    // customer placeholder; otherwise it is the route's plant. Both description subselects
	    // take a language placeholder.
	    sqlStatement = " select DSPS.DAY_ID, DSPS.ROUTESTOP_ID, RS.STOPNUMBER, RS.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, "
		    + "RS.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, RS.SOILTICKETS, ' ', "
		    + "RS.STOPTYPE, DSPS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, RS.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, "
		    + "DSPS.SYSTEMUSER_ID, DSPS.TIMESTAMP, " + ((isCallFromDashBoard) ? "(select BU.PLANT_ID from CUSTOMER C join BUSINESSUNIT BU on C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID where C.CUSTOMER_ID = ?)" : "r.plant_id") + ", "
		    + "p.code, p.name , rr.route_id, rr.routenumber, rr.description , "
		    + "(select dssd.description from deliveryscheme_desc dssd where dssd.deliveryscheme_id = DSPS.DELIVERYSCHEME_ID and dssd.language_id = ?) , " + "R.ACTIVE, CP.ACTIVE , RS.dateactive,RS.dateinactive " + ", RS.MOVEDROUTESTOP_ID " + ", RR.DRIVINGDAY_ID, "
		    + "(select DD.DESCRIPTION from DAY_DESC DD where DD.DAY_ID = RR.DRIVINGDAY_ID and DD.LANGUAGE_ID = ?) ";
	    if (hasRouteSorting && ssRouteCodeCheck == 2) {// only with route sorting and this route code check setting, get route stop code and sort sequence
		sqlStatement += ", GETROUTESTOPCODE(RS.ROUTESTOP_ID), RS.SORTSEQUENCE";
	    }
	    // Route stops without a return route are dropped because rr is an inner join, while
	    // delivery point and contact person are outer joins and may be null.
	    sqlStatement += " from DELIVERYSCHEMESPERSTOP DSPS, DAY, " + "ROUTE R, DELIVERYSCHEME DS, plant p, "
		    + "ROUTESTOP RS left outer join " + " DELIVERYPOINT DP on RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
		    + " left outer join CONTACTPERSON CP on RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID "
		    + " join route rr on rs.returnroute_id = rr.route_id " + "where DSPS.CUSTOMER_ID = ? and DSPS.DAY_ID = DAY.DAY_ID and "
		    + "DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and RS.ROUTE_ID = R.ROUTE_ID and " + "DSPS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID "
		    + " and r.plant_id = p.plant_id ";
	    if (onRouteStopCurrentOrFutureSCV) {
		// Keeps stops active today (started on or before today and ending after it) and stops that
		// start after today and also end after today; a stop whose inactive date is today or
		// earlier is dropped.
		sqlStatement = sqlStatement + " and (( trunc(RS.dateactive) <= ? and trunc(RS.dateinactive) > ? ) or (trunc(RS.dateactive) > ? and trunc(RS.dateinactive) > ?)) ";
	    }
	    // This ordering puts all rows of one day and route stop next to each other, lowest
	    // frequency first, which the duplicate check in the loop relies on.
	    sqlStatement += "order by  DSPS.DAY_ID, RS.ROUTE_ID, " + "DSPS.ROUTESTOP_ID, DS.FREQUENCY";
	    stmt = con.prepareStatement(sqlStatement);
	    // Placeholders are bound in text order: the dashboard customer ID in the select list, the
	    // two language IDs, the customer ID of the WHERE clause, then the four dates.
	    int index = 1;
	    if (isCallFromDashBoard) {
		stmt.setLong(index++, parentID);
	    }
	    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	    stmt.setLong(index++, parentID);
	    if (onRouteStopCurrentOrFutureSCV) {
		stmt.setDate(index++, today);
		stmt.setDate(index++, today);
		stmt.setDate(index++, today);
		stmt.setDate(index++, today);
	    }
	    rs = stmt.executeQuery();

	    long lastDayID = -1;
	    long lastRouteStopID = -1;

	    ArrayList<DeliverySchemesPerStop> result = new ArrayList<DeliverySchemesPerStop>();

	    while (rs.next()) {
		DeliverySchemesPerStop dsps = new DeliverySchemesPerStop(-1);
		dsps.setDay(new Day(rs.getLong(1)));
		dsps.setRouteStop(new RouteStop(rs.getLong(2)));
		// The entry's own ID is set to its route stop ID.
		dsps.setID(dsps.getRouteStop().getID());
		dsps.getRouteStop().setStopNumber(rs.getInt(3));
		dsps.getRouteStop().setRoute(new Route(rs.getLong(4)));
		dsps.getRouteStop().getRoute().setRouteNumber(rs.getInt(5));
		dsps.getRouteStop().getRoute().setDescription(rs.getString(6));
		long id = rs.getLong(7);
		// wasNull tells a missing contact person apart from ID 0; columns 8 and 9 are read only
		// when one exists.
		if (rs.wasNull()) {
		    dsps.getRouteStop().setContactPerson(null);
		} else {
		    dsps.getRouteStop().setContactPerson(new ContactPerson(id));
		    dsps.getRouteStop().getContactPerson().setContactPersonNumber(rs.getInt(8));
		    dsps.getRouteStop().getContactPerson().setName(rs.getString(9));
		}
		dsps.getRouteStop().setSoilTickets(rs.getInt(10));
		// The index jumps from 10 to 12, skipping the blank column 11.
		dsps.getRouteStop().setStopType(rs.getInt(12));
		dsps.setDeliveryscheme(new DeliveryScheme(rs.getLong(13)));
		dsps.getDeliveryscheme().setCode(rs.getString(14));
		dsps.getDeliveryscheme().setFrequency(rs.getInt(15));
		id = rs.getLong(16);
		if (rs.wasNull()) {
		    dsps.getRouteStop().setDeliveryPoint(null);
		} else {
		    dsps.getRouteStop().setDeliveryPoint(new DeliveryPoint(id));
		    dsps.getRouteStop().getDeliveryPoint().setCode(rs.getString(17));
		    dsps.getRouteStop().getDeliveryPoint().setDescription(rs.getString(18));
		}
		dsps.setSystemUserID(rs.getLong(19));
		dsps.setTimestamp(rs.getTimestamp(20));

		dsps.getRouteStop().getRoute().setPlant(new Plant(rs.getLong(21)));
		dsps.getRouteStop().getRoute().getPlant().setCode(rs.getString(22));
		dsps.getRouteStop().getRoute().getPlant().setName(rs.getString(23));

		dsps.getRouteStop().setReturnRoute(new Route(rs.getLong(24)));
		dsps.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(25));
		dsps.getRouteStop().getReturnRoute().setDescription(rs.getString(26));

		dsps.getDeliveryscheme().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(27)));

		// The route flag is compared ignoring case, the contact person flag case-sensitively; the
		// latter is skipped when there is no contact person.
		dsps.getRouteStop().getRoute().setActive("Y".equalsIgnoreCase(rs.getString(28)));
		if (dsps.getRouteStop().getContactPerson() != null) {
		    dsps.getRouteStop().getContactPerson().setActive("Y".equals(rs.getString(29)));
		}
		dsps.getRouteStop().setActiveDate(rs.getDate(30));
		dsps.getRouteStop().setInactiveDate(rs.getDate(31));
		id = rs.getLong(32);
		// A moved route stop is attached only when column 32 is not null.
		if (!rs.wasNull()) {
		    dsps.getRouteStop().setMovedRouteStop(new RouteStop(id));
		}
		dsps.getRouteStop().getReturnRoute().setDrivingDay(new Day(rs.getLong(33)));
		dsps.getRouteStop().getReturnRoute().getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(34)));
		if (hasRouteSorting && ssRouteCodeCheck == 2) {// only with route sorting and this route code check setting, get route stop code and sort sequence
		    dsps.getRouteStop().setRouteStopCode(rs.getString(35));
		    dsps.getRouteStop().setSortSequence(rs.getShort(36));
		    // The customer is attached to the route stop only in this sorting mode.
		    dsps.getRouteStop().setCustomer(new Customer(parentID));
		}

		// Later rows for a day and route stop already kept are skipped, so each pair appears once
		// with its lowest-frequency scheme. Example: rows (day 1, stop 7, freq 1), (day 1, stop 7,
		// freq 2), (day 2, stop 7, freq 1) give two entries.
		if (lastDayID == dsps.getDay().getID() && lastRouteStopID == dsps.getRouteStop().getID()) {
		    continue;
		}
		lastDayID = dsps.getDay().getID();
		lastRouteStopID = dsps.getRouteStop().getID();
		// Called only for entries that are kept.
		genericLoadInfo(dsps.getDay());
		result.add(dsps);
	    }

	    return result;

	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(rs, stmt);
	}

	// Returned only when the exception handler returns without throwing, so callers can receive
	// null instead of an empty list.
	return null;
    }

    /**
     * Gets list having all the delivery schemes for a given customer route stop id.
     * 
     * @param routeStopID
     */
    public List<DeliverySchemesPerStop> geAllDeliverySchemePerRouteStop(long routeStopID) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	String sqlStatement = null;
	// Created before the query so an empty list, not null, comes back when no rows match or when
	// the handler returns after a failure.
	List<DeliverySchemesPerStop> result = new ArrayList<DeliverySchemesPerStop>();
	try {
	    // No date or customer filter: every scheme entry of the stop on every day is returned,
	    // with only scheme ID, code and day filled.
	    sqlStatement = " select DSPS.DELIVERYSCHEME_ID, DSPS.DAY_ID, DS.CODE from DELIVERYSCHEMESPERSTOP DSPS, DELIVERYSCHEME DS where DSPS.ROUTESTOP_ID = ? and DSPS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, routeStopID);
	    rs = stmt.executeQuery();

	    while (rs.next()) {
		DeliverySchemesPerStop dsps = new DeliverySchemesPerStop(-1);
		dsps.setDeliveryscheme(new DeliveryScheme(rs.getLong(1)));
		dsps.setDay(new Day(rs.getLong(2)));
		dsps.getDeliveryscheme().setCode(rs.getString(3));
		result.add(dsps);
	    }
	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return result;
    }

    /**
     * Moves DeliverySchemePerStop from one route stop to another route stop for all or specific day.
     * If the update fails, the entries of the old route stop are deleted instead.
     * 
     * @param fromRouteStopID
     * @param toRouteStopID
     * @param dayID (use -1 to keep the days)
     * @throws ServerArchipelException
     */
    public void moveStop(long fromRouteStopID, long toRouteStopID, long dayID) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	// One timestamp is shared by all moved rows.
	Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
	try {
	    // Moves every entry of the source stop whatever its day; with a specific dayID all of them
	    // end up on that single day.
	    String sqlStatement = "update DELIVERYSCHEMESPERSTOP set ROUTESTOP_ID = ?, ";
	    if (dayID != -1) {// moving to a specific day
		sqlStatement += "DAY_ID = ?, ";
	    }
	    sqlStatement += "SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTESTOP_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    // The running index keeps later placeholders correct whether or not the DAY_ID placeholder
	    // was added.
	    int i = 1;
	    stmt.setLong(i++, toRouteStopID);
	    if (dayID != -1) {// moving to a specific day
		stmt.setLong(i++, dayID);
	    }
	    stmt.setLong(i++, getSysUserID());
	    stmt.setTimestamp(i++, timestamp);
	    stmt.setLong(i++, fromRouteStopID);
	    stmt.executeUpdate();
	} catch (Exception ex) {
	    // The first exception is not passed to the handler; only a failure of the fallback delete
	    // is.
	    try {
		String sqlStatement = "delete from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID = ? ";
		// The failed update statement is closed before stmt is reused, since finally closes only
		// the last statement held.
		DbUtils.close(stmt);
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, fromRouteStopID);
		stmt.executeUpdate();
	    } catch (Exception ex1) {
		ExceptionHandlerServer.handle(ex1);
	    }
	} finally {
	    DbUtils.close(stmt);
	}
    }

    /**
     * Checks if an route stops exists
     * 
     * @param customerID
     * @param dayID
     * @param deliverySchemeID
     * @param deliveryPointID (use -1 for route stops without delivery point)
     * @param routeStopID to exclude from search (use -1 to ignore)
     * @return
     * @throws ServerArchipelException
     */
    public boolean existsRouteStops(long customerID, long dayID, long deliverySchemeID, long deliveryPointID, long routeStopID) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	final Date today = Date.valueOf(LocalDate.now());
	try {
	    // Only stops active today count. Passing -1 as routeStopID excludes only a stop whose ID
	    // is -1.
	    String sqlStatement = "select * from DELIVERYSCHEMESPERSTOP DSPS, ROUTESTOP RS where " + "DSPS.CUSTOMER_ID = ? and DSPS.DAY_ID = ? and "
		    + "DSPS.DELIVERYSCHEME_ID = ? and " + "DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and " + "trunc(RS.dateactive) <= ? and trunc(RS.dateinactive) >? and " + "RS.ROUTESTOP_ID <> ? ";
	    if (deliveryPointID == -1) {
		// With -1, stops whose delivery point is null or 0 match, and no extra placeholder is
		// added.
		sqlStatement += " and nvl(RS.DELIVERYPOINT_ID, 0) = 0 ";
	    } else {
		sqlStatement += " and RS.DELIVERYPOINT_ID = ? ";
	    }
	    stmt = con.prepareStatement(sqlStatement);
	    int idx = 1;
	    stmt.setLong(idx++, customerID);
	    stmt.setLong(idx++, dayID);
	    stmt.setLong(idx++, deliverySchemeID);
	    stmt.setDate(idx++, today);
	    stmt.setDate(idx++, today);// get only routestops that are active today
	    stmt.setLong(idx++, routeStopID);
	    // The delivery point is bound last, matching its position at the end of the text.
	    if (deliveryPointID != -1) {
		stmt.setLong(idx++, deliveryPointID);
	    }
	    rs = stmt.executeQuery();
	    // True as soon as one row exists; the rows themselves are not read.
	    return rs.next();
	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	// Reached only if the exception handler returns.
	return false;
    }

    /**
     * Gets number of route stops
     * 
     * @param customerID
     * @param dayID
     * @param deliverySchemeID
     * @param deliveryPointID (use -1 for route stops without delivery point)
     * @return
     * @throws ServerArchipelException
     */
    public int getNumberOfRouteStops(long customerID, long dayID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
	    // Unlike existsRouteStops there is no active-date filter, so ended and future stops are
	    // counted too.
	    String sqlStatement = "select count(*) from DELIVERYSCHEMESPERSTOP DSPS, ROUTESTOP RS where " + "DSPS.CUSTOMER_ID = ? and DSPS.DAY_ID = ? and "
		    + "DSPS.DELIVERYSCHEME_ID = ? and " + "DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID ";
	    if (deliveryPointID == -1) {
		sqlStatement += " and nvl(RS.DELIVERYPOINT_ID, 0) = 0 ";
	    } else {
		// With a delivery point, stops without one are counted as well: for a customer with two
		// stops at point 5 and one without a point, passing 5 gives 3 and passing -1 gives 1.
		sqlStatement += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0) ";
	    }
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, customerID);
	    stmt.setLong(2, dayID);
	    stmt.setLong(3, deliverySchemeID);
	    if (deliveryPointID != -1) {
		stmt.setLong(4, deliveryPointID);
	    }
	    rs = stmt.executeQuery();

	    if (rs.next()) {
		return rs.getInt(1);
	    } else {
		// An empty result raises an exception that the catch below hands to the handler.
		throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
	    }
	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	// 0 is returned if the handler returns after a failure.
	return 0;
    }

    /**
     * @param customerID
     * @param schemeID
     * @param dayID
     * @param deliveryPointID if == -2 the DeliveryPointID null values will be used for the search, -1 means no delivery point filter
     * @param activeRouteStopDate
     * @return A list of activeRouteStops for a customer at a specified day using a certain deliveryscheme.
     * @throws ServerArchipelException
     */
    public List<RouteStop> getRouteStopsForCustomer(long customerID, long schemeID, long dayID, long deliveryPointID, Date activeRouteStopDate) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
	    // The statement's first placeholder receives the current language ID, ahead of customer,
	    // scheme and day; the driving day description subselect sits in the select list before the
	    // WHERE clause.
	    String sqlStatement = "select RS.ROUTESTOP_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.DRIVINGDAY_ID," + " RETR.ROUTE_ID, RETR.ROUTENUMBER, RETR.DESCRIPTION, RETR.DRIVINGDAY_ID, "
		    + getCFsDescriptionSubSelect("RETR.DRIVINGDAY_ID", "DAY") + " , RS.STOPTYPE, R.PLANT_ID " + "from DELIVERYSCHEMESPERSTOP DSPS, ROUTESTOP RS, ROUTE R, ROUTE RETR where "
		    + "DSPS.CUSTOMER_ID = ? and DSPS.DELIVERYSCHEME_ID = ? and DSPS.DAY_ID = ? and " + "DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and " + "RS.ROUTE_ID = R.ROUTE_ID and "
		    + "RS.RETURNROUTE_ID = RETR.ROUTE_ID and " + "trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >? ";

	    // deliveryPointID picks the filter: 0 or more adds an equality placeholder, -2 matches
	    // stops with a null or 0 delivery point, and -1 or any other negative value adds no
	    // filter. Example: 12 filters on point 12, while -2 adds the nvl condition and binds
	    // nothing.
	    if (deliveryPointID != -1) {
		if (deliveryPointID >= 0) {
		    sqlStatement += "and RS.DELIVERYPOINT_ID = ? ";
		} else {
		    if (deliveryPointID == -2) {// a deliverypoint thats null
			sqlStatement += "and nvl(RS.DELIVERYPOINT_ID, 0) = 0 ";
		    }
		}
	    }
	    stmt = con.prepareStatement(sqlStatement);
	    int i = 1;
	    stmt.setLong(i++, getSession().getCurrentLanguage().getID());
	    stmt.setLong(i++, customerID);
	    stmt.setLong(i++, schemeID);
	    stmt.setLong(i++, dayID);
	    stmt.setDate(i++, activeRouteStopDate);
	    stmt.setDate(i++, activeRouteStopDate);// get only routestops that are active for the activeRouteStopDate
	    // Bound only for non-negative IDs, the same case that added the placeholder.
	    if (deliveryPointID >= 0) {
		stmt.setLong(i++, deliveryPointID);
	    }

	    rs = stmt.executeQuery();
	    // The fetch size only sets the list's initial capacity.
	    List<RouteStop> al = new ArrayList<RouteStop>(rs.getFetchSize());
	    RouteStop rstop;

	    while (rs.next()) {
		// Only IDs, numbers, descriptions, driving days, stop type and plant ID are filled; the
		// plant gets no code or name.
		rstop = new RouteStop(rs.getLong(1));
		rstop.setRoute(new Route(rs.getLong(2)));
		rstop.getRoute().setRouteNumber(rs.getInt(3));
		rstop.getRoute().setDescription(rs.getString(4));
		rstop.getRoute().setDrivingDay(new Day(rs.getLong(5)));
		rstop.setReturnRoute(new Route(rs.getLong(6)));
		rstop.getReturnRoute().setRouteNumber(rs.getInt(7));
		rstop.getReturnRoute().setDescription(rs.getString(8));
		rstop.getReturnRoute().setDrivingDay(new Day(rs.getLong(9)));
		rstop.getReturnRoute().getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(10)));
		rstop.setStopType(rs.getInt(11));
		rstop.getRoute().setPlant(new Plant(rs.getLong(12)));
		al.add(rstop);
	    }
	    return al;

	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(rs, stmt);
	}

	// Null, not an empty list, comes back when the handler returns after a failure.
	return null;
    }

    /**
     * Deletes one entry through the REMOVE statement from the constructor, binding route stop,
     * scheme, day and customer in its WHERE order. When no row is deleted an SQLException is
     * raised, and like any other failure it is handed to ExceptionHandlerServer.
     */
    public void removeOldStop(DeliverySchemesPerStop dss) throws ServerArchipelException {

	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	int rows;
	try {

	    stmt = con.prepareStatement(REMOVE);
	    stmt.setLong(1, dss.getRouteStop().getID());
	    stmt.setLong(2, dss.getDeliveryscheme().getID());
	    stmt.setLong(3, dss.getDay().getID());
	    stmt.setLong(4, dss.getCustomer());

	    rows = stmt.executeUpdate();

	    if (rows == 0) {
		throw new SQLException("", "", 1403);
	    }
	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(stmt);
	}
    }

    /**
     * Gets the Deliveryscheme and routestop_id for a customers route stop
     * 
     * @param customerID
     * @param routeID
     * @param dayId
     * @param stopNr
     * @return
     * @throws ServerArchipelException
     */
    public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID, long dayId, int stopNr) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	DeliverySchemesPerStop delStop = null;
	try {

	    // The route stop and the scheme entry must belong to the same customer; the scheme code is
	    // fetched by a correlated subselect.
	    String sqlStatement = "SELECT  RS.ROUTESTOP_ID, DSS.DELIVERYSCHEME_ID, (SELECT DS.CODE " + "FROM DELIVERYSCHEME DS " + "WHERE DS.DELIVERYSCHEME_ID = DSS.DELIVERYSCHEME_ID) "
		    + " FROM ROUTESTOP RS, DELIVERYSCHEMESPERSTOP DSS " + " WHERE RS.ROUTESTOP_ID = DSS.ROUTESTOP_ID " + " AND RS.CUSTOMER_ID = DSS.CUSTOMER_ID " + " AND DSS.DAY_ID = ? "
		    + " AND RS.ROUTE_ID = ? " + " AND RS.CUSTOMER_ID = ? " + " AND RS.STOPNUMBER= ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, dayId);
	    stmt.setLong(2, routeID);
	    stmt.setLong(3, customerID);
	    stmt.setInt(4, stopNr);
	    rs = stmt.executeQuery();

	    // Only the first matching row is used; null is returned when none matches.
	    if (rs.next()) {
		delStop = new DeliverySchemesPerStop();
		delStop.setRouteStop(new RouteStop(rs.getLong(1)));
		delStop.setDeliveryscheme(new DeliveryScheme(rs.getLong(2)));
		delStop.getDeliveryscheme().setCode(rs.getString(3));
	    }
	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return delStop;
    }

    /**
     * Lists route stop and scheme IDs for one customer and day, limited to route stops active at
     * the current moment; the full timestamp is compared without trunc, unlike the other date
     * filters. Customer and day are copied from the arguments, and an empty list comes back when
     * nothing matches.
     */
    public List<DeliverySchemesPerStop> getAllDeliverySchemesPerStopForDay(long customerID, long dayID) throws ServerArchipelException {
	Connection con = obvatia.dal.Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<DeliverySchemesPerStop> deliverySchemesPerStopList = new ArrayList<DeliverySchemesPerStop>();
	int index = 1;
	try {
	    String sqlStatement = "select DSPS.ROUTESTOP_ID, DSPS.DELIVERYSCHEME_ID\r\n" +
		    "  from DELIVERYSCHEMESPERSTOP DSPS\r\n" +
		    "  join ROUTESTOP RS\r\n" +
		    "    on RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID\r\n" +
		    "   and RS.DATEACTIVE <= ?\r\n" +
		    "   and RS.DATEINACTIVE > ?\r\n" +
		    " where DSPS.CUSTOMER_ID = ?\r\n" +
		    "   and DSPS.DAY_ID = ?";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setTimestamp(index ++, Timestamp.valueOf(LocalDateTime.now()));
	    stmt.setTimestamp(index ++, Timestamp.valueOf(LocalDateTime.now()));
	    stmt.setLong(index ++, customerID);
	    stmt.setLong(index, dayID);

	    rs = stmt.executeQuery();

	    while (rs.next()) {
		// index is reused: after binding the four parameters it is reset to 1 for each row to read
		// columns 1 and 2.
		index = 1;
		DeliverySchemesPerStop delStop = new DeliverySchemesPerStop();
		delStop.setRouteStop(new RouteStop(rs.getLong(index ++)));
		delStop.setDeliveryscheme(new DeliveryScheme(rs.getLong(index)));

		delStop.setCustomer(customerID);
		delStop.setDay(new Day(dayID));
		deliverySchemesPerStopList.add(delStop);
	    }
	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return deliverySchemesPerStopList;
    }
}
