/*
 * Persists batch colors in BATCHCOLOR through the PersistenceDelegate SQL set in the constructor.
 * It also picks the color for a new batch by cycling through the colors in BATCHCOLORNUMBER order,
 * starting after the color of the latest matching batch.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.BatchColor;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDBatchColor extends PersistenceDelegate<BatchColor> {

	/**
	 * getParams is given the six-column count of TABLE_FIELDS; STORE takes the ID last, which is
	 * the order store binds in.
	 */
	public PDBatchColor() {
		TABLE_FIELDS = "BATCHCOLOR_ID, BATCHCOLORNUMBER, DESCRIPTION, SCREENCOLOR, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into BATCHCOLOR (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from BATCHCOLOR where BATCHCOLOR_ID = ?";
		STORE = "update BATCHCOLOR set BATCHCOLORNUMBER = ?, DESCRIPTION = ?, SCREENCOLOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHCOLOR_ID = ?";
		REMOVE = "delete from BATCHCOLOR where BATCHCOLOR_ID = ?";
		TABLENAME = "BATCHCOLOR";
	}

	@Override
	public long create(PreparedStatement stmt, BatchColor obj, long sysUserID) throws Exception {
		// The new ID is set on the object before it is bound, so the caller sees it.
		obj.setID(getTableNextID(Transaction.getConnection(), "BATCHCOLOR"));
		BillingSql.bind(stmt, obj.getID(), obj.getBatchColorNumber(), obj.getDescription(), obj.getScreenColor(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, BatchColor obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getBatchColorNumber(), obj.getDescription(), obj.getScreenColor(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no color has this ID, which is reported as an SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchColor obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads six columns from idx and returns idx + 6.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, BatchColor obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setBatchColorNumber(rs.getInt(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setScreenColor(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The color after the one of the last batch the criteria select (on BATCH), in color number
	 * order and starting again with the first; the first color when no batch has one.
	 */
	public BatchColor getNextBatchColor(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria filter the BATCH and BATCHCOLOR join inside the subquery, so their columns
		// must fit that join.
		String where = sc == null ? null : getSQLWhere(sc);
		// The latest batch is the one with the highest BATCH_ID; with no such batch, coalesce
		// gives -1 and the lowest number above it is taken. For example, with colors 1, 2 and 3, a
		// last batch color of 2 gives 3, while 3 finds no greater number and the fallback below
		// returns 1.
		String lastNumber = "(select BC.BATCHCOLORNUMBER from BATCH B join BATCHCOLOR BC on BC.BATCHCOLOR_ID = B.BATCHCOLOR_ID"
				+ (where == null ? "" : " where " + where) + " order by B.BATCH_ID desc fetch first 1 rows only)";
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement("select " + TABLE_FIELDS + " from BATCHCOLOR where BATCHCOLORNUMBER > coalesce(" + lastNumber
				+ ", -1) order by BATCHCOLORNUMBER")) {
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					BatchColor color = new BatchColor();
					readDataIntoObject(rs, color, 1);
					return color;
				}
			}
		} catch (Exception e) {
			// If the handler returns, the method goes on to the fallback query.
			ExceptionHandlerServer.handle(e);
		}
		// Wrap-around: the lowest-numbered color.
		return BillingSql.first("select " + TABLE_FIELDS + " from BATCHCOLOR order by BATCHCOLORNUMBER", rs -> {
			BatchColor color = new BatchColor();
			readDataIntoObject(rs, color, 1);
			return color;
		});
	}
}
