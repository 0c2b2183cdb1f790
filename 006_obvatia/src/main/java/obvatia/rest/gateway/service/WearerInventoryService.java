/*
 * Creates, reads and changes wearer inventory records, each holding the garments one wearer
 * employment keeps for a product and size, with a maximum quantity, dates, dispense credit and
 * modifications. Each public entry point first turns the request's customer, wearer, sequence,
 * product and size codes into loaded objects through fillWearerInventory or the validate methods,
 * then runs rule checks that throw precondition or conflict exceptions carrying message codes, and
 * only then writes through the PD data-access fields. Increase and decrease change the maximum and
 * attach or remove return flags on items, reading the DEFAULTFLAGRETURNITEMS setting. A product
 * size change stores the current record and then builds a replacement work order through
 * ReplacementRenewalProcedure. Changes per week and dispense credit come from one shared helper
 * driven by the CHANGESWEEKRELATEDTOMAX setting, and success returns a response whose error code
 * is "OK".
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.billing.PDReplacementRenewal;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.rest.PDWearerInventoryRest;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DecreaseWearerInventoryRequestDTO;
import obvatia.rest.gateway.dtos.EndDateChangeDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.IncreaseWearerInventoryRequestDTO;
import obvatia.rest.gateway.dtos.IncreaseWearerInventoryResponseDTO;
import obvatia.rest.gateway.dtos.ModificationChangeDTO;
import obvatia.rest.gateway.dtos.ModificationDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductSizeChangeRequestDTO;
import obvatia.rest.gateway.dtos.ReactivateWearerInventoryDTO;
import obvatia.rest.gateway.dtos.WearerInventoryDTO;
import obvatia.rest.gateway.dtos.WearerInventoryEndDateRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryInfoRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryModificationRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestConflictException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Spring service; genericLoadInfo and getSession, used below to reload objects and read the plant
 * and user, come from GenericService.
 */
@Service
public class WearerInventoryService extends GenericService {
	
	/**
	 * Emblem template code that, compared case-insensitively, takes the template from the
	 * customer's product-list entry instead of resolving a template by code.
	 */
	public static final String EMBLEM_TEMPLATE_DEFAULT = "DEFAULT";
	/**
	 * Data-access objects used by the methods below; none of these fields is written in this
	 * class, so each request builds its own WearerInventory objects.
	 */
	private PDWearerInventory pdWearerInventory;
	private PDCustomer pdCustomer;
	private PDWearer pdWearer;
	private PDProduct pdProduct;
	private PDWearerEmployment pdWearerEmployment;
	private PDModification pdModification;
	private PDSizeDefinition pdSizeDefinition;
	private PDFlag pdFlag;
	private PDUniqueItem pdUniqueItem;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProductSize pdProductSize;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDEmblemTemplate pdEmblemTemplate;
	private PDWearerInventoryRest pdWearerInventoryRest;
	private PDScan pdScan;
	private PDOrderPriority pdOrderPriority;
	private PDSeason pdSeason;
	private PDReplacementRenewal pdReplacementRenewal;
	private PDAutomaticFlag pdAutomaticFlag;
	/**
	 * Read for the DEFAULTFLAGRETURNITEMS and CHANGESWEEKRELATEDTOMAX settings, which steer return
	 * flagging and the derived changes per week.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Paging and filter values go unchanged to the REST data-access layer, which builds the page.
	 */
	public PaginableList<WearerInventoryDTO> getWearerInventories(PaginationRequestParamDTO paginationRequestParam, WearerInventoryInfoRequestDTO request) throws ServerArchipelException {
		return pdWearerInventoryRest.getWearerInventoryList(paginationRequestParam, request);
	}

	/**
	 * Order matters: dates are defaulted before the wearer check, the finishing method is resolved
	 * before the product checks and season lookup that need its ID, and the maximum is set before
	 * validateMaxInventory derives changes per week from it. A duplicate record makes create raise
	 * a unique-constraint error, returned as a conflict with WRR026.
	 */
	public GatewayResponseDTO addWearerInventory(@RequestBody WearerInventoryDTO request) throws RestWebServicesException, ServerArchipelException {
		WearerInventory wi = fillWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());
		// A request value of 0 means no date, so the record starts today; any other value is
		// converted by getDateFromRequest.
		wi.setDateActive(getDateFromRequest(request.getDateActive(), Date.valueOf(LocalDate.now())));
		// A 0 inactive date leaves the record open-ended at the ABS maximum date.
		wi.setDateInActive(getDateFromRequest(request.getDateInactive(), ABSDateUtils.getABSMaxDate()));
		// dateActive is never null at this point because it defaults to today, so the wearer-start
		// comparison inside always runs.
		validateWearerActive(wi, wi.getDateActive(), wi.getDateInActive());
		
		FinishingMethod fm = new FinishingMethod();
		// retrieveObjectByCode fills fm in place; its ID is needed by validateProductSizeFM and by
		// the season lookup, so this must happen first.
		pdWearerInventoryRest.retrieveObjectByCode(fm, request.getFinishingMethodCode(), false, false);
		wi.setFinishingMethod(fm);
		
		validateProductSizeFM(wi.getProduct(), wi.getSizeDefinition().getID(), fm.getID(), wi.getWearerEmployment().getWearer().getCustomer().getID(), wi.getDateActive(), request.getEmblemTemplate(), wi);
		
		// A special grade is set only when its code resolves; an unknown season code fails with
		// CPL020.
		validateSeasonAndGrade(request.getSpecialGrade(), request.getSeasonCode(), wi);
		
		wi.setMaxInventory(request.getMaxInventory());
		wi.setRemark(request.getRemark());
		
		// Minimum 1: a new record cannot be created with a maximum of 0.
		validateMaxInventory(wi, 1, request.getDispenseCredit(), request.getChangesPerWeek());
		
		// Modification codes are checked against the product's modification groups before anything
		// is stored.
		addWearerInventoryModification(wi, request.getModifications());
		
		// garment is personalized for a personal wearer or when no garment dispenser is set
		wi.setPersonalizedGarment(!wi.getWearerEmployment().getWearer().isDummyForPool() || wi.getWearerEmployment().getGarmentDispenser() == null);
		try {
			// Nothing has been written before this point, so any earlier exception leaves the
			// database unchanged.
			pdWearerInventory.create(wi);
		} catch (UniqueConstrainedException e) {
			throw new RestConflictException("WRR026");
		}
		
