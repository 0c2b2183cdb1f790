/*
 * Checks AllARTransactionTableRowHelper.mapObjectToRow, which turns one ARTransaction into a list
 * of 18 cells read through the IDX_ constants: the type text in the helper's language, the open
 * amount, currency code and bill-to customer data. A second case shows which type text appears
 * when no description exists in the helper's language, and cells whose source objects are absent
 * stay null.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.dto.customer.DTOCustomer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An AR transaction of the customer financial details becomes one row of cells.
 */
class AllARTransactionTableRowHelperTest {

	@Test
	void transactionBecomesRow() {
		Language english = new Language(1);
		Language dutch = new Language(2);
		ARTransactionType type = new ARTransactionType(3);
		// Two languages give the type two descriptions, so the helper's language decides which one
		// lands in the row.
		type.addDescription(new DescriptionObject('X', english, "Invoice"));
		type.addDescription(new DescriptionObject('X', dutch, "Factuur"));

		Currency currency = new Currency(5);
		currency.setCode("EUR");
		ARTransaction ar = new ARTransaction(7);
		ar.setARTransactionType(type);
		ar.setArtransactionDate(Date.valueOf("2024-03-01"));
		ar.setDebitCredit("D");
		ar.setInvoiceNumber(1001);
		ar.setAmount(150.0);
		// Open amount is amount minus total applied: 150.0 - 100.0 = 50.0.
		ar.setTotalAppliedAmount(100.0);
		ar.setCurrency(currency);
		ar.setBillToCustomerLinK(new DTOCustomer(11, 4711, "Hotel", currency));

		// The helper gets Dutch, so the type cell shows Factuur, not Invoice; the first argument
		// is not needed for these cells.
		List<?> row = new AllARTransactionTableRowHelper(null, dutch).mapObjectToRow(ar);

		assertEquals(18, row.size());
		// The ID cell holds a Long, hence 7L; an int 7 would not be equal under assertEquals on
		// objects.
		assertEquals(7L, row.get(AllARTransactionTableRowHelper.IDX_ID));
		assertEquals("Factuur", row.get(AllARTransactionTableRowHelper.IDX_TYPE));
		assertEquals(50.0, row.get(AllARTransactionTableRowHelper.IDX_OPENAMOUNT));
		assertEquals("EUR", row.get(AllARTransactionTableRowHelper.IDX_CURRENCY));
		// Bill-to number and name come from the DTOCustomer; the number is boxed as a Long, so
		// 4711L is expected.
		assertEquals(4711L, row.get(AllARTransactionTableRowHelper.IDX_BILLTONUMBER));
		assertEquals("Hotel", row.get(AllARTransactionTableRowHelper.IDX_BILLTONAME));
		// Without a DTO del-to customer, invoice header or remit batch those cells stay empty.
		assertNull(row.get(AllARTransactionTableRowHelper.IDX_DELTONUMBER));
		assertNull(row.get(AllARTransactionTableRowHelper.IDX_DUEDATE));
		assertNull(row.get(AllARTransactionTableRowHelper.IDX_REMITBATCH));
	}

	@Test
	void typeFallsBackToFirstDescription() {
		ARTransactionType type = new ARTransactionType(3);
		type.addDescription(new DescriptionObject('X', new Language(1), "Payment"));
		ARTransaction ar = new ARTransaction(8);
		ar.setARTransactionType(type);

		// Language 9 has no description, so the first one, Payment in language 1, is used.
		List<?> row = new AllARTransactionTableRowHelper(null, new Language(9)).mapObjectToRow(ar);

		assertEquals("Payment", row.get(AllARTransactionTableRowHelper.IDX_TYPE));
	}
}
