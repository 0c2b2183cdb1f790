package obvatia.rest.client.entities;

import obvatia.bl.product.FinishingMethod;

/**
 * Client-side data holder for a FinishingMethod.
 */
public class FinishingMethodResource extends PersistentResource<FinishingMethod> {
}
