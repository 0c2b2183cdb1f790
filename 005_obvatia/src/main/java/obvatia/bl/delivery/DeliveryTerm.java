/*
 * Describes a delivery term by a code, by per-language descriptions kept by PersistentObjectDesc,
 * and by a separate user-language description string.
 */
package obvatia.bl.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;

public class DeliveryTerm extends PersistentObjectDesc {

	private String code;
	private String descriptionUserLang;

	public DeliveryTerm() {
		this(-1);
	}

	public DeliveryTerm(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Sets the description in the given language, replacing the one held for it.
	 */
	public void setDescription(Language language, String description) {
		// The found DescriptionObject is updated in place, so repeated calls for one language do
		// not add entries. Only when none exists is a new one added, with the blank character as
		// its first argument.
		DescriptionObject current = getDescription(language);
		if (current != null) {
			current.setDescription(description);
		} else {
			addDescription(new DescriptionObject(' ', language, description));
		}
	}

	public String getCode() {
		return code;
	}

	public void setDescriptionUserLang(String descriptionUserLang) {
		this.descriptionUserLang = descriptionUserLang;
	}
}
