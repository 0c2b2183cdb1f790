package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.List;

/**
 * Operations every manager of the application server offers for any business object.
 */
public interface IGenericManager {

	/**
	 * Loads the object of the given class with the given ID.
	 */
	<T extends PersistentObject> T genericLoad(long id, Class<T> poClass) throws ServerArchipelException;

	/**
	 * Loads all objects of the given class that match the selection criteria.
	 */
	<T extends PersistentObject> List<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException;
}
