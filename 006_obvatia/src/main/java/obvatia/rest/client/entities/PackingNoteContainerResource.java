/*
 * Describes one container on a packing note as the client sees it: the container and its type as
 * nested resources, its place in the note, and the weighing data. Unlike the container and its
 * type, the weighing category and the packing note are held only by their IDs.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.PackingNoteContainer;

/**
 * Client-side data holder for a container on a packing note, with its weighing.
 */
public class PackingNoteContainerResource extends PersistentResource<PackingNoteContainer> {

	private ContainerResource container;
	/**
	 * Position of the container within its packing note. It is a short, so values above 32767 do
	 * not fit.
	 */
	private short sequenceNumber;
	private ContainerTypeResource containerType;
	/**
	 * Only the ID of the weighing category travels, not a WeighingCategoryResource.
	 */
	private long weighingCategoryID;
	/**
	 * Gross and tare weights are plain doubles, and nothing here subtracts one from the other or
	 * rounds them.
	 */
	private double grossWeight;
	private double tareWeight;
	/**
	 * Kept beside the weights; the doubles are not rounded to this many decimals here.
	 */
	private int weightDecimals;
	private String weighingSequenceNr;
	/**
	 * A long, unlike the Timestamp inherited for the update info.
	 */
	private long weighingTimestamp;
	private long packingNoteID;

	public ContainerResource getContainer() {
		return container;
	}

	public void setContainer(ContainerResource container) {
		this.container = container;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public ContainerTypeResource getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerTypeResource containerType) {
		this.containerType = containerType;
	}

	public long getWeighingCategoryID() {
		return weighingCategoryID;
	}

	public void setWeighingCategoryID(long weighingCategoryID) {
		this.weighingCategoryID = weighingCategoryID;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public String getWeighingSequenceNr() {
		return weighingSequenceNr;
	}

	public void setWeighingSequenceNr(String weighingSequenceNr) {
		this.weighingSequenceNr = weighingSequenceNr;
	}

	public long getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(long weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}
}
