package obvatia.rest.client.entities;

import obvatia.bl.customer.CustomerDeliveryScheme;

/**
 * Client-side data holder for a CustomerDeliveryScheme.
 */
public class CustomerDeliverySchemeResource extends PersistentResource<CustomerDeliveryScheme> {
}
