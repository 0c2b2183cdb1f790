package obvatia.rest.client.entities;

import obvatia.bl.plant.BusinessUnit;

/**
 * Client-side data holder for a BusinessUnit.
 */
public class BusinessUnitResource extends PersistentResource<BusinessUnit> {
}
