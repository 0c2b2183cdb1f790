package obvatia.bl;

import obvatia.bl.customer.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * A business object with descriptions in several languages (DescriptionObject, one per language).
 * A description without a language is the object's own text, e.g. the one chosen for a customer.
 * Where a query reads only the text in one language, it is kept as the plain description.
 */
public abstract class PersistentObjectDesc extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ArrayList<DescriptionObject> allDescriptions;
	private String description;

	protected PersistentObjectDesc() {
		super();
	}

	protected PersistentObjectDesc(long id) {
		super(id);
	}

	public ArrayList<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(Collection<DescriptionObject> descriptions) {
		if (descriptions == null || descriptions instanceof ArrayList) {
			// An ArrayList is kept as passed, so later changes to it show through here. Any other
			// collection is copied.
			this.allDescriptions = (ArrayList<DescriptionObject>) descriptions;
		} else {
			this.allDescriptions = new ArrayList<>(descriptions);
		}
	}

	/**
	 * Sets the descriptions to the one text in the given language.
	 */
	public void setAllDescriptions(Language language, String text) {
		allDescriptions = new ArrayList<>();
		// 'X' leaves the row unchanged when the children are stored.
		allDescriptions.add(new DescriptionObject('X', language, text));
	}

	/**
	 * Adds the description; one already held for the same language is replaced in place.
	 */
	public void addDescription(DescriptionObject description) {
		if (allDescriptions == null) {
			allDescriptions = new ArrayList<>();
		}
		for (int i = 0; i < allDescriptions.size(); i++) {
			DescriptionObject d = allDescriptions.get(i);
			// Languages are matched with Objects.equals. A null description is never matched and
			// is appended.
			if (d != null && description != null && Objects.equals(d.getLanguage(), description.getLanguage())) {
				allDescriptions.set(i, description);
				return;
			}
		}
		allDescriptions.add(description);
	}

	/**
	 * @return the description in the given language (null: the one without a language), or null
	 */
	public DescriptionObject getDescription(Language language) {
		if (allDescriptions == null) {
			return null;
		}
		for (DescriptionObject d : allDescriptions) {
			// A null language matches only the description without a language.
			if (d != null && Objects.equals(d.getLanguage(), language)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * @return the text in the given language, null when there is none
	 */
	public String getStringDescription(Language language) {
		DescriptionObject d = getDescription(language);
		return d == null ? null : d.getDescription();
	}

	/**
	 * Sets the text in the language with the given code (replacing the one held for that code)
	 * and takes it as the plain description too.
	 */
	public void setDescription(String languageCode, String text) {
		this.description = text;
		if (allDescriptions == null) {
			allDescriptions = new ArrayList<>();
		}
		// Matching here is by language code, while addDescription compares the Language objects.
		// Descriptions without a language are kept.
		allDescriptions.removeIf(d -> d != null && d.getLanguage() != null && Objects.equals(d.getLanguage().getCode(), languageCode));
		// The new Language carries only the code.
		Language language = new Language();
		language.setCode(languageCode);
		allDescriptions.add(new DescriptionObject('X', language, text));
	}

	/**
	 * @return the plain description, null when none was read
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the text of the description without a language, or "" when there is none
	 */
	public String getStrDescription() {
		DescriptionObject d = getDescription(null);
		// A description whose text is null counts as none.
		return (d == null || d.getDescription() == null) ? "" : d.getDescription();
	}

	@Override
	public PersistentObject makeCopy() {
		PersistentObjectDesc copy = (PersistentObjectDesc) super.makeCopy();
		if (allDescriptions != null) {
			// The copy gets its own list but shares the DescriptionObjects in it with this object.
			copy.allDescriptions = new ArrayList<>(allDescriptions);
		}
		return copy;
	}
}
