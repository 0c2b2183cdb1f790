/*
 * Maps the rows of EXCHANGECARTSCHEDULE, each joining an exchange cart to a day and a delivery
 * scheme, to and from ExchangeCartSchedule objects. The inherited statements set in the
 * constructor are filled by create and store through bindRow and read by loadInfo and
 * getCollection through readRow, both following COLUMNS. A private select helper reuses readRow
 * for queries by cart. Two further methods answer from the customer's delivery scheme links
 * without loading schedule objects.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartSchedule;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDExchangeCartSchedule extends PersistenceDelegate<ExchangeCartSchedule> {

	/**
	 * The order here fixes the order used by readRow, by bindRow and by the SET list of STORE;
	 * DAY_ID comes first.
	 */
	private static final String COLUMNS = "DAY_ID, DELIVERYSCHEME_ID, EXCHANGECART_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDExchangeCartSchedule() {
		// Six placeholders: the ID, then the five COLUMNS.
		CREATE = "insert into EXCHANGECARTSCHEDULE (EXCHANGECARTSCHEDULE_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update EXCHANGECARTSCHEDULE set DAY_ID = ?, DELIVERYSCHEME_ID = ?, EXCHANGECART_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECARTSCHEDULE_ID = ?";
		LOAD = "select " + COLUMNS + " from EXCHANGECARTSCHEDULE where EXCHANGECARTSCHEDULE_ID = ?";
		REMOVE = "delete from EXCHANGECARTSCHEDULE where EXCHANGECARTSCHEDULE_ID = ?";
	}

	@Override
	public ArrayList<ExchangeCartSchedule> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ExchangeCartSchedule> list = new ArrayList<>();
		try {
			// 0 = 0 is always true, so a criteria filter is joined with and; with no filter,
			// nothing is bound below.
			String sqlStatement = "select EXCHANGECARTSCHEDULE_ID, " + COLUMNS + " from EXCHANGECARTSCHEDULE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by EXCHANGECARTSCHEDULE_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID is in column 1, so readRow reads the rest from position 2.
				ExchangeCartSchedule obj = new ExchangeCartSchedule(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// The handler decides what a failure means. If it returns, the rows gathered so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "EXCHANGECARTSCHEDULE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartSchedule obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException instead of returning an object that was
			// never filled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ExchangeCartSchedule obj, int idx) throws SQLException {
		// Each reference is built from its ID alone, and a NULL ID reads as 0.
		obj.setDay(new Day(rs.getLong(idx++)));
		obj.setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
		obj.setExchangeCart(new ExchangeCart(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, ExchangeCartSchedule obj, long sysUserID, int idx) throws SQLException {
		// A null Day, DeliveryScheme or ExchangeCart is written as a NUMERIC NULL.
		stmt.setObject(idx++, obj.getDay() != null ? (Object) obj.getDay().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDeliveryScheme() != null ? (Object) obj.getDeliveryScheme().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getExchangeCart() != null ? (Object) obj.getExchangeCart().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is set to the current time on every write, whatever obj holds.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartSchedule obj, long sysUserID) throws Exception {
		// The ID is taken from getTableNextID before the insert and returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "EXCHANGECARTSCHEDULE");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartSchedule obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 5 and returns 6, the position of the WHERE ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that touches no row means the ID does not exist.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The where text is pasted into the query, its placeholders are filled by params in order, and
	 * the results are sorted by day.
	 */
	private List<ExchangeCartSchedule> select(String where, Object... params) throws ServerArchipelException {
		// replace turns "DAY_ID, DELIVERYSCHEME_ID, …" into "DAY_ID, S.DELIVERYSCHEME_ID, …", and
		// the S. in the literal before it prefixes the first column, so every column is qualified
		// with the alias.
		return BillingSql.list("select S.EXCHANGECARTSCHEDULE_ID, S." + COLUMNS.replace(", ", ", S.") + " from EXCHANGECARTSCHEDULE S where " + where + " order by S.DAY_ID", rs -> {
			ExchangeCartSchedule ecs = new ExchangeCartSchedule(rs.getLong(1));
			// Column 1 is the ID and the fields follow from position 2, as in getCollection.
			readRow(rs, ecs, 2);
			return ecs;
		}, params);
	}

	public List<ExchangeCartSchedule> getSchedulesForExchangeCart(long exchangeCartID) throws ServerArchipelException {
		return select("S.EXCHANGECART_ID = ?", exchangeCartID);
	}

	/** The schedules of the exchange cart whose delivery scheme is one of the customer's. */
	public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException {
		// The subquery keeps only schedules whose scheme is linked to the customer in
		// CUSTOMERDELIVERYSCHEME; exchangeCartID and customerID fill the placeholders in that
		// order.
		return select("S.EXCHANGECART_ID = ? and S.DELIVERYSCHEME_ID in (select DS.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME DS where DS.CUSTOMER_ID = ?)", exchangeCartID, customerID);
	}

	/** The customer's delivery schemes that deliver on the day. */
	public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException {
		// customerID is bound before dayID to follow the placeholder order. distinct keeps each
		// scheme once even if the join repeats it, and only the scheme ID is loaded.
		return BillingSql.list("select distinct DS.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME DS, DELIVERYSCHEMEDAY DD where DD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID"
				+ " and DS.CUSTOMER_ID = ? and DD.DAY_ID = ? order by DS.DELIVERYSCHEME_ID", rs -> new DeliveryScheme(rs.getLong(1)), customerID, dayID);
	}

	/** True when an exchange cart of the customer is scheduled with the delivery scheme. */
	public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeID, long customerID) throws ServerArchipelException {
		// Follows the schedule to its cart, the cart to its distribution point and that point to
		// its department, whose CUSTOMER_ID must match; a single match is enough.
		return BillingSql.exists("select 1 from EXCHANGECARTSCHEDULE S, EXCHANGECART EC, DISTRIBUTIONPOINT DP, DEPARTMENT D where EC.EXCHANGECART_ID = S.EXCHANGECART_ID"
				+ " and DP.DISTRIBUTIONPOINT_ID = EC.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and S.DELIVERYSCHEME_ID = ? and D.CUSTOMER_ID = ?", deliverySchemeID, customerID);
	}
}
