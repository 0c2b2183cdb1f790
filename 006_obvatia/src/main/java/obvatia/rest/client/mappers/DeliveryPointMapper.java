/*
 * Copies a delivery point's code, description, active flag, user ID and timestamp in both
 * directions between DeliveryPoint and DeliveryPointResource. The two methods mirror each other
 * field for field and leave the ID alone.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.DeliveryPointResource;

import org.springframework.stereotype.Service;

/**
 * Maps DeliveryPoint objects to and from their client resources.
 */
@Service
public class DeliveryPointMapper implements GenericMapper<DeliveryPointResource, DeliveryPoint> {

	@Override
	public void updateResourceFromPO(DeliveryPointResource resource, DeliveryPoint persistentObj) throws ServerArchipelException {
		resource.setCode(persistentObj.getCode());
		resource.setDescription(persistentObj.getDescription());
		resource.setActive(persistentObj.isActive());
		// The update info goes along so that the same values come back with a change from the
		// client.
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(DeliveryPoint persistentObj, DeliveryPointResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setActive(resource.isActive());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		// Writes the client's timestamp over the object's, so the object carries the timestamp the
		// client had read.
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
