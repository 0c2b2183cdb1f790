package obvatia.bl.plant;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;

public class Plant extends PersistentObject {

	private String code;
	private String name;
	private Language language;
	private Address address;
	private boolean active;
	private List<PlantDepartment> allPlantDepartments;
	private Country country;

	public Plant() {
		this(-1);
	}

	public Plant(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<PlantDepartment> getAllPlantDepartments() {
		return allPlantDepartments;
	}

	public void setAllPlantDepartments(List<PlantDepartment> allPlantDepartments) {
		this.allPlantDepartments = allPlantDepartments;
	}

	public void setCountry(Country country) {
		this.country = country;
	}
}
