package obvatia.dal.garment.mua;

import obvatia.bl.garment.mua.MUASettings;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Uniform assistant settings with their general value; a customer may override one (MUACUSTOMERSETTINGS).
 */
@Repository
public class PDMUASettings extends PersistenceDelegate<MUASettings> {

	public PDMUASettings() {
		// This column order is the order create binds and readDataIntoObject reads in; change all
		// three together.
		TABLE_FIELDS = "MUASETTINGS_ID, NAME, VALUE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into MUASETTINGS (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from MUASETTINGS where MUASETTINGS_ID = ?";
		STORE = "update MUASETTINGS set NAME = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MUASETTINGS_ID = ?";
		REMOVE = "delete from MUASETTINGS where MUASETTINGS_ID = ?";
		TABLENAME = "MUASETTINGS";
	}

	@Override
	public long create(PreparedStatement stmt, MUASettings obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "MUASETTINGS"));
		BillingSql.bind(stmt, obj.getID(), obj.getName(), obj.getValue(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MUASettings obj, long sysUserID) throws Exception {
		// Values follow the STORE statement, so the ID goes last for the where clause.
		BillingSql.bind(stmt, obj.getName(), obj.getValue(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row raises the same error code loadInfo uses for a missing
		// row.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MUASettings obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, MUASettings obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setName(rs.getString(idx++));
		obj.setValue(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Name of the setting that holds the system user the uniform assistant acts as. */
	public static final String SYSUSERNAME = "SYSTEMUSERNAME";

	/** @return the setting of the uniform assistant's system user, -1 when none */
	public long getSysUserNameMUASettingID() throws ServerArchipelException {
		// Any result that is not positive becomes -1.
		long id = BillingSql.longValue("select MUASETTINGS_ID from MUASETTINGS where NAME = ?", SYSUSERNAME);
		return id > 0 ? id : -1;
	}

	/**
	 * Whether the setting (a tile of the uniform assistant) is on for the customer: the customer's
	 * own value, else the general one, is Y.
	 */
	public boolean isMUASettingEnabledForCustomer(long customerID, String settingName) throws ServerArchipelException {
		// The customer condition is in the join, so the general value still applies when the
		// customer has no row. An unknown setting name yields no value at all.
		String value = BillingSql.stringValue("select coalesce(MCS.SETTINGVALUE, MS.VALUE) from MUASETTINGS MS left outer join MUACUSTOMERSETTINGS MCS"
				+ " on MCS.MUASETTINGS_ID = MS.MUASETTINGS_ID and MCS.CUSTOMER_ID = ? where MS.NAME = ?", customerID, settingName);
		// The comparison ignores case, so "y" also enables the setting. A null value, or any other
		// value, means off.
		return "Y".equalsIgnoreCase(value);
	}
}
