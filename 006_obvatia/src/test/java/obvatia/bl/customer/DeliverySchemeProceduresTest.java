package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import obvatia.bl.Main;
import obvatia.server.DatabaseSettingsCache;

import java.sql.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * A delivery scheme of frequency n delivers every n-th ISO week counted from the reference week of the database
 * settings (here week 1 of 2020), shifted by its offset week.
 */
class DeliverySchemeProceduresTest {

	private MockedStatic<Main> main;
	private final DeliverySchemeProcedures procedures = new DeliverySchemeProcedures();

	@BeforeEach
	void setUp() {
		DatabaseSettingsCache settings = mock(DatabaseSettingsCache.class);
		when(settings.getReferenceWeek()).thenReturn(1);
		when(settings.getReferenceYear()).thenReturn(2020);
		// Main.getBean is static, so it is mocked to hand out the settings with reference week 1
		// of 2020.
		main = mockStatic(Main.class);
		main.when(() -> Main.getBean(DatabaseSettingsCache.class)).thenReturn(settings);
	}

	@AfterEach
	void tearDown() {
		// Closed after each test so the static mock does not stay active on this thread.
		main.close();
	}

	private boolean active(int frequency, int offset, String date) {
		return procedures.isDeliverySchemeActive(new DeliveryScheme(1, "S", frequency, offset), Date.valueOf(date));
	}

	@Test
	void everyOtherWeekKeepsItsRhythmOverAYearOfFiftyThreeWeeks() {
		// 2020 has 53 ISO weeks: week 53 of 2020 delivers, so week 1 of 2021 does not and week 2 does
		assertTrue(active(2, 0, "2020-12-28"));
		// 2021-01-01 still falls in ISO week 53 of 2020, which is 52 weeks after the reference and
		// so delivers.
		assertTrue(active(2, 0, "2021-01-01"));
		// Week 1 of 2021 is 53 weeks after the reference, odd for a frequency of 2.
		assertFalse(active(2, 0, "2021-01-04"));
		assertTrue(active(2, 0, "2021-01-11"));
	}

	@Test
	void offsetShiftsTheDeliveryWeeks() {
		// every third week from week 2 of 2020 on: weeks 2, 5, 8, ...
		assertTrue(active(3, 1, "2020-01-06"));
		// Week 4. Weeks 5 and 8 deliver, and week 9 does not.
		assertFalse(active(3, 1, "2020-01-20"));
		assertTrue(active(3, 1, "2020-01-27"));
		assertTrue(active(3, 1, "2020-02-17"));
		assertFalse(active(3, 1, "2020-02-24"));
	}
}
