/*
 * A single week number that belongs to a season through seasonID; Season.containsWeek matches a
 * week against getWeekNumber of each such entry.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SeasonWeek extends PersistentObject {

	private long seasonID;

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

	public void setWeekNumber(int weekNumber) {
		this.weekNumber = weekNumber;
	}

	public long getSeasonID() {
		return seasonID;
	}

	public void setSeasonID(long seasonID) {
		this.seasonID = seasonID;
	}
}
