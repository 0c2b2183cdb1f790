/*
 * Stores the values of characteristics shown in dialogs for an entity, one DIALOGFLEXFIELDS row
 * per dialog, characteristic and entity. The base's statements cover the reference columns only.
 * The value goes to STRINGVALUE in a separate update from the after-create and after-store hooks.
 * SELECT_VALUE with readWithValue reads the value back as a FlexObject. Dialog and characteristic
 * references pass through readID and setID, which map between a null reference and a NULL column.
 * loadAll gets an entity's values by dialog code, and loadFlexFieldsForRouteStops calls it once
 * per route stop.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Characteristic;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The values of the flex fields (characteristics) that dialogs show for an entity (a wearer, a route stop...).
 */
@Repository
public class PDDialogFlexFields extends PersistenceDelegate<DialogFlexFields> {

	/**
	 * Has no STRINGVALUE, so objects read through LOAD or loadInfo get no FlexObject.
	 */
	private static final String SELECT = "select DIALOGFLEXFIELDS_ID, DIALOG_ID, CHARACTERISTIC_ID, ENTITY_ID, SYSTEMUSER_ID, TIMESTAMP from DIALOGFLEXFIELDS";

	public PDDialogFlexFields() {
		CREATE = "insert into DIALOGFLEXFIELDS (DIALOGFLEXFIELDS_ID, DIALOG_ID, CHARACTERISTIC_ID, ENTITY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update DIALOGFLEXFIELDS set DIALOG_ID = ?, CHARACTERISTIC_ID = ?, ENTITY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIALOGFLEXFIELDS_ID = ?";
		LOAD = SELECT + " where DIALOGFLEXFIELDS_ID = ?";
		REMOVE = "delete from DIALOGFLEXFIELDS where DIALOGFLEXFIELDS_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DialogFlexFields obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises an SQLException with code 1403, the same one store
				// uses.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, DialogFlexFields obj) throws SQLException {
		int index = 2;
		// readID turns NULL into -1, so a NULL column (and also a stored 0 or negative ID) leaves
		// the reference null. Otherwise the same column, now at index - 1, is read again for the
		// ID.
		obj.setDialog(readID(rs, index++) > 0 ? new Dialogs(rs.getLong(index - 1)) : null);
		obj.setCharacteristic(readID(rs, index++) > 0 ? new Characteristic(rs.getLong(index - 1)) : null);
		obj.setEntityID(rs.getLong(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// wasNull refers to the getLong just before it, which returns 0 for NULL.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Example: a dialog ID of 12 is bound as 12, while -1 (no dialog) or 0 is bound as SQL
		// NULL, which read turns back into a null reference.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(DialogFlexFields obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, DialogFlexFields obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert, and storeValue later uses it to find
		// the row.
		long id = getTableNextID(Transaction.getConnection(), "DIALOGFLEXFIELDS");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DialogFlexFields obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the where placeholder for the ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, DialogFlexFields obj, long sysUserID, int index) throws SQLException {
		// A missing dialog or characteristic passes -1, so setID binds NULL.
		setID(stmt, index++, obj.getDialog() == null ? -1 : obj.getDialog().getID());
		setID(stmt, index++, obj.getCharacteristic() == null ? -1 : obj.getCharacteristic().getID());
		stmt.setLong(index++, obj.getEntityID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected void actionsAfterCreatePO(DialogFlexFields field) throws ServerArchipelException {
		// Writes the value after the insert, once a row with the object's ID exists.
		storeValue(field);
	}

	@Override
	protected void actionsAfterStorePO(DialogFlexFields field) throws ServerArchipelException {
		storeValue(field);
	}

	private void storeValue(DialogFlexFields field) throws ServerArchipelException {
		// A null FlexObject stores NULL in STRINGVALUE.
		SqlRunner.update("update DIALOGFLEXFIELDS set STRINGVALUE = ? where DIALOGFLEXFIELDS_ID = ?",
				field.getFlexObject() == null ? null : field.getFlexObject().getValue(), field.getID());
	}

	/**
	 * Column 7 is STRINGVALUE. The trailing space lets callers append a where or join clause
	 * directly.
	 */
	private static final String SELECT_VALUE = "select F.DIALOGFLEXFIELDS_ID, F.DIALOG_ID, F.CHARACTERISTIC_ID, F.ENTITY_ID, F.SYSTEMUSER_ID, F.TIMESTAMP, "
			+ "F.STRINGVALUE from DIALOGFLEXFIELDS F ";

	private static DialogFlexFields readWithValue(ResultSet rs) throws SQLException {
		// Passes the ID in column 1 to the constructor and reuses read for columns 2 to 6.
		DialogFlexFields field = new DialogFlexFields(rs.getLong(1));
		read(rs, field);
		// Every row gets a FlexObject, even when STRINGVALUE is NULL.
		FlexObject value = new FlexObject();
		value.setValue(rs.getString(7));
		field.setFlexObject(value);
		return field;
	}

	/**
	 * The value of the characteristic for the entity in the dialog, null when there is none.
	 */
	public DialogFlexFields loadDialogFlexField(long entityID, long dialogID, long characteristicID) throws ServerArchipelException {
		// Returns the first matching row. If several rows share the triple, the database decides
		// which one that is.
		return SqlRunner.first(SELECT_VALUE + "where F.ENTITY_ID = ? and F.DIALOG_ID = ? and F.CHARACTERISTIC_ID = ?", PDDialogFlexFields::readWithValue,
				entityID, dialogID, characteristicID);
	}

	public void removeFlexFieldForDialogAndEntity(long entityID, long dialogID, long characteristicID) throws ServerArchipelException {
		// Deletes all rows of the triple, whether there is one or several.
		SqlRunner.update("delete from DIALOGFLEXFIELDS where ENTITY_ID = ? and DIALOG_ID = ? and CHARACTERISTIC_ID = ?", entityID, dialogID,
				characteristicID);
	}

	/**
	 * The flex field values of the entity in the dialog with this code.
	 */
	public List<DialogFlexFields> loadAll(long entityID, String dialogCode) throws ServerArchipelException {
		// The dialog is found by its CODE through the join with DIALOGS, and the rows are ordered
		// by their own ID.
		return SqlRunner.list(SELECT_VALUE + "join DIALOGS D on D.DIALOG_ID = F.DIALOG_ID where F.ENTITY_ID = ? and D.CODE = ? "
				+ "order by F.DIALOGFLEXFIELDS_ID", PDDialogFlexFields::readWithValue, entityID, dialogCode);
	}

	/**
	 * Gives each route stop its flex field values (those of the RouteStop dialog).
	 */
	public void loadFlexFieldsForRouteStops(List<RouteStop> routeStops) throws ServerArchipelException {
		// Runs one query per stop and replaces each stop's flex fields; an empty list runs no
		// query.
		for (RouteStop routeStop : routeStops) {
			routeStop.setAllDialogFlexFields(loadAll(routeStop.getID(), "RouteStop"));
		}
	}

}
