/*
 * Stores and loads EXPIRATIONCODE rows, each a code string with the user and time of its last
 * write. The constructor sets the insert, load, update and delete statements. create and store
 * bind values in those statements' column order, and loadInfo fills an object through
 * readDataIntoObject.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.ExpirationCode;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDExpirationCode extends PersistenceDelegate<ExpirationCode> {

	public PDExpirationCode() {
		TABLE_FIELDS = "EXPIRATIONCODE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into EXPIRATIONCODE (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from EXPIRATIONCODE where EXPIRATIONCODE_ID = ?";
		STORE = "update EXPIRATIONCODE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXPIRATIONCODE_ID = ?";
		REMOVE = "delete from EXPIRATIONCODE where EXPIRATIONCODE_ID = ?";
		TABLENAME = "EXPIRATIONCODE";
	}

	@Override
	public long create(PreparedStatement stmt, ExpirationCode obj, long sysUserID) throws Exception {
		// The ID is assigned before binding and is also returned.
		obj.setID(getTableNextID(Transaction.getConnection(), "EXPIRATIONCODE"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ExpirationCode obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row raises the 1403 error.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExpirationCode obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// An unknown ID raises the same error instead of leaving the object empty.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ExpirationCode obj, int idx) throws SQLException {
		// The four columns are read in TABLE_FIELDS order, and the method returns idx plus 4.
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
