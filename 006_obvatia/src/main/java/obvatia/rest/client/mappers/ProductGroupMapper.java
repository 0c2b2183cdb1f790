/*
 * Copies a product group's code, description, system user ID and timestamp between the stored
 * object and the client resource.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ProductGroupResource;

import org.springframework.stereotype.Service;

/**
 * Maps ProductGroup objects to and from their client resources; the description falls back to the text in the session language.
 */
@Service
public class ProductGroupMapper implements GenericMapper<ProductGroupResource, ProductGroup> {

	@Override
	public void updateResourceFromPO(ProductGroupResource resource, ProductGroup persistentObj) throws ServerArchipelException {
		resource.setCode(persistentObj.getCode());
		resource.setDescription(getDescription(persistentObj));
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	/**
	 * The stored description wins. Only when it is null is the current session looked up and its
	 * language used to get the text, so a null description needs a current session.
	 */
	private static String getDescription(ProductGroup persistentObj) {
		return persistentObj.getDescription() != null ? persistentObj.getDescription() : persistentObj.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(ProductGroup persistentObj, ProductGroupResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		// The resource's description is written back as the stored description, and it may be the
		// session-language text filled in on the way out.
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
