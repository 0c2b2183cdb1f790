/*
 * Tests createHashMapTurnoverGroups of FinalizeDirectInvoiceEU, with a deep-stubbed invoice
 * generator and a plant mock placed in its private fields. A session with language en and current
 * business unit 3 is started before each test and removed afterwards, and credit squeeze to AR is
 * switched on. Keys take the form "turnover group||business unit". One test traces how lines and
 * activities add up per key, and the other shows that a missing credit squeeze turnover group
 * makes finalization throw.
 */
package obvatia.bl.invgen.cust;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.plant.PDPlant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The totals per turnover group and business unit that become the AR transaction details of a finalized invoice.
 */
class FinalizeDirectInvoiceEUTurnoverGroupsTest {

	private final AbstractCustomerInvoiceGenerator<?> cig = mock(AbstractCustomerInvoiceGenerator.class, RETURNS_DEEP_STUBS);
	private final PDPlant pdPlant = mock(PDPlant.class);
	private final InvoiceHeader header = new InvoiceHeader();
	private FinalizeDirectInvoiceEU finalizer;

	@BeforeEach
	void setUp() {
		Session session = mock(Session.class, RETURNS_DEEP_STUBS);
		when(session.getCurrentLanguage().getCode()).thenReturn("en");
		when(session.getCurrentBusinessUnit().getID()).thenReturn(3L);
		// The session sits on the current thread; tearDown removes it so later tests on the same
		// thread don't inherit business unit 3.
		ServerSessionMgr.startSession(session);
		finalizer = new FinalizeDirectInvoiceEU();
		ReflectionTestUtils.setField(finalizer, "cig", cig);
		ReflectionTestUtils.setField(finalizer, "pdPlant", pdPlant);
		when(cig.getSettingOrModule().isCreditSqueezeToAR()).thenReturn(true);
	}

	@AfterEach
	void tearDown() {
		ServerSessionMgr.getCurrentSessionObject().remove();
	}

	/**
	 * Each line is of type 2 and turnover group 17, and its activities are linked back to it.
	 */
	private static InvoiceLine line(boolean extend, Map<String, Double> amounts, InvoiceLineActivity... activities) {
		InvoiceLine line = new InvoiceLineVarious();
		line.setInvoiceLineType(new InvoiceLineType(2));
		line.setExtend(extend);
		line.setTurnoverGroup(new TurnoverGroup(17));
		line.setAmountPerCustomerTurnoverGroupAndBU(amounts);
		line.setAllInvoiceLineActivities(new ArrayList<>(List.of(activities)));
		for (InvoiceLineActivity activity : activities) {
			activity.setInvoiceLine(line);
		}
		return line;
	}

	private static InvoiceLineActivity activity(long businessUnitID, double amount) {
		InvoiceLineActivity activity = new InvoiceLineActivity();
		activity.setProcessingBusinessUnit(new BusinessUnit(businessUnitID));
		activity.setAmount(amount);
		return activity;
	}

	@Test
	void extendedLinesAddUpPerProcessingBusinessUnitAndCreditSqueezeIsBookedOnItsGroup() throws Exception {
		// Business unit 3's credit squeeze turnover group is 90, so the credit limit of 25 is
		// expected under key 90||3.
		when(pdPlant.creditSqueezeTGOfBU(3)).thenReturn(new TurnoverGroup(90));
		header.setCreditLimitAmount(25);
		header.setInvoiceLines(new ArrayList<>(List.of(
				line(true, Map.of("17||3", 50.0)),
				line(true, Map.of("17||3", 0.0), activity(5, 40), activity(5, 60), activity(-1, 10)),
				line(false, Map.of("17||3", 1000.0)))));

		// Worked numbers: 17||3 = 50 from the first line + 0 from the second + 10 from the
		// activity with business unit -1 = 60; the two activities of unit 5 give 17||5 = 40 + 60 =
		// 100; the line that is not extended, with 1000, adds nothing.
		Map<String, Double> totals = finalizer.createHashMapTurnoverGroups(header);

		assertThat(totals).containsOnly(Map.entry("17||3", 60.0), Map.entry("17||5", 100.0), Map.entry("90||3", 25.0));
	}

	@Test
	void creditSqueezeToArWithoutItsTurnoverGroupStopsFinalization() {
		// No stub returns a turnover group for the credit squeeze, so the mock gives null and the
		// call throws even with no invoice lines.
		header.setInvoiceLines(new ArrayList<>());

		assertThatThrownBy(() -> finalizer.createHashMapTurnoverGroups(header)).isInstanceOf(InvoiceGenerationException.class);
	}
}