		// Success responses carry only the error code "OK".
		GatewayResponseDTO wearerInventoryResponseDTO = new GatewayResponseDTO();
		wearerInventoryResponseDTO.setErrorCode("OK");
		return wearerInventoryResponseDTO;
	}

	/**
	 * The quality grade is attached only when its lookup yields an ID above -1, so a missing or
	 * unknown grade code is ignored silently. Seasons are searched only among those allowed for
	 * this customer, product, size and finishing method; a given code that is not in that list
	 * throws CPL020, while a null code raises nothing.
	 */
	private void validateSeasonAndGrade(String specialGrade, String seasonCode, WearerInventory wi) throws ServerArchipelException, RestWebServicesException {
		QualityGrade qg = new QualityGrade();
		pdWearerInventoryRest.retrieveObjectByCode(qg, specialGrade, false, false);
		if (qg.getID() > -1) {
			wi.setSpecialGrade(qg);
		}

		Season season = new Season();
		// Reads wi.getFinishingMethod(), so callers must set the finishing method before calling.
		List<Season> seasonList = pdSeason.getSeasonsForProductSizeFM(wi.getWearerEmployment().getWearer().getCustomer().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID());
		if (seasonCode != null)
			season = seasonList.stream().filter(e -> seasonCode.equals(e.getCode())).findFirst().orElse(null) ;
		if (season != null && season.getID() > -1) {
			season.setDbFlag('I');
			wi.setSeason(season);
		} else if (seasonCode != null) {
			throw new RestPreconditionFailedException("CPL020");
		}
	}

	/**
	 * Changes the product and size of an existing record: it reloads the stored record, checks
	 * dates and open work orders, validates the current and target product, size and finishing
	 * method, stores the current record and then creates a replacement work order. A missing
	 * record fails with WRR028 and open work orders with WRR027.
	 */
	public GatewayResponseDTO productSizeChange(@RequestBody ProductSizeChangeRequestDTO request) throws RestWebServicesException, ServerArchipelException {
		WearerInventory wi = fillWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());
		
		// Kept before wi is replaced by the stored record on the next line.
		Wearer wearer = wi.getWearerEmployment().getWearer();
		
		wi = pdWearerInventory.getWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID());
		if (wi == null) throw new RestPreconditionFailedException("WRR028");
		
		wi.getWearerEmployment().setWearer(wearer); // keep the validated wearer (with its customer) on the loaded inventory
		// 0 keeps the stored active date; a non-zero value replaces it for the check below.
		wi.setDateActive(getDateFromRequest(request.getDateActive(), wi.getDateActive()));
		
		// Rejects with WRR013 when the wearer starts after the record's active date, e.g. a wearer
		// starting next month for a record active from today.
		if (ABSDateUtils.compareSQLDates(wi.getWearerEmployment().getWearer().getDateActive(), wi.getDateActive()) > 0) throw new RestPreconditionFailedException("WRR013");
		
		checkNotCompletedWorkOrders(wi);
		
		// A missing maximum becomes 0, which the 1..999 check in validateMaxInventory then rejects
		// with WRR031.
		wi.setMaxInventory(request.getMaxInventory() != null ? request.getMaxInventory() : 0);
		validateMaxInventory(wi, 1, request.getDispenseCredit(), request.getChangesPerWeek());
		
		// The current product, size and finishing method are checked against the customer's
		// product list for today, not for the request date.
		validateProductSizeFM(wi.getProduct(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), wi.getWearerEmployment().getWearer().getCustomer().getID(), Date.valueOf(LocalDate.now()), request.getEmblemTemplate(), wi);
		
		// The target product, size and finishing method are validated before anything is stored,
		// and WRR033 is thrown if the employment already has a record for the target product and
		// size.
		WearerInventory wiNew = fillNewProductSizeFM(request, wi);
		
		validateSeasonAndGrade(request.getSpecialGrade(), request.getSeasonCode(), wi);
		
 		// Stored first because createWOReplacement copies maximum, dispense credit, emblem
 		// template, grade and season from this record as destination values.
 		pdWearerInventory.storeInfo(wi);
 		
		// Only the new product and size IDs are passed; every other destination value is read from
		// wi.
		createWOReplacement(wi, wiNew.getNewProduct().getID(), wiNew.getNewSizeDefinition().getID(), request);
		
		GatewayResponseDTO productSizeChangeResponseDTO = new GatewayResponseDTO();
		productSizeChangeResponseDTO.setErrorCode("OK");
		return productSizeChangeResponseDTO;
	}

	/**
	 * Reloads the wearer when it has an ID so its current start and end dates are compared. A
	 * requested active date earlier than the wearer's start fails with WRR013, and a requested
	 * inactive date earlier than the active date fails with WRR002.
	 */
	private void validateWearerActive(WearerInventory wearerInventory, Date dateActiveRequest, Date dateInactiveRequest) throws RestWebServicesException, ServerArchipelException {
		Wearer wearer = wearerInventory.getWearerEmployment().getWearer();
		if (wearer.getID() > -1) {
			wearer = genericLoadInfo(wearer.getID(), wearer.getClass());
		}

		Date currentDate = Date.valueOf(LocalDate.now());
		if (dateActiveRequest != null && ABSDateUtils.compareSQLDates(wearer.getDateActive(), dateActiveRequest) > 0) {
			throw new RestPreconditionFailedException("WRR013");
		} else if (dateActiveRequest == null) {
			// With no requested date the record's active date is derived from the wearer's start
			// date and today through getMaxDateAcceptNull.
			wearerInventory.setDateActive(ABSDateUtils.getMaxDateAcceptNull(wearer.getDateActive(), currentDate));
		}

		if (dateInactiveRequest != null && ABSDateUtils.compareSQLDates(dateInactiveRequest, dateActiveRequest) < 0) {
			throw new RestPreconditionFailedException("WRR002");
		} else if (dateInactiveRequest == null) {
			wearerInventory.setDateActive(wearer.getDateInactive());
		}
	}

	/**
	 * Checks run from broad to narrow so the error code names the level that failed: product type
	 * 2 and active (PRD001), product in the customer's list on the date (PLC001), size defined for
	 * the product (PRD002) and listed (PLC002), finishing method defined for the product (PRD003)
	 * and listed with the size (PLC003). The emblem template is then set from the request when one
	 * is given; otherwise the record's template is left as it is.
	 */
	private void validateProductSizeFM(Product product, long sizeID, long fmID, long customerID, Date dateActiveRequest, String emblemTemplateCodeRequest, WearerInventory wearerInventory) throws RestWebServicesException, ServerArchipelException {
		if (product.getTypeOfMerchandise() != 2 || !product.isActive()) throw new RestPreconditionFailedException("PRD001");
		
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dateActiveRequest, customerID, product.getID());
		if (plpc == null) throw new RestPreconditionFailedException("PLC001");

		ProductListPerCustomer plpcSize = null;
		if (!pdProductSize.existsProductSize(product.getID(), sizeID)) throw new RestPreconditionFailedException("PRD002");
		plpcSize = pdProductListPerCustomer.getProductListPerCustomer(dateActiveRequest, customerID, product.getID(), sizeID, -1, -1, true, true);
		if (plpcSize == null) throw new RestPreconditionFailedException("PLC002");

		if (!pdProductFinishingMethod.existsFinMethodSize(product.getID(), fmID)) throw new RestPreconditionFailedException("PRD003");
		// Overwrites plpcSize, so the emblem template below comes from the entry that matches
		// product, size and finishing method together.
		plpcSize = pdProductListPerCustomer.getProductListPerCustomer(dateActiveRequest, customerID, product.getID(), sizeID, fmID, -1, true, true);
		if (plpcSize == null) throw new RestPreconditionFailedException("PLC003");
		
		if (emblemTemplateCodeRequest != null) {
			// Looked up even for the DEFAULT code, because when the list entry has no template the
			// code falls through to the etID branch.
			long etID = pdEmblemTemplate.getEmblemTemplateForCustomer(customerID, emblemTemplateCodeRequest);
			if (EMBLEM_TEMPLATE_DEFAULT.equalsIgnoreCase(emblemTemplateCodeRequest) && plpcSize.getEmblemTemplate() != null) {
				wearerInventory.setEmblemTemplate(plpcSize.getEmblemTemplate());
			} else if (etID > -1) {
				wearerInventory.setEmblemTemplate(new EmblemTemplate(etID));
			}
		}
	}
	
	private void validateMaxInventory(WearerInventory wearerInventory, int minMaxInventory, Integer dispenseCredit, Integer requestChangesPerWeek) throws RestWebServicesException, ServerArchipelException {
		// The maximum inventory must lie in minMaxInventory..999: 1 on add and product size change,
		// 0 on a decrease, which closes the line. A null maximum on the add request fails here or
		// earlier.
		if (!checkLimitsAllowed(wearerInventory.getMaxInventory(), minMaxInventory, 999)) {
			throw new RestPreconditionFailedException("WRR031");
		}
		
		// Changes per week are derived before the range check, e.g. a maximum of 12 with the
		// setting at 1 gives 6, inside 0..999.
		setChangesPerWeekAndDispenseCredit(wearerInventory, dispenseCredit, requestChangesPerWeek);		
		// A value of -999 skips the range check and is stored as it is.
		if (wearerInventory.getChangesPerWeek() != -999 && !checkLimitsAllowed(wearerInventory.getChangesPerWeek(), 0, 999)) { 
			throw new RestPreconditionFailedException("WRR052");
		}
	}
	
	/**
	 * Two paths: when both the requested and the record's maximum are non-zero only return flags
	 * are adjusted; otherwise the record is closed, which is refused with WRR040 while a work
	 * order for it is in progress. The DEFAULTFLAGRETURNITEMS setting decides whether flags are
	 * handled here (values other than 1), only counted for later (1), or skipped (0 or less).
	 */
	private void validateMaxInventoryForDecrease(WearerInventory wearerInventory, @RequestBody DecreaseWearerInventoryRequestDTO request) throws RestWebServicesException, ServerArchipelException {
		if (request.getMaxInventory() != 0 && wearerInventory.getMaxInventory() != 0) {
			// Difference between the record's current maximum and the requested maximum at the
			// time of this call.
			wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory() - request.getMaxInventory());

			wearerInventory.setSelectFlagReturn(systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTFLAGRETURNITEMS"));
			if (wearerInventory.getSelectFlagReturn() <= 0){
				return;
			}
			// Items in circulation beyond the new maximum, and below it free-of-charge items
			// beyond the free maximum.
			int difference = wearerInventory.getCircInventory() - request.getMaxInventory();
			int differenceFree = wearerInventory.getFreeOfChargeQty() - wearerInventory.getMaxFreeOfCharge();
			// Items already carrying a decrease flag, a replacement flag or customer ownership
			// each count as already on their way back or not to be flagged, for regular and free
			// items separately.
			int items = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wearerInventory.getID(), false);
			long itemsWithFlagReplacement = pdScan.getNoOfUniqueItemsWithReplacementFlag(wearerInventory.getID(), false, false);
			int itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(), false);

			int itemsFree = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wearerInventory.getID(), true);
			long itemsWithFlagReplacementFree = pdScan.getNoOfUniqueItemsWithReplacementFlag(wearerInventory.getID(), false, true);
			int itemsCustomerOwnedFree = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(), true);

			// Flags are needed only when more items exceed the maximum than are already accounted
			// for, e.g. 10 in circulation, new maximum 6, 1 already flagged and no others:
			// difference 4 > 1, so 3 more must be returned.
			if (difference > 0 && difference > items + itemsWithFlagReplacement + itemsCustomerOwned) {
				wearerInventory.setQtyToBeReturnedDecreaseMax(difference - items);
				// With setting 1 the quantity is kept on the record for later handling; any other
				// positive setting flags unique and non-unique items now and resets the quantity
				// to 0.
				if (wearerInventory.getSelectFlagReturn() != 1) {
					pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, false, null);
					pdWearerInventory.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax());
					wearerInventory.setQtyToBeReturnedDecreaseMax(0);
				}
			}
			if (differenceFree > 0 && differenceFree > itemsFree + itemsWithFlagReplacementFree + itemsCustomerOwnedFree) {
				wearerInventory.setQtyToBeReturnedDecreaseFree(differenceFree - itemsFree);
				if (wearerInventory.getSelectFlagReturn() != 1) {
					pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, true, null);
					pdWearerInventory.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseFree());
					wearerInventory.setQtyToBeReturnedDecreaseFree(0);
				}
			}
			// When exactly the needed number of items is already flagged, no further quantity is
			// left to return.
			if (difference == items) wearerInventory.setQtyToBeReturnedDecreaseMax(0);
			if (differenceFree == itemsFree) wearerInventory.setQtyToBeReturnedDecreaseFree(0);
			// When circulation no longer exceeds the new maximum but items are still flagged, the
			// flag routine is called with true for them and the pending quantity is cleared; the
			// same is done for free items below.
			if (difference <= 0 && items > 0){
				pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null);
				wearerInventory.setQtyToBeReturnedDecreaseMax(0);
			}
			if (differenceFree <= 0 && itemsFree > 0){
				pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null);
				wearerInventory.setQtyToBeReturnedDecreaseFree(0);
			}
			return;
		}
		// check if there's at least one WO in progress
		if (pdReplacementRenewal.existsWorkOrdersInProgress(wearerInventory.getWearerEmployment().getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), -1)) {
			throw new RestPreconditionFailedException("WRR040");
		}

		// Closing date is the requested inactive date or, when 0, today.
		wearerInventory.setDateInActive(getDateFromRequest(request.getDateInactive(), Date.valueOf(LocalDate.now())));
		// On closing, the whole former maximum is marked as to be returned.
		wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory());
	}
	
	/**
	 * Sets the new maximum and undoes pending returns up to the size of the increase. With
	 * DEFAULTFLAGRETURNITEMS at 0 or less only the maximum changes. The maximum is set before any
	 * early return, and must be, because the caller derives changes per week from it afterwards.
	 */
	private void removeGarmentFlagsDueToMaxInvIncrease(WearerInventory wi, @RequestBody IncreaseWearerInventoryRequestDTO request) throws RestWebServicesException, ServerArchipelException {
		wi.setSelectFlagReturn(systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTFLAGRETURNITEMS"));
		if (wi.getSelectFlagReturn() <= 0) {
			wi.setMaxInventory(request.getMaxInventory());
			return;
		}
		int increase = request.getMaxInventory() - wi.getMaxInventory();
		// Increase minus items still pending return, e.g. maximum 4 raised to 7 with 1 pending
		// gives increase 3 and 2 to be deflagged.
		int itemsToBeDeflaged = increase - wi.getQtyToBeReturnedDecreaseMax();
		wi.setMaxInventory(request.getMaxInventory());

		// With setting 1 and enough pending quantity only the counter shrinks, e.g. 3 pending and
		// an increase of 2 leaves 1 pending and touches no flags.
		if (wi.getSelectFlagReturn() == 1 && wi.getQtyToBeReturnedDecreaseMax() >= increase) {
			wi.setQtyToBeReturnedDecreaseMax(wi.getQtyToBeReturnedDecreaseMax() - increase);
			return;
		}

		// Non-unique items are deflagged first; the count actually removed is taken off what is
		// left for unique items.
		int nonUniqueRemoved = pdWearerInventoryRest.updateNonUniqueItemDecreaseFlag(wi.getID(), itemsToBeDeflaged);

		itemsToBeDeflaged -= nonUniqueRemoved;
		wi.setQtyToBeReturnedDecreaseMax(itemsToBeDeflaged);
		pdWearerInventory.attachOrRemoveFlagUniqueItem(wi, true, false, null);

		// Reset after the unique-item call, which reads the quantity from the record.
		wi.setQtyToBeReturnedDecreaseMax(0);
	}

	/**
	 * The group code must be one of the product's modification groups (PRD107) and the
	 * modification code must resolve (PRD108). The result pairs the modification ID with the
	 * sequence number that the group has on this product.
	 */
	private WearerInventoryModification checkModification(String modificationGroupCode, String code, ArrayList<ProductModificationGroup> mgList) throws RestWebServicesException, ServerArchipelException {
		ProductModificationGroup pmg = mgList.stream().filter(mg -> mg.getCode().equals(modificationGroupCode)).findAny().orElse(null);
		if (pmg == null) throw new RestPreconditionFailedException("PRD107", modificationGroupCode);

		Modification m = new Modification();
		pdWearerInventoryRest.retrieveObjectByCode(m, code, false, false);
		if (m.getID() == -1) throw new RestPreconditionFailedException("PRD108", code);

		WearerInventoryModification wiModification = new WearerInventoryModification();
		wiModification.setID(m.getID());
		wiModification.setSequenceNumber(pmg.getSequenceNumber());
		return wiModification;
	}

	/**
	 * Null or empty input leaves the record's modifications untouched; otherwise the list is
	 * replaced by the checked entries in request order, and the first invalid entry stops the
	 * whole add.
	 */
	private void addWearerInventoryModification(WearerInventory wearerInventory, List<ModificationDTO> modifications) throws RestWebServicesException, ServerArchipelException {
		if (modifications == null || modifications.isEmpty()) return;

		// Groups are loaded once and reused for every entry.
		ArrayList<ProductModificationGroup> mgList = pdProduct.loadAllModificationGroups(wearerInventory.getProduct().getID(), false);

		wearerInventory.setAllModifications(new ArrayList<>());
		for (ModificationDTO wiModicationDTO : modifications) {
			WearerInventoryModification wim = checkModification(wiModicationDTO.getModificationGroupCode(), wiModicationDTO.getModificationCode(), mgList);
			wearerInventory.getAllModifications().add(wim);
		}
	}

	/**
	 * Both bounds are inclusive: 999 passes, 1000 and min - 1 fail.
	 */
	private static boolean checkLimitsAllowed(long inventoryToCheck, int min, int max) {
		return (inventoryToCheck >= min && inventoryToCheck <= max);
	}

	/**
	 * Throws WRR027 when replacement or renewal work orders are in progress for the employment,
	 * product, size and finishing method; otherwise returns true.
	 */
	private boolean checkNotCompletedWorkOrders(WearerInventory wi) throws RestPreconditionFailedException, ServerArchipelException {
		ProductListPerCustomer plpc = null;

	    if (pdReplacementRenewal.existsWorkOrdersInProgress(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID()))
	    		throw new RestPreconditionFailedException("WRR027");
	    
	    return true;
	}

	private boolean checkItemsInCirculation(WearerInventory wi) throws RestPreconditionFailedException, ServerArchipelException {
	    if (pdWearerInventory.existsItemsInCirculationForWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID()))
	    		throw new RestPreconditionFailedException("WRR027");
	    
	    return true;
	}

	/**
	 * Validates the size-change target: product exists (PRD032), is type 2 and active (PRD001),
	 * size (PRD104) and finishing method (PRD105) resolve, the customer's list holds the
	 * combination today (PRD106), and the employment has no record yet for the target product and
	 * size (WRR033). The returned object only carries the new values and is never stored.
	 */
	private WearerInventory fillNewProductSizeFM(ProductSizeChangeRequestDTO productSizeChangeRequest, WearerInventory wi) throws RestWebServicesException, ServerArchipelException {
		Product newProduct = new Product();
		pdWearerInventoryRest.retrieveObjectByCode(newProduct, productSizeChangeRequest.getNewProductCode(), false, true);
		if (newProduct.getID() == -1) throw new RestPreconditionFailedException("PRD032");
		if (newProduct.getTypeOfMerchandise() != 2 || !newProduct.isActive()) throw new RestPreconditionFailedException("PRD001");
		
		SizeDefinition newSize = new SizeDefinition();
		pdWearerInventoryRest.retrieveObjectByCode(newSize, productSizeChangeRequest.getNewSizeCode(), false, false);
		if (newSize.getID() == -1) throw new RestPreconditionFailedException("PRD104");
		
		FinishingMethod fm = new FinishingMethod();
		pdWearerInventoryRest.retrieveObjectByCode(fm, productSizeChangeRequest.getFinishingMethodCode(), false, false);
		if (fm.getID() == -1) throw new RestPreconditionFailedException("PRD105");
		
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), wi.getWearerEmployment().getWearer().getCustomer().getID(), newProduct.getID(), newSize.getID(), fm.getID(), -1, false, true);
		if (plpc == null) throw new RestPreconditionFailedException("PRD106");

		if (pdWearerInventory.getWearerInventory(wi.getWearerEmployment().getID(), newProduct.getID(), newSize.getID()) != null) throw new RestPreconditionFailedException("WRR033");
		
		WearerInventory wiNew = new WearerInventory();
		wiNew.setNewProduct(newProduct);
		wiNew.setNewSizeDefinition(newSize);
		wiNew.setNewFinishingMethod(fm);
		wiNew.setWearerEmployment(wi.getWearerEmployment());
		
		return wiNew;
	}

	/**
	 * Resolves the request's identifiers in dependency order, customer, then wearer within the
	 * customer, then the employment for the sequence number, then product and size, so each error
	 * code refers to the first unknown value. The result is an unsaved WearerInventory holding
	 * references only; callers that need stored values reload it by employment, product and size.
	 */
	private WearerInventory fillWearerInventory(long customerNumber, long wearerNumber, long sequenceNumber, String productCode,
			String sizeCode) throws RestWebServicesException, ServerArchipelException {
		Customer c = validateCustomerNumber(customerNumber);
		
		Wearer w = validateWearerNumber(c, wearerNumber);
		long weID = pdWearerEmployment.getWearerEmploymentForWearerAndSequence(w.getID(), sequenceNumber);
		// WRR053 carries customer, wearer and sequence numbers as message arguments.
		if (weID == -1) throw new RestPreconditionFailedException("WRR053", String.valueOf(customerNumber), String.valueOf(wearerNumber), String.valueOf(sequenceNumber));
		
		WearerInventory wi = new WearerInventory();
		wi.setWearerEmployment(new WearerEmployment(weID));
		wi.getWearerEmployment().setWearer(w);
		// Links the customer into the wearer so later calls can read the customer ID through the
		// employment.
		w.setCustomer(c);
		
		Product product = new Product();
		pdWearerInventoryRest.retrieveObjectByCode(product, productCode, false, true);
		if (product.getID() == -1) throw new RestPreconditionFailedException("PRD032");
		wi.setProduct(product);
		
		SizeDefinition size = new SizeDefinition();
		pdWearerInventoryRest.retrieveObjectByCode(size, sizeCode, false, false);
		wi.setSizeDefinition(size);
		if (size.getID() == -1) throw new RestPreconditionFailedException("PLC054");

		return wi;
	}


	/**
	 * A new maximum equal to the current one is accepted and changes nothing but the
	 * settings-derived values; a smaller one, or one outside 1..999, fails with WRR031. A missing
	 * maximum fails with WRR067, and a record whose inactive date is before today fails with
	 * WRR032, while one ending today is still accepted.
	 */
	public IncreaseWearerInventoryResponseDTO increaseWearerInventory(@RequestBody IncreaseWearerInventoryRequestDTO request) throws RestWebServicesException, ServerArchipelException {
		WearerInventory wi = fillWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());
		wi = pdWearerInventory.getWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID());
		if (wi == null) throw new RestPreconditionFailedException("WRR028");
		
		if (ABSDateUtils.compareSQLDates(wi.getDateInActive(), Date.valueOf(LocalDate.now())) < 0) throw new RestPreconditionFailedException("WRR032");
		
		if (request.getMaxInventory() == null) throw new RestPreconditionFailedException("WRR067");

		if (wi.getMaxInventory() <= request.getMaxInventory() && checkLimitsAllowed(request.getMaxInventory(), 1, 999)) {
			// A supplied changes-per-week value is range checked here, before any flag is touched.
			if (request.getChangesPerWeek() != null && !checkLimitsAllowed(request.getChangesPerWeek(), 0, 999)) {
				throw new RestPreconditionFailedException("WRR052");
			}
			
			wi.getWearerEmployment().setDispenseCredit(-999); // this is to make sure we don't reset default dispense credit
			// Must run before the helper below, which derives changes per week from the maximum
			// this call sets.
			removeGarmentFlagsDueToMaxInvIncrease(wi, request);
			
			// No dispense credit is passed; the -999 marker above also makes the helper skip the
			// dispense block.
			setChangesPerWeekAndDispenseCredit(wi, null, request.getChangesPerWeek());
			
			pdWearerInventory.storeInfo(wi);
			
			IncreaseWearerInventoryResponseDTO wearerInventoryResponseDTO = new IncreaseWearerInventoryResponseDTO();
			wearerInventoryResponseDTO.setErrorCode("OK");
			return wearerInventoryResponseDTO;
		}
		
		throw new RestPreconditionFailedException("WRR031");
	}

	/**
	 * Changes per week come from the request only when CHANGESWEEKRELATEDTOMAX is marked as used
	 * as default for the current plant and a value is sent. Otherwise setting 2 copies the
	 * maximum, setting 1 halves it with integer division (7 gives 3, 1 gives 1), and any other
	 * setting turns the -999 marker into 0 and keeps other values.
	 */
	private void setChangesPerWeekAndDispenseCredit(WearerInventory wearerInventory, Integer dispenseCredit, Integer requestChangesPerWeek) throws ServerArchipelException {
		int settingCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
		boolean isSettingChangesWeekRelatedToMaxFixed = !systemSettingsAndModulesMgr.isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
		
		if (!isSettingChangesWeekRelatedToMaxFixed && requestChangesPerWeek != null) {
			wearerInventory.setChangesPerWeek(requestChangesPerWeek);
		} else if (settingCHANGESWEEKRELATEDTOMAX == 2) {
			wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
		} else if (settingCHANGESWEEKRELATEDTOMAX == 1) {
			int chWeek = wearerInventory.getMaxInventory() == 1 ? 1 : (wearerInventory.getMaxInventory() / 2);
			wearerInventory.setChangesPerWeek(chWeek);
		} else if (wearerInventory.getChangesPerWeek() == -999) {
			wearerInventory.setChangesPerWeek(0);
		}
		
		// Dispense credit is left alone when the employment carries the -999 marker. Without a
		// garment dispenser it is 0; with an employment credit of 0 it takes the wearer function's
		// default, reloaded first, or 1 without a function; otherwise the request value is used
		// when given.
		if (wearerInventory.getWearerEmployment().getDispenseCredit() != -999) {
			if (wearerInventory.getWearerEmployment().getGarmentDispenser() == null) {
				wearerInventory.setDispenseCredit(0);
			} else if (wearerInventory.getWearerEmployment().getDispenseCredit() == 0) {
				if (wearerInventory.getWearerEmployment().getWearerFunction() != null) {
					wearerInventory.getWearerEmployment().setWearerFunction(genericLoadInfo(wearerInventory.getWearerEmployment().getWearerFunction().getID(), wearerInventory.getWearerEmployment().getWearerFunction().getClass()));
					wearerInventory.setDispenseCredit(wearerInventory.getWearerEmployment().getWearerFunction().getDefaultDispenseCredit());
				} else {
					wearerInventory.setDispenseCredit(1);
				}
			} else {
				if (dispenseCredit != null) {
					wearerInventory.setDispenseCredit(dispenseCredit);
				}
			}
		}
	}

	/**
	 * A requested maximum above the current one fails with WRR031 and a missing one with WRR067. A
	 * lower value is set and checked with minimum 0, so 0 is allowed and leads to closing the
	 * record in validateMaxInventoryForDecrease; an equal value skips that check and goes straight
	 * to flag handling.
	 */
	public GatewayResponseDTO decreaseWearerInventory(@RequestBody DecreaseWearerInventoryRequestDTO request) throws RestWebServicesException, ServerArchipelException {
		WearerInventory wi = fillWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());
		wi = pdWearerInventory.getWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID());
		if (wi == null) throw new RestPreconditionFailedException("WRR028");
		
		// Records whose inactive date is before today cannot be decreased (WRR032).
		if (ABSDateUtils.compareSQLDates(wi.getDateInActive(), Date.valueOf(LocalDate.now())) < 0) throw new RestPreconditionFailedException("WRR032");

		if (request.getMaxInventory() == null) throw new RestPreconditionFailedException("WRR067");

		if (wi.getMaxInventory() < request.getMaxInventory()) {
			throw new RestPreconditionFailedException("WRR031");
		}

		if (wi.getMaxInventory() > request.getMaxInventory()) {
			wi.setMaxInventory(request.getMaxInventory());
			validateMaxInventory(wi, 0, null, request.getChangesPerWeek()); 
		}
				
		wi.getWearerEmployment().setDispenseCredit(-999); // this is to make sure we don't reset default dispense credit
				
		validateMaxInventoryForDecrease(wi, request);
		// Stores the maximum, dates and return quantities set by the steps above.
		pdWearerInventory.storeInfo(wi);

		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * A missing list is a bad request (WRR070) and an empty list a precondition failure (WRR071).
	 * Entries are validated and stored one at a time, so an entry that fails stops processing of
	 * the entries after it.
	 */
	public GatewayResponseDTO wearerInventoryEndDateChange(WearerInventoryEndDateRequestDTO request) throws RestWebServicesException, ServerArchipelException {
		WearerInventoryEndDateRequestDTO we = request;
		
		if (we.getEndDateChange() == null) {
			throw new RestBadRequestException("WRR070");
		}
		if ( we.getEndDateChange().isEmpty()) {
			throw new RestPreconditionFailedException("WRR071");
		}

		Customer customer = validateCustomerNumber(we.getCustomerNumber()); 
		Wearer wearer = validateWearerNumber(customer, we.getWearerNumber()); 
		WearerEmployment wearerEmployment = validateSequenceNumber(we.getSequenceNumber(), wearer); 
		List<EndDateChangeDTO> endDateChangeList = we.getEndDateChange();
		
		for (EndDateChangeDTO endDate : endDateChangeList) {
			WearerInventory wearerInventory = validateEndDateChange(endDate, wearerEmployment);
			// 0 means open-ended, the ABS maximum date.
			Date wDateInactive = getDateFromRequest(endDate.getDateInactive(), ABSDateUtils.getABSMaxDate());
					
			// A store happens only when the inactive date actually changes.
			if (wearerInventory.getDateInActive() != null
					&& ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), wDateInactive) != 0) {
				wearerInventory.setDateInActive(wDateInactive);
				pdWearerInventory.store(wearerInventory);
			}
		}
		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		
		return response;
	}

	/**
	 * Reactivates an ended record: it must have an inactive date no later than today, otherwise
	 * WRR083. Its inactive date is then set to the wearer's inactive date, and the unique-item
	 * flags tied to the automatic flag found for event type 24 are removed when the wearer is
	 * open-ended or get the wearer's end date as their start date otherwise.
	 */
	public GatewayResponseDTO reactivateWearerInventory(ReactivateWearerInventoryDTO request) throws ServerArchipelException, RestWebServicesException {
		long customerNumber = request.getCustomerNumber(); 
		long wearerNumber = request.getWearerNumber(); 
		long sequenceNumber = request.getSequenceNumber(); 
		HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", request.getFinishingMethodCode());
		String productCode = request.getProductCode(); 
		String sizeCode = request.getSizeCode();

		Customer customer = validateCustomerNumber(customerNumber); 
		Wearer wearer = validateWearerNumber(customer, wearerNumber); 
		WearerEmployment wearerEmployment = validateSequenceNumber(sequenceNumber, wearer); 
		SizeDefinition size = validateSize(sizeCode); 
		Product product = validateProduct(productCode);
		WearerInventory wearerInventory = null;
		
		// Any failure in finding or loading the record is reported as WRR028.
		try {
			long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID",3,
																			 new String[]{"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"},
																			 new Object[]{product.getID(),size.getID(),wearerEmployment.getID()});
			wearerInventory = new WearerInventory(wearerInventoryID);
			pdWearerInventory.loadInfo(wearerInventory);
		} catch(Exception e) {
			throw new RestPreconditionFailedException("WRR028");
		}

		// Example: an inactive date later than today means the record is still active, so
		// reactivation is refused.
		if(ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), wearerInventory.getDateInActive()) < 0 ) {
				throw new RestPreconditionFailedException("WRR083");
		}
		
		// Writes only the single column, leaving the rest of the record as loaded.
		pdWearerInventory.updateColumn("WEARERINVENTORY", "DATEINACTIVE", wearerInventory.getID(), wearer.getDateInactive());
		long flagId = pdAutomaticFlag.getFlagIDForEventType(24);
		
		if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0) {
			pdUniqueItemFlag.removeUniqueItemFlagsForWearerInv(wearerInventory.getID(), flagId);
		} else {
			pdUniqueItemFlag.updateStartDate(wearer.getDateInactive(), wearerInventory.getID(), flagId);
		}
			
		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}
	
	/**
	 * For each product and size in the request, sets or clears modifications on the wearer's
	 * active record, then optionally flags all of that record's unique items. A null modification
	 * code clears the modification at the group's sequence number; a given code must resolve
	 * (PRD005), belong to the group (PRD108) and still be active (WRR050).
	 */
	public GatewayResponseDTO wearerInventoryModificationChange(WearerInventoryModificationRequestDTO request) throws RestWebServicesException, ServerArchipelException {

		WearerInventoryModificationRequestDTO change = request;
		
		long customerNumber = change.getCustomerNumber();
		long wearerNumber = change.getWearerNumber();
		long sequenceNumber = change.getSequenceNumber();

		Customer customer = validateCustomerNumber(customerNumber);
		Wearer wearer = validateWearerNumber(customer, wearerNumber);
		WearerEmployment wearerEmployment = validateSequenceNumber(sequenceNumber, wearer);
		String flagFreeText = change.getFreeText();
		// Without a flag code the action defaults to "A"; with a flag code and no action the
		// action is null, which flagOneItem handles like any action other than "U".
		String flagAction = change.getFlagCode()!=null?change.getFlagAction():"A";
		// -1 when no flag code is sent; later steps flag only for IDs above 0.
		long flagID = validateFlagCode(change);
		Date currentDate = Date.valueOf(LocalDate.now());

		List<ModificationChangeDTO> modificationChanges = change.getModificationChange();
		if (modificationChanges != null) for (ModificationChangeDTO modificationChange : modificationChanges) {
			SizeDefinition size = validateSize(modificationChange.getSizeCode());
			Product product = validateProduct(modificationChange.getProductCode());
			WearerInventory wearerInventory = null;
			try {
				long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID",3,
						 														   new String[]{"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"},
						 														   new Object[]{product.getID(),size.getID(),wearerEmployment.getID()});
				wearerInventory = new WearerInventory(wearerInventoryID);
				pdWearerInventory.loadInfo(wearerInventory);
			} catch(ExhaustedResultSetException sae) {
				// Not-found maps to WRR028; other errors are only logged and then caught by the
				// null check below.
				throw new RestPreconditionFailedException("WRR028"); // inventory not found
			} catch(Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
			
			if(wearerInventory == null) {
				throw new RestPreconditionFailedException("WRR028"); // inventory not found
			}
			
			// Ending today still counts as active; only earlier inactive dates fail with WRR032.
			if(ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0) {
				throw new RestPreconditionFailedException("WRR032"); // inactive wearer inventory
			}
			
			// Replaces the loaded references with the validated objects, whose IDs
			// processWearerInventoryModification uses to find outstanding work order lines.
			wearerInventory.setWearerEmployment(wearerEmployment);
			wearerInventory.setProduct(product);
			wearerInventory.setSizeDefinition(size);
			
	 		boolean atLeastOneModificationNotNull = false;
	 		List <ModificationDTO> modifications = modificationChange.getModifications();
	 		if (modifications != null) 
	 			for (ModificationDTO modification : modifications) {

	 				long modificationGroupID = -1;
	 				// Default only; a successful lookup replaces it with the group's sequence
	 				// number on this product.
	 				short seqNumber = 1;
	 				try {
		 				modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP","CODE","MODIFICATIONGROUP_ID",modification.getModificationGroupCode());
		 				// The sequence number comes from the product's own group assignment, so
		 				// the same group can sit at different positions on different products.
		 				seqNumber = (short) HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP","SEQUENCENUMBER",2,new String[]{"PRODUCT_ID","MODIFICATIONGROUP_ID"},new Object[]{product.getID(),modificationGroupID});
	 				}
	 				catch(ExhaustedResultSetException sae) {
	 					throw new RestPreconditionFailedException("PRD107", modification.getModificationGroupCode()); // modification group not found
	 				}

	 				if(modificationGroupID<=0) {
	 					throw new RestPreconditionFailedException("PRD107", modification.getModificationGroupCode()); // modification group not found
	 				}
	 				
	 				Modification absModification = null;
	 				if (modification.getModificationCode() != null) {
	 					long modificationID = -1;
	 					try {
	 						modificationID = HelperService.getIDByCode("MODIFICATION","CODE","MODIFICATION_ID",modification.getModificationCode());
	 					}
	 					catch(Exception e) {
	 						throw new RestPreconditionFailedException("PRD005");
	 					}
	 	
	 					if(modificationID<=0) {
	 						throw new RestPreconditionFailedException("PRD005");
	 					}
	 					
		 				if(!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID))	{
		 					throw new RestPreconditionFailedException("PRD108", modification.getModificationCode()); // modification not in modificationGroup
		 				}
		 				
	 					absModification = new Modification(modificationID);
	 					pdModification.loadInfo(absModification);
	 					
	 					// A modification ending today is already rejected, unlike the inventory
	 					// record check above.
	 					if(ABSDateUtils.compareSQLDates(absModification.getDateInactive(), currentDate) <= 0) {
	 						throw new RestPreconditionFailedException("WRR050"); // inactive modification
	 					}
	 					// Only a set modification counts; a request that only clears modifications
	 					// flags no items.
	 					atLeastOneModificationNotNull = true;
	 				}
	 				
	 				// Writes immediately, so modifications before a later failing entry are
	 				// already stored.
	 				processWearerInventoryModification(wearerInventory, seqNumber, absModification, flagID);
	 			}
	 		if (flagID > 0 && atLeastOneModificationNotNull) {
	 			// Every unique item of the record gets the flag with today's date and the
	 			// request's free text.
	 			ArrayList<Long> uniqueItemIds = pdUniqueItem.getAllUniqueItemIDsPerWearerInventory(wearerInventory.getID());
	 			if (uniqueItemIds != null) {
					Date sysDate = Date.valueOf(LocalDate.now());
					for (long uniqueItemId: uniqueItemIds) {
						flagOneItem(uniqueItemId, flagID, flagAction, sysDate, flagFreeText);
	 				}
	 			}
	 		}
		};

		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Numbers below 1 are a bad request (WRR064); any lookup or load failure becomes CUS001. The
	 * customer must be active today, inclusive at both ends (CUS002), and a garment customer
	 * (CUS041).
	 */
	public Customer validateCustomerNumber(long customerNumber) throws RestWebServicesException, ServerArchipelException {
		if (customerNumber < 1) {
			throw new RestBadRequestException("WRR064");
		}

		long custID = -1;
		Customer customer = null;
		try {
			custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER",
					"CUSTOMER_ID", customerNumber);
			customer = pdCustomer.getCustomerInfoForActive(custID);
		} catch (Exception e) {
			throw new RestPreconditionFailedException("CUS001");
		}

		Date currentDate = Date.valueOf(LocalDate.now());
		if (ABSDateUtils.compareSQLDates(customer.getDateActive(), currentDate) > 0
				|| ABSDateUtils.compareSQLDates(customer.getDateInactive(), currentDate) < 0) {
			throw new RestPreconditionFailedException("CUS002");
		}
		
		if (!pdCustomer.isGarmentCust(custID)) {
			throw new RestPreconditionFailedException("CUS041");
		}

		return customer;
	}

	/**
	 * Numbers below 1 are a bad request (WRR063). The wearer is looked up within the given
	 * customer, so the same number under another customer is not found (WRR018), and it must be
	 * active today (WRR019).
	 */
	public Wearer validateWearerNumber(Customer customer, long wearerNumber) throws RestWebServicesException, ServerArchipelException {
		if (wearerNumber < 1) {
			throw new RestBadRequestException("WRR063");
		}

		// check if it is a wearer
		Wearer wearer = null;
		try {
			long wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2,
					new String[] { "CUSTOMER_ID", "WEARERNUMBER" },
					new Object[] { customer.getID(), wearerNumber });
			wearer = new Wearer(wearerID);
			pdWearer.loadInfo(wearer);
		} catch (Exception e) {
			throw new RestPreconditionFailedException("WRR018");
		}

		// check if wearer is active today
		Date currentDate = Date.valueOf(LocalDate.now());
		// Set before the date check so every returned wearer carries its customer.
		wearer.setCustomer(customer);
		if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), currentDate) > 0
				|| ABSDateUtils.compareSQLDates(wearer.getDateInactive(), currentDate) < 0) {
			throw new RestPreconditionFailedException("WRR019");
		}

		return wearer;
	}

	/**
	 * An unknown size code yields WRR028, the same code used for a missing inventory record; other
	 * lookup errors are logged and, when they leave size unset, also end in WRR028.
	 */
	public SizeDefinition validateSize(String sizeCode) throws RestWebServicesException, ServerArchipelException {
		SizeDefinition size = null;
		try {
			long sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
			size = new SizeDefinition(sizeID);
			pdSizeDefinition.loadInfo(size);
		} catch (ExhaustedResultSetException sae) {
			throw new RestPreconditionFailedException("WRR028");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		if (size == null) {
			throw new RestPreconditionFailedException("WRR028");
		}

		return size;
	}

	/**
	 * Same pattern as validateSize: unknown codes and lookup errors that leave product unset end
	 * in WRR028.
	 */
	public Product validateProduct(String productCode) throws RestWebServicesException, ServerArchipelException{
		Product product = null;
		try {
			long productID = HelperService.getIDByCode("PRODUCT","CODE","PRODUCT_ID",productCode);
			product = new Product(productID);
			pdProduct.loadInfo(product);
		} catch (ExhaustedResultSetException sae) {
			throw new RestPreconditionFailedException("WRR028");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		if (product == null) {
			throw new RestPreconditionFailedException("WRR028");
		}
		return product;
	}

	/**
	 * Valid sequence numbers are 1 to 5: 0 is a bad request (WRR062) and 6 a precondition failure
	 * (WRR065). A missing employment gives WRR024; the employment is loaded with loadJustInfo and
	 * the given wearer is attached.
	 */
	public WearerEmployment validateSequenceNumber(long sequenceNumber, Wearer wearer) throws RestWebServicesException, ServerArchipelException {

		if (sequenceNumber < 1) {
			throw new RestBadRequestException("WRR062");
		}

		if (sequenceNumber > 5 || sequenceNumber < 1) {
			throw new RestPreconditionFailedException("WRR065");
		}

		// check if wearer employment exists
		WearerEmployment wearerEmployment = null;
		try {
			long wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT","WEAREREMPLOYMENT_ID", 2,new String[] {"WEARER_ID","SEQUENCENUMBER" },new Object[] { wearer.getID(), sequenceNumber });
			wearerEmployment = new WearerEmployment(wearerEmploymentID);
			pdWearerEmployment.loadJustInfo(wearerEmployment);
		} catch (ExhaustedResultSetException sae) {
			throw new RestPreconditionFailedException("WRR024");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		if (wearerEmployment == null) {
			throw new RestPreconditionFailedException("WRR024");
		}
		wearerEmployment.setWearer(wearer);

		return wearerEmployment;
	}

	/**
	 * Returns -1 without a flag code; a code is accepted only when getFlagForFlagGarments finds it
	 * with an ID above 0.
	 */
	public long validateFlagCode(WearerInventoryModificationRequestDTO change) throws RestPreconditionFailedException, ServerArchipelException {
		long flagID = -1;
		if(change.getFlagCode()!=null) {
			flagID = pdFlag.getFlagForFlagGarments(change.getFlagCode());
			if (flagID<=0) { 
				throw new RestPreconditionFailedException("WRR037"); // flag code不存在或flag不是flagGarment
			}
		}
		return flagID;
	}

	/**
	 * Resolves the record by product code, size code and employment, mapping any lookup failure to
	 * WRR028. The record must not have ended before today (WRR032), and a non-zero new inactive
	 * date may not be earlier than its active date (WRR002); the same day is allowed.
	 */
	public WearerInventory validateEndDateChange(EndDateChangeDTO endDate, WearerEmployment wearerEmployment) throws RestWebServicesException, ServerArchipelException {
		long prodID = 0;
		long sizeID;
		long wearerInventoryID;
		
		try {
			prodID = HelperService.getIDByCode("PRODUCT","CODE","PRODUCT_ID",endDate.getProductCode());
			// This ID is replaced below by the lookup that also matches the size.
			wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID",2,new String[]{"PRODUCT_ID","WEAREREMPLOYMENT_ID"},new Object[]{prodID, wearerEmployment.getID()});
		} catch (Exception ex) {
			throw new RestPreconditionFailedException("WRR028");
		} 
		
		try {
			sizeID = HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID",endDate.getSizeCode());
			wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID",3,new String[]{"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"},new Object[]{prodID,sizeID, wearerEmployment.getID()});
		} catch (Exception ex) {
			throw new RestPreconditionFailedException("WRR028");
		} 
		
		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		pdWearerInventory.load(wearerInventory);
	
		if (ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), Date.valueOf(LocalDate.now())) < 0) throw new RestPreconditionFailedException("WRR032");
			
		if ((endDate.getDateInactive()) != 0
				&& ABSDateUtils.compareSQLDates(Date.valueOf(ABSDateUtils.fromLongToLocalDate(endDate.getDateInactive())), wearerInventory.getDateActive()) < 0) {
			throw new RestPreconditionFailedException("WRR002");
		}
		
		wearerInventory.setWearerEmployment(wearerEmployment);
		
		return wearerInventory;
	}

	/**
	 * Keeps one modification per record and sequence number: a null modification deletes an
	 * existing entry, otherwise the entry is updated or created. With a flag, the same upsert is
	 * applied to every outstanding work order line for the employment, product and size; deletions
	 * are not carried over to those lines.
	 */
	private void processWearerInventoryModification(WearerInventory wearerInventory, short sequenceNumber, Modification absModification, long flagID) throws ServerArchipelException {
		WearerInventoryModification dbWearerInventoryModification = pdWearerInventory.getUniqueWearerInventoryModification(wearerInventory.getID(), sequenceNumber);

		if (absModification == null) {
			if (dbWearerInventoryModification != null) {
				pdWearerInventory.deleteWearerInventoryModification(wearerInventory.getID(), sequenceNumber);
			}
		} else {
			if (dbWearerInventoryModification != null) {
				pdWearerInventory.updateWearerInventoryModification(wearerInventory.getID(), sequenceNumber, absModification.getID());
			} else {
				pdWearerInventory.createWearerInventoryModification(wearerInventory.getID(), sequenceNumber, absModification.getID());
			}
			if (flagID > 0) {
				ArrayList<Long> workOrderLineIDs = pdWorkOrderLine.getOtstandingWorkOrderLineIDs(wearerInventory.getWearerEmployment().getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID());

				if (workOrderLineIDs != null) {
					for (long workOrderLineID: workOrderLineIDs) {

						WorkOrderLineModification dbWorkOrderLineModification = pdWorkOrderLine.getUniqueWorkOrderLineModification(workOrderLineID, sequenceNumber);

						if (dbWorkOrderLineModification != null) {
							pdWorkOrderLine.updateWorkOrderLineModification(workOrderLineID, sequenceNumber, absModification.getID());
						} else {
							pdWorkOrderLine.createWorkOrderLineModification(workOrderLineID, sequenceNumber, absModification.getID());
						}
					}
				}
			}
		}
	}


	/**
	 * Action "U" updates an existing flag of this type on the item or creates one when none
	 * exists; any other action, including null, creates the flag and fails with WRR039 if the item
	 * already has it. A null start date means today.
	 */
	public void flagOneItem(long uniqueItemId, long flagID, String flagAction, Date startDate, String freeText) throws ServerArchipelException, RestWebServicesException {

		UniqueItemFlag uiFlagForUpdate = null;
		long uniqueItemFlagID = -1;
		Date date = startDate == null?Date.valueOf(LocalDate.now()):startDate;
	
		try {
		   // A failed lookup is only logged, leaving the ID at -1, which the branches below treat
		   // as no existing flag.
		   uniqueItemFlagID = HelperService.getIDByCode("UNIQUEITEMFLAG","UNIQUEITEM_ID",2,
	 														new String[] { "UNIQUEITEM_ID", "FLAG_ID" },
	 														new Object[] { uniqueItemId, flagID });
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}
		Flag flag = new Flag(flagID);
		if("U".equals(flagAction)) {
			if(uniqueItemFlagID<=0) {
				uiFlagForUpdate = new UniqueItemFlag(flag, date, freeText);
				uiFlagForUpdate.setUniqueItemID(uniqueItemId);
				pdUniqueItemFlag.create(uiFlagForUpdate);
			}
			else {
				// All of the item's flags are loaded and each entry whose getID() equals flagID
				// gets the new start date and free text.
				List<UniqueItemFlag> uiFlagForUpdates = pdUniqueItemFlag.loadAll(uniqueItemId, false);
				Iterator<UniqueItemFlag> itUif = uiFlagForUpdates.iterator();
				while(itUif.hasNext()) {
					uiFlagForUpdate = itUif.next();
					if (uiFlagForUpdate.getID() == flagID) {
						uiFlagForUpdate.setStartDate(date);
						uiFlagForUpdate.setFreeText(freeText);
						uiFlagForUpdate.setUniqueItemID(uniqueItemId);
						 
						pdUniqueItemFlag.updateUniqueItemFlagForWS(uiFlagForUpdate);
					}
				}
			}
		}
		else {
			if (uniqueItemFlagID>0) {
				throw new RestPreconditionFailedException("WRR039");
			}
			uiFlagForUpdate = new UniqueItemFlag(flag, date, freeText);
			uiFlagForUpdate.setUniqueItemID(uniqueItemId);
			pdUniqueItemFlag.create(uiFlagForUpdate);
		
		}
	}
	
	/**
	 * Requests encode dates as long values with 0 meaning not given, e.g. 0 with a default of
	 * today returns today.
	 */
	private static Date getDateFromRequest(long dateAsLong, Date defaultDate) {
		if (dateAsLong == 0) {
			return defaultDate;
		} else {
			return Date.valueOf(ABSDateUtils.fromLongToLocalDate(dateAsLong));
		}
	}

	/**
	 * Builds one replacement selection from the current record to the new product and size,
	 * copying finishing method, emblem template, grade, dispense credit, maximum and season from
	 * the stored record. Changes per week are set on it only for setting values 1 and 2, with the
	 * same formula as setChangesPerWeekAndDispenseCredit. The work order runs through
	 * ReplacementRenewalProcedure, and an empty or null result fails with WRRW050.
	 */
	private void createWOReplacement(WearerInventory wearerInventory, long newProdID, long newSizeID, ProductSizeChangeRequestDTO request) throws RestPreconditionFailedException, ServerArchipelException {
		int settingCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
		
		ReplacementRenewal replace = new ReplacementRenewal();

		// Puts the request's wearer number on the wearer passed to the procedure.
		wearerInventory.getWearerEmployment().getWearer().setWearerNumber(request.getWearerNumber());
		
		replace.setWearerEmployment(wearerInventory.getWearerEmployment());
		replace.setEmploymentNr(wearerInventory.getWearerEmployment().getSequenceNumber());
		replace.setProduct(wearerInventory.getProduct());
		replace.setSize(wearerInventory.getSizeDefinition());

		replace.setDestProduct(new Product(newProdID));
		replace.setDestSize(new SizeDefinition(newSizeID));

		replace.setDestFinishingMethod(wearerInventory.getFinishingMethod());
		replace.setDestEmblemTemplate(wearerInventory.getEmblemTemplate());
		replace.setDestSpecialGrade(wearerInventory.getSpecialGrade());
		replace.setDestDispenseCredit(wearerInventory.getDispenseCredit());
		replace.setDestMaxInventory(wearerInventory.getMaxInventory());

		if (settingCHANGESWEEKRELATEDTOMAX == 2) {
			replace.setDestChangesPerWeek(wearerInventory.getMaxInventory());
		} else if (settingCHANGESWEEKRELATEDTOMAX == 1) {
			int chWeek = wearerInventory.getMaxInventory() == 1 ? 1 : (wearerInventory.getMaxInventory() / 2);
			replace.setDestChangesPerWeek(chWeek);
		}
		
		replace.setDestSeason(wearerInventory.getSeason());
		
		// Modifications are renumbered 1..n in list order, e.g. two entries go to positions 1 and
		// 2, each mapped onto the new product by the helper below.
		int i = 0;
		for (WearerInventoryModification wiModification : wearerInventory.getAllModifications()) {
			i++;
			replace.setDestModification(i, addWearerInventoryModification(newProdID, wiModification));
		}
		
		List<ReplacementRenewal> selections = new ArrayList<ReplacementRenewal>();
		selections.add(replace);

		// The procedure is taken from the application context rather than held as a field.
		ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
		
		WorkOrder wo = fillWorkorderforReplacement(request);
		OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
		
		// Order date today, next date tomorrow; the expected date is set to the ABS maximum date
		// below.
		DTOWoReplacement dto = new DTOWoReplacement(wo.getReferenceNumber(), Date.valueOf(LocalDate.now()), ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()),1), wo.getReasonCode());
		dto.setCustomerID(wearerInventory.getWearerEmployment().getWearer().getCustomer().getID());
		dto.setSelections(selections);
		dto.setDeliverFrom((int)wo.getDeliverFrom());
		dto.setCustomerOwned(wo.isCustomerOwned());
		dto.setActivateFlag(2);
		dto.setExpectedDate(ABSDateUtils.getABSMaxDate());
		dto.setRemark(wo.getRemark());
		// -1 when no default work-order priority exists.
		dto.setPriorityID(orderPriority != null ? orderPriority.getID() : -1);

		// The wearer passed here carries its customer, set in fillWearerInventory, so the
		// customer's phased-delivery setting is read.
		dto.setAllowPhasedDelivery(calculatePhasedDelivery(wearerInventory.getWearerEmployment().getWearer(), wo));

		// The current system user's name is passed as the acting user.
		List<WorkOrder> workOrders = replren.replaceSelectionsOnTrans(null, true, wearerInventory.getWearerEmployment().getWearer().getID(), getSession().getSysUserProfile().getName(), 1, dto);
		if (workOrders == null || workOrders.isEmpty()) throw new RestPreconditionFailedException("WRRW050");
	}

	/**
	 * A reason code is required and must resolve; both failures give CPL016.
	 */
	private WorkOrder fillWorkorderforReplacement(ProductSizeChangeRequestDTO request) throws RestPreconditionFailedException, ServerArchipelException {
		if (request.getWoReasonCode() == null) throw new RestPreconditionFailedException("CPL016");
		ReasonCode rc = new ReasonCode();
		pdWearerInventoryRest.retrieveObjectByCode(rc, request.getWoReasonCode(), false);
		if (rc.getID() == -1) throw new RestPreconditionFailedException("CPL016");
		
		WorkOrder wo = new WorkOrder();
		wo.setReferenceNumber(request.getWoReferenceNumber());
		wo.setReasonCode(rc);
		wo.setDeliverFrom(request.getWoDeliverFrom());
		wo.setCustomerOwned(request.isWoCustomerOwned());
		wo.setRemark(request.getRemark());
		return wo;
	}

	/**
	 * The customer's setting decides: 0 returns false and 1 returns true when the work order has
	 * no phased-delivery value, 2 always returns false, and otherwise, or for other setting
	 * values, the work order's own flag is used. Example: setting 1 with no value on the work
	 * order returns true.
	 */
	private static boolean calculatePhasedDelivery(Wearer wearer, WorkOrder wo) {
		if (wearer != null && wearer.getCustomer() != null) {
			switch (wearer.getCustomer().getPhasedDeliveryWO()) {
				case 0:
					if (!wo.isPhasedDeliveryNotNull()) {
						return false;
					}
					break;
				case 1:
					if (!wo.isPhasedDeliveryNotNull()) {
						return true;
					}
					break;
				case 2:
					return false;
			}
		}
		return wo.isAllowPhasedDelivery();
	}

	/**
	 * Maps an existing modification onto the new product: the group is resolved from
	 * getLegacyModificationCode, its sequence number on the new product is read, and the
	 * modification must belong to that group (PRD108). Lookup exceptions are not caught here and
	 * end the size change.
	 */
	private WearerInventoryModification addWearerInventoryModification(long newProdID, WearerInventoryModification wiModificationOLD) throws RestPreconditionFailedException, ServerArchipelException {
		long modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP","CODE","MODIFICATIONGROUP_ID",wiModificationOLD.getLegacyModificationCode());
		short seqNumber = (short) HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP","SEQUENCENUMBER",2,new String[]{"PRODUCT_ID","MODIFICATIONGROUP_ID"},new Object[]{newProdID,modificationGroupID});
 				
		long modificationID = 0;
		modificationID = HelperService.getIDByCode("MODIFICATION","CODE","MODIFICATION_ID", wiModificationOLD.getCode());
		
		if (!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID)) {
			throw new RestPreconditionFailedException("PRD108", wiModificationOLD.getCode()); // modification not in modificationGroup
		}
		WearerInventoryModification wiModification = new WearerInventoryModification();
		wiModification.setID(modificationID);
		wiModification.setSequenceNumber(seqNumber);
		return wiModification;
	}

}
