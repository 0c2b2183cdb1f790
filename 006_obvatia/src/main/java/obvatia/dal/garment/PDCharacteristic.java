/*
 * Maps Characteristic objects to rows of CHARACTERISTIC and back, and loads the predefined string
 * values of one characteristic. The constructor fixes the SQL texts. create, store and loadInfo
 * bind or read columns in the same order as those texts, and readDataIntoObject is the one place a
 * result row becomes an object. loadCharacteristicDetails runs its own query on
 * CHARACTERISTICPREDEFVALUE and sets the result on the characteristic it is given.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Characteristics (flex fields) of a dialog with their type, limits and predefined values (CHARACTERISTICPREDEFVALUE).
 */
@Repository
public class PDCharacteristic extends PersistenceDelegate<Characteristic> {

	public PDCharacteristic() {
		TABLE_FIELDS = "CHARACTERISTIC_ID, ACTIVE, DATATYPE, DECIMALS, LENGTH, MAXVALUE, MINVALUE, CODE, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(10) gives one placeholder for each of the ten columns in TABLE_FIELDS. Adding
		// a column means changing the list, this count and the bind in create together.
		CREATE = "insert into CHARACTERISTIC (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CHARACTERISTIC where CHARACTERISTIC_ID = ?";
		// The key is the last placeholder here, unlike in CREATE, which is why store binds the ID
		// last.
		STORE = "update CHARACTERISTIC set ACTIVE = ?, DATATYPE = ?, DECIMALS = ?, LENGTH = ?, MAXVALUE = ?, MINVALUE = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CHARACTERISTIC_ID = ?";
		REMOVE = "delete from CHARACTERISTIC where CHARACTERISTIC_ID = ?";
		TABLENAME = "CHARACTERISTIC";
	}

	@Override
	public long create(PreparedStatement stmt, Characteristic obj, long sysUserID) throws Exception {
		// The new ID is drawn and set on the object before binding, so the same value goes into
		// the row and back to the caller.
		obj.setID(getTableNextID(Transaction.getConnection(), "CHARACTERISTIC"));
		BillingSql.bind(stmt, obj.getID(), obj.isActive(), obj.getDatatype(), obj.getDecimals(), obj.getLength(), obj.getMaxValue(), obj.getMinValue(), obj.getCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Characteristic obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.isActive(), obj.getDatatype(), obj.getDecimals(), obj.getLength(), obj.getMaxValue(), obj.getMinValue(), obj.getCode(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row, for example because the ID no longer exists, fails with
		// the code 1403 SQLException instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Characteristic obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// LOAD selects TABLE_FIELDS in order, so reading starts at column 1.
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Characteristic obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// Only the string Y makes the flag true; N, any other text and SQL NULL all give false.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setDatatype(rs.getInt(idx++));
		obj.setDecimals(rs.getInt(idx++));
		obj.setLength(rs.getInt(idx++));
		// JDBC getDouble and getInt return 0 for SQL NULL, so a missing limit or length reads as
		// 0.
		obj.setMaxValue(rs.getDouble(idx++));
		obj.setMinValue(rs.getDouble(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread column: started at 1 with ten columns it returns 11, so a caller
		// can read further columns of a wider row.
		return idx;
	}

	/** Loads the predefined values (only the active ones when onlyActive). */
	public void loadCharacteristicDetails(Characteristic characteristic, boolean onlyActive) throws ServerArchipelException {
		// With onlyActive the filter ACTIVE = 'Y' is appended to the query. In both cases the
		// values come back ordered by their own ID and carry only ID and string value.
		characteristic.setCharacteristicsPredefValues(BillingSql.list("select CHARACTERISTICPREDEFVALUE_ID, STRINGVALUE from CHARACTERISTICPREDEFVALUE where CHARACTERISTIC_ID = ?"
				+ (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by CHARACTERISTICPREDEFVALUE_ID", rs -> {
					CharacteristicPredefValue value = new CharacteristicPredefValue(rs.getLong(1));
					value.setStringValue(rs.getString(2));
					return value;
				}, characteristic.getID()));
	}
}
