/*
 * Carries a weighing category's code and description to the client. PackingNoteContainerResource
 * refers to a category only by its ID.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.WeighingCategory;

/**
 * Client-side data holder for a WeighingCategory.
 */
public class WeighingCategoryResource extends PersistentResource<WeighingCategory> {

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
