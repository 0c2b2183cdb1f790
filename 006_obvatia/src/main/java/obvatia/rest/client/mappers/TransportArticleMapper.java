/*
 * Copies a transport article's code, description, system user ID and timestamp between the stored
 * object and the client resource.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.TransportArticle;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.TransportArticleResource;

import org.springframework.stereotype.Service;

/**
 * Maps TransportArticle objects to and from their client resources; the description falls back to the text in the session language.
 */
@Service
public class TransportArticleMapper implements GenericMapper<TransportArticleResource, TransportArticle> {

	@Override
	public void updateResourceFromPO(TransportArticleResource resource, TransportArticle persistentObj) throws ServerArchipelException {
		resource.setCode(persistentObj.getCode());
		resource.setDescription(getDescription(persistentObj));
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	/**
	 * A set description is returned directly. When it is null, the current session's language
	 * selects the text from getStringDescription, so this path needs an active session.
	 */
	private static String getDescription(TransportArticle persistentObj) {
		return persistentObj.getDescription() != null ? persistentObj.getDescription() : persistentObj.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(TransportArticle persistentObj, TransportArticleResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		// Stores the resource's description unchanged, so a session-language text that was read
		// out earlier and sent back is saved as the description.
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
