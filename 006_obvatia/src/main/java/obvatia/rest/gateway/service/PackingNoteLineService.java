/*
 * Backs the REST gateway's packing note line endpoints: listing, adding and updating lines of a
 * packing note. Adding resolves the product and packing note, then checks that the product is
 * active, that the customer activity and invoice business unit fit the product's group, and that
 * the product, size and finishing method appear in the customer's product list for the delivery
 * date. Only then does it create a line whose variation, delivered and to-be-delivered amounts all
 * equal the requested quantity. Updating accepts only notes in certain statuses, finds the line by
 * product, size and finishing method codes, applies quantity rules that depend on merchandise type
 * and the product list's charging mode, then stores the line. Validation failures surface as
 * RestPreconditionFailedException carrying a code, and successful calls return a response with
 * error code OK.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.rest.PDPackingNoteLineRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PackingNoteLineDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class PackingNoteLineService extends GenericService {
	
	/**
	 * The REST-specific data access object serves list queries and the code-based lookup of an
	 * existing line, while pdPackingNoteLine does the create, load and store.
	 */
	private PDPackingNoteLineRest pdPackingNoteLineRest;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDProduct pdProduct;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProductGroup pdProductGroup;
	private PDCustomerActivities pdCustomerActivities;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private  RestServicesCommonMethods servicesUtils;
	
	
	/**
	 * Passes the pagination parameters and the optional note-number and product-code filters
	 * straight to the REST data access object.
	 */
	public PaginableList<PackingNoteLineDTO>getPackingNoteLines(PaginationRequestParamDTO paginationParams,Long noteNumber, Long productCode) throws ServerArchipelException {
		return pdPackingNoteLineRest.getPackingNoteLines(paginationParams,noteNumber, productCode);
	}

	/**
	 * The response carries only the OK code, so any failure reaches the caller as an exception
	 * thrown by processAddPackingNoteLine.
	 */
	public GatewayResponseDTO addPackingNoteLine(PackingNoteLineDTO request,long noteNumber)throws ServerArchipelException, RestWebServicesException {
		GatewayResponseDTO response = new GatewayResponseDTO();
		processAddPackingNoteLine(request,noteNumber);
		response.setErrorCode("OK");
		return response;
	}
	
	public void processAddPackingNoteLine(PackingNoteLineDTO request,long noteNumber)throws ServerArchipelException, RestWebServicesException {
		Product product = servicesUtils.retrieveProductFromRequest(request.getProductCode(), true, -1L);
		/*validate packing note*/
		PackingNote packingNote = servicesUtils.validatePackingNote(noteNumber);
		// A missing product or a packing note whose ID is -1 is rejected as PNT005 before any
		// line-level check runs.
		if(product == null || packingNote.getID() == -1L)
			throw new RestPreconditionFailedException("PNT005");
		try {
			// The customer, delivery date, process and invoice business units and the remark all
			// come from the packing note rather than from the request, so a line always inherits
			// its note's remark.
			PackingNoteLine pnl = getPackingNoteLine(request.getProductCode(), packingNote.getCustomer().getID(), packingNote.getDeliveryDate(), 
					request.getSizeCode(), packingNote.getProcessBU().getID(), request.getFinishingMethodCode(), 
					request.getQtyDelivered(), packingNote.getID(), packingNote.getRemark(),packingNote.getInvoiceBU().getID());  
			if (pnl == null)
				throw new RestPreconditionFailedException("PNT008");
		} catch (Exception e) {
			throw new RestPreconditionFailedException("PNT008");
		}
	}
	
	private PackingNoteLine getPackingNoteLine(String prodCode, long custID, java.sql.Date deliveryDate, String sizeCode, long buID, 
			String fmCode, int qty, long packNoteID, String remark, long invBUID) throws ServerArchipelException {
		// This placeholder with ID -1 is what gets returned if the catch block below returns
		// normally before a record was created.
		PackingNoteLine pnl = new PackingNoteLine(-1L);   
		try{   
			/*validate product*/  
			SelectionCriteria sc = new SelectionCriteria();  
			sc.addCondition("code", 1, prodCode, 9);  
			sc.addCondition("active", 1, "Y", 9);   
			ArrayList list = pdProduct.getCollection(sc);   
			if (list == null || list.isEmpty()) 
				throw new RestPreconditionFailedException("PRD001");
			/*validate customer activity*/ 
			Product prod = (Product) list.get(0); 
			if(prod.getProductGroup() != null){ 
				ProductGroup pg = new ProductGroup(prod.getProductGroup().getID());  
				pdProductGroup.loadInfo(pg);  
				// The same criteria object is reused, so the product conditions must be cleared or
				// they would also filter the customer activity query.
				sc.resetConditions();    
				sc.addCondition("customer_id", 1, custID, 9);    
				sc.addCondition("activity_id", 1, pg.getActivity().getID(), 9);  
				sc.addCondition("processbusinessunit", 1, buID, 9);    
				list = pdCustomerActivities.getCollection(sc);    
				if (list == null || list.isEmpty())     
					throw new RestPreconditionFailedException("PNT002");  
				/*validate invoice business unit against customer activity*/
				CustomerActivities ca = (CustomerActivities) list.get(0);   
				// The invoice business unit on the note must equal the one configured on the first
				// matching customer activity; products without a group skip both this check and
				// the activity check.
				if(invBUID != ca.getInvoiceBusinessUnit().getID())   
					throw new RestPreconditionFailedException("PNT003"); 
			}   
			/*validate product exist in product list*/ 
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new java.sql.Date(deliveryDate.getTime()), custID, prod.getID());     
			if (plpc == null)     
				throw new RestPreconditionFailedException("PLC001");
			/*validate size and product with merchendise category*/
			SizeDefinition size = servicesUtils.validateSizeDefinition(sizeCode, prod.getID(), false, false);
			/*validate product ,size in product list*/
			plpc = pdProductListPerCustomer.getProductListPerCustomer(deliveryDate, custID, prod.getID() , size.getID(), -1L,-1 , false,true);
			if (plpc == null)     
				throw new RestPreconditionFailedException("PLC002");
			/*validate finishing method with product*/
			FinishingMethod finishingMethod = servicesUtils.retrieveFinishingMethodFromRequest(fmCode, false);
			/*check if finishing method is belong to product and size*/
			if(!pdProductFinishingMethod.existsFinMethodSize(prod.getID(), finishingMethod.getID()))
				throw new RestPreconditionFailedException("PRD004");
			/*validate product ,size and finishing method in product list*/
			plpc = pdProductListPerCustomer.getProductListPerCustomer(deliveryDate, custID, prod.getID() , size.getID(), finishingMethod.getID(),-1 ,false,true);
			if (plpc == null)     
				throw new RestPreconditionFailedException("PLC003");
			/*validate amount range*/   
			if(qty > 9999 || qty <1)
				throw new RestPreconditionFailedException("PNT004");
			/*create packing note line*/
			pnl = addPackingNoteLineRecord(prod.getID(), size.getID(), finishingMethod.getID(), qty, packNoteID, remark, plpc.getCustomDescription(), plpc.getCustomCode(), prod.getPackingSequence());
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex,ex.getMessage());
		}
		return pnl;
	}

	/**
	 * Builds a line with zero standard amount, discount, auto replacement and prices, sets the
	 * requested quantity as variation, delivered and to-be-delivered amounts, and persists it; on
	 * any failure the error is only logged and null is returned, which processAddPackingNoteLine
	 * turns into PNT008.
	 */
	private PackingNoteLine addPackingNoteLineRecord(long prodID, long sizeID, long fmID, int qty, long packNoteID,
			String remark, String customDescription, String customCode, int packingSequence) throws ServerArchipelException {
		PackingNoteLine pnl;
		try {
			pnl = new PackingNoteLine();
			pnl.setProduct(new Product(prodID));
			pnl.setSizeDefinition(new SizeDefinition(sizeID));
			pnl.setFinishingMethod(new FinishingMethod(fmID));
			pnl.setStandardAmount(0);
			pnl.setVariationAmount(qty);
			pnl.setDeliveredAmount(qty);
			pnl.setPackingSequence(packingSequence);
			pnl.setDiscount((byte) 0);
			// The note is referenced by ID only, and its distribution point chain is filled with
			// new objects ending in a customer with ID -999 instead of the real customer.
			pnl.setPackingNote(new PackingNote(packNoteID));
			pnl.getPackingNote().setDistributionPoint(new DistributionPoint());
			pnl.getPackingNote().getDistributionPoint().setDepartment(new Department());
			pnl.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer(-999L));
			pnl.setRemarkForPackingInstructions(remark);
			pnl.setToBeDeliveredAmount(qty);
			pnl.setAutoReplacementQty(0);
			pnl.setPutUpType(1);
			pnl.setCustomCode(customCode);
			pnl.setCustomDesc(customDescription);
			pnl.setPrice(0.0);
			pnl.setPriceCOG(0.0);
			pnl.setAuxiliaryStatus(-999);
			pdPackingNoteLine.create(pnl);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			pnl = null;
		}
		return pnl;
	}
	
	/**
	 * @param noteNumber : Packing Note Number
	 */
	public GatewayResponseDTO updatePackingNoteLine(long noteNumber, PackingNoteLineDTO request) throws ServerArchipelException, RestWebServicesException {

		GatewayResponseDTO response = new GatewayResponseDTO();
		processUpdatePackingNoteLine(noteNumber, request);
		response.setErrorCode("OK");
		return response;
	}
	
	/**
	 * @param noteNumber : Packing Note Number
	 */
	private void processUpdatePackingNoteLine(long noteNumber, PackingNoteLineDTO request) throws ServerArchipelException, RestWebServicesException {

		PackingNote packingNote = servicesUtils.validatePackingNote(noteNumber);
		String statusCode = packingNote.getStatus().getCode();

		// Lines can be updated only when the note's status type is PN (any case) and its status
		// code is exactly 10 or 20; anything else fails with PNT016.
		if ((!"10".equals(statusCode) && !"20".equals(statusCode)) 
				|| !"PN".equalsIgnoreCase(packingNote.getStatus().getStatusType())) {
			throw new RestPreconditionFailedException("PNT016");
		}

		PackingNoteLine existingPNL = pdPackingNoteLineRest.getExistingPackingNoteLine(request.getProductCode(),
				request.getSizeCode(), request.getFinishingMethodCode(), noteNumber);

		if (existingPNL == null) {
			throw new RestPreconditionFailedException("PNT021");
		}

		// Loading fills in the full line, including the product, size and finishing method codes
		// that the next check compares case-sensitively against the request.
		pdPackingNoteLine.load(existingPNL);

		if (!existingPNL.getProduct().getCode().equals(request.getProductCode())
				|| !existingPNL.getSizeDefinition().getCode().equals(request.getSizeCode())
				|| !existingPNL.getFinishingMethod().getCode().equals(request.getFinishingMethodCode())) {
			throw new RestPreconditionFailedException("PNT019");
		}
		
		// The ordered quantity changes only when the ORDEREDQTYEDITABLE setting is on and the
		// request supplies a value.
		if (systemSettingsAndModulesMgr.getBooleanSettingValue("ORDEREDQTYEDITABLE")
				&& request.getQtyToBeDelivered() != null) {
			existingPNL.setToBeDeliveredAmount(request.getQtyToBeDelivered());
		}

		Product product = existingPNL.getProduct();
		// This lookup uses only date, customer and product, not size or finishing method; its
		// charging mode drives the quantity rules below.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(packingNote.getDeliveryDate(),
				packingNote.getCustomer().getID(), product.getID());

		updateDeliveredAndCOGQuantities(product, request, existingPNL, plpc);

		// should only be updated if there's no validation error
		if (request.getQtyDelivered() != null) {
			// The delivered quantity set here overrides the one the helper may have set. For
			// example, merchandise type 1, mode 3, delivered 5 and COG 3: the helper sets both
			// amounts to 3, this check passes because 5 is not below 3, and delivered becomes 5.
			if (request.getQtyDeliveredCOG() != null
					&& request.getQtyDelivered().compareTo(request.getQtyDeliveredCOG()) < 0) {
				throw new RestPreconditionFailedException("PNT020");
			}
			existingPNL.setDeliveredAmount(request.getQtyDelivered());
		}

		if (request.getPackSequence() != null) {
			existingPNL.setPackingSequence(request.getPackSequence());
		}
		// Unlike pack sequence, location and packing instructions are copied without a null check,
		// so they always take the request's values.
		existingPNL.setLocation(request.getLocation());
		existingPNL.setRemarkForPackingInstructions(request.getPackInstructions());

		pdPackingNoteLine.store(existingPNL);
	}

	/**
	 * Sets the delivered and COG quantities according to the merchandise type
	 * and the charging mode of the customer's product list.
	 */
	private void updateDeliveredAndCOGQuantities(Product product, PackingNoteLineDTO request,
			PackingNoteLine existingPNL, ProductListPerCustomer plpc) {

		// Only merchandise types 1 and 2 are handled, and any other type or charging mode leaves
		// both amounts as loaded.
		int merchandiseType = product.getTypeOfMerchandise();
		int chargeWashesOnlyForCOG = plpc.getChargeWashesOnlyForCOG();
		Integer qtyDelivered = request.getQtyDelivered();
		Integer qtyDeliveredCOG = request.getQtyDeliveredCOG();

		if (merchandiseType == 1 || merchandiseType == 2) {
			switch (chargeWashesOnlyForCOG) {
			// In modes 0 and 2 the COG quantity is forced to 0 whatever the request says.
			case 0:
			case 2:
				if (qtyDelivered != null) {
					existingPNL.setDeliveredAmount(qtyDelivered);
				}
				existingPNL.setDeliveredCogQty(0);
				break;
			case 1:
				if (qtyDelivered != null) {
					existingPNL.setDeliveredAmount(qtyDelivered);
				}
				if (qtyDeliveredCOG != null) {
					existingPNL.setDeliveredCogQty(qtyDeliveredCOG);
				}
				break;
			// In mode 3 the delivered amount is taken from the COG quantity, and nothing changes
			// if no COG quantity is supplied.
			case 3:
				if (qtyDeliveredCOG != null) {
					existingPNL.setDeliveredAmount(qtyDeliveredCOG);
					existingPNL.setDeliveredCogQty(qtyDeliveredCOG);
				}
				break;
			}
		}
	}
	
}
