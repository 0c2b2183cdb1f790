package obvatia.rest.client.entities;

import obvatia.bl.customer.Department;

/**
 * Client-side data holder for a Department.
 */
public class DepartmentResource extends PersistentResource<Department> {
}
