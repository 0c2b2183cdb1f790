/*
 * Links a numbered box to a Container and to the PackingNote it belongs to, with a completed flag;
 * PackingNoteBoxQuantity refers to a box to record the delivered quantity of one note line.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteBox extends PersistentObject {

	private int boxNumber;
	private Container container;
	/**
	 * Holds the note object itself, unlike PackingNoteContainer, which refers to its note only by
	 * packingNoteID.
	 */
	private PackingNote packingNote;
	/**
	 * Starts false until setCompleted is called.
	 */
	private boolean completed;

	public PackingNoteBox() {
		this(-1);
	}

	public PackingNoteBox(long id) {
		super(id);
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public Container getContainer() {
		return container;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}
}
