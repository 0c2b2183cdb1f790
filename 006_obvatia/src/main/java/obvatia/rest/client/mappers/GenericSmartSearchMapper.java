package obvatia.rest.client.mappers;

import obvatia.bl.PersistentObject;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.rest.client.entities.SmartSearchResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mapper of objects listed by a smart search, where each result group comes from one origin
 * (recent, route, filtered ...).
 */
public interface GenericSmartSearchMapper<R extends PersistentResource<P> & SmartSearchResource, P extends PersistentObject> extends GenericMapper<R, P> {

	/**
	 * The origin type the client shows for a result group, 0 when the origin is not shown.
	 */
	int getTypeFromOrigin(int origin);

	/**
	 * Flattens the result groups, in ascending origin order, into one list of resources.
	 */
	public default List<R> convertPersistenceObjectMapToPersistenceResourceList(Map<Integer, List<P>> persistentObjsByOrigin) {
		List<R> resources = new ArrayList<>();
		// A null map gives an empty, modifiable list rather than null.
		if (persistentObjsByOrigin == null) {
			return resources;
		}
		// The TreeMap copy orders groups by ascending origin: keys 3 and 1 give group 1 first. A
		// null origin key makes the copy throw.
		for (Map.Entry<Integer, List<P>> entry : new TreeMap<>(persistentObjsByOrigin).entrySet()) {
			for (R resource : getResourcesFromPersistentObjects(entry.getValue())) {
				// Null results are skipped and get no type.
				if (resource != null) {
					resource.setType(getTypeFromOrigin(entry.getKey()));
					resources.add(resource);
				}
			}
		}
		return resources;
	}
}
