/*
 * Handles web-service requests that add, update or retrieve a customer's departments, distribution
 * points and delivery points, with one public entry point per entity. Each entry point calls
 * initialize to read plant settings and module flags into fields, rejects delete and unknown
 * transaction types, and may return a reissued answer. It then walks the request's items,
 * resolving the customer and parent records by number or code, checking and copying request fields
 * onto domain objects, and storing, creating or collecting them. All items share one transaction,
 * committed only after every item and the XML conversion succeed; any failure rolls everything
 * back and becomes an error code in the logged response.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.webservice.process.ProcessDeliveryPoint;
import obvatia.bl.webservice.process.ProcessDepartment;
import obvatia.bl.webservice.process.ProcessDistributionPoint;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.AddressType;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.BusinessHoursType;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.DeliveryPointRequest;
import obvatia.webservice.generated.xmlbindings.deliverypointrequest.DeliveryPointType;
import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentRequest;
import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentType;
import obvatia.webservice.generated.xmlbindings.distributionpointrequest.DistributionPointRequest;
import obvatia.webservice.generated.xmlbindings.distributionpointrequest.DistributionPointType;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Web service processing for departments, distribution points and delivery points.
 * 
 */
@Service
@Scope("prototype")
public class InterfaceBOSDepartmentDeliveryDistribution extends InterfaceBOSGenericWebSrv
{
	/**
	 * Weekday numbers from 1 for Monday to 7 for Sunday. The delivery-day loop in
	 * processDepartment numbers days the same way: array index 0 is Monday and is passed on as i +
	 * 1 = 1.
	 */
	public final static int MONDAY = 1;
	public final static int TUESDAY = 2;
	public final static int WEDNESDAY = 3;
	public final static int THURSDAY = 4;
	public final static int FRIDAY = 5;
	public final static int SATURDAY = 6;
	public final static int SUNDAY = 7;
	/**
	 * Plant of the session's current business unit, set by initialize. Used for the plant-level
	 * settings and by addStandardDelivery to find the default plant department.
	 */
	Plant plant = null;
	/**
	 * When true, processDepartment skips the whole standard-pack-amount block, so neither the
	 * department nor the customer's bundle flag is changed from the request.
	 */
	boolean useBundleFixed = false; // system setting USEBUNDLES
	/**
	 * Set by initialize from the plant's modules; only when true is a plant department code in a
	 * department request resolved and applied.
	 */
	boolean hasBatchJob = false;

	/**
	 * Either flag being true enables the proof-of-visit barcode checks and the driver instruction
	 * copy for distribution points.
	 */
	boolean hasRouteAssistantEu = false;
	boolean hasRouteAssistant = false;

	/**
	 * Stays -1 if the EXTENDEDREMARK setting cannot be read. Only the value 0 makes
	 * processDistributionPoint reject remarks longer than 80 characters; any other value, -1
	 * included, accepts them at any length.
	 */
	int extendedRemark = -1;
	
	/**
	 * Date of construction, without a time part. Because the bean has prototype scope, Spring
	 * builds a new instance each time one is requested, so this is the day that instance was made.
	 * It is compared with each customer's inactive date.
	 */
	Date curentDate = null;

	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
	/**
	 * Runs the superclass setup and then fixes curentDate. Everything plant-dependent is left to
	 * initialize, because the session's business unit is only read there.
	 */
	public InterfaceBOSDepartmentDeliveryDistribution() throws ServerArchipelException
	{
		super();

		curentDate = Date.valueOf(LocalDate.now());

	}
	
	
	/**
	 * Must run before any item is processed, and each of the three entry points calls it first. It
	 * reloads the current business unit and plant, then refreshes the four flags and
	 * extendedRemark. A failure to read USEBUNDLES falls back to false, and a failure to read
	 * EXTENDEDREMARK falls back to -1. Each failure is only logged, and not even that when
	 * levelLog is 2.
	 */
	public void initialize() throws ServerArchipelException
	{
		pdBusinessUnit.load(session.getCurrentBusinessUnit());
		plant = session.getCurrentBusinessUnit().getPlant();

		// The bundle setting is fixed when the system setting USEBUNDLES is not used as default.

		try
		{
			// Example: if the plant still uses the default USEBUNDLES value, this yields false,
			// and department requests may then change bundle use per department and customer.
			useBundleFixed = !systemSettingsAndModulesMgr.isSettingUsedAsDefault(plant, "USEBUNDLES");
		}
		catch (Exception e)
		{
			useBundleFixed = false;
			if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		// Batch job and the EU route assistant are checked for this plant's code. The other route
		// assistant modules are checked with no plant argument, so either of those two modules is
		// enough.
		hasBatchJob = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.BATCHJOB);
		hasRouteAssistantEu = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.ROUTEASSISTANTEU);
		
		hasRouteAssistant = systemSettingsAndModulesMgr.hasOneOfModules(ABSModules.ROUTEASSISTANT, ABSModules.ROUTEASSISTANTANDROID);
		
