package obvatia.rest.client.entities;

import obvatia.bl.product.WeighingCategory;

/**
 * Client-side data holder for a WeighingCategory.
 */
public class WeighingCategoryResource extends PersistentResource<WeighingCategory> {
}
