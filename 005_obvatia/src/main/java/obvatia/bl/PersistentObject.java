package obvatia.bl;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of all business objects stored in the database. It holds the row ID (-1 for an object not
 * stored yet) and the update info of the row (system user and timestamp of the last change), which
 * the data layer compares for optimistic locking. Two objects are equal when they are of the same
 * class and carry the same ID.
 */
public abstract class PersistentObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private long ID;
	private long systemUserID;
	private Timestamp timestamp;

	/**
	 * ID of the ERP transfer row the object was made from; 0 when it was not made from one.
	 */
	private long transferId;

	/**
	 * Set while the object is held in a transaction cache; not sent to the client.
	 */
	private transient boolean cached;

	/**
	 * Stack frame named in the lock statement's comment; 0 means the data layer's default.
	 */
	private transient int stackTraceIndex;

	/**
	 * Constructor for a new object.
	 */
	protected PersistentObject() {
		// -1 marks an object not stored yet.
		this(-1);
	}

	/**
	 * Constructor for an existing object.
	 */
	protected PersistentObject(long id) {
		this.ID = id;
	}

	/**
	 * Resets the fields of the object to their defaults. Subclasses with fields override it and
	 * call it from their constructors.
	 */
	public void fillDefaultValues() {
		// no fields of its own to reset
	}

	public long getID() {
		return ID;
	}

	public void setID(long id) {
		this.ID = id;
	}

	public long getTransferId() {
		return transferId;
	}

	public void setTransferId(long transferId) {
		this.transferId = transferId;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Takes the system user and timestamp of the row as read from the database, so a later store
	 * passes the optimistic lock check.
	 */
	public void updateSystemUserAndTimestampFromPOUpdateInfo(POUpdateInfo updateInfo) {
		// A null update info leaves the system user and timestamp as they are.
		if (updateInfo == null) {
			return;
		}
		this.systemUserID = updateInfo.getSystemUserID();
		this.timestamp = updateInfo.getTimestamp();
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public int getStackTraceIndex() {
		return stackTraceIndex;
	}

	public void setStackTraceIndex(int stackTraceIndex) {
		this.stackTraceIndex = stackTraceIndex;
	}

	/**
	 * Returns a shallow copy: the copy keeps the ID, the update info and the references of this
	 * object. Subclasses copy their child lists where the copy must not share them.
	 */
	public PersistentObject makeCopy() {
		try {
			PersistentObject copy = (PersistentObject) super.clone();
			// The copy starts uncached and with the default stack frame, because both are
			// transient state of this instance only.
			copy.cached = false;
			copy.stackTraceIndex = 0;
			return copy;
		} catch (CloneNotSupportedException e) {
			// cannot happen, the class is Cloneable
			logger.error("makeCopy failed for " + getClass().getName(), e);
			return null;
		}
	}

	/**
	 * Returns all objects of the first list followed by the objects of the second list whose ID is
	 * not in the first one. A null list counts as empty.
	 */
	public static <T extends PersistentObject> ArrayList<T> union(List<? extends T> list1, List<? extends T> list2) {
		ArrayList<T> result = new ArrayList<>();
		Set<Long> ids = new HashSet<>();
		if (list1 != null) {
			for (T po : list1) {
				// The first list is taken whole, including its nulls and duplicate IDs. Only the
				// second list is filtered.
				result.add(po);
				if (po != null) {
					ids.add(po.getID());
				}
			}
		}
		if (list2 != null) {
			for (T po : list2) {
				// ids.add returns false for an ID already seen, so duplicates within the second
				// list are dropped too. Example: IDs [1,2] and [2,3] give [1,2,3].
				if (po != null && ids.add(po.getID())) {
					result.add(po);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the objects of the first list whose ID is also in the second list. A null list
	 * counts as empty.
	 */
	public static <T extends PersistentObject> ArrayList<T> intersect(List<? extends T> list1, List<? extends T> list2) {
		ArrayList<T> result = new ArrayList<>();
		// If either list is null, the result is an empty list, never null.
		if (list1 == null || list2 == null) {
			return result;
		}
		Set<Long> ids = new HashSet<>();
		for (T po : list2) {
			if (po != null) {
				ids.add(po.getID());
			}
		}
		for (T po : list1) {
			// The order and duplicates of the first list are kept, and nulls are dropped. Example:
			// IDs [1,2,2] and [2] give [2,2].
			if (po != null && ids.contains(po.getID())) {
				result.add(po);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The classes must match exactly, so a subclass object with the same ID is not equal. Two
		// unstored objects of one class (both ID -1) are equal.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return ID == ((PersistentObject) obj).ID;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(ID);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": ID=" + ID;
	}
}
