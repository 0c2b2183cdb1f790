/*
 * Maps finishing methods to and from their REST resource. The code and the user and timestamp
 * fields are copied directly. The outgoing description falls back to a language-specific text when
 * no plain description is set.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.FinishingMethodResource;

import org.springframework.stereotype.Service;

@Service
public class FinishingMethodMapper implements GenericMapper<FinishingMethodResource, FinishingMethod> {

	@Override
	public void updateResourceFromPO(FinishingMethodResource finishingMethodResource, FinishingMethod finishingMethod) throws ServerArchipelException {
		finishingMethodResource.setCode(finishingMethod.getCode());
		finishingMethodResource.setDescription(getDescription(finishingMethod));
		finishingMethodResource.setSystemUserID(finishingMethod.getSystemUserID());
		finishingMethodResource.setTimestamp(finishingMethod.getTimestamp());
	}

	/**
	 * Uses the stored description when present. Otherwise it uses the text for the current
	 * session's language, so it requires an active server session.
	 */
	private static String getDescription(FinishingMethod finishingMethod) {
		return finishingMethod.getDescription() != null ? finishingMethod.getDescription() : finishingMethod.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(FinishingMethod finishingMethod, FinishingMethodResource finishingMethodResource) throws ServerArchipelException {
		// The code and the audit fields are taken from the resource.
		finishingMethod.setCode(finishingMethodResource.getCode());
		finishingMethod.setDescription(finishingMethod.getDescription());
		finishingMethod.setSystemUserID(finishingMethodResource.getSystemUserID());
		finishingMethod.setTimestamp(finishingMethodResource.getTimestamp());
	}

}
