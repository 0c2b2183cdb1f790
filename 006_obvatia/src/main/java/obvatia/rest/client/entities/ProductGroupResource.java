/*
 * Carries a product group's code and description to and from the client, with the ID and update
 * info inherited from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.ProductGroup;

/**
 * Client-side data holder for a ProductGroup.
 */
public class ProductGroupResource extends PersistentResource<ProductGroup> {

	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
