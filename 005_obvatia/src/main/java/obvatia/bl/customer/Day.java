package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;
import java.util.ArrayList;
import obvatia.bl.delivery.RouteStop;

public class Day extends PersistentObjectDesc {

	public Day() {
		this(-1);
	}

	public Day(long id) {
		super(id);
	}

	private byte dayNumber;
	private int activeCustomerDeliveryDay;
	private String description;
	private ArrayList<RouteStop> routeStops;

	public byte getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int isActiveCustomerDeliveryDay() {
		return activeCustomerDeliveryDay;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<RouteStop> getRouteStops() {
		return routeStops;
	}

	public void setRouteStops(ArrayList<RouteStop> routeStops) {
		this.routeStops = routeStops;
	}
}
