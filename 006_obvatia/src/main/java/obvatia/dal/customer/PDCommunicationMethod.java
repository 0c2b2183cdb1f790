/*
 * Maps CommunicationMethod objects to the COMMUNICATIONMETHOD table; loading also fetches the
 * description in the session's current language through a sub-select added to LOAD, read from the
 * column after the mapped ones.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CommunicationMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDCommunicationMethod extends PersistenceDelegate<CommunicationMethod> {

	public PDCommunicationMethod() {
		TABLE_FIELDS = "COMMUNICATIONMETHOD_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
		// The description sub-select sits in the select list, before the where clause, so its
		// placeholder comes ahead of the ID; that is why loadInfo binds the language first and the
		// ID second.
		LOAD = "select " + TABLE_FIELDS + ", " + getCFsDescriptionSubSelect("COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD") + " from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ?";
		CREATE = "insert into COMMUNICATIONMETHOD (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update COMMUNICATIONMETHOD set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COMMUNICATIONMETHOD_ID = ?";
		REMOVE = "delete from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CommunicationMethod obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "COMMUNICATIONMETHOD");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CommunicationMethod obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CommunicationMethod obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		// Only CODE is stored with the row; create and store write no description.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CommunicationMethod obj) throws Exception {
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// readDataIntoObject reads CODE, SYSTEMUSER_ID and TIMESTAMP from columns 2 to 4 and
			// returns 5, the description column, which is then read at that index.
			obj.setDescription(rs.getString(readDataIntoObject(rs, obj, 2)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CommunicationMethod obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// The description is left to the caller, who reads it at the returned index.
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
