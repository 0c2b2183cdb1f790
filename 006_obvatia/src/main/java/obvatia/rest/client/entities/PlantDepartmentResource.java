/*
 * Carries a plant department's code and the ID of its plant, which is held as a plain long rather
 * than as a nested resource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.plant.PlantDepartment;

/**
 * Client-side data holder for a PlantDepartment.
 */
public class PlantDepartmentResource extends PersistentResource<PlantDepartment> {

	private String code;
	private long plantID;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}
}
