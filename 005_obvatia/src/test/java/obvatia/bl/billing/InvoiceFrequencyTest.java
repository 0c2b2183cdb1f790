package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;

import org.junit.jupiter.api.Test;

/**
 * Invoice periods per frequency number: weekly (10, 40) and the monthly family (1xx).
 */
class InvoiceFrequencyTest {

	private static InvoiceFrequency frequency(int number) {
		InvoiceFrequency f = new InvoiceFrequency(1);
		f.setInvoiceFrequencyNumber(number);
		return f;
	}

	@Test
	void priceFrequencyOfEachFamily() {
		assertEquals(40, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(40));
		// Each number maps to the base number its prices use: 121 gives 110, 20 gives 10, and 40
		// gives itself.
		assertEquals(110, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(121));
		assertEquals(10, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(20));
	}

	@Test
	void periodsStepInWeeksOrMonths() {
		// Frequency 130 steps three months per period, so 15 January plus one period is 15 April.
		// Frequency 40 steps four weeks, so 30 January minus one period is 2 January.
		assertEquals(Date.valueOf("2024-04-15"), frequency(130).getNextDateForFrequency(Date.valueOf("2024-01-15"), 1));
		assertEquals(Date.valueOf("2024-01-02"), frequency(40).getNextDateForFrequency(Date.valueOf("2024-01-30"), -1));
		// One period of frequency 130 costs three times the price: 3 × 100.0 = 300.0.
		assertEquals(300.0, frequency(130).calculatePrice(100.0));
	}

	@Test
	void cutOffDateFollowsFinancialYear() {
		// Quarterly from January: 15 May lies in April-June, so the cut-off is 1 July.
		assertEquals(Date.valueOf("2024-07-01"),
				InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(Date.valueOf("2024-05-15"), 130, false, 4));
		// With a cluster financial year starting in May the quarter is May-July: cut-off 1 August.
		assertEquals(Date.valueOf("2024-08-01"),
				InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(Date.valueOf("2024-05-15"), 130, true, 5));
		// Weekly frequencies end with the week of the date: the Monday after.
		assertEquals(Date.valueOf("2024-05-20"),
				InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(Date.valueOf("2024-05-15"), 10, false, 1));
	}
}
