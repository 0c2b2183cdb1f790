package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PurgePlantConfig extends PersistentObject {

	private Plant plant;

	public PurgePlantConfig() {
		this(-1);
	}

	public PurgePlantConfig(long id) {
		super(id);
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}
