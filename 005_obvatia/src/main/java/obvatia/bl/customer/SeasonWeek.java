package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SeasonWeek extends PersistentObject {

	public SeasonWeek() {
		this(-1);
	}

	public SeasonWeek(long id) {
		super(id);
	}

	private int weekNumber;

	public int getWeekNumber() {
		return weekNumber;
	}
}
