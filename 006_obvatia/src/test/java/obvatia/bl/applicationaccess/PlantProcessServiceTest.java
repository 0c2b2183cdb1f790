package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The next run of a scheduled plant process: a minutes process steps from its passed schedule to
 * the first slot after now, a failed run gets the failed status and is rescheduled only when its
 * schedule has passed, and the weekday codes skip the excluded days.
 */
class PlantProcessServiceTest {

	private final PDPlantProcess pdPlantProcess = mock(PDPlantProcess.class);

	/**
	 * The current calendar is fixed so that first runs computed from it do not depend on the day
	 * the test runs.
	 */
	private final PlantProcessService service = new PlantProcessService() {
		@Override
		public Calendar getCurrentCalendar() {
			// Saturday 1 June 2024, 10:00
			return new GregorianCalendar(2024, Calendar.JUNE, 1, 10, 0);
		}
	};

	PlantProcessServiceTest() {
		// The data layer is put in by reflection, so the mock receives the status update.
		ReflectionTestUtils.setField(service, "pdPlantProcess", pdPlantProcess);
	}

	private static PlantProcess plantProcess(int frequency, LocalDateTime scheduled) {
		PlantProcess plantProcess = new PlantProcess(9);
		plantProcess.setFrequency(frequency);
		plantProcess.setScheduledDateTime(scheduled == null ? null : Timestamp.valueOf(scheduled));
		return plantProcess;
	}

	@Test
	void failedRunOfMinutesProcessIsRescheduledToTheFirstSlotAfterNow() throws Exception {
		// every 5 minutes, last scheduled 12.5 minutes ago: the next slot is 2.5 minutes ahead
		LocalDateTime scheduled = LocalDateTime.now().withNano(0).minusSeconds(750);
		// With code 11, slots fall 5, 10 and 15 minutes after the schedule. The first one after
		// now is +15 minutes, which is now + 2.5 minutes.
		PlantProcess plantProcess = plantProcess(11, scheduled);

		// This fails the test if stepping the schedule forward does not finish within five
		// seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> service.putStatusFAILED(plantProcess, true));

		// Status 3 is set whether or not the schedule moves, as the next test shows.
		assertEquals(3, plantProcess.getStatus());
		assertEquals(Timestamp.valueOf(scheduled.plusMinutes(15)), plantProcess.getScheduledDateTime());
		// The flag is true here, where the schedule moved, and false below, where the schedule was
		// kept.
		verify(pdPlantProcess).updateStatusForPlantProcessRun(plantProcess, true);
	}

	@Test
	void failedRunKeepsAScheduleStillAhead() throws Exception {
		LocalDateTime scheduled = LocalDateTime.now().plusHours(2);
		PlantProcess plantProcess = plantProcess(11, scheduled);

		service.putStatusFAILED(plantProcess, true);

		assertEquals(3, plantProcess.getStatus());
		assertEquals(Timestamp.valueOf(scheduled), plantProcess.getScheduledDateTime());
		verify(pdPlantProcess).updateStatusForPlantProcessRun(plantProcess, false);
	}

	@Test
	void weekdaysProcessSkipsTheWeekend() throws Exception {
		// With no scheduled date, the first run comes from the start time and the weekday code
		// alone.
		PlantProcess plantProcess = plantProcess(25, null);
		plantProcess.setStartTime(Time.valueOf("08:00:00"));

		// 08:00 has passed on Saturday; Sunday is skipped as well
		assertEquals(Timestamp.valueOf("2024-06-03 08:00:00"), service.computePlantProcessFirstRun(plantProcess));
	}

	@Test
	void unknownMinutesCodeIsRefused() {
		// Code 16 is refused with an exception instead of getting a default schedule.
		assertThrows(ServerArchipelException.class, () -> service.computePlantProcessFirstRun(plantProcess(16, null)));
	}
}
