package obvatia.bl.invgen.line.containerbilling;

import java.util.Date;
import java.util.Objects;

import obvatia.util.ABSDateUtils;

/**
 * A year and week, the period container charges are grouped by.
 */
public class DTOYearWeek {

	private final int year;
	private final int week;

	public DTOYearWeek(int year, int week) {
		this.year = year;
		this.week = week;
	}

	/** @return the year and week of the date */
	public static DTOYearWeek getDTOYearWeek(Date date) {
		// The date utilities take a java.sql.Date, so the given date is converted by its time
		// value.
		java.sql.Date sqlDate = new java.sql.Date(date.getTime());
		return new DTOYearWeek(ABSDateUtils.getYearNumberOfWeek(sqlDate), ABSDateUtils.getWeekNumber(sqlDate));
	}

	public int getYear() {
		return year;
	}

	public int getWeek() {
		return week;
	}

	/**
	 * Year and week alone decide equality and the hash, so equal periods share one map entry.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DTOYearWeek && ((DTOYearWeek) obj).year == year && ((DTOYearWeek) obj).week == week;
	}

	@Override
	public int hashCode() {
		return Objects.hash(year, week);
	}
}
