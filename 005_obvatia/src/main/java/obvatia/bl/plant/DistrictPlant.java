package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class DistrictPlant extends PersistentObject {

	private Plant plant;

	public DistrictPlant() {
		this(-1);
	}

	public DistrictPlant(long id) {
		super(id);
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}
