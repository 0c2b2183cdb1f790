/*
 * Copies a container type's code, description, default tare weight and update info between
 * ContainerType and its resource. On the way to the client, a null description is replaced with
 * the type's text in the current session language.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.ContainerType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ContainerTypeResource;

import org.springframework.stereotype.Service;

/**
 * Maps ContainerType objects to and from their client resources; the description falls back to the text in the session language.
 */
@Service
public class ContainerTypeMapper implements GenericMapper<ContainerTypeResource, ContainerType> {

	@Override
	public void updateResourceFromPO(ContainerTypeResource resource, ContainerType persistentObj) throws ServerArchipelException {
		resource.setCode(persistentObj.getCode());
		resource.setDescription(getDescription(persistentObj));
		resource.setDefaultTareWeight(persistentObj.getDefaultTareWeight());
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	/**
	 * Uses the stored description when it is not null. Only otherwise does it ask the current
	 * session for its language, so that path needs a current session.
	 */
	private static String getDescription(ContainerType persistentObj) {
		return persistentObj.getDescription() != null ? persistentObj.getDescription() : persistentObj.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(ContainerType persistentObj, ContainerTypeResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		// Whatever description the resource holds is set back on the object, including a text that
		// the fallback above filled in.
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setDefaultTareWeight(resource.getDefaultTareWeight());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
