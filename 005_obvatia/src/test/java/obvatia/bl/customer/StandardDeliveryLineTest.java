/*
 * Checks the temporary stops of a standard delivery line and the rent weeks it yields. A stop is
 * set either by start and end week, repeating each year unless a year is set, or by start and end
 * date. The line has a lookup for each kind that finds the stop covering a date. Rent weeks are
 * numbers of the form year * 100 + week, limited to the line's active dates.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Temporary delivery stops of a standard delivery line and the weeks rent is charged.
 */
class StandardDeliveryLineTest {

	private static TemporaryDeliveryStop weekStop(int startWeek, int endWeek) {
		TemporaryDeliveryStop stop = new TemporaryDeliveryStop(1);
		stop.setTemporaryStopStartWeek(startWeek);
		stop.setTemporaryStopEndWeek(endWeek);
		return stop;
	}

	@Test
	void stopsApplyByKind() {
		TemporaryDeliveryStop winter = weekStop(51, 2);
		TemporaryDeliveryStop summer2024 = weekStop(30, 32);
		summer2024.setTemporaryStopYear(2024);
		TemporaryDeliveryStop dates = new TemporaryDeliveryStop(3);
		dates.setTemporaryStopStartDate(Date.valueOf("2024-05-06"));
		dates.setTemporaryStopEndDate(Date.valueOf("2024-05-10"));
		StandardDeliveryLine sdl = new StandardDeliveryLine(1);
		sdl.setTemporaryDeliveryStops(Arrays.asList(winter, summer2024, dates));

		// weeks 51 to 2 run over the turn of the year
		assertSame(winter, sdl.getWeekStop(Date.valueOf("2025-01-08")));
		// A stop with a year set is not found as a plain week stop, only through the year-week
		// lookup, and only in its own year.
		assertNull(sdl.getWeekStop(Date.valueOf("2024-07-24")));
		assertSame(summer2024, sdl.getYearWeekStop(Date.valueOf("2024-07-24")));
		assertFalse(sdl.hasYearWeekStop(Date.valueOf("2025-07-23")));
		// The end date of a date stop still lies inside it; the next day does not.
		assertTrue(sdl.hasDateStop(Date.valueOf("2024-05-10")));
		assertFalse(sdl.hasDateStop(Date.valueOf("2024-05-11")));
		// the stop of 8 January 2025 started on the Monday of week 51 of 2024
		assertEquals(Date.valueOf("2024-12-16"), sdl.getFirstStopDate(Date.valueOf("2025-01-08")));
	}

	@Test
	void rentWeeksOnlyWhileTheLineIsActive() {
		StandardDeliveryLine sdl = new StandardDeliveryLine(1);
		sdl.setDateActive(Date.valueOf("2024-01-10"));
		sdl.setDateInactive(Date.valueOf("2024-01-20"));
		// Of weeks 1 to 5 of 2024, only weeks 2 and 3 overlap the active dates 10 to 20 January,
		// giving 202402 and 202403.
		assertEquals(Arrays.asList(202402, 202403), sdl.getDeliveryRentWeeksInRange(2024, 1, 5));
	}
}
