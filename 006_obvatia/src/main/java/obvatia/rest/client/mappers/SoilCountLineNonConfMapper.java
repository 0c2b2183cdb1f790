/*
 * Copies a non-conformity line of a soil count (its quantity, reject reason, system user ID and
 * timestamp) between the stored object and the client resource.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.RejectReason;
import obvatia.entities.billing.SoilCountLineNonConf;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SoilCountLineNonConfResource;

import org.springframework.stereotype.Service;

/**
 * Maps SoilCountLineNonConf objects to and from their client resources.
 */
@Service
public class SoilCountLineNonConfMapper implements GenericMapper<SoilCountLineNonConfResource, SoilCountLineNonConf> {

	@Override
	public void updateResourceFromPO(SoilCountLineNonConfResource resource, SoilCountLineNonConf persistentObj) throws ServerArchipelException {
		resource.setQuantity(persistentObj.getQuantity());
		// The reject reason travels as its ID, and as -1 when the line has none.
		resource.setRejectReasonID(persistentObj.getRejectReason() != null ? persistentObj.getRejectReason().getID() : -1L);
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(SoilCountLineNonConf persistentObj, SoilCountLineNonConfResource resource) throws ServerArchipelException {
		persistentObj.setQuantity(resource.getQuantity());
		// Only a positive ID builds a RejectReason that holds just that ID. Any other value,
		// including the -1 sent out, leaves the line without a reason.
		persistentObj.setRejectReason(resource.getRejectReasonID() > 0L ? new RejectReason(resource.getRejectReasonID()) : null);
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
