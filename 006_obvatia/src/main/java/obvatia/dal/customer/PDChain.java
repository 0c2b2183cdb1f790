/*
 * Maps Chain objects to the CHAIN table for the PersistenceDelegate create, store, load and remove
 * cycle. The constructor sets the SQL; create takes the next ID and binds it first, store binds
 * the ID last for its where clause. Both share bind, so the column order of TABLE_FIELDS is kept
 * in one place, and loadInfo reads the row back from column 2 through readDataIntoObject.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Chain;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDChain extends PersistenceDelegate<Chain> {

	public PDChain() {
		TABLE_FIELDS = "CHAIN_ID, CODE, NAME, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CHAIN where CHAIN_ID = ?";
		CREATE = "insert into CHAIN (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CHAIN set CODE = ?, NAME = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CHAIN_ID = ?";
		REMOVE = "delete from CHAIN where CHAIN_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CHAIN where CHAIN_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Chain obj, long sysUserID) throws Exception {
		// The object gets its new ID before the insert runs, so it carries that ID even when
		// executeUpdate then fails.
		long id = getTableNextID(Transaction.getConnection(), "CHAIN");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Chain obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update count of 0 means no row had this ID; it is reported as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, Chain obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getName());
		stmt.setString(idx++, obj.getDescription());
		stmt.setLong(idx++, sysUserID);
		// The stamp is the current time at binding, not a value kept on the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Chain obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Chain obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setName(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns 7 when starting at 2: the index after the five columns read.
		return idx;
	}
}
