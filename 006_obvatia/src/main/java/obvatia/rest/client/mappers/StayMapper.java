/*
 * Copies a stay's number, code, description, system user ID and timestamp between the stored
 * object and the client resource, with the same fields in both directions.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.Stay;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.StayResource;

import org.springframework.stereotype.Service;

/**
 * Maps Stay objects to and from their client resources; the description falls back to the text in the session language.
 */
@Service
public class StayMapper implements GenericMapper<StayResource, Stay> {

	@Override
	public void updateResourceFromPO(StayResource resource, Stay persistentObj) throws ServerArchipelException {
		resource.setStayNr(persistentObj.getStayNr());
		resource.setCode(persistentObj.getCode());
		resource.setDescription(getDescription(persistentObj));
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	/**
	 * Falls back to the session-language text only when the stored description is null. An empty
	 * string is kept as it is.
	 */
	private static String getDescription(Stay persistentObj) {
		return persistentObj.getDescription() != null ? persistentObj.getDescription() : persistentObj.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(Stay persistentObj, StayResource resource) throws ServerArchipelException {
		persistentObj.setStayNr(resource.getStayNr());
		persistentObj.setCode(resource.getCode());
		// Writes the resource's description straight into the stored field, so a fallback text
		// sent to the client comes back as a stored description.
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
