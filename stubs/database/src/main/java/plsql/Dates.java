package plsql;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * Stand-in for the Oracle server's date functions used inside 006's SQL. Days are ABS days (1 Monday
 * ... 7 Sunday) and weeks ISO weeks, as in obvatia.util.ABSDateUtils; a NULL argument gives NULL.
 */
public final class Dates {

	private Dates() {
	}

	/** GETDATEDIFF(date1, date2): the whole days from date2 to date1 (negative when date1 comes first). */
	public static Long getDateDiff(Date date1, Date date2) {
		return date1 == null || date2 == null ? null : ChronoUnit.DAYS.between(date2.toLocalDate(), date1.toLocalDate());
	}

	/** GETABSDAYNUMBER(date) and GETDAYNUMBER(date): the ABS day of the date, 1 Monday ... 7 Sunday. */
	public static Integer getDayNumber(Date date) {
		return date == null ? null : date.toLocalDate().getDayOfWeek().getValue();
	}

	/** GETFIRSTDAYOFWEEK(date): the Monday of the date's week. */
	public static Date getFirstDayOfWeek(Date date) {
		return date == null ? null : Date.valueOf(date.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
	}

	/** GETLASTDAYOFWEEK(date): the Sunday of the date's week. */
	public static Date getLastDayOfWeek(Date date) {
		return date == null ? null : Date.valueOf(date.toLocalDate().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
	}

	/** GETWEEKNUMBER(date): the ISO week of the date. */
	public static Integer getWeekNumber(Date date) {
		return date == null ? null : date.toLocalDate().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	/** GETYEAROFWEEK(date): the year the date's ISO week belongs to. */
	public static Integer getYearOfWeek(Date date) {
		return date == null ? null : date.toLocalDate().get(IsoFields.WEEK_BASED_YEAR);
	}

	/** GETMONTHASVARCHAR(date): the month of the date, '1' ... '12'. */
	public static String getMonthAsVarchar(Date date) {
		return date == null ? null : String.valueOf(date.toLocalDate().getMonthValue());
	}

	/** GETDAYASVARCHAR(date): the day of the month of the date, '1' ... '31'. */
	public static String getDayAsVarchar(Date date) {
		return date == null ? null : String.valueOf(date.toLocalDate().getDayOfMonth());
	}

	/** GETDATEFORYEARMONTHDAY(year, month, day): the date; a day past the month's end gives its last day (29 February in other years). */
	public static Date getDateForYearMonthDay(Integer year, Integer month, Integer day) {
		if (year == null || month == null || day == null) {
			return null;
		}
		LocalDate first = LocalDate.of(year, month, 1);
		return Date.valueOf(first.withDayOfMonth(Math.min(day, first.lengthOfMonth())));
	}

	/** GETDATEFORWEEKYEAR(day, week, year): the date of the ABS day in the ISO week of the year. */
	public static Date getDateForWeekYear(Integer day, Integer week, Integer year) {
		if (day == null || week == null || year == null) {
			return null;
		}
		LocalDate monday = LocalDate.of(year, 6, 1).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week).with(DayOfWeek.MONDAY);
		return Date.valueOf(monday.plusDays(day - 1));
	}

	/** GETDAYDESCRIPTION(date): the name of the date's day in the language of the database settings' locale (English without one). */
	public static String getDayDescription(Connection c, Date date) throws SQLException {
		if (date == null) {
			return null;
		}
		String locale = Db.string(c, "select min(LOCALE) from DATABASESETTINGS");
		Locale l = locale == null ? Locale.ENGLISH : Locale.forLanguageTag(locale.replace('_', '-'));
		return date.toLocalDate().getDayOfWeek().getDisplayName(TextStyle.FULL, l);
	}

	/** F_GETNODAYSOVERLAP(start1, end1, start2, end2): the days the two periods share, both ends counted; 0 when apart. */
	public static Long getNoDaysOverlap(Date start1, Date end1, Date start2, Date end2) {
		if (start1 == null || end1 == null || start2 == null || end2 == null) {
			return null;
		}
		LocalDate from = max(start1.toLocalDate(), start2.toLocalDate());
		LocalDate to = end1.toLocalDate().isBefore(end2.toLocalDate()) ? end1.toLocalDate() : end2.toLocalDate();
		return Math.max(0, ChronoUnit.DAYS.between(from, to) + 1);
	}

	/** F_ISINYEARWEEKLIFESPAN(startYear, startWeek, year, week, endYear, endWeek): 1 when the ISO week lies in the span, else 0. */
	public static Integer isInYearWeekLifespan(Integer startYear, Integer startWeek, Integer year, Integer week, Integer endYear, Integer endWeek) {
		if (startYear == null || startWeek == null || year == null || week == null || endYear == null || endWeek == null) {
			return 0;
		}
		int yw = year * 100 + week;
		return startYear * 100 + startWeek <= yw && yw <= endYear * 100 + endWeek ? 1 : 0;
	}

	/**
	 * ISDELIVERYWEEK(year, week, frequency, offsetWeek): 'Y' when a delivery scheme of the frequency and
	 * offset delivers in the ISO week, counting every frequency-th week from the reference week of the
	 * database settings (as obvatia.dto.customer.DeliverySchemeProceduresUtil does); else 'N'.
	 */
	public static String isDeliveryWeek(Connection c, Integer year, Integer week, Integer frequency, Integer offsetWeek) throws SQLException {
		if (year == null || week == null) {
			return "N";
		}
		if (frequency == null || frequency <= 1) {
			return "Y";
		}
		Integer refYear = (Integer) Db.value(c, "select cast(min(REFERENCEYEAR) as int) from DATABASESETTINGS");
		Integer refWeek = (Integer) Db.value(c, "select cast(min(REFERENCEWEEK) as int) from DATABASESETTINGS");
		long weeks = ChronoUnit.WEEKS.between(getDateForWeekYear(1, refWeek == null ? 1 : refWeek, refYear == null ? year : refYear).toLocalDate(),
				getDateForWeekYear(1, week, year).toLocalDate());
		return Math.floorMod(weeks - (offsetWeek == null ? 0 : offsetWeek), frequency) == 0 ? "Y" : "N";
	}

	private static LocalDate max(LocalDate a, LocalDate b) {
		return a.isAfter(b) ? a : b;
	}
}
