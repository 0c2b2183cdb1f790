/*
 * Persists phone and fax number masks in PHONEFAXDEFINITION; each row holds an optional country
 * plus a national and an international mask. create draws a new key from getTableNextID. create
 * and store bind columns through bind. loadInfo and getDefaultPhoneFaxDefinition read rows through
 * readDataIntoObject, the latter via readRow for each row of a country.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Country;
import obvatia.bl.customer.PhoneFaxDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPhoneFaxDefinition extends PersistenceDelegate<PhoneFaxDefinition> {

	public PDPhoneFaxDefinition() {
		TABLE_FIELDS = "PHONEFAXDEFINITION_ID, COUNTRY_ID, NATIONALMASK, INTERNATIONALMASK, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from PHONEFAXDEFINITION where PHONEFAXDEFINITION_ID = ?";
		CREATE = "insert into PHONEFAXDEFINITION (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update PHONEFAXDEFINITION set COUNTRY_ID = ?, NATIONALMASK = ?, INTERNATIONALMASK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PHONEFAXDEFINITION_ID = ?";
		REMOVE = "delete from PHONEFAXDEFINITION where PHONEFAXDEFINITION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PHONEFAXDEFINITION where PHONEFAXDEFINITION_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PhoneFaxDefinition obj, long sysUserID) throws Exception {
		// The generated ID is stored on obj before binding, so the caller sees the inserted key.
		long id = getTableNextID(Transaction.getConnection(), "PHONEFAXDEFINITION");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PhoneFaxDefinition obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no definition with that ID exists; this raises an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds country, both masks, user and clock time from idx and returns the next index. store
	 * starts at 1 and puts the ID at the returned 6.
	 */
	private int bind(PreparedStatement stmt, PhoneFaxDefinition obj, long sysUserID, int idx) throws SQLException {
		// A definition without a country is stored with a NULL COUNTRY_ID, not 0.
		if (obj.getCountry() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCountry().getID());
		}
		stmt.setString(idx++, obj.getNationalMask());
		stmt.setString(idx++, obj.getInternationalMask());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PhoneFaxDefinition obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, PhoneFaxDefinition obj, int idx) throws SQLException {
		// wasNull, read right after getLong, restores a NULL country as null instead of a country
		// with ID 0.
		long countryID = rs.getLong(idx++);
		obj.setCountry(rs.wasNull() ? null : new Country(countryID));
		obj.setNationalMask(rs.getString(idx++));
		obj.setInternationalMask(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is PHONEFAXDEFINITION_ID.
	 */
	private PhoneFaxDefinition readRow(ResultSet rs) throws SQLException {
		// Column 1 holds the key, so the object is built from it and the remaining fields are read
		// from column 2.
		PhoneFaxDefinition obj = new PhoneFaxDefinition(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The phone/fax masks defined for the country.
	 */
	public List<PhoneFaxDefinition> getDefaultPhoneFaxDefinition(long countryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PhoneFaxDefinition> result = new ArrayList<>();
		try {
			// A definition with a NULL COUNTRY_ID never satisfies the equality filter. Ordering by
			// ID keeps the list order stable between calls.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from PHONEFAXDEFINITION where COUNTRY_ID = ? order by PHONEFAXDEFINITION_ID ");
			stmt.setLong(1, countryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Empty when the country has no definitions. The list is created before try, so if the
		// handler returns after a failure, rows added before the failure remain.
		return result;
	}
}
