/*
 * Read-only language code and description for the client. The constructor sets the inherited ID,
 * and with no setters the code and description are fixed at creation.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.Language;

/**
 * Client-side data holder for a Language.
 */
public class LanguageResource extends PersistentResource<Language> {

	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public LanguageResource(long id, String code, String description) {
		setId(id);
		this.code = code;
		this.description = description;
	}
}
