/*
 * Holds a weekly delivery scheme on DeliveryScheme, collecting Day entries and RouteStop lists.
 * Each inherited list is created on the first add.
 */
package obvatia.bl.customer;

import obvatia.bl.delivery.RouteStop;
import java.util.ArrayList;
import java.util.List;


public class CustomerDeliverySchemePerWeek extends DeliveryScheme {

	public CustomerDeliverySchemePerWeek() {
		this(-1);
	}

	public CustomerDeliverySchemePerWeek(long id) {
		super(id);
	}

	public void addDay(Day day) {
		if (getAllDays() == null) {
			setAllDays(new ArrayList<>());
		}
		getAllDays().add(day);
	}

	public void addRoutes(List<RouteStop> routes) {
		// A null list is ignored. An empty list still ensures the route list exists.
		if (routes == null) {
			return;
		}
		if (getAllRoutes() == null) {
			setAllRoutes(new ArrayList<>());
		}
		getAllRoutes().addAll(routes);
	}
}
