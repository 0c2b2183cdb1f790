/*
 * Carries a transport article's code and description to and from the client, with the ID and
 * update info from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.TransportArticle;

/**
 * Client-side data holder for a TransportArticle.
 */
public class TransportArticleResource extends PersistentResource<TransportArticle> {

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
