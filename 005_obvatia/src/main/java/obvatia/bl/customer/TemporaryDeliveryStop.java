/*
 * Describes a temporary stop on a standard delivery line and decides whether it covers a given
 * date. The stop's kind is derived from its fields, not stored: a start date makes it a date stop,
 * otherwise a year above zero makes it a year-week stop, otherwise it is a week stop. appliesTo
 * picks its test from that kind, so which fields are filled decides how a date is matched.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.util.ABSDateUtils;

public class TemporaryDeliveryStop extends PersistentObject implements IPOChild {

	public TemporaryDeliveryStop() {
		this(-1);
	}

	public TemporaryDeliveryStop(long id) {
		super(id);
	}

	private StandardDeliveryLine standardDeliveryLine;
	private char dbFlag;
	private int yearlyStopReturnWeek;
	private int temporaryStopStartWeek;
	private int temporaryStopEndWeek;
	/**
	 * These three flags are stored apart from the dates, weeks and year; appliesTo and the kind
	 * predicates never read them, so setting one does not change the stop's kind.
	 */
	private boolean tempRentStopWeek;
	private boolean tempRentStopYearWeek;
	private boolean tempStopRentForDate;
	private int temporaryStopYear;
	private Date temporaryStopStartDate;
	private Date temporaryStopEndDate;

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getYearlyStopReturnWeek() {
		return yearlyStopReturnWeek;
	}

	public void setYearlyStopReturnWeek(int yearlyStopReturnWeek) {
		this.yearlyStopReturnWeek = yearlyStopReturnWeek;
	}

	public int getTemporaryStopStartWeek() {
		return temporaryStopStartWeek;
	}

	public void setTemporaryStopStartWeek(int temporaryStopStartWeek) {
		this.temporaryStopStartWeek = temporaryStopStartWeek;
	}

	public int getTemporaryStopEndWeek() {
		return temporaryStopEndWeek;
	}

	public void setTemporaryStopEndWeek(int temporaryStopEndWeek) {
		this.temporaryStopEndWeek = temporaryStopEndWeek;
	}

	public boolean isTempRentStopWeek() {
		return tempRentStopWeek;
	}

	public boolean isTempRentStopYearWeek() {
		return tempRentStopYearWeek;
	}

	public boolean isTempStopRentForDate() {
		return tempStopRentForDate;
	}

	public int getTemporaryStopYear() {
		return temporaryStopYear;
	}

	public void setTemporaryStopYear(int temporaryStopYear) {
		this.temporaryStopYear = temporaryStopYear;
	}

	public Date getTemporaryStopStartDate() {
		return temporaryStopStartDate;
	}

	public void setTemporaryStopStartDate(Date temporaryStopStartDate) {
		this.temporaryStopStartDate = temporaryStopStartDate;
	}

	public Date getTemporaryStopEndDate() {
		return temporaryStopEndDate;
	}

	public void setTemporaryStopEndDate(Date temporaryStopEndDate) {
		this.temporaryStopEndDate = temporaryStopEndDate;
	}

	/**
	 * A stop is one of three kinds: a week stop (weeks of every year, no year and no dates), a
	 * year-week stop (weeks of one year) or a date stop (a period between two dates).
	 */
	public boolean isDateStop() {
		// Only the start date decides this; an end date set without a start date leaves the stop a
		// week or year-week stop, and that end date then plays no part in appliesTo.
		return temporaryStopStartDate != null;
	}

	public boolean isYearWeekStop() {
		// Exactly one of the three predicates is true for any instance: a date stop fails both
		// others, and otherwise the year is either above zero or not.
		return !isDateStop() && temporaryStopYear > 0;
	}

	public boolean isWeekStop() {
		// A year of 0 or below, including the unset default of 0, counts as an every-year week
		// stop.
		return !isDateStop() && temporaryStopYear <= 0;
	}

	/**
	 * @return true when the stop applies to the date
	 */
	public boolean appliesTo(Date date) {
		// A null date never matches, so callers need not check it first.
		if (date == null) {
			return false;
		}
		if (isDateStop()) {
			// Both bounds are inclusive, and a null end date leaves the period open, so any date
			// on or after the start matches.
			return !temporaryStopStartDate.after(date) && (temporaryStopEndDate == null || !temporaryStopEndDate.before(date));
		}
		// The year is compared with what ABSDateUtils.getYearNumberOfWeek returns for the date; a
		// mismatch returns false before any week test, a match falls through to the same week
		// range test a week stop uses.
		if (isYearWeekStop() && ABSDateUtils.getYearNumberOfWeek(date) != temporaryStopYear) {
			return false;
		}
		int week = ABSDateUtils.getWeekNumber(date);
		// Example: weeks 10 to 14 with a date in week 14 gives 14 >= 10 and 14 <= 14, so true,
		// while week 15 gives false; when start exceeds end, as with weeks 51 to 3, week 2 passes
		// the wrapped test below and week 20 fails it.
		if (temporaryStopStartWeek <= temporaryStopEndWeek) {
			return week >= temporaryStopStartWeek && week <= temporaryStopEndWeek;
		}
		// a range over the turn of the year, e.g. weeks 50 to 2
		return week >= temporaryStopStartWeek || week <= temporaryStopEndWeek;
	}

	public StandardDeliveryLine getStandardDeliveryLine() {
		return standardDeliveryLine;
	}

	public void setTempRentStopWeek(boolean tempRentStopWeek) {
		this.tempRentStopWeek = tempRentStopWeek;
	}

	public void setTempRentStopYearWeek(boolean tempRentStopYearWeek) {
		this.tempRentStopYearWeek = tempRentStopYearWeek;
	}

	public void setTempStopRentForDate(boolean tempStopRentForDate) {
		this.tempStopRentForDate = tempStopRentForDate;
	}
}
