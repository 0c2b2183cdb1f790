package obvatia.util;

import obvatia.exceptions.ExceptionHandlerServer;
import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/**
 * Utilities of the server processes: year/week and date helpers, system settings, and the
 * messages a process shows to the user and writes to its log file at the same time.
 */
public final class ABSServerUtils {

	private ABSServerUtils() {
	}

	private static LocalDate toLocalDate(Date date) {
		// A java.sql.Date gives its day directly. Any other Date is read in the server's time
		// zone. A null date throws NullPointerException.
		if (date instanceof java.sql.Date) {
			return ((java.sql.Date) date).toLocalDate();
		}
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	// ---------------------------------------------------------------- messages

	/**
	 * Shows the message and writes it as a line to the log; when the log cannot be written the
	 * user sees the logging error.
	 */
	public static void showMessage(String message, ProxyCallbackProgressListener proxyPL, Writer log, String loggingError) {
		// The user sees the message before it is written, so a failing log still shows it.
		if (proxyPL != null)
			proxyPL.setMessage(message);
		writeLine(message, proxyPL, log, loggingError);
	}

	public static void showWarningMessage(String message, ProxyCallbackProgressListener proxyPL, Writer log, String loggingError) {
		if (proxyPL != null)
			proxyPL.setWarningMessage(message);
		writeLine(message, proxyPL, log, loggingError);
	}

	public static void showErrorMessage(String message, ProxyCallbackProgressListener proxyPL, Writer log, String loggingError) {
		if (proxyPL != null)
			proxyPL.setErrorMessage(message);
		writeLine(message, proxyPL, log, loggingError);
	}

	private static void writeLine(String message, ProxyCallbackProgressListener proxyPL, Writer log, String loggingError) {
		// Without a log, only the listener gets the message.
		if (log == null) {
			return;
		}
		try {
			log.write(message + System.lineSeparator());
			log.flush();
		} catch (IOException e) {
			// A log that cannot be written does not stop the process; the user sees loggingError
			// instead.
			if (proxyPL != null)
				proxyPL.setErrorMessage(loggingError);
		}
	}

	// ---------------------------------------------------------------- settings

	/**
	 * A setting that cannot be read counts as off.
	 */
	public static boolean getBooleanSetting(Plant plant, String settingName) {
		try {
			return Main.getBean(SystemSettingsAndModulesMgr.class).getBooleanSettingValue(plant, settingName);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Reading the setting " + settingName);
			return false;
		}
	}

	/**
	 * Unlike getBooleanSetting, a failure here reaches the caller.
	 */
	public static int getIntSetting(Plant plant, String settingName) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant, settingName);
	}

	// ---------------------------------------------------------------- years and weeks

	/**
	 * Compares two ISO year/weeks.
	 */
	public static int compareYearWeeks(int year1, int week1, int year2, int week2) {
		// Year first, then week: 2024/52 comes before 2025/1.
		return year1 != year2 ? Integer.compare(year1, year2) : Integer.compare(week1, week2);
	}

	/**
	 * Whether the second ISO year/week is the week right after the first (week 52 or 53 is
	 * followed by week 1 of the next year).
	 */
	public static boolean areWeeksConsecutive(int year1, int week1, int year2, int week2) {
		if (year1 == year2) {
			return week2 == week1 + 1;
		}
		// Across a year, only the last week of year1 (as ABSDateUtils.getWeeksInYear gives it) is
		// followed by week 1. In a year of 53 weeks, week 52 followed by week 1 is not
		// consecutive.
		return year2 == year1 + 1 && week2 == 1 && week1 == ABSDateUtils.getWeeksInYear(year1);
	}

	/**
	 * The rest of the division, never negative (-1 rest 4 gives 3).
	 */
	public static int calculateRest(int value, int divisor) {
		// A divisor of 0 throws ArithmeticException.
		return Math.floorMod(value, divisor);
	}

	/**
	 * The ISO year (two digits) and week of the date, e.g. "2405".
	 */
	public static String getYYWK(Date date) {
		LocalDate day = toLocalDate(date);
		// This is the week-based year, not the calendar year, so the last days of December can
		// give week 01 of the next year. Both parts are padded: year 2005, week 3 gives "0503".
		return String.format("%02d%02d", day.get(IsoFields.WEEK_BASED_YEAR) % 100, day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
	}

	/**
	 * The number of ends of week (Sundays) after the first date up to and including the second.
	 */
	public static int getNoWeeksEndsInBetween(Date fromDate, Date toDate) {
		int count = 0;
		// The first date itself is not counted. Sunday to the next Sunday gives 1, and a second
		// date before the first gives 0.
		for (LocalDate day = toLocalDate(fromDate).plusDays(1); !day.isAfter(toLocalDate(toDate)); day = day.plusDays(1)) {
			if (day.getDayOfWeek() == DayOfWeek.SUNDAY) {
				count++;
			}
		}
		return count;
	}

	// ---------------------------------------------------------------- dates

	/**
	 * A new date object for "no date": the ABS min date.
	 */
	public static java.sql.Date getABSNullDate() {
		return ABSDateUtils.getABSMinDate();
	}

	public static boolean isABSMaxDate(Date date) {
		return ABSDateUtils.isABSMaxDate(date);
	}

	/**
	 * The day of the date, without time.
	 */
	public static java.sql.Date getDateClear(Date date) {
		return date == null ? null : java.sql.Date.valueOf(toLocalDate(date));
	}

	/**
	 * The earlier of two dates; when one is null the other one.
	 */
	public static java.sql.Date getMinDate(Date date1, Date date2) {
		return ABSDateUtils.getMinDateAcceptNull(date1, date2);
	}

	public static int getHourOfDay(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		// The hour is read in the server's time zone, from 0 to 23.
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * The number of whole hours between the two moments, whatever their order.
	 */
	public static long getNoHoursInBetween(Date date1, Date date2) {
		// Whole hours, cut off: 119 minutes give 1.
		return Math.abs(date2.getTime() - date1.getTime()) / (60L * 60L * 1000L);
	}

	/**
	 * Every date from the first to the last, both included.
	 */
	public static ArrayList<Date> calculateAllDatesInPeriod(Date fromDate, Date toDate) {
		ArrayList<Date> dates = new ArrayList<>();
		LocalDate end = toLocalDate(toDate);
		// Only the days count, not the times. A first date after the last gives an empty list.
		for (LocalDate day = toLocalDate(fromDate); !day.isAfter(end); day = day.plusDays(1)) {
			dates.add(java.sql.Date.valueOf(day));
		}
		return dates;
	}

	/**
	 * Every date from the first to the last (both included) that falls on the ABS day (1 Monday
	 * ... 7 Sunday).
	 */
	public static ArrayList<Date> getWeekDayOccurrencesInInterval(Date fromDate, Date toDate, int absDay) {
		ArrayList<Date> dates = new ArrayList<>();
		LocalDate end = toLocalDate(toDate);
		for (LocalDate day = toLocalDate(fromDate); !day.isAfter(end); day = day.plusDays(1)) {
			// absDay matches the DayOfWeek numbering. A value outside 1 to 7 gives an empty list.
			if (day.getDayOfWeek().getValue() == absDay) {
				dates.add(java.sql.Date.valueOf(day));
			}
		}
		return dates;
	}

	/**
	 * Whether the list holds the day of the date (the time is not compared).
	 */
	public static boolean containsDate(List<? extends Date> dates, Date date) {
		if (dates == null || date == null) {
			return false;
		}
		LocalDate day = toLocalDate(date);
		for (Date element : dates) {
			// Null elements in the list are skipped.
			if (element != null && toLocalDate(element).equals(day)) {
				return true;
			}
		}
		return false;
	}

	public static XMLGregorianCalendar fromTimestampToXMLGregorianCalendar(Timestamp timestamp) throws DatatypeConfigurationException {
		if (timestamp == null) {
			return null;
		}
		// The calendar is in the server's time zone, so the XML value carries that offset. Only
		// the milliseconds of the time stamp are kept.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(timestamp);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
	}

}
