/*
 * Exercises CustomerService.getWOCustomerRelatedID with four mocked collaborators injected by
 * field name. Customer 10 has common customer 30 and other customer 40. relatedID marks the shared
 * product list line as customer related and stubs the customer's related info as a customer of the
 * given ID and related type. It then returns the ID the service picks. Module checks answer false
 * until a test stubs them.
 */
package obvatia.bl.customer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.bl.ABSModules;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The customer a work order line belongs to: -1 unless the product list line is customer related; then by related
 * type 2 (related customer if other), 3 (related customer), 4 (common customer, only with BDE, business intelligence
 * or company AMM) and 5 (other customer), else the customer itself.
 */
class CustomerServiceWOCustomerRelatedTest {

	private static final long OWN = 10;
	private static final long RELATED = 20;

	private final PDCustomer pdCustomer = mock(PDCustomer.class);
	private final PDProductListPerCustomer pdProductListPerCustomer = mock(PDProductListPerCustomer.class);
	private final SystemSettingsAndModulesMgr modules = mock(SystemSettingsAndModulesMgr.class);
	private final DatabaseSettingsCache settings = mock(DatabaseSettingsCache.class);
	private final CustomerService service = new CustomerService();
	private final ProductListPerCustomer plpc = new ProductListPerCustomer(1);
	private final Customer customer = new Customer(OWN);

	@BeforeEach
	void setUp() throws Exception {
		ReflectionTestUtils.setField(service, "pdCustomer", pdCustomer);
		ReflectionTestUtils.setField(service, "pdProductListPerCustomer", pdProductListPerCustomer);
		ReflectionTestUtils.setField(service, "systemSettingsAndModulesMgr", modules);
		ReflectionTestUtils.setField(service, "databaseSettingsCache", settings);
		// The line is found only when the service passes -1 between its first and second
		// arguments. Any other arguments miss the stub and get null.
		when(pdProductListPerCustomer.getFirstActiveProductListPerCustomer(OWN, 5, -1, 6, 7)).thenReturn(plpc);
		// XYZ names neither BDE nor AMM, so the common customer stays off until a module or the
		// company name turns it on.
		when(settings.getCompanyShortName()).thenReturn("XYZ");
		customer.setCommonCustomer(new Customer(30));
		customer.setOtherCustomer(new Customer(40));
	}

	private long relatedID(int relatedType, long relatedInfoID) throws Exception {
		// Mutates the shared line and restubs the related info on each call, so later calls in a
		// test override earlier ones.
		plpc.setCustomerRelated(true);
		Customer info = new Customer(relatedInfoID);
		info.setCustomerRelated(relatedType);
		when(pdCustomer.getCustomerRelatedInfo(OWN, false)).thenReturn(info);
		return service.getWOCustomerRelatedID(customer, 5, 6, 7);
	}

	@Test
	void lineNotCustomerRelatedGivesNoCustomer() throws Exception {
		assertThat(service.getWOCustomerRelatedID(customer, 5, 6, 7)).isEqualTo(-1);
	}

	@Test
	void relatedTypePicksTheOwningCustomer() throws Exception {
		assertThat(relatedID(1, RELATED)).isEqualTo(OWN);
		assertThat(relatedID(2, RELATED)).isEqualTo(RELATED);
		assertThat(relatedID(3, RELATED)).isEqualTo(RELATED);
		assertThat(relatedID(5, RELATED)).isEqualTo(40);
	}

	@Test
	void commonCustomerOnlyWithBdeBusinessIntelligenceOrAmm() throws Exception {
		// Related type 4 falls back to the own customer until business intelligence is on. With
		// that module off again, the company short name amm, in lower case, still picks common
		// customer 30.
		assertThat(relatedID(4, RELATED)).isEqualTo(OWN);
		when(modules.hasModule(ABSModules.BUSINESSINTELLIGENCE)).thenReturn(true);
		assertThat(relatedID(4, RELATED)).isEqualTo(30);
		when(modules.hasModule(ABSModules.BUSINESSINTELLIGENCE)).thenReturn(false);
		when(settings.getCompanyShortName()).thenReturn("amm");
		assertThat(relatedID(4, RELATED)).isEqualTo(30);
	}
}
