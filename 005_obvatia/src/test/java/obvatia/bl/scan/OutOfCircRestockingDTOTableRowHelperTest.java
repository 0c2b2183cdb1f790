/*
 * Checks the table cell value that the helper returns for each column index of a restocking
 * history row, with English status texts. All rows come from one builder that varies only status,
 * quantity and amount. Each test changes just the inputs whose cells it checks: status text, unit
 * price, and fixed fields such as customer number and wearer ID.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.customer.Language;

import org.junit.jupiter.api.Test;

/**
 * A restocking history row is turned into table cells by column.
 */
class OutOfCircRestockingDTOTableRowHelperTest {

	/**
	 * Every field except status, quantity and amount is fixed. For example, quantity 4 and amount
	 * 30.0 give the unit price checked in column 18.
	 */
	private static OutOfCirculationRestockingHistoryDTO row(int status, int quantity, double amount) {
		return new OutOfCirculationRestockingHistoryDTO(7L, 1L, Timestamp.valueOf("2024-03-04 10:00:00"),
				Timestamp.valueOf("2024-03-01 08:30:00"), 1001L, "Customer", 55L, "Wearer", "ID0001", "P1", "Product",
				"RC", "Reason", quantity, Date.valueOf("2023-01-02"), 2024, 9, 5, status, 12.5, "BU", "Business unit",
				amount, "EUR", true, false, "M", "Medium", "A", "WS1", "SR1", 4711L, 1, 99L);
	}

	/**
	 * A language with ID 1 and code "en" selects the English status texts expected in column 15.
	 */
	private static Language english() {
		Language language = new Language(1);
		language.setCode("en");
		return language;
	}

	@Test
	void rowToCells() {
		OutOfCircRestockingDTOTableRowHelper helper = new OutOfCircRestockingDTOTableRowHelper(english());
		OutOfCirculationRestockingHistoryDTO dto = row(OutOfCirculationHistory.STATUS_CHARGE, 4, 30.0);

		// Column 0 holds the second timestamp passed to the constructor (08:30), not the first
		// (10:00).
		assertEquals(Timestamp.valueOf("2024-03-01 08:30:00"), helper.getValueAtColumn(dto, 0));
		assertEquals(1001L, helper.getValueAtColumn(dto, 1));
		assertEquals("ID0001", helper.getValueAtColumn(dto, 5));
		assertEquals("To be charged", helper.getValueAtColumn(dto, 15));
		// Column 18 is amount divided by quantity: 30.0 / 4 = 7.5.
		assertEquals(7.5, helper.getValueAtColumn(dto, 18));
		assertEquals("Medium", helper.getValueAtColumn(dto, 26));
		assertEquals(4711L, helper.getValueAtColumn(dto, 30));
		// Column 33 is expected to be empty (null) for this row.
		assertNull(helper.getValueAtColumn(dto, 33));
	}

	@Test
	void unitPriceOfNoQuantityIsZero() {
		OutOfCircRestockingDTOTableRowHelper helper = new OutOfCircRestockingDTOTableRowHelper(english());

		// A quantity of 0 must yield 0. Plain double division would give 30.0 / 0 = infinity.
		assertEquals(0d, helper.getValueAtColumn(row(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE, 0, 30.0), 18));
		assertEquals("Free of charge", helper.getValueAtColumn(row(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE, 0, 30.0), 15));
	}

	@Test
	void leaseResidualValueChargedStatusIsText() {
		OutOfCircRestockingDTOTableRowHelper helper = new OutOfCircRestockingDTOTableRowHelper(english());

		assertEquals("Lease residual value charged",
				helper.getValueAtColumn(row(OutOfCirculationHistory.STATUS_LEASE_RESVALUE_CHARGED, 1, 30.0), 15));
	}
}
