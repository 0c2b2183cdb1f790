/*
 * Handles REST gateway requests that list, create, update and remove delivery variations. The two
 * list methods pass the request to a REST data-access query; when it finds nothing, they return a
 * one-entry page holding an OK marker instead of an empty page. The three write methods all call
 * populateDeliveryVariation. It checks that the required fields are present, then resolves
 * customer, department, distribution point, product, size, finishing method and an optional reason
 * code, in that order, each step using the entity found before it. A lookup of any existing
 * variation then decides whether the transaction type is allowed. Validation failures are thrown
 * as exceptions carrying short error codes, while most storage failures come back as an ERROR code
 * on the response.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.rest.PDDeliveryVariationsRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DeliveryVariationsRequestDTO;
import obvatia.rest.gateway.dtos.DeliveryVariationsResponseDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryVariationsRestService extends GenericService {

	/**
	 * These strings are passed to getDeliveryVariationsForWS and decide which existence checks
	 * populateDeliveryVariation applies.
	 */
	public static final String TRANSACTIONTYPE_NEW = "New";
	public static final String TRANSACTIONTYPE_UPDATE = "Update";
	public static final String TRANSACTIONTYPE_REMOVE = "Remove";

	private PDDeliveryVariationsRest pdDeliveryVariationsRest;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDProduct pdProduct;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDSizeDefinition pdSizeDefinition;
	private PDProductSize pdProductSize;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDFinishingMethod pdFinishingMethod;
	private PDReasonCode pdReasonCode;

	@SuppressWarnings("unchecked")
	public PaginableList<DeliveryVariationsResponseDTO> getDeliveryVariations(
			PaginationRequestParamDTO paginationParams,
			DeliveryVariationsRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {

		List<DeliveryVariationsResponseDTO> deliveryVariationsList = new ArrayList<DeliveryVariationsResponseDTO>();

		PaginableList<DeliveryVariationsResponseDTO> paginableList = null;
		
		DeliveryVariationsResponseDTO errorCodeResponse = new DeliveryVariationsResponseDTO();
		
		try {

			paginableList = pdDeliveryVariationsRest
					.getDeliveryVariations(paginationParams, request);
			
			// A null page, a null resource list and an empty resource list are all handled the
			// same way: the caller gets a single DTO whose error code is OK.
			if(paginableList ==null || paginableList.getResourceList()==null || paginableList.getResourceList().isEmpty()){
				
				errorCodeResponse.setErrorCode("OK");
				
				deliveryVariationsList.add(errorCodeResponse);
				
			}

			// deliveryVariationsList is non-empty only when the branch above ran, so it decides
			// between the data-access page and a placeholder page with total 0 and a null third
			// argument.
			return deliveryVariationsList.isEmpty() ? paginableList
					: new PaginableList(deliveryVariationsList, 0L, null);
		} catch (Exception e) {
			
			// Any exception, runtime ones included, becomes DVL004, and the original cause is not
			// kept.
			throw new RestPreconditionFailedException("DVL004");
			
		}
	}
	
	/**
	 * Same flow as getDeliveryVariations, but the query is filtered only by customer number; the
	 * empty-result handling and the DVL004 mapping are identical.
	 */
	@SuppressWarnings("unchecked")
	public PaginableList<DeliveryVariationsResponseDTO> getDeliveryVariationsForCustomer(
			PaginationRequestParamDTO paginationParams,
			long customerNumber)
			throws ServerArchipelException, RestWebServicesException {

		List<DeliveryVariationsResponseDTO> deliveryVariationsList = new ArrayList<DeliveryVariationsResponseDTO>();

		PaginableList<DeliveryVariationsResponseDTO> paginableList = null;
		
		DeliveryVariationsResponseDTO errorCodeResponse = new DeliveryVariationsResponseDTO();
		
		try {

			paginableList = pdDeliveryVariationsRest
					.getDeliveryVariationsForCustomer(paginationParams, customerNumber);
			
			if(paginableList ==null || paginableList.getResourceList()==null || paginableList.getResourceList().isEmpty()){
				
				errorCodeResponse.setErrorCode("OK");
				
				deliveryVariationsList.add(errorCodeResponse);
				
			}

			return deliveryVariationsList.isEmpty() ? paginableList
					: new PaginableList(deliveryVariationsList, 0L, null);
		} catch (Exception e) {
			
			throw new RestPreconditionFailedException("DVL004");
			
		}
	}

	public GatewayResponseDTO addDeliveryVariations(
			DeliveryVariationsRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {

		GatewayResponseDTO response = new GatewayResponseDTO();

		DeliveryVariations dv = new DeliveryVariations();

		// Validation runs outside the try, so bad-request and precondition exceptions reach the
		// caller. For New the result is never null, because a missing record is created and an
		// existing one throws ABS001. Only a ServerArchipelException from create becomes ERROR.
		dv = populateDeliveryVariation(request, TRANSACTIONTYPE_NEW);

		try {

			pdDeliveryVariations.create(dv);

			response.setErrorCode("OK");

		} catch (ServerArchipelException e) {

			
			response.setErrorCode("ERROR");

		}

		return response;
	}

	public GatewayResponseDTO updateDeliveryVariations(
			DeliveryVariationsRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {

		GatewayResponseDTO response = new GatewayResponseDTO();

		// Throws ABS002 when no matching record exists and ABS003 when it is already processed.
		// Unlike add, any exception from storeInfo is turned into ERROR.
		DeliveryVariations dv = populateDeliveryVariation(request,
				TRANSACTIONTYPE_UPDATE);

		try {

			pdDeliveryVariations.storeInfo(dv);

			response.setErrorCode("OK");

		} catch (Exception e) {

			
			response.setErrorCode("ERROR");

		}

		return response;
	}

	public GatewayResponseDTO deleteDeliveryVariations(
			DeliveryVariationsRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {

		GatewayResponseDTO response = new GatewayResponseDTO();

		// With Remove, populateDeliveryVariation throws ABS002 when no record matches. The removal
		// itself uses only the record's ID.
		DeliveryVariations dv = populateDeliveryVariation(request,
				TRANSACTIONTYPE_REMOVE);

		try {

			if (dv != null) {
				
				pdDeliveryVariations.remove(dv.getID());
				
				response.setErrorCode("OK");
				
			}else{
				
				response.setErrorCode("DVL003");
			}

			

		} catch (Exception e) {

			response.setErrorCode("ERROR");

		}

		return response;
	}

	/**
	 * Translates the external customer number into an internal ID, loads the customer and requires
	 * it to be active, both by flag and for the delivery date.
	 */
	private Customer validateCustomer(long customerNumber, Timestamp deliveryDate)
			throws RestPreconditionFailedException {
		long custID = 0;

		Customer customer = null;

		try {

			custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER",
					"CUSTOMER_ID", customerNumber);

			customer = pdCustomer.getCustomerInfoForActive(custID);

			

			// A null customer from the load fails here with a NullPointerException, which the
			// generic catch reports as CUS001.
			if (!customer.isActive())
				throw new RestPreconditionFailedException("CUS002");
			
			// Later steps use cust.getID(), such as the department lookup and the product-list
			// check, so the ID found by the lookup is set on the loaded object.
			customer.setNumber(customerNumber);
			customer.setID(custID);

			// the customer must be active on the delivery date
			if(ABSDateUtils.compareSQLDates(customer.getDateInactive(), deliveryDate) > 0
					&& ABSDateUtils.compareSQLDates(customer.getDateActive(), deliveryDate) <= 0){
				
				
				
			}else{
				
				// Reached unless comparing dateInactive with the delivery date gives a positive
				// result and comparing dateActive with it gives zero or less.
				throw new RestPreconditionFailedException("CUS009");
			}
			
			
		} catch (RestPreconditionFailedException rpfe) {

			// Rethrown so that CUS002 and CUS009 keep their codes instead of being collapsed into
			// CUS001 by the catch below.
			throw rpfe;

		} catch (Exception ex) {

			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

			throw new RestPreconditionFailedException("CUS001");

		}

		return customer;

	}

	private Department validateDepartment(long departmentNumber, Customer cust)
			throws RestPreconditionFailedException {
		long deptID = 0;

		Department dept = null;

		try {

			// The department is looked up by the pair of customer ID and department number, so the
			// same number under another customer does not match.
			deptID = HelperService
					.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2,
							new String[] { "CUSTOMER_ID", "DEPARTMENTNUMBER" },
							new Object[] { cust.getID(), departmentNumber });

			dept = new Department(deptID);

			dept.setCustomer(cust);

			pdDepartment.loadInfo(dept);

			if (!dept.isActive())
				throw new RestPreconditionFailedException("CUS006");

		} catch (RestPreconditionFailedException rpfe) {

			throw rpfe;

		} catch (Exception ex) {

			

			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

			// Any other failure, including a department number that is not found, is logged and
			// reported as CUS003.
			throw new RestPreconditionFailedException("CUS003");
		}

		return dept;
	}

	private DistributionPoint validateDistributionPoint(
			long consumptionPointNumber, Department dept)
			throws RestPreconditionFailedException {
		long distribPointID = 0;

		DistributionPoint dp = null;

		try {

			// The request's consumption point number is matched against the distribution point
			// number within the department already resolved.
			distribPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT",
					"DISTRIBUTIONPOINT_ID", 2, new String[] { "DEPARTMENT_ID",
							"DISTRIBUTIONPOINTNUMBER" }, new Object[] {
							dept.getID(), consumptionPointNumber });

			dp = new DistributionPoint(distribPointID);

			pdDistributionPoint.loadInfo(dp);

			if (!dp.isActive())
				throw new RestPreconditionFailedException("CUS007");

		} catch (ServerArchipelException sae) {

			

			
			ExceptionHandlerServer.handleWithLogOnly(sae, sae.getMessage());

			// Only ServerArchipelException is logged and mapped to CUS004; other exceptions leave
			// the method unchanged.
			throw new RestPreconditionFailedException("CUS004");
		}

		return dp;
	}

	private Product validateProduct(DeliveryVariationsRequestDTO request,
			Customer cust) throws RestPreconditionFailedException {
		long prodID = 0;

		Product prod = new Product();

		ProductListPerCustomer plpc = null;

		try {

			prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID",
					request.getProductCode());

			prod = pdProduct.getInfoProduct(prodID);

			// Only merchandise types 1, 2 and 3 are accepted. Later steps pair type 1 with linen
			// reasons and type 2 with garment reasons, and never store a rent-quantity update for
			// type 3.
			if (prod.getTypeOfMerchandise() != 1
					&& prod.getTypeOfMerchandise() != 2
					&& prod.getTypeOfMerchandise() != 3)
				throw new RestPreconditionFailedException("PRD001");

			// The product must be on the customer's product list for the delivery date; otherwise
			// the result is PLC001.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(
					new java.sql.Date(request.getDeliveryDate().getTime()),
					cust.getID(), prodID);

			if (plpc == null)
				throw new RestPreconditionFailedException("PLC001");

		} catch (RestPreconditionFailedException rpfe) {
			throw rpfe;
		} catch (Exception ex) {
			// An unknown product code or any other failure gives PRD001, the same code as a wrong
			// merchandise type, and nothing is logged.
			throw new RestPreconditionFailedException("PRD001");
		}

		return prod;
	}

	private SizeDefinition validateSizeDefinition(
			DeliveryVariationsRequestDTO request, long productID)
			throws RestWebServicesException, ServerArchipelException {

		SizeDefinition size = null;

		long sizeID = -1;

		try {
			// Only a lookup that finds no rows becomes PRD002; other exceptions propagate as they
			// are.
			sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE",
					"SIZEDEFINITION_ID", request.getSizeCode());

		} catch (ExhaustedResultSetException erse) {

			throw new RestPreconditionFailedException("PRD002");

		}

		// The size must be one that is defined for this product, otherwise PLC002.
		if (!pdProductSize.existsProductSize(productID, sizeID)) {
			throw new RestPreconditionFailedException("PLC002");
		}

		size = new SizeDefinition(sizeID);

		pdSizeDefinition.loadInfo(size);

		return size;
	}

	private FinishingMethod validateFinishingMethod(
			DeliveryVariationsRequestDTO request, long productID)
			throws RestWebServicesException, ServerArchipelException {

		long fmID = -1;

		FinishingMethod fm = null;

		try {
			fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE",
					"FINISHINGMETHOD_ID", request.getFinishingMethodCode());

		} catch (ExhaustedResultSetException erse) {

			throw new RestPreconditionFailedException("PRD003");
		}

		// The product and finishing method link is checked only for a positive product ID;
		// otherwise it is skipped.
		if (productID > 0
				&& !pdProductFinishingMethod.existsFinMethodSize(productID,
						fmID)) {
			throw new RestPreconditionFailedException("PLC003");
		}

		fm = new FinishingMethod(fmID);

		pdFinishingMethod.loadInfo(fm);

		return fm;
	}

	private ReasonCode validateReasonCode(DeliveryVariationsRequestDTO request)
			throws RestWebServicesException, ServerArchipelException {

		long rcID = -1;

		ReasonCode rc = null;

		try {

			// An unknown code gives CPL015.
			rcID = HelperService.getIDByCode("REASONCODE", "CODE",
					"REASONCODE_ID", request.getAdjustmentReasonCode());

		} catch (ExhaustedResultSetException erse) {

			throw new RestPreconditionFailedException("CPL015");
		}

		rc = new ReasonCode(rcID);

		pdReasonCode.loadInfo(rc);

		// Any reason that is not a linen reason is rejected, whatever the product's merchandise
		// type.
		if (!rc.isLinenReason()) {
			throw new RestPreconditionFailedException("CPL016");
		}

		return rc;
	}

	private DeliveryVariations populateDeliveryVariation(
			DeliveryVariationsRequestDTO request, String transactionType)
			throws ServerArchipelException, RestPreconditionFailedException,
			RestWebServicesException {

		// The order matters: each validator uses the entity returned by the one before it, and the
		// first failure ends the request.
		validateRequest(request);

		Customer customer = validateCustomer(request.getCustomerNumber(),
				request.getDeliveryDate());

		Department department = validateDepartment(
				request.getDepartmentNumber(), customer);

		DistributionPoint distributionPoint = validateDistributionPoint(
				request.getConsumptionPointNumber(), department);

		Product product = validateProduct(request, customer);

		SizeDefinition size = validateSizeDefinition(request, product.getID());

		FinishingMethod finishingMethod = validateFinishingMethod(request,
				product.getID());

		ReasonCode reasonCode = null;

		if (request.getAdjustmentReasonCode() != null) {

			// Only called when the request names a reason code, so a request without one passes
			// here with reasonCode still null.
			reasonCode = validateReasonCode(request);

		}

		

		DeliveryVariations dv = null;
		
		try{

			// The lookup is keyed by distribution point, product, size, finishing method, delivery
			// date and transaction type.
			dv = pdDeliveryVariations.getDeliveryVariationsForWS(
					distributionPoint.getID(), product.getID(), size.getID(),
					finishingMethod.getID(), new java.sql.Date(request.getDeliveryDate().getTime()),
					transactionType);
		
		}catch (Exception e) {
			// a failed lookup is treated as no existing delivery variation
		}

		// Outcomes: New with no record creates one, New with a record gives ABS001, Update or
		// Remove with no record gives ABS002, a processed record gives ABS003, and an unprocessed
		// record is reused and overwritten.
		if (dv != null && transactionType.equals(TRANSACTIONTYPE_NEW)) {
			throw new RestPreconditionFailedException("ABS001");
		}

		if (dv == null
				&& (transactionType.equals(TRANSACTIONTYPE_UPDATE) || transactionType
						.equals(TRANSACTIONTYPE_REMOVE))) {
			throw new RestPreconditionFailedException("ABS002");
		}

		if (dv != null
				&& dv.isProcessed()
				&& (transactionType.equals(TRANSACTIONTYPE_UPDATE) || transactionType
						.equals(TRANSACTIONTYPE_REMOVE))) {
			throw new RestPreconditionFailedException("ABS003");
		}
		
		
		// Asking to update the rent quantity requires a reason code that matches the merchandise
		// type. Type 1 with a linen reason passes and type 2 with a garment reason passes. Type 3
		// matches neither condition, so it always gives DVL001.
		if(request.isUpdateRentQuantity()){
			
			try {

				long rcID = 0;

				// This lookup is keyed on the request's adjustment reason code, which is null when
				// none was sent. Any failure in this block, including that one, surfaces as DVL001.
				rcID = HelperService.getIDByCode("REASONCODE", "CODE",
						"REASONCODE_ID", request.getAdjustmentReasonCode());

				// This replaces any reason code resolved earlier, so the fields set later use this
				// one.
				reasonCode = new ReasonCode(rcID);

				pdReasonCode.loadInfo(reasonCode);
				
				// linen products need a linen reason, garment products a garment reason
				if (product.getTypeOfMerchandise() == 1 && reasonCode.isLinenReason() || product.getTypeOfMerchandise() == 2 && reasonCode.isGarmentReason()
						
						) {
					
					
					
				}else{
					
					throw new RestPreconditionFailedException("DVL001");
					
				}

			} catch (Exception ex) {

				// Also catches the DVL001 thrown inside the block and rethrows it with the same
				// code.
				throw new RestPreconditionFailedException("DVL001");

			}
			

		}
		
		// For a reason whose inventory trigger is 3, an end date is required, and comparing it
		// with the delivery date must give a positive result; otherwise the result is DVL002.
		if(request.isUpdateRentQuantity() && reasonCode !=null && reasonCode.getInventoryTrigger() == 3){
			
			if(request.getEndDate()==null || ABSDateUtils.compareSQLDates(request.getEndDate(), request.getDeliveryDate()) <=0){
				
				throw new RestPreconditionFailedException("DVL002");
				
			}
			
			
		}
		
		

		// At this point dv is non-null for all three transaction types, because missing or
		// conflicting records have already thrown.
		if (transactionType.equals(TRANSACTIONTYPE_NEW) && dv == null) {
			dv = new DeliveryVariations();
		}

		if (dv != null) {

			// Existing records are overwritten with newly built references that carry only the IDs
			// that were resolved.
			dv.setProduct(new Product(product.getID()));

			dv.setSizeDefinition(new SizeDefinition(size.getID()));

			dv.setFinishingMethod(new FinishingMethod(finishingMethod.getID()));

			dv.setDeliveryDate(new java.sql.Date(request.getDeliveryDate().getTime()));

			dv.setDistributionPoint(new DistributionPoint(distributionPoint
					.getID()));

			// Every record written here gets origin 6.
			dv.setOrigin(6);

			// A null quantity leaves the amount as it was: the stored value on update, the default
			// on a new record.
			if (request.getQuantity() != null) {
				dv.setAmount(request.getQuantity());
			}

			dv.setFixedAmount(request.isFixedDelivery());

			dv.setReference(request.getReference());

			// Resetting processed to false means an updated record is again unprocessed.
			dv.setProcessed(false);

			
			// Type 3 always stores false; if the request flag was set, DVL001 would already have
			// been thrown above.
			if (product.getTypeOfMerchandise() == 3) {

				dv.setUpdateRentQty(false);

			} else {

				dv.setUpdateRentQty(request.isUpdateRentQuantity());

			}

			if (request.isUpdateRentQuantity()) {

				// reasonCode is non-null here, because the rent-quantity block above either set it
				// or threw.
				dv.setAdjustmentReason(new ReasonCode(reasonCode.getID()));

			}

			// The end date is stored only for trigger 3; otherwise an existing record keeps its
			// previous end date.
			if (request.isUpdateRentQuantity() && request.getEndDate() != null && reasonCode !=null && reasonCode.getInventoryTrigger() == 3 ) {

				dv.setEndDate(new java.sql.Date(request.getEndDate().getTime()));

			}

		}

		return dv;
	}

	/**
	 * Checks only that fields are present, in a fixed order, and the first one missing wins. A
	 * customer number of 0 counts as missing, and codes that are blank after trimming count as
	 * missing too. Quantity and reason code are not checked here.
	 */
	private static void validateRequest(DeliveryVariationsRequestDTO request)
			throws RestBadRequestException {

		if (request.getCustomerNumber() == 0) {
			throw new RestBadRequestException("DVL005");
		}

		if (request.getDepartmentNumber() == null) {
			throw new RestBadRequestException("DVL006");
		}

		if (request.getConsumptionPointNumber() == null) {
			throw new RestBadRequestException("DVL007");
		}

		if (request.getProductCode() == null
				|| request.getProductCode().trim().isEmpty()) {
			throw new RestBadRequestException("DVL008");
		}

		if (request.getSizeCode() == null
				|| request.getSizeCode().trim().isEmpty()) {
			throw new RestBadRequestException("DVL009");
		}

		if (request.getFinishingMethodCode() == null
				|| request.getFinishingMethodCode().trim().isEmpty()) {

			throw new RestBadRequestException("DVL010");

		}
		
		if (request.getDeliveryDate() == null) {

			throw new RestBadRequestException("DVL011");

		}

	}

}
