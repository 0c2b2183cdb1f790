/*
 * Reads and writes customer overrides of uniform assistant settings. The PersistenceDelegate
 * methods bind and read the six MUACUSTOMERSETTINGS columns in TABLE_FIELDS order. The query
 * methods join MUASETTINGS so a setting shows up even when the customer has no row:
 * getMUACustomerSetting then leaves the value null, while getMUASettingsForCustomer falls back to
 * the general value. getSystemUserForMUAWearer reads the customer's SYSTEMUSERNAME value as a
 * system user ID.
 */
package obvatia.dal.garment.mua;

import obvatia.bl.applicationaccess.SystemUserDTO;
import java.util.List;
import obvatia.bl.garment.mua.MUASettings;
import obvatia.bl.garment.mua.MUACustomerSettings;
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
 * The uniform assistant settings a customer overrides (MUACUSTOMERSETTINGS per customer and setting).
 */
@Repository
public class PDMUACustomerSettings extends PersistenceDelegate<MUACustomerSettings> {

	/**
	 * Column order here is the order create binds and readDataIntoObject reads.
	 */
	public PDMUACustomerSettings() {
		TABLE_FIELDS = "MUACUSTOMERSETTINGS_ID, CUSTOMER_ID, MUASETTINGS_ID, SETTINGVALUE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into MUACUSTOMERSETTINGS (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from MUACUSTOMERSETTINGS where MUACUSTOMERSETTINGS_ID = ?";
		STORE = "update MUACUSTOMERSETTINGS set CUSTOMER_ID = ?, MUASETTINGS_ID = ?, SETTINGVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MUACUSTOMERSETTINGS_ID = ?";
		REMOVE = "delete from MUACUSTOMERSETTINGS where MUACUSTOMERSETTINGS_ID = ?";
		TABLENAME = "MUACUSTOMERSETTINGS";
	}

	@Override
	public long create(PreparedStatement stmt, MUACustomerSettings obj, long sysUserID) throws Exception {
		// The ID is set on the object before binding, so the inserted row and the returned ID
		// agree.
		obj.setID(getTableNextID(Transaction.getConnection(), "MUACUSTOMERSETTINGS"));
		BillingSql.bind(stmt, obj.getID(), obj.getCustomerId(), obj.getMuaSettingsId(), obj.getSettingValue(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MUACustomerSettings obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCustomerId(), obj.getMuaSettingsId(), obj.getSettingValue(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row is raised as an SQLException with vendor code 1403, as in the other
		// delegates.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MUACustomerSettings obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, MUACustomerSettings obj, int idx) throws SQLException {
		// Reads six columns from idx and returns idx plus six, so callers can read on past them.
		obj.setID(rs.getLong(idx++));
		obj.setCustomerId(rs.getLong(idx++));
		obj.setMuaSettingsId(rs.getLong(idx++));
		obj.setSettingValue(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Tells whether the customer has its own value for the setting. */
	public boolean existsMUACustomerSettingsForCustomer(long muaSettingsID, long customerID) throws ServerArchipelException {
		// Parameters are setting first, then customer, unlike getMUACustomerSettingID, which takes
		// the customer first.
		return BillingSql.exists("select 1 from MUACUSTOMERSETTINGS where MUASETTINGS_ID = ? and CUSTOMER_ID = ?", muaSettingsID, customerID);
	}

	/** @return the customer's row for the setting, -1 when none */
	public long getMUACustomerSettingID(long customerID, long muaSettingsID) throws ServerArchipelException {
		long id = BillingSql.longValue("select MUACUSTOMERSETTINGS_ID from MUACUSTOMERSETTINGS where CUSTOMER_ID = ? and MUASETTINGS_ID = ?", customerID, muaSettingsID);
		// Any result of 0 or below becomes -1, so callers need to test only for -1.
		return id > 0 ? id : -1;
	}

	/** The setting with the customer's value (null when the customer has none), or null when the setting does not exist. */
	public MUASettings getMUACustomerSetting(long customerID, long muaSettingsID) throws ServerArchipelException {
		// The left outer join keeps the setting when the customer has no row, so a non-null result
		// with a null value means no override. The customer test sits in the join condition
		// because in the where clause it would drop that row.
		return BillingSql.first("select MS.MUASETTINGS_ID, MS.NAME, MCS.SETTINGVALUE from MUASETTINGS MS left outer join MUACUSTOMERSETTINGS MCS"
				+ " on MCS.MUASETTINGS_ID = MS.MUASETTINGS_ID and MCS.CUSTOMER_ID = ? where MS.MUASETTINGS_ID = ?", rs -> {
					MUASettings ms = new MUASettings(rs.getLong(1));
					ms.setName(rs.getString(2));
					ms.setValue(rs.getString(3));
					return ms;
				}, customerID, muaSettingsID);
	}

	/**
	 * @return the system user (name, password, language) the uniform assistant works as for the customer of the
	 *         wearer with the e-mail address (customer setting SYSTEMUSERNAME), or null when there is none
	 */
	public SystemUserDTO getSystemUserForMUAWearer(String wearerEmail) throws ServerArchipelException {
		// SETTINGVALUE of the SYSTEMUSERNAME setting is cast to a number and matched to
		// SYSTEMUSER_ID, so it holds a system user ID, not a name, and must be numeric for the
		// cast. When several wearers share the address, ordering by WEARER_ID and taking the first
		// row picks the lowest wearer ID.
		return BillingSql.first("select SU.SYSTEMUSER_ID, SU.USERNAME, SU.PASSWORD, SU.LANGUAGE_ID from WEARER W"
				+ " join MUACUSTOMERSETTINGS MCS on MCS.CUSTOMER_ID = W.CUSTOMER_ID"
				+ " join MUASETTINGS MS on MS.MUASETTINGS_ID = MCS.MUASETTINGS_ID and MS.NAME = ?"
				+ " join SYSTEMUSER SU on SU.SYSTEMUSER_ID = cast(MCS.SETTINGVALUE as number)"
				+ " where W.EMAILADDRESS = ? order by W.WEARER_ID", rs -> {
					SystemUserDTO user = new SystemUserDTO(rs.getLong(1));
					user.setUserName(rs.getString(2));
					user.setPassword(rs.getString(3));
					user.setLanguageId(rs.getLong(4));
					return user;
				}, PDMUASettings.SYSUSERNAME, wearerEmail);
	}

	/** All uniform assistant settings with the customer's value (the general value when the customer has none), by name. */
	public List<MUASettings> getMUASettingsForCustomer(long customerID) throws ServerArchipelException {
		// coalesce puts the customer's value first and the general VALUE second. For example,
		// general N with a customer Y gives Y, and with no customer row gives N.
		return BillingSql.list("select MS.MUASETTINGS_ID, MS.NAME, coalesce(MCS.SETTINGVALUE, MS.VALUE) from MUASETTINGS MS"
				+ " left outer join MUACUSTOMERSETTINGS MCS on MCS.MUASETTINGS_ID = MS.MUASETTINGS_ID and MCS.CUSTOMER_ID = ? order by MS.NAME", rs -> {
					MUASettings ms = new MUASettings(rs.getLong(1));
					ms.setName(rs.getString(2));
					ms.setValue(rs.getString(3));
					return ms;
				}, customerID);
	}
}
