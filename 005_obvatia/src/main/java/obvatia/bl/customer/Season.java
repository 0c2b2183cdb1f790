package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.util.ArrayList;

public class Season extends PersistentObject implements IPOChild {

	public Season() {
		this(-1);
	}

	public Season(long id) {
		super(id);
	}

	private String code;
	private SeasonType seasonType;
	private int minWeek;
	private int maxWeek;
	private char dbFlag;
	private ArrayList allWeeks;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public SeasonType getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType) {
		this.seasonType = seasonType;
	}

	public int getMinWeek() {
		return minWeek;
	}

	public int getMaxWeek() {
		return maxWeek;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ArrayList getAllWeeks() {
		return allWeeks;
	}

	public void setAllWeeks(ArrayList allWeeks) {
		this.allWeeks = allWeeks;
	}

	/**
	 * @return true when the season holds the week: one of its weeks, or, without a week list, within
	 *         its first and last week (a range over the turn of the year when the first is after the
	 *         last)
	 */
	public boolean containsWeek(int week) {
		// A non-empty week list takes precedence over the first and last week. Its entries are
		// cast to SeasonWeek, so any other element type throws ClassCastException.
		if (allWeeks != null && !allWeeks.isEmpty()) {
			for (Object w : allWeeks) {
				if (((SeasonWeek) w).getWeekNumber() == week) {
					return true;
				}
			}
			return false;
		}
		if (minWeek <= maxWeek) {
			return week >= minWeek && week <= maxWeek;
		}
		// The range wraps over the turn of the year. Example: weeks 48 to 5 hold 50 and 2 but not
		// 20. Both ends are inclusive.
		return week >= minWeek || week <= maxWeek;
	}

	public void setMinWeek(int minWeek) {
		this.minWeek = minWeek;
	}

	public void setMaxWeek(int maxWeek) {
		this.maxWeek = maxWeek;
	}
}
