/*
 * Stores and reads rows of EXCHANGECARTDELIVERYSTOP, each tying an exchange cart to a stop on a
 * delivery date. The constructor sets the inherited CREATE, STORE, LOAD and REMOVE statements.
 * create and store fill them through bindRow, while loadInfo and getCollection read them back
 * through readRow. Both helpers walk COLUMNS in the same order, so a column added there must also
 * go into both helpers, into the STORE text and into the placeholder count.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartDeliveryStop;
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

@Repository
public class PDExchangeCartDeliveryStop extends PersistenceDelegate<ExchangeCartDeliveryStop> {

	private static final String COLUMNS = "EXCHANGECART_ID, STOP_ID, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDExchangeCartDeliveryStop() {
		// Six placeholders: the ID first, then the five columns of COLUMNS, which is the order
		// create binds them in.
		CREATE = "insert into EXCHANGECARTDELIVERYSTOP (EXCHANGECARTDELIVERYSTOP_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update EXCHANGECARTDELIVERYSTOP set EXCHANGECART_ID = ?, STOP_ID = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECARTDELIVERYSTOP_ID = ?";
		// LOAD selects no ID column, so loadInfo reads the fields from position 1.
		LOAD = "select " + COLUMNS + " from EXCHANGECARTDELIVERYSTOP where EXCHANGECARTDELIVERYSTOP_ID = ?";
		REMOVE = "delete from EXCHANGECARTDELIVERYSTOP where EXCHANGECARTDELIVERYSTOP_ID = ?";
	}

	@Override
	public ArrayList<ExchangeCartDeliveryStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ExchangeCartDeliveryStop> list = new ArrayList<>();
		try {
			// 0 = 0 always holds, so a filter from getSQLWhere can be appended with and, whether
			// or not there is one.
			String sqlStatement = "select EXCHANGECARTDELIVERYSTOP_ID, " + COLUMNS + " from EXCHANGECARTDELIVERYSTOP where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by EXCHANGECARTDELIVERYSTOP_ID");
			// Without a filter the statement has no placeholders, so nothing is bound.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ExchangeCartDeliveryStop obj = new ExchangeCartDeliveryStop(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned. The
			// finally block closes only rs and stmt, because the connection belongs to
			// Transaction.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "EXCHANGECARTDELIVERYSTOP_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartDeliveryStop obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing ID raises an SQLException rather than leaving obj unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ExchangeCartDeliveryStop obj, int idx) throws SQLException {
		// getLong yields 0 for SQL NULL, so a row without a cart still gets an ExchangeCart with
		// ID 0.
		obj.setExchangeCart(new ExchangeCart(rs.getLong(idx++)));
		obj.setStop(new Stop(rs.getLong(idx++)));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The next free position: starting at 2, the five reads return 7.
		return idx;
	}

	/**
	 * Binds the five COLUMNS values from idx. A null cart or stop goes in as a NUMERIC NULL, and
	 * the user ID comes from sysUserID, not from obj.
	 */
	private int bindRow(PreparedStatement stmt, ExchangeCartDeliveryStop obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getExchangeCart() != null ? (Object) obj.getExchangeCart().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStop() != null ? (Object) obj.getStop().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is always the current time; the timestamp held by obj is not written.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartDeliveryStop obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "EXCHANGECARTDELIVERYSTOP");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartDeliveryStop obj, long sysUserID) throws Exception {
		// bindRow fills the five SET placeholders from 1 and returns 6, the position of the WHERE
		// ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID no longer exists, and this is raised as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public boolean existDeliveryStopsForExchangeCart(long exchangeCartID, Date date) throws ServerArchipelException {
		// True when the cart has at least one stop on or after the date, the date itself included.
		return obvatia.dal.billing.BillingSql.exists("select 1 from EXCHANGECARTDELIVERYSTOP where EXCHANGECART_ID = ? and DELIVERYDATE >= ?", exchangeCartID, date);
	}
}
