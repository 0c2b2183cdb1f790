/*
 * Maps a distribution point and, through the department mapper, its department, which in turn maps
 * its customer. Converting one distribution point therefore converts the whole chain of three. The
 * number, description, active flag and update info are copied directly.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.DistributionPoint;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.DistributionPointResource;

import org.springframework.stereotype.Service;

/**
 * Maps DistributionPoint objects to and from their client resources.
 */
@Service
public class DistributionPointMapper implements GenericMapper<DistributionPointResource, DistributionPoint> {

	/**
	 * Converts the nested department in both directions.
	 */
	private DepartmentMapper departmentMapper;

	@Override
	public void updateResourceFromPO(DistributionPointResource resource, DistributionPoint persistentObj) throws ServerArchipelException {
		resource.setDistributionPointNumber(persistentObj.getDistributionPointNumber());
		resource.setDescription(persistentObj.getDescription());
		resource.setActive(persistentObj.isActive());
		// The department mapper fills the department, including its customer through the customer
		// mapper.
		resource.setDepartment(departmentMapper.getResourceFromPO(persistentObj.getDepartment()));
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(DistributionPoint persistentObj, DistributionPointResource resource) throws ServerArchipelException {
		persistentObj.setDistributionPointNumber(resource.getDistributionPointNumber());
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setActive(resource.isActive());
		// The same chain runs back: the department and its customer are rebuilt from the nested
		// resources.
		persistentObj.setDepartment(departmentMapper.getPOFromResource(resource.getDepartment()));
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
