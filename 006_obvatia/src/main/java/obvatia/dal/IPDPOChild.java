package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * The delegate of child rows kept under a parent ID (PDPOChild).
 */
public interface IPDPOChild<T extends PersistentObject & IPOChild> extends IPersistenceDelegate<T> {

	/**
	 * The children of the parent; a delegate that reads none throws UnsupportedOperationException.
	 */
	default List<T> loadAll(long parentID) throws ServerArchipelException {
		// The message names the concrete delegate class, so the delegate lacking this shows in the
		// log.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " reads no children by parent");
	}

	void storeAll(long parentID, List<T> objectList) throws ServerArchipelException;

	void storeAll(long parentID, List<T> objectList, boolean onlyInfo) throws ServerArchipelException;

	void remove(T po) throws ServerArchipelException;

	void removeAll(long parentID) throws ServerArchipelException;

	void removeAll(long parentID, boolean throwNoDataFound) throws ServerArchipelException;
}
