/*
 * Tests ProductService with all lookups mocked. In the first test the client filter value changes
 * from call to call, so four identical calls walk through every branch of the finishing method
 * choice in turn. Each returned list is checked by identity to show which lookup it came from. The
 * second test flags sizes as new or stored and checks which billing group each one gets, with the
 * special size charging module reported as present.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import obvatia.bl.ABSModules;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.pwb.PDClientFinishingMethod;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Product maintenance rules: which finishing methods a customer's client filter offers for a
 * product, and the size billing group new product sizes get.
 */
@ExtendWith(MockitoExtension.class)
class ProductServiceTest {

	/**
	 * Passed as null to every call, and the stubs match that null argument by equality.
	 */
	private static final WebLanguagesDTO LANGUAGES = null;

	@Mock private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	@Mock private PDFinishingMethod pdFinishingMethod;
	@Mock private PDClientFinishingMethod pdClientFinishingMethod;
	@Mock private PDClientProdFinishingMethod pdClientProdFinishingMethod;
	@Mock private PDProductListPerCustomer pdProductListPerCustomer;
	@Mock private PDSizeBillingGroup pdSizeBillingGroup;
	@Mock private PDSizeDefinition pdSizeDefinition;
	@Mock private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@InjectMocks
	private ProductService service;

	/**
	 * Single-element lists compared with assertSame, so a result can only pass if it is the very
	 * list stubbed for that branch.
	 */
	private final List<FinishingMethod> perProduct = List.of(new FinishingMethod(1));
	private final List<FinishingMethod> standardLine = List.of(new FinishingMethod(2));

	@Test
	void clientFilterPicksTheFinishingMethodsAndFallsBackWhenTheClientHasNone() throws Exception {
		// One value per call, in order: 1, then 2 twice, then 5 for the fourth and any later call.
		when(pdCustomerResidentialSettings.getClientFilterAssignProductForCustomer(3)).thenReturn(1, 2, 2, 5);
		when(pdFinishingMethod.getFinishingMethodsPerProduct(3, 4, LANGUAGES)).thenReturn(perProduct);
		// 77 for the first standard line lookup, then -1, meaning no standard line, for the
		// second.
		when(pdProductListPerCustomer.getExistingStandardProduct(3, 4)).thenReturn(77L, -1L);
		// Reached with the standard line ID 77 found above.
		when(pdFinishingMethod.getFinishingMethodsForPLPC(77, LANGUAGES)).thenReturn(standardLine);

		// 1: no client finishing methods, so those of the product
		assertSame(perProduct, service.getFinishingMethodsPerProductForClientFilter(3, 4, LANGUAGES, 9));
		// 2: no client product finishing methods, so those of the customer's standard line
		assertSame(standardLine, service.getFinishingMethodsPerProductForClientFilter(3, 4, LANGUAGES, 9));
		// 2 without a standard line is refused
		assertEquals("Not exists standard FM", assertThrows(ServerArchipelException.class,
				() -> service.getFinishingMethodsPerProductForClientFilter(3, 4, LANGUAGES, 9)).getMessage());
		// any other filter offers none
		assertTrue(service.getFinishingMethodsPerProductForClientFilter(3, 4, LANGUAGES, 9).isEmpty());
	}

	@Test
	void newSizesWithoutGroupGetTheStandardOrTheirSizesGroup() throws Exception {
		SizeBillingGroup standard = new SizeBillingGroup(1);
		SizeBillingGroup large = new SizeBillingGroup(2);
		// MockitoExtension uses strict stubs, so each stub here must be used by the call or the
		// test fails; the module check is therefore on the path taken.
		when(systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE)).thenReturn(true);
		when(pdSizeBillingGroup.getStandardSizeBillingGroup()).thenReturn(standard);
		// Only size 12 has a group of its own, the large one.
		when(pdSizeDefinition.loadSizeBillingGroupForSpecificSize(12)).thenReturn(large);
		// The '*' size is expected to get the standard group and XL its own group; the size
		// flagged 'U' is left without any group.
		ProductSize star = size(11, "*", 'I');
		ProductSize xl = size(12, "XL", 'I');
		ProductSize stored = size(13, "XXL", 'U');

		service.setSizeBillingGroupForProductSize(List.of(star, xl, stored));

		assertSame(standard, star.getMySizeBillingGroup());
		assertSame(large, xl.getMySizeBillingGroup());
		// The stored size's group stays null.
		assertEquals(null, stored.getMySizeBillingGroup());
	}

	/**
	 * Builds a size with only its ID, code and database flag set.
	 */
	private static ProductSize size(long id, String code, char dbFlag) {
		ProductSize size = new ProductSize(id);
		size.setCode(code);
		size.setDbFlag(dbFlag);
		return size;
	}
}
