package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import org.junit.jupiter.api.Test;

/**
 * Price rules of a customer's product line: which price types apply, the type of rent, the invoice
 * line types and the current prices.
 */
class ProductListPerCustomerTest {

	private static ProductListPerCustomer line(int billingMethod, int priceUsage) {
		ProductListPerCustomer plpc = new ProductListPerCustomer(1);
		plpc.setBillingMethod(billingMethod);
		plpc.setPriceUsage(priceUsage);
		return plpc;
	}

	@Test
	void billingMethodDecidesWashAndRentPrices() {
		// billing method 3 with price usage 2 drops the wash price, with 3 the rent price
		assertFalse(line(3, 2).isPriceApplicable(1, false, false));
		assertTrue(line(3, 2).isPriceApplicable(2, false, false));
		assertTrue(line(3, 3).isPriceApplicable(1, false, false));
		assertFalse(line(3, 3).isPriceApplicable(2, false, false));
		// billing method 4 never rents; billing method 1 washes only when charged for COG
		assertFalse(line(4, 0).isPriceApplicable(2, false, false));
		// Billing method 1 has no wash price unless washes are charged only for COG and the third
		// argument is true.
		assertFalse(line(1, 0).isPriceApplicable(1, false, false));
		ProductListPerCustomer cog = line(1, 0);
		cog.setChargeWashesOnlyForCOG(1);
		assertTrue(cog.isPriceApplicable(1, false, true));
	}

	@Test
	void automaticSalesAreInvoicedAsSalesOnly() {
		ProductListPerCustomer plpc = line(3, 0);
		plpc.setAutomaticSales(true);
		// With automatic sales only line type 5 is invoiced; types 1 and 2 are not.
		assertTrue(plpc.shouldInvoice(5, 0));
		assertFalse(plpc.shouldInvoice(1, 0));
		assertFalse(plpc.shouldInvoice(2, 0));
	}

	@Test
	void typeOfRentFollowsTheFirstMatchingFlag() {
		ProductListPerCustomer plpc = line(1, 1);
		// With no flag set the type of rent is 7, rent price frequency gives 4, and adding changes
		// per week gives 2, so changes per week is checked first.
		assertEquals(7, plpc.getRentType(false));
		plpc.setRentPriceFrequency(true);
		assertEquals(4, plpc.getRentType(false));
		plpc.setChangesPerWeek(true);
		assertEquals(2, plpc.getRentType(false));
		// a required type of rent filters the rent line
		assertFalse(plpc.shouldInvoice(1, 4));
		assertTrue(plpc.shouldInvoice(1, 2));
	}

	@Test
	void currentPriceLessDiscount() {
		ProductListPerCustomer plpc = line(1, 0);
		// With no current rent price, the rent price counts as zero.
		assertTrue(plpc.isPriceZero(2));
		GenericRentPrice price = new GenericRentPrice(5);
		price.setPrice(12.5);
		plpc.setCurrentPrice(2, price);
		CustomerRentDiscount discount = new CustomerRentDiscount(6);
		discount.setDiscount(2.5);
		plpc.setCurrentDiscount(2, discount);
		assertEquals(12.5, plpc.getCurrentPriceValue(2));
		// The net price is price less discount: 12.5 - 2.5 = 10.0. With no price the net price is
		// null.
		assertEquals(10.0, GenericPrice.calculateNetPrice(plpc.getCurrentPrice(2), plpc.getCurrentDiscount(2)));
		assertNull(GenericPrice.calculateNetPrice(plpc.getCurrentPrice(3), null));
		// a copy is a new line that does not share the current prices
		ProductListPerCustomer copy = plpc.copyPLPC();
		// The copy gets ID -1 and its own map of current prices, holding the same values.
		assertEquals(-1, copy.getID());
		assertNotSame(plpc.getCurrPrices(), copy.getCurrPrices());
		assertEquals(12.5, copy.getCurrentPriceValue(2));
	}

	@Test
	void activeFromTheActiveDateUpToTheInactiveDate() {
		ProductListPerCustomer plpc = line(1, 0);
		plpc.setDateActive(Date.valueOf("2024-01-01"));
		plpc.setDateInactive(Date.valueOf("2024-01-31"));
		assertFalse(plpc.isActive(Date.valueOf("2023-12-31")));
		// Both dates are inclusive: 31 January is active, 1 February is not.
		assertTrue(plpc.isActive(Date.valueOf("2024-01-31")));
		assertFalse(plpc.isActive(Date.valueOf("2024-02-01")));
	}
}
