package obvatia.dal;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for rows kept as an ordered sequence under a parent ID (stops of a route, dialogs of a
 * menu group). storeAll makes the stored sequence the given list: rows of the list without ID are
 * created, the others updated, in list order, and rows of the parent missing from the list are
 * removed. Subclasses give CREATE, STORE and REMOVE (REMOVE binds the row's own ID) and read the
 * parent's rows with loadAll.
 */
public abstract class PDPOSequence<T extends PersistentObject> extends PersistenceDelegate<T> {

	protected PDPOSequence() {
	}

	/**
	 * CREATE, STORE and REMOVE are inherited fields; the no-argument constructor leaves them for
	 * the subclass to set.
	 */
	protected PDPOSequence(String createSql, String storeSql, String removeSql) {
		this.CREATE = createSql;
		this.STORE = storeSql;
		this.REMOVE = removeSql;
	}

	protected abstract long create(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

	protected abstract void store(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

	protected abstract long getParentID(PersistentObject po);

	protected abstract String getErrorMessage(PersistentObject po);

	/** The rows stored under the parent. */
	public abstract List<T> loadAll(long parentID) throws ServerArchipelException;

	protected void actionsBeforeCreate(T po) throws ServerArchipelException {
	}

	protected void actionsAfterCreate(T po) throws ServerArchipelException {
	}

	protected void actionsBeforeStore(T po) throws ServerArchipelException {
	}

	protected void actionsAfterStore(T po) throws ServerArchipelException {
	}

	protected void actionsBeforeRemove(long parentID, T po) throws ServerArchipelException {
	}

	public void storeAll(long parentID, List<T> objectList) throws ServerArchipelException {
		storeAll(parentID, objectList, false);
	}

	/**
	 * @param onlyInfo store the rows only, without the actionsBefore and actionsAfter hooks
	 */
	public void storeAll(long parentID, List<T> objectList, boolean onlyInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtStore = null;
		PreparedStatement stmtRemove = null;
		T current = null;
		try {
			// IDs of the given list. New rows add an ID of 0 or below, which matches no stored
			// row.
			Set<Long> kept = new HashSet<>();
			for (T po : objectList) {
				kept.add(po.getID());
			}
			// Stored rows missing from the list are removed before any row of the list is created
			// or stored.
			stmtRemove = con.prepareStatement(REMOVE);
			for (T stored : loadAll(parentID)) {
				if (!kept.contains(stored.getID())) {
					// current is the row being handled, so that a failure names it in the error
					// message.
					current = stored;
					if (!onlyInfo) {
						actionsBeforeRemove(parentID, stored);
					}
					remove(stmtRemove, stored);
				}
			}
			stmtCreate = con.prepareStatement(CREATE);
			stmtStore = con.prepareStatement(STORE);
			for (T po : objectList) {
				current = po;
				// An ID of 0 or below means the row is not stored yet. create returns the new ID,
				// which is written back into the object.
				if (po.getID() <= 0) {
					if (!onlyInfo) {
						actionsBeforeCreate(po);
					}
					po.setID(create(stmtCreate, parentID, po, sysUserID));
					if (!onlyInfo) {
						actionsAfterCreate(po);
					}
				} else {
					if (!onlyInfo) {
						actionsBeforeStore(po);
					}
					store(stmtStore, parentID, po, sysUserID);
					if (!onlyInfo) {
						actionsAfterStore(po);
					}
				}
			}
		} catch (Exception e) {
			// The message is empty when the failure comes before any row is handled, e.g. while
			// loading or preparing REMOVE.
			ExceptionHandlerServer.handle(e, current == null ? "" : getErrorMessage(current));
		} finally {
			DbUtils.close(stmtCreate, stmtStore, stmtRemove);
		}
	}

	/** Removes one row of the parent with the prepared REMOVE statement. */
	protected void remove(PreparedStatement stmt, long parentID, T po) throws SQLException {
		// storeAll calls the private two-argument remove, not this method. parentID is not bound;
		// only the row's ID is.
		remove(stmt, po);
	}

	private static void remove(PreparedStatement stmt, PersistentObject po) throws SQLException {
		stmt.setLong(1, po.getID());
		// No row removed means the row was already gone, and that is reported as an error.
		if (stmt.executeUpdate() < 1) {
			// 1403 = no data found
			throw new SQLException("", "", 1403);
		}
	}
}