		try
		{
			extendedRemark = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EXTENDEDREMARK");
		}
		catch (Exception e)
		{
			extendedRemark = -1;
			if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	/**
	 * Applies the request's send-delivery-note-by-email flag to the department. It returns "" when
	 * the flag was applied or nothing had to be done, and "CUS086" when email is requested but the
	 * contact person has no email address. Without a contact person the department is left
	 * unchanged and "" is returned. Turning the flag off never needs an address.
	 */
	private String setSendDelNoteToEmail(Department dep, DepartmentType depType) throws ServerArchipelException
	{
		String codeError = "";
		if (dep.getContactPerson() != null)
		{
			ContactPerson contactPers = dep.getContactPerson();
			// In processDepartment the contact person may be a bare ID-only object built from the
			// request, so it is loaded first to make getEMail reflect the stored record.
			pdContactPerson.load(contactPers);
			if (depType.isSendDelNoteToEmail())
			{
				if (contactPers.getEMail() != null) dep.setDelNoteToEmail(depType.isSendDelNoteToEmail());
				else codeError = "CUS086";
			}
			else dep.setDelNoteToEmail(depType.isSendDelNoteToEmail());
		}
		return codeError;
	}

	/**
	 * Manage Departments. This interface can be used to add, update or retrieve departments. When retrieving without a
	 * department number, all departments of the customer are returned.
	 * 
	 * @param departmentWB the department request
	 * @param header the service header
	 * @return the XML response
	 * @throws ServerArchipelException
	 */

	@AbsTransactional(doCommit = true)
	public String processDepartment(DepartmentRequest departmentWB, ABSServiceHeader header) throws ServerArchipelException
	{
		// returnCode, codeError and codeAdittion end up in setWebServiceLogAndMessageResponse in
		// the finally block. codeError is also reused inside the loop for the email check result.
		// departmentID is declared once for the whole request and is not reset between items.
		String returnCode = "";
		String codeError = "";
		ArrayList responseArray = new ArrayList();
		String codeAdittion = "";
		String response = "";
		Customer cust = null;
		Department dep = null;
		CostCenter costCenter = null;
		long departmentID = -1;

		try
		{
			// Settings are read before the mode checks, so initialize runs even for requests that
			// are then rejected.
			initialize();
			returnCode = "OK";

			// Delete is always refused. Any other type that is not add, update or retrieve is
			// refused with the same code ABS006 and a text naming the type.
			if (isDeleteMode(header)) throw new ABSWebServiceException("ABS006", "",
					"Delete/Remove transaction is not allowed : deleting a department can be done from the application but requires a lot of checks !");
			if (!isAddMode(header, departmentID) && !isUpdateMode(header, departmentID) && !isRetrieveMode(header, departmentID))
				throw new ABSWebServiceException("ABS006", "", "Transaction " + header.getTransactionType() + " not allowed!");
			/**
			 * Re-Issue of an already processed transaction.
			 */
			if (!isRetrieveMode(header, departmentID))
			{
				// A non-null result means this transaction was already handled, and that string is
				// returned at once without touching any item. The return value is fixed before the
				// finally block runs, so finally still logs but cannot replace the reissued
				// answer.
				String reissue = reIssue(header);
				if (reissue != null) return reissue;
			}
			List departments = departmentWB.getDepartment();
			Iterator departmentsIt = departments.iterator();
			while (departmentsIt.hasNext())
			{
				// Items are processed in request order. A thrown ABSWebServiceException in any
				// item leaves the loop and rolls back the changes of all earlier items too.
				DepartmentType depType = (DepartmentType) departmentsIt.next();
				
				// Flags are reset for every item. The noTag flags record which optional elements
				// were absent, so that an update leaves the stored values of those fields as they
				// are, while an add fills in defaults.
				boolean useCustomerBundlesDefault = false;
				boolean noTagContactPersonNumber =false;
				boolean useDefaultActive = false;
				costCenter = null;
				cust = new Customer();
				dep = new Department();
				boolean createCostCenter = false;
				boolean noTagSendDelNoteToEmail = false;
				boolean noTagBulkDeliveriesDept = false;
				boolean noTagExcludeFromBulkDelivery =false;

				BusinessUnit defaultBu = null;
				ArrayList deptPerCustomer = new ArrayList();
				
				// The isSet checks tell an absent element apart from one sent as false. This
				// matters because the value getters alone would make both cases look like false.
				if (!depType.isSetActive()) useDefaultActive = true;
				if (!depType.isSetStandardPackAmount()) useCustomerBundlesDefault =true;
				if (!depType.isSetContactPersonNumber()) noTagContactPersonNumber = true;
				if (!depType.isSetSendDelNoteToEmail()) noTagSendDelNoteToEmail = true;
				if (!depType.isSetBulkDeliveriesDept()) noTagBulkDeliveriesDept = true;
				if (!depType.isSetExcludeFromBulkDelivery()) noTagExcludeFromBulkDelivery = true;
				
				try
				{
					// The customer is found by its number. A failed lookup or load becomes CUS001,
					// and a customer whose inactive date lies before curentDate is refused with
					// CUS002.
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(depType.getCustomerNumber()));
					cust.setID(customerID);
					pdCustomer.loadInfo(cust);
					cust.setNumber(depType.getCustomerNumber());
					if (ABSDateUtils.compareSQLDates(cust.getDateInactive(), curentDate) < 0) throw new ABSWebServiceException("CUS002", "", "");
				}
				catch (ServerArchipelException ex)
				{
					if (levelLog != 2)	ExceptionHandlerServer.handleWithLogOnly(ex, "");
					throw new ABSWebServiceException("CUS001", "", "");
				}

				// Add and update need a department number (DEPT001). Only retrieve may leave it
				// out, and then it means "all departments of this customer".
				if (!isRetrieveMode(header, -1L) && !depType.isSetDepartmentNumber())
					throw new ABSWebServiceException("DEPT001", "", "Departement number must be defined, transaction is not retrieve !");

				// Retrieve-all branch: the departments found for the customer's number are added
				// to the response, and continue skips the lookup, the editing and the store for
				// this item. In this branch the mode is retrieve, so a lookup failure always ends
				// in CUS003.
				if (isRetrieveMode(header, -1L) && !depType.isSetDepartmentNumber())
				{	
					try
					{
						SelectionCriteria sc = new SelectionCriteria();
					    sc.addCondition("customernumber", 1, Long.valueOf(cust.getNumber()), 9);
						deptPerCustomer.addAll(pdDepartment.getCollection(sc));
					}
					catch (ServerArchipelException ex)
					{
						if (isUpdateMode(header, -1L) || isRetrieveMode(header, -1L))
						{
							if (levelLog != 2)	ExceptionHandlerServer.handleWithLogOnly(ex, "");
							throw new ABSWebServiceException("CUS003", "", "");
						}
					}
					responseArray.addAll(deptPerCustomer);
					continue;
				}
				
				try
				{
					// The department is looked up by department number and customer ID together,
					// so the same number may exist under other customers.
					departmentID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2, new String[]
					{ "DEPARTMENTNUMBER", "CUSTOMER_ID" }, new Long[]
					{ Long.valueOf(depType.getDepartmentNumber().longValue()), Long.valueOf(cust.getID()) });
					dep.setID(departmentID);
					pdDepartment.load(dep);

					// A department that already exists for this customer cannot be added again,
					// which gives CUS084.
					if (isAddMode(header, departmentID)) throw new ABSWebServiceException("CUS084", "", "Add/Create transaction is not allowed !");
				}
				catch (ServerArchipelException ex)
				{
					// Not found: update and retrieve fail with CUS003. For an add the new
					// Department gets the requested number and processing continues with an object
					// that has no ID yet.
					if (isUpdateMode(header, -1L) || isRetrieveMode(header, -1L))
					{
						if (levelLog != 2)	ExceptionHandlerServer.handleWithLogOnly(ex, "");
						throw new ABSWebServiceException("CUS003", "", "");
					}
					dep.setNumber(depType.getDepartmentNumber().longValue());
				}

				dep.setCustomer(cust);
				
				// Edit branch for add and update. Each field below is set when present in the
				// request; on add a few required fields are enforced and defaults fill the rest.
				if (!isRetrieveMode(header, -1L))
				{
					/** Legacy department code. **/
					if (depType.getLegacyDepartmentCode() != null) dep.setLegacyDepartmentCode(depType.getLegacyDepartmentCode());

					/**
					 * Some fields are required for an insert operation but not for an update operation.
					 */
					/** Description. **/
					if (isAddMode(header, departmentID) && depType.getDescription() == null)
						throw new ABSWebServiceException("ABS007", "", " <Description> !");
					// The description is required on add (ABS007). On update it only replaces the
					// stored one when present.
					if (depType.getDescription() != null) dep.setDescription(depType.getDescription());

					/**
					 * Cost center code, required when adding.
					 **/
					long costCenterID = -1L;
					// The cost center code is only read on add; updates never change the
					// department's cost center here. An existing cost center of this customer with
					// that code is reused. Otherwise a new one is prepared and created later in
					// the store part, before the department itself.
					if (isAddMode(header, departmentID))
					{
						if (depType.getCostCenterCode() == null) throw new ABSWebServiceException("ABS007", "", " <CostCenterCode> !");
						try
						{
							costCenterID = HelperService.getIDByCode("COSTCENTER", "COSTCENTER_ID", 2, new String[]
							{ "CODE", "CUSTOMER_ID" }, new Long[]
							{ Long.valueOf(depType.getCostCenterCode()), Long.valueOf(cust.getID()) });
							costCenter = new CostCenter(costCenterID);
						}
						catch (ServerArchipelException ex)
						{
							costCenter = new CostCenter(-1L); // ID -1L marks a new cost center
							costCenter.setCode(depType.getCostCenterCode());
							// Example: with code 12 and no cost center description, the new cost
							// center takes the department description just copied from the
							// request.
							if (depType.getCostCenterDescription() != null) costCenter
									.setDescription(depType.getCostCenterDescription());
							else costCenter.setDescription(dep.getDescription());
							costCenter.setCustomer(cust);
							createCostCenter = true; // needs to be created!
						}
						dep.setCostCenter(costCenter);

						// Each distribution point already on the new department gets the cost
						// center, number 1, a fixed description and end dates at the maximum date,
						// so its remarks do not expire. It also gets the customer's first delivery
						// point. If that delivery point cannot be found, the whole request fails
						// with ABS005.
						if (isAddMode(header, departmentID))
						{
							/**
							 * When adding a new department the distribution points get distribution point number 1,
							 * the cost center and the first delivery point of the customer.
							 */
							List<DistributionPoint> distributionPointAr = dep.getDistributionPoints();
							if (distributionPointAr != null && !distributionPointAr.isEmpty())
							{
								Iterator<DistributionPoint> it = distributionPointAr.iterator();
								while (it.hasNext())
								{
									DistributionPoint dp = it.next();
									dp.setCostCenter(costCenter);
									dp.setDepartment(dep);

									dp.setDistributionPointNumber(1l);
									dp.setDescription("Default Consumption Point");
									dp.setPackRemarkEndDate(ABSDateUtils.getABSMaxDate());
									dp.setDeliverRemarkEndDate(ABSDateUtils.getABSMaxDate());
									try
									{
										// The first delivery point is looked up per distribution
										// point, by customer ID only.
										DeliveryPoint deliveryPoint = pdDeliveryPoint.getFirstDEliveryPoint(cust.getID());
										dp.setDeliveryPoint(deliveryPoint); // the first delivery point on customer level
										dp.setActive(true);
									}
									catch (ServerArchipelException e)
									{
										ExceptionHandlerServer.handleWithLogOnly(e, "");
										throw new ABSWebServiceException("ABS005", "", "Error on finding delivery points on customer level. There is no deliveryPoint set for costcenter !", e);
									}
								}
							}
						}
					}
					/**
					 * Contact person number
					 **/
					if (!noTagContactPersonNumber) {
						// The contact person is only replaced when the element is present. Its
						// number is resolved within this customer, and an unknown number gives
						// CUS085. The ID-only object set here is loaded later by
						// setSendDelNoteToEmail.
						try
						{
							long contactPersonID = HelperService.getIDByCode("CONTACTPERSON", "CONTACTPERSON_ID", 2, new String[]
							{ "CONTACTPERSONNUMBER", "CUSTOMER_ID" }, new Long[]
							{ depType.getContactPersonNumber(), Long.valueOf(cust.getID()) });
							 dep.setContactPerson(new ContactPerson(contactPersonID));
						}
						catch (ServerArchipelException ex)
						{
							if (levelLog != 2)	ExceptionHandlerServer.handleWithLogOnly(ex, "");
							throw new ABSWebServiceException("CUS085", "", "");
						}
					}
					/**
					 * Occupancy, default 100 when adding
					 **/
					if (depType.getOccupancy() != null)
					{
						// Only values from 1 to 998 pass; for example 0 and 999 are both rejected
						// with ABS005.
						if (depType.getOccupancy().shortValue() <= 0 || depType.getOccupancy().shortValue() >= 999) throw new ABSWebServiceException("ABS005", "", " Occupancy number is not between 0 and 999 !");
						dep.setOccupancy(depType.getOccupancy().shortValue());
					}
					else if (isAddMode(header, departmentID))
					{
						// On add without an occupancy the default is 100; on update without one
						// the stored value stays.
						short defaultOccupancyValue = 100;
						dep.setOccupancy(defaultOccupancyValue);
					}
					/***
					 * Active and inactive:
					 */
					if (isAddMode(header, departmentID))
					{
						// On add an absent Active element means active. On update the active state
						// only changes when the element is sent.
						if (useDefaultActive) dep.setActive(true);
						else dep.setActive(depType.isActive());
					}
					else
					{
						if (!useDefaultActive) dep.setActive(depType.isActive());
					}

					/**
					 * use bundles or batches
					 */
					if (!useBundleFixed)
					{
						// use customer setting

						boolean changeCustomerUsesBundle = false;

						/**
						 * standardPackAmount is ignored when the bundle setting is fixed.
						 */

						
						if (isAddMode(header, departmentID))
						{
							// On add without StandardPackAmount the department copies the
							// customer's bundle use. Example: a customer with usesBundles false
							// gives a department with false, so the customer is left alone.
							if(useCustomerBundlesDefault) {
								dep.setStandardPackAmount(cust.isUsesBundles());
								changeCustomerUsesBundle = dep.isStandardPackAmount();
							    
							}
							else {
								dep.setStandardPackAmount(depType.isStandardPackAmount());
								changeCustomerUsesBundle = dep.isStandardPackAmount();
							}
							
						}
						else
						 {
						    // On update without the element, both the department value and
						    // changeCustomerUsesBundle stay as they are, so the customer check
						    // below does nothing.
						    if (!useCustomerBundlesDefault) {
						    dep.setStandardPackAmount(depType.isStandardPackAmount());
						    changeCustomerUsesBundle = dep.isStandardPackAmount();
						    }
						}

						// The customer is switched to bundles only if this department uses them,
						// the customer does not yet, and getAllDepartmentLinksForCustomer returns
						// an empty list. The new value reaches the database through
						// updateUsesBundles in the store part.
						if (changeCustomerUsesBundle && !cust.isUsesBundles())
						{
							ArrayList departmensOnCustomer = pdDepartment.getAllDepartmentLinksForCustomer(cust.getID());
							if (departmensOnCustomer.isEmpty()) cust.setUsesBundles(true);
						}

					}

					/** The send delivery note by email can only be set when the email address is not empty */
					if (isAddMode(header, departmentID))
		            {
		               // On add the email flag is always applied; on update only when the element
		               // was sent. A non-empty code from the helper is thrown as the error code.
		               codeError = setSendDelNoteToEmail(dep, depType);
		            }
		            else // is update mode
		            {
		            if (!noTagSendDelNoteToEmail)
			              {
			                 codeError = setSendDelNoteToEmail(dep, depType);
			              }
		            }
				    
		            if (!"".equals(codeError)) throw new ABSWebServiceException(codeError, "", "");
		              

					/** Sort address. */
					if (depType.getSortAddress() != null) dep.setSortAddress(depType.getSortAddress());

					/** Bulk deliveries */
					if (depType.isSetBulkDeliveriesDept())
					{
						// CUS087: a department may not be marked for bulk delivery when the
						// customer has bulk delivery off and allocation method 0.
						if (!cust.isBulkDelivery() && cust.getAllocationMethod() == 0 && depType.isBulkDeliveriesDept())
							throw new ABSWebServiceException("CUS087", "", "");

						// The customer's current bulk department ID drives the next two checks,
						// and a result of -1L does not block either one.
						long depBulkID = pdDepartment.getBulkDepartmentOfCustomer(cust.getID());
						
						// A customer can have only one bulk department: marking this one while
						// another holds the role gives CUS088.
						if (depType.isBulkDeliveriesDept() && depBulkID != departmentID && depBulkID != -1L)
							throw new ABSWebServiceException("CUS088", "", "");
						// The current bulk department cannot give up the role while bulk packing
						// notes exist for it and the customer (CUS089).
						if (depBulkID == departmentID && !depType.isBulkDeliveriesDept()
								&& pdPackingNote.existsBulkPackingNotes(cust.getID(), departmentID))
							throw new ABSWebServiceException("CUS089", "", "");
						if (isAddMode(header, departmentID))
							dep.setBulkDeliveries(depType.isBulkDeliveriesDept());
						else if(!noTagBulkDeliveriesDept)
							dep.setBulkDeliveries(depType.isBulkDeliveriesDept());
						
					}
					/** Exclude From Bulk Delivery */
					if (depType.isSetExcludeFromBulkDelivery())
					{
						// Excluding the department from bulk delivery is refused (CUS090) when the
						// customer has no bulk delivery or the department is itself the bulk
						// department. The department value checked is the one just set from the
						// request, or the stored one.
						if ((!cust.isBulkDelivery() || dep.isBulkDeliveries()) && depType.isExcludeFromBulkDelivery())
							throw new ABSWebServiceException("CUS090", "", "");
						
						if(isAddMode(header, departmentID))
				            dep.setExcludeFromBulkDelivery(depType.isExcludeFromBulkDelivery());
						else if(!noTagExcludeFromBulkDelivery)
							dep.setExcludeFromBulkDelivery(depType.isExcludeFromBulkDelivery());
					} 
					/** plant department. */
					if (hasBatchJob && depType.getPlantDepartmentCode() != null)
					{
						// The plant department code is resolved within the plant of the customer's
						// default business unit, not the session plant. An unknown code gives
						// CUS091.
						defaultBu = cust.getDefaultBU();
						pdBusinessUnit.load(defaultBu);
						try
						{
							long plantDepID = HelperService.getIDByCode("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", 2,
									new String[] { "CODE", "PLANT_ID" }, new String[]
							{ new String(depType.getPlantDepartmentCode()), String.valueOf(defaultBu.getPlant().getID()) });
							dep.setPlantDepartment(new PlantDepartment(plantDepID));
						}
						catch (ServerArchipelException ex)
						{
							if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(ex, "");
							throw new ABSWebServiceException("CUS091", "", "");
						}
					}

					/** delivery days */
					ArrayList deliveryDays = new ArrayList(7);
					ArrayList deliveryDaysFromCustomer = new ArrayList();

					// Per weekday, from Monday at index 0: isSetDeliveryWS says whether the
					// element was sent, and deliveryWS is true only when it was sent as true.
					// Example: Monday absent gives false, false; Monday sent as false gives true,
					// false, which removes Monday from the stored days.
					boolean[] isSetDeliveryWS	= {depType.isSetDeliveryMonday(),depType.isSetDeliveryTuesday(),
							depType.isSetDeliveryWednesday(),depType.isSetDeliveryThursday(),depType.isSetDeliveryFriday(),
							depType.isSetDeliverySaturday(),depType.isSetDeliverySunday()};
					
					boolean[] deliveryWS = {depType.isSetDeliveryMonday()&&depType.isDeliveryMonday(),depType.isSetDeliveryTuesday()&&depType.isDeliveryTuesday(),
							depType.isSetDeliveryWednesday()&&depType.isDeliveryWednesday(),depType.isSetDeliveryThursday()&&depType.isDeliveryThursday(),
							depType.isSetDeliveryFriday()&&depType.isDeliveryFriday(),depType.isSetDeliverySaturday()&&depType.isDeliverySaturday(),
							depType.isSetDeliverySunday()&&depType.isDeliverySunday()};

					// in update mode the delivery days already set on the department are kept unless explicitly unset.
					ArrayList deliveryDaysBeforeUpdate = dep.getAllDeliveryDays(); // the delivery days at the level
																					// of department
					for (int i = 0; i < 7; i++)
					{
						// isDeliveryDay returns the ID of the customer's day record for that
						// weekday, or -1 when the customer has none. Requesting a weekday the
						// customer does not deliver on fails with CUS092 and the day's name.
						long dayID = pdCustomer.isDeliveryDay(cust.getID(), i + 1);
						if (dayID != -1) deliveryDaysFromCustomer.add(new Day(dayID));
						if (deliveryWS[i] == true && dayID == -1)
							throw new ABSWebServiceException("CUS092", "",
									" " + ABSDateUtils.getDayOfTheWeek(i + 1));
						if (deliveryWS[i]) deliveryDays.add(new Day(dayID));
						else if (isSetDeliveryWS[i]) {
							deliveryDaysBeforeUpdate.remove(new Day(dayID));
							}
					}

					// On add, the requested days are used, or all of the customer's days when none
					// were requested. Example: a customer on Mon, Wed and Fri with no day elements
					// gives Mon, Wed and Fri; a request with only Wednesday true gives just
					// Wednesday.
					if (isAddMode(header, departmentID)) dep
							.setAllDeliveryDays((deliveryDays.isEmpty()) ? deliveryDaysFromCustomer : deliveryDays);
					else
					{
						// On update the requested days are merged with the stored ones that were
						// not explicitly switched off, dropping duplicates. Example: stored Mon
						// and Wed, request Wed false and Fri true gives Fri plus Mon.
						if (deliveryDaysBeforeUpdate != null && !deliveryDaysBeforeUpdate.isEmpty())
						{
							Iterator it = deliveryDaysBeforeUpdate.iterator();
							while (it.hasNext())
							{
								Day day = (Day) it.next();
								if (deliveryDays.contains(day)) it.remove();
							}
							deliveryDays.addAll(deliveryDaysBeforeUpdate);
						}
						dep.setAllDeliveryDays(deliveryDays);
					}
				}
				else // if mode retrieve : Check code
				{
					try
					{
						// A single retrieved department gets its cost center loaded so the
						// response can show the code. If that load fails, the code becomes a
						// single blank instead of failing the request.
						pdCostCenter.load(dep.getCostCenter());				
					}
					catch (ServerArchipelException e)
					{
						dep.getCostCenter().setCode(" ");
					}

				}

				/**
				 * Store part
				 */
				try
				{

					// A cost center prepared as new is created before the department is stored or
					// created.
					if (createCostCenter)
					{
						pdCostCenter.create(costCenter); // here we call the create method of the package.
						// create the costcenter at customer level.
					}

					// This runs for every single-department item in every mode and writes back the
					// customer's bundle flag, either as loaded or as switched above.
					pdCustomer.updateUsesBundles(cust.getID(), cust.isUsesBundles());

					// On update each distribution point of the loaded department is reloaded and
					// marked with db flag 'U' before the store. The second argument true asks the
					// store to include the distribution points.
					if (isUpdateMode(header, departmentID))
					{
						List distributionPoints = dep.getDistributionPoints();
						if (distributionPoints != null && !distributionPoints.isEmpty())
						{
							Iterator it = distributionPoints.iterator();
							while (it.hasNext())
							{
								DistributionPoint distPoint = (DistributionPoint) it.next();							
								pdDistributionPoint.load(distPoint);
								distPoint.setDbFlag('U');

							}
						}
						pdDepartment.store(dep, true); // performDistributionPointStore = true
					}

					if (isAddMode(header, departmentID))
					{
						// create returns the new department's ID, which replaces -1 for the
						// response. Every distribution point on the department then gets a default
						// standard delivery.
						departmentID = pdDepartment.create(dep);
						if (dep.getDistributionPoints() != null)
						{
							Iterator it = dep.getDistributionPoints().iterator();
							while (it.hasNext())
							{
								DistributionPoint dip = (DistributionPoint) it.next();
								addStandardDelivery(dip, cust);
							}
						}
					}						

				}
				catch (ServerArchipelException e)
				{
					// Any store or create failure is reported to the caller only as the generic
					// code "Error" with a storing message; the cause is only logged.
					if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(e, "");
					throw new ABSWebServiceException("Error", "", " Error while storing.");
				}
				// should return the number for add mode and the entire object for retrieve mode.
				if (isRetrieveMode(header, departmentID)) responseArray.add(dep);
				else responseArray.add(Long.valueOf(departmentID));

			} // End while loop

			// The response is built once for all items, and the commit follows only after that
			// conversion succeeds.
			response = ProcessDepartment.convertToXML(responseArray, isRetrieveMode(header, departmentID));

			Transaction.commit();
		}
		catch (ABSWebServiceException webEx)
		{
			// A business error rolls back all items of the request and reports the exception's
			// code and additional message. returnCode becomes "ERROR".
			Transaction.rollback();
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch (Exception ex)
		{
			// Any other exception is reported as "Error" / " Error in processing" and logged with
			// its message.
			Transaction.rollback();
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
			
		}
		finally
		{
			// On a failed request the response is still "", so when web-service logging is on an
			// empty XML answer is built for the log. That empty document is also what the caller
			// receives, while with logging off the caller receives "".
			if (createWebServiceLog && (response == null || "".equals(response))) try
			{
				response = ProcessDepartment.convertToXML(null, isRetrieveMode(header, -1L));
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			try
			{
				// The log and message step may fail without affecting the result; the failure is
				// only logged, never rethrown.
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;

	}/**
	//******************************** distributionPointRequest interface **********************************************/

	/**
	 * Manage Department Distribution Points. This interface can be used to add, update or retrieve distribution
	 * points. When retrieving without a distribution point number, all distribution points of the customer and
	 * department are returned.
	 * 
	 * @param distributionWB the distribution point request
	 * @param header the service header
	 * @return the XML response
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String processDistributionPoint(DistributionPointRequest distributionWB, ABSServiceHeader header)
			throws ServerArchipelException
	{

		// distributionPointID is reset for every item, unlike departmentID in processDepartment,
		// so each item's mode checks start from -1.
		String returnCode = "";
		String codeError = "";
		String codeAdittion = "";
		String response = "";
		Customer cust = null;
		Department dep = null;
		DistributionPoint dp = null;
		DeliveryPoint deliveryPoint = null;
		DistributionPointType distType = null;
		CostCenter costCenter = null;
		long distributionPointID = -1;
		ArrayList responseArray = new ArrayList();

		try
		{
			returnCode = "OK";
			initialize();

			if (isDeleteMode(header)) throw new ABSWebServiceException("ABS006", "",
					"Delete/Remove transaction is not allowed : deleting a department can be done from the application but requires a lot of checks !");
			if (!isAddMode(header, distributionPointID) && !isUpdateMode(header, distributionPointID)
					&& !isRetrieveMode(header, distributionPointID))
				throw new ABSWebServiceException("ABS006", "",
						"Transaction " + header.getTransactionType() + " not allowed!");
			/**
			 * Re-Issue of an already processed transaction.
			 */
			if (!isRetrieveMode(header, distributionPointID))
			{
				String reissue = reIssue(header);
				if (reissue != null) return reissue;
			}

			List distributions = distributionWB.getDistributionPoint();
			Iterator distributionsIt = distributions.iterator();

			while (distributionsIt.hasNext())
			{
				// Every item starts with fresh customer, department, distribution point and
				// delivery point objects.
				distType = (DistributionPointType) distributionsIt.next(); // get the distribution type.
				costCenter = null;
				cust = new Customer();
				dep = new Department();
				dp = new DistributionPoint();
				deliveryPoint = new DeliveryPoint();
				boolean createCostCenter = false;
				distributionPointID = -1L;
				boolean useDefaultActive = false;
				boolean useProofOfVisitDefault = false;

				ArrayList distrPerCustomer = new ArrayList();

				if (!distType.isSetActive()) useDefaultActive = true;
				// An absent barcode element lets an add build a default barcode and lets an update
				// keep the stored one.
				if (!distType.isSetProofOfVisitBarcode()) useProofOfVisitDefault = true;
				
				try
				{
					// The customer is resolved and checked as in processDepartment: CUS001 when it
					// is unknown, CUS002 when it became inactive before today.
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
							Long.valueOf(distType.getCustomerNumber()));
					cust.setID(customerID);
					pdCustomer.loadInfo(cust);
					if (ABSDateUtils.compareSQLDates(cust.getDateInactive(), curentDate) < 0) throw new ABSWebServiceException("CUS002", "", "");
				}
				catch (ServerArchipelException ex)
				{
					if (levelLog != 2)	ExceptionHandlerServer.handleWithLogOnly(ex, "");
					throw new ABSWebServiceException("CUS001", "", "");
				}

				try
				{
					// The parent department must exist in every mode (CUS003). Add and update also
					// require it to be active (CUS006), while retrieve accepts an inactive one.
					long departmentID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2,
							new String[] { "DEPARTMENTNUMBER", "CUSTOMER_ID" }, new Long[]
					{ Long.valueOf(distType.getDepartmentNumber().longValue()), Long.valueOf(cust.getID()) });
					dep.setID(departmentID);
					pdDepartment.loadInfo(dep);
					if ((isUpdateMode(header, distributionPointID) || isAddMode(header, distributionPointID)) && !dep.isActive())
						throw new ABSWebServiceException("CUS006", "", " Department should be active !");
				}
				catch (ServerArchipelException ex)
				{
					if (levelLog != 2)	ExceptionHandlerServer.handleWithLogOnly(ex, "");
					throw new ABSWebServiceException("CUS003", "", "");
				}
				dep.setCustomer(cust);

				// A distribution point number is required outside retrieve. The error reuses
				// DEPT001 and the department message.
				if (!isRetrieveMode(header, -1L) && !distType.isSetDistributionPointNumber())
					throw new ABSWebServiceException("DEPT001", "", "Departement number must be defined, transaction is not retrieve !");

				if (isRetrieveMode(header, -1L) && !distType.isSetDistributionPointNumber())
				{
					try
					{
						// Retrieve-all: every distribution point of this customer and department
						// is returned. Each one gets the loaded department, which in turn gets the
						// customer, so the XML converter can reach their numbers.
						distrPerCustomer.addAll(pdDistributionPoint.getAllDistrPontsForCustomerAndDepartment(cust.getID(),dep.getID()));
					}
					catch (ServerArchipelException ex)
					{
						if (isUpdateMode(header, -1L) || isRetrieveMode(header, -1L))
						{
							if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(ex, "");
							throw new ABSWebServiceException("CUS003", "", "");
						}
				    }
					Iterator it = distrPerCustomer.iterator();
					while (it.hasNext())
					{
						DistributionPoint dip = (DistributionPoint) it.next();
						dip.setDepartment(dep);
						dip.getDepartment().setCustomer(cust);
					}
					
					responseArray.addAll(distrPerCustomer);
					continue;
				}
				
				try
				{
					
					// The distribution point number is resolved within the department, so the same
					// number may exist under other departments.
					distributionPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2,
							new String[] { "DISTRIBUTIONPOINTNUMBER", "DEPARTMENT_ID" },
							new Long[] { distType.getDistributionPointNumber(), Long.valueOf(dep.getID()) });
					dp.setID(distributionPointID);
					pdDistributionPoint.loadInfo(dp);
					
					// An existing distribution point cannot be added again (CUS093).
					if (isAddMode(header, distributionPointID))
						throw new ABSWebServiceException("CUS093", "", "Add/Create transaction is not allowded !");
				}
				catch (ServerArchipelException ex)
				{
					// Not found: update and retrieve fail with CUS004. An add keeps the requested
					// number on the new object and continues.
					if (isUpdateMode(header, -1L) || isRetrieveMode(header, -1L))
					{
						if (levelLog != 2)	ExceptionHandlerServer.handleWithLogOnly(ex, "");
						throw new ABSWebServiceException("CUS004", "", codeAdittion);
					}
					dp.setDistributionPointNumber(distType.getDistributionPointNumber());
				}
				dp.setDepartment(dep);

				if (!isRetrieveMode(header, distributionPointID))
				{
					if (distType.getLegacyDistributionPointNumber() != null) dp.setLegacyDistributionPointNumber(distType.getLegacyDistributionPointNumber());
					
					if (isAddMode(header, distributionPointID) && distType.getDescription() == null)
						throw new ABSWebServiceException("ABS007", "", " <Description> !");
					
					if (distType.getDescription() != null) dp.setDescription(distType.getDescription());

					/**
					 * Cost center code, required when adding.
					 **/
					long costCenterID = -1L;
					// On add the cost center code is required (ABS007). An existing cost center of
					// the customer is reused with the requested code. Otherwise a new one with ID
					// -1 is prepared and created in the store part; its description comes from the
					// request or from the distribution point description.
					if (isAddMode(header, distributionPointID))
					{
						if (distType.getCostCenterCode() == null){
								throw new ABSWebServiceException("ABS007", "", " <CostCenterCode> !");	
						}
						try
						{
							costCenterID = HelperService.getIDByCode("COSTCENTER", "COSTCENTER_ID", 2, new String[]
							{ "CODE", "CUSTOMER_ID" }, new Long[]
							{ Long.valueOf(distType.getCostCenterCode()), Long.valueOf(cust.getID()) });
							costCenter = new CostCenter(costCenterID);
							costCenter.setCode(distType.getCostCenterCode());

						}
						catch (ServerArchipelException ex)
						{
							costCenter = new CostCenter(-1L);
							costCenter.setCode(distType.getCostCenterCode());
							
							if (distType.getCostCenterDescription() != null) costCenter.setDescription(distType.getCostCenterDescription());
							else costCenter.setDescription(dp.getDescription());
							
							createCostCenter = true; // needs to be created!
						}
						dp.setCostCenter(costCenter);
						costCenter.setCustomer(cust);
					}

					// A given delivery point code is resolved within the customer and must name an
					// active delivery point (CUS008). This also applies on update, where it moves
					// the distribution point to that delivery point. A failed lookup gives CUS005.
					if (distType.getDeliveryPointCode() != null) try
					{	
						long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2, new String[]
						{ "CODE", "CUSTOMER_ID" }, new String[]
						{ String.valueOf(distType.getDeliveryPointCode()), String.valueOf(cust.getID()) });
						deliveryPoint.setID(deliveryPointID);
						pdDeliveryPoint.loadInfo(deliveryPoint);
						dp.setDeliveryPoint(deliveryPoint);
						if(!deliveryPoint.isActive())
							throw new ABSWebServiceException("CUS008", "", " Delivery Point should be active !");
					}
					catch (ServerArchipelException ex)
					{
						if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(ex, "");
						throw new ABSWebServiceException("CUS005", "", "");
					} // end try
					else
					{
						if (isAddMode(header, distributionPointID))
						{
							try
							{
								// On add without a code, the customer's delivery point with ACTIVE
								// = "Y" is chosen by the lookup. A failed lookup gives CUS005. On
								// update without a code the stored delivery point stays.
								long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2, new String[]
								{ "ACTIVE", "CUSTOMER_ID" }, new String[]
								{ "Y", String.valueOf(cust.getID()) });
								deliveryPoint.setID(deliveryPointID);
								deliveryPoint.setCode(distType.getDeliveryPointCode());
								dp.setDeliveryPoint(deliveryPoint);
							}
							catch (ServerArchipelException ex)
							{
								if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(ex, "");
								throw new ABSWebServiceException("CUS005", "", "");
							} // end try
						} // end if
					} // end else

