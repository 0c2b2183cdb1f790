/*
 * Maps lost-in-plant entries, which are children of a unique item, to and from
 * UNIQUEITEMLOSTINPLANT on top of PDPOChild, which receives the insert, update and delete
 * statements through its constructor. Loading goes through BillingSql helpers with the shared read
 * mapper, so load, loadAll and row parsing all depend on the column order of FIELDS. On writes,
 * the given system user and the current time are stored instead of the user and timestamp held by
 * the entry.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemLostInPlant;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Where an item stands as lost in the plant (UNIQUEITEMLOSTINPLANT, parent UNIQUEITEM_ID); loss
 * status 0 marks the item as lost.
 */
@Repository
public class PDUniqueItemLostInPlant extends PDPOChild<UniqueItemLostInPlant> {

	/**
	 * This order fixes the positions that read uses: ID at 1, loss status at 2, system user at 3
	 * and timestamp at 4.
	 */
	private static final String FIELDS = "UNIQUEITEMLOSTINPLANT_ID, LOSSSTATUS, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemLostInPlant() {
		super("insert into UNIQUEITEMLOSTINPLANT (UNIQUEITEMLOSTINPLANT_ID, UNIQUEITEM_ID, LOSSSTATUS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update UNIQUEITEMLOSTINPLANT set LOSSSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMLOSTINPLANT_ID = ?",
				"delete from UNIQUEITEMLOSTINPLANT where UNIQUEITEMLOSTINPLANT_ID = ?");
		// LOAD and REMOVE_ALL are set after super(...) because they are inherited fields, not
		// constructor arguments.
		LOAD = "select " + FIELDS + " from UNIQUEITEMLOSTINPLANT where UNIQUEITEMLOSTINPLANT_ID = ?";
		REMOVE_ALL = "delete from UNIQUEITEMLOSTINPLANT where UNIQUEITEM_ID = ?";
	}

	@Override
	public void load(UniqueItemLostInPlant po) throws ServerArchipelException {
		// When no row matches, po keeps its current values and nothing is thrown.
		UniqueItemLostInPlant loaded = BillingSql.first(LOAD, this::read, po.getID());
		if (loaded != null) {
			po.setLossStatus(loaded.getLossStatus());
			po.setSystemUserID(loaded.getSystemUserID());
			po.setTimestamp(loaded.getTimestamp());
		}
	}

	@Override
	public ArrayList<UniqueItemLostInPlant> loadAll(long uniqueItemID) throws ServerArchipelException {
		return BillingSql.list("select " + FIELDS + " from UNIQUEITEMLOSTINPLANT where UNIQUEITEM_ID = ? order by UNIQUEITEMLOSTINPLANT_ID", this::read,
				uniqueItemID);
	}

	private UniqueItemLostInPlant read(ResultSet rs) throws SQLException {
		UniqueItemLostInPlant entry = new UniqueItemLostInPlant(rs.getLong(1));
		entry.setLossStatus(rs.getInt(2));
		entry.setSystemUserID(rs.getLong(3));
		entry.setTimestamp(rs.getTimestamp(4));
		return entry;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UniqueItemLostInPlant po, long sysUserID) throws Exception {
		// The new ID comes from the table's ID source on the current transaction's connection. The
		// bind order follows the insert: ID, parent item ID, loss status, user, time.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEMLOSTINPLANT");
		BillingSql.bind(stmt, id, parentID, po.getLossStatus(), sysUserID, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UniqueItemLostInPlant po, long sysUserID) throws Exception {
		// The three set values are bound first and the entry's ID last, for the where clause.
		BillingSql.bind(stmt, po.getLossStatus(), sysUserID, Timestamp.valueOf(LocalDateTime.now()), po.getID());
		// Zero updated rows means the row no longer exists; this is raised as an SQLException with
		// error code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The entry does not know its item; storeAll passes the item ID.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "UniqueItemLostInPlant " + po.getID();
	}
}
