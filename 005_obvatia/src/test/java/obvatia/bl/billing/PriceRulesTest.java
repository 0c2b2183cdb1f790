/*
 * Checks billing rules computed without a database: special charges and state tax groups switch
 * from old to new values on a start date, invoice currency rows are rounded by kind, and last-used
 * price records match on customer link, product and size.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import org.junit.jupiter.api.Test;

/**
 * Values that change on a start date, and rounding of an EU currency row.
 */
class PriceRulesTest {

	@Test
	void specialChargeSwitchesToNewValuesOnStartDate() {
		SpecialCharge sc = new SpecialCharge(1);
		sc.setOldAmount(10);
		sc.setNewAmount(12);
		sc.setOldPercentage(2);
		sc.setNewPercentage(3);
		sc.setStartDate(Date.valueOf("2024-06-01"));

		// The start date itself already gives the new amount; only days before it give the old
		// one.
		assertEquals(10.0, sc.getActiveAmount(Date.valueOf("2024-05-31")));
		assertEquals(12.0, sc.getActiveAmount(Date.valueOf("2024-06-01")));
		assertEquals(3.0, sc.getActivePercentage(Date.valueOf("2024-07-01")));
		sc.setFixedAmount(false);
		assertTrue(sc.dependsOnInvoiceAmount());
	}

	@Test
	void taxRateOfStateByTypeAndDate() {
		TaxGroup salesTax = new TaxGroup(1);
		salesTax.setOldTaxRate(6);
		salesTax.setTaxRate(6.5);
		salesTax.setStartDateTaxRate(Date.valueOf("2024-01-01"));
		States state = new States(2, "Iowa");
		state.setTaxRatesPerTaxType(java.util.Map.of(1, salesTax));

		assertEquals(6.0, state.getActiveTaxRateValue(1, Date.valueOf("2023-12-31")));
		assertEquals(6.5, state.getActiveTaxRateValue(1, Date.valueOf("2024-01-01")));
		// Tax type 2 has no tax group in the state's map, so its rate comes back as 0.0.
		assertEquals(0.0, state.getActiveTaxRateValue(2, Date.valueOf("2024-01-01")));
	}

	@Test
	void cashRowRoundedToFiveCents() {
		InvoiceHeaderCurrency cash = new InvoiceHeaderCurrency(1);
		cash.setPayThisAmount(10.03);
		// The cash row is rounded to five cents: 10.03 goes up to 10.05 and the 0.02 added is kept
		// as the rounding amount.
		cash.roundEUAmounts(1);
		assertEquals(10.05, cash.getPayThisAmount(), 1e-9);
		assertEquals(0.02, cash.getRoundingAmount(), 1e-9);

		InvoiceHeaderCurrency transfer = new InvoiceHeaderCurrency(2);
		transfer.setPayThisAmount(10.034);
		// Kind 2 is only rounded to cents, so 10.034 becomes 10.03 and no rounding amount is kept.
		transfer.roundEUAmounts(2);
		assertEquals(10.03, transfer.getPayThisAmount(), 1e-9);
		assertEquals(0.0, transfer.getRoundingAmount(), 1e-9);
	}

	@Test
	void lastPriceRecordsMatchOnTheirKey() {
		LastProductPriceUsed used = new LastProductPriceUsed(1);
		used.setCustomerLinkId(4);
		used.setProductId(5);
		used.setSizeDefinitionId(6);
		// makeCopy keeps the key, so a copy with another price still matches, but one with another
		// size does not.
		LastProductPriceUsed sameKey = (LastProductPriceUsed) used.makeCopy();
		sameKey.setPrice(99);
		LastProductPriceUsed otherSize = (LastProductPriceUsed) used.makeCopy();
		otherSize.setSizeDefinitionId(7);
		LastSpecialChargePriceUsed otherKind = new LastSpecialChargePriceUsed(2);
		otherKind.setCustomerLinkId(4);

		assertTrue(used.objectMatching(sameKey));
		assertFalse(used.objectMatching(otherSize));
		assertFalse(used.objectMatching(otherKind));

		InvoiceHeader ih = new InvoiceHeader(8);
		AbstractLastPriceUsed created = used.createLastGenericPriceUsed(
				new DTOLastPriceInfo(ih, 4, 3, 2, 12.5, used, null));
		assertEquals(-1L, created.getID());
		assertEquals('I', created.getDbFlag());
		assertEquals(12.5, created.getPrice());
	}
}
