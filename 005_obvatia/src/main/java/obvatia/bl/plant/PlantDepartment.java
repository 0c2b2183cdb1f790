/*
 * A plant department record: the plant it belongs to, its code and description, whether it is the
 * default department, and a one-character flag read and written through methods that override a
 * supertype.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PlantDepartment extends PersistentObject implements IPOChild {

	/**
	 * The constructors never set this, so it holds the char zero value until setDbFlag is called.
	 */
	private char dbFlag;

	private Plant plant;
	private String code;
	private String description;
	private boolean defaultPlantDepartment;

	public PlantDepartment() {
		this(-1);
	}

	public PlantDepartment(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDefaultPlantDepartment() {
		return defaultPlantDepartment;
	}

	public void setDefaultPlantDepartment(boolean defaultPlantDepartment) {
		this.defaultPlantDepartment = defaultPlantDepartment;
	}
}
