/*
 * Maps a container content bundle to its resource and back. The unique bundle is reduced to its
 * ID, and the creation time and update info are copied.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.ContainerContentBundle;
import obvatia.bl.scan.UniqueBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ContainerContentBundleResource;

import org.springframework.stereotype.Service;

/**
 * Maps ContainerContentBundle objects to and from their client resources.
 */
@Service
public class ContainerContentBundleMapper implements GenericMapper<ContainerContentBundleResource, ContainerContentBundle> {

	@Override
	public void updateResourceFromPO(ContainerContentBundleResource resource, ContainerContentBundle persistentObj) throws ServerArchipelException {
		// -1 marks a missing unique bundle; a bundle with ID 42 gives 42.
		resource.setUniqueBundleID(persistentObj.getUniqueBundle() != null ? persistentObj.getUniqueBundle().getID() : -1L);
		resource.setCreationTimestamp(persistentObj.getCreationTimestamp());
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(ContainerContentBundle persistentObj, ContainerContentBundleResource resource) throws ServerArchipelException {
		// Only an ID above 0 rebuilds a UniqueBundle, and it holds just that ID. -1, 0 or any
		// negative value sets no bundle, so the -1 written above turns back into none.
		persistentObj.setUniqueBundle(resource.getUniqueBundleID() > 0L ? new UniqueBundle(resource.getUniqueBundleID()) : null);
		persistentObj.setCreationTimestamp(resource.getCreationTimestamp());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
