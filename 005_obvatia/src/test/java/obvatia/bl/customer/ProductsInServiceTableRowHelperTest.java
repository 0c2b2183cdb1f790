package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import java.sql.Date;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.session.IAppServerCache;

/**
 * A product line of a customer turned into a row of the products in service table.
 */
class ProductsInServiceTableRowHelperTest {

	@Test
	void rowHoldsTheLineFromItsIdToTheCustomer() {
		ProductsInServiceTableRowHelper helper = new ProductsInServiceTableRowHelper(mock(IAppServerCache.class), null, false, false, false, true, true);
		ProductListPerCustomer plpc = new ProductListPerCustomer(7);
		plpc.setBillingMethod(3);
		plpc.setDateActive(Date.valueOf("2024-03-01"));
		plpc.setCustomerID(42);

		ArrayList row = helper.mapObjectToRow(plpc);
		// the first cell is the line ID (column -1), so column c sits at index c + 1
		assertEquals(7L, row.get(0));
		// The billing method keeps its int value 3 in the cell.
		assertEquals(3, row.get(ProductsInServiceTableRowHelper.idxBillingMethod + 1));
		assertEquals(Date.valueOf("2024-03-01"), row.get(ProductsInServiceTableRowHelper.idxDateActive + 1));
		// The customer ID 42 closes the row, as a Long.
		assertEquals(42L, row.get(row.size() - 1));
	}
}
