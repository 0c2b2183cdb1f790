package obvatia.bl.customer;

import java.util.ArrayList;


public class CustomerDeliverySchemePerWeek extends DeliveryScheme {

	public CustomerDeliverySchemePerWeek() {
		this(-1);
	}

	public CustomerDeliverySchemePerWeek(long id) {
		super(id);
	}

	private ArrayList allDays;
	private Boolean active;

	public ArrayList getAllDays() {
		return allDays;
	}

	public void setAllDays(ArrayList allDays) {
		this.allDays = allDays;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
