package obvatia.dal;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.List;

/**
 * The lists a delegate builds for grids and search fields from selection criteria. For a list a
 * delegate does not build, UnsupportedOperationException is thrown.
 */
public interface IPersistenceCollectionHelper {

	/** The WHERE conditions of the criteria (without WHERE), null for none. */
	String getSQLWhere(SelectionCriteria sc);

	default List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		// The defaults throw rather than return an empty list, so an unsupported list can be told
		// apart from an empty one.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " builds no search field list");
	}

	default List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " builds no dynamic list");
	}

	default List getCollectionForGrid(SelectionCriteria sc) throws ServerArchipelException {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " builds no grid list");
	}
}