					if (isAddMode(header, distributionPointID))
					{
						// On add an absent Active element means active. On update the active state
						// only changes when the element is sent.
						if (useDefaultActive) dp.setActive(true);
						else dp.setActive(distType.isActive());
					}
					else
					{
						if (!useDefaultActive) dp.setActive(distType.isActive());
					} // end set active
					 
					// Proof Of Visit Barcode:

					if (hasRouteAssistantEu|| hasRouteAssistant)
					{	
						// With a route assistant module an add must carry the barcode element
						// (ABS007). Without these modules the barcode is neither checked nor set.
						if (isAddMode(header, distributionPointID) && distType.getProofOfVisitBarcode() == null)
							throw new ABSWebServiceException("ABS007", "", " Proof of Visit Barcode");
						
						if (isAddMode(header, distributionPointID))
						{
							if(useProofOfVisitDefault)
								dp.setProofOfVisitBarcode(String.valueOf(cust.getNumber())+dep.getNumber()+dp.getDistributionPointNumber() );
							else
							  dp.setProofOfVisitBarcode(distType.getProofOfVisitBarcode());
							
						}
						else {
							if(!useProofOfVisitDefault)
							dp.setProofOfVisitBarcode(distType.getProofOfVisitBarcode());
						   }
					}
					// Only with extendedRemark 0 is each remark limited to 80 characters: 81
					// characters give CUS094 naming the remark. With any other value remarks are
					// copied without a length check.
					if( extendedRemark == 0) // not extended mode: remarks are limited to 80 characters
					{
						if (distType.getRemarkOnPackingNote() != null)
						{
							if (distType.getRemarkOnPackingNote().length() > 80)
								throw new ABSWebServiceException("CUS094", "", "Remark On Packing note");
							dp.setRemarkOnPackingNote(distType.getRemarkOnPackingNote());
						} // end get remark
						if (distType.getRemarkOnDeliveryNote() != null)
						{
							if (distType.getRemarkOnDeliveryNote().length() > 80)
								throw new ABSWebServiceException("CUS094", "", "Remark On Delivery note");
							dp.setRemarkOnDeliveryNote(distType.getRemarkOnDeliveryNote());
						} // end delivery Note
					}
					else
					{
						if (distType.getRemarkOnPackingNote() != null) dp
								.setRemarkOnPackingNote(distType.getRemarkOnPackingNote());
						if (distType.getRemarkOnDeliveryNote() != null) dp
								.setRemarkOnDeliveryNote(distType.getRemarkOnDeliveryNote());
					}

