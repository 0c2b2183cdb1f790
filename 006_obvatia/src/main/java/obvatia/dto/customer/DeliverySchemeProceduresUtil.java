package obvatia.dto.customer;

import java.util.ArrayList;

import obvatia.util.ABSDateUtils;

/**
 * Week arithmetic of delivery schemes: a scheme with frequency n delivers every n-th week counted
 * from the reference week of the database settings, shifted by its offset week.
 */
public final class DeliverySchemeProceduresUtil {

	private DeliverySchemeProceduresUtil() {
	}

	/**
	 * ISO weeks of the year in which a scheme with the frequency and offset delivers, ascending. A
	 * frequency of 1 or less delivers every week. For example reference week 1 of 2020, frequency 2
	 * and offset 1 give the even weeks of 2020.
	 */
	public static ArrayList<Integer> getDeliveryWeeksForYear(int referenceWeek, int referenceYear, int year, int frequency, int offsetWeek) {
		// An ISO year has 52 or 53 weeks.
		int weeksInYear = ABSDateUtils.getWeeksInYear(year);
		ArrayList<Integer> weeks = new ArrayList<>(weeksInYear);
		for (int week = 1; week <= weeksInYear; week++) {
			if (frequency <= 1) {
				weeks.add(week);
				continue;
			}
			int weeksFromReference = ABSDateUtils.getNoWeeksInBetween(referenceYear, referenceWeek, year, week);
			// floorMod keeps the remainder non-negative for weeks before the reference week. For
			// example -3 and 2 give 1, where % would give -1.
			if (Math.floorMod(weeksFromReference - offsetWeek, frequency) == 0) {
				weeks.add(week);
			}
		}
		return weeks;
	}

	/**
	 * The first ISO week of the year in which a scheme with the frequency and offset delivers (1 to
	 * the frequency); 1 for a frequency of 1 or less.
	 */
	public static int getFirstDeliveryWeekForYear(int referenceWeek, int referenceYear, int year, int frequency, int offsetWeek) {
		// Only weeks 1 to frequency - 1 are tested. For a frequency of 1 or less the loop does not
		// run.
		for (int week = 1; week < frequency; week++) {
			int weeksFromReference = ABSDateUtils.getNoWeeksInBetween(referenceYear, referenceWeek, year, week);
			if (Math.floorMod(weeksFromReference - offsetWeek, frequency) == 0) {
				return week;
			}
		}
		// n consecutive weeks cover every remainder modulo n, since the count steps by one per
		// week. When weeks 1 to n - 1 miss, week n is the one.
		return Math.max(frequency, 1);
	}
}
