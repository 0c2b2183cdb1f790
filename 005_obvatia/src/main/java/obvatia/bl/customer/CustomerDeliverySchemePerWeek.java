package obvatia.bl.customer;

import java.util.List;
import obvatia.bl.delivery.RouteStop;
import java.util.ArrayList;


public class CustomerDeliverySchemePerWeek extends DeliveryScheme {

	public CustomerDeliverySchemePerWeek() {
		this(-1);
	}

	public CustomerDeliverySchemePerWeek(long id) {
		super(id);
	}

	private List<Day> allDays;
	private Boolean active;

	public List<Day> getAllDays() {
		return allDays;
	}

	public void setAllDays(List<Day> allDays) {
		this.allDays = allDays;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void addDay(Day day) {
		if (allDays == null) {
			allDays = new ArrayList<>();
		}
		allDays.add(day);
	}

	public void addRoutes(List<RouteStop> routes) {
		if (routes == null) {
			return;
		}
		if (getAllRoutes() == null) {
			setAllRoutes(new ArrayList<>());
		}
		getAllRoutes().addAll(routes);
	}
}
