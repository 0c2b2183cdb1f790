/*
 * Gathers what packing a container needs: the container, a bulk packing note, the list of packing
 * notes, a theoretical weight and an employee, all given together to the five-argument
 * constructor. A future packing note, a weight override user ID and an already-packed flag are set
 * afterwards through setters.
 */
package obvatia.dtos.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;

import java.util.List;

public class ContainerPackingDTO extends PersistentObject {

	private PackingNote bulkPackingNote;
	private double containerTheoreticalWeight;
	/**
	 * Set only through the five-argument constructor, as is containerTheoreticalWeight; neither
	 * has a setter.
	 */
	private long employeeID;
	private PackingNote futurePackingNote;
	private PackingNoteContainer packingNoteContainer;
	/**
	 * Stores the caller's list itself, both in the constructor and in setPackingNotes; null stays
	 * null.
	 */
	private List<PackingNote> packingNotes;
	private long weightOverrideSystemUserID;
	private boolean containerAlreadyPacked;

	public ContainerPackingDTO() {
		// Leaves every reference field null and the numbers at 0, with the ID -1.
		this(-1);
	}

	public ContainerPackingDTO(long id) {
		super(id);
	}

	public ContainerPackingDTO(PackingNoteContainer packingNoteContainer, PackingNote bulkPackingNote, List<PackingNote> packingNotes,
			double containerTheoreticalWeight, long employeeID) {
		// this(-1) runs first, so the object has the ID -1 before the five values are stored.
		this(-1);
		this.packingNoteContainer = packingNoteContainer;
		this.bulkPackingNote = bulkPackingNote;
		this.packingNotes = packingNotes;
		this.containerTheoreticalWeight = containerTheoreticalWeight;
		this.employeeID = employeeID;
	}

	public PackingNote getBulkPackingNote() {
		return bulkPackingNote;
	}

	public void setBulkPackingNote(PackingNote bulkPackingNote) {
		this.bulkPackingNote = bulkPackingNote;
	}

	public double getContainerTheoreticalWeight() {
		return containerTheoreticalWeight;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public PackingNote getFuturePackingNote() {
		return futurePackingNote;
	}

	public void setFuturePackingNote(PackingNote futurePackingNote) {
		this.futurePackingNote = futurePackingNote;
	}

	public PackingNoteContainer getPackingNoteContainer() {
		return packingNoteContainer;
	}

	public void setPackingNoteContainer(PackingNoteContainer packingNoteContainer) {
		this.packingNoteContainer = packingNoteContainer;
	}

	public List<PackingNote> getPackingNotes() {
		return packingNotes;
	}

	public void setPackingNotes(List<PackingNote> packingNotes) {
		this.packingNotes = packingNotes;
	}

	public long getWeightOverrideSystemUserID() {
		return weightOverrideSystemUserID;
	}

	public void setWeightOverrideSystemUserID(long weightOverrideSystemUserID) {
		this.weightOverrideSystemUserID = weightOverrideSystemUserID;
	}

	public boolean isContainerAlreadyPacked() {
		return containerAlreadyPacked;
	}

	public void setContainerAlreadyPacked(boolean containerAlreadyPacked) {
		this.containerAlreadyPacked = containerAlreadyPacked;
	}
}
