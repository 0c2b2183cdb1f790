/*
 * Holds two counts, packing notes and containers, on a PersistentObject; the two-count constructor
 * takes packing notes first and passes id -1 to the id constructor.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class NumberOfNotesAndContainersDTO extends PersistentObject {

	private int noContainers;
	private int noPackingNotes;

	public NumberOfNotesAndContainersDTO() {
		this(-1);
	}

	public NumberOfNotesAndContainersDTO(long id) {
		super(id);
	}

	public NumberOfNotesAndContainersDTO(int noPackingNotes, int noContainers) {
		this(-1);
		this.noPackingNotes = noPackingNotes;
		this.noContainers = noContainers;
	}

	public int getNoContainers() {
		return noContainers;
	}

	public int getNoPackingNotes() {
		return noPackingNotes;
	}
}
