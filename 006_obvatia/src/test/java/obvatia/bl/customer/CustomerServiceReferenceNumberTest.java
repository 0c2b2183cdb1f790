/*
 * Exercises CustomerService.getReferenceNumber with mocked contract data and settings injected by
 * field name. The active contract is stubbed once in setUp, and the primary contract is stubbed
 * per case through primaryContractCode, both for customer 7 with any second argument. The settings
 * mock answers 0 and false until stubbed. Each test therefore steers the outcome by stubbing
 * SIMPLEINVOICEPO, the contract PO module or the customer's contract usage between calls on the
 * same customer.
 */
package obvatia.bl.customer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.bl.ABSModules;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dto.DTOCode;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The purchase order reference of a customer's invoice: with SIMPLEINVOICEPO 0 the code of the active contract, or
 * for predefined contract usage the description of the primary contract (with the contract PO module only when its
 * code is 5); any SIMPLEINVOICEPO other than 0 and 1 gives none.
 */
class CustomerServiceReferenceNumberTest {

	private static final long CUSTOMER = 7;

	private final PDContractsPerCustomer pdContractsPerCustomer = mock(PDContractsPerCustomer.class);
	private final PDContractCustomer pdContractCustomer = mock(PDContractCustomer.class);
	private final SystemSettingsAndModulesMgr settings = mock(SystemSettingsAndModulesMgr.class);
	private final CustomerService service = new CustomerService();
	private final Customer customer = new Customer(CUSTOMER);

	@BeforeEach
	void setUp() throws Exception {
		ReflectionTestUtils.setField(service, "pdContractsPerCustomer", pdContractsPerCustomer);
		ReflectionTestUtils.setField(service, "pdContractCustomer", pdContractCustomer);
		ReflectionTestUtils.setField(service, "systemSettingsAndModulesMgr", settings);
		// The active contract's DTOCode carries PO-ACTIVE as its code, which is what the active
		// case returns.
		when(pdContractsPerCustomer.getActiveContractInfoForCustomerId(eq(CUSTOMER), any()))
				.thenReturn(new DTOCode(1, "PO-ACTIVE", "active contract"));
	}

	private void primaryContractCode(String code) throws Exception {
		// Here the code is the parameter and the description is PO-PRIMARY. So the primary case
		// returns the description, while the module check reads the code.
		when(pdContractCustomer.getPrimaryContractInfoForCustomerID(eq(CUSTOMER), any()))
				.thenReturn(new DTOCode(2, code, "PO-PRIMARY"));
	}

	@Test
	void contractUsageChoosesActiveOrPrimaryContract() throws Exception {
		// With code 3 and the module off, usage 0 gives the active code and usage 1 the primary
		// description. SIMPLEINVOICEPO 2 then gives null.
		primaryContractCode("3");
		assertThat(service.getReferenceNumber(customer)).isEqualTo("PO-ACTIVE");
		customer.setContractUsage(1);
		assertThat(service.getReferenceNumber(customer)).isEqualTo("PO-PRIMARY");
		when(settings.getIntSettingValue("SIMPLEINVOICEPO")).thenReturn(2);
		assertThat(service.getReferenceNumber(customer)).isNull();
	}

	@Test
	void contractPoModuleTakesOnlyAPrimaryContractOfCodeFive() throws Exception {
		customer.setContractUsage(1);
		when(settings.hasModule(ABSModules.CONTRACTPO)).thenReturn(true);
		primaryContractCode("5");
		assertThat(service.getReferenceNumber(customer)).isEqualTo("PO-PRIMARY");
		primaryContractCode("3");
		assertThat(service.getReferenceNumber(customer)).isNull();
		// A blank code is not 5 either and gives null.
		primaryContractCode(" ");
		assertThat(service.getReferenceNumber(customer)).isNull();
	}
}