					// Remark end dates from the request are turned into dates by
					// getDateFromDateTimeStamp. An add without them uses the maximum date; an
					// update without them keeps the stored dates.
					if (distType.getPackRemarkEndDate() != null)
					{
						Date packRemarkEndDate = getDateFromDateTimeStamp(distType.getPackRemarkEndDate());
						dp.setPackRemarkEndDate(packRemarkEndDate);
					}
					else if (isAddMode(header, distributionPointID)) dp.setPackRemarkEndDate(ABSDateUtils.getABSMaxDate());

					if (distType.getDeliverRemarkEndDate() != null)
					{
						Date deliverRemarkEndDate = getDateFromDateTimeStamp(distType.getDeliverRemarkEndDate());
						dp.setDeliverRemarkEndDate(deliverRemarkEndDate);
					}
					else if (isAddMode(header, distributionPointID)) dp.setDeliverRemarkEndDate(ABSDateUtils.getABSMaxDate());

					// Driver instructions are only copied when a route assistant module is present
					// and the element was sent.
					if ((hasRouteAssistantEu || hasRouteAssistant)	&& distType.getDriverInstructions() != null) dp
							.setDriverInstruction(distType.getDriverInstructions());

					/**
					 * Store part
					 */
					try
					{
						// A new cost center is created first, then the point is stored on update
						// or created on add. After a create the new ID goes into the response and
						// the point gets a default standard delivery. Any failure here becomes the
						// generic "Error" code.
						if (createCostCenter)
						{
							pdCostCenter.create(costCenter); // here we call the create method of the package.
						}
						if (isUpdateMode(header, distributionPointID)) pdDistributionPoint.store(dp); // here we call the
																										// store method.

						if (isAddMode(header, distributionPointID))
						{
							distributionPointID = pdDistributionPoint.create(dp);
							addStandardDelivery(dp, cust);
						}
						
					}
					catch (Exception e)
					{
						if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(e, "");
						returnCode = "ERROR";
						throw new ABSWebServiceException("Error", "", " Error while storing.");
					}
				}
				else // retrieve mode: also get the codes of cost center and delivery point
				{
					try
					{
						// For a single retrieved point, the cost center and delivery point codes
						// are filled in for the response. A failed load or lookup gives a single
						// blank code instead of an error.
						pdCostCenter.load(dp.getCostCenter());
					}
					catch (ServerArchipelException e)
					{
						dp.getCostCenter().setCode(" ");
					}
					try
					{
						// The code is looked up by this point's delivery point ID and the customer,
						// and a failed lookup leaves a blank code.
						String deliveryPointCode = (String) HelperService.getObjectByCode("DeliveryPoint",
								"CODE", 2, new String[] { "DELIVERYPOINT_ID", "CUSTOMER_ID" },	new String[] {
										String.valueOf(dp.getDeliveryPoint().getID()), String.valueOf(cust.getID())	});
						dp.getDeliveryPoint().setCode(deliveryPointCode);

					}
					catch (ServerArchipelException e)
					{
						dp.getDeliveryPoint().setCode(" ");
					}
				}
				// should return the number for add mode and the entire object for retrieve mode.
				if (isRetrieveMode(header, distributionPointID)) responseArray.add(dp);
				else responseArray.add(Long.valueOf(distributionPointID));
			} // end while (distributions.hasNext())

			// The response covers all items, and the commit follows only after every item and the
			// conversion succeed.
			response = ProcessDistributionPoint.convertToXML(responseArray, isRetrieveMode(header, distributionPointID));

			Transaction.commit();
		}
		catch (ABSWebServiceException webEx)
		{
			// A business error rolls back every item of the request and reports the exception's
			// code and additional message.
			Transaction.rollback();
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch (Exception ex)
		{
			// Other exceptions are reported as the generic "Error" and logged with their message.
			Transaction.rollback();
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
			
		}
		finally
		{
			// With logging on, a failed request still gets an empty XML body for the log, and the
			// caller receives that same body.
			if (createWebServiceLog && (response == null || "".equals(response))) try
			{
				response = ProcessDistributionPoint.convertToXML(null, isRetrieveMode(header, -1L));
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			try
			{
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

		}
		return response;

	}
	
	/**
	 * Creates the default standard delivery for a distribution point. It uses the default plant
	 * department of the session plant, the default transport article, sequence number 1 and one
	 * transport article. Sterile delivery, clean return and zero lines are off, and the shortage
	 * and over-delivery correction flags are copied from the customer. Any failure propagates to
	 * the caller's store step, which turns it into the generic "Error" code.
	 */
	private void addStandardDelivery(DistributionPoint dp, Customer cust) throws ServerArchipelException
	{
			StandardDelivery standardDelivery = new StandardDelivery();
			standardDelivery.setDistributionPoint(dp);
			// plant comes from initialize, so this must not be called before initialize has run.
			standardDelivery.setPlantDepartment(pdPlantDepartment.getDefaultPlantDepartment(plant.getID()));
			standardDelivery.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
			// Byte.parseByte("1") gives the byte value 1, used both for the sequence number and
			// for the number of transport articles.
			standardDelivery.setSequenceNumber(Byte.parseByte("1"));
			standardDelivery.setDeliverSterile(false);
			standardDelivery.setCleanReturn(false);
			standardDelivery.setGeneratingZeroLines(false);
			standardDelivery.setNumberOfTransportArticles(Byte.parseByte("1"));
			standardDelivery.setLastPackingDate(null);
			standardDelivery.setCorrectShortages(cust.isCorrectShortages());
			standardDelivery.setCorrectOverDeliveries(cust.isCorrectOverDeliveries());
			standardDelivery.setTruckLoadPosition(null);
			standardDelivery.setWeighingCategory(null);

			pdStandardDelivery.create(standardDelivery);
	}

	/**
	//******************************** deliveryPointRequest interface **********************************************/
	@AbsTransactional(doCommit = true)
	public String processDeliveryPoint(DeliveryPointRequest deliveryWB, ABSServiceHeader header)
			throws ServerArchipelException
	{
		// Delivery points belong directly to the customer and are keyed by code rather than
		// number, so there is no parent department lookup here.
		String returnCode = "";
		String codeError = "";
		String codeAdittion = "";
		String response = "";
		ArrayList responseArray = new ArrayList();

		try
		{
			returnCode = "OK";
			initialize();

			// Only this entry point calls initializeWebServiceForUsage, passing the WS_DEPARTMENT
			// flag and module. The department and distribution point entry points do not.
			initializeWebServiceForUsage(hasWS_DEPARTMENT, ABSModules.WS_DEPARTMENT);

			if (isDeleteMode(header)) throw new ABSWebServiceException("ABS006", "",
					"Delete/Remove transaction is not allowed : deleting a department can be done from the application but requires a lot of checks !");
			if (!isAddMode(header, -1L) && !isUpdateMode(header, -1L) && !isRetrieveMode(header, -1L)) throw new ABSWebServiceException("ABS006", "", "Transaction " + header.getTransactionType() + " not allowed!");

			// Unlike the other two entry points, the reissue check here runs for every accepted
			// mode, retrieve included.
			String reissue = reIssue(header);
			if (reissue != null) return reissue;

			List deliverys = deliveryWB.getDeliveryPoint();
			Iterator deliverysIt = deliverys.iterator();
			while (deliverysIt.hasNext())
			{
				DeliveryPointType delType = (DeliveryPointType) deliverysIt.next();
				DeliveryPoint del = new DeliveryPoint();
				Customer cust = new Customer();
				long deliveryPointID = -1L;
				boolean useDefaultActive = false;
				
				if (!delType.isSetActive()) useDefaultActive = true;
				
				try
				{
					// The customer is resolved and checked as in the other entry points: CUS001
					// when it is unknown, CUS002 when it became inactive before today.
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",	Long.valueOf(delType.getCustomerNumber()));
					cust.setID(customerID);
					pdCustomer.loadInfo(cust);
					if (ABSDateUtils.compareSQLDates(cust.getDateInactive(), curentDate) < 0) throw new ABSWebServiceException("CUS002", "", "");
				}
				catch (ServerArchipelException ex)
				{
					if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(ex, "");
					throw new ABSWebServiceException("CUS001", "", "");
				}
				try
				{

					// The delivery point is looked up by its code within the customer, with both
					// values passed as strings.
					deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2, new String[]
					{ "CODE", "CUSTOMER_ID" }, new String[]
					{ new String(delType.getDeliveryPointCode()), String.valueOf(cust.getID()) });
					del.setID(deliveryPointID);
					pdDeliveryPoint.load(del);

					// An existing code cannot be added again (CUS095). When the code is not found,
					// update and retrieve fail with CUS005, while an add keeps the requested code
					// on the new object.
					if(isAddMode(header, deliveryPointID))
						throw new ABSWebServiceException("CUS095", "", "Add/Create transaction is not allowed !");
				}
				catch (ServerArchipelException ex)
				{
					if (isUpdateMode(header, -1L) || isRetrieveMode(header, -1L))
					{
						if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(ex, "");
						throw new ABSWebServiceException("CUS005", "", "");
					}
					del.setCode(delType.getDeliveryPointCode());
				}

				del.setCustomer(cust);
				if (!isRetrieveMode(header, -1L))
				{

					// Add requires a description (ABS007). Update only replaces the stored
					// description when one is sent.
					if ((isAddMode(header, deliveryPointID) && delType.getDescription() == null))
						throw new ABSWebServiceException("ABS007", "", " Description !");

					if (isAddMode(header, deliveryPointID)
							|| (isUpdateMode(header, deliveryPointID) && delType.getDescription() != null)) del
									.setDescription(delType.getDescription());

	
					if (isAddMode(header, deliveryPointID))
					{
						// On add an absent Active element means active. On update the active state
						// only changes when the element is sent.
						if (useDefaultActive) del.setActive(true);
						else del.setActive(delType.isActive());
					}
					else
					{
						if (!useDefaultActive) del.setActive(delType.isActive());
					}

					if (delType.getSortAddress() != null) del.setSortAddress(delType.getSortAddress());

					if (delType.getDeliveryAddress() != null)
					{
						AddressType adressType = delType.getDeliveryAddress();
						Address delAdr = new Address();
						delAdr.setStreet(adressType.getStreet());
						delAdr.setStreet2(adressType.getStreet2());
						// A missing zip code is stored as "" rather than null; the other address
						// parts are copied as they are.
						delAdr.setZipCode(adressType.getZipcode() != null ? adressType.getZipcode()	: "");
						delAdr.setCity(adressType.getCity());
						delAdr.setState(adressType.getState());
						delAdr.setCounty(adressType.getCounty());
						del.setDeliveryAddress(delAdr);
					}
					else if (isAddMode(header, deliveryPointID))
					{
						// Without a delivery address, an add uses the customer's visit address;
						// an update without an address keeps the stored one.
						del.setDeliveryAddress(cust.getVisitAddress());
					}

					// setting up the business hours.
					// can be null as well !
					if (delType.getBusinessHours() != null)
					{
						// Entries without a day are skipped. For each other entry the stored
						// opening hour of that day is loaded first: when the load succeeds the
						// entry gets db flag 'U', otherwise 'I'. Only entries with both times
						// enter the list handed to the delivery point, so days that were not sent
						// are not in it.
						List businessHours = delType.getBusinessHours();
						Iterator businessHoursIt = businessHours.iterator();
						ArrayList openningHours = new ArrayList();

						while (businessHoursIt.hasNext())
						{

							BusinessHoursType businessHour = (BusinessHoursType) businessHoursIt.next();
							Time startTime = null;
							Time endTime = null;
							boolean storeOpeningHour = false;

							if (businessHour.getBusinessHoursDay() != null)
							{
								int day = businessHour.getBusinessHoursDay().intValue();
								DeliveryPointOpeningHour deliveryHour = new DeliveryPointOpeningHour();
								deliveryHour.setDeliveryPoint(del);
								deliveryHour.setDay(new Day(day));

								try
								{
									pdDeliveryPointOpeningHour.load(deliveryHour);
									storeOpeningHour = true;
								}
								catch (ServerArchipelException ex)
								{
									storeOpeningHour = false;
								}

								if (businessHour.getStartTime() != null && businessHour.getEndTime() != null)
								{
									startTime = convertFromTimeTypeToTime(businessHour.getStartTime());
									endTime = convertFromTimeTypeToTime(businessHour.getEndTime());
									// The day must be from 1 to 7 (ABS005). An end time before the
									// start time gives CUS097, while equal times are accepted
									// because only a negative comparison is refused.
									if (day <= 7 && day >= 1)
									{
										if (ABSDateUtils.compareTimes(endTime, startTime) < 0)
											throw new ABSWebServiceException("CUS097", "", ": BusinessHour.endTime < BusinessHour.startTime");

										deliveryHour.setStartTime(startTime);
										deliveryHour.setEndTime(endTime);
										openningHours.add(deliveryHour);
										if (storeOpeningHour) deliveryHour.setDbFlag('U');
										else deliveryHour.setDbFlag('I');
									}
									else throw new ABSWebServiceException("ABS005", "", " BusinessHoursDay");
								}

								/**
								 * Without a complete time range the opening hour of that day is removed.
								 */
								else
								{
									// An entry with a day but without both times removes that
									// day's opening hour. Example: day 3 with only a start time
									// deletes Wednesday's hours. The 1 to 7 range is not checked
									// on this path.
									pdDeliveryPointOpeningHour.remove(deliveryHour);
								}
							}
						}
						del.setOpeningHours(openningHours);

					}

					// breaktime set-up:
					if (delType.getBreakStartTime() != null)
					{
						// A break is only set when both start and end are sent; a start alone
						// changes nothing. An end before the start gives CUS097.
						Time breakStartTime = convertFromTimeTypeToTime(delType.getBreakStartTime());
						if (delType.getBreakEndTime() != null)
						{
							Time breakEndTime = convertFromTimeTypeToTime(delType.getBreakEndTime());
							if (ABSDateUtils.compareTimes(breakEndTime, breakStartTime) < 0)
								throw new ABSWebServiceException("CUS097", "", ": breakEndTime < breakStartTime");
							del.setBreakStartTime(breakStartTime);
							del.setBreakEndTime(breakEndTime);
						}

					}

				}

				try
				{
					// Update stores and add creates, with the new ID replacing -1. Retrieve writes
					// nothing and returns the loaded object. Any failure becomes the generic
					// "Error" code.
					if (isUpdateMode(header, deliveryPointID)) 	pdDeliveryPoint.store(del);
					if (isAddMode(header, deliveryPointID)) deliveryPointID = pdDeliveryPoint.create(del);
				}
				catch (Exception e)
				{
					if (levelLog != 2) ExceptionHandlerServer.handleWithLogOnly(e, "");
					throw new ABSWebServiceException("Error", "", "Error while storing.");

				}
				// should return the number for add mode and the entire object for retrieve mode.
				if (isRetrieveMode(header, deliveryPointID)) responseArray.add(del);
				else responseArray.add(Long.valueOf(deliveryPointID));

			} // end while (deliverys.hasNext())

			// The retrieve choice for the converter is made from the header alone. The commit
			// follows only after every item and the conversion succeed.
			response = ProcessDeliveryPoint.convertToXML(responseArray, isRetrieveMode(header, -1L));

			Transaction.commit();
		}
		catch (ABSWebServiceException webEx)
		{
			// A business error rolls back every item of the request and reports its code and
			// additional message.
			Transaction.rollback();
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch (Exception ex)
		{
			// Other exceptions are reported as the generic "Error" and logged with their message.
			Transaction.rollback();
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
		}
		finally
		{
			// With logging on, a failed request gets an empty XML body, which is both logged and
			// returned; with logging off the caller receives "".
			if (createWebServiceLog && (response == null || "".equals(response))) try
			{
				response = ProcessDeliveryPoint.convertToXML(null, isRetrieveMode(header, -1L));
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			try
			{
				// Logging and message failures are only logged, so the response computed above is
				// always returned.
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

		}
		return response;
	}

}
