/*
 * Persists flag options in the FLAGOPTIONS table, each one tying a flag to a dialog with CONFIRM
 * and REMOVE switches. The delegate methods bind and read columns in TABLE_FIELDS order. The
 * lookups join DIALOGS so that a dialog's options are found by its code rather than its ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.FlagOptions;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * What a dialog does with items that carry a flag: ask for confirmation and/or remove the flag.
 */
@Repository
public class PDFlagOptions extends PersistenceDelegate<FlagOptions> {

	public PDFlagOptions() {
		// This column order is the bind order of create and the read order of readDataIntoObject.
		TABLE_FIELDS = "FLAGOPTIONS_ID, CONFIRM, REMOVE, DIALOG_ID, FLAG_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into FLAGOPTIONS (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from FLAGOPTIONS where FLAGOPTIONS_ID = ?";
		STORE = "update FLAGOPTIONS set CONFIRM = ?, REMOVE = ?, DIALOG_ID = ?, FLAG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAGOPTIONS_ID = ?";
		REMOVE = "delete from FLAGOPTIONS where FLAGOPTIONS_ID = ?";
		TABLENAME = "FLAGOPTIONS";
	}

	@Override
	public long create(PreparedStatement stmt, FlagOptions obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "FLAGOPTIONS"));
		BillingSql.bind(stmt, obj.getID(), obj.isConfirm(), obj.isRemove(), obj.getDialogID(), obj.getFlagID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FlagOptions obj, long sysUserID) throws Exception {
		// The ID is bound last to match the where clause of STORE.
		BillingSql.bind(stmt, obj.isConfirm(), obj.isRemove(), obj.getDialogID(), obj.getFlagID(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the ID is unknown, which is reported as an SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FlagOptions obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, FlagOptions obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// Only "Y" reads as true for CONFIRM and REMOVE; null or any other value gives false.
		obj.setConfirm("Y".equals(rs.getString(idx++)));
		obj.setRemove("Y".equals(rs.getString(idx++)));
		obj.setDialogID(rs.getLong(idx++));
		obj.setFlagID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Shared from and where clause for the dialog lookups; its one placeholder is the dialog code.
	 */
	private static final String OF_DIALOG = " from FLAGOPTIONS FO join DIALOGS D on D.DIALOG_ID = FO.DIALOG_ID where D.CODE = ?";

	/** The flag options of the dialog with the code. */
	public ArrayList<FlagOptions> getFlagsForDialog(String dialogCode) throws ServerArchipelException {
		// Ordering by flag ID returns a dialog's options in a fixed order.
		return BillingSql.list("select " + getTableFields("FO") + OF_DIALOG + " order by FO.FLAG_ID", this::read, dialogCode);
	}

	/** The flag options per dialog code. */
	public HashMap<String, ArrayList<FlagOptions>> getFlagsForMultipleDialogs(List<String> dialogCodes) throws ServerArchipelException {
		HashMap<String, ArrayList<FlagOptions>> result = new HashMap<>();
		// Runs one query per code. A code listed twice is fetched twice, and its map entry is
		// replaced with the same options. A null list throws NullPointerException.
		for (String code : dialogCodes) {
			result.put(code, getFlagsForDialog(code));
		}
		return result;
	}

	private FlagOptions read(ResultSet rs) throws SQLException {
		FlagOptions obj = new FlagOptions();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
