/*
 * Manages which general price lists apply to a customer, per price type, for REST callers: it
 * lists, adds, modifies and deletes these assignments. Add and modify share
 * processPriceListPerCustomer, which checks the request, resolves the general price list from its
 * code and price type, validates the customer, looks up any existing record, fixes the dates and
 * priority, and then creates or stores the record. When the customer's useMasterAccount is 2 and
 * it inherits the master-account price list, each change is also passed on to the related
 * customers. Failed checks throw RestBadRequestException or RestPreconditionFailedException
 * carrying a message code, and success returns a response whose error code is "OK".
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.dal.customer.PDPriceListPerCustomer;
import obvatia.dal.rest.PDPriceListPerCustomerRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.PriceListPerCustomerDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PriceListPerCustomerRestService  extends GenericService {

	/**
	 * Persistence helpers used by every operation; PDPriceListPerCustomer holds the assignment
	 * records, and PDCustomer and PDGeneralPriceList load the customer and price-list data that
	 * the checks read.
	 */
	private PDCustomer pdCustomer;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	/**
	 * Used only to validate the customer during add and modify; delete looks the customer up
	 * directly through pdCustomer instead.
	 */
	private RestServicesCommonMethods restServicesCommonMethods ;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Serves the paginated listing and the bulk insert, update and delete of price lists for
	 * customers tied to a master account.
	 */
	private PDPriceListPerCustomerRest pdPriceListPerCustomerRest;
	
	/**
	 * Passes the pagination, price type and customer number straight to the query without
	 * validating them here.
	 */
	public PaginableList<PriceListPerCustomerDTO> getPriceListsPerCustomer(PaginationRequestParamDTO paginationRequestParam,Integer priceType,long customerNumber) {
		return pdPriceListPerCustomerRest.getPriceListsPerCustomer(paginationRequestParam, priceType, customerNumber);
	}

	/**
	 * Any failed check reaches the caller as an exception, so building the "OK" response means the
	 * record was created.
	 */
	public GatewayResponseDTO addPriceListPerCustomer(PriceListPerCustomerDTO request)throws RestWebServicesException, ServerArchipelException {
		processPriceListPerCustomer(request, true);
		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}
	
	public GatewayResponseDTO modifyPriceListPerCustomer(PriceListPerCustomerDTO request)throws RestWebServicesException, ServerArchipelException {		
		processPriceListPerCustomer(request, false);
		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}
	
	/**
	 * Checks the price type first, then resolves the general price list, then the customer,
	 * because the record id lookup needs all three on prlpc.
	 */
	public GatewayResponseDTO deletePriceListPerCustomer(Long customerNumber,  Integer priceType  ,String priceListCode)throws RestWebServicesException, ServerArchipelException {	

		PriceListPerCustomer prlpc = new PriceListPerCustomer();

		validatePriceType(priceType);		
		prlpc.setPriceType(priceType.shortValue());

		// A null priceListCode leaves the general price list unset, so the record lookup then
		// searches for a null GENERALPRICELIST_ID, which is the customer-specific list.
		validateGeneralPriceList(priceListCode, priceType, prlpc);
		

		Customer cust = pdCustomer.getCustomerIdAndMasterAccountInfo(customerNumber);
		// An id of -1 from the lookup means no customer matched the number.
		if(cust.getID()==-1L)
			throw new   RestPreconditionFailedException("CUS001");
		prlpc.setCustomer(cust);
		
		// With addMode false the id lookup throws PRC002 when no record matches, so remove only
		// ever receives an id that was found.
		pdPriceListPerCustomer.remove(getPriceListPerCustomerId((int)priceType, false, prlpc));
		
		// remove the general price list from the customers related to this master account
		if (cust.getUseMasterAccount()==2 && cust.isInheritMAPriceList()) {
			pdPriceListPerCustomerRest.deleteGeneralPriceListsForMA( prlpc);
		}
		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}
	

	public void processPriceListPerCustomer( PriceListPerCustomerDTO prlpcType, boolean addMode) throws RestWebServicesException, ServerArchipelException {

		// Rejects a missing customer number, a code over 15 characters and a bad price type before
		// any database access.
		this.validatePriceListPerCustomer(prlpcType);

		Date prlpcDateActive = null;
		if (prlpcType.getDateActive() != null ) {
			try {
				// Any failure in converting the long value to a date becomes a WRR020 bad request
				// instead of a server error.
				prlpcDateActive = Date.valueOf(ABSDateUtils.fromLongToLocalDate(prlpcType.getDateActive()));
			} catch (Exception e) {
				throw new   RestBadRequestException("WRR020");
			}
		}
		
		PriceListPerCustomer prlpc = new PriceListPerCustomer();
		
		validateGeneralPriceList(prlpcType.getPriceListCode(), prlpcType.getPriceType(), prlpc);
		
		// The date passed in is the requested active date, or null when the request gives none.
		Customer cust = restServicesCommonMethods.validateCustomer(prlpcType.getCustomerNumber(), true, true, prlpcDateActive);// throws exception
		if (cust.getMasterAccount() != null && cust.getMasterAccount().getID() > 0) {
			// Loads the master account's details so that the later inherit and relation checks on
			// cust.getMasterAccount() read stored values.
			pdCustomer.loadInfo(cust.getMasterAccount());
		}
		prlpc.setCustomer(cust);

		// In add mode this throws PRC001 if the same customer, general price list and price type
		// already exist and otherwise yields -1; in modify mode it throws PRC002 when nothing
		// matches.
		prlpc.setID(getPriceListPerCustomerId((int)prlpcType.getPriceType(), addMode, prlpc));
		if (!addMode) {
			// Loading the stored record lets the checks below compare the request with the stored
			// date active and priority.
			pdPriceListPerCustomer.load(prlpc);
		}

		Date defaultDateActive = null;
		try {
			// Used as the active date when the request gives none: ABSDateUtils.getMaxDate applied
			// to today and the customer's own active date.
			defaultDateActive = ABSDateUtils.getMaxDate(Date.valueOf(LocalDate.now()), cust.getDateActive());
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
		
		// the date active of a price list inherited from the master account can not be changed
		if (!addMode && prlpcType.getDateActive() != null  && cust.getUseMasterAccount() == 3 && cust.getMasterAccount().isInheritMAPriceList() && ABSDateUtils.compareSQLDates(prlpc.getDateActive(), prlpcDateActive) !=0 ) {
			throw new   RestPreconditionFailedException("GPL010");
		}

		prlpc.setDateActive(prlpcDateActive == null ? defaultDateActive : prlpcDateActive);


		prlpc.setPriceType(prlpcType.getPriceType().shortValue());
		
		// Computed before validatePriority replaces the record's priority, so it still compares
		// the stored priority with the requested one; a null requested priority counts as
		// unchanged.
		boolean priorityIsUpdated = prlpcType.getPriority()!=null && prlpc.getPriority()!=prlpcType.getPriority().intValue();
		if (addMode) {
			validatePriority(prlpc, prlpcType, cust);
		} else {
			validatePriorityForUpdate(prlpc, prlpcType, cust);
		}

		// Runs after the active date is set, so the inactive-before-active check sees the final
		// active date.
		validateDateInactive(prlpcType.getDateInactive(), prlpc);
		
		if (addMode) {
			// Only new records are checked for date overlap; a modify does not call checkLifeSpan.
			checkLifeSpan(prlpc);
		}
		
		boolean allowCustomersSpecificPrice = false;
		try {
			allowCustomersSpecificPrice = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
																			"ALLOWCUSTSPECIFICPRICE");
		} catch (Exception e) {
			// If the setting cannot be read, the failure is only logged and customer-specific
			// lists (no price list code) are then refused below.
			allowCustomersSpecificPrice = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// A null code means a customer-specific list, refused with GPL019 when the setting is off,
		// when useMasterAccount is 2 and the customer inherits or has relation 1, or when it is 3
		// and its master account has relation 1.
		if ((prlpcType.getPriceListCode() == null) && (!allowCustomersSpecificPrice || (
				cust.getUseMasterAccount() == 2 && (cust.isInheritMAPriceList() || cust.getMasterAccountRelation() == 1)) || 
				(cust.getUseMasterAccount() == 3 && cust.getMasterAccount().getMasterAccountRelation() == 1))) {
			throw new   RestBadRequestException("GPL019");
		}
		
		if (addMode) {
			pdPriceListPerCustomer.create(prlpc);
		} else {
			pdPriceListPerCustomer.store(prlpc);
		}
		
		// propagate the general price list to the customers related to this master account
		if (cust.getUseMasterAccount() == 2 && cust.isInheritMAPriceList()) {
			// A new list is inserted for the related customers, while a modify updates theirs and
			// says whether the priority moved so they can follow it.
			if (addMode) {
				addGeneralPriceListForMA(prlpc);
			} else {
				pdPriceListPerCustomerRest.updateGeneralPriceListsForMA(prlpc, priorityIsUpdated);
			}
		}
	}


	/**
	 * Builds matching field and value lists for customer, price type and priority, and passes the
	 * record id (-1 for a new record) with its date range to the overlap check; a false result
	 * becomes GPL012.
	 */
	private void checkLifeSpan(PriceListPerCustomer prlpc) throws ServerArchipelException, RestPreconditionFailedException {

		ArrayList fields = new ArrayList();
		ArrayList values = new ArrayList();
		
		fields.add("CUSTOMER_ID");
		values.add(Long.valueOf(prlpc.getCustomer().getID()));
		fields.add("PRICETYPE");
		values.add(Integer.valueOf(prlpc.getPriceType()));
		fields.add("PRIORITY");
		values.add(Integer.valueOf(prlpc.getPriority()));
		
		if (!pdPriceListPerCustomer.checkLifeSpan(prlpc.getID(), prlpc.getDateActive(), prlpc.getDateInactive(), fields, values)) {
			throw new   RestPreconditionFailedException("GPL012");
		}
	}
	/**
	 * Sets the record's inactive date, using ABSDateUtils.getABSMaxDate when none is given. An
	 * inactive date equal to the active date is accepted because only a negative comparison throws
	 * GPL011, and a value that fails to convert throws WRR051.
	 */
	private static void validateDateInactive(Long dateInactive, PriceListPerCustomer prlpc) throws   RestPreconditionFailedException {
		Date prlpcDateInactive = null;
		if (dateInactive != null ) {
			try {
				prlpcDateInactive = Date.valueOf(ABSDateUtils.fromLongToLocalDate(dateInactive));
			} catch (Exception e) {
				throw new   RestPreconditionFailedException("WRR051");
			}
		}
		if (prlpcDateInactive != null && prlpc.getDateActive() != null && ABSDateUtils.compareSQLDates(prlpcDateInactive, prlpc.getDateActive()) < 0) {
			throw new   RestPreconditionFailedException("GPL011");
		}
		Date defaultDateInactive = ABSDateUtils.getABSMaxDate();
		if (dateInactive == null ) {
			prlpc.setDateInactive(defaultDateInactive);
		} else {
			prlpc.setDateInactive(prlpcDateInactive);
		}
	}

	/**
	 * Does nothing for a null code; otherwise resolves the id, loads the list and refuses an
	 * inactive one with GPL004.
	 */
	private void validateGeneralPriceList(String priceListCode, Integer priceType, PriceListPerCustomer prlpc) throws   RestPreconditionFailedException, ServerArchipelException {
		
		if (priceListCode == null) return;
		
		
		prlpc.setGeneralPriceList(new GeneralPriceList(getGeneralPriceListId(priceListCode, priceType)));

		pdGeneralPriceList.load(prlpc.getGeneralPriceList());
		if (!prlpc.getGeneralPriceList().isActive()) {
			throw new   RestPreconditionFailedException("GPL004");
		}
	}
	

	/**
	 * Looks the id up by the pair price type and code; no match throws GPL003, while any other
	 * failure leaves -1 as the returned id.
	 */
	private static long getGeneralPriceListId(String priceListCode, Integer priceType) throws   RestPreconditionFailedException {
		long gplID = -1;
		try {
			gplID = HelperService.getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", 2, new String[] { "PRICETYPE", "CODE" }, new Object[] { priceType, priceListCode });
		} catch (Exception ex) {
			if ((ex instanceof NoDataFoundException) || (ex instanceof ExhaustedResultSetException)) {
				throw new   RestPreconditionFailedException("GPL003");
			}
			gplID = -1;
		}
		return gplID;
	}

	
	/**
	 * A failed lookup is fatal only outside add mode; in add mode it means no duplicate exists and
	 * -1 is returned. The price type is passed as a Long.
	 */
	private static long getPriceListPerCustomerId(int priceType, boolean addMode, PriceListPerCustomer prlpc) throws   RestPreconditionFailedException {
		long prlpcID = -1;
		try {
			prlpcID = HelperService.getIDByCode("PRICELISTPERCUSTOMER", "PRICELISTPERCUSTOMER_ID", 3, 
					new String[] { "CUSTOMER_ID", "GENERALPRICELIST_ID", "PRICETYPE" }, 
					new Object[] { Long.valueOf(prlpc.getCustomer().getID()), prlpc.getGeneralPriceList() == null ? null : Long.valueOf(prlpc.getGeneralPriceList().getID()), Long.valueOf(priceType) });
		} catch (Exception e) {
			if (!addMode) {
				throw new   RestPreconditionFailedException("PRC002");// Price list per customer is not found!
			}
		}
		if (addMode) {
			if (prlpcID != -1) {
				throw new   RestPreconditionFailedException("PRC001");// A price list per customer with the same customer, price type and general price list is already present in the system
			}
		}
		return prlpcID;
	}
	

	/**
	 * Checks that a given priority lies in 1..99 and then stores it, or stores the first unused
	 * priority when none is given. For example, with the price type's copy setting on, priority 1
	 * with code "ABC" fails with GPL007, as does priority 2 with no code.
	 */
	private void validatePriority(PriceListPerCustomer prlpc, PriceListPerCustomerDTO prlpcType, Customer cust) throws   RestPreconditionFailedException, ServerArchipelException {
		int defaultPriority = 1;

		if (prlpcType.getPriority() != null && (prlpcType.getPriority() < 1 || prlpcType.getPriority() > 99)) {
			throw new   RestPreconditionFailedException("GPL043");// Priority should be between 1 and 99
		}
		
		if (isPriorityUsedForCustSpecific(prlpcType.getPriceType())) {
			// priority 1 is reserved for the customer specific price list
			if (prlpcType.getPriority() != null && ((prlpcType.getPriceListCode() == null && prlpcType.getPriority().intValue() != 1)
					|| (prlpcType.getPriceListCode() != null && prlpcType.getPriority().intValue() == 1))) {
				throw new   RestPreconditionFailedException("GPL007");
			}
			// The boolean tells getFirstPriorityNotUsed whether priority 1 is held for the
			// customer-specific list.
			defaultPriority = pdPriceListPerCustomer.getFirstPriorityNotUsed(cust.getID(), prlpcType.getPriceType(), true);
			
		} else {
			defaultPriority = pdPriceListPerCustomer.getFirstPriorityNotUsed(cust.getID(), prlpcType.getPriceType(), false);
		}
		
		if (prlpcType.getPriority() == null) {
			prlpc.setPriority((short) defaultPriority);
		} else {
			prlpc.setPriority(prlpcType.getPriority().shortValue());
		}
	}
	
	private void validatePriorityForUpdate(PriceListPerCustomer prlpc, PriceListPerCustomerDTO prlpcType, Customer cust) throws   RestPreconditionFailedException, ServerArchipelException {
		
		// When useMasterAccount is 3 and the master account inherits, a changed priority throws
		// GPL009; the same or a missing priority passes on to the normal checks.
		if (prlpcType.getPriority() != null && prlpc.getPriority() !=prlpcType.getPriority().intValue()
				&& cust.getUseMasterAccount() == 3 && cust.getMasterAccount().isInheritMAPriceList()) {
			throw new   RestPreconditionFailedException("GPL009");
		}
		validatePriority(prlpc, prlpcType, cust);
	}
	
	private static void validatePriceListPerCustomer(PriceListPerCustomerDTO priceListPerCustomerDTO) throws RestWebServicesException {
		if (priceListPerCustomerDTO.getCustomerNumber() == null) {
			throw new   RestBadRequestException("WRR064"); //customerNumber is required for web service callers
		}
		if (priceListPerCustomerDTO.getPriceListCode() != null && priceListPerCustomerDTO.getPriceListCode().length() > 15) {
			throw new   RestBadRequestException("GPL020"); //GPL020=Code length should be up to 15 characters for web service callers.
		}
		validatePriceType(priceListPerCustomerDTO.getPriceType());
		
	}
	
	/**
	 * Shared by add, modify and delete. A missing type is a bad request (GPL021), while 0 or 10
	 * fails with GPL013 and 8 with GPL014.
	 */
	private static void validatePriceType(Integer priceType) throws   RestBadRequestException, RestPreconditionFailedException {
		if (priceType == null) {
			throw new   RestBadRequestException("GPL021"); //GPL021=Price Type is required. 
		} else if (priceType < 1 || priceType > 9) {
			throw new   RestPreconditionFailedException("GPL013"); //GPL013=Price Type value must be between 1 and 9 
		} else if (priceType == 8) {
			throw new   RestPreconditionFailedException("GPL014");//GPL014=Price Type value 8 is currently disabled.
		}
	}
	
	/**
	 * Fetches the ids of the customers that should receive the list, then inserts the list for
	 * each of them.
	 */
	private void addGeneralPriceListForMA(PriceListPerCustomer plpc) throws ServerArchipelException {
		List<Long> customerIdList = pdPriceListPerCustomerRest.getCustomerListToAddGeneralPriceListForMA(plpc);
		pdPriceListPerCustomerRest.insertGeneralPriceListsForMA(customerIdList, plpc);
	}



	/**
	 * Reads the copy-price setting for the current plant that matches price types 1 to 6; a failed
	 * read is only logged and counts as false, and price types 7 and 9 always return false.
	 */
	private boolean isPriorityUsedForCustSpecific(int priceType) {
		if (priceType == 1) {
			boolean copyWashPrice;
			try {
				copyWashPrice = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
																					"COPYWASHPRICE");
			} catch (Exception e) {
				copyWashPrice = false;
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			return copyWashPrice;
		} else if (priceType == 2) {
			boolean copyRentPrice;
			try {
				copyRentPrice = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
																					"COPYRENTPRICE");
			} catch (Exception e) {
				copyRentPrice = false;
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			return copyRentPrice;
		} else if (priceType == 3) {
			boolean copyReplPrice = false;
			try {
				copyReplPrice = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
																					"COPYREPLPRICE");
			} catch (Exception e) {
				copyReplPrice = false;
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			return copyReplPrice;
		} else if (priceType == 4) {
			boolean copySalesPrice = false;
			try {
				copySalesPrice = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
																					"COPYSALESPRICE");
			} catch (Exception e) {
				copySalesPrice = false;
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			return copySalesPrice;
		} else if (priceType == 5) {
			boolean copyWeightPrice = false;
			try {
				copyWeightPrice = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
																						"COPYRENTPRICE");
			} catch (Exception e) {
				copyWeightPrice = false;
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			return copyWeightPrice;
		} else if (priceType == 6) {
			boolean copyRepairPrice = false;
			try {
				copyRepairPrice = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
																						"COPYREPAIRPRICE");
			} catch (Exception e) {
				copyRepairPrice = false;
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			return copyRepairPrice;
		} else {
			return false;
		}
	}
}
