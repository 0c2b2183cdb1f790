package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;
import java.util.List;

public class CustomerDeliveryScheme extends PersistentObjectDesc {

	public CustomerDeliveryScheme() {
		this(-1);
	}

	public CustomerDeliveryScheme(long id) {
		super(id);
	}

	private Day day;
	private String code;
	private int frequency;
	private int offsetWeek;
	private long customerID;
	private boolean active;
	private List allRoutes;

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getOffsetWeek() {
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek) {
		this.offsetWeek = offsetWeek;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List getAllRoutes() {
		return allRoutes;
	}
}
