/*
 * Drives BillingService.applyCash against mocked data-layer objects and checks which credits it
 * creates on a debit after a payment. A Mockito spy stands in for the session, and Spring's
 * ReflectionTestUtils injects the two data-layer mocks. A load answer gives the credit its euro
 * currency and the amount the test has just set. Each test then inspects the ARTransaction and
 * CashApplication rows passed to create(), or checks that no such rows were passed. HelperService
 * is statically mocked around each test, so none of its static calls reach real code.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Currency;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashApplication;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Applying a payment on debits: an open rest of the debit beyond the currency's tolerance (a tenth of its smallest
 * invoice unit) is written off with the debit's write off type, a rest within it is left alone.
 */
class BillingServiceApplyCashTest {

	/**
	 * Only a transaction loaded with this id gets the currency and amount; the debits use id 1, so
	 * the load answer leaves them as built.
	 */
	private static final long CREDIT_ID = 900;

	private final PDARTransaction pdARTransaction = mock(PDARTransaction.class);
	private final PDCashApplication pdCashApplication = mock(PDCashApplication.class);
	private final ARTransactionType writeOffType = new ARTransactionType(77);
	private MockedStatic<HelperService> helperService;
	private BillingService service;
	/**
	 * The load answer reads this field when load() is called, so each test sets it before calling
	 * applyCash.
	 */
	private double creditAmount;

	@BeforeEach
	void setUp() throws Exception {
		// Mockito allows one active static mock per class on a thread, so tearDown must close it,
		// or the next test's mockStatic fails.
		helperService = mockStatic(HelperService.class);
		service = spy(new BillingService());
		// doReturn on the spy keeps the real getSession from running while the stub is set up.
		doReturn(mock(Session.class)).when(service).getSession();
		ReflectionTestUtils.setField(service, "pdARTransaction", pdARTransaction);
		ReflectionTestUtils.setField(service, "pdCashApplication", pdCashApplication);
		Currency euro = new Currency(1);
		euro.setInvoiceAmountDecimals(2);
		// With two invoice decimals the smallest unit is 0.01, so the tolerance the tests rely on
		// is 0.001.
		doAnswer(call -> {
			ARTransaction loaded = call.getArgument(0);
			if (loaded.getID() == CREDIT_ID) {
				loaded.setCurrency(euro);
				loaded.setAmount(creditAmount);
			}
			return null;
		}).when(pdARTransaction).load(any(ARTransaction.class));
	}

	@AfterEach
	void tearDown() {
		// Releases the static mock of HelperService so that later tests call its real static
		// methods again.
		helperService.close();
	}

	/** A debit as the data layer gives it back after the payment was applied on it. */
	private ARTransaction debit(double amount, double totalApplied, double discount) {
		ARTransaction debit = new ARTransaction(1);
		debit.setDebitCredit("D");
		debit.setAmount(amount);
		debit.setTotalAppliedAmount(totalApplied);
		debit.setDiscount(discount);
		// The write-off type is set by reflection, so a test can check it is the same instance on
		// the created credit.
		ReflectionTestUtils.setField(debit, "writeOff", writeOffType);
		return debit;
	}

	private List<ARTransaction> createdTransactions(int times) throws Exception {
		ArgumentCaptor<ARTransaction> created = ArgumentCaptor.forClass(ARTransaction.class);
		// times(times) fails unless create was called exactly that many times; the captured values
		// come back in call order.
		verify(pdARTransaction, times(times)).create(created.capture());
		return created.getAllValues();
	}

	@Test
	void restOfACentIsWrittenOffWithTheDebitsWriteOffType() throws Exception {
		// Rest is 100.00 - 99.99 = 0.01, which is above the 0.001 tolerance, so one credit of 0.01
		// is expected.
		creditAmount = 99.99;
		service.applyCash(List.of(debit(100.00, 99.99, 0)), CREDIT_ID, 0, false, null, (byte) 1);

		ARTransaction writeOff = createdTransactions(1).get(0);
		assertThat(writeOff.getDebitCredit()).isEqualTo("C");
		assertThat(writeOff.getARTransactionType()).isSameAs(writeOffType);
		assertThat(writeOff.getAmount()).isCloseTo(0.01, offset(1e-9));
		ArgumentCaptor<CashApplication> applications = ArgumentCaptor.forClass(CashApplication.class);
		// The first application is the payment itself; the second ties the debit to the new
		// write-off credit.
		verify(pdCashApplication, times(2)).create(applications.capture());
		assertThat(applications.getAllValues().get(1).getCreditARTransaction()).isSameAs(writeOff);
	}

	@Test
	void restWithinTheToleranceIsNotWrittenOffForPaymentsAndNegativeCredits() throws Exception {
		// Rest 100.00 - 99.9995 = 0.0005, and for the negative debit -10.00 - (-9.9995) = -0.0005;
		// both lie within 0.001.
		creditAmount = 99.9995;
		service.applyCash(List.of(debit(100.00, 99.9995, 0)), CREDIT_ID, 0, false, null, (byte) 1);
		creditAmount = -9.9995;
		service.applyCash(List.of(debit(-10.00, -9.9995, 0)), CREDIT_ID, 0, false, null, (byte) 1);

		verify(pdARTransaction, never()).create(any(ARTransaction.class));
		verify(pdCashApplication, atLeastOnce()).create(any(CashApplication.class));
	}

	@Test
	void discountCountsAsPaidAndIsBookedAsItsOwnCredit() throws Exception {
		creditAmount = 98.00;
		// 100.00 - 98.00 applied - 2.00 discount leaves no rest, so the single created credit is
		// the 2.00 discount and carries a type other than the write-off.
		service.applyCash(List.of(debit(100.00, 98.00, 2.00)), CREDIT_ID, 0, false, null, (byte) 1);

		ARTransaction discount = createdTransactions(1).get(0);
		assertThat(discount.getARTransactionType()).isNotSameAs(writeOffType);
		assertThat(discount.getAmount()).isEqualTo(2.00);
	}

	@Test
	void overpaidPositiveDebitIsLeftAsItIs() throws Exception {
		creditAmount = 100.05;
		// Rest 100.00 - 100.05 = -0.05 on a positive debit; nothing is created for it.
		service.applyCash(List.of(debit(100.00, 100.05, 0)), CREDIT_ID, 0, false, null, (byte) 1);

		verify(pdARTransaction, never()).create(any(ARTransaction.class));
	}
}
