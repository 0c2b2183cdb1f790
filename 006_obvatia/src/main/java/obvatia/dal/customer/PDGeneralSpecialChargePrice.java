/*
 * Maps GeneralSpecialChargePrice objects to rows of the GENERALSPECIALCHARGEPRICE table and back.
 * The constructor fills the inherited SQL strings. create, store and loadInfo bind or read
 * statements prepared from them, while bind and readDataIntoObject share a fixed order of twelve
 * non-key columns: two references, four amounts, then dates and audit data.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralSpecialChargePrice extends PersistenceDelegate<GeneralSpecialChargePrice> {

	/**
	 * TABLE_FIELDS fixes the positions: ID first, then the twelve columns in the order bind writes
	 * and readDataIntoObject reads.
	 */
	public PDGeneralSpecialChargePrice() {
		TABLE_FIELDS = "GENERALSPECIALCHARGEPRICE_ID, GENERALPRICELIST_ID, SPECIALCHARGE_ID, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from GENERALSPECIALCHARGEPRICE where GENERALSPECIALCHARGEPRICE_ID = ?";
		// The placeholder count 13 must track the number of columns in TABLE_FIELDS.
		CREATE = "insert into GENERALSPECIALCHARGEPRICE (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		STORE = "update GENERALSPECIALCHARGEPRICE set GENERALPRICELIST_ID = ?, SPECIALCHARGE_ID = ?, PERCENTAGE = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALSPECIALCHARGEPRICE_ID = ?";
		REMOVE = "delete from GENERALSPECIALCHARGEPRICE where GENERALSPECIALCHARGEPRICE_ID = ?";
		// Reads the audit pair that each write replaces and holds a row lock through for update.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALSPECIALCHARGEPRICE where GENERALSPECIALCHARGEPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralSpecialChargePrice obj, long sysUserID) throws Exception {
		// obj receives its new key before insertion, so the caller can use it afterwards.
		long id = getTableNextID(Transaction.getConnection(), "GENERALSPECIALCHARGEPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind fills placeholders 2 to 13 after the ID at 1.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralSpecialChargePrice obj, long sysUserID) throws Exception {
		// Placeholders 1 to 12 go to the SET list, so the returned 13 is where the ID goes.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A missing row surfaces as an SQLException with vendor code 1403, as in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the twelve non-key columns from idx and returns the next index. A null price list or
	 * special charge is written as NUMERIC SQL NULL.
	 */
	private int bind(PreparedStatement stmt, GeneralSpecialChargePrice obj, long sysUserID, int idx) throws SQLException {
		if (obj.getGeneralPriceList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		}
		if (obj.getSpecialCharge() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSpecialCharge().getID());
		}
		// Percentage, the two amounts and the price are primitive doubles here, bound directly
		// without a null branch.
		stmt.setDouble(idx++, obj.getPercentage());
		stmt.setDouble(idx++, obj.getMinimumAmount());
		stmt.setDouble(idx++, obj.getMaximumAmount());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		// The writer and write time always come from sysUserID and the clock.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralSpecialChargePrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the known ID, so reading starts at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GeneralSpecialChargePrice obj, int idx) throws SQLException {
		// wasNull distinguishes a NULL key from a real ID of 0, since getLong returns 0 for both.
		long generalPriceListID = rs.getLong(idx++);
		obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
		long specialChargeID = rs.getLong(idx++);
		obj.setSpecialCharge(rs.wasNull() ? null : new SpecialCharge(specialChargeID));
		obj.setPercentage(rs.getDouble(idx++));
		obj.setMinimumAmount(rs.getDouble(idx++));
		obj.setMaximumAmount(rs.getDouble(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
