package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * Reads and writes one binary column of a row: the load select returns the column of the row
 * (by its ID, and a slot number when the statements have a second parameter), the store update
 * sets it (value first, then ID and slot).
 */
public class BlobPDHelper {

	private final String loadSql;
	private final String storeSql;

	public BlobPDHelper(String loadSql, String storeSql) {
		this.loadSql = loadSql;
		this.storeSql = storeSql;
	}

	/**
	 * @return the stored bytes, null when the row or the value is missing
	 */
	public byte[] loadInfo(long id, int slot) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Runs on the thread's transaction connection; only the statement and result set are
			// closed here.
			stmt = Transaction.getConnection().prepareStatement(loadSql);
			stmt.setLong(1, id);
			// With a single parameter the slot is ignored, so one helper serves both plain and
			// slotted columns.
			if (stmt.getParameterMetaData().getParameterCount() > 1) {
				stmt.setInt(2, slot);
			}
			rs = stmt.executeQuery();
			return rs.next() ? rs.getBytes(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public byte[] loadInfo(long id) throws ServerArchipelException {
		// Slot 0 is bound only when the statement has a slot parameter.
		return loadInfo(id, 0);
	}

	public void storeBlob(long id, byte[] value, int slot) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(storeSql);
			// A null value clears the column instead of skipping the update.
			if (value == null) {
				stmt.setNull(1, Types.BLOB);
			} else {
				stmt.setBytes(1, value);
			}
			stmt.setLong(2, id);
			if (stmt.getParameterMetaData().getParameterCount() > 2) {
				stmt.setInt(3, slot);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void storeBlob(long id, byte[] value) throws ServerArchipelException {
		storeBlob(id, value, 0);
	}
}
