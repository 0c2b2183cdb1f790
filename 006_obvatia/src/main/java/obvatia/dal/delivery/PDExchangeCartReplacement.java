/*
 * Persists the rows of EXCHANGECARTREPLACEMENT, each pairing an exchange cart with a container
 * under an integer status. The statement texts set in the constructor are filled by create and
 * store through bindRow and read back by loadInfo and getCollection through readRow, all in
 * COLUMNS order. Two lookups by container and one by cart answer through BillingSql queries
 * outside the inherited statements.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartReplacement;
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

@Repository
public class PDExchangeCartReplacement extends PersistenceDelegate<ExchangeCartReplacement> {

	private static final String COLUMNS = "EXCHANGECART_ID, CONTAINER_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP";

	public PDExchangeCartReplacement() {
		// The ID goes first, then the five COLUMNS, which makes six placeholders.
		CREATE = "insert into EXCHANGECARTREPLACEMENT (EXCHANGECARTREPLACEMENT_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		// The SET values come first and the ID last, matching store's use of the index that
		// bindRow returns.
		STORE = "update EXCHANGECARTREPLACEMENT set EXCHANGECART_ID = ?, CONTAINER_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECARTREPLACEMENT_ID = ?";
		LOAD = "select " + COLUMNS + " from EXCHANGECARTREPLACEMENT where EXCHANGECARTREPLACEMENT_ID = ?";
		REMOVE = "delete from EXCHANGECARTREPLACEMENT where EXCHANGECARTREPLACEMENT_ID = ?";
	}

	@Override
	public ArrayList<ExchangeCartReplacement> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ExchangeCartReplacement> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets any filter from getSQLWhere join with and; rows come back
			// ordered by ID.
			String sqlStatement = "select EXCHANGECARTREPLACEMENT_ID, " + COLUMNS + " from EXCHANGECARTREPLACEMENT where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by EXCHANGECARTREPLACEMENT_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 holds the ID, so the other fields are read from position 2.
				ExchangeCartReplacement obj = new ExchangeCartReplacement(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Errors go to the handler. If it returns, the partly filled list is returned, and
			// only rs and stmt are closed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "EXCHANGECARTREPLACEMENT_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartReplacement obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An ID that matches no row is raised as an SQLException.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ExchangeCartReplacement obj, int idx) throws SQLException {
		obj.setExchangeCart(new ExchangeCart(rs.getLong(idx++)));
		// A NULL CONTAINER_ID reads as 0, so the object still gets a Container with ID 0.
		obj.setContainer(new Container(rs.getLong(idx++)));
		obj.setStatus(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, ExchangeCartReplacement obj, long sysUserID, int idx) throws SQLException {
		// A missing cart or container is bound as a NUMERIC NULL rather than as 0.
		stmt.setObject(idx++, obj.getExchangeCart() != null ? (Object) obj.getExchangeCart().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getContainer() != null ? (Object) obj.getContainer().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getStatus());
		stmt.setLong(idx++, sysUserID);
		// The stored TIMESTAMP is the time of writing, never the value held by obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartReplacement obj, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID before the insert and is handed back to the caller.
		long id = getTableNextID(Transaction.getConnection(), "EXCHANGECARTREPLACEMENT");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartReplacement obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row with this ID exists.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The replacement the container is used in with the status (-1: any status), -1 when there is none. */
	public long getExchangeCartReplacement(long containerID, int status) throws ServerArchipelException {
		// The status is bound twice, once for the -1 test and once for the match. The newest ID
		// comes first, so with rows 4 (status 0) and 9 (status 1): status -1 gives 9, status 0
		// gives 4, and status 2 gives -1.
		Long id = BillingSql.first("select EXCHANGECARTREPLACEMENT_ID from EXCHANGECARTREPLACEMENT where CONTAINER_ID = ? and (? = -1 or STATUS = ?) order by EXCHANGECARTREPLACEMENT_ID desc",
				rs -> rs.getLong(1), containerID, status, status);
		return id != null ? id : -1;
	}

	public long getExchangeCartReplacementID(long containerID, int status) throws ServerArchipelException {
		// Gives the same result as getExchangeCartReplacement for the same arguments.
		return getExchangeCartReplacement(containerID, status);
	}

	/** The ID code of the container replacing the exchange cart now (status 0), or null. */
	public String getContainerReplacingExchangeCart(long exchangeCartID) throws ServerArchipelException {
		// Joins CONTAINER on CONTAINER_ID so that the container's PRIMARYID is returned instead of
		// any replacement column.
		return BillingSql.stringValue("select C.PRIMARYID from EXCHANGECARTREPLACEMENT R, CONTAINER C where C.CONTAINER_ID = R.CONTAINER_ID and R.EXCHANGECART_ID = ? and R.STATUS = 0",
				exchangeCartID);
	}
}
