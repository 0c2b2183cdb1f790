package obvatia.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Makes the calendars of the application: the current time with ISO 8601 weeks (weeks start on
 * Monday; week 1 is the first week with at least four days in the new year), whatever the
 * locale of the machine.
 */
public final class ABSCalendar {

	private ABSCalendar() {
	}

	public static Calendar getInstance() {
		Calendar calendar = new GregorianCalendar();
		// Set explicitly because the locale's defaults differ: a US locale starts weeks on Sunday
		// and counts a single day as week 1.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		return calendar;
	}
}
