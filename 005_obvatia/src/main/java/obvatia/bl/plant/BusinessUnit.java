package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCategory;

public class BusinessUnit extends PersistentObject {

	private Plant plant;
	private String code;
	private String description;
	private ContactCategory contactCategory;

	public BusinessUnit() {
		this(-1);
	}

	public BusinessUnit(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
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

	public ContactCategory getContactCategory() {
		return contactCategory;
	}
}
