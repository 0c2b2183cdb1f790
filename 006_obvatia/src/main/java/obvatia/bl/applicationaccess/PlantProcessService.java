/*
 * Records run status for plant processes and computes when each process should run next. The
 * status methods set a status code on the PlantProcess, optionally recompute its scheduled time,
 * and persist it through pdPlantProcess.updateStatusForPlantProcessRun, whose flag is true when
 * the schedule was recomputed. computePlantProcessScheduledDateTime either steps the stored time
 * forward by a fixed interval (frequency codes up to 20) or falls back to
 * computePlantProcessFirstRun. That method builds a start calendar from the current minute and the
 * process start time, then picks one static helper by frequency code range. The helper moves that
 * calendar in place to the next matching minute, day, weekday, day of month or day of year
 * strictly after now.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;

import org.springframework.stereotype.Service;

@Service
public class PlantProcessService extends GenericService implements MethodObject {

	private PDPlantProcess pdPlantProcess;
	
	/**
	 * Unlike updateStatusForPlantProcess, this recomputes the schedule whenever rescheduleProcess
	 * is true, even if the stored time is still in the future. It always passes true to the
	 * persistence call.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void putStatusINPROGRESS(PlantProcess plantprocess,
			boolean rescheduleProcess, ApplicationServer inProgressAt)
			throws ServerArchipelException {
		plantprocess.setStatus(1);
		plantprocess.setApplicationServer(inProgressAt);
		plantprocess.setLastRun(new Timestamp(ABSCalendar.getInstance()
				.getTimeInMillis()));
		if (rescheduleProcess) {
			plantprocess
					.setScheduledDateTime(computePlantProcessScheduledDateTime(plantprocess));
		}
		pdPlantProcess.updateStatusForPlantProcessRun(plantprocess, true);
	}

	/**
	 * Has no transaction annotation of its own, so it writes within the caller's transaction. It
	 * reschedules only when the stored time is already due.
	 */
	public void putStatusFAILED(PlantProcess plantprocess,
			boolean rescheduleProcess) throws ServerArchipelException {
		plantprocess.setStatus(3);
		updateStatusForPlantProcess(plantprocess, rescheduleProcess);
	}

	/**
	 * Same logic as updateStatusForPlantProcess, but annotated for a new, committing transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateStatusForPlantProcessNewTrans(
			PlantProcess plantprocess, boolean rescheduleProcess)
			throws ServerArchipelException {
		updateStatusForPlantProcess(plantprocess, rescheduleProcess);
	}

	/**
	 * Reschedules only when both the flag is set and the stored scheduled time is at or before
	 * now. Otherwise it persists with false, leaving the schedule unchanged.
	 */
	public void updateStatusForPlantProcess(PlantProcess plantprocess,
			boolean rescheduleProcess) throws ServerArchipelException {
		if (rescheduleProcess
				&& ABSDateUtils.compareTimestamps(plantprocess
						.getScheduledDateTime(), new Timestamp(System
						.currentTimeMillis()), false) <= 0) {

			plantprocess
					.setScheduledDateTime(computePlantProcessScheduledDateTime(plantprocess));
			pdPlantProcess.updateStatusForPlantProcessRun(
					plantprocess, true);

		} else {
			pdPlantProcess.updateStatusForPlantProcessRun(
					plantprocess, false);
		}
	}

	/**
	 * Frequency codes fall into ranges: below 20 uses minute intervals, 20–25 daily, 31–37 weekly,
	 * 41–43 monthly by day, 51–57 monthly by weekday, 58 the 15th, and 60–61 yearly. Codes below
	 * 20 that computeHigherFrequencies does not know throw. Any other code returns the start time
	 * unchanged.
	 */
	public Timestamp computePlantProcessFirstRun(PlantProcess plantProcess)
			throws ServerArchipelException {
		int frequency = plantProcess.getFrequency();
		Calendar now = getCurrentCalendar();
		now.clear(Calendar.MILLISECOND);
		now.clear(Calendar.SECOND);

		// Cloned so that the helpers can move the start calendar while now stays a fixed reference
		// with seconds and milliseconds cleared.
		Calendar startingTimeCal = (Calendar) now.clone();
		if (plantProcess.getStartTime() != null) {
			LocalTime startTimePP = plantProcess.getStartTime().toLocalTime();
			// The hour comes from the existing scheduled time when there is one, and the minute
			// always comes from the start time. Example: start 08:30 and scheduled 14:00 give
			// 14:30 today.
			startingTimeCal.set(Calendar.HOUR_OF_DAY, plantProcess.getScheduledDateTime() == null ? startTimePP.getHour()
					: plantProcess.getScheduledDateTime().toLocalDateTime()
							.getHour());
			startingTimeCal.set(Calendar.MINUTE, startTimePP.getMinute());
		} else {
			startingTimeCal.setTime(now.getTime());
		}

		// The ranges do not overlap, so at most one of these branches changes the calendar.
		if (frequency < 20) {
			computeHigherFrequencies(frequency, now, startingTimeCal);
		}

		if (frequency >= 20 && frequency <= 25) {
			computeFrequencyDaily(frequency, now, startingTimeCal);
		}

		if (frequency >= 31 && frequency <= 37) {
			computeFrequencyWeekly(frequency, now, startingTimeCal);
		}

		if (frequency >= 41 && frequency <= 43) {
			computeFrequencyMonthly(frequency, now, startingTimeCal);
		}

		if (frequency >= 51 && frequency <= 57) {
			computeFrequencyMonthly2(frequency, now, startingTimeCal);
		}

		// Example: start time 09:00 and now the 20th of a month at 10:00 give the 15th at 09:00,
		// which is not after now, so the result is the 15th of the next month.
		if (frequency == 58) {
			startingTimeCal.set(Calendar.DATE, 15);
			if (ABSDateUtils
					.compareTimestamps(new Timestamp(startingTimeCal.getTime()
							.getTime()), new Timestamp(now.getTime().getTime()),
							false) <= 0) {
				startingTimeCal.add(Calendar.MONTH, 1);
			}
		}

		if (frequency == 60 || frequency == 61) {
			computeFrequencyYearly(frequency, now, startingTimeCal);
		}

		return new Timestamp(startingTimeCal.getTime().getTime());
	}


	/**
	 * Maps codes 10–15 to intervals of 1, 5, 10, 15, 30 and 60 minutes; any other code throws. The
	 * start time is then stepped by that interval until it is strictly after now. Example: start
	 * 08:00, now 08:47 and code 13 step through 08:15, 08:30 and 08:45 to 09:00.
	 */
	private static void computeHigherFrequencies(int frequency,
			final Calendar now, Calendar startingTimeCal)
			throws ServerArchipelException {
		int value = 0;
		switch (frequency) {
		case 10:
			value = 1;
			break;
		case 11:
			value = 5;
			break;
		case 12:
			value = 10;
			break;
		case 13:
			value = 15;
			break;
		case 14:
			value = 30;
			break;
		case 15:
			value = 60;
			break;
		default:
			value = 0;
			break;
		}

		if (value == 0)
			throw new ServerArchipelException("Process frequency unknown!");

		// Gives the start calendar the same DST offset as now before the millisecond comparison
		// below.
		startingTimeCal.set(Calendar.DST_OFFSET, now
				.get(Calendar.DST_OFFSET));
		// If the start time is already after now, the loop does not run and that later time today
		// is kept.
		while (startingTimeCal.getTimeInMillis() <= now.getTimeInMillis())
			startingTimeCal.add(Calendar.MINUTE, value);

	}

	/**
	 * Code 60 targets January 1 and code 61 December 31 of the current year. If that time is not
	 * after now, it moves one year on. Example: code 60 on January 2 gives January 1 of the next
	 * year.
	 */
	private static void computeFrequencyYearly(int frequency,
			final Calendar now, Calendar startingTimeCal) {
		if (frequency == 60)
			startingTimeCal.set(Calendar.DAY_OF_YEAR, 1);
		else {
			startingTimeCal.set(Calendar.MONTH, 11);
			startingTimeCal.set(Calendar.DATE, 31);
		}

		if (ABSDateUtils
				.compareTimestamps(new Timestamp(startingTimeCal.getTime()
						.getTime()),
						new Timestamp(now.getTime().getTime()), false) <= 0) {
			startingTimeCal.add(Calendar.YEAR, 1);
		}
	}

	/**
	 * Codes 51–57 map to Monday through Sunday, and the target is the first such weekday of the
	 * month. If that time is not after now, the next month's first such weekday is used.
	 */
	private static void computeFrequencyMonthly2(int frequency,
			final Calendar now, Calendar startingTimeCal) {
		int dayOfWeek = 0;

		switch (frequency) {
		case 51:
			dayOfWeek = Calendar.MONDAY;
			break;
		case 52:
			dayOfWeek = Calendar.TUESDAY;
			break;
		case 53:
			dayOfWeek = Calendar.WEDNESDAY;
			break;
		case 54:
			dayOfWeek = Calendar.THURSDAY;
			break;
		case 55:
			dayOfWeek = Calendar.FRIDAY;
			break;
		case 56:
			dayOfWeek = Calendar.SATURDAY;
			break;
		case 57:
			dayOfWeek = Calendar.SUNDAY;
			break;
		}

		startingTimeCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		startingTimeCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);

		if (ABSDateUtils
				.compareTimestamps(new Timestamp(startingTimeCal.getTime()
						.getTime()),
						new Timestamp(now.getTime().getTime()), false) <= 0) {
			startingTimeCal.add(Calendar.MONTH, 1);
			startingTimeCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
			startingTimeCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
		}

		// The first occurrence of a weekday always falls on days 1–7. If the resolved date is
		// later, the calendar is moved one week, forward when weeks start on Sunday and back
		// otherwise, and the weekday is set again.
		if (startingTimeCal.get(Calendar.DATE) > 7) {
			startingTimeCal.add(Calendar.WEEK_OF_YEAR, startingTimeCal
					.getFirstDayOfWeek() == Calendar.SUNDAY ? 1 : -1);
			startingTimeCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		}
	}

	/**
	 * Code 41 targets day 1, code 42 day 2 and code 43 the last day of the current month. If that
	 * time is not after now, it moves one month on.
	 */
	private static void computeFrequencyMonthly(int frequency,
			final Calendar now, Calendar startingTimeCal) {
		int dayOfMonth = 0;

		switch (frequency) {
		case 41:
			dayOfMonth = 1;
			break;
		case 42:
			dayOfMonth = 2;
			break;
		case 43:
			dayOfMonth = startingTimeCal
					.getActualMaximum(Calendar.DAY_OF_MONTH);
			break;
		}

		startingTimeCal.set(Calendar.DATE, dayOfMonth);

		if (ABSDateUtils
				.compareTimestamps(new Timestamp(startingTimeCal.getTime()
						.getTime()),
						new Timestamp(now.getTime().getTime()), false) <= 0) {
			startingTimeCal.add(Calendar.MONTH, 1);
			// Adding a month keeps the day number when it fits, so code 43 resets it to the new
			// month's last day. Example: April 30 plus one month is May 30, which is corrected to
			// May 31.
			if (frequency == 43) {
				startingTimeCal.set(Calendar.DATE, startingTimeCal
						.getActualMaximum(Calendar.DATE));
			}
		}
	}

	/**
	 * Codes 31–37 map to Monday through Sunday. Setting the weekday moves within the calendar's
	 * current week, which can land before today; if the result is not after now, seven days are
	 * added.
	 */
	private static void computeFrequencyWeekly(int frequency,
			final Calendar now, Calendar startingTimeCal) {
		int dayOfWeek = startingTimeCal.get(Calendar.DAY_OF_WEEK);
		switch (frequency) {
		case 31:
			dayOfWeek = Calendar.MONDAY;
			break;
		case 32:
			dayOfWeek = Calendar.TUESDAY;
			break;
		case 33:
			dayOfWeek = Calendar.WEDNESDAY;
			break;
		case 34:
			dayOfWeek = Calendar.THURSDAY;
			break;
		case 35:
			dayOfWeek = Calendar.FRIDAY;
			break;
		case 36:
			dayOfWeek = Calendar.SATURDAY;
			break;
		case 37:
			dayOfWeek = Calendar.SUNDAY;
			break;
		}

		startingTimeCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

		if (ABSDateUtils
				.compareTimestamps(new Timestamp(startingTimeCal.getTime()
						.getTime()),
						new Timestamp(now.getTime().getTime()), false) <= 0) {
			startingTimeCal.add(Calendar.DATE, 7);
		}
	}

	/**
	 * Codes 20–25: first move to tomorrow if today's start time is not after now. Then skip
	 * excluded days using the Calendar constants Sunday 1, Monday 2 and Saturday 7. Code 21 skips
	 * Monday, 22 Sunday, 23 Saturday, 24 Sunday and Monday, and 25 Saturday and Sunday. Example:
	 * code 25 landing on Saturday adds two days to reach Monday.
	 */
	private static void computeFrequencyDaily(int frequency, final Calendar now,
			Calendar startingTimeCal) {
		if (startingTimeCal.getTimeInMillis() <= now.getTimeInMillis()) {
			startingTimeCal.add(Calendar.DATE, 1);
		}

		int dayOfWeek = startingTimeCal.get(Calendar.DAY_OF_WEEK);
		if ((frequency == 21 && dayOfWeek == 2)
				|| (frequency == 22 && dayOfWeek == 1)
				|| (frequency == 23 && dayOfWeek == 7)
				|| (frequency == 24 && (dayOfWeek == 1 || dayOfWeek == 2))
				|| (frequency == 25 && (dayOfWeek == 7 || dayOfWeek == 1))) {

			int daysToAdd = 1;

			if ((frequency == 24 && dayOfWeek == 1)
					|| (frequency == 25 && dayOfWeek == 7)) {
				daysToAdd += 1;
			}
			startingTimeCal.add(Calendar.DATE, daysToAdd);
		}
	}

	/**
	 * For codes up to 20, the timestamp from getScheduledDateTime is advanced in place by the
	 * process's millisecond interval until it is after now. Example: scheduled 10:00, a 15-minute
	 * interval and now 10:40 give 10:45. The loop relies on a positive interval to end. Higher
	 * codes are recomputed from scratch by computePlantProcessFirstRun.
	 */
	public Timestamp computePlantProcessScheduledDateTime(
			PlantProcess plantProcess) throws ServerArchipelException {

		Timestamp scheduledDateTimePP = plantProcess.getScheduledDateTime();
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		if (plantProcess.getFrequency() <= 20 ) {
			while (ABSDateUtils.compareTimestamps(scheduledDateTimePP, now,
					true) <= 0) {
				scheduledDateTimePP
						.setTime(scheduledDateTimePP.getTime()
								+ (plantProcess
										.getMillisecondsScheduledProcessFrequency()));
			}

			return scheduledDateTimePP;

		} else {
			return computePlantProcessFirstRun(plantProcess);
		}
	}

	/**
	 * The source of the current time for computePlantProcessFirstRun; as a public instance method
	 * it can be overridden.
	 */
	public Calendar getCurrentCalendar() {
		return ABSCalendar.getInstance();
	}
	
}
