package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Delivery days of the week (1 Monday ... 7 Sunday) and the next or previous one of a day.
 */
class DayTest {

	@Test
	void nextAndPreviousDeliveryDayGoRoundTheWeek() {
		// With days 2 and 5, the next day after 3 is 5 and after 6 wraps round to 2. A delivery
		// day is its own next day, and the day before 1 wraps back to 5.
		List<Day> days = Arrays.asList(new Day(2), new Day(5));
		assertEquals(5, Day.getNextDeliveryDay(3, days));
		assertEquals(2, Day.getNextDeliveryDay(6, days));
		assertEquals(5, Day.getNextDeliveryDay(5, days));
		assertEquals(2, Day.getPreviousDeliveryDay(4, days));
		assertEquals(5, Day.getPreviousDeliveryDay(1, days));
		// without delivery days the day itself is kept
		assertEquals(4, Day.getNextDeliveryDay(4, new ArrayList<>()));
	}

	@Test
	void deliveryDaysAreFoundByDayNumber() {
		DeliveryDay tuesday = new DeliveryDay(new Day(2));
		List<DeliveryDay> days = Arrays.asList(tuesday);
		// DeliveryDay lists are accepted too, and are matched by their day number.
		assertTrue(Day.containsDay(days, 2));
		assertFalse(Day.containsDay(days, 3));
		assertEquals(2, Day.getPreviousDeliveryDay(3, days));
	}
}
