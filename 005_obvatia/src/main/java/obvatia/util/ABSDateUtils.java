package obvatia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obvatia.bl.applicationaccess.ReportParam;

/**
 * Date utilities of the application.
 * <ul>
 * <li>Dates travel as long numbers of the form yyyyMMdd (20240131); {@link #NULL_DATE} stands
 * for no date. Times and timestamps travel as epoch milliseconds.</li>
 * <li>ABS day numbers run from 1 (Monday) to 7 (Sunday); ABS month numbers from 1 to 12.</li>
 * <li>Weeks are ISO 8601 weeks: they start on Monday and week 1 is the first week with at least
 * four days in the year.</li>
 * <li>The ABS max date, 2099-12-31, stands for "no end"; a null date compares as that date.</li>
 * </ul>
 * Dates are returned as java.sql.Date with the time part cleared.
 */
public final class ABSDateUtils {

	/**
	 * The long value of a missing date.
	 */
	public static final long NULL_DATE = -999L;

	/**
	 * compareSQLDates and compareSQLDateMonths treat a null date as this date.
	 */
	private static final LocalDate ABS_MAX_DATE = LocalDate.of(2099, 12, 31);
	private static final LocalDate ABS_MIN_DATE = LocalDate.of(1900, 1, 1);

	private ABSDateUtils() {
	}

	// ---------------------------------------------------------------- conversions

