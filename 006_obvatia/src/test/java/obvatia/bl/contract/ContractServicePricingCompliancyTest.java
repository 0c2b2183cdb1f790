/*
 * Checks ContractService's pricing compliancy with its four data-layer fields replaced by Mockito
 * mocks, so no database is involved. setUp stubs the same three contract products, 10, 11 and 12,
 * and their charge values for contract 1 and customer 2. Each test then stubs which contract
 * attributes are priced and, where needed, the rent price answers. It reads back statuses in the
 * product order the mock lists them. The last test goes through getCommonProductsPricingCompliancy
 * instead, with a customer the data layer already flags.
 */
package obvatia.bl.contract;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.dal.contract.PDContractAttribute;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductPricing;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Pricing compliancy of the contract products of a customer: a product complies unless a priced attribute of the
 * contract fails for it, or its charge percentage differs from the contract's (without a contract value, anything but
 * 0 or 100 fails).
 */
class ContractServicePricingCompliancyTest {

	private static final long CONTRACT = 1;
	private static final long CUSTOMER = 2;
	/**
	 * Fills the charge array slots that carry no value.
	 */
	private static final double NONE = -999;

	private final PDContractAttribute pdContractAttribute = mock(PDContractAttribute.class);
	private final PDContractProduct pdContractProduct = mock(PDContractProduct.class);
	private final PDContractPriceList pdContractPriceList = mock(PDContractPriceList.class);
	private final PDContractProductPricing pdContractProductPricing = mock(PDContractProductPricing.class);
	/**
	 * Created with new, so its data-layer fields are set by name in setUp. setField fails if
	 * ContractService has no field of that name, so renaming one there breaks every test here at
	 * setUp.
	 */
	private final ContractService service = new ContractService();

	@BeforeEach
	void setUp() throws Exception {
		ReflectionTestUtils.setField(service, "pdContractAttribute", pdContractAttribute);
		ReflectionTestUtils.setField(service, "pdContractProduct", pdContractProduct);
		ReflectionTestUtils.setField(service, "pdContractPriceList", pdContractPriceList);
		ReflectionTestUtils.setField(service, "pdContractProductPricing", pdContractProductPricing);
		when(pdContractProduct.getAllContractProductsForCompliancyStatus(CONTRACT, CUSTOMER))
				.thenReturn(List.of(product(10), product(11), product(12)));
		// Traced through the expected results: product 10 charges 5 against a contract value of 5
		// and passes. Product 11 charges 50 with the contract value left at NONE and fails, since
		// 50 is neither 0 nor 100. Product 12 charges 100 with no contract value and passes.
		when(pdContractProductPricing.getContractProductChargeValuesForCompliancy(CONTRACT, CUSTOMER)).thenReturn(Map.of(
				10L, new Double[] { NONE, NONE, 5.0, 5.0 },
				11L, new Double[] { NONE, NONE, 50.0, NONE },
				12L, new Double[] { NONE, NONE, 100.0, NONE }));
	}

	/** A contract product as the data layer lists it, before any attribute is compared. */
	private static DTOProductCompliancyStatus product(long contractProductID) {
		DTOProductCompliancyStatus product = new DTOProductCompliancyStatus();
		product.setContractProductID(contractProductID);
		return product;
	}

	@Test
	void failingRentPriceAndLossChargeMakeTheirProductsNonCompliant() throws Exception {
		// Both attributes are priced. The rent price status map fails 10 and passes 11, and leaves
		// 12 out. Product 10 gets two different rent lists, while 11 and 12 each get the same list
		// twice.
		when(pdContractAttribute.getContractAttributesForPricing(CONTRACT)).thenReturn(List.of("RentPrice", "LossChargePercentage"));
		when(pdContractPriceList.getContractProductRentPriceCompliancyStatus(CONTRACT, CUSTOMER)).thenReturn(Map.of(10L, false, 11L, true));
		when(pdContractPriceList.getContractProductRentPriceLists(CONTRACT, CUSTOMER, 10)).thenReturn(List.of("RENT-C", "RENT-P"));
		when(pdContractPriceList.getContractProductRentPriceLists(CONTRACT, CUSTOMER, 11)).thenReturn(List.of("RENT-C", "RENT-C"));
		when(pdContractPriceList.getContractProductRentPriceLists(CONTRACT, CUSTOMER, 12)).thenReturn(List.of("RENT-C", "RENT-C"));

		List<DTOProductCompliancyStatus> statuses = service.getProductPricingCompliancyStatus(CONTRACT, CUSTOMER);

		// Product 10 fails on rent price alone because its charges match, and 11 passes rent price
		// but fails the charge. The charge attribute is reported as lossChargePercentage, with a
		// lower-case first letter, unlike the name the attribute mock returns.
		assertThat(statuses).extracting(DTOProductCompliancyStatus::isCompliant).containsExactly(false, false, true);
		assertThat(statuses.get(0).getNonCompliantAttributes()).isEqualTo("RentPrice");
		assertThat(statuses.get(1).getNonCompliantAttributes()).isEqualTo("lossChargePercentage");
		// The compliant product 12 still carries both checked attributes.
		assertThat(statuses.get(2).getAttributes()).hasSize(2);
	}

	@Test
	void contractCheckingOnlyChargesLeavesMatchingProductsCompliant() throws Exception {
		// anyLong lets this stub answer for any contract. With only the charge checked and no rent
		// price stubs, product 11 alone fails, as in the trace of setUp.
		when(pdContractAttribute.getContractAttributesForPricing(anyLong())).thenReturn(List.of("LossChargePercentage"));

		List<DTOProductCompliancyStatus> statuses = service.getProductPricingCompliancyStatus(CONTRACT, CUSTOMER);

		assertThat(statuses).extracting(DTOProductCompliancyStatus::isCompliant).containsExactly(true, false, true);
	}

	@Test
	void customerFlaggedCompliantByTheDataLayerStaysCompliant() throws Exception {
		DTOCustomerContractCompliancy customer = new DTOCustomerContractCompliancy(CUSTOMER);
		customer.setPricingGroup(true);
		// The stub matches only two empty lists as the last arguments, so it also pins what the
		// service passes there.
		when(pdContractProduct.getAllCustomersWithContractProducts(CONTRACT, List.of(), List.of())).thenReturn(List.of(customer));

		// Exactly one customer comes back, the one the data layer returned, and it is reported
		// pricing-group compliant.
		assertThat(service.getCommonProductsPricingCompliancy(CONTRACT)).extracting(DTOCustomerContractCompliancy::isPricingGroupCompliant).containsExactly(true);
	}
}
