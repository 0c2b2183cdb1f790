/*
 * Copies a weighing category's code, description, system user ID and timestamp between the stored
 * object and the client resource.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WeighingCategoryResource;

import org.springframework.stereotype.Service;

/**
 * Maps WeighingCategory objects to and from their client resources; the description falls back to the text in the session language.
 */
@Service
public class WeighingCategoryMapper implements GenericMapper<WeighingCategoryResource, WeighingCategory> {

	@Override
	public void updateResourceFromPO(WeighingCategoryResource resource, WeighingCategory persistentObj) throws ServerArchipelException {
		// Code, description, system user ID and timestamp are the only fields copied, and
		// updatePOFromResource mirrors them one for one.
		resource.setCode(persistentObj.getCode());
		resource.setDescription(getDescription(persistentObj));
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	/**
	 * The current session is consulted only when the stored description is null. Its language then
	 * picks the text, so callers on that path need a current session.
	 */
	private static String getDescription(WeighingCategory persistentObj) {
		return persistentObj.getDescription() != null ? persistentObj.getDescription() : persistentObj.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(WeighingCategory persistentObj, WeighingCategoryResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
