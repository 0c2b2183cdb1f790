/*
 * Copies a status's code, description, status type, system user ID and timestamp between the
 * stored object and the client resource, with the same fields in both directions.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.Status;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.StatusResource;

import org.springframework.stereotype.Service;

/**
 * Maps Status objects to and from their client resources; the description falls back to the text in the session language.
 */
@Service
public class StatusMapper implements GenericMapper<StatusResource, Status> {

	@Override
	public void updateResourceFromPO(StatusResource resource, Status persistentObj) throws ServerArchipelException {
		resource.setCode(persistentObj.getCode());
		resource.setDescription(getDescription(persistentObj));
		resource.setStatusType(persistentObj.getStatusType());
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	/**
	 * A non-null stored description is returned as is. Otherwise the text is asked for in the
	 * language of the current session, which must then exist.
	 */
	private static String getDescription(Status persistentObj) {
		return persistentObj.getDescription() != null ? persistentObj.getDescription() : persistentObj.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(Status persistentObj, StatusResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		// The resource's description is stored as the object's own description, even when it is a
		// language fallback that getDescription filled in.
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setStatusType(resource.getStatusType());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
