package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Debtor;
import obvatia.dal.billing.PDBankInstitution;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The accept giro payment reference (check digit, customer number, invoice number) and, for format 4, the code line
 * with the amount in cents and the laundry bank account of the debtor.
 */
class AcceptGiroReferenceProceduresTest {

	private final AcceptGiroReferenceProcedures procedures = new AcceptGiroReferenceProcedures();
	private final Currency euro = currency(1, "EUR");
	private InvoiceHeader invoice;

	private static Currency currency(long id, String code) {
		Currency currency = new Currency(id);
		currency.setCode(code);
		return currency;
	}

	@BeforeEach
	void setUp() throws Exception {
		PDBankInstitution pdBankInstitution = mock(PDBankInstitution.class);
		BankInstitution laundryBank = new BankInstitution(3);
		laundryBank.setLaundryBankAccount("12.34.56.789");
		when(pdBankInstitution.getLaundryBankInstitutionForDebtor(8)).thenReturn(laundryBank);
		ReflectionTestUtils.setField(procedures, "pdBankInstitution", pdBankInstitution);

		Debtor debtor = new Debtor(8);
		debtor.setNumber(12345);
		invoice = new InvoiceHeader();
		invoice.setDebtor(debtor);
		invoice.setCurrency(euro);
		invoice.setInvoiceNumber(20240017);
		invoice.setPayThisAmount(125.5);
	}

	@Test
	void formatFourGivesTheCheckedReferenceAndTheCodeLine() throws Exception {
		// Reference 5001234520240017 splits into the check digit 5, the customer number 12345
		// padded to 0012345, and the invoice number 20240017. The code line follows with a group
		// that holds 12550, the amount in cents, and then the account with its dots removed and
		// padded to 0123456789.
		procedures.fillAcceptGiroFields(null, invoice, 4, null, euro);

		assertEquals("5001234520240017", invoice.getAcceptGiroReference());
		assertEquals("5001234520240017 00000125508 0123456789", invoice.getAcceptGiroCodeLine());
	}

	@Test
	void formatThreeGivesTheShortReferenceWithoutCodeLine() throws Exception {
		procedures.fillAcceptGiroFields(null, invoice, 3, null, euro);

		assertEquals("1240017", invoice.getAcceptGiroReference());
		assertThat(invoice.getAcceptGiroCodeLine()).isNullOrEmpty();
	}

	@Test
	void invoiceInAnotherCurrencyIsLoggedAndLeftWithoutReference() throws Exception {
		invoice.setCurrency(currency(2, "USD"));
		ScheduledProcessLogFile log = mock(ScheduledProcessLogFile.class);

		// The invoice is in USD while euro is passed as the currency to bill, so a line naming USD
		// is logged and no reference is set; the other tests pass a null log.
		procedures.fillAcceptGiroFields(null, invoice, 4, log, euro);

		assertThat(invoice.getAcceptGiroReference()).isNullOrEmpty();
		verify(log).addMessageLinePlusNewLine(contains("USD"));
	}
}
