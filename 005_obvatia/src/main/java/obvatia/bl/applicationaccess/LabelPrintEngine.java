/*
 * Holds one label print engine's settings as a persistent record: a code, a description, a spark
 * flag and the plant it belongs to. Each accessor stores or returns its value unchanged.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class LabelPrintEngine extends PersistentObject {
	private String code;
	private String description;
	private boolean spark;
	private Plant plant;

	/**
	 * Without an id the record is built through the id constructor with -1.
	 */
	public LabelPrintEngine() {
		this(-1);
	}

	public LabelPrintEngine(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isSpark() {
		return spark;
	}

	public void setSpark(boolean spark) {
		this.spark = spark;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}
