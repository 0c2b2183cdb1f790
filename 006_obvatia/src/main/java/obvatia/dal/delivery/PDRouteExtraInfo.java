/*
 * Maps RouteExtraInfo objects to rows of ROUTEEXTRAINFO keyed by ROUTE_ID. It does so both through
 * the CREATE, STORE, LOAD and REMOVE statements handed to the base delegate and through direct
 * BillingSql queries. Every row read goes through readRow and every row written goes through
 * bindRow, so both must follow the column order of COLUMNS. A route can point to a main route with
 * a start date. unlinkFromMainRoute clears that link, and populateInfoAboutLinkToRoute reports
 * whether any route points to a given one.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;

@Repository
public class PDRouteExtraInfo extends PersistenceDelegate<RouteExtraInfo> {

	/**
	 * The order here fixes the parameter order in STORE and the read and bind order in readRow and
	 * bindRow. Adding a column means changing all of them together, plus the count given to
	 * getParams in CREATE.
	 */
	private static final String COLUMNS = "PAYMENTCOLLECTIONCONFIRM, MAINROUTE_ID, MAINROUTESTARTDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDRouteExtraInfo() {
		// ROUTE_ID plus the five COLUMNS entries gives the six placeholders.
		CREATE = "insert into ROUTEEXTRAINFO (ROUTE_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update ROUTEEXTRAINFO set PAYMENTCOLLECTIONCONFIRM = ?, MAINROUTE_ID = ?, MAINROUTESTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTE_ID = ?";
		LOAD = "select " + COLUMNS + " from ROUTEEXTRAINFO where ROUTE_ID = ?";
		REMOVE = "delete from ROUTEEXTRAINFO where ROUTE_ID = ?";
	}

	@Override
	public ArrayList<RouteExtraInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteExtraInfo> list = new ArrayList<>();
		try {
			// The always-true "0 = 0" lets any criteria be appended with a plain " and ", whether
			// or not criteria exist.
			String sqlStatement = "select ROUTE_ID, " + COLUMNS + " from ROUTEEXTRAINFO where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by ROUTE_ID");
			// Variables are bound only when a where clause was built, so the placeholders and
			// bound values stay in step.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The query selects ROUTE_ID first, so the remaining columns start at index 2.
				RouteExtraInfo obj = new RouteExtraInfo(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed; the connection comes from Transaction
			// and stays open.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "ROUTE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteExtraInfo obj) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD selects without ROUTE_ID, so its single placeholder takes the ID and readRow
			// starts at column 1. A missing row ends in an SQLException with vendor code 1403.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, RouteExtraInfo obj, int idx) throws SQLException {
		obj.setPaymentCollectionConfirm(rs.getInt(idx++));
		long mainRouteID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull is checked to give a null main route instead
		// of a Route with ID 0.
		obj.setMainRoute(rs.wasNull() ? null : new Route(mainRouteID));
		obj.setMainRouteStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, RouteExtraInfo obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getPaymentCollectionConfirm());
		stmt.setObject(idx++, obj.getMainRoute() != null ? (Object) obj.getMainRoute().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getMainRouteStartDate());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is always the binding time and SYSTEMUSER_ID the caller's user, not the values
		// held by the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, RouteExtraInfo obj, long sysUserID) throws Exception {
		// No ID is drawn here: the row takes the ID already set on the object, the same ROUTE_ID
		// used to look it up, so it must be set before create.
		long id = obj.getID();
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RouteExtraInfo obj, long sysUserID) throws Exception {
		// bindRow fills parameters 1 to 5 and returns 6, the place of ROUTE_ID in the where
		// clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public boolean existsRouteExtraInfo(long routeID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from ROUTEEXTRAINFO where ROUTE_ID = ?", routeID);
	}

	/** The extra info of the route, or null when it has none. */
	public RouteExtraInfo getRouteExtraInfo(long routeID) throws ServerArchipelException {
		return BillingSql.first("select ROUTE_ID, " + COLUMNS + " from ROUTEEXTRAINFO where ROUTE_ID = ?", rs -> {
			RouteExtraInfo rei = new RouteExtraInfo(rs.getLong(1));
			readRow(rs, rei, 2);
			return rei;
		}, routeID);
	}

	/** Takes the route off its main route. */
	public void unlinkFromMainRoute(long routeID) throws ServerArchipelException {
		// Clears the main route and its start date together and stamps the current user and time.
		BillingSql.update("update ROUTEEXTRAINFO set MAINROUTE_ID = null, MAINROUTESTARTDATE = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTE_ID = ?", getSysUserID(),
				new Timestamp(System.currentTimeMillis()), routeID);
	}

	/** Marks the route as a main route when other routes are linked to it. */
	public void populateInfoAboutLinkToRoute(Route route) throws ServerArchipelException {
		route.setMainRoute(BillingSql.exists("select 1 from ROUTEEXTRAINFO where MAINROUTE_ID = ?", route.getID()));
	}
}
