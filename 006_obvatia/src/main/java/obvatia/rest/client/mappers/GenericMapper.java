/*
 * Shared mapping contract between persistent objects and REST resources. Implementors supply only
 * the two update methods. The defaults handle null input and reflective construction. They also
 * optionally load the persistent object through its persistence delegate, then hand off to the
 * field-copying update. Bulk variants map collections element by element and turn per-element
 * failures into null entries.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.PersistentObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSStringUtils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface GenericMapper<R extends PersistentResource<P>, P extends PersistentObject> extends IABSInjectable {

	/**
	 * One logger shared by every implementation, used only by the bulk methods.
	 */
	static final Logger logger = LogManager.getLogger();

	public default P getPOFromResource(R resource) throws ServerArchipelException {
		return getPOFromResource(resource, LoadActions.NO_ACTION);
	}

	public default P getPOFromResource(R resource, LoadActions load) throws ServerArchipelException {
		if (resource == null) {
			return null;
		}
		try {
			// The target class comes from the resource and needs a no-argument constructor that
			// reflection can call. Any failure is wrapped below.
			P persistentObj = resource.getGenericClass().getDeclaredConstructor().newInstance();
			persistentObj.setID(resource.getId());
			PersistenceDelegate<P> pd = (PersistenceDelegate<P>) PersistenceDelegate.getPersistenceDelegateByPO(persistentObj.getClass());
			// Loading runs before the update, so values from the resource overwrite the loaded
			// ones. Reversing the order would discard the incoming changes.
			if (load == LoadActions.LOAD) {
				pd.load(persistentObj);
			} else if (load == LoadActions.LOAD_INFO) {
				pd.loadInfo(persistentObj);
			}
			updatePOFromResource(persistentObj, resource);
			return persistentObj;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e + "\n" + ABSStringUtils.getPrintStackTrace(e));
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	public default R getResourceFromPO(P persistentObj) throws ServerArchipelException {
		return getResourceFromPO(persistentObj, LoadActions.NO_ACTION);
	}

	public default R getResourceFromPO(P persistentObj, LoadActions load) throws ServerArchipelException {
		if (persistentObj == null) {
			return null;
		}
		try {
			// The resource class is read from the first generic interface the concrete mapper
			// declares. It works only when the first type argument of that interface is the
			// resource type, as in CustomerMapper's GenericSmartSearchMapper. A mapper declaring
			// no interface of its own fails here and the error is wrapped.
			Class<R> resourceClass = (Class<R>) ((ParameterizedType) getClass().getGenericInterfaces()[0])
					.getActualTypeArguments()[0];
			R resource = resourceClass.getDeclaredConstructor().newInstance();
			resource.setId(persistentObj.getID());
			PersistenceDelegate<P> pd = (PersistenceDelegate<P>) PersistenceDelegate.getPersistenceDelegateByPO(persistentObj.getClass());
			// LOAD and LOAD_INFO reload the caller's own object in place before it is copied into
			// the resource.
			if (load == LoadActions.LOAD) {
				pd.load(persistentObj);
			} else if (load == LoadActions.LOAD_INFO) {
				pd.loadInfo(persistentObj);
			}
			updateResourceFromPO(resource, persistentObj);
			return resource;
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e + "\n" + ABSStringUtils.getPrintStackTrace(e));
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	void updateResourceFromPO(R resource, P persistentObj) throws ServerArchipelException;

	void updatePOFromResource(P persistentObj, R resource) throws ServerArchipelException;

	/**
	 * The result always has one entry per input element, in order. For example, three objects
	 * where the second fails to map give [r1, null, r3]. Null or empty input gives a new empty
	 * list.
	 */
	public default List<R> getResourcesFromPersistentObjects(final Collection<P> persistentObjs, LoadActions action) {
		if (persistentObjs == null || persistentObjs.isEmpty()) {
			return new ArrayList<>();
		}
		return persistentObjs.stream().map(t -> {
			try {
				return getResourceFromPO(t, action);
			} catch (ServerArchipelException e) {
				logger.error(
						"An exception has occured while trying to map from list of persistent objects to persistent resources: {} {}",
						e, ABSStringUtils.getPrintStackTrace(0, -1));
				return null;
			}
		}).collect(Collectors.toList());
	}

	public default List<R> getResourcesFromPersistentObjects(final Collection<P> persistentObjs) {
		return getResourcesFromPersistentObjects(persistentObjs, LoadActions.NO_ACTION);
	}

	/**
	 * The mirror of the method above: failures become null entries instead of stopping the whole
	 * mapping.
	 */
	public default List<P> getPersistentObjectsFromResources(final Collection<R> resources, LoadActions action) {
		if (resources == null || resources.isEmpty()) {
			return new ArrayList<>();
		}
		return resources.stream().map(r -> {
			try {
				return getPOFromResource(r, action);
			} catch (ServerArchipelException e) {
				logger.error(
						"An exception has occured while trying to map from list of persistent resources to persistent objects: {} {}",
						e, ABSStringUtils.getPrintStackTrace(0, -1));
				return null;
			}
		}).collect(Collectors.toList());
	}
}
