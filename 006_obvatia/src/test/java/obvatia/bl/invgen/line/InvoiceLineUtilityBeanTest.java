/*
 * Tests addSpecialChargesToInvLine on a bean built directly, with its product group lookup placed
 * into a private field. Lines are of type rent (id 1). The first test shows which charges a line's
 * type takes and that only an extended line's amount adds to each charge's base. The second shows
 * that, in settlement, charges flagged for product groups apply only when the line's group lists
 * them.
 */
package obvatia.bl.invgen.line;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.product.PDProductGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The special charges of an invoice line: the charges meant for the line's type go on the line, and the amount of an
 * extended line adds to the base each charge is later calculated on.
 */
class InvoiceLineUtilityBeanTest {

	private final InvoiceLineUtilityBean bean = new InvoiceLineUtilityBean();
	private final InvoiceLineType rent = new InvoiceLineType(1);

	private static SpecialCharge charge(long id, InvoiceLineType... onlyForTypes) {
		SpecialCharge charge = new SpecialCharge(id);
		// Passing no types stores null, which makes a charge that applies to every line type, as
		// everyType shows.
		charge.setInvoiceLineTypes(onlyForTypes.length == 0 ? null : List.of(onlyForTypes));
		return charge;
	}

	/**
	 * The helper gives every line the rent type, so type 16 never matches.
	 */
	private <T extends InvoiceLine> T line(T line, double amount, boolean extend) {
		line.setInvoiceLineType(rent);
		line.setAmount(amount);
		line.setExtend(extend);
		return line;
	}

	@Test
	void chargesOfTheLinesTypeAddItsAmountToTheirBaseOnlyWhenExtended() {
		SpecialCharge everyType = charge(1);
		SpecialCharge otherType = charge(2, new InvoiceLineType(16));
		SpecialCharge rentOnly = charge(3, rent);
		Map<SpecialCharge, Double> base = new HashMap<>(Map.of(everyType, 10.0));

		InvoiceLine extended = line(new InvoiceLineVarious(), 50, true);
		bean.addSpecialChargesToInvLine(extended, List.of(everyType, otherType, rentOnly), base, false);
		InvoiceLine notExtended = line(new InvoiceLineVarious(), 30, false);
		bean.addSpecialChargesToInvLine(notExtended, List.of(everyType, otherType, rentOnly), base, false);

		assertThat(extended.getAllSpecialCharges()).containsExactly(everyType, rentOnly);
		assertThat(notExtended.getAllSpecialCharges()).containsExactly(everyType, rentOnly);
		// Worked numbers: everyType starts at 10 and gains only the extended line's 50, giving 60;
		// rentOnly is new and gets 50; the 30 of the line that is not extended is never added.
		assertThat(base).containsOnly(Map.entry(everyType, 60.0), Map.entry(rentOnly, 50.0));
	}

	@Test
	void inSettlementAChargeSetForProductGroupsOnlyAppliesToTheLinesGroup() throws Exception {
		SpecialCharge linked = charge(1);
		linked.setApplyWhenSetForProductGroup(true);
		SpecialCharge notLinked = charge(2);
		notLinked.setApplyWhenSetForProductGroup(true);
		SpecialCharge plain = charge(3);
		PDProductGroup pdProductGroup = mock(PDProductGroup.class);
		when(pdProductGroup.getSpecialChargesForProductGroup(5)).thenReturn(List.of(linked));
		// The mock reports that product group 5 lists only the linked charge.
		ReflectionTestUtils.setField(bean, "pdProductGroup", pdProductGroup);
		InvoiceLineProduct line = line(new InvoiceLineProduct(), 20, true);
		line.setProductGroup(new ProductGroup(5));
		Map<SpecialCharge, Double> base = new HashMap<>();

		bean.addSpecialChargesToInvLine(line, List.of(linked, notLinked, plain), base, true);

		// notLinked is flagged for product groups but absent from group 5, so it is dropped; plain
		// carries no flag and applies as usual.
		assertThat(line.getAllSpecialCharges()).containsExactly(linked, plain);
		assertThat(base).containsOnlyKeys(linked, plain);
	}
}
