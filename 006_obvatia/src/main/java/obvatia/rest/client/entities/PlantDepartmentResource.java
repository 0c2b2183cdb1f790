package obvatia.rest.client.entities;

import obvatia.bl.plant.PlantDepartment;

/**
 * Client-side data holder for a PlantDepartment.
 */
public class PlantDepartmentResource extends PersistentResource<PlantDepartment> {
}
