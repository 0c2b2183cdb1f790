package obvatia.rest.client.entities;

import obvatia.bl.customer.DistributionPoint;

/**
 * Client-side data holder for a DistributionPoint.
 */
public class DistributionPointResource extends PersistentResource<DistributionPoint> {
}