	private static LocalDate toLocalDate(Date date) {
		if (date == null) {
			return null;
		}
		if (date instanceof java.sql.Date) {
			return ((java.sql.Date) date).toLocalDate();
		}
		// A java.util.Date or Timestamp is read in the JVM's default zone, so its day depends on
		// that zone. A java.sql.Date gives its own day.
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static java.sql.Date toSqlDate(LocalDate date) {
		return date == null ? null : java.sql.Date.valueOf(date);
	}

	public static long fromDateToLong(Date date) {
		// A null date gives NULL_DATE.
		return fromLocalDateToLong(toLocalDate(date));
	}

	public static long fromLocalDateToLong(LocalDate date) {
		if (date == null) {
			return NULL_DATE;
		}
		// For example, 2024-01-31 gives 2024*10000 + 1*100 + 31 = 20240131.
		return date.getYear() * 10000L + date.getMonthValue() * 100L + date.getDayOfMonth();
	}

	/**
	 * @return the date of a yyyyMMdd number, or null for zero or a negative number
	 */
	public static java.sql.Date fromLongToDate(long date) {
		return toSqlDate(fromLongToLocalDate(date));
	}

	/**
	 * @return the date of a yyyyMMdd number, or null for zero or a negative number
	 * @throws java.time.format.DateTimeParseException when the number is not a valid date
	 */
	public static LocalDate fromLongToLocalDate(long date) {
		// Both NULL_DATE (-999) and 0 give null.
		if (date <= 0) {
			return null;
		}
		// Zero-padded to eight digits for BASIC_ISO_DATE, so 9990101 is read as 0999-01-01.
		// Numbers longer than eight digits fail to parse.
		return LocalDate.parse(String.format("%08d", date), DateTimeFormatter.BASIC_ISO_DATE);
	}

	public static ArrayList<Long> fromDateListToLongList(List<? extends Date> dates) {
		ArrayList<Long> result = new ArrayList<>();
		if (dates != null) {
			for (Date date : dates) {
				result.add(fromDateToLong(date));
			}
		}
		return result;
	}

	public static long fromTimeToLong(Time time) {
		return time == null ? NULL_DATE : time.getTime();
	}

	/**
	 * @return the time of the epoch milliseconds, or null for {@link #NULL_DATE}
	 */
	public static Time fromLongToTime(long time) {
		// Only -999 means null here. 0 and other negative values are real times, unlike in
		// fromLongToTimestamp.
		return time == NULL_DATE ? null : new Time(time);
	}

	public static long fromTimestampToLong(Timestamp timestamp) {
		return timestamp == null ? NULL_DATE : timestamp.getTime();
	}

	/**
	 * @return the timestamp of the epoch milliseconds, or null for zero or a negative number
	 */
	public static Timestamp fromLongToTimestamp(long timestamp) {
		// Every value up to 0 gives null, including NULL_DATE.
		return timestamp <= 0 ? null : new Timestamp(timestamp);
	}

	/**
	 * The timestamp as a date; the time of day stays in it (to the millisecond).
	 */
	public static java.sql.Date fromTimestampToDate(Timestamp timestamp) {
		return timestamp == null ? null : new java.sql.Date(timestamp.getTime());
	}

	/**
	 * Reads the timestamp as a wall-clock time in the given time zone and returns its epoch
	 * milliseconds (the UTC value a JavaScript Date takes).
	 */
	public static long fromTimestampToUTCJavaScriptLong(Timestamp timestamp, String timeZone) {
		if (timestamp == null) {
			return NULL_DATE;
		}
		// A null or empty zone falls back to the JVM's zone. An unknown zone ID makes ZoneId.of
		// throw a DateTimeException.
		ZoneId zone = timeZone == null || timeZone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(timeZone);
		// For example, 2024-01-15 10:00 read in Europe/Brussels (+01:00) gives the epoch
		// milliseconds of 09:00 UTC.
		return timestamp.toLocalDateTime().atZone(zone).toInstant().toEpochMilli();
	}

	/**
	 * Returns the wall-clock time that the timestamp shows in the given time zone (a region such
	 * as "Europe/Brussels" or an offset such as "+01:00").
	 */
	public static Timestamp getTimestampInTimezone(Timestamp timestamp, String timeZone) {
		if (timestamp == null || timeZone == null || timeZone.isEmpty()) {
			return timestamp;
		}
		// The zone ID is trimmed here, but not in fromTimestampToUTCJavaScriptLong.
		ZonedDateTime inZone = timestamp.toInstant().atZone(ZoneId.of(timeZone.trim()));
		// The result holds the zone's wall-clock fields, so its epoch value differs from the input
		// by the gap between that zone and the JVM's zone.
		return Timestamp.valueOf(inZone.toLocalDateTime());
	}

	/**
	 * @param month 1 to 12
	 */
	public static java.sql.Date getDate(int year, int month, int day, int hour, int minutes, int seconds, int milliseconds) {
		// Milliseconds become nanoseconds. Fields out of range throw a DateTimeException.
		LocalDateTime dateTime = LocalDateTime.of(year, month, day, hour, minutes, seconds, milliseconds * 1_000_000);
		// Unlike the other results, this java.sql.Date keeps the time of day.
		return new java.sql.Date(dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	/**
	 * @param month the Java month, 0 (January) to 11
	 */
	public static java.sql.Date getDateFromYearMonthDay(int year, int month, int day) {
		// The 0-based Java month gets +1 for LocalDate.
		return toSqlDate(LocalDate.of(year, month + 1, day));
	}

	/**
	 * @param javaDayOfWeek Calendar.MONDAY ... Calendar.SUNDAY
	 */
	public static java.sql.Date getDateFromYearWeekDay(int year, int week, int javaDayOfWeek) {
		// January 4 always lies in ISO week 1, so moving it by weeks stays in that week-based
		// year. For example, 2025 week 1 gives Saturday 2025-01-04, whose Monday is 2024-12-30.
		LocalDate monday = LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week)
				.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		// Calendar.SUNDAY (1) becomes ABS day 7, six days after the Monday.
		return toSqlDate(monday.plusDays(fromJavaToABSDayOfWeek(javaDayOfWeek) - 1L));
	}

	/**
	 * Same as {@link #getDateFromYearWeekDay(int, int, int)}; the result has no time part.
	 */
	public static java.sql.Date getDateFromYearWeekDayClear(int year, int week, int javaDayOfWeek) {
		return getDateFromYearWeekDay(year, week, javaDayOfWeek);
	}

	public static Timestamp getSQLTimestamp(Date date, Time time) {
		return getSQLTimestamp(date, time, 0);
	}

	public static Timestamp getSQLTimestamp(Date date, Time time, int nanos) {
		if (date == null) {
			return null;
		}
		// A null time gives midnight.
		LocalTime localTime = time == null ? LocalTime.MIDNIGHT : time.toLocalTime();
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.of(toLocalDate(date), localTime));
		// The nanos replace the whole fraction of the second, so the default 0 drops the time's
		// milliseconds.
		timestamp.setNanos(nanos);
		return timestamp;
	}

	/**
	 * The date with the current time of day.
	 */
	public static Timestamp getTimestampForDateWithSystemTime(Date date) {
		if (date == null) {
			return null;
		}
		// Takes the time of day from the JVM's clock and zone.
		return Timestamp.valueOf(LocalDateTime.of(toLocalDate(date), LocalTime.now()));
	}

	public static java.sql.Date getTruncSysdate() {
		// Today in the JVM's zone.
		return toSqlDate(LocalDate.now());
	}

	// ---------------------------------------------------------------- ABS max and min dates

	public static java.sql.Date getABSMaxDate() {
		return toSqlDate(ABS_MAX_DATE);
	}

	public static LocalDate getABSMaxLocalDate() {
		return ABS_MAX_DATE;
	}

	public static LocalDateTime getABSMaxLocalDateTime() {
		return ABS_MAX_DATE.atStartOfDay();
	}

	public static Timestamp getABSMaxTimestamp() {
		// Midnight at the start of 2099-12-31, not the end of that day.
		return Timestamp.valueOf(ABS_MAX_DATE.atStartOfDay());
	}

	public static java.sql.Date getABSMinDate() {
		return toSqlDate(ABS_MIN_DATE);
	}

	public static boolean isABSMaxDate(Date date) {
		// True for any time on 2099-12-31, not only midnight.
		return date != null && ABS_MAX_DATE.equals(toLocalDate(date));
	}

	/**
	 * Whether today lies between the active date and the inactive date (both included); a null
	 * active date means active since always, a null inactive date active for ever.
	 */
	public static boolean isActive(Date dateActive, Date dateInactive) {
		// Today in the JVM's zone. The time of day of the given dates plays no part.
		LocalDate today = LocalDate.now();
		LocalDate from = toLocalDate(dateActive);
		LocalDate to = toLocalDate(dateInactive);
		return (from == null || !from.isAfter(today)) && (to == null || !to.isBefore(today));
	}

	// ---------------------------------------------------------------- comparisons

	/**
	 * Compares the days of two dates, ignoring the time; a null date counts as the ABS max date.
	 *
	 * @return -1, 0 or 1 as the first date is before, on or after the second
	 */
	public static int compareSQLDates(Date date1, Date date2) {
		LocalDate d1 = date1 == null ? ABS_MAX_DATE : toLocalDate(date1);
		LocalDate d2 = date2 == null ? ABS_MAX_DATE : toLocalDate(date2);
		// LocalDate.compareTo can return a year, month or day difference; signum turns it into -1,
		// 0 or 1.
		return Integer.signum(d1.compareTo(d2));
	}

	/**
	 * Compares the months (year and month) of two dates; a null date counts as the ABS max date.
	 */
	public static int compareSQLDateMonths(Date date1, Date date2) {
		LocalDate d1 = date1 == null ? ABS_MAX_DATE : toLocalDate(date1);
		LocalDate d2 = date2 == null ? ABS_MAX_DATE : toLocalDate(date2);
		// Year*12 + month gives one number per month: 2024-03 is 24291 and 2024-04 is 24292.
		return Integer.compare(d1.getYear() * 12 + d1.getMonthValue(), d2.getYear() * 12 + d2.getMonthValue());
	}

	/**
	 * Compares the times of day; a null time comes first.
	 */
	public static int compareTimes(Time time1, Time time2) {
		if (time1 == null || time2 == null) {
			// Two nulls compare equal.
			return time1 == time2 ? 0 : (time1 == null ? -1 : 1);
		}
		// Time.toLocalTime keeps hours, minutes and seconds only, so this compares to the second
		// and ignores the date part.
		return time1.toLocalTime().compareTo(time2.toLocalTime());
	}

	/**
	 * Compares two timestamps; a null timestamp comes first.
	 *
	 * @param ignoreMillis compare to the second only
	 */
	public static int compareTimestamps(Timestamp timestamp1, Timestamp timestamp2, boolean ignoreMillis) {
		if (timestamp1 == null || timestamp2 == null) {
			return timestamp1 == timestamp2 ? 0 : (timestamp1 == null ? -1 : 1);
		}
		if (ignoreMillis) {
			return compareTimestampsBySeconds(timestamp1, timestamp2);
		}
		// Timestamp.compareTo also compares the nanoseconds.
		return timestamp1.compareTo(timestamp2);
	}

	/**
	 * Compares two timestamps to the second; a null timestamp comes first.
	 */
	public static int compareTimestampsBySeconds(Timestamp timestamp1, Timestamp timestamp2) {
		if (timestamp1 == null || timestamp2 == null) {
			return timestamp1 == timestamp2 ? 0 : (timestamp1 == null ? -1 : 1);
		}
		// floorDiv keeps times before 1970 in the right second: -1 ms is second -1, not second 0.
		return Long.compare(Math.floorDiv(timestamp1.getTime(), 1000L), Math.floorDiv(timestamp2.getTime(), 1000L));
	}

	/**
	 * The later of two dates.
	 */
	public static java.sql.Date getMaxDate(Date date1, Date date2) {
		// Equal days return the first date. A null date counts as 2099-12-31, so it wins over
		// earlier dates and comes back as null.
		return compareSQLDates(date1, date2) >= 0 ? toSqlDate(toLocalDate(date1)) : toSqlDate(toLocalDate(date2));
	}

	/**
	 * The later of two dates; when one is null the other one.
	 */
	public static java.sql.Date getMaxDateAcceptNull(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			// Two nulls give null.
			return toSqlDate(toLocalDate(date1 == null ? date2 : date1));
		}
		return getMaxDate(date1, date2);
	}

