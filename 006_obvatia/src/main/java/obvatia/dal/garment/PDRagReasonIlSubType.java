/*
 * Keeps at most one RAGREASONILSUBTYPE row per rag reason, keyed by the rag reason's ID, which
 * records the invoice line subtype ID for that reason. createUpdateDelete is the entry point: it
 * decides among delete, update and insert, and then goes through the inherited storeInfo or
 * createInfo, which end in store or create here.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.RagReasonIlSubType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The invoice line subtype a rag reason is charged with (one row per RAGREASON_ID).
 */
@Repository
public class PDRagReasonIlSubType extends PersistenceDelegate<RagReasonIlSubType> {

	public PDRagReasonIlSubType() {
		// RAGREASON_ID is the key, so there is no separate ID sequence; create binds the owner's
		// ID as it stands.
		TABLE_FIELDS = "RAGREASON_ID, INVOICELINESUBTYPE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into RAGREASONILSUBTYPE (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from RAGREASONILSUBTYPE where RAGREASON_ID = ?";
		STORE = "update RAGREASONILSUBTYPE set INVOICELINESUBTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGREASON_ID = ?";
		REMOVE = "delete from RAGREASONILSUBTYPE where RAGREASON_ID = ?";
		TABLENAME = "RAGREASONILSUBTYPE";
	}

	@Override
	public long create(PreparedStatement stmt, RagReasonIlSubType obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), obj.getInvoiceLineSubtypeID(), sysUserID, PDRowSupport.now());
		// A second insert for the same rag reason goes straight to the database;
		// createUpdateDelete avoids this by checking first.
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RagReasonIlSubType obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getInvoiceLineSubtypeID(), sysUserID, PDRowSupport.now(), obj.getID());
		// A zero update count means no row for this rag reason and is raised as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RagReasonIlSubType obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is an error rather than an empty object.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RagReasonIlSubType obj, int idx) throws SQLException {
		// The ID read back is the rag reason's ID, because that is the key column.
		obj.setID(rs.getLong(idx++));
		obj.setInvoiceLineSubtypeID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Stores the rag reason's subtype: created, updated, or deleted when there is none (null or -1). */
	public void createUpdateDelete(long ragReasonID, RagReasonIlSubType subType) throws ServerArchipelException {
		// The check runs before the null test, but its result is only used to choose between
		// update and insert.
		boolean exists = BillingSql.exists("select 1 from RAGREASONILSUBTYPE where RAGREASON_ID = ?", ragReasonID);
		// A subtype ID below 0 removes the row, while 0 is still stored; deleting a row that does
		// not exist affects nothing.
		if (subType == null || subType.getInvoiceLineSubtypeID() < 0) {
			BillingSql.update("delete from RAGREASONILSUBTYPE where RAGREASON_ID = ?", ragReasonID);
			return;
		}
		// The row is keyed by the rag reason, so the object's ID is overwritten with ragReasonID
		// before it is written.
		subType.setID(ragReasonID);
		// An existing row is updated in place and otherwise inserted, which keeps one row per rag
		// reason.
		if (exists) {
			storeInfo(subType);
		} else {
			createInfo(subType);
		}
	}
}
