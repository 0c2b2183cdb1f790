/*
 * Carries consignment note generation data: packing notes awaiting approval grouped under string
 * keys, a note level, and a list of generated note numbers.
 */
package obvatia.dtos.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConsignmentNoteGenerationInfo extends PersistentObject {

	/**
	 * Has no initializer and no setter in this class, so its getter returns null unless it is
	 * filled from elsewhere.
	 */
	private Map<String, List<PackingNote>> consignmentNoteGenerationNotesToBeApproved;
	private int consignmentNoteLevel;
	/**
	 * A raw List created empty; callers add to it through the getter, and the types of its
	 * elements are not checked at compile time.
	 */
	private List generatedConsignmentNoteNumberList = new ArrayList<>();

	public ConsignmentNoteGenerationInfo() {
		this(-1);
	}

	public ConsignmentNoteGenerationInfo(long id) {
		super(id);
	}

	public Map<String, List<PackingNote>> getConsignmentNoteGenerationNotesToBeApproved() {
		return consignmentNoteGenerationNotesToBeApproved;
	}

	public int getConsignmentNoteLevel() {
		return consignmentNoteLevel;
	}

	public void setConsignmentNoteLevel(int consignmentNoteLevel) {
		this.consignmentNoteLevel = consignmentNoteLevel;
	}

	public List getGeneratedConsignmentNoteNumberList() {
		return generatedConsignmentNoteNumberList;
	}
}
