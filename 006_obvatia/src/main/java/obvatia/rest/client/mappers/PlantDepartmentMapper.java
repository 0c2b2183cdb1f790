/*
 * Copies a plant department's code, plant, system user ID and timestamp between the stored object
 * and the client resource, carrying the plant as its ID only.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PlantDepartmentResource;

import org.springframework.stereotype.Service;

/**
 * Maps PlantDepartment objects to and from their client resources.
 */
@Service
public class PlantDepartmentMapper implements GenericMapper<PlantDepartmentResource, PlantDepartment> {

	@Override
	public void updateResourceFromPO(PlantDepartmentResource resource, PlantDepartment persistentObj) throws ServerArchipelException {
		resource.setCode(persistentObj.getCode());
		// A department without a plant is sent with plant ID -1.
		resource.setPlantID(persistentObj.getPlant() != null ? persistentObj.getPlant().getID() : -1L);
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(PlantDepartment persistentObj, PlantDepartmentResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		// Only a positive ID builds a Plant reference that holds just that ID. Zero or -1 clears
		// the plant, so a -1 sent out comes back as no plant.
		persistentObj.setPlant(resource.getPlantID() > 0L ? new Plant(resource.getPlantID()) : null);
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
