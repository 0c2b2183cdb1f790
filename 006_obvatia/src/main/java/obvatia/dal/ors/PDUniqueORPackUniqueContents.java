/*
 * Reads, updates and deletes UNIQUEORPACKUNIQUECONTENTS rows; create always throws, so this
 * delegate never inserts. The base class runs the single-row LOAD, STORE and REMOVE strings. Two
 * extra calls are keyed by UNIQUEITEM_ID: one lists the rows a unique item fills, the other
 * deletes all of them. References to pack content lines are held as ContentsLine objects that
 * carry only an ID.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The unique items packed as contents of OR packs (UNIQUEORPACKUNIQUECONTENTS): each row links a
 * content line of a pack (UNIQUEORPACKCONTENTS) to the unique item that fills it.
 */
@Repository
public class PDUniqueORPackUniqueContents extends PersistenceDelegate<UniqueORPackUniqueContents> {

	/**
	 * No CREATE string is set, which matches create below always throwing.
	 */
	public PDUniqueORPackUniqueContents() {
		LOAD = "select UNIQUEORPACKCONTENTS_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKUNIQUECONTENTS_ID = ?";
		STORE = "update UNIQUEORPACKUNIQUECONTENTS set UNIQUEORPACKCONTENTS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKUNIQUECONTENTS_ID = ?";
		REMOVE = "delete from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKUNIQUECONTENTS_ID = ?";
		TABLENAME = "UNIQUEORPACKUNIQUECONTENTS";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPackUniqueContents obj, long sysUserID) throws Exception {
		// Every call to create fails with UnsupportedOperationException.
		throw new UnsupportedOperationException("Unique contents are created together with the unique item that fills them");
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPackUniqueContents obj, long sysUserID) throws Exception {
		// STORE does not include UNIQUEITEM_ID, so a store cannot move a row to another unique
		// item. The key is bound last, after the three set columns.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getUniqueORPackContents()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackUniqueContents obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// LOAD does not select UNIQUEITEM_ID, so loadInfo fills only the content line, the
			// user and the timestamp.
			obj.setUniqueORPackContents(PDRowSupport.ref(rs, 1, ContentsLine::new));
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The pack content rows the unique item fills. */
	public ArrayList<UniqueORPackUniqueContents> getUniqueORPackUniqueContentsForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// Only the row ID and the content line ID are read, so user and timestamp stay unset on
		// the listed objects. Ordering by ID keeps the list order stable between calls.
		return BillingSql.list("select UNIQUEORPACKUNIQUECONTENTS_ID, UNIQUEORPACKCONTENTS_ID from UNIQUEORPACKUNIQUECONTENTS where UNIQUEITEM_ID = ?"
				+ " order by UNIQUEORPACKUNIQUECONTENTS_ID", rs -> {
					UniqueORPackUniqueContents contents = new UniqueORPackUniqueContents(rs.getLong(1));
					contents.setUniqueORPackContents(PDRowSupport.ref(rs, 2, ContentsLine::new));
					return contents;
				}, uniqueItemID);
	}

	/** Removes the unique item from the packs it fills. */
	public void deleteUniqueORPackUniqueContents(long uniqueItemID) throws ServerArchipelException {
		// Deletes all of the item's rows in one statement. A unique item that fills no pack simply
		// matches zero rows.
		BillingSql.update("delete from UNIQUEORPACKUNIQUECONTENTS where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** A content line of a pack (UNIQUEORPACKCONTENTS), known by its ID only. */
	static final class ContentsLine extends PersistentObject {
		private static final long serialVersionUID = 1L;

		ContentsLine(long id) {
			super(id);
		}
	}
}
