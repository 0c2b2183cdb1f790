/*
 * Maps rows of table RESIDENTIALREPAIR to ResidentialRepair objects and back, with the same
 * create, store, load and criteria collection scheme as the other repair delegates. readRow and
 * bindRow follow the column order of COLUMNS, and the CREATE and STORE statements place the key
 * first and last. It also links or unlinks the repairs of one residential item to a client
 * delivery note in a single bulk update.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.ResidentialRepair;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDResidentialRepair extends PersistenceDelegate<ResidentialRepair> {

	/**
	 * The column order shared by CREATE, STORE, LOAD, readRow and bindRow.
	 */
	private static final String COLUMNS = "UNIQUERESIDENTIALITEM_ID, CLIENTDELIVERYNOTE_ID, REPAIRTYPE_ID, REPAIRDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";

	public PDResidentialRepair() {
		// Eight placeholders: the new ID followed by the seven columns of COLUMNS.
		CREATE = "insert into RESIDENTIALREPAIR (RESIDENTIALREPAIR_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		// The set list follows COLUMNS, so bindRow from 1 ends at 8, the index of the key.
		STORE = "update RESIDENTIALREPAIR set UNIQUERESIDENTIALITEM_ID = ?, CLIENTDELIVERYNOTE_ID = ?, REPAIRTYPE_ID = ?, REPAIRDATE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDENTIALREPAIR_ID = ?";
		LOAD = "select " + COLUMNS + " from RESIDENTIALREPAIR where RESIDENTIALREPAIR_ID = ?";
		REMOVE = "delete from RESIDENTIALREPAIR where RESIDENTIALREPAIR_ID = ?";
	}

	@Override
	public ArrayList<ResidentialRepair> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ResidentialRepair> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets an optional criteria clause be joined with " and ".
			String sqlStatement = "select RESIDENTIALREPAIR_ID, " + COLUMNS + " from RESIDENTIALREPAIR where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by RESIDENTIALREPAIR_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResidentialRepair obj = new ResidentialRepair(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "RESIDENTIALREPAIR_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidentialRepair obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises an SQLException with vendor code 1403, as in store.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ResidentialRepair obj, int idx) throws SQLException {
		// Reads the seven values in COLUMNS order; getLong turns an SQL NULL into 0, so an item
		// without a note reads as note ID 0.
		obj.setUniqueResidentialItemID(rs.getLong(idx++));
		obj.setClientDeliveryNoteID(rs.getLong(idx++));
		obj.setRepairType(new RepairType(rs.getLong(idx++)));
		obj.setRepairDate(rs.getTimestamp(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, ResidentialRepair obj, long sysUserID, int idx) throws SQLException {
		// The item and note IDs are bound as plain longs, unlike the repair type, which becomes a
		// typed NULL when absent.
		stmt.setLong(idx++, obj.getUniqueResidentialItemID());
		stmt.setLong(idx++, obj.getClientDeliveryNoteID());
		stmt.setObject(idx++, obj.getRepairType() != null ? (Object) obj.getRepairType().getID() : null, Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getRepairDate());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		// The write time comes from the clock and not from the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ResidentialRepair obj, long sysUserID) throws Exception {
		// The new key is fetched first and fills placeholder 1; the columns follow from 2.
		long id = getTableNextID(Transaction.getConnection(), "RESIDENTIALREPAIR");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidentialRepair obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows means the ID does not exist, reported with the same 1403 code.
			throw new SQLException("", "", 1403);
		}
	}

	public List<ResidentialRepair> getResidentialRepairDetails(SelectionCriteria sc) throws ServerArchipelException {
		// Returns the criteria collection as is, ordered by ID.
		return getCollection(sc);
	}

	/** Links the item's repairs that are not on a client delivery note yet to the note, or unlinks the item's repairs from it. */
	public void linkOrUnlinkResidentialItemRepairs(long uniqueResidentialItemID, long clientDeliveryNoteID, boolean link) throws ServerArchipelException {
		if (link) {
			// Only repairs with no note yet are linked, so a repair already on another note keeps
			// that note.
			BillingSql.update("update RESIDENTIALREPAIR set CLIENTDELIVERYNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ? and CLIENTDELIVERYNOTE_ID is null",
					clientDeliveryNoteID, getSysUserID(), new Timestamp(System.currentTimeMillis()), uniqueResidentialItemID);
		} else {
			// Only repairs on this note are unlinked; those on other notes are left as they are.
			BillingSql.update("update RESIDENTIALREPAIR set CLIENTDELIVERYNOTE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ? and CLIENTDELIVERYNOTE_ID = ?",
					getSysUserID(), new Timestamp(System.currentTimeMillis()), uniqueResidentialItemID, clientDeliveryNoteID);
		}
	}
}
