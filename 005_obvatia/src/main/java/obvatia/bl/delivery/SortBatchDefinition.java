/*
 * Describes a sort batch template by plant, day, color, batch number and two flags, which
 * SortBatch repeats field for field alongside its own reference to a definition. The class only
 * reads and writes fields, and a new object starts with batchNumber 0, both flags false and all
 * references null.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;

public class SortBatchDefinition extends PersistentObject {

	/**
	 * This is an int here but a long in SortBatch, so a batch number taken from a SortBatch must
	 * fit in an int before it can be stored here.
	 */
	private int batchNumber;
	private Color color;
	private Day day;
	private String description;
	private Plant plant;
	private boolean byPasssorting;
	private boolean sharedBufferRail;

	public SortBatchDefinition() {
		this(-1);
	}

	public SortBatchDefinition(long id) {
		super(id);
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public Color getColor() {
		return color;
	}

	public Day getDay() {
		return day;
	}

	public String getDescription() {
		return description;
	}

	public Plant getPlant() {
		return plant;
	}

	public boolean isByPasssorting() {
		return byPasssorting;
	}

	public boolean isSharedBufferRail() {
		return sharedBufferRail;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setByPasssorting(boolean byPasssorting) {
		this.byPasssorting = byPasssorting;
	}

	public void setSharedBufferRail(boolean sharedBufferRail) {
		this.sharedBufferRail = sharedBufferRail;
	}
}
