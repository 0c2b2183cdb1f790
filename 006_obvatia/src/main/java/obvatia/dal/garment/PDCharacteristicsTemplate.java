/*
 * Maps CharacteristicsTemplate objects to rows of CHARACTERISTICSTEMPLATE and finds a template by
 * its code within one dialog. create, store and loadInfo follow the column order fixed in the
 * constructor. readDataIntoObject fills an object from that order, and the private read wraps it
 * for row-mapping queries.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDCharacteristicsTemplate extends PersistenceDelegate<CharacteristicsTemplate> {

	public PDCharacteristicsTemplate() {
		TABLE_FIELDS = "CHARACTERISTICSTEMPLATE_ID, CODE, DIALOG_ID, SYSTEMUSER_ID, TIMESTAMP";
		// Five placeholders, one for each column of TABLE_FIELDS, bound in the same order by
		// create.
		CREATE = "insert into CHARACTERISTICSTEMPLATE (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CHARACTERISTICSTEMPLATE where CHARACTERISTICSTEMPLATE_ID = ?";
		STORE = "update CHARACTERISTICSTEMPLATE set CODE = ?, DIALOG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CHARACTERISTICSTEMPLATE_ID = ?";
		REMOVE = "delete from CHARACTERISTICSTEMPLATE where CHARACTERISTICSTEMPLATE_ID = ?";
		TABLENAME = "CHARACTERISTICSTEMPLATE";
	}

	@Override
	public long create(PreparedStatement stmt, CharacteristicsTemplate obj, long sysUserID) throws Exception {
		// The ID is drawn before binding and kept on the object, so the caller gets back the key
		// that was inserted.
		obj.setID(getTableNextID(Transaction.getConnection(), "CHARACTERISTICSTEMPLATE"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getDialogID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CharacteristicsTemplate obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getDialogID(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the ID is not in the table, and this raises the code 1403
		// SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CharacteristicsTemplate obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CharacteristicsTemplate obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDialogID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the column after the last one read; from 1 it returns 6.
		return idx;
	}

	/** The template of the dialog with the code, or null. */
	public CharacteristicsTemplate getCharacteristicsTemplateForCodeAndDialog(String code, long dialogID) throws ServerArchipelException {
		// The query has no order by, so if several rows share code and dialog, the database
		// decides which one comes first.
		return BillingSql.first("select " + TABLE_FIELDS + " from CHARACTERISTICSTEMPLATE where CODE = ? and DIALOG_ID = ?", this::read, code, dialogID);
	}

	private CharacteristicsTemplate read(ResultSet rs) throws SQLException {
		// A fresh object per row, filled from column 1 because the query selects TABLE_FIELDS in
		// order.
		CharacteristicsTemplate obj = new CharacteristicsTemplate();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
