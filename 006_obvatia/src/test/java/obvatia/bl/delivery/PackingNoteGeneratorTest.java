package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.dal.customer.PDNonBusinessDay;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Packing note generation for customers that count their standard quantity per week: the days from
 * the delivery date up to the department's next open delivery day, each with its close status.
 */
class PackingNoteGeneratorTest {

	/** Close statuses of the department's non-business days; 1, 2 and 4 mean closed. */
	private static final Map<String, Integer> CLOSED = Map.of("2024-01-10", 2, "2024-01-11", 1);

	/**
	 * Mocked so closures and moved deliveries come from the stubs below, not from a database.
	 */
	private final PDNonBusinessDay pdNonBusinessDay = mock(PDNonBusinessDay.class);

	private final Department department = new Department(1);

	PackingNoteGeneratorTest() throws Exception {
		ArrayList<DeliveryDay> days = new ArrayList<>();
		for (int dayNumber : new int[] { 1, 4 }) { // Monday and Thursday
			DeliveryDay day = new DeliveryDay();
			day.setDayNumber((byte) dayNumber);
			days.add(day);
		}
		department.setAllDeliveryDays(days);
		// A date missing from CLOSED maps to -1, which nonBusinessDay turns into null, so that day
		// counts as open; listed closures never move (0 days).
		when(pdNonBusinessDay.getDepartmentNonBusinessDay(any(), any())).thenAnswer(call -> nonBusinessDay(
				CLOSED.getOrDefault(call.getArgument(1).toString(), -1), 0));
		// a delivery moved onto Friday 12 January
		when(pdNonBusinessDay.isDateAMovedDeliveryDate(any(), any()))
				.thenAnswer(call -> "2024-01-12".equals(call.getArgument(1).toString()));
	}

	private static NonBusinessDay nonBusinessDay(int closeStatus, int moveDays) {
		// A negative close status stands for "no non-business day": the generator then gets null,
		// not a day with status 0.
		if (closeStatus < 0) {
			return null;
		}
		NonBusinessDay day = new NonBusinessDay();
		day.setCloseStatus(closeStatus);
		day.setMoveDays(moveDays);
		return day;
	}

	/**
	 * Each helper day is rendered as "date/closeStatus", for example "2024-01-10/2", so whole
	 * lists compare as strings.
	 */
	private List<String> helperDates(String deliveryDate, NonBusinessDay nonBusinessDay) throws Exception {
		return PackingNoteGenerator.buildHelperDatesPerDepartment(Date.valueOf(deliveryDate), department, nonBusinessDay, pdNonBusinessDay)
				.stream().map(day -> day.getDate() + "/" + day.getCloseStatus()).toList();
	}

	@Test
	void closedDeliveryDaysAreSkippedUntilAnOpenOrMovedDeliveryDay() throws Exception {
		// Thursday is closed, so the search runs on to the moved delivery on Friday
		assertEquals(List.of("2024-01-08/0", "2024-01-09/0", "2024-01-10/2", "2024-01-11/1"), helperDates("2024-01-08", null));
		// without closures the next Thursday ends the list
		assertEquals(List.of("2024-01-15/0", "2024-01-16/0", "2024-01-17/0"), helperDates("2024-01-15", null));
	}

	@Test
	void aMovedDeliveryStartsOnTheMovedDateWithItsCloseStatus() throws Exception {
		// Monday 15 is closed and moved by one day: the list starts on (open) Tuesday 16
		assertEquals(List.of("2024-01-16/0", "2024-01-17/0"), helperDates("2024-01-15", nonBusinessDay(1, 1)));
	}
}
