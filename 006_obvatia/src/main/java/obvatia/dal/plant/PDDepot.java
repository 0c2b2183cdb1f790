/*
 * Maps Depot objects to DEPOT rows for the inherited persistence framework. The constructor fills
 * the insert, update, load and delete statements, and loadInfo, create, store and getCollection
 * bind and read them. Reading and writing share one column order: read walks the SELECT columns
 * from position 2, and bind writes the same fields from a given start position and returns the
 * next free one. That lets create bind the new ID before the fields and store bind it after them.
 * The address is the only reference and is stored as SQL NULL when absent.
 */
package obvatia.dal.plant;

import obvatia.bl.customer.Address;
import obvatia.bl.plant.Depot;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The depots routes leave from.
 */
@Repository
public class PDDepot extends PersistenceDelegate<Depot> {

	/**
	 * Column 1 is DEPOT_ID and the rest follow in the order read expects. LOAD and query both
	 * build on this list, so a new column must go here and in read at the same position.
	 */
	private static final String SELECT = "select DEPOT_ID, CODE, DESCRIPTION, ADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from DEPOT";

	/**
	 * The placeholder order must match bind. In the insert the new ID takes place 1 and bind fills
	 * 2 to 6. In the update bind fills 1 to 5 and returns 6, where store puts DEPOT_ID.
	 */
	public PDDepot() {
		CREATE = "insert into DEPOT (DEPOT_ID, CODE, DESCRIPTION, ADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update DEPOT set CODE = ?, DESCRIPTION = ?, ADDRESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEPOT_ID = ?";
		LOAD = SELECT + " where DEPOT_ID = ?";
		REMOVE = "delete from DEPOT where DEPOT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Depot obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An ID with no row fails with an SQLException carrying an empty message and
				// vendor code 1403, the same error store raises when its update changes no row.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, Depot obj) throws SQLException {
		// Column 1, the ID, is skipped because the caller has already set it on the object.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		// index has already moved past the address column, so index - 1 reads it again. A NULL or
		// a stored 0 both leave the address null.
		obj.setAddress(readID(rs, index++) > 0 ? new Address(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(Depot obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, Depot obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DEPOT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Depot obj, long sysUserID) throws Exception {
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, Depot obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		setID(stmt, index++, obj.getAddress() == null ? -1 : obj.getAddress().getID());
		stmt.setLong(index++, sysUserID);
		// Every write stamps the current server time and the user ID passed in, not values taken
		// from the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<Depot> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<Depot> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<Depot> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Depot obj = new Depot(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