	/**
	 * The earlier of two dates; when one is null the other one.
	 */
	public static java.sql.Date getMinDateAcceptNull(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return toSqlDate(toLocalDate(date1 == null ? date2 : date1));
		}
		return compareSQLDates(date1, date2) <= 0 ? toSqlDate(toLocalDate(date1)) : toSqlDate(toLocalDate(date2));
	}

	/**
	 * The number of days between the two dates, whatever their order.
	 */
	public static int getDaysBetween(Date date1, Date date2) {
		// A null date throws a NullPointerException. The time of day is dropped before counting.
		return (int) Math.abs(ChronoUnit.DAYS.between(toLocalDate(date1), toLocalDate(date2)));
	}

	/**
	 * The number of days between the two dates, whatever their order (the 1st and the 7th of a
	 * month give 6).
	 */
	public static int getNoDaysInBetween(Date date1, Date date2) {
		return getDaysBetween(date1, date2);
	}

	/**
	 * The number of whole weeks between the two dates, whatever their order.
	 */
	public static int getNoWeeksInBetween(Date date1, Date date2) {
		// Integer division, so 13 days give 1 week.
		return getDaysBetween(date1, date2) / 7;
	}

	/**
	 * The number of weeks from the first ISO year/week to the second (negative when the second
	 * comes first).
	 */
	public static int getNoWeeksInBetween(int year1, int week1, int year2, int week2) {
		// Counts from Monday to Monday, so week 52 of 2024 to week 1 of 2025 gives 1.
		return (int) ChronoUnit.WEEKS.between(getDateFromYearWeekDay(year1, week1, Calendar.MONDAY).toLocalDate(),
				getDateFromYearWeekDay(year2, week2, Calendar.MONDAY).toLocalDate());
	}

	/**
	 * The number of months between the two dates, counting a started month as a whole one (the
	 * 15th of March to the 30th of April gives 2); at least 1.
	 */
	public static int getMonthInBetween(Date date1, Date date2) {
		LocalDate d1 = toLocalDate(date1);
		LocalDate d2 = toLocalDate(date2);
		// Only the months count, not the days: 31 January to 1 February also gives 2, and two
		// dates in the same month give 1.
		int months = Math.abs((d2.getYear() - d1.getYear()) * 12 + d2.getMonthValue() - d1.getMonthValue()) + 1;
		return Math.max(months, 1);
	}

	// ---------------------------------------------------------------- arithmetic

	public static java.sql.Date getDatePlusDays(Date date, int days) {
		// A null date gives null; the time of day is dropped.
		return date == null ? null : toSqlDate(toLocalDate(date).plusDays(days));
	}

	public static java.sql.Date getDateMinusDays(Date date, int days) {
		return getDatePlusDays(date, -days);
	}

	public static java.sql.Date getDatePlusWeeks(Date date, int weeks) {
		return date == null ? null : toSqlDate(toLocalDate(date).plusWeeks(weeks));
	}

	/**
	 * Adds months; a day that does not exist in the target month becomes its last day.
	 */
	public static java.sql.Date getDatePlusMonths(Date date, int months) {
		return date == null ? null : toSqlDate(toLocalDate(date).plusMonths(months));
	}

	/**
	 * Adds working days, skipping Saturdays and Sundays.
	 */
	public static LocalDate addWorkingDaysWithoutWeekend(LocalDate date, int days) {
		LocalDate result = date;
		int added = 0;
		// Zero or negative days return the date unchanged. The start date itself is never counted,
		// so Friday plus 1 gives Monday.
		while (added < days) {
			result = result.plusDays(1);
			if (!isWeekend(result)) {
				added++;
			}
		}
		return result;
	}

	/**
	 * Goes back working days, skipping Saturdays and Sundays.
	 */
	public static LocalDate getDateMinusWorkingDays(LocalDate date, int days) {
		LocalDate result = date;
		int removed = 0;
		// Saturday and Sunday are passed over without counting, so Monday minus 1 gives Friday.
		while (removed < days) {
			result = result.minusDays(1);
			if (!isWeekend(result)) {
				removed++;
			}
		}
		return result;
	}

	private static boolean isWeekend(LocalDate date) {
		return date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY;
	}

	/**
	 * The first date after the given one that falls on the day.
	 *
	 * @param javaDayOfWeek Calendar.MONDAY ... Calendar.SUNDAY
	 */
	public static java.sql.Date getNextDayAfterDate(Date date, int javaDayOfWeek) {
		// Strictly after: a date already on that day moves a full week forward.
		return toSqlDate(toLocalDate(date).with(TemporalAdjusters.next(DayOfWeek.of(fromJavaToABSDayOfWeek(javaDayOfWeek)))));
	}

	/**
	 * The last date before the given one that falls on the day.
	 *
	 * @param javaDayOfWeek Calendar.MONDAY ... Calendar.SUNDAY
	 */
	public static java.sql.Date getPrevDayBeforeDate(Date date, int javaDayOfWeek) {
		// Strictly before: a date already on that day moves a full week back.
		return toSqlDate(toLocalDate(date).with(TemporalAdjusters.previous(DayOfWeek.of(fromJavaToABSDayOfWeek(javaDayOfWeek)))));
	}

	/**
	 * The last end of week (Sunday) before the date.
	 */
	public static java.sql.Date getPrevEndOfWeekBeforeDate(Date date) {
		// A Sunday gives the Sunday one week earlier.
		return toSqlDate(toLocalDate(date).with(TemporalAdjusters.previous(DayOfWeek.SUNDAY)));
	}

	/**
	 * The last date before the start date whose ABS day is in the list; null for an empty list.
	 */
	public static java.sql.Date getPreviousBillingDateBasedOnBillingDayList(LocalDate startDate, List<Integer> billingDays) {
		if (startDate == null || billingDays == null || billingDays.isEmpty()) {
			return null;
		}
		// Starts the day before, so the start date never counts itself.
		LocalDate date = startDate.minusDays(1);
		// Compares ABS day numbers (1 Monday ... 7 Sunday). The list must hold at least one value
		// from 1 to 7, or this loop never ends.
		while (!billingDays.contains(date.getDayOfWeek().getValue())) {
			date = date.minusDays(1);
		}
		return toSqlDate(date);
	}

	/**
	 * Every end of week (Sunday) from the start date up to and including the end date.
	 */
	public static ArrayList<java.sql.Date> calculateAllEndOfWeekDates(Date startDate, Date endDate) {
		ArrayList<java.sql.Date> result = new ArrayList<>();
		LocalDate end = toLocalDate(endDate);
		// Starts at the first Sunday on or after the start date; an end date before that Sunday
		// gives an empty list.
		for (LocalDate date = toLocalDate(startDate).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)); !date.isAfter(end); date = date.plusWeeks(1)) {
			result.add(toSqlDate(date));
		}
		return result;
	}

	// ---------------------------------------------------------------- weeks

	public static java.sql.Date getDateFirstDayOfWeek(Date date) {
		// Weeks run Monday to Sunday whatever the locale; a Monday returns itself.
		return toSqlDate(toLocalDate(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
	}

	public static java.sql.Date getDateLastDayOfWeek(Date date) {
		// A Sunday returns itself.
		return toSqlDate(toLocalDate(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
	}

	/**
	 * The Monday (ABS day 1) of the date's week.
	 */
	public static java.sql.Date getDateABSFirstDayOfWeek(Date date) {
		return getDateFirstDayOfWeek(date);
	}

	/**
	 * The Sunday (ABS day 7) of the date's week.
	 */
	public static java.sql.Date getDateABSLastDayOfWeek(Date date) {
		return getDateLastDayOfWeek(date);
	}

	/**
	 * The Java day of the last day of the week (Calendar.SUNDAY).
	 */
	public static int getLastDayOfWeek() {
		return Calendar.SUNDAY;
	}

	/**
	 * The Sunday of the ISO week.
	 */
	public static java.sql.Date getLastWeekDate(int year, int week) {
		return getDateFromYearWeekDay(year, week, Calendar.SUNDAY);
	}

	public static int getWeekNumber(Date date) {
		// ISO week, not the locale's week: 2024-12-30 gives week 1.
		return toLocalDate(date).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	/**
	 * The year the date's ISO week belongs to (2024-12-30 lies in week 1 of 2025).
	 */
	public static int getYearNumberOfWeek(Date date) {
		return toLocalDate(date).get(IsoFields.WEEK_BASED_YEAR);
	}

	public static int getWeekNumber(LocalDate date) {
		return date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	public static int getYearNumberOfWeek(LocalDate date) {
		return date.get(IsoFields.WEEK_BASED_YEAR);
	}

	/**
	 * @return the ISO year and week of the date
	 */
	public static int[] getYearWeekNumber(Date date) {
		return new int[] { getYearNumberOfWeek(date), getWeekNumber(date) };
	}

	/**
	 * 52 or 53.
	 */
	public static int getWeeksInYear(int year) {
		// June 1 always lies in the ISO year with the same number, so the range is that year's:
		// 2020 gives 53 and 2021 gives 52.
		return (int) LocalDate.of(year, 6, 1).range(IsoFields.WEEK_OF_WEEK_BASED_YEAR).getMaximum();
	}

	/**
	 * The number of weeks of the ISO year the date's week belongs to.
	 */
	public static int getWeeksInYear(Date date) {
		return getWeeksInYear(getYearNumberOfWeek(date));
	}

	/**
	 * The week of the month in which the date's weekday falls (days 1-7 week 1, 8-14 week 2 ...).
	 */
	public static int getWeekofMonth(LocalDate date) {
		// Counts from the 1st of the month, not from Mondays: the 8th is always week 2.
		return (date.getDayOfMonth() - 1) / 7 + 1;
	}

	/**
	 * The ABS month of the Monday of the date's week.
	 */
	public static int getMonthNumberOfWeek(Date date) {
		// A week that spans two months goes to the month of its Monday: the week of 2024-05-01
		// starts on Monday 2024-04-29, so it gives 4.
		return getMonthNumber(getDateFirstDayOfWeek(date));
	}

	// ---------------------------------------------------------------- days, months, years

	/**
	 * The ABS day (1 Monday ... 7 Sunday) of the date.
	 */
	public static int getABSDayOfWeek(Date date) {
		return toLocalDate(date).getDayOfWeek().getValue();
	}

	/**
	 * Calendar.MONDAY ... Calendar.SUNDAY for ABS day 1 ... 7.
	 */
	public static int fromABSToJavaDayOfWeek(int absDay) {
		// ABS 1 (Monday) gives 2, Calendar.MONDAY; ABS 7 gives 7 % 7 + 1 = 1, Calendar.SUNDAY.
		return absDay % 7 + 1;
	}

	/**
	 * ABS day 1 ... 7 for Calendar.MONDAY ... Calendar.SUNDAY.
	 */
	public static int fromJavaToABSDayOfWeek(int javaDay) {
		// Calendar.SUNDAY (1) gives (1 + 5) % 7 + 1 = 7; Calendar.MONDAY (2) gives 7 % 7 + 1 = 1.
		return (javaDay + 5) % 7 + 1;
	}

	/**
	 * ABS month 1 ... 12 for Calendar.JANUARY ... Calendar.DECEMBER.
	 */
	public static int fromJavaToABSMonth(int javaMonth) {
		return javaMonth + 1;
	}

	/**
	 * The English name of the ABS day (1 Monday ... 7 Sunday).
	 */
	public static String getDayOfTheWeek(int absDay) {
		// DayOfWeek.of throws for numbers outside 1 to 7.
		return DayOfWeek.of(absDay).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
	}

	public static int getDayOfMonth(Date date) {
		return toLocalDate(date).getDayOfMonth();
	}

	/**
	 * 1 to 12.
	 */
	public static int getMonthNumber(Date date) {
		return toLocalDate(date).getMonthValue();
	}

	/**
	 * 1 to 12, read with a calendar of the locale.
	 */
	public static int getMonthNumber(Date date, Locale locale) {
		// A null locale falls back to the default locale.
		Calendar calendar = Calendar.getInstance(locale == null ? Locale.getDefault() : locale);
		// Goes through toLocalDate, so the day is the one in the JVM's zone and the time is
		// midnight.
		calendar.setTime(toSqlDate(toLocalDate(date)));
		// Calendar.MONTH is 0-based, hence the conversion.
		return fromJavaToABSMonth(calendar.get(Calendar.MONTH));
	}

	public static int getYearNumber(Date date) {
		return toLocalDate(date).getYear();
	}

	public static int getNoOfDaysOfMonth(Date date) {
		return toLocalDate(date).lengthOfMonth();
	}

	public static java.sql.Date getDateFirstDayOfMonth(Date date) {
		return toSqlDate(toLocalDate(date).withDayOfMonth(1));
	}

	public static java.sql.Date getDateLastDayOfMonth(Date date) {
		return toSqlDate(toLocalDate(date).with(TemporalAdjusters.lastDayOfMonth()));
	}

	/**
	 * The last day of the date's month.
	 */
	public static java.sql.Date getLastMonthDate(Date date) {
		return getDateLastDayOfMonth(date);
	}

	/**
	 * The last day of the month.
	 *
	 * @param month the Java month, 0 (January) to 11; -1 is December of the year before
	 */
	public static java.sql.Date getLastMonthDate(int year, int month) {
		// Months are added to January 1, so -1 gives December of the year before and 12 gives
		// January of the next year.
		return toSqlDate(LocalDate.of(year, 1, 1).plusMonths(month).with(TemporalAdjusters.lastDayOfMonth()));
	}

	/**
	 * The limits of the aging buckets of a statement: date value 1 is the reference date, date
	 * values 2, 3 and 4 end the buckets of one, two and three months before it.
	 *
	 * @param agingMethod the aging method that chose the reference date (2 invoice date, 3 due
	 *                    date); the limits are the same for both
	 * @param monthEnds   true: the buckets end on the last days of the months before the
	 *                    reference month; false: 30, 60 and 90 days before the reference date
	 */
	public static ReportParam fillDateValuesForAggingMethodPerMonth(Date referenceDate, int agingMethod, boolean monthEnds) {
		ReportParam reportParam = new ReportParam();
		LocalDate reference = toLocalDate(referenceDate);
		reportParam.setDateValue1(toSqlDate(reference));
		LocalDate[] limits = new LocalDate[3];
		for (int i = 0; i < limits.length; i++) {
			// For reference 2024-03-15, month ends give 2024-02-29, 2024-01-31 and 2023-12-31;
			// days give 2024-02-14, 2024-01-15 and 2023-12-16.
			limits[i] = monthEnds ? reference.minusMonths(i + 1L).with(TemporalAdjusters.lastDayOfMonth())
					: reference.minusDays(30L * (i + 1));
		}
		reportParam.setDateValue2(toSqlDate(limits[0]));
		reportParam.setDateValue3(toSqlDate(limits[1]));
		reportParam.setDateValue4(toSqlDate(limits[2]));
		return reportParam;
	}

	// ---------------------------------------------------------------- formatting

	/**
	 * The date format of the application: day, month and year in the short form of the default
	 * locale.
	 */
	public static DateFormat getDefaultDateFormat() {
		// A new instance per call, because a DateFormat must not be shared between threads.
		return DateFormat.getDateInstance(DateFormat.SHORT);
	}

	/**
	 * The date as yyyy-MM-dd; an empty text for null.
	 */
	public static String formatSimpleDate(Date date) {
		// LocalDate.toString gives yyyy-MM-dd for the years 0 to 9999.
		return date == null ? "" : toLocalDate(date).toString();
	}

	public static String formatDate(String pattern, LocalDate date) {
		return date == null ? "" : DateTimeFormatter.ofPattern(pattern).format(date);
	}

	/**
	 * The current time in the pattern (a DateTimeFormatter pattern, zone offsets allowed).
	 */
	public static String formatCurrentDate(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).format(ZonedDateTime.now());
	}

	/**
	 * The current date and time as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getDateTime() {
		// A new SimpleDateFormat per call, because one must not be shared between threads. It uses
		// the JVM's zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * The calendar's date and time as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getDateTime(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formats in the calendar's own zone, not the JVM's zone.
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	/**
	 * The value rounded to the number of decimals, written without exponent.
	 *
	 * @param roundingMode a java.math.BigDecimal rounding mode number (6 is half even)
	 */
	public static String formatDoubleValue(double value, int roundingMode, int decimals) {
		// BigDecimal.valueOf goes through Double.toString, so 2.675 with mode 4 (half up) gives
		// 2.68, not the 2.67 of the binary value. NaN or an infinite value throws
		// NumberFormatException, and a mode outside 0 to 7 throws IllegalArgumentException.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.valueOf(roundingMode)).toPlainString();
	}
}
