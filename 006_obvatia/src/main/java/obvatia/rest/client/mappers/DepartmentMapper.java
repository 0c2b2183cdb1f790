/*
 * Maps a department and, through the customer mapper, its customer, so one call converts the
 * department together with its customer as a nested resource or object. The number, description,
 * active flag and update info are copied directly.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.Department;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.DepartmentResource;

import org.springframework.stereotype.Service;

/**
 * Maps Department objects to and from their client resources.
 */
@Service
public class DepartmentMapper implements GenericMapper<DepartmentResource, Department> {

	/**
	 * Both methods use this to convert the nested customer.
	 */
	private CustomerMapper customerMapper;

	@Override
	public void updateResourceFromPO(DepartmentResource resource, Department persistentObj) throws ServerArchipelException {
		resource.setNumber(persistentObj.getNumber());
		resource.setDescription(persistentObj.getDescription());
		resource.setActive(persistentObj.isActive());
		// Hands the customer to the customer mapper, so the customer's fields are set there, not
		// here.
		resource.setCustomer(customerMapper.getResourceFromPO(persistentObj.getCustomer()));
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(Department persistentObj, DepartmentResource resource) throws ServerArchipelException {
		persistentObj.setNumber(resource.getNumber());
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setActive(resource.isActive());
		persistentObj.setCustomer(customerMapper.getPOFromResource(resource.getCustomer()));
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
