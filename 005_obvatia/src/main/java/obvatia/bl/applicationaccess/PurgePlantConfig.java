/*
 * Persistent setting that ties one plant to one purge table together with a number of weeks to
 * keep.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PurgePlantConfig extends PersistentObject {

	private Plant plant;

	/**
	 * An int that is 0 until set; nothing here checks it for negative values.
	 */
	private int numberOfWeeksToKeep;
	private PurgeTable purgeTable;
	public PurgePlantConfig() {
		this(-1);
	}

	public PurgePlantConfig(long id) {
		super(id);
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getNumberOfWeeksToKeep() {
		return numberOfWeeksToKeep;
	}

	public void setNumberOfWeeksToKeep(int numberOfWeeksToKeep) {
		this.numberOfWeeksToKeep = numberOfWeeksToKeep;
	}

	public PurgeTable getPurgeTable() {
		return purgeTable;
	}

	public void setPurgeTable(PurgeTable purgeTable) {
		this.purgeTable = purgeTable;
	}

	public Plant getPlant() {
		return plant;
	}
}
