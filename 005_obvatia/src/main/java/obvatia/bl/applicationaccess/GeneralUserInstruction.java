/*
 * Persistent instruction identified by a code, holding its text in several languages as
 * DescriptionObject entries. getInstruction picks the entry whose Language has the same ID as the
 * one asked for, and it returns null when the list or the language is null.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import java.util.ArrayList;
import obvatia.bl.DescriptionObject;

public class GeneralUserInstruction extends PersistentObject {
	private String code;
	private ArrayList<DescriptionObject> allInstructions;

	public GeneralUserInstruction() {
		this(-1);
	}

	public GeneralUserInstruction(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Returns the list itself rather than a copy, so any change a caller makes shows in this
	 * object.
	 */
	public ArrayList<DescriptionObject> getAllInstructions() {
		return allInstructions;
	}

	public void setAllInstructions(ArrayList<DescriptionObject> allInstructions) {
		this.allInstructions = allInstructions;
	}

	/**
	 * The instruction text in the language, null when there is none.
	 */
	public DescriptionObject getInstruction(Language language) {
		if (allInstructions == null || language == null) {
			return null;
		}
		for (DescriptionObject instruction : allInstructions) {
			// Languages match by ID, not by object identity, and the first match wins. An entry
			// with a null language is skipped, but a null entry in the list would throw a
			// NullPointerException here.
			if (instruction.getLanguage() != null && instruction.getLanguage().getID() == language.getID()) {
				return instruction;
			}
		}
		return null;
	}
}
