package obvatia.bl;

import obvatia.bl.customer.Language;

import java.util.ArrayList;

/**
 * The description of an object in one language, stored as a child row of a *_DESC table. Tables
 * with more than one text column keep the extra texts in the description list (position 0 is the
 * description itself). A description without a language is the object's own text, for example a
 * customer specific description.
 */
public class DescriptionObject extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private Language language;
	private String description;
	private ArrayList<String> descriptionList;

	public DescriptionObject() {
		super();
		// fillDefaultValues sets dbFlag to 'I', so a new description is inserted when the children
		// are stored.
		fillDefaultValues();
	}

	/**
	 * @param dbFlag what the data layer does with the row ('I', 'U', 'D', or 'X' for nothing)
	 * @param language language of the text, null for the object's own text
	 * @param description the text
	 */
	public DescriptionObject(char dbFlag, Language language, String description) {
		super();
		// Defaults are filled first and then overwritten by the arguments, so the description list
		// always starts null here.
		fillDefaultValues();
		this.dbFlag = dbFlag;
		this.language = language;
		this.description = description;
	}

	@Override
	public void fillDefaultValues() {
		dbFlag = 'I';
		language = null;
		description = null;
		descriptionList = null;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<String> getDescriptionList() {
		return descriptionList;
	}

	public void setDescriptionList(ArrayList<String> descriptionList) {
		this.descriptionList = descriptionList;
	}

	/**
	 * Sets the text at the given position of the description list, growing the list with nulls
	 * up to that position.
	 */
	public void setDescriptionListAtPos(String text, int pos) {
		// The list is created on first use. Example: pos 2 on a null list gives [null, null,
		// text].
		if (descriptionList == null) {
			descriptionList = new ArrayList<>();
		}
		// A negative pos skips the loop, and set then throws IndexOutOfBoundsException.
		while (descriptionList.size() <= pos) {
			descriptionList.add(null);
		}
		descriptionList.set(pos, text);
	}

	@Override
	public String toString() {
		// Only the language ID is printed, and "null" for the object's own text.
		return "DescriptionObject: dbFlag=" + dbFlag
				+ ",language=" + (language == null ? "null" : String.valueOf(language.getID()))
				+ ",description=" + description;
	}
}
