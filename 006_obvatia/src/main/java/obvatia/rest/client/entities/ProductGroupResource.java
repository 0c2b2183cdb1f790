package obvatia.rest.client.entities;

import obvatia.bl.product.ProductGroup;

/**
 * Client-side data holder for a ProductGroup.
 */
public class ProductGroupResource extends PersistentResource<ProductGroup> {
}
