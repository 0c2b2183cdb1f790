package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.contract.PDContractAttribute;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductPricing;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDSizeDefinition pdSizeDefinition;
	private ProductService productService;
	private PDContractAttribute pdContractAttribute;
	private PDContractProduct pdContractProduct;
	private PDContractCustomer pdContractCustomer;
	private PDContractProductPricing pdContractProductPricing;
	private PDContractPriceList pdContractPriceList;

	/**
	 * Maps price type 1 to 4 onto wash, rent, replacement and sales labels; any other type gives
	 * an empty label.
	 */
	private String getPriceDescriptionFromAttributes(int priceType) {
		switch (priceType) {
		case 1:
			return IContractPricingGroupFields.getFieldLabel("WashPrice");
		case 2:
			return IContractPricingGroupFields.getFieldLabel("RentPrice");
		case 3:
			return IContractPricingGroupFields.getFieldLabel("ReplacementPrice");
		case 4:
			return IContractPricingGroupFields.getFieldLabel("SalesPrice");
		default:
			return "";
		}
	}

	/**
	 * Builds one status per contract product for the customer, then applies each priced attribute
	 * of the contract, then the charge percentage checks. The charge checks run last because they
	 * append to the text the price checks built.
	 */
	public List<DTOProductCompliancyStatus> getProductPricingCompliancyStatus(
			long contractID, long customerID)
			throws ServerArchipelException {
		List<String> priceAttributesForContract = pdContractAttribute
				.getContractAttributesForPricing(contractID);
		List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
		List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();

		getPriceTypesFromAttributes(priceAttributesForContract,
				priceTypeContractAttributes, discountTypeContractAttributes);

		List<DTOProductCompliancyStatus> contractProductsStatusList = pdContractProduct
				.getAllContractProductsForCompliancyStatus(contractID,
						customerID);

		// Types outside 1 to 4 are ignored; discount attributes are collected but not checked
		// here.
		for (Integer priceType : priceTypeContractAttributes)
			switch (priceType) {
			case 1:
				Map<Long, Boolean> washStatuses = pdContractPriceList
						.getContractProductWashPriceCompliancyStatus(
								contractID, customerID);
				processProductPricingCompliancyStatus(
						contractProductsStatusList, washStatuses, contractID,
						customerID, 1);
				break;
			case 2:
				Map<Long, Boolean> rentStatuses = pdContractPriceList
						.getContractProductRentPriceCompliancyStatus(
								contractID, customerID);
				processProductPricingCompliancyStatus(
						contractProductsStatusList, rentStatuses, contractID,
						customerID, 2);
				break;
			case 3:
				Map<Long, Boolean> replacementStatuses = pdContractPriceList
						.getContractProductReplacementPriceCompliancyStatus(
								contractID, customerID);
				processProductPricingCompliancyStatus(
						contractProductsStatusList, replacementStatuses,
						contractID, customerID, 3);
				break;
			case 4:
				Map<Long, Boolean> salesStatuses = pdContractPriceList
						.getContractProductSalesPriceCompliancyStatus(
								contractID, customerID);
				processProductPricingCompliancyStatus(
						contractProductsStatusList, salesStatuses, contractID,
						customerID, 4);
				break;
			}

		processProductChargePricingCompliancyStatus(contractID, customerID,
				contractProductsStatusList, priceAttributesForContract);

		return contractProductsStatusList;
	}

	private void processProductChargePricingCompliancyStatus(
			long contractID, long customerID,
			List<DTOProductCompliancyStatus> contractProductsStatusList,
			List<String> priceAttributesForContract)
			throws ServerArchipelException {

		Map<Long, Double[]> chargePricingValues = pdContractProductPricing
				.getContractProductChargeValuesForCompliancy(contractID,
						customerID);

		for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {

			StringBuilder nonCompliantAttributes = new StringBuilder(
					dtoContractProduct.getNonCompliantAttributes());

			// Products with no charge row are skipped, so they keep whatever compliancy the price
			// checks gave them.
			Double[] compliancyfieldList = chargePricingValues.get(dtoContractProduct.getContractProductID());

			if (compliancyfieldList != null){
				
				if (priceAttributesForContract
						.contains("SRChargePercentage")) {
					processProductChargePercentageCompliancyStatus(
							IContractPricingGroupFields
									.getFieldLabel(IContractPricingGroupFields.FIELDS.SR_CHARGE_PERCENTAGE
											.getName()), dtoContractProduct,
							nonCompliantAttributes, compliancyfieldList, 0);
				}
				if (priceAttributesForContract
						.contains("LossChargePercentage")) {
					processProductChargePercentageCompliancyStatus(
							IContractPricingGroupFields
									.getFieldLabel(IContractPricingGroupFields.FIELDS.LOSS_CHARGE_PERCENTAGE
											.getName()), dtoContractProduct,
							nonCompliantAttributes, compliancyfieldList, 2);
				}
			}
		}
	}

	private static void processProductChargePercentageCompliancyStatus(
			String attributeDescription,
			DTOProductCompliancyStatus dtoContractProduct,
			StringBuilder nonCompliantAttributes, Double[] compliancyfieldList,
			int idx) {
		
		addAttributeCompliancyStatusToDTOProductCompliancyStatus(
				attributeDescription, dtoContractProduct, compliancyfieldList,
				idx);

		// The array holds pairs of product list value and contract value: SR charge at indexes 0
		// and 1, loss charge at 2 and 3.
		Double plpcValue = compliancyfieldList[idx];
		Double contractValue = compliancyfieldList[idx + 1];

		// Non-compliant when the contract value is set and differs from the product list value, or
		// when the contract value is absent and the product list value is set to anything other
		// than 0 or 100. Example: contract absent with list value 50 fails, while contract absent
		// with list value 100 passes.
		if ((!isNull(contractValue) && Double.compare(plpcValue,
				contractValue) != 0)
				|| (isNull(
						
						contractValue)
						&& !isNull(plpcValue)
						&& Double.compare(plpcValue, 0) != 0 && Double
						.compare(plpcValue, 100) != 0)) {
			// A leading comma is stripped when the list was empty before, e.g. "" plus ",Loss"
			// becomes "Loss".
			nonCompliantAttributes.append("," + attributeDescription);
			dtoContractProduct.setCompliant(false);
			dtoContractProduct
					.setNonCompliantAttributes(nonCompliantAttributes
							.indexOf(",") == 0 ? nonCompliantAttributes
							.substring(1) : nonCompliantAttributes.toString());

		}
	}

	private static void addAttributeCompliancyStatusToDTOProductCompliancyStatus(
			String attributeDescription,
			DTOProductCompliancyStatus dtoContractProduct,
			Double[] compliancyfieldList, int idx) {
		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
		attributeCompliancyStatus.setAttributeDescription(attributeDescription);
		
		Double plpcValue = compliancyfieldList[idx] ;
		attributeCompliancyStatus.setPlpcValue(isNull(plpcValue) ? "no value"
				: plpcValue);
		Double coValue = compliancyfieldList[idx + 1];
		attributeCompliancyStatus
				.setContractValue(isNull(coValue) ? "no value"
						: coValue);
		dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
	}

	/**
	 * -999 is the marker for an absent value in the charge arrays; an exact compare is used, so a
	 * real value of -999 also reads as absent. A null element would throw on unboxing.
	 */
	private static boolean isNull(Double value) {
		return Double.compare(value, (double) -999) == 0;
	}

	private void processProductPricingCompliancyStatus(
			List<DTOProductCompliancyStatus> contractProductsStatusList,
			Map<Long, Boolean> statuses, long contractID, long customerID,
			int priceType) throws ServerArchipelException {

		String attributeDescription = getPriceDescriptionFromAttributes(priceType);

		for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {

			DTOProductAttributeCompliancyStatus attributeCompliancyStatus = calculateProductAttributeCompliancyStatus(
					contractID, customerID, priceType, attributeDescription,
					dtoContractProduct);

			dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
			
			// An empty contract value means no price lists were found for this type, so the
			// product's compliancy flag and text stay unchanged for it.
			if ("".equals(attributeCompliancyStatus.getContractValue()))
				  continue; 		
			

			StringBuilder nonCompliantAttributes = new StringBuilder(
					dtoContractProduct.getNonCompliantAttributes());

			// A product with no entry in the map counts as compliant for this price type.
			if (statuses.containsKey(dtoContractProduct.getContractProductID())) {
				if (Boolean.FALSE.equals(statuses.get(dtoContractProduct
						.getContractProductID()))) {
					nonCompliantAttributes.append("," + attributeDescription);
				}
			}

			dtoContractProduct
					.setNonCompliantAttributes(nonCompliantAttributes
							.indexOf(",") == 0 ? nonCompliantAttributes
							.substring(1) : nonCompliantAttributes.toString());

			// Compliance is recomputed from the accumulated text, so one failing price type keeps
			// the product non-compliant through later types.
			dtoContractProduct.setCompliant(dtoContractProduct
					.getNonCompliantAttributes().isEmpty() ? true : false);

		}

	}

	private DTOProductAttributeCompliancyStatus calculateProductAttributeCompliancyStatus(
			long contractID, long customerID, int priceType,
			String attributeDescription,
			DTOProductCompliancyStatus dtoContractProduct)
			throws ServerArchipelException {

		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();

		attributeCompliancyStatus.setAttributeDescription(attributeDescription);

		// An unknown price type leaves the list empty, so both values stay unset.
		List<String> priceListsCodes = Collections.emptyList();

		switch (priceType) {

		case 1:

			priceListsCodes = pdContractPriceList
					.getContractProductWashPriceLists(contractID, customerID,
							dtoContractProduct.getContractProductID());
			break;
		case 2:
			priceListsCodes = pdContractPriceList
					.getContractProductRentPriceLists(contractID, customerID,
							dtoContractProduct.getContractProductID());
			break;
		case 3:
			priceListsCodes = pdContractPriceList
					.getContractProductReplacementPriceLists(contractID,
							customerID, dtoContractProduct
									.getContractProductID());
			break;
		case 4:
			priceListsCodes = pdContractPriceList
					.getContractProductSalesPriceLists(contractID, customerID,
							dtoContractProduct.getContractProductID());
			break;

		}

		// A non-empty result is read as contract code at index 0 and product list code at index 1,
		// so it must hold at least two entries.
		if (!priceListsCodes.isEmpty()) {
			attributeCompliancyStatus.setContractValue(priceListsCodes.get(0));
			attributeCompliancyStatus.setPlpcValue(priceListsCodes.get(1));
		}

		return attributeCompliancyStatus;
	}



	public List<DTOCustomerContractCompliancy> getContractProductPricingCompliancy(
			long contractID, long contractProductID)
			throws ServerArchipelException {

		// get attributes to be verified for contract
		List<String> priceAttributesForContract = pdContractAttribute
				.getContractAttributesForPricing(contractID);
		List<Integer> priceTypeForCPL;
		List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
		List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();

		ContractProduct contractProduct = new ContractProduct(contractProductID);
		pdContractProduct.loadInfo(contractProduct); // get product and size
														// details

		// get price type from attribute
		getPriceTypesFromAttributes(priceAttributesForContract,
				priceTypeContractAttributes, discountTypeContractAttributes);

		List<DTOCustomerContractCompliancy> customerPricingCompliancy = pdContractCustomer
				.getCustomerPricingCompliancyForContractProduct(contractProductID);

		for (DTOCustomerContractCompliancy customer : customerPricingCompliancy) {

			// The customer keeps its pricing group flag from the query unless it holds the
			// contract's price lists for this product and size; only customers still compliant go
			// on to the customer price list checks.
			if (customer.isPricingGroupCompliant()) // compliant with pricing
													// group

				checkIfCustomerHasContractPriceListsForProduct(contractID,
						customer, contractProduct.getProduct().getID(),
						contractProduct.getSizeDefinition().getID(),
						priceTypeContractAttributes); // check if has contract
														// price lists

			if (customer.isPricingGroupCompliant()) {

				// Starts empty, so when the contract prices nothing, no customer price list check
				// runs.
				priceTypeForCPL = new ArrayList<Integer>();

				if (!priceTypeContractAttributes.isEmpty()) { // exist
																// attributes
																// for
																// pricing

					priceTypeForCPL = pdContractPriceList
							.getPriceTypeForCustomerPriceListAttached(
									priceTypeContractAttributes,
									customer.getID());

				}

				if (!priceTypeForCPL.isEmpty())
					checkCustomerPriceListsForContractProduct(customer,
							priceTypeForCPL, contractID, contractProductID);

			}
		}

		return customerPricingCompliancy;
	}

	private void checkCustomerPriceListsForContractProduct(
			DTOCustomerContractCompliancy customer,
			List<Integer> priceTypeForCPL, long contractID,
			long contractProductID)
			throws ServerArchipelException {

		// Stops at the first price type the customer lacks, leaving the flag false; the order of
		// types in the list decides which check fails first.
		for (Integer priceType : priceTypeForCPL) {

			if (priceType.equals(2)) { // check rent

				customer.setPricingGroup(pdContractPriceList
						.hasCustomerPriceForRentForContractProduct(contractID,
								customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;
			} else if (priceType.equals(1)) { // check wash

				customer.setPricingGroup(pdContractPriceList
						.hasCustomerPriceForWashForContractProduct(contractID,
								customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;

			} else if (priceType.equals(4)) { // check sales

				customer.setPricingGroup(pdContractPriceList
						.hasCustomerPriceForSalesForContractProduct(contractID,
								customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;

			} else if (priceType.equals(3)) { // check replacement

				customer.setPricingGroup(pdContractPriceList
						.hasCustomerPriceForReplacementForContractProduct(
								contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;

			}
		}

	}

	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(
			long contractID, long contractProductID)
			throws ServerArchipelException {

		List<DTOCustomerContractCompliancy> productBillingCompliancy = pdContractCustomer
				.getCustomerBillingCompliancyForContractProduct(contractProductID);

		List<DTOCustomerContractCompliancy> productPricingCompliancy = getContractProductPricingCompliancy(
				contractID, contractProductID);

		for (DTOCustomerContractCompliancy customer : productBillingCompliancy) {

			// indexOf relies on the DTO's equals to match the same customer across the billing and
			// pricing lists; customers without a match keep their billing flag.
			int index = productPricingCompliancy.indexOf(customer);

			if (index >= 0)
				customer.setPricingGroup((productPricingCompliancy.get(index)
						.isPricingGroupCompliant()));
		}

		return productBillingCompliancy;
	}


	private void checkIfCustomerHasContractPriceListsForProduct(
			long contractID, DTOCustomerContractCompliancy customer,
			long productID, long sizeDefinitionID,
			List<Integer> priceTypeContractAttributes)
			throws ServerArchipelException {

		if (!priceTypeContractAttributes.isEmpty())
			customer.setPricingGroup(pdContractPriceList
					.hasCustomerAllPriceListsFromContractForProduct(
							priceTypeContractAttributes, contractID,
							customer.getID(), productID, sizeDefinitionID));
	}

	public List<DTOProductCompliancyStatus> getProductBgProtectionCompliancyStatus(
			long contractID, long customerID) throws ServerArchipelException {

		List<DTOProductCompliancyStatus> bgProtectionComponentCompliancy = pdContractProduct
				.getProductBgProtectionComponentCompliancyStatus(contractID,
						customerID);

		for (DTOProductCompliancyStatus dto : bgProtectionComponentCompliancy) {

			// Products already non-compliant on components are not priced again.
			if (!dto.isCompliant())
				continue;

			// Only components whose contract value is "Y" are priced; an unknown name maps to -1.
			List<Integer> priceComponents = dto.getAttributes().stream()
					.filter(attribute -> "Y".equals(
							attribute.getContractValue()))
					.map(attribute -> getPriceComponentForBgProtection(
							attribute.getAttribute()))
					.collect(Collectors.toList());

			if (priceComponents.isEmpty())
				continue;
			else {
				// This lookup repeats for every product; it depends only on the contract, customer
				// and component set.
				Map<Long, Map<Integer, Boolean>> bgProtectionPricingCompliancy = pdContractPriceList
						.getProductBgProtectionPricingCompliancyStatus(
								contractID, customerID, priceComponents);

				if (!bgProtectionPricingCompliancy
						.containsKey(dto.getContractProductID()))
					continue;
				else {
					Map<Integer, Boolean> priceComponentCompliancy = bgProtectionPricingCompliancy
							.get(dto.getContractProductID());

					StringBuilder nonCompliantAttributes = new StringBuilder(
							dto.getNonCompliantAttributes());

					for (Integer priceComponent : priceComponentCompliancy
							.keySet()) {

						String priceComponentDescription = getPriceComponentDescriptionForBgProtection(
								priceComponent);
						// Unboxing throws if the map holds a null flag.
						if (!priceComponentCompliancy.get(priceComponent)) {
							dto.setCompliant(false);
							nonCompliantAttributes
									.append("," + priceComponentDescription);
						}
					}

					dto.setNonCompliantAttributes(
							nonCompliantAttributes.indexOf(",") == 0
									? nonCompliantAttributes.substring(1)
									: nonCompliantAttributes.toString());

				}

			}

		}

		return bgProtectionComponentCompliancy;
	}

	private String getPriceComponentDescriptionForBgProtection(
			int priceComponent) {

		// Code 5 has no label, matching the reverse mapping below, which never yields 5.
		switch (priceComponent) {
		case 1:
			return IContractBgProtectionGroupFields.getFieldLabel("GMP");
		case 2:
			return IContractBgProtectionGroupFields.getFieldLabel("GSP");
		case 3:
			return IContractBgProtectionGroupFields.getFieldLabel("GLP");
		case 4:
			return IContractBgProtectionGroupFields.getFieldLabel("GRP");
		case 6:
			return IContractBgProtectionGroupFields.getFieldLabel("GEP");
		default:
			return "";
		}
	}

	private int getPriceComponentForBgProtection(
			String priceComponentDescription) {

		switch (priceComponentDescription) {
		case "GMP":
			return 1;
		case "GSP":
			return 2;
		case "GLP":
			return 3;
		case "GRP":
			return 4;
		case "GEP":
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * A "*" size code in the contract stands for every size of the product.
	 */
	private boolean ifSizeStarExists(ArrayList pcSizeDefs) {
		for (Iterator it = pcSizeDefs.iterator(); it.hasNext();) {
			SizeDefinition sd = (SizeDefinition) it.next();
			if ("*".equals(sd.getCode()))
				return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public ArrayList getAllProductContractSizes(long customerID, long productID,
			boolean takeSizesFromProductWhenSizeStar,
			long distributionPointID, boolean excludeConvertedPlpc,
			long fmID, long deliveryDate,Map<Long, ProductSize> productSizesMap)
			throws ServerArchipelException {
		ArrayList productContractSizeDefList = pdProductListPerCustomer
				.getProdContractSizeCollection(customerID, productID,
						excludeConvertedPlpc,
						fmID,
						ABSDateUtils.fromLongToDate(deliveryDate),productSizesMap);

		boolean foundStar = false;
		if (takeSizesFromProductWhenSizeStar)
			foundStar = ifSizeStarExists(productContractSizeDefList);

		// On "*", the contract's sizes are replaced by all of the product's own sizes except "*".
		// Converted product list sizes are removed only in this branch.
		if (takeSizesFromProductWhenSizeStar && foundStar) {
			productContractSizeDefList = productService
					.getAllSizeDefinitionsForProductWithoutStar(productID);

			if (excludeConvertedPlpc) {
				List<SizeDefinition> sizesToBeRemoved = pdProductListPerCustomer
						.getConvertedPlpcSizeList(customerID, productID,
								productContractSizeDefList);

				if (!sizesToBeRemoved.isEmpty()) {

					for (Iterator it = productContractSizeDefList.iterator(); it
							.hasNext();) {
						// Removal uses the SizeDefinition's equals through indexOf.
						if (sizesToBeRemoved.indexOf(it.next()) >= 0)
							it.remove();
					}

				}

			}
		}

		// A distribution point ID of 0 or less skips the filter. When a point is given, only sizes
		// it maps to a positive value remain; an empty map keeps every size.
		if (distributionPointID > 0) {
			Map<Long, Long> sizeDefDistributionPointMap = pdProductListPerDistributionPoint
					.getProductAllSizesListPerDistributionPoint(productID,
							distributionPointID);

			if (!sizeDefDistributionPointMap.isEmpty()) {

				for (Iterator it = productContractSizeDefList.iterator(); it
						.hasNext();) {
					SizeDefinition sizeDefinition = (SizeDefinition) it.next();
					if (!((sizeDefDistributionPointMap
							.get(sizeDefinition.getID()) != null)
							&& (sizeDefDistributionPointMap
									.get(sizeDefinition.getID()) > 0)))
						it.remove();
				}

			}

		}

		// Runs on the final filtered list, so only the sizes being returned get loaded.
		pdSizeDefinition.loadProductAllSizeDefined(
				productContractSizeDefList, customerID, productID);

		return productContractSizeDefList;
	}

}
