/*
 * Pins the date conventions of ABSDateUtils with fixed dates: dates as yyyyMMdd longs, ISO weeks
 * that cross a year end, ABS weekdays numbered Monday 1 to Sunday 7, null as an open end date, and
 * working days that skip weekends.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * Dates as yyyyMMdd numbers, ISO weeks and the ABS day numbers.
 */
class ABSDateUtilsTest {

	@Test
	void dateTravelsAsYyyyMMddAndBack() {
		Date date = Date.valueOf("2024-01-31");
		// 2024-01-31 becomes 2024 * 10000 + 1 * 100 + 31 = 20240131.
		assertEquals(20240131L, ABSDateUtils.fromDateToLong(date));
		assertEquals(date, ABSDateUtils.fromLongToDate(20240131L));
	}

	@Test
	void missingDateRoundTripsAsNull() {
		assertNull(ABSDateUtils.fromLongToDate(ABSDateUtils.fromDateToLong(null)));
	}

	@Test
	void timeBeforeTheEpochHourRoundTrips() {
		// Thirty minutes before the epoch, a negative millisecond value, which the long encoding
		// has to carry through unchanged.
		Time halfPastMidnightInBrussels = new Time(-30 * 60 * 1000L);
		assertEquals(halfPastMidnightInBrussels, ABSDateUtils.fromLongToTime(ABSDateUtils.fromTimeToLong(halfPastMidnightInBrussels)));
	}

	@Test
	void weekAtTheTurnOfTheYearBelongsToTheNextYear() {
		Date date = Date.valueOf("2024-12-30");
		// Monday 2024-12-30 shares its ISO week with Thursday 2025-01-02, so it is week 1 of 2025;
		// 2020, a leap year that began on a Wednesday, has 53 weeks.
		assertEquals(1, ABSDateUtils.getWeekNumber(date));
		assertEquals(2025, ABSDateUtils.getYearNumberOfWeek(date));
		assertEquals(53, ABSDateUtils.getWeeksInYear(2020));
	}

	@Test
	void yearWeekDayGivesTheDateOfThatWeek() {
		assertEquals(Date.valueOf("2024-12-30"), ABSDateUtils.getDateFromYearWeekDay(2025, 1, Calendar.MONDAY));
		assertEquals(Date.valueOf("2025-01-05"), ABSDateUtils.getLastWeekDate(2025, 1));
	}

	@Test
	void absDaysRunFromMondayToSunday() {
		assertEquals(7, ABSDateUtils.getABSDayOfWeek(Date.valueOf("2024-06-09")));
		assertEquals(Calendar.SUNDAY, ABSDateUtils.fromABSToJavaDayOfWeek(7));
		assertEquals(1, ABSDateUtils.fromJavaToABSDayOfWeek(Calendar.MONDAY));
	}

	@Test
	void nullDateComparesAsOpenEnd() {
		assertTrue(ABSDateUtils.compareSQLDates(null, Date.valueOf("2050-01-01")) > 0);
	}

	@Test
	void workingDaysSkipTheWeekend() {
		// Thursday 6 June plus two working days: Friday 7 counts one, the weekend is skipped, and
		// Monday 10 counts two.
		assertEquals(LocalDate.of(2024, 6, 10), ABSDateUtils.addWorkingDaysWithoutWeekend(LocalDate.of(2024, 6, 6), 2));
	}

	@Test
	void lastMonthDateOfDecemberBeforeJanuary() {
		// Month -1 rolls back into December of the year before.
		assertEquals(Date.valueOf("2023-12-31"), ABSDateUtils.getLastMonthDate(2024, -1));
	}
}
