/*
 * Persists gain and lost reasons in GAINLOSTREASON and reads them with a description in the
 * session's language, which comes from a subselect built by getCFsDescriptionSubSelect. The
 * subselect sits before the where clause, so each read binds the language id to parameter 1 and
 * starts the other parameters at 2. The description is the column right after those read by
 * readDataIntoObject. The two flags are stored as "Y" or "N" strings.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.billing.BillingSql;
import obvatia.bl.customer.GainLostReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDGainLostReason extends PersistenceDelegate<GainLostReason> {

	public PDGainLostReason() {
		TABLE_FIELDS = "GAINLOSTREASON_ID, CODE, GAINREASON, LOSTREASON, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + ", " + getCFsDescriptionSubSelect("GAINLOSTREASON.GAINLOSTREASON_ID", "GAINLOSTREASON") + " from GAINLOSTREASON where GAINLOSTREASON_ID = ?";
		CREATE = "insert into GAINLOSTREASON (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update GAINLOSTREASON set CODE = ?, GAINREASON = ?, LOSTREASON = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GAINLOSTREASON_ID = ?";
		REMOVE = "delete from GAINLOSTREASON where GAINLOSTREASON_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GAINLOSTREASON where GAINLOSTREASON_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, GainLostReason obj, long sysUserID) throws Exception {
		// The id fills parameter 1 and bind fills 2 to 6.
		long id = getTableNextID(Transaction.getConnection(), "GAINLOSTREASON");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GainLostReason obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6 for the id in the where clause; when no row
		// is updated, an SQLException with vendor code 1403 is raised.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, GainLostReason obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		// Only true is written as Y. On reading, only exactly "Y" counts as true, so a null or a
		// lowercase value reads as false.
		stmt.setString(idx++, obj.isGainReason() ? "Y" : "N");
		stmt.setString(idx++, obj.isLostReason() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GainLostReason obj) throws Exception {
		// The language goes first because the description subselect in LOAD precedes the id in the
		// where clause.
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// readDataIntoObject starts at column 2 and returns 7 after the five columns CODE to
			// TIMESTAMP, which is where the description column sits.
			obj.setDescription(rs.getString(readDataIntoObject(rs, obj, 2)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GainLostReason obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setGainReason("Y".equals(rs.getString(idx++)));
		obj.setLostReason("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The gain and lost reasons with their description in the session's language, by code. */
	public List<GainLostReason> getAllGainLostReasonCodesForPDA() throws ServerArchipelException {
		// BillingSql.list receives the language id as the statement's only parameter, for the
		// description subselect.
		return BillingSql.list("select " + TABLE_FIELDS + ", " + getCFsDescriptionSubSelect("GAINLOSTREASON.GAINLOSTREASON_ID", "GAINLOSTREASON")
				+ " from GAINLOSTREASON order by CODE", rs -> {
					GainLostReason obj = new GainLostReason(rs.getLong(1));
					obj.setDescription(rs.getString(readDataIntoObject(rs, obj, 2)));
					return obj;
				}, getSession().getCurrentLanguage().getID());
	}

	/** The gain and lost reasons of the criteria (all without criteria) with their description in the session's language, by code. */
	@Override
	public ArrayList<GainLostReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<GainLostReason> list = new ArrayList<>();
		// A null where means there are no criteria, so no where clause is added and only the
		// language parameter is bound.
		String where = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + TABLE_FIELDS + ", " + getCFsDescriptionSubSelect("GAINLOSTREASON.GAINLOSTREASON_ID",
					"GAINLOSTREASON") + " from GAINLOSTREASON" + (where == null ? "" : " where " + where) + " order by CODE");
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			if (where != null) {
				// The criteria values follow the language id, starting at parameter 2.
				doBindVariables(2, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				GainLostReason obj = new GainLostReason(rs.getLong(1));
				obj.setDescription(rs.getString(readDataIntoObject(rs, obj, 2)));
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
