/*
 * Maps finishing codes to the FINISHINGCODE table for the generic PersistenceDelegate, which the
 * constructor supplies with the SQL texts it runs. create and store bind the object's fields to
 * those statements, loadInfo runs LOAD for one ID, and readDataIntoObject turns a row, read in
 * TABLE_FIELDS order, back into the object.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.FinishingCode;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDFinishingCode extends PersistenceDelegate<FinishingCode> {

	public PDFinishingCode() {
		// The order of these columns is the binding order of create and the reading order of
		// readDataIntoObject, so all three must change together.
		TABLE_FIELDS = "FINISHINGCODE_ID, ACTIVE, FINISHINGCODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into FINISHINGCODE (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from FINISHINGCODE where FINISHINGCODE_ID = ?";
		STORE = "update FINISHINGCODE set ACTIVE = ?, FINISHINGCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINISHINGCODE_ID = ?";
		REMOVE = "delete from FINISHINGCODE where FINISHINGCODE_ID = ?";
		TABLENAME = "FINISHINGCODE";
	}

	@Override
	public long create(PreparedStatement stmt, FinishingCode obj, long sysUserID) throws Exception {
		// The ID is drawn from the table's counter before binding, so obj carries its new ID as
		// soon as the insert runs.
		obj.setID(getTableNextID(Transaction.getConnection(), "FINISHINGCODE"));
		BillingSql.bind(stmt, obj.getID(), obj.isActive(), obj.getCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FinishingCode obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.isActive(), obj.getCode(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the ID does not exist, and the SQLException makes that visible
		// instead of a silent no-op.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FinishingCode obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, FinishingCode obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// ACTIVE holds "Y" for true; any other value, null included, reads as false.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
