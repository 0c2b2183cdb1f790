/*
 * Turns customer numbers, codes and other keys from REST requests into database IDs and domain
 * objects, checks that they exist, are active and are related as required, and raises REST
 * exceptions carrying message codes when a check fails. Most methods follow one path:
 * HelperService.getIDByCode finds the ID by one or more key columns, a failed lookup becomes a
 * RestPreconditionFailedException (or -1 in the get...ID helpers), the ID seeds a domain object,
 * and a PD loader field optionally fills it before flags or dates are tested. Missing required
 * input is reported as RestBadRequestException before any lookup runs. Shorter overloads pass
 * fixed defaults to the fullest form. The loader fields are shared by all methods, and the session
 * is read only for plant language and phone validation.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PhoneFaxDefinition;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.delivery.District;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDGainLostReason;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDPhoneFaxDefinition;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDDistrict;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.garment.PDCharacteristic;
import obvatia.dal.garment.PDCharacteristicsTemplate;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.garment.PDFinishingCode;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDDistrictPlant;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDEmployeeFunction;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.rest.PDCustomerRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.InactivateCustomerRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class RestServicesCommonMethods extends GenericService {

	/**
	 * The PD fields below are the loaders the methods call after an ID is resolved. This class
	 * never assigns them, so each one a method uses must hold an instance before that method runs.
	 */
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDCostCenter pdCostCenter;
	private PDContactPerson pdContactPerson;
	private PDDistributionPoint pdDistributionPoint;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDBusinessUnit pdBusinessUnit;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDRoute pdRoute;
	private PDReasonCode pdReasonCode;
	private PDEmployee pdEmployee;
	private PDOrderPriority pdOrderPriority;
	private PDProduct pdProduct;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDSizeDefinition pdSizeDefinition;
	private PDFinishingMethod pdFinishingMethod;
	private PDQualityGrade pdQualityGrade;
	private PDEmblemTemplate pdEmblemTemplate;
	private PDModification pdModification;
	private PDProductSize pdProductSize;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDFinishingCode pdFinishingCode;
	private PDGainLostReason pdGainLostReason;
	private PDUserGroup pdUserGroup;
	private PDLanguage pdLanguage;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDSysUserProfile pdSysUserProfile;
	private PDPlant pdPlant;
	private PDEmployeeFunction pdEmployeeFunction;
	private PDDistrict pdDistrict;
	private PDDistrictPlant pdDistrictPlant;
	private PDPhoneFaxDefinition pdPhoneFaxDefinition;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDCustomerRest pdCustomerRest;
    private PDDialogs pdDialogs;
	private PDCharacteristic pdCharacteristic;
	private PDCharacteristicsTemplate pdCharacteristicsTemplate;
	private PDRouteStop pdRouteStop;
	private PDPackingNote pdPackingNote;
	/**
	 * Read only by validatePhoneNumber, for the phone/fax module flag and the two plant settings.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDContractsPerCustomer pdContractsPerCustomer;
		
	public Customer retrieveCustomerFromRequest(long customernumber) 
			throws RestWebServicesException, ServerArchipelException{
		
		// Zero and negative numbers fail as a bad request before any database access. A positive
		// number that matches no row fails later with the same CUS001 code, but as a precondition
		// failure.
		if(customernumber<=0){
			throw new RestBadRequestException("CUS001");
		}
		
		long customerID=-1;
		try{

			// Any exception from the lookup becomes CUS001, so a database error and a missing
			// customer give the same response.
			customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customernumber);
		}catch(Exception ex){

			throw new RestPreconditionFailedException("CUS001");
		}
		
		Customer customer = new Customer(customerID);
		
		pdCustomer.loadInfo(customer);
		
		// The customer is rejected when comparing its inactive date with today gives a value below
		// zero, or when isActive() is false. Unlike validateCustomer(long, boolean, boolean,
		// String, boolean), a comparison result of exactly zero passes here.
		if(ABSDateUtils.compareSQLDates(customer.getDateInactive(), Date.valueOf(LocalDate.now()))<0 || !customer.isActive()){
			throw new RestPreconditionFailedException("CUS002");
		}
		
		return customer;
	}
	
	public long validateCustomer(long customerNumber, boolean isAddMode) throws RestBadRequestException, 
		RestPreconditionFailedException{
		// Delegates with no survey-type check and the customer number mandatory.
		return validateCustomer(customerNumber, isAddMode, false, null, true);
	}

	public long validateCustomer(long customerNumber, boolean isAddMode, boolean checkSurveyType, 
			String surveyTypeCode, boolean isMandatory) throws RestBadRequestException, 
		RestPreconditionFailedException{
		
			// When isMandatory is false, a number of zero or below still goes to the lookup and
			// ends in CUS001 if no row matches.
			if (isMandatory && customerNumber <= 0) {
				throw new RestBadRequestException("WRR064");
			}

			try {
				long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber);

				Customer customer = new Customer(customerID);
				pdCustomer.loadInfo(customer);

				// This check runs only outside add mode. The customer fails when comparing the
				// inactive date with the current time gives zero or less, unless the inactive date
				// equals getABSMaxDate(). A customer stored with that maximum date therefore
				// always passes this check.
				if (!isAddMode && (ABSDateUtils.compareSQLDates(customer.getDateInactive(), new Date(System.currentTimeMillis())) <= 0)
						&& (ABSDateUtils.compareSQLDates(customer.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0)) {
					throw new RestPreconditionFailedException("CUS002");
				}
				
				// With checkSurveyType the customer must have the given survey type.
				if(checkSurveyType && !pdCustomerRest.existsSurveyTypeForCustomer(customerNumber, surveyTypeCode)){
					throw new RestPreconditionFailedException("SRV009");
				}

				return customerID;
			} catch (ServerArchipelException ex) {
				throw new RestPreconditionFailedException("CUS001");
			}
		}

	public GainLostReason retrieveLostReasonCodeFromRequest(String lostReasonCode, boolean loadInfo)
			throws RestWebServicesException, ServerArchipelException {
		
		// Only null skips the lookup. An empty string is still looked up and ends in CUS109 if no
		// row matches, whereas retrieveGainReasonCodeFromRequest treats empty like null.
		if(lostReasonCode==null){
			return null;
		}
		
		long lostReasonID = 0;
		
		try{
			// The row must match both the code and LOSTREASON = "Y". A code that exists only as a
			// gain reason is therefore not found.
			lostReasonID = HelperService.getIDByCode("GAINLOSTREASON", "GAINLOSTREASON_ID", 2, new String[]{"CODE", "LOSTREASON"}, 
					new String[]{lostReasonCode, "Y"});
		}catch(Exception ex){
			throw new RestPreconditionFailedException("CUS109");
		}
		
		GainLostReason gainLostReason = new GainLostReason(lostReasonID);
		
		// Without loadInfo the caller gets an object that carries only the ID.
		if(loadInfo){
			pdGainLostReason.loadInfo(gainLostReason);
		}
		
		return gainLostReason;
	}
	
	public GainLostReason retrieveGainReasonCodeFromRequest(String gainReasonCode, boolean loadInfo) 
			throws RestWebServicesException, ServerArchipelException {
		// Null and empty codes both return null, so the gain reason is optional for the caller.
		if(ABSStringUtils.isEmpty(gainReasonCode)){
			return null;
		}
		
		long gainReasonID = 0;
		
		try{
			// Same lookup as the lost-reason case, but it filters on GAINREASON = "Y" and fails
			// with PLC038.
			gainReasonID = HelperService.getIDByCode("GAINLOSTREASON", "GAINLOSTREASON_ID", 2, new String[]{"CODE", "GAINREASON"}, 
					new String[]{gainReasonCode, "Y"});
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PLC038");
		}
		
		GainLostReason gainLostReason = new GainLostReason(gainReasonID);
		
		if(loadInfo){
			pdGainLostReason.loadInfo(gainLostReason);
		}
		
		return gainLostReason;
	}
	
	public Competitor retrieveCompetitorCodeFromRequest(String competitorCode) throws RestWebServicesException {
		// With a null code no lookup runs and the result is Competitor(0), not -1. A caller that
		// tests for "no competitor" must compare against 0.
		long competitorID = 0;
		if(competitorCode!=null){
			try{
				competitorID = HelperService.getIDByCode("COMPETITOR", "CODE", "COMPETITOR_ID", competitorCode);
			}catch(Exception e){
				throw new RestPreconditionFailedException("CUS110");
			}
		}
		return new Competitor(competitorID);
	}
	
	public Date retrieveDateInactiveFromRequest(InactivateCustomerRequestDTO request) 
			throws RestWebServicesException{
		// Defaults to today when the request carries no inactive date.
		Date dateInactive = Date.valueOf(LocalDate.now());

		// The request is dereferenced inside the try block. A null request or a value that cannot
		// be converted therefore both surface as CUS111.
		try{
			if(request.getDateInactive()!=null){
				dateInactive = Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDateInactive()));
			}
		}catch(Exception e){
			throw new RestPreconditionFailedException("CUS111");
		}
		
		return dateInactive;
	}
	
	public Date retrieveFlagStartDateFromRequest(InactivateCustomerRequestDTO request, Date dateInactive) 
			throws RestPreconditionFailedException{
		Date flagStartDate = null;
		
		// The result is chosen in three ways. A supplied start date is converted, and a failed
		// conversion gives FLG001. With no start date but flagItems set, the passed dateInactive
		// is used. With neither, the result is null.
		if(request.getFlagStartDate()!=null){
			try{
				flagStartDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getFlagStartDate()));
			}catch(Exception e){
				throw new RestPreconditionFailedException("FLG001");
			}
		}else if(request.getFlagStartDate()==null && request.isFlagItems()){
			flagStartDate = dateInactive;
		}
		
		return flagStartDate;
	}
	
	public Department retrieveDepartmentFromRequest(long departmentNumber, long customerID) 
			throws RestWebServicesException{
		// Delegates outside add mode, so the department must exist and be active.
		return retrieveDepartmentFromRequest(departmentNumber, customerID, false);
	}
	
	public Department retrieveDepartmentFromRequest(long departmentNumber, long customerID, boolean isAddMode) 
			throws RestWebServicesException{
		// Starts at ID -1, so in add mode a failed lookup leaves -1 for the caller to test.
		Department department = new Department(-1);
		try{
			// The department number is unique only within a customer, so the customer ID is part
			// of the key.
			long departmentID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2, 
					new String[]{"DEPARTMENTNUMBER", "CUSTOMER_ID"}, new Long[]{departmentNumber, customerID});
			
			department.setID(departmentID);
			pdDepartment.loadInfo(department);
			
		}catch(Exception ex){
			// In add mode a missing department is not an error: the exception is swallowed and the
			// object is returned. Its ID is -1 if the lookup failed, or the found ID if only the
			// load failed.
			if(!isAddMode) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ErrorMessages.getInstance().getMessage("CUS003"));
				throw new RestPreconditionFailedException("CUS003");
			}
		}
		
		// The active check is skipped in add mode, because the department may not exist yet.
		if(!isAddMode && !department.isActive()){
			throw new RestPreconditionFailedException("CUS006");
		}
		
		return department;
	}
	
	public CostCenter retrieveCostCenter(String costCenterCode, long customerID) throws RestWebServicesException {
		// Passes true for the third argument.
		return retrieveCostCenter(costCenterCode, customerID, true);
	}

	public CostCenter retrieveCostCenter(String costCenterCode, long customerID, boolean updateMode)
			throws RestWebServicesException {
		
		// Any failure in the lookup or the load is swallowed, so this method never throws for a
		// missing cost center. An ID of -1 on the result tells the caller the code was not found
		// for that customer.
		CostCenter costCenter = new CostCenter(-1);
		try{
			// Both key values are passed as strings, including the numeric customer ID.
			long costCenterID = HelperService.getIDByCode("COSTCENTER", "COSTCENTER_ID", 2, 
					new String[]{"CODE", "CUSTOMER_ID"}, new String[]{costCenterCode, String.valueOf(customerID)});
			
			costCenter.setID(costCenterID);
			pdCostCenter.load(costCenter);
			
		}catch(Exception e){
			
		}
		
		return costCenter;
	}

	public ContactPerson retrieveContactPerson(Long contactPersonNumber, long customerID)
			throws RestWebServicesException {
		// A null or non-positive number means no contact person was given, and the method returns
		// null without a lookup.
		if(contactPersonNumber!=null && contactPersonNumber>0){
			ContactPerson contactPerson= new ContactPerson(-1);
			try{
				long contactPersonID = HelperService.getIDByCode("CONTACTPERSON", "CONTACTPERSON_ID", 2, 
						new String[]{"CONTACTPERSONNUMBER", "CUSTOMER_ID"}, new Long[]{contactPersonNumber, customerID});
				
				contactPerson.setID(contactPersonID);
				pdContactPerson.load(contactPerson);
				
			}catch(Exception ex){
				// The cause is only logged. The client sees CUS085 for both a missing row and a
				// load error.
				ExceptionHandlerServer.handleWithLogOnly(ex, ErrorMessages.getInstance().getMessage("CUS085"));
				throw new RestPreconditionFailedException("CUS085");
			}
			
			return contactPerson;
		}
		
		return null;
	}

	public DistributionPoint retrieveDistributionPointFromRequest(long distributionPointNumber, long departmentID) 
			throws RestWebServicesException {
		// Delegates outside add mode, so existence and active state are enforced.
		return retrieveDistributionPointFromRequest(distributionPointNumber, departmentID, false);
	}

	public DistributionPoint retrieveDistributionPointFromRequest(long distributionPointNumber, long departmentID, boolean isAddMode)
			throws RestWebServicesException {
		
		DistributionPoint distributionPoint = new DistributionPoint(-1);
		try{
			// Distribution point numbers are scoped by department ID, not by customer.
			long distributionPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2, 
					new String[]{"DISTRIBUTIONPOINTNUMBER", "DEPARTMENT_ID"}, new Long[]{distributionPointNumber, departmentID});
			distributionPoint.setID(distributionPointID);
			pdDistributionPoint.loadInfo(distributionPoint);
			
		}catch(Exception ex){
			// Follows the same add-mode rule as retrieveDepartmentFromRequest, with CUS004 and
			// CUS007 in place of CUS003 and CUS006.
			if(!isAddMode){
				ExceptionHandlerServer.handleWithLogOnly(ex, ErrorMessages.getInstance().getMessage("CUS004"));
				throw new RestPreconditionFailedException("CUS004");
			}
		}
		
		if(!isAddMode && !distributionPoint.isActive()){
			throw new RestPreconditionFailedException("CUS007");
		}
		
		return distributionPoint;
	}
	
	public DeliveryPoint retrieveDeliveryPointFromRequest(String deliveryPointCode, long customerID) 
			throws RestWebServicesException {
		DeliveryPoint deliveryPoint = new DeliveryPoint(-1);
		
		try{
			long deliveryPointID = -1;
			if(deliveryPointCode!=null && !deliveryPointCode.isEmpty()){
				// An explicit code is matched within the customer.
				deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2, 
						new String[]{"CODE", "CUSTOMER_ID"}, new String[]{String.valueOf(deliveryPointCode), String.valueOf(customerID)});
			}else{
				//No code given: fall back to the customer's active delivery point
				deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2, 
						new String[]{"ACTIVE", "CUSTOMER_ID"}, new String[]{"Y", String.valueOf(customerID)});
			}
			
			deliveryPoint.setID(deliveryPointID);
			// On both the code path and the fallback path, the point is loaded fully, because the
			// active check below needs its stored state.
			pdDeliveryPoint.loadInfo(deliveryPoint);

		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ErrorMessages.getInstance().getMessage("CUS005"));
			throw new RestPreconditionFailedException("CUS005");
		}
		
		// Applied to both paths. A point found by code can still be rejected here with CUS008.
		if(!deliveryPoint.isActive()){
			throw new RestPreconditionFailedException("CUS008");
		}
		
		return deliveryPoint;
	}
	
	public DeliveryPoint validateDeliveryPoint(String deliveryPointCode, long customerID, boolean isActive)
			throws RestPreconditionFailedException {
		// Skips the route-stop check. The -1 stop ID is never read when that check is off.
		return validateDeliveryPoint(deliveryPointCode, customerID, isActive, false, -1);
	}
	
	public DeliveryPoint validateDeliveryPoint(String deliveryPointCode, long customerID, boolean isActive, 
			boolean checkRouteStop, long routeStopID) throws RestPreconditionFailedException {
		
		DeliveryPoint deliveryPoint = null;
		// A null or empty code skips every check and returns null.
		if(deliveryPointCode!=null && !deliveryPointCode.isEmpty()) {
			try {
				long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 
						"CODE", deliveryPointCode, "CUSTOMER_ID", customerID);
				
				// Only when isActive is set is the point built, loaded and checked. Otherwise the
				// lookup serves purely as an existence test, and the method returns null even for
				// a valid code.
				if(isActive) {
					deliveryPoint = new DeliveryPoint(deliveryPointID);
					pdDeliveryPoint.loadInfo(deliveryPoint);
					
					if(!deliveryPoint.isActive()) {
						throw new RestPreconditionFailedException("CUS008");
					}
				}
					
				// Runs after the existence lookup, so an unknown code fails with CUS005 before the
				// stop is considered. A point that exists but is not on the stop fails with
				// RSC006.
				if(checkRouteStop) {
					try {
						//The delivery point must belong to the given route stop
						HelperService.getIDByCode("ROUTESTOP", "DELIVERYPOINT_ID", "DELIVERYPOINT_ID", new Long(deliveryPointID),
								"ROUTESTOP_ID", new Long(routeStopID));
					} catch(Exception e) {
						throw new RestPreconditionFailedException("RSC006");
					}
				}
			
			} catch(ServerArchipelException e) {
				throw new RestPreconditionFailedException("CUS005");
			}
		}
		
		return deliveryPoint;
	}

	public BusinessUnit retrieveBusinessUnitFromRequest(String businessUnitCode, boolean loadInfo) throws RestWebServicesException, ServerArchipelException {
		// Delegates without a customer check. Customer ID -1 is never read in that case.
		return retrieveBusinessUnitFromRequest(businessUnitCode, -1, false, loadInfo);
	}
	
	public BusinessUnit retrieveBusinessUnitFromRequest(String businessUnitCode, long customerID, boolean checkBUForCustomer, 
			boolean loadInfo) throws RestWebServicesException, ServerArchipelException {
		// A business unit code is always required here; null or empty fails before any lookup.
		if(businessUnitCode == null || businessUnitCode.isEmpty()) {
			throw new RestBadRequestException("BUN004");
		}
		
		long businessUnitID= -1;
		try{
			businessUnitID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", businessUnitCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("BUN001");
		}
		
		// Checked before the object is built, so a unit not linked to the customer fails even when
		// loadInfo is false.
		if(checkBUForCustomer && !pdBusinessUnit.isBusinessUnitForCustomer(businessUnitID, customerID)) {
			throw new RestPreconditionFailedException("CUS0010");
		}
		
		BusinessUnit businessUnit = new BusinessUnit(businessUnitID);

		if(loadInfo){
			pdBusinessUnit.load(businessUnit);
		}
		
		return businessUnit;
	}
	
	public StockRoom retrieveStockRoomFromRequest(String stockroomCode) throws RestWebServicesException, ServerArchipelException {
		// Null or empty codes are rejected as a bad request. The result carries only the resolved
		// ID and is never loaded.
		if(stockroomCode == null || stockroomCode.isEmpty()) {
			throw new RestBadRequestException("SAL024");
		}

		long stockroomID= -1;
		
		try{
			stockroomID = HelperService.getIDByCode("STOCKROOM", "CODE", "STOCKROOM_ID", stockroomCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("CUS035");
		}
		
		StockRoom stockRoom = new StockRoom(stockroomID);

		return stockRoom;
	}
	
	public Route retrieveRouteFromRequest(long routeNumber, boolean loadInfo, long plantId,
			long drivingDayId) throws RestWebServicesException, ServerArchipelException {
		
		long routeID = -1;
		
		try{
			// A route number is unique only per plant and driving day, so all three values form
			// the key. The same number on another day resolves to another route.
			String[] fieldNames={"ROUTENUMBER", "PLANT_ID", "DRIVINGDAY_ID"};
			Object[] values={routeNumber, plantId, drivingDayId};
			routeID = HelperService.getIDByCode("ROUTE", "ROUTE_ID", fieldNames.length, fieldNames, values);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("WOR015");
		}
		
		Route route = new Route(routeID);
		
		if(loadInfo){
			pdRoute.loadInfo(route);
		}
		
		return route;
	}
	
	public ReasonCode retrieveReasonCodeFromRequest(String code, int inventoryTrigger) throws RestWebServicesException, ServerArchipelException {
		// The loader resolves the code for the given inventory trigger and returns null or an ID
		// of zero or below when nothing fits. Both cases give SAL003.
		ReasonCode reasonCode = pdReasonCode.getReasonCodeForWebService(code, inventoryTrigger);

		if(reasonCode==null || reasonCode.getID()<=0) {
			throw new RestPreconditionFailedException("SAL003");
		}
		
		// Full load of the matched reason code before it is returned.
		pdReasonCode.load(reasonCode);

		return reasonCode;
	}
	
	public OrderPriority retrieveOrderPriorityFromRequest(String code, OrderPriority.OrderType orderType, boolean checkForActive) 
			throws RestPreconditionFailedException, ServerArchipelException {
		long orderPriorityID = -1;
		try{
			orderPriorityID = HelperService.getIDByCode("ORDERPRIORITY", "PRIORITYCODE", "ORDERPRIORITY_ID", code);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("SAL006");
		}

		OrderPriority orderPriority = new OrderPriority(orderPriorityID);
		
		// Always loaded, because both checks below read stored fields.
		pdOrderPriority.loadInfo(orderPriority);
		
		// The type is checked before the active flag. An inactive priority of the wrong type
		// therefore fails with WOR014, not SAL007.
		if(orderPriority.getOrderType()!=orderType) {
			throw new RestPreconditionFailedException("WOR014");
		}
		
		if(checkForActive && !orderPriority.isActive()) {
			throw new RestPreconditionFailedException("SAL007");
		}
		
		return orderPriority;
	}

	public Product retrieveProductFromRequest(String productCode, boolean checkActive, long custID) 
			throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
		// Delegates with the code optional and no type-of-merchandise check.
		return retrieveProductFromRequest(productCode, checkActive, custID, false, false);
	}
	
	public Product retrieveProductFromRequest(String productCode, boolean checkActive, long custID, 
			boolean isMandatory, boolean checkTypeOfMerchandise)
			throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
		// When the code is not mandatory, a null code is still passed to the lookup and fails with
		// PRD001 if nothing matches.
		if(isMandatory && (productCode==null || productCode.isEmpty())) {
			throw new RestBadRequestException("PRD114");
		}
		
		long prodID= -1;
		try{
			prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PRD001");
		}
		
		Product product = new Product(prodID);

		pdProduct.loadInfo(product);

		if(checkActive && !product.isActive()){
			throw new RestPreconditionFailedException("PRD084");
		}
		
		// Types up to 3 pass; for example, type 4 fails with PRD102. validateProduct uses a
		// different rule and rejects only type 5.
		if(checkTypeOfMerchandise && product.getTypeOfMerchandise()>3) {
			throw new RestPreconditionFailedException("PRD102");
		}
		
		// With a positive customer ID, the product must appear in that customer's product list; a
		// null result gives PLC001. Zero or below skips this check.
		if(custID>0) {
			ProductListPerCustomer anyPlpc = pdProductListPerCustomer.getProductListPerCustomer(null, custID, prodID);
			if (anyPlpc == null) {
				throw new RestPreconditionFailedException("PLC001");
			}
		}
		
		return product;
	}
	
	public SizeDefinition retrieveSizeDefinitionFromRequest(String sizeCode, boolean loadInfo, boolean excludeSizeStar, long productID) 
			throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
		// Passes customer ID 0, so the customer product-list check is skipped, and the size code
		// is optional.
		return retrieveSizeDefinitionFromRequest(sizeCode, loadInfo, excludeSizeStar, productID, 0, false);
	}
	
	public SizeDefinition retrieveSizeDefinitionFromRequest(String sizeCode, boolean loadInfo, boolean excludeSizeStar, long productID, long customerID, boolean isMandatory)
			throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
		if(isMandatory && (sizeCode == null || sizeCode.isEmpty())) {
			throw new RestBadRequestException("PRD115");
		}

		long sizeID = -1;
		try{
			sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PRD002");
		}
		SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
		
		if(loadInfo){
			pdSizeDefinition.loadInfo(sizeDefinition);
		}
		
		// Membership in the product's size list is checked only for a positive product ID.
		if(productID>0 && !pdProductSize.existsProductSize(productID, sizeDefinition.getID())) {
			throw new RestPreconditionFailedException("PRD110");
		}
		
		// The literal "*" size can be refused when excludeSizeStar is set.
		if(excludeSizeStar && "*".equals(sizeDefinition.getCode())) {
			throw new RestPreconditionFailedException("PRD111");
		}
		
		if(customerID>0) {
			// Checks that the customer's product list holds this product in this size. The extra
			// arguments are fixed by the call, and a null result gives PLC002.
			ProductListPerCustomer anyPlpc = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID, sizeID, -1, -1, false, true);
			if (anyPlpc == null) {
				throw new RestPreconditionFailedException("PLC002");
			}
		}
		
		return sizeDefinition;
	}
	
	public FinishingMethod retrieveFinishingMethodFromRequest(String finishingMethodCode, boolean checkForActive) 
			throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
		// Delegates with the code optional.
		return retrieveFinishingMethodFromRequest(finishingMethodCode, checkForActive, false);
	}
	
	public FinishingMethod retrieveFinishingMethodFromRequest(String finishingMethodCode, boolean checkForActive, boolean isMandatory)
			throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
		
		if(isMandatory && (finishingMethodCode==null || finishingMethodCode.isEmpty())){
			throw new RestBadRequestException("PRD116");
		}
		
		long fmID = -1; 
		try{
			fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", finishingMethodCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PRD003");
		}
		
		FinishingMethod fm = new FinishingMethod(fmID);
		
		// Loading happens only when the active flag is needed. Without checkForActive the result
		// carries only the ID.
		if(checkForActive){
			pdFinishingMethod.loadInfo(fm);
		}
		
		if(checkForActive && !fm.isActive()){
			throw new RestPreconditionFailedException("PRD112");
		}
		
		return fm;
	}

	public QualityGrade retrieveQualityGradeFromRequest(String qualityGradeCode, boolean checkForDefect) 
			throws RestPreconditionFailedException, ServerArchipelException {
		long qualityGradeID = -1; 
		try{
			qualityGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", qualityGradeCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("SAL009");
		}
		
		QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
		
		// The grade is loaded only for the defect check. With checkForDefect false, no stored
		// field is read and the object carries only the ID.
		if(checkForDefect){
			pdQualityGrade.loadInfo(qualityGrade);
		}
		
		if(checkForDefect && qualityGrade.isDefectItem()){
			throw new RestPreconditionFailedException("SAL010");
		}
		
		return qualityGrade;
	}
	
	public EmblemTemplate retrieveEmplemTemplate(String emblemTemplateCode, long customerID) 
			throws RestPreconditionFailedException, ServerArchipelException{
		EmblemTemplate emblemTemplate = null;
		
		String[] fieldNames = {"CODE", "CUSTOMER_ID"};
		Object[] values = { emblemTemplateCode, customerID };
		long id = -1;
		try {
			// Emblem templates are per customer, so the same code under another customer does not
			// match. The template is always loaded after it is found.
			id = HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID", fieldNames.length, fieldNames, values);
		} catch (Exception exe) {
			throw new RestPreconditionFailedException("WRR014");
		}
		
		emblemTemplate = new EmblemTemplate(id);
		pdEmblemTemplate.loadInfo(emblemTemplate);
		
		return emblemTemplate;
	}
	
	public ModificationGroup retrieveModificationGroup(String modificationGroupCode) 
			throws RestPreconditionFailedException, ServerArchipelException{
		long modificationGroupID = -1; 
		try{
			modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", modificationGroupCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PRD004");
		}
		
		// Not loaded; only the ID is set.
		return new ModificationGroup(modificationGroupID);
	}
	
	public Modification retrieveModification(String modificationCode, boolean checkActive) 
			throws RestPreconditionFailedException, ServerArchipelException{
		
		long modificationID = -1; 
		try{
			modificationID = HelperService.getIDByCode("MODIFICATION", "CODE", "MODIFICATION_ID", modificationCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("WOR017");
		}
		Modification modification = new Modification(modificationID);
		
		pdModification.loadInfo(modification);
		
		// The comparison rejects at zero too, so a modification whose inactive date is today
		// already fails with WRR050.
		if(checkActive && ABSDateUtils.compareSQLDates(modification.getDateInactive(), Date.valueOf(LocalDate.now()))<=0){
			throw new RestPreconditionFailedException("WRR050");
		}
		
		return modification;
	}
	
	public Placement retrievePlacement(String placementCode) throws RestPreconditionFailedException{
		long placementID=-1; 
		try{
			placementID = HelperService.getIDByCode("PLACEMENT", "CODE", "PLACEMENT_ID", placementCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("SAL018");
		}
		
		return new Placement(placementID);
	}

	public GeneralPriceList validateGeneralPriceList(int generalPriceListType, String generalPriceListCode)
			throws RestPreconditionFailedException, ServerArchipelException {
		
		// Lookup failures surface here only as -1 from the helper. They are mapped to GPL003.
		long generalPriceListID = getGeneralPriceListID(generalPriceListType, generalPriceListCode);
		
		if(generalPriceListID < 0) {
			throw new RestPreconditionFailedException("GPL003");
		}
		
		GeneralPriceList generalPriceList = new GeneralPriceList(generalPriceListID);
		pdGeneralPriceList.load(generalPriceList);
		
		return generalPriceList;
	}
	
	public long getGeneralPriceListID(int generalPriceListType, String generalPriceListCode) {
		long generalPriceListID;
		try {
			// A price list is keyed by price type and code together. The same code under another
			// type is a different list, or no match.
			generalPriceListID = HelperService.getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", 2,
					new String[] { "PRICETYPE", "CODE" }, new Object[] { generalPriceListType, generalPriceListCode });
		} catch (Exception ex) {
			// Every exception, not only a missing row, is reported as -1.
			generalPriceListID = -1;
		}

		return generalPriceListID;
	}

	public Currency validateCurrencyCode(String currencyCode) throws RestPreconditionFailedException {
		
		long currencyID = -1; 
		try{
			currencyID = HelperService.getIDByCode("CURRENCY", "CODE", "CURRENCY_ID", currencyCode);
		}catch(Exception e){
			throw new RestPreconditionFailedException("GPL001");
		}
		
		return new Currency(currencyID);
	}
	
	public InvoiceHeader retrieveInvoiceHeaderFromRequest(Long invoiceNumber) throws RestWebServicesException, ServerArchipelException{
		
		// A null number is a bad request. Any lookup failure, including a number that matches no
		// row, gives INV001.
		if(invoiceNumber==null){
			throw new RestBadRequestException("INV003");
		}
			
		InvoiceHeader invoiceHeader = new InvoiceHeader(-1);
		try{
			invoiceHeader.setID(HelperService.getIDByCode("INVOICEHEADER", "INVOICENUMBER", "INVOICEHEADER_ID", invoiceNumber));

		}catch(Exception ex){
			
			throw new RestPreconditionFailedException("INV001");
		}
		
		// Loaded after the ID is set; errors from the load propagate as ServerArchipelException.
		pdInvoiceHeader.loadInfo(invoiceHeader);
		
		return invoiceHeader;
	}

	public SeasonType retrieveSeasonType(String seasonTypeCode) throws RestPreconditionFailedException, ServerArchipelException {
		long seasonTypeID = -1; 
		try{
			seasonTypeID = HelperService.getIDByCode("SEASONTYPE", "CODE", "SEASONTYPE_ID", seasonTypeCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PLC028");
		}
		
		return new SeasonType(seasonTypeID);
	}
	
	public ResidualValueScheme retrieveResidualValueScheme(String resiualValueSchemeCode) throws RestPreconditionFailedException, ServerArchipelException {
		long resiualValueSchemeID = -1; 
		try{
			resiualValueSchemeID = HelperService.getIDByCode("RESIDUALVALUESCHEME", "CODE", "RESIDUALVALUESCHEME_ID", resiualValueSchemeCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PLC029");
		}
		
		return new ResidualValueScheme(resiualValueSchemeID);
	}
	
	public DeliveryScheme retrieveDeliveryScheme(String deeDeliverySchemeCode, long custID) 
			throws RestPreconditionFailedException, ServerArchipelException {
		long deliverySchemeID = -1; 
		try{
			deliverySchemeID = HelperService.getIDByCode("DELIVERYSCHEME", "CODE", "DELIVERYSCHEME_ID", deeDeliverySchemeCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PLC030");
		}
		
		// With a positive customer ID, the scheme must also be defined for that customer (PLC031).
		// Otherwise only its global existence is checked.
		if(custID>0 && !pdCustomerDeliveryScheme.isCustomerDeliverySchemeDefined(custID, deliverySchemeID)) {
			throw new RestPreconditionFailedException("PLC031");
		}
		
		return new DeliveryScheme(deliverySchemeID);
	}
	
	public WashingProcess retrieveWashingProcess(String washingProcessCode) 
			throws RestPreconditionFailedException, ServerArchipelException {
		long washingProcessID = -1; 
		try{
			washingProcessID = HelperService.getIDByCode("WASHINGPROCESS", "CODE", "WASHINGPROCESS_ID", washingProcessCode);
		}catch(Exception ex){
			throw new RestPreconditionFailedException("PRD048");
		}
		
		return new WashingProcess(washingProcessID);
	}
	
	public FinishingCode retrieveFinishingCode(String finCode, boolean loadInfo, boolean checkActive) 
			throws RestPreconditionFailedException, ServerArchipelException {
		long finishingCodeID = -1; 
		try {
			// This table stores the code in a column named FINISHINGCODE, not CODE.
			finishingCodeID = HelperService.getIDByCode("FINISHINGCODE", "FINISHINGCODE", "FINISHINGCODE_ID", finCode);
		} catch(Exception ex) {
			throw new RestPreconditionFailedException("PRD058");
		}

		FinishingCode finishingCode = new FinishingCode(finishingCodeID);
		
		if(loadInfo) {
			pdFinishingCode.loadInfo(finishingCode);
		}
		
		// The active flag is read whether or not loadInfo was set.
		if(checkActive && !finishingCode.isActive()) {
			throw new RestPreconditionFailedException("PRD059");
		}
		
		return finishingCode;
	}
	
	public Supplier retrieveSupplier(long matSupplierNumber) 
			throws RestPreconditionFailedException, ServerArchipelException {
		long supplierID = -1; 
		try{
			supplierID = HelperService.getIDByCode("SUPPLIER", "SUPPLIERNUMBER", "SUPPLIER_ID", matSupplierNumber);
		}catch(Exception erse){
			throw new RestPreconditionFailedException("PRD050");
		}
		
		return new Supplier(supplierID);
	}
	
	public Employee validateEmployee(long employeeNo, long plantID, boolean checkForActive) throws ServerArchipelException, RestPreconditionFailedException {
		// getEmployeeID returns -1 on lookup failure, so a missing employee fails here with
		// EMP001. Employee numbers are scoped by plant.
		long empID = getEmployeeID(employeeNo, plantID);
		if(empID <= 0) {
			throw new RestPreconditionFailedException("EMP001");
		}
		Employee employee = new Employee(empID);
		pdEmployee.loadInfo(employee);
		if(checkForActive) {
			final Date currentDate = Date.valueOf(LocalDate.now());
			// The employee must be inside its active window today. For example, an active date of
			// tomorrow compares above zero and fails, and an inactive date of today compares at
			// zero and also fails with EMP002.
			if(ABSDateUtils.compareSQLDates(employee.getDateInactive(), currentDate) <= 0 ||
					ABSDateUtils.compareSQLDates(employee.getDateActive(), currentDate) > 0) {
				throw new RestPreconditionFailedException("EMP002");
			}
		}
		return employee;
	}
	
	public long getEmployeeID(long employeeNo, long plantID) {
		long id = -1;
		String[] fieldNames = {"EMPLOYEENUMBER", "PLANT_ID"};
		Object[] values = { employeeNo, plantID };

		try {
			// Only ServerArchipelException is turned into -1. Other exceptions propagate to the
			// caller.
			id = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", fieldNames.length, fieldNames, values);
		} catch (ServerArchipelException sae) {
			id = -1;
		}
		return id;
	}
	
	/**
	 * This check passes only when no system user is linked to the employee. Finding one gives
	 * EMP005. A lookup error counts as "none linked" and lets the call succeed.
	 */
	public void validateEmployeeForSystemUser(long empID) throws RestPreconditionFailedException {
		long sysUserID; 
		try {
			sysUserID = HelperService.getIDByCode("SYSTEMUSER", "EMPLOYEE_ID", "SYSTEMUSER_ID", empID);
		} catch (Exception e) {
			sysUserID = -1;
		}
		if(sysUserID > 0) {
			throw new RestPreconditionFailedException("EMP005");
		}
	}

	public Plant validatePlant(String plantCode, boolean loadInfo) throws RestPreconditionFailedException, ServerArchipelException {
		long pID = -1;
		try {
			pID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
		} catch(Exception e) {
			throw new RestPreconditionFailedException("PAS001");
		}
		Plant plant = new Plant(pID);
		// Without loadInfo the plant carries only its resolved ID.
		if(loadInfo) {			
			pdPlant.loadInfo(plant);
		}
		return plant;
	}
	
	public UserGroup validateUserGroup(String userGroupName, boolean checkActive) throws ServerArchipelException, RestPreconditionFailedException {
		// Any failure yields -1 from getUserGroupID and gives SYS003. A found group is always
		// loaded before the active check.
		long id = getUserGroupID(userGroupName);
		if(id <= 0) {
			throw new RestPreconditionFailedException("SYS003");
		}
		UserGroup userGroup = new UserGroup(id);
		pdUserGroup.load(userGroup);
		if(checkActive && !userGroup.isActive()) {
			throw new RestPreconditionFailedException("SYS004");
		}
		
		return userGroup;
	}

	public long getUserGroupID(String userGroupName) {
		long id;
		try {
		// Swallows every exception and reports -1, so callers cannot tell "missing" from a
		// database error.
		id = HelperService.getIDByCode("USERGROUP", "GROUPNAME", "USERGROUP_ID", userGroupName);
		} catch (Exception e) {
			id = -1;
		}
		return id;
	}
	
	public Language validateLanguage(String languageCode) throws ServerArchipelException, RestPreconditionFailedException {
		// Delegates without the plant-language fallback.
		return validateLanguage(languageCode, false);
	}
	
	public Language validateLanguage(String languageCode, boolean plantLanguage) throws ServerArchipelException, RestPreconditionFailedException{
		long id = -1;
		
		//Without a language code, optionally fall back to the language of the current plant
		if(languageCode!=null) {
			try {
				// An empty, non-null code still goes to the lookup and fails with CUS019 if
				// nothing matches.
				id = HelperService.getIDByCode("LANGUAGES", "CODE", "LANGUAGE_ID", languageCode);
	
			} catch (Exception e) {
				throw new RestPreconditionFailedException("CUS019");
			}
		}else if(plantLanguage){
			// Reads the LANGUAGE_ID column of the session's current plant. Exceptions here are not
			// caught and propagate as ServerArchipelException.
			id = HelperService.getIDByCode("PLANT", "PLANT_ID", "LANGUAGE_ID", getSession().getCurrentPlantID());
		}
		
		// With a null code and no plant fallback, the Language is built with ID -1 and still
		// passed to load.
		Language language = new Language(id);
		pdLanguage.load(language);
		
		return language;
	}	
	
	public SysUserProfile validateSystemUser(String userName) throws ServerArchipelException, RestBadRequestException {
		if(ABSStringUtils.isEmpty(userName)) {
			throw new RestBadRequestException("SYS018");
		}
		// Names longer than 20 characters are refused before the lookup. For example, 21
		// characters gives SYS019, while exactly 20 passes.
		if(userName.length() > 20) {
			throw new RestBadRequestException("SYS019");
		}
		SysUserProfile systemUser = null;
		long id = -1;
		try {
		id = HelperService.getIDByCode("SYSTEMUSER", "USERNAME", "SYSTEMUSER_ID", userName);
		} catch (Exception e) {
			id = -1;
		}
		// A user name that is not found is not an error. The caller gets a profile with ID -1 that
		// is not loaded, and can test getID() to tell new users from existing ones.
		systemUser = new SysUserProfile(id);
		
		if(systemUser.getID() > 0) {
			pdSysUserProfile.load(systemUser);
			// The linked employee's plant is loaded too, so callers can read plant details
			// straight from the profile.
			if(systemUser.getEmployee() != null) {
				pdPlant.loadInfo(systemUser.getEmployee().getPlant());
			}
		}
		
		return systemUser;
	}
	
	public EmployeeFunction validateEmployeeFunction(String employeeFunctionCode) 
			throws ServerArchipelException, RestPreconditionFailedException{
		long id = -1;
		try {
			id = HelperService.getIDByCode("EMPLOYEEFUNCTION", "CODE", "EMPLOYEEFUNCTION_ID", employeeFunctionCode);

		} catch (Exception e) {
			throw new RestPreconditionFailedException("SYS008");
		}
		
		EmployeeFunction employeeFunction = new EmployeeFunction(id);
		// Loaded after the lookup; any load error propagates.
		pdEmployeeFunction.loadInfo(employeeFunction);
		 
		return employeeFunction;
	}
	
	public District validateDistrict(String districtCode, boolean loadInfo) throws ServerArchipelException{
		District district = null;
		long districtID = -1;
		try {
			districtID = HelperService.getIDByCode("DISTRICT", "CODE", "DISTRICT_ID", districtCode);

		} catch (Exception e) {
			// A missing district never throws here. The returned object has ID -1.
			districtID = -1;
			
		}
		district = new District(districtID);
		
		// Loading needs both the flag and a found ID, so an unknown code never reaches the loader.
		if(loadInfo && district.getID() > 0) {
			pdDistrict.load(district);
		}
		
		return district;
	}
	
	public DistrictPlant validateDistrictPlant(long districtID, long plantID) throws ServerArchipelException{
		DistrictPlant districtPlant = null;
		String[] fieldNames = {"DISTRICT_ID", "PLANT_ID"};
		Object[] values = { districtID, plantID};
		long dpID = -1;
		try {
			// The column read back is DISTRICT_ID, so on a match dpID equals the given districtID.
			// A lookup failure gives -1, and the object is then returned without a plant or a
			// load.
			dpID = HelperService.getIDByCode("DISTRICTPLANT", "DISTRICT_ID", fieldNames.length, fieldNames, values);

		} catch (Exception e) {
			dpID = -1;
			
		}
		districtPlant = new DistrictPlant(dpID);
		
		if(dpID > -1) {
			// setPlant runs before load, so the object carries the plant ID alongside the district
			// ID when the loader reads it.
			districtPlant.setPlant(new Plant(plantID));
			pdDistrictPlant.load(districtPlant);
		}
		
		return districtPlant;
	}
	
	public Product validateProduct(String productCode, boolean checkActive, boolean checkTOM) 
			throws ServerArchipelException, RestPreconditionFailedException {
		
		long id = getProductID(productCode);
		// getProductID maps every failure to -1, so a missing code fails with PRD032.
		if(id <= 0) {
			throw new RestPreconditionFailedException("PRD032");
		}
		Product product = new Product(id);
		pdProduct.loadInfo(product);
		
		if(checkActive && !product.isActive()){
			throw new RestPreconditionFailedException("PRD084");
		}
		
		// Type of merchandise 5 is rejected when checkTOM is set.
		if(checkTOM && product.getTypeOfMerchandise()==5){
			throw new RestPreconditionFailedException("PRD109");
		}

		return product;
	}

	public long getProductID(String productCode) {
		long prodID;
		try {
			prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
		} catch (Exception erse) {
			prodID = -1;
		}
		return prodID;
	}

	public SizeDefinition validateSizeDefinition(String sizeCode, long productID, boolean loadInfo, boolean sizeEmptyAndMandatory) 
			throws ServerArchipelException, RestWebServicesException{
		long sizeID = getSizeDefinitionID(sizeCode);
		
		// The error type depends on sizeEmptyAndMandatory. For an unknown size, a set flag gives
		// bad request PRD131, and an unset flag gives precondition PRD024.
		if(sizeID<=0) {
			if(sizeEmptyAndMandatory) {
				throw new RestBadRequestException("PRD131");
			}
			throw new RestPreconditionFailedException("PRD024");
		}else if(!pdProductSize.existsProductSize(productID, sizeID)) {
			if(sizeEmptyAndMandatory) {
				throw new RestBadRequestException("PRD131");
			}
			throw new RestPreconditionFailedException("PRD110");
		}
		
		SizeDefinition size = new SizeDefinition(sizeID);
		if(loadInfo) {
			pdSizeDefinition.loadInfo(size);
		}
		
		return size;
	}
	
	public Date validateDate(Long date) throws RestBadRequestException {
		Date finalDate = null;
		// Null and values of zero or below are refused with the same ABS004 as a failed
		// conversion. Zero is never accepted as a date.
		if (date != null && date > 0) {
			try {
				finalDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(date));
			} catch (Exception e) {
				throw new RestBadRequestException("ABS004");
			}
		} else {
			throw new RestBadRequestException("ABS004");
		}

		return finalDate;
	}
	
	public Time validateTime(Long time) throws RestBadRequestException {
		Time finalTime = null;
		// Unlike the date and timestamp checks, zero is accepted here. Only null and negative
		// values are refused before conversion.
		if (time != null && time >= 0) {
			try {
				finalTime = ABSDateUtils.fromLongToTime(time);
			} catch (Exception e) {
				throw new RestBadRequestException("ABS004");
			}
		} else {
			throw new RestBadRequestException("ABS004");
		}

		return finalTime;
	}
	
	public Timestamp validateTimestamp(Long date) throws RestBadRequestException {
		Timestamp finalDate = null;
		// Same rule as validateDate: only positive values are converted.
		if (date != null && date > 0) {
			try {
				finalDate = ABSDateUtils.fromLongToTimestamp(date);
			} catch (Exception e) {
				throw new RestBadRequestException("ABS004");
			}
		} else {
			throw new RestBadRequestException("ABS004");
		}

		return finalDate;
	}
	
	public String truncateIfTooLong(String value, int length){
		// value must not be null, because length() is called on it, and length must not be
		// negative. For example, "ABCDEF" with length 4 becomes "ABCD", and a string of exactly
		// length characters is returned unchanged.
		if(value.length()>length){
			value = value.substring(0, length);
		}
		
		return value;
	}
	
	public long getSizeDefinitionID(String sizeCode) {
		long sizeID;
		try {
			sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
		} catch (ServerArchipelException erse) {
			sizeID = -1;
		}
		return sizeID;
	}
	
	public long getPackingNoteID(long noteNumber) {
		long packingnoteID = -1;
		try {
			packingnoteID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNumber);
		} catch (ServerArchipelException erse) {
			packingnoteID = -1;
		}
		return packingnoteID;
	}
	
	public PackingNote validatePackingNote(long noteNumber) throws RestWebServicesException, ServerArchipelException {
		// Starts at -1. The ID is replaced only when the lookup succeeds, and a failed lookup or
		// load gives PNT014 before the object is returned.
		PackingNote packingNote = new PackingNote(-1);
		
		try{
			long packingNoteID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNumber);
			packingNote.setID(packingNoteID);
			pdPackingNote.load(packingNote);
		}catch(ServerArchipelException erse){
			throw new RestPreconditionFailedException("PNT014");
		}
		
		return packingNote;
	}
	
	public FinishingMethod validateFinishingMethod(String finishingMethodCode, long productID, boolean checkForStar)
			throws RestWebServicesException, ServerArchipelException {
		long fmID = -1;
		try{
			fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", finishingMethodCode);
		}catch(ServerArchipelException erse){
			throw new RestPreconditionFailedException("PRD029");
		}
	
		// Only a positive product ID triggers the product link check. With zero or below, any
		// existing finishing method passes.
		boolean finishingMethodNotDefined = productID>0 && !pdProductFinishingMethod.existsFinMethodSize(productID, fmID);
		// The same missing link gives a different error type by flag. With checkForStar set it is
		// bad request PRD116; otherwise it is precondition PRD113.
		if(finishingMethodNotDefined && checkForStar) {
			throw new RestBadRequestException("PRD116");
		}else if(finishingMethodNotDefined) {
			throw new RestPreconditionFailedException("PRD113");
		}
		
		return new FinishingMethod(fmID);
	}
	
	public Customer validateCustomer(long customerNumber, boolean shouldBeActive, boolean isCalledFromPrlpc, Date dateActiveToCheckFor) 
			throws ServerArchipelException, RestPreconditionFailedException{
		long customerID = -1;
		
		try{
			customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber);
		}catch(ServerArchipelException erse){
			throw new RestPreconditionFailedException("CUS001");
		}
		
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		
		if(shouldBeActive) {
			final Date currentDate = Date.valueOf(LocalDate.now());
			// With no explicit check date, the non-Prlpc path uses today. The Prlpc path uses
			// getMaxDateAcceptNull of today and the customer's active date.
			if(dateActiveToCheckFor==null) {
				if(isCalledFromPrlpc) {
					dateActiveToCheckFor = ABSDateUtils.getMaxDateAcceptNull(currentDate, customer.getDateActive());
				}else {
					dateActiveToCheckFor = currentDate;
				}
			}
			// The customer must be active on the check date. For example, with the check date
			// today, an active date of tomorrow compares above zero and fails. An inactive date of
			// today compares at zero and passes, unlike validateCustomer(long, boolean, boolean,
			// String, boolean).
			if(ABSDateUtils.compareSQLDates(customer.getDateActive(), dateActiveToCheckFor)>0 
					|| ABSDateUtils.compareSQLDates(customer.getDateInactive(), dateActiveToCheckFor)<0){
				throw new RestPreconditionFailedException("CUS002");
			}
		}
		
		return customer;
	}
	
	public String validateEmailAddress(String email) throws RestPreconditionFailedException {
		// Format only, decided by ABSStringUtils.isValidEmail. The address is returned unchanged
		// on success.
		if(!ABSStringUtils.isValidEmail(email)) {
			throw new RestPreconditionFailedException("CTC014");
		}
		return email;
	}
	
	public String validatePhoneNumber(String number, long countryID) throws ServerArchipelException, RestPreconditionFailedException {
		boolean hasPhoneFaxValidation = systemSettingsAndModulesMgr.hasModule(ABSModules.PHONEFAXVALIDATION);
		int usePhoneFaxMask = 0;
		boolean useNationalPrefix = false;
		Session session = ServerSessionMgr.getCurrentSession();
		try{
			// A failure to read this setting is only logged, and the mask stays 0. That skips the
			// validation below.
			usePhoneFaxMask = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEPHONEFAXMASK");
		} catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		try{
			// A failure here is also only logged, leaving the national prefix off.
			useNationalPrefix = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USENATIONALPREFIX");
		} catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		
		// The number is validated only when the phone/fax module is present and the mask setting
		// is 1 or 2. With any other mask value, any number is returned unchanged.
		if(hasPhoneFaxValidation && (usePhoneFaxMask==1 || usePhoneFaxMask==2)){
			boolean useNationalMask = false;
			
			// The national mask applies only when the number's country is the current plant's
			// country. For example, a plant country number with useNationalPrefix off uses the
			// national mask, while another country always uses the international one.
			if(countryID == session.getCurrentBusinessUnit().getPlant().getCountry().getID()){
				useNationalMask = true;
				if(useNationalPrefix){
					//With a national prefix the international mask is always used
					useNationalMask = false;
				}
			}
			List<PhoneFaxDefinition> pfdList = pdPhoneFaxDefinition.getDefaultPhoneFaxDefinition(countryID);
			// An empty string is refused outright. Otherwise a result of 2 from
			// checkIfValidPhoneFax against the country's default definitions gives CTC015, and
			// other results pass.
			if("".equals(number) || PhoneFaxDefinition.checkIfValidPhoneFax(pfdList,
													useNationalMask, number, false) == 2){
				throw new RestPreconditionFailedException("CTC015");
			}
		}
		
		return number;
	}
	
	public Dialogs validateDialog(String dialogCode) 
			throws ServerArchipelException, RestPreconditionFailedException{
		Dialogs dialog = pdDialogs.getDialogForCode(dialogCode);	

		// An unknown code gives FLX001. A dialog that exists but does not allow flex fields gives
		// FLX007.
		if (dialog == null ) {
			throw new RestPreconditionFailedException("FLX001");
		}
		if(!dialog.isFlexFields()){
			throw new RestPreconditionFailedException("FLX007");
		}
		
		return dialog;
	}

	protected CharacteristicsTemplate validateCharacteristicTemplate(String characteristicTemplateCode, long dialogID) 
			throws ServerArchipelException{
		// No error is raised here. The caller gets whatever the loader returns for this code and
		// dialog, including null.
		CharacteristicsTemplate characteristicsTemplate = 
				pdCharacteristicsTemplate.getCharacteristicsTemplateForCodeAndDialog(characteristicTemplateCode, dialogID);
		
		return characteristicsTemplate;
	}
	
	protected Characteristic validateCharacteristicOfDialog(String characteristicCode, Dialogs dialog) throws ServerArchipelException {

		Characteristic characteristic = null;
		
		long characteristicID = -1;
		try {
			characteristicID = HelperService.getIDByCode("CHARACTERISTIC", "CHARACTERISTIC_ID", 
						"CODE", characteristicCode, 
						"DIALOG_ID", dialog.getID());
		} catch (ExhaustedResultSetException e) {
			characteristicID = -1;
		}
		
		if (characteristicID > 0) {
			characteristic = new Characteristic(characteristicID);
			// Both the base info and the details are loaded, so callers receive a fully populated
			// characteristic.
			pdCharacteristic.loadInfo(characteristic);
			pdCharacteristic.loadCharacteristicDetails(characteristic, false);
		}

		return characteristic;
	}

	/**
	 * Returns only the ID, unlike validatePlant(String, boolean), which returns a Plant. Both use
	 * PAS001 on failure.
	 */
	public long validatePlant(String plantCode) throws RestPreconditionFailedException {
		long plantID;
		try {
			plantID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
		} catch (Exception e) {
			throw new RestPreconditionFailedException("PAS001");
		}
		return plantID;
	}
	
	public long validateDay(Integer dayNumber) throws RestPreconditionFailedException, RestBadRequestException {
		long dayID;
		try {
			// Maps a day number to the DAY row's ID. Any failure gives CPL005.
			dayID = HelperService.getIDByCode("DAY", "DAYNUMBER", "DAY_ID", dayNumber);
		} catch (Exception e) {
			throw new RestPreconditionFailedException("CPL005");
		}
		return dayID;
	}
	
	public Route validateRoute(Long routeNumber, long plantID, long dayID) throws RestPreconditionFailedException {
		try {
			long routeID = HelperService.getIDByCode("ROUTE", "ROUTE_ID", 3, 
					new String[] {"ROUTENUMBER", "PLANT_ID", "DRIVINGDAY_ID"}, 
					new Object[] {routeNumber, plantID, dayID});
			// The ACTIVE flag is read with a second query instead of a full load. Anything other
			// than "Y", including null, gives RSC002.
			String active = (String) HelperService.getObjectByCode("ROUTE", "ACTIVE", 1,  
					new String[] {"ROUTE_ID"}, new Object[] {routeID});
			if(!"Y".equals(active)) {
				throw new RestPreconditionFailedException("RSC002");
			}
			Route route = new Route(routeID);
			// The returned route is not loaded. It carries only its ID and the driving day used in
			// the lookup.
			route.setDrivingDay(new Day(dayID));
			return route;
		} catch (ServerArchipelException e) {
			throw new RestPreconditionFailedException("RSC001");
		}
	}
	
	public RouteStop validateStop(Long stopNumber, long routeID, long customerID) throws RestPreconditionFailedException {
		RouteStop routeStop = null;
		try {
			long routeStopID;
			// A positive customer ID narrows the stop to that customer; otherwise any stop with
			// this number on the route matches.
			if(customerID > 0) {
				routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", 3,
						new String[] {"ROUTE_ID", "STOPNUMBER", "CUSTOMER_ID"},
						new Object[] {routeID, stopNumber, customerID});
			} else {
				routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", 2,
						new String[] {"ROUTE_ID", "STOPNUMBER"},
						new Object[] {routeID, stopNumber});
			}
			
			routeStop = new RouteStop(routeStopID);
			pdRouteStop.load(routeStop);
			// The stop must be active between its active and inactive dates, as decided by
			// ABSDateUtils.isActive. Otherwise it fails with RSC004.
			if(!ABSDateUtils.isActive(routeStop.getActiveDate(), routeStop.getInactiveDate())) {
				throw new RestPreconditionFailedException("RSC004");
			}
		} catch (ServerArchipelException e) {
			throw new RestPreconditionFailedException("RSC003");
		}
		return routeStop;
	}

	public long retrieveSeasonTypeID(String seasonCode, boolean isAddMode, long plpcId) 
			throws ServerArchipelException, RestPreconditionFailedException {
		// Outside add mode an empty code means "no change": the method returns -1 without touching
		// the database.
		if(!isAddMode && (seasonCode == null || seasonCode.isEmpty())) {
			return -1;
		}
		// Reads the season type already stored on the product-list row; the code itself is never
		// resolved. Any error from this query propagates.
		long seasonTypeID = HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", 
				"PRODUCTLISTPERCUSTOMER_ID", "SEASONTYPE_ID", plpcId);

		// The code and the stored value must agree. For example, an empty code with stored ID 7
		// gives CPL058, a non-empty code with stored 0 gives CPL021, and a code with stored 7
		// returns 7.
		if((seasonCode == null || seasonCode.isEmpty()) && seasonTypeID > 0) {
			throw new RestPreconditionFailedException("CPL058");
		} else if((seasonCode != null && !seasonCode.isEmpty()) && seasonTypeID == 0) {
			throw new RestPreconditionFailedException("CPL021");
		}
		
		return seasonTypeID;
	}
	
	public long validateTransportArticle(String transportCode) throws RestPreconditionFailedException {
		
		try {
			// Returns the ID straight from the lookup; the cause of any failure is logged before
			// PNT001 is raised.
			return HelperService.getIDByCode("TRANSPORTARTICLE", "CODE", "TRANSPORTARTICLE_ID", transportCode);
		} catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            throw new RestPreconditionFailedException("PNT001");
        }
	}
	
	public ContractsPerCustomer validateContractsPerCustomer(Customer cust, String contractCode, Date dateActive, boolean shouldExist)
			throws ServerArchipelException, RestPreconditionFailedException {
		long cpcID = -1;
		try {
			cpcID = HelperService.getIDByCode("CONTRACTSPERCUSTOMER", "CONTRACTSPERCUSTOMER_ID", 2,
					new String[] { "CUSTOMER_ID", "CODE" }, new Object[] { cust.getID(), contractCode });
		} catch (ExhaustedResultSetException erse) {
			cpcID = -1;
		}
		ContractsPerCustomer contractsPerCustomer = new ContractsPerCustomer(cpcID);

		// shouldExist picks which state is an error. For example, when creating (shouldExist
		// false) an existing code gives ABS001, and when updating (shouldExist true) a missing
		// code gives ABS002.
		if (cpcID <= 0) {
			if (shouldExist) {
				throw new RestPreconditionFailedException("ABS002");
			}
		} else {
			if (!shouldExist) {
				throw new RestPreconditionFailedException("ABS001");
			}
			// Only a found and expected contract is loaded. In the create case the caller gets an
			// object with ID -1.
			pdContractsPerCustomer.loadInfo(contractsPerCustomer);
		}

		return contractsPerCustomer;
	}

}
