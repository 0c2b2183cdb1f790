package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.Date;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;

public class HiveLog implements Serializable {

	private Route route;
	private Plant plant;
	private Date loggedDate;

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setLoggedDate(Date loggedDate) {
		this.loggedDate = loggedDate;
	}
}
