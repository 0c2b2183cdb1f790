/*
 * Persists client categories in CLIENTCATEGORY through the PersistenceDelegate SQL set in the
 * constructor. It draws a new ID on create, and store or load fails with an SQLException when no
 * row has the ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientCategory extends PersistenceDelegate<ClientCategory> {

	/**
	 * getParams is given the five-column count of TABLE_FIELDS; STORE takes the ID last.
	 */
	public PDClientCategory() {
		TABLE_FIELDS = "CLIENTCATEGORY_ID, CATEGORYCODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTCATEGORY (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTCATEGORY where CLIENTCATEGORY_ID = ?";
		STORE = "update CLIENTCATEGORY set CATEGORYCODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTCATEGORY_ID = ?";
		REMOVE = "delete from CLIENTCATEGORY where CLIENTCATEGORY_ID = ?";
		TABLENAME = "CLIENTCATEGORY";
	}

	@Override
	public long create(PreparedStatement stmt, ClientCategory obj, long sysUserID) throws Exception {
		// The ID is set on the object before binding, so the caller sees it after the insert.
		obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTCATEGORY"));
		BillingSql.bind(stmt, obj.getID(), obj.getCategoryCode(), obj.getDescription(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ClientCategory obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCategoryCode(), obj.getDescription(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the ID is unknown.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientCategory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row throws before anything is read.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads five columns from idx and returns idx + 5.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ClientCategory obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCategoryCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
