package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.contract.IContractMgr;
import obvatia.bl.session.IAppServerCache;

/**
 * A product line of a customer turned into a row of the product list table.
 */
class ProductListPerCustomerTableRowHelperTest {

	@Test
	void rowHoldsOneCellPerColumn() {
		// The cache and the contract manager are mocks, which answer every call with a default
		// value.
		ProductListPerCustomerTableRowHelper helper = new ProductListPerCustomerTableRowHelper(null,
				mock(IAppServerCache.class), new Language(1), false, false, false, false, 0, false, false, false, false,
				mock(IContractMgr.class), false, false, false, false, false, false, false, false, false);
		ProductListPerCustomer plpc = new ProductListPerCustomer(7);
		plpc.setCustomer(new Customer(3));
		plpc.setBillingMethod(4);
		// billing method 4 has no rent: the rent price column (82) shows that it does not apply
		plpc.setCurrentPrice(2, new GenericRentPrice(1));

		ArrayList row = helper.mapObjectToRow(plpc);
		// The row always has 200 cells, and column 0 holds the ID as a Long.
		assertEquals(200, row.size());
		assertEquals(7L, row.get(0));
		assertEquals(obvatia.util.IGenericPriceColors.NOT_APPLICABLE_PPRICE, row.get(82));
	}
}
