/*
 * Reads and writes one PLANTCREDITCARDEBC row per plant, keyed by PLANT_ID, holding the live and
 * test credentials, the environment, the minimum payment and the surcharge limits. The constructor
 * builds all four SQL strings from FIELDS. Insert and update therefore bind the same 13 values in
 * the same order with PLANT_ID last, which lets create and store share createOrStore. No ID is
 * generated, so the settings object must already carry its plant's ID before create is called.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The eBizCharge (USAePay) settings of a plant, one row per plant: its ID is the plant's ID.
 */
@Repository
public class PDPlantCreditCardEBC extends PersistenceDelegate<PlantCreditCardEBC> {

	/**
	 * Column order here drives the LOAD select, the insert and the update, and it must match the
	 * order of the getters and setters in loadInfo and createOrStore. Adding a column means
	 * changing all three places.
	 */
	private static final String FIELDS = "MESSAGE, SECURITYID, USERID, TESTSECURITYID, TESTUSERID, ENVIRONMENT, PASSWORD, TESTPASSWORD, "
			+ "MINPAYMENTAMOUNT, SURCHARGEPERCENTAGE, MAXSURCHARGEAMOUNT, SYSTEMUSER_ID, TIMESTAMP";

	public PDPlantCreditCardEBC() {
		super();
		TABLENAME = "PLANTCREDITCARDEBC";
		TABLENAME_ID = "PLANT_ID";
		LOAD = "select PLANT_ID, " + FIELDS + " from PLANTCREDITCARDEBC where PLANT_ID = ?";
		// getParams(14) covers the 13 FIELDS columns plus PLANT_ID, which is appended last.
		CREATE = "insert into PLANTCREDITCARDEBC (" + FIELDS + ", PLANT_ID) values (" + getParams(14) + ")";
		// Every comma becomes ' = ?,' and the last column is closed with ' = ?', so 'MESSAGE,
		// SECURITYID' becomes 'MESSAGE = ?, SECURITYID = ?', followed by the PLANT_ID placeholder.
		STORE = "update PLANTCREDITCARDEBC set " + FIELDS.replace(",", " = ?,") + " = ? where PLANT_ID = ?";
		REMOVE = "delete from PLANTCREDITCARDEBC where PLANT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantCreditCardEBC settings) throws SQLException {
		ResultSet rs = null;
		try {
			stmt.setLong(1, settings.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starts at 2 because column 1 is PLANT_ID, which the caller already set as the
			// object's ID.
			int index = 2;
			settings.setMessage(rs.getString(index++));
			settings.setSecurityID(rs.getString(index++));
			settings.setUserID(rs.getString(index++));
			settings.setTestSecurityID(rs.getString(index++));
			settings.setTestUserID(rs.getString(index++));
			settings.setEnvironment(rs.getInt(index++));
			settings.setPassword(rs.getString(index++));
			settings.setTestPassword(rs.getString(index++));
			settings.setMinPaymentAmount(rs.getDouble(index++));
			settings.setSurchargePercentage(rs.getDouble(index++));
			settings.setMaxSurchargeAmount(rs.getDouble(index++));
			settings.setSystemUserID(rs.getLong(index++));
			settings.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Insert and update bind the same values in FIELDS order, then the plant's ID; no ID is generated. */
	private long createOrStore(PreparedStatement stmt, PlantCreditCardEBC settings, long sysUserID, boolean createOperation) throws SQLException {
		int index = 1;
		stmt.setString(index++, settings.getMessage());
		stmt.setString(index++, settings.getSecurityID());
		stmt.setString(index++, settings.getUserID());
		stmt.setString(index++, settings.getTestSecurityID());
		stmt.setString(index++, settings.getTestUserID());
		stmt.setInt(index++, settings.getEnvironment());
		stmt.setString(index++, settings.getPassword());
		stmt.setString(index++, settings.getTestPassword());
		stmt.setDouble(index++, settings.getMinPaymentAmount());
		stmt.setDouble(index++, settings.getSurchargePercentage());
		stmt.setDouble(index++, settings.getMaxSurchargeAmount());
		stmt.setLong(index++, sysUserID);
		// Each write stamps the JVM's current local time, ignoring any timestamp held by the
		// object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// PLANT_ID is placeholder 14 in both the insert and the update, so one binding order
		// serves both.
		stmt.setLong(index, settings.getID());
		// An update that matches no row raises an SQLException with vendor code 1403. An insert's
		// row count is not checked.
		if (stmt.executeUpdate() == 0 && !createOperation) {
			throw new SQLException("", "", 1403);
		}
		return settings.getID();
	}

	@Override
	public long create(PreparedStatement stmt, PlantCreditCardEBC settings, long sysUserID) throws SQLException {
		return createOrStore(stmt, settings, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantCreditCardEBC settings, long sysUserID) throws SQLException {
		createOrStore(stmt, settings, sysUserID, false);
	}
}
