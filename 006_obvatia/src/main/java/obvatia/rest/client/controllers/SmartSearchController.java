package obvatia.rest.client.controllers;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PersistentResource;

import java.util.List;
import java.util.Map;

/**
 * Controller of an entity the client finds through its smart search.
 */
public interface SmartSearchController<R extends PersistentResource<P>, P extends PersistentObject> {

	/**
	 * Searches searchValue in the given attributes, narrowed by filters, and returns page
	 * pageNumber of at most fetchSize resources.
	 */
	List<R> getCollectionForSmartSearch(List<String> attributes, String searchValue, int fetchSize, int pageNumber,
			Map<String, String> filters) throws ServerArchipelException;
}
