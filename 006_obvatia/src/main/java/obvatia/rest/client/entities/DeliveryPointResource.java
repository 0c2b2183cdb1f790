package obvatia.rest.client.entities;

import obvatia.bl.customer.DeliveryPoint;

/**
 * Client-side data holder for a DeliveryPoint.
 */
public class DeliveryPointResource extends PersistentResource<DeliveryPoint> {
}
