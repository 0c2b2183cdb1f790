/*
 * Persists REMOTEPERIPHERALAGENTUSE rows as children of a workstation through PDPOChild, whose
 * constructor receives the insert, update and delete SQL. The parent ID (BYWORKSTATION_ID) comes
 * from the caller, not from the object: create binds it from its argument, and getParentID returns
 * -1. Reads join WORKSTATION, so each use carries the code and description of the workstation it
 * uses. The read mapper serves both single loads and lists.
 */
package obvatia.dal.peripheralagent;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.peripheralagent.RemotePeripheralAgentUse;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The workstations whose peripheral agent a workstation uses remotely (REMOTEPERIPHERALAGENTUSE:
 * parent BYWORKSTATION_ID, used FROMWORKSTATION_ID).
 */
@Repository
public class PDRemotePeripheralAgentUse extends PDPOChild<RemotePeripheralAgentUse> {

	/**
	 * The column order fixes the positions read uses: 1 is the use ID, 2 the used workstation ID,
	 * 3 and 4 its code and description, 5 and 6 the user and timestamp. Because this is an inner
	 * join, a use whose FROMWORKSTATION_ID has no WORKSTATION row is not returned.
	 */
	private static final String SELECT = "select RPAU.REMOTEPERIPHERALAGENTUSE_ID, RPAU.FROMWORKSTATION_ID, W.CODE, W.DESCRIPTION, RPAU.SYSTEMUSER_ID, RPAU.TIMESTAMP"
			+ " from REMOTEPERIPHERALAGENTUSE RPAU join WORKSTATION W on W.WORKSTATION_ID = RPAU.FROMWORKSTATION_ID";

	public PDRemotePeripheralAgentUse() {
		super("insert into REMOTEPERIPHERALAGENTUSE (REMOTEPERIPHERALAGENTUSE_ID, BYWORKSTATION_ID, FROMWORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update REMOTEPERIPHERALAGENTUSE set FROMWORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REMOTEPERIPHERALAGENTUSE_ID = ?",
				"delete from REMOTEPERIPHERALAGENTUSE where REMOTEPERIPHERALAGENTUSE_ID = ?");
		// LOAD reuses SELECT, so a single load and a list go through the same mapper.
		LOAD = SELECT + " where RPAU.REMOTEPERIPHERALAGENTUSE_ID = ?";
		// Deletes all uses of one workstation, keyed by the parent ID.
		REMOVE_ALL = "delete from REMOTEPERIPHERALAGENTUSE where BYWORKSTATION_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, RemotePeripheralAgentUse po, long sysUserID) throws Exception {
		// A new ID is drawn on the transaction's connection before the insert and returned to the
		// caller; the object's own ID is not used here.
		long id = getTableNextID(Transaction.getConnection(), "REMOTEPERIPHERALAGENTUSE");
		// Requires a from workstation: if getFromWorkstation() returns null, this line throws
		// NullPointerException.
		BillingSql.bind(stmt, id, parentID, po.getFromWorkstation().getID(), sysUserID, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, RemotePeripheralAgentUse po, long sysUserID) throws Exception {
		// The parent column is not in STORE, so a store cannot move a use to another workstation.
		BillingSql.bind(stmt, po.getFromWorkstation().getID(), sysUserID, Timestamp.valueOf(LocalDateTime.now()), po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(RemotePeripheralAgentUse po) throws ServerArchipelException {
		// Uses the same read mapper as the lists. When first yields null, po is left exactly as it
		// was.
		RemotePeripheralAgentUse loaded = BillingSql.first(LOAD, this::read, po.getID());
		if (loaded != null) {
			// Copies the loaded fields onto the caller's object, so existing references to po see
			// the new values.
			po.setFromWorkstation(loaded.getFromWorkstation());
			po.setSystemUserID(loaded.getSystemUserID());
			po.setTimestamp(loaded.getTimestamp());
		}
	}

	@Override
	public List<RemotePeripheralAgentUse> loadAll(long byWorkstationID) throws ServerArchipelException {
		// Children are loaded through the details query, so they come back sorted by the used
		// workstation's code.
		return getRemotePeripheralAgentUseDetails(byWorkstationID);
	}

	/**
	 * The remote uses of the workstation with code and description of each used workstation.
	 */
	public List<RemotePeripheralAgentUse> getRemotePeripheralAgentUseDetails(long byWorkstationID) throws ServerArchipelException {
		return BillingSql.list(SELECT + " where RPAU.BYWORKSTATION_ID = ? order by W.CODE", this::read, byWorkstationID);
	}

	public void deleteRemotePeripheralAgentUse(long byWorkstationID, long fromWorkstationID) throws ServerArchipelException {
		// Removes the link by its pair of workstation IDs rather than by row ID, so every row with
		// that pair is deleted.
		BillingSql.update("delete from REMOTEPERIPHERALAGENTUSE where BYWORKSTATION_ID = ? and FROMWORKSTATION_ID = ?", byWorkstationID, fromWorkstationID);
	}

	private RemotePeripheralAgentUse read(ResultSet rs) throws SQLException {
		RemotePeripheralAgentUse use = new RemotePeripheralAgentUse(rs.getLong(1));
		// The used workstation is built only from the joined columns (ID, code, description); no
		// further load is done.
		Workstation from = new Workstation(rs.getLong(2));
		from.setCode(rs.getString(3));
		from.setDescription(rs.getString(4));
		use.setFromWorkstation(from);
		use.setSystemUserID(rs.getLong(5));
		use.setTimestamp(rs.getTimestamp(6));
		return use;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The use does not know its own workstation; storeAll passes the workstation ID.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Names the row by its ID in error texts, for example "RemotePeripheralAgentUse 42".
		return "RemotePeripheralAgentUse " + po.getID();
	}
}
