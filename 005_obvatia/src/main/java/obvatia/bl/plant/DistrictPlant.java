/*
 * Ties a code and a description to a plant and an employee. Plain setters and getters store and
 * return these references as given, and both constructors end in the PersistentObject id
 * constructor.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class DistrictPlant extends PersistentObject {

	private Plant plant;
	private String code;
	private String description;
	private Employee employee;

	public DistrictPlant() {
		this(-1);
	}

	public DistrictPlant(long id) {
		super(id);
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public Plant getPlant() {
		return plant;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
