/*
 * Copies a business unit's code, description, user ID and timestamp between BusinessUnit and
 * BusinessUnitResource, with one method for each direction. Neither method touches the ID.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.BusinessUnitResource;

import org.springframework.stereotype.Service;

/**
 * Maps BusinessUnit objects to and from their client resources.
 */
@Service
public class BusinessUnitMapper implements GenericMapper<BusinessUnitResource, BusinessUnit> {

	@Override
	public void updateResourceFromPO(BusinessUnitResource resource, BusinessUnit persistentObj) throws ServerArchipelException {
		resource.setCode(persistentObj.getCode());
		resource.setDescription(persistentObj.getDescription());
		// The user ID and timestamp travel both ways, so the update info the client received comes
		// back with its change.
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(BusinessUnit persistentObj, BusinessUnitResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
