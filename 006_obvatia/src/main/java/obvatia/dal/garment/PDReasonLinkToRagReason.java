/*
 * Keeps at most one REASONLINKTORAGREASON row per reason code, keyed by the reason code ID, which
 * links that code to a rag reason. createUpdateDelete decides among delete, update and insert, and
 * reaches store or create here through the inherited storeInfo or createInfo; the other methods
 * bind or read the four columns in TABLE_FIELDS order.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ReasonLinkToRagReason;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The rag reason a reason code stands for (one row per REASONCODE_ID).
 */
@Repository
public class PDReasonLinkToRagReason extends PersistenceDelegate<ReasonLinkToRagReason> {

	public PDReasonLinkToRagReason() {
		// REASONCODE_ID is the key, so no ID sequence is used and create binds the owner's ID as
		// it stands.
		TABLE_FIELDS = "REASONCODE_ID, RAGREASON_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into REASONLINKTORAGREASON (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from REASONLINKTORAGREASON where REASONCODE_ID = ?";
		STORE = "update REASONLINKTORAGREASON set RAGREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REASONCODE_ID = ?";
		REMOVE = "delete from REASONLINKTORAGREASON where REASONCODE_ID = ?";
		TABLENAME = "REASONLINKTORAGREASON";
	}

	@Override
	public long create(PreparedStatement stmt, ReasonLinkToRagReason obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), obj.getRagReasonID(), sysUserID, PDRowSupport.now());
		// Inserting twice for the same reason code is left to the database; createUpdateDelete
		// checks for an existing row first.
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ReasonLinkToRagReason obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getRagReasonID(), sysUserID, PDRowSupport.now(), obj.getID());
		// A zero update count means no link for this reason code and is raised as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReasonLinkToRagReason obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is an error rather than an empty object.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ReasonLinkToRagReason obj, int idx) throws SQLException {
		// The ID read back is the reason code's ID, because that is the key column.
		obj.setID(rs.getLong(idx++));
		obj.setRagReasonID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Stores the reason code's link: created, updated, or deleted when there is none (null or -1). */
	public void createUpdateDelete(long reasonCodeID, ReasonLinkToRagReason link) throws ServerArchipelException {
		// The result is only used after the null test, to choose between update and insert.
		boolean exists = BillingSql.exists("select 1 from REASONLINKTORAGREASON where REASONCODE_ID = ?", reasonCodeID);
		// A rag reason ID of 0 or below removes the link, so 0 is treated as none here, unlike the
		// rag reason subtype, where only negatives delete.
		if (link == null || link.getRagReasonID() <= 0) {
			BillingSql.update("delete from REASONLINKTORAGREASON where REASONCODE_ID = ?", reasonCodeID);
			return;
		}
		// The link is keyed by the reason code, so the object's ID is replaced by reasonCodeID
		// before it is written.
		link.setID(reasonCodeID);
		// An existing link is updated and otherwise inserted, which keeps one row per reason code.
		if (exists) {
			storeInfo(link);
		} else {
			createInfo(link);
		}
	}
}
