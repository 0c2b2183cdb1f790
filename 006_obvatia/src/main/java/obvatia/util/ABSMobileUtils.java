package obvatia.util;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import obvatia.proxy.MobileAppCode;

/**
 * Dates exchanged with the mobile apps. Apps from the version that reads the date fields as
 * calendar values (Route Assistant 800; every version of the other apps) send and receive a date
 * as the number yyyyMMdd and a date with time as yyyyMMddHHmmss, so the device's time zone does
 * not shift the day. Older Route Assistant versions use epoch milliseconds of the server's time
 * zone.
 */
public final class ABSMobileUtils {

	private static final double RA_CALENDAR_VALUES_VERSION = 800.0;
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private ABSMobileUtils() {
	}

	private static boolean usesCalendarValues(MobileAppCode app, double version) {
		// Apps other than Route Assistant always use calendar values, whatever their version.
		return app != MobileAppCode.RA || version >= RA_CALENDAR_VALUES_VERSION;
	}

	/**
	 * Old apps send epoch milliseconds read in the server's time zone. fromEpoch and toEpoch must
	 * use the same zone for a value to come back unchanged.
	 */
	private static LocalDateTime fromEpoch(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}

	private static long toEpoch(LocalDateTime dateTime) {
		return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Reads a date sent by the app; a value of 8 digits or less is a date, a longer one a date with
	 * time.
	 */
	private static LocalDateTime readCalendarValue(long value) {
		String text = String.valueOf(value);
		// yyyyMMdd has 8 digits and yyyyMMddHHmmss has 14, so the length alone tells which form
		// was sent.
		if (text.length() <= 8) {
			return ABSDateUtils.fromLongToLocalDate(value).atStartOfDay();
		}
		return LocalDateTime.parse(text, DATE_TIME);
	}

	private static LocalDateTime read(long value, MobileAppCode app, double version) {
		return usesCalendarValues(app, version) ? readCalendarValue(value) : fromEpoch(value);
	}

	/**
	 * @return the date for the app; -1 for null
	 */
	public static long fromDateToLongForMobile(java.util.Date date, MobileAppCode app, double version) {
		if (date == null) {
			// -1 is the value the apps read as no date.
			return -1;
		}
		if (usesCalendarValues(app, version)) {
			return ABSDateUtils.fromDateToLong(date);
		}
		return date.getTime();
	}

	/**
	 * @return the date for the app; -1 for null
	 */
	public static long fromLocalDateToLongForMobile(LocalDate date, MobileAppCode app, double version) {
		if (date == null) {
			return -1;
		}
		// Old apps get the epoch milliseconds of midnight in the server's time zone.
		return usesCalendarValues(app, version) ? ABSDateUtils.fromLocalDateToLong(date) : toEpoch(date.atStartOfDay());
	}

	/**
	 * @return the time stamp for the app; -1 for null
	 */
	public static long fromTimestampToLongForMobile(Timestamp timestamp, MobileAppCode app, double version) {
		if (timestamp == null) {
			return -1;
		}
		// The 14 digits of yyyyMMddHHmmss fit in a long. Fractions of a second are dropped.
		return usesCalendarValues(app, version) ? Long.parseLong(timestamp.toLocalDateTime().format(DATE_TIME)) : timestamp.getTime();
	}

	/**
	 * The day of a date sent by the app.
	 */
	public static Date fromLongToDateForMobile(long value, MobileAppCode app, double version) {
		return Date.valueOf(read(value, app, version).toLocalDate());
	}

	/**
	 * The day of a date sent by the app.
	 */
	public static Date fromLongLocalDateToDateForMobile(long value, MobileAppCode app, double version) {
		return fromLongToDateForMobile(value, app, version);
	}

	/**
	 * A date with time sent by the app; the time stays in the date.
	 */
	public static Date fromLongLocalDateTimeToDateForMobile(long value, MobileAppCode app, double version) {
		// Unlike fromLongToDateForMobile, this keeps the time of day inside the java.sql.Date.
		return new Date(toEpoch(read(value, app, version)));
	}

	public static LocalDateTime fromLongToLocalDateTimeForMobile(long value, MobileAppCode app, double version) {
		return read(value, app, version);
	}

	/**
	 * The start of the day of a date sent by the app.
	 */
	public static LocalDateTime fromLongToLocalDateTimeNoTimeForMobile(long value, MobileAppCode app, double version) {
		return read(value, app, version).toLocalDate().atStartOfDay();
	}

	public static Timestamp fromLongToTimestampForMobile(long value, MobileAppCode app, double version) {
		return Timestamp.valueOf(read(value, app, version));
	}
}
