/*
 * Carries a workstation's ID, code and description from the constructor, plus a plant department
 * ID that is set only through its setter.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID, code and description of a workstation with its plant department.
 */
public class WorkstationDTO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private long plantDepartmentID;

	/**
	 * Does not take plantDepartmentID, so it stays 0 until setPlantDepartmentID is called.
	 */
	public WorkstationDTO(long id, String code, String description) {
		super(id);
		this.code = code;
		this.description = description;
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

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}
}
