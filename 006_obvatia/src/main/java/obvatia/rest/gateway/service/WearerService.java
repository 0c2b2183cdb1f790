/*
 * Spring service behind the REST gateway's wearer endpoints. It lists wearers and employments,
 * adds, modifies, quits, reactivates and re-dates wearers, adds, modifies, deletes and moves
 * wearer employments, and generates work orders. The write operations turn the request DTO into
 * domain objects and resolve customer, wearer and employment numbers to database IDs, mostly
 * through HelperService.getIDByCode. They then check business rules, throwing a Rest*Exception
 * that carries a code at the first failure, and only afterwards write through the PD* persistence
 * objects or the inherited garmentService. Employment checks are shared through
 * fillWearerEmployment, which runs its lookups in a fixed order because later lookups read IDs set
 * by earlier ones. Module switches and settings are read from systemSettingsAndModulesMgr.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderGenerator;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerLockerManagement;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.product.PDProduct;
import obvatia.dal.rest.PDCustomerRest;
import obvatia.dal.rest.PDWearerInventoryRest;
import obvatia.dal.rest.PDWearerRest;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.ChangeWearerEndDateDTO;
import obvatia.rest.gateway.dtos.DeleteWearerEmploymentRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GenerateWearerWOrkOrderDTO;
import obvatia.rest.gateway.dtos.ModifyWearerRequestDTO;
import obvatia.rest.gateway.dtos.MoveWearerEmploymentRequestDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.QuitWearerRequestDTO;
import obvatia.rest.gateway.dtos.ReactivateWearerDTO;
import obvatia.rest.gateway.dtos.WearerDTO;
import obvatia.rest.gateway.dtos.WearerEmploymentDTO;
import obvatia.rest.gateway.dtos.WearerEmploymentInfoRequestDTO;
import obvatia.rest.gateway.dtos.WearerInfoRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestConflictException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class WearerService extends GenericService {  

    private PDCustomer pdCustomer;
    private PDCustomerLockerManagement pdCustomerLockerManagement;
    private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private PDWearerFunction pdWearerFunction;
    
    private PDLocker pdLocker;
    
    private PDDeliveryPoint pdDeliveryPoint;
    private PDOrderPriority pdOrderPriority;
    private PDWearer pdWearer;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private AppServerCache appServerCache;
    private PDWearerEmployment pdWearerEmployment;
    private PDWorkOrder pdWorkOrder;
    private PDWearerInventory pdWearerInventory;
    private PDProductConversion pdProductConversion;
    private PDWearerBudgetTransaction pdWearerBudgetTransaction;
    private PDReasonCode pdReasonCode;
    private PDFlag pdFlag;
    private PDCustomerActivities pdCustomerActivities;
    private PDStockRoomServicingBU pdStockRoomServicingBU;
    private PDCustomerRest pdCustomerRest;
    /**
     * Serves the paged wearer and employment lists, and the check in generateWorkOrderForWearer
     * for a work order that was already created.
     */
    private PDWearerRest pdWearerRest;

    private PDUniqueItem pdUniqueItem;

    private PDWearerInventoryRest pdWearerInventoryRest;
    private PDProduct pdProduct;

    private PDAutomaticFlag pdAutomaticFlag;

    private PDUniqueItemFlag pdUniqueItemFlag;

    /**
     * Package-private second settings reference; only
     * allWearerInventoriesHaveValidReturnQuantities reads from it, while every other setting and
     * module lookup in this class goes through systemSettingsAndModulesMgr.
     */
    SystemSettingsAndModulesMgr sysSettingsAndModules;

    
    /**
     * Paged wearer search; the filter and the paging are passed straight to pdWearerRest, which
     * builds the PaginableList.
     */
    public PaginableList<WearerDTO> getWearers(PaginationRequestParamDTO paginationRequestParam, WearerInfoRequestDTO request) throws ServerArchipelException
    {
        return pdWearerRest.getWearerList(paginationRequestParam, request);
    }
    
    /**
     * Paged wearer employment search, handled entirely by pdWearerRest in the same way as
     * getWearers.
     */
    public PaginableList<WearerEmploymentDTO> getWearerEmployments(PaginationRequestParamDTO paginationRequestParam, WearerEmploymentInfoRequestDTO request) throws ServerArchipelException {
        return pdWearerRest.getWearerEmploymentList(paginationRequestParam, request);
    }
    
    /**
     * Creates a wearer with its employments from one request. It is refused with a conflict when
     * the REST_WEARER module is off. The request is converted first, so malformed input fails
     * before any lookup. The customer is then validated, which also resolves its ID. The
     * customer's garment dispenser settings are loaded next, followed by the wearer fields and
     * every employment. Only when all of these pass is anything stored.
     */
    public GatewayResponseDTO addWearer(WearerDTO request) throws ServerArchipelException, RestWebServicesException {

        if(!hasRestWearers())
            throw new RestConflictException("ABS008");

        Wearer wearer = getWearerFromRequestForAddWearer(request);
        GatewayResponseDTO response = new GatewayResponseDTO();
        // Today as an SQL date; validateWearerForAddWearer compares the quit date against it.
        Date curentDate = Date.valueOf(LocalDate.now());
        // Starting point for the sequence numbering in validateWearerEmployments. Because the int
        // is passed by value, the counter only lives inside that call.
        int crtWearerEmplSequence = 0;
        boolean isGDUnimat = false;

        // Validate Customer
        validateCustomer(wearer);
        CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(wearer.getCustomer().getID());
        try {
            pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
            // Interface codes 3 and 4 set isGDUnimat. When that flag is set, a customer that uses
            // garment dispensers must supply an employee number (WRR049).
            isGDUnimat = customerGarmentDispenser.getInterfaceI() == 3 ||
                customerGarmentDispenser.getInterfaceI() == 4;
        } catch(Exception e){
            //there is no GD defined
            customerGarmentDispenser = null;
        }
        
        validateWearerForAddWearer(wearer, curentDate, isGDUnimat);

        // With the WEARERGARMENTSBUDGET module on, the budget change date starts at the wearer's
        // active date. That date may already have been raised to the customer's active date by the
        // call above.
        wearer.setGarmentsBudgetChangeDate(this.hasWearerGarmentsBudget() ? wearer.getDateActive() : null);
            
        //validate Wearer Employments
        validateWearerEmployments(wearer, customerGarmentDispenser, crtWearerEmplSequence);

        pdWearer.create(wearer);
        response.setErrorCode("OK");
        
        return response;
    }
    
    /**
     * Fills in or checks the wearer-level fields of a new wearer. A wearer number of 0 means
     * "assign one", so garmentService supplies the default next number; any other number must not
     * already exist for the customer (WRR001). Dates are normalised before the employments are
     * checked.
     */
    private void validateWearerForAddWearer(final Wearer wearer, final Date curentDate, final boolean isGDUnimat) 
        throws ServerArchipelException,  RestWebServicesException 
    {
        if (wearer.getWearerNumber() == 0) {
            wearer.setWearerNumber(this.garmentService.getDefaultNewWearerNumber(wearer.getCustomer().getID(), true));
        }
        else if (wearerAlreadyExists(wearer)) {
            throw new RestConflictException("WRR001");
        }
        
        // A missing employee number is only rejected when all three conditions hold: the dispenser
        // interface is 3 or 4 and the customer uses garment dispensers.
        if(wearer.getCustomerEmployeeNumber() == null && isGDUnimat && wearer.getCustomer().isUsesGarmentDispenser())
            throw new RestPreconditionFailedException("WRR049");
        // The active date is clamped instead of rejected. For example, if the customer became
        // active later than the date in the request, the wearer simply starts on the customer's
        // date.
        if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearer.getCustomer().getDateActive()) < 0)
            wearer.setDateActive(wearer.getCustomer().getDateActive()); //active date of the wearer is set by the active date of the customer as minimal date
        // No quit date means the system's maximum date, which the rest of the class treats as
        // "open-ended".
        if (wearer.getDateInactive() == null) {
            wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
        }
        else if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearer.getDateInactive()) > 0 || ABSDateUtils.compareSQLDates(curentDate, wearer.getDateInactive()) > 0)
            throw new RestPreconditionFailedException("WRR002");
        
    }

    /**
     * Resolves the customer number to an ID and replaces the wearer's customer with the minimal
     * REST view of it. Callers rely on the ID and on the flags of that view, such as
     * lockerManagement and usesGarmentDispenser, being set afterwards.
     */
    private void validateCustomer(final Wearer wearer) throws RestWebServicesException, ServerArchipelException {
        long customerID = -1;
        try{
            // A customer number that cannot be found surfaces as a ServerArchipelException and is
            // turned into CUS001.
            customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(wearer.getCustomer().getNumber()));
            wearer.getCustomer().setID(customerID);
        } catch(ServerArchipelException ex) {
            throw new RestPreconditionFailedException("CUS001"); //the customer cannot be found
        }
        
        final Customer customer = pdCustomerRest.getCustomerMinInforForREST(wearer.getCustomer().getNumber());
        
        //retrieve locker management for customer
        if(customer.isLockerManagement()) {
            // Attaches the customer's locker management record to the customer object still held
            // by the wearer. That object is replaced by the loaded customer at the end of this
            // method.
            this.loadCustomerLockerManagementInfo(wearer);
        }
        
        if(!pdCustomer.isGarmentCust(customerID)) {
            throw new RestPreconditionFailedException("CUS041"); //throw customer is not an Garment customer exception
        }
        // A customer is closed when its inactive date is today or earlier and is not the maximum
        // date. An inactive date equal to today already counts as closed (CUS002).
        if (ABSDateUtils.compareSQLDates(customer.getDateInactive(), Date.valueOf(LocalDate.now())) <= 0 && (ABSDateUtils.compareSQLDates(customer.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0))
            throw new RestPreconditionFailedException("CUS002");
        wearer.setCustomer(customer);
    }

    /**
     * Attaches the customer's locker management record when one exists. A missing record is not an
     * error, and the customer's CustomerLockerManagement stays unset.
     */
    private void loadCustomerLockerManagementInfo(final Wearer wearer) throws ServerArchipelException {
        try{
            final CustomerLockerManagement clm = new CustomerLockerManagement(wearer.getCustomer().getID());
            pdCustomerLockerManagement.loadInfo(clm, false);
            wearer.getCustomer().setCustomerLockerManagement(clm);
        } catch (NoDataFoundException e) {
            //if the customer doesn't have locker management we can move forward
        }
    }

    /**
     * Checks the employments of a new wearer. There may be at most five (WRR021). Each employment
     * gets a gap-free sequence number, is resolved and validated through fillWearerEmployment, and
     * must end up with a delivery point, a locker or a garment dispenser. Sequences follow this
     * rule: 0 means next, a repeat of the current value fails with WRR022, and a jump of more than
     * one fails with WRR023. For example, 0,0,3 becomes 1,2,3, while 1,1 fails at the second and 2
     * alone fails.
     */
    private void validateWearerEmployments(final Wearer wearer, final CustomerGarmentDispenser customerGarmentDispenser, int crtWearerEmplSequence) 
        throws RestWebServicesException, ServerArchipelException
    {
        if(wearer.getWearerEmployments() != null && wearer.getWearerEmployments().size() > 5) {
            throw new RestPreconditionFailedException("WRR021");
        }
        if(wearer.getWearerEmployments() != null)
        for (WearerEmployment wEmpl : wearer.getWearerEmployments())
            {
                // The back reference is set before validation because the validators read the
                // wearer and its customer through the employment's context.
                wEmpl.setWearer(wearer);
                if (wEmpl.getSequenceNumber() == 0)
                    crtWearerEmplSequence ++;
                else if (wEmpl.getSequenceNumber() == crtWearerEmplSequence)
                    throw new RestPreconditionFailedException("WRR022");
                else if ((wEmpl.getSequenceNumber() - crtWearerEmplSequence) == 1)
                    crtWearerEmplSequence = wEmpl.getSequenceNumber();
                else
                    throw new RestPreconditionFailedException("WRR023");

                // Writes back the computed sequence, so that employments sent with 0 are stored
                // with their real position.
                wEmpl.setSequenceNumber((short)crtWearerEmplSequence);
                
                validateAndPopulateWearerEmployment(wEmpl, wearer, customerGarmentDispenser);

                // Checked after fillWearerEmployment because that call can clear the delivery
                // point when a locker or dispenser is resolved.
                if(wEmpl.getDeliveryPoint() == null && wEmpl.getLocker() == null && wEmpl.getGarmentDispenser() == null)
                    throw new RestPreconditionFailedException("WRR004");

                //an initial inventory is not allowed when there is no work order on this wearer employment
                if(wEmpl.getWorkOrderList() == null || wEmpl.getWorkOrderList().isEmpty())
                    if(wEmpl.getWearerInventories() != null && !wEmpl.getWearerInventories().isEmpty())
                        throw new RestPreconditionFailedException("WRR047");
            }        
    }

    private boolean wearerAlreadyExists(Wearer wearer) {
        return getWearerID(wearer) > 0;
    }

    /**
     * Looks up the wearer ID by customer ID and wearer number. Any lookup failure, including "not
     * found", yields 0, so wearerAlreadyExists reads it as absent.
     */
    private long getWearerID(Wearer wearer) {
        try {
            return HelperService.getIDByCode("WEARER", "WEARER_ID", 2,
                new String[] {
                    "CUSTOMER_ID",
                    "WEARERNUMBER"
                },
                new Object[] {
                    Long.valueOf(wearer.getCustomer().getID()),
                    Long.valueOf(wearer.getWearerNumber())
                }
            );
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Default priority for work orders, used for every order that generateWorkOrderForWearer
     * creates.
     */
    private OrderPriority getDefaultOrderPriority() throws ServerArchipelException {
		return this.pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
	}
    
    /**
     * Entry point for new employments. Passing null as the employment being updated makes the
     * locker and dispenser checks apply the rules for creation.
     */
    private void validateAndPopulateWearerEmployment(WearerEmployment wEmpl, Wearer wearer, CustomerGarmentDispenser customerGarmentDispenser) throws ServerArchipelException, RestWebServicesException
    { 
        fillWearerEmployment(wEmpl, null, wearer, customerGarmentDispenser);
    }
    
    /**
     * Shared resolver for new and updated employments. The order matters: the department ID must
     * be set before the distribution point lookup that keys on it, and the delivery point ID must
     * be set before getLockerID searches a locker by delivery point. Each validator may throw, so
     * nothing is written until every check passes.
     */
    private void fillWearerEmployment(final WearerEmployment wEmpl, final WearerEmployment wEmplToUpdate, final Wearer wearer, final CustomerGarmentDispenser customerGarmentDispenser) throws ServerArchipelException, RestWebServicesException {
        validateDepartment(wEmpl, wearer);
        validateDistributionPoint(wEmpl);
        validateWearerFunction(wEmpl, wearer);
        validateDeliveryPoint(wEmpl, wearer);
        validateBankLocker(wEmpl, wEmplToUpdate, wearer);
        validateGarmentDispenser(wEmpl, wEmplToUpdate, wearer, customerGarmentDispenser);

        // With the budget module on, the employment takes the wearer's active date and is marked
        // so that a budget transaction is created once it is inserted. Otherwise the budget date
        // is cleared.
        if(this.hasWearerGarmentsBudget()){
            wEmpl.setGarmentsBudgetChangeDate(wearer.getDateActive());
            wEmpl.setCreateBudgetTransAfterInsert(true);
        }
        else
            wEmpl.setGarmentsBudgetChangeDate(null);
    }

    /**
     * Resolves and checks the garment dispenser code of an employment. The customer must use
     * dispensers (WRR010), and the code must exist for the customer (WRR009). A resolved dispenser
     * replaces the delivery point. When updating, another employment of the wearer may not already
     * hold a dispenser; when creating, any existing one fails (WRR011). A dispenser and a locker
     * on the same employment fail with WRR012.
     */
    private void validateGarmentDispenser(final WearerEmployment wEmpl, final WearerEmployment wEmplToUpdate, final Wearer wearer, final CustomerGarmentDispenser customerGarmentDispenser) throws RestWebServicesException, ServerArchipelException {
        if (wEmpl.getGarmentDispenser() != null && wEmpl.getGarmentDispenser().getCode() != null && !"".equals(wEmpl.getGarmentDispenser().getCode())) {
            if (!wearer.getCustomer().isUsesGarmentDispenser()) {
                throw new RestPreconditionFailedException("WRR010");
            }
            try{
                long garmentDispenserID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", 2,
                    new String[] {
                        "CUSTOMER_ID",
                        "CODE"
                    },
                    new Object[] {
                        Long.valueOf(wearer.getCustomer().getID()),
                        wEmpl.getGarmentDispenser().getCode()
                    }
                );
                wEmpl.getGarmentDispenser().setID(garmentDispenserID);
                wEmpl.setDeliveryPoint(null);
            } catch(Exception e) {
                throw new RestPreconditionFailedException("WRR009");
            }
            if (wEmplToUpdate != null) {
                if (pdWearerEmployment.existsWearerEmploymentAlreadyDefinedWithGarmentDispenser(wearer.getID(), wEmplToUpdate.getID())) {
                    throw new RestPreconditionFailedException("WRR011");
                }
            } else if (wEmpl.getGarmentDispenser() != null && pdWearerEmployment.getWearerEmploymentIDWithGD(wearer.getID()) != -1) {
                throw new RestPreconditionFailedException("WRR011");
            }
            //is possible to have one garment dispenser and  one locker, but for one employment not for the same employment
            if(wEmpl.getGarmentDispenser() != null && wEmpl.getLocker() != null)
                throw new RestPreconditionFailedException("WRR012");
        }

        // Applies when no dispenser code is given: if the customer's dispenser configuration makes
        // dispensers obligatory, the missing code is rejected. When customerGarmentDispenser is
        // null there is no configuration and the check is skipped.
        if(!(wEmpl.getGarmentDispenser() != null && wEmpl.getGarmentDispenser().getCode() != null && !"".equals(wEmpl.getGarmentDispenser().getCode())) &&
            customerGarmentDispenser != null && customerGarmentDispenser.isUseDispenserObligated()) {
            throw new RestPreconditionFailedException("WRR045"); // the field garmentDispenserNumber need to be completed because the customer has an garment dispenser with useDispenserObligated set to true
        }
        validateCardNumber(wEmpl);
        validateDispenseCredit(wEmpl);
    }

    /**
     * Normalises the dispense credit. Without a dispenser it is forced to 0. With a dispenser, a
     * credit of 0 means "not given" and takes the wearer function's default, or 1 when no function
     * is set. A nonzero credit from the request is kept as is.
     */
    private void validateDispenseCredit(final WearerEmployment wEmpl) throws ServerArchipelException {
        if(wEmpl.getGarmentDispenser() == null){
            wEmpl.setDispenseCredit(0);                           
        }
        else if (wEmpl.getDispenseCredit() == 0){
            if(wEmpl.getWearerFunction() != null)
            {
                // Loads the function by the ID that validateWearerFunction set earlier, so this
                // relies on that call having already run.
                pdWearerFunction.loadInfo(wEmpl.getWearerFunction());
                wEmpl.setDispenseCredit(wEmpl.getWearerFunction().getDefaultDispenseCredit());
            }
            else
                wEmpl.setDispenseCredit(1); // default value
        }

    }

    /**
     * A card number only makes sense with a dispenser. Without one it is cleared; with one, null
     * or empty fails with WRR042.
     */
    private void validateCardNumber(final WearerEmployment wEmpl) throws RestPreconditionFailedException {
        if(wEmpl.getGarmentDispenser() == null){
            wEmpl.setCardNumber(null);
        }
        else if (wEmpl.getCardNumber() == null || "".equals(wEmpl.getCardNumber())){
            throw new RestPreconditionFailedException("WRR042"); //throw the card number is needed when you provide an garment dispenser in the wearer employment
        }

    }

    /**
     * Resolves, creates or reserves the bank locker of an employment. A bank without a locker
     * number fails with WRR005. If an existing locker is found, it replaces the delivery point. A
     * locker that is not free (status other than 1) is only accepted when it is already connected
     * to the employment being updated, so it is always refused for new employments (WRR007).
     */
    private void validateBankLocker(final WearerEmployment wEmpl, final WearerEmployment wEmplToUpdate, final Wearer wearer) throws ServerArchipelException, RestWebServicesException {
        if (wEmpl.getLocker() != null && (wEmpl.getLocker().getLocker() == null || "".equals(wEmpl.getLocker().getLocker())) && wEmpl.getLocker().getBank() != null && !"".equals(wEmpl.getLocker().getBank()))
        {
            throw new RestPreconditionFailedException("WRR005");
        }

        long lockerID = getLockerID(wEmpl, wearer);
        if(lockerID > 0){
            // Swaps the request's bank/locker strings for an object holding just the ID, which
            // loadInfo then fills from the database.
            wEmpl.setLocker(new Locker(lockerID));

            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.setDeliveryPoint(null);                    
            if(wEmpl.getLocker().getLockerStatus() != 1){
                //a used bank locker can only stay connected to the employment being updated
                WearerEmployment connectedWE = pdLocker.getConnectedWearerEmp(lockerID);
                if(wEmplToUpdate == null || connectedWE == null || connectedWE.getID() != wEmplToUpdate.getID()){
                    throw new RestPreconditionFailedException("WRR007");                                                                                        
                }
            }
        }
        //a locker is required when the customer's locker management makes it obligatory
        if(lockerID <= 0 && wearer.getCustomer().isLockerManagement()) {
            loadCustomerLockerManagementInfo(wearer);
            if (wearer.getCustomer().getCustomerLockerManagement() != null && wearer.getCustomer().getCustomerLockerManagement().isUseLockerObligated())
                throw new RestPreconditionFailedException("WRR008");                                                                                        
        }

        //the bank locker can be created only if the customer doesn't have locker management
        if (lockerID <= 0 && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null && !"".equals(wEmpl.getLocker().getLocker()) && !wearer.getCustomer().isLockerManagement()) {
            wEmpl.getLocker().setCustomer(wearer.getCustomer());
            wEmpl.getLocker().setLockerStatus((short) 2);
            if (wEmpl.getDeliveryPoint() != null){
                wEmpl.getLocker().setDeliveryPoint(wEmpl.getDeliveryPoint());
                wEmpl.setDeliveryPoint(null);
            }
            else { //use the default delivery point
                final DeliveryPoint delP = pdDeliveryPoint.getDeliveryPointForRoutePlanningInfoExport(wearer.getCustomer().getID());
                wEmpl.getLocker().setDeliveryPoint(delP);
            }
            pdLocker.createInfo(wEmpl.getLocker());
        }

        // Every locker left on the employment is reloaded and stored with status 2. For an update,
        // an already connected locker is therefore re-stored, and a newly created one is saved
        // again.
        if(wEmpl.getLocker() != null) {
            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.getLocker().setLockerStatus((short) 2);
            pdLocker.storeInfo(wEmpl.getLocker());
        }
    }

    /**
     * Finds a locker ID from the customer, bank and locker number. When the employment has a
     * delivery point, that point is added to the key, so the same bank and locker under another
     * delivery point is not matched. A blank locker number returns 0 without a lookup.
     */
    private long getLockerID(final WearerEmployment wEmpl, final Wearer wearer) throws RestPreconditionFailedException {
        long lockerID = 0;
        if (wEmpl.getLocker() == null || wEmpl.getLocker().getLocker() == null || "".equals(wEmpl.getLocker().getLocker().trim())) {
            return lockerID;
        }
        try {
            if (wEmpl.getDeliveryPoint() != null)
                lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4,
                    new String[] {
                        "CUSTOMER_ID",
                        "BANK",
                        "LOCKER",
                        "DELIVERYPOINT_ID"
                    },
                    new Object[] {
                        Long.valueOf(wearer.getCustomer().getID()),
                        wEmpl.getLocker().getBank(),
                        wEmpl.getLocker().getLocker(),
                        Long.valueOf(wEmpl.getDeliveryPoint().getID())
                    }
                );

            else                            
                lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 3,
                    new String[] {
                        "CUSTOMER_ID",
                        "BANK",
                        "LOCKER",
                    },
                    new Object[] {
                        Long.valueOf(wearer.getCustomer().getID()),
                        wEmpl.getLocker().getBank(),
                        wEmpl.getLocker().getLocker(),
                    }
                );

        } catch(Exception e) {
            // A lookup miss is only an error (WRR006) for customers with locker management. For
            // others, 0 is returned so that validateBankLocker may create the locker.
            if (wearer.getCustomer().isLockerManagement())
                throw new RestPreconditionFailedException("WRR006"); //throw The bank locker specified is not a valid bank locker
        }
        return lockerID;
    }

    /**
     * Resolves the delivery point code within the customer. A missing or blank code leaves the
     * delivery point untouched, and an unknown code fails with CUS005.
     */
    private void validateDeliveryPoint(final WearerEmployment wEmpl, final Wearer wearer) throws RestPreconditionFailedException {
        if (wEmpl.getDeliveryPoint() != null && wEmpl.getDeliveryPoint().getCode() != null && !"".equals(wEmpl.getDeliveryPoint().getCode().trim())) {
            try {
                long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2,
                    new String[] {
                        "CUSTOMER_ID",
                        "CODE"
                    },
                    new Object[] {
                        Long.valueOf(wearer.getCustomer().getID()),
                        wEmpl.getDeliveryPoint().getCode()
                    }
                );
                wEmpl.getDeliveryPoint().setID(deliveryPointID);
            } catch(Exception e) {
                throw new RestPreconditionFailedException("CUS005");
            }
        }
    }

    /**
     * Resolves the wearer function code within the customer and stores its ID on the employment.
     * Blank codes are skipped, and unknown codes fail with WRR003.
     */
    private void validateWearerFunction(final WearerEmployment wEmpl, final Wearer wearer) throws RestPreconditionFailedException {
        if (wEmpl.getWearerFunction() != null && wEmpl.getWearerFunction().getCode() != null && !"".equals(wEmpl.getWearerFunction().getCode().trim())) {
            try {
                long wearerFunctionID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", 2,
                    new String[] {
                        "CUSTOMER_ID",
                        "CODE"
                    },
                    new Object[] {
                        Long.valueOf(wearer.getCustomer().getID()),
                        wEmpl.getWearerFunction().getCode()
                    }
                );
                wEmpl.getWearerFunction().setID(wearerFunctionID);
            } catch (Exception ex) {
                throw new RestPreconditionFailedException("WRR003");
            }
        }
    }

    /**
     * Resolves the distribution point number inside the department whose ID validateDepartment has
     * just set. An unknown pair fails with CUS004.
     */
    private void validateDistributionPoint(final WearerEmployment wEmpl) throws RestWebServicesException {

        if(wEmpl.getDistributionPoint() != null) {
            try {
                long distribPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2,
                    new String[] {
                        "DEPARTMENT_ID",
                        "DISTRIBUTIONPOINTNUMBER"
                    },
                    new Object[] {
                        Long.valueOf(wEmpl.getDistributionPoint().getDepartment().getID()),
                        Long.valueOf(wEmpl.getDistributionPoint().getDistributionPointNumber())
                    }
                );
                wEmpl.getDistributionPoint().setID(distribPointID);
            } catch(Exception e) {
                throw new RestPreconditionFailedException("CUS004"); //distribution point is not valid
            }
        }
    }

    /**
     * Resolves the department number within the customer and stores the ID on the distribution
     * point's department. The condition tests the distribution point because the department hangs
     * off it. An unknown number fails with CUS003.
     */
    private void validateDepartment(final WearerEmployment wEmpl, final Wearer wearer) throws RestWebServicesException {

        if(wEmpl.getDistributionPoint() != null) {
            try {
                long deptID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2,
                    new String[] {
                        "CUSTOMER_ID",
                        "DEPARTMENTNUMBER"
                    },
                    new Object[] {
                        Long.valueOf(wearer.getCustomer().getID()),
                        Long.valueOf(wEmpl.getDistributionPoint().getDepartment().getNumber())
                    }
                );
                wEmpl.getDistributionPoint().getDepartment().setID(deptID);
            } catch (Exception ex) {
                throw new RestPreconditionFailedException("CUS003"); //department is not valid
            }
        }
    }
    /**
     * Decides phased delivery from the customer setting and the optional Y/N flag in the request.
     * A missing or unrecognised flag defers to the customer, where only setting 1 allows it. An
     * explicit Y allows it unless the customer setting is 2, and N always refuses. For example,
     * customer 1 with no flag gives true, customer 0 with "y" gives true, customer 2 with "Y"
     * gives false, and customer 1 with "N" gives false.
     */
    private static boolean calculatePhasedDelivery(final int customerAllowPhaseDelivery, final String allowPhaseDelivery) {
        if(allowPhaseDelivery == null || "".equals(allowPhaseDelivery) ||
            !"Y".equalsIgnoreCase(allowPhaseDelivery) &&
            !"N".equalsIgnoreCase(allowPhaseDelivery)
        ) {
            //allowPhaseDelivery is missing or not Y/N: the customer setting decides
            return customerAllowPhaseDelivery == 1;
        }
        
        //phased delivery only when requested with Y and not forbidden by the customer
        return customerAllowPhaseDelivery != 2 && "Y".equalsIgnoreCase(allowPhaseDelivery); 
    }

    /**
     * Builds an unresolved WearerEmployment from its DTO, carrying only numbers and codes. IDs are
     * filled in later by fillWearerEmployment. Distribution point and department numbers are
     * mandatory, so every converted employment has a distribution point with a department.
     */
    public WearerEmployment convertWearerEmployment(WearerEmploymentDTO wearerEmployment) throws RestWebServicesException
    {
        WearerEmployment we = new WearerEmployment();
        
        // A missing sequence leaves the default on the new object. Callers such as
        // addWearerEmployment treat a 0 as "choose the next free sequence".
        if(wearerEmployment.getSequenceNumber() != null) {
            we.setSequenceNumber(wearerEmployment.getSequenceNumber().shortValue());
        }
        we.setDistributionPoint(new DistributionPoint());
        if(wearerEmployment.getDistributionPointNumber() == null)
            throw new RestBadRequestException("CUS004"); //throw distribution point or department is needed
        if(wearerEmployment.getDepartmentNumber() == null)
            throw new RestBadRequestException("CUS003"); //throw distribution point or department is needed
        we.getDistributionPoint().setDistributionPointNumber(wearerEmployment.getDistributionPointNumber());
        we.getDistributionPoint().setDepartment(new Department());
        we.getDistributionPoint().getDepartment().setNumber(wearerEmployment.getDepartmentNumber());

        // Blank strings are treated like absent ones, so the employment keeps a null delivery
        // point or function and the later validators skip it.
        if(wearerEmployment.getDeliveryPoint() != null && !"".equals(wearerEmployment.getDeliveryPoint().trim())) {
            we.setDeliveryPoint(new DeliveryPoint());
            we.getDeliveryPoint().setCode(wearerEmployment.getDeliveryPoint());
        }

        if(wearerEmployment.getWearerFunctionCode() != null && !"".equals(wearerEmployment.getWearerFunctionCode().trim())) {
            we.setWearerFunction(new WearerFunction());
            we.getWearerFunction().setCode(wearerEmployment.getWearerFunctionCode());
        }

        // A locker is only created when a locker number is present; a bank on its own is rejected
        // here already (WRR005).
        if(wearerEmployment.getLocker() != null && !"".equals(wearerEmployment.getLocker().trim())){
            we.setLocker(new Locker());
            we.getLocker().setBank(wearerEmployment.getBank());
            we.getLocker().setLocker(wearerEmployment.getLocker());
        }
        else if(wearerEmployment.getBank() != null && !wearerEmployment.getBank().isEmpty()){
            throw new RestPreconditionFailedException("WRR005"); //the bank number cannot be provides without a locker
        }

        if(wearerEmployment.getGarmentDispenserCode() != null && !"".equals(wearerEmployment.getGarmentDispenserCode())){
            we.setGarmentDispenser(new GarmentDispenser());
            we.getGarmentDispenser().setCode(wearerEmployment.getGarmentDispenserCode());
        }

        // The card number is cut to 24 characters instead of being rejected when it is longer.
        we.setCardNumber(ABSStringUtils.substr(wearerEmployment.getCardNumber(), 24));
        // Only a credit that is present is copied. Otherwise the employment keeps its default,
        // which validateDispenseCredit treats as "use the default credit".
        if(wearerEmployment.getDispenseCredit() != null) {
            we.setDispenseCredit(wearerEmployment.getDispenseCredit());
        }

        return we;
    }

    /**
     * Converts the add-wearer request into a Wearer with its customer number, names, gender, dates
     * and converted employments. It throws at the first field that is missing or too long. Text
     * fields are truncated to their column sizes instead of being rejected, except the employee
     * number (10) and the custom gender text (40).
     */
    private Wearer getWearerFromRequestForAddWearer(WearerDTO request) throws RestWebServicesException {
        if(request.getCustomerNumber() == 0)
            throw new RestBadRequestException("CUS001"); //throw exception 

        Wearer wearer = new Wearer();
        wearer.setCustomer(new Customer());
        wearer.getCustomer().setNumber(request.getCustomerNumber());
        wearer.setWearerNumber(request.getWearerNumber());
        if(request.getFullName() == null)
            throw new RestBadRequestException("WRR060"); //full name is required
        wearer.setFullName(ABSStringUtils.substr(request.getFullName(), 40));
        // The search name falls back to the first 20 characters of the full name when the request
        // has none.
        wearer.setSearchName(ABSStringUtils.substr(request.getSearchName(), 20));
        if(wearer.getSearchName() == null)
            wearer.setSearchName(ABSStringUtils.substr(request.getFullName(), 20));
        wearer.setEmblemName(ABSStringUtils.substr(request.getEmblemName(), 40));
        wearer.setFirstName(ABSStringUtils.substr(request.getFirstName(), 24));
        if(request.getCustomerEmployeeNumber() != null && request.getCustomerEmployeeNumber().length() > 10)
            throw new RestPreconditionFailedException("WRR074"); //throw the administration number length must be a maxim 10 characters
        wearer.setCustomerEmployeeNumber(request.getCustomerEmployeeNumber());
        wearer.setDummyForPool(request.isDummyForPool());
        if(request.getRemark() != null) {
            wearer.setRemark(ABSStringUtils.substr(request.getRemark(), 300));
        } 
        // Gender defaults to N. Only the first character of the request's gender is used, and it
        // must be one of the values accepted by validateGender.
        wearer.setSex('N');
        if(request.getGender() != null) {
            validateGender(request.getGender().charAt(0));

            final char gender = request.getGender().charAt(0);
            wearer.setSex(gender);
            // Gender S carries a free-text description of at most 40 characters. When the request
            // leaves it empty, it becomes "Unknown".
            if(gender == 'S') {
                if(request.getMyGender() != null && !request.getMyGender().isEmpty()) {
                    if(request.getMyGender().length()>40)
                        throw new RestPreconditionFailedException("WRR075");
                    wearer.setMyGender(request.getMyGender());
                }
                else
                    wearer.setMyGender("Unknown");
            }
        }

        // Dates arrive as yyyyMMdd numbers, and 0 or less means "not given". A missing active date
        // is raised to the customer's later, and a missing quit date becomes the maximum date.
        if (request.getDateActive() > 0) {
            try {
                wearer.setDateActive(Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDateActive())));
            }
            catch (DateTimeParseException e) {
                throw new RestPreconditionFailedException("WRR020"); //throw date needs to be formated as yyyyMMdd
            }
        }
        if (request.getDateInactive() > 0) {
            try {
                wearer.setDateInactive(Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDateInactive()))); 
            }
            catch (DateTimeParseException e) {
                throw new RestPreconditionFailedException("WRR051"); //throw wearer quit date needs to be formated as yyyyMMdd  
            }
        }

        // At least one employment is required (WRR054). Each DTO is converted in request order,
        // which is the order validateWearerEmployments numbers them in.
        if(request.getWearerEmployments() == null || request.getWearerEmployments().isEmpty())            
        {
            throw new RestBadRequestException("WRR054"); //at least one wearer employment is required
        }
        else
        {
            List<WearerEmployment> wEmpl = new ArrayList<WearerEmployment>();
            for (WearerEmploymentDTO wex : request.getWearerEmployments()) {
                WearerEmployment we = convertWearerEmployment(wex);
                wEmpl.add(we);
            }
            wearer.setWearerEmployments(wEmpl);
        }
        return wearer;
    }

    /**
     * True when the REST_WEARER module is licensed; several write operations refuse with ABS008
     * otherwise.
     */
    private boolean hasRestWearers() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.REST_WEARER);
    }

    private boolean hasWearerGarmentsBudget() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
    }   

    /**
     * Integer setting that decides whether moving a wearer also checks finishing methods;
     * moveWearerEmployment passes true when the setting is 0.
     */
    private int ssMoveWearerProductCheck() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.getIntSettingValue("MOVEWEARERPRODUCTCHECK");
    }

    /**
     * Setting that allows validated work orders to follow an employment that is being moved;
     * validateWorkOrders rejects the move when it is off.
     */
    private boolean hasMoveWOWithTheEmployment() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.getBooleanSettingValue("MOVEWOWITHEMPLOYEMENT");
    }
    
    /**
     * Partially updates an existing, still active wearer. Only fields present in the request
     * change, and null leaves the stored value. The customer is validated first, the wearer is
     * found by number (WRR018) and loaded, and a wearer whose quit date has passed is refused
     * (WRR019).
     */
    public GatewayResponseDTO modifyWearer(ModifyWearerRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        GatewayResponseDTO response = new GatewayResponseDTO();
        validateRequiredFields(request.getCustomerNumber(),request.getWearerNumber());
        
        if(request.getGender() != null) {
            validateGender(request.getGender());
        }
        
        //set customer and search the wearer
        final Wearer wearerToUpdate = new Wearer();
        Customer customer = new Customer();
        customer.setNumber(request.getCustomerNumber());
        wearerToUpdate.setCustomer(customer);
        validateCustomer(wearerToUpdate);
        customer = wearerToUpdate.getCustomer();
        try {
            long wearerID = HelperService.getIDByCode(
                "WEARER",
                "WEARER_ID",
                2,
                new String[]{
                    "CUSTOMER_ID",
                    "WEARERNUMBER"
                },
                new Object[]{
                    Long.valueOf(wearerToUpdate.getCustomer().getID()),
                    Long.valueOf(request.getWearerNumber())
                }
            );
            wearerToUpdate.setID(wearerID);
        } catch(Exception ex) {
            throw new RestPreconditionFailedException("WRR018");
        }

        // loadInfo runs on a wearer whose only set fields are the ID and the customer. The
        // validated customer is put back afterwards so later checks read its dates and flags.
        pdWearer.loadInfo(wearerToUpdate);
        wearerToUpdate.setCustomer(customer);
        if (ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), wearerToUpdate.getDateInactive()) > 0)
            throw new RestPreconditionFailedException("WRR019");

        // The new active date may not precede the customer's active date. The catch turns every
        // failure here, including the WRR020 thrown inside the try, into the same WRR020.
        if (request.getDateActive() > 0) {
            try {
                final Date activeDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDateActive()));
                if (ABSDateUtils.compareSQLDates(wearerToUpdate.getCustomer().getDateActive(), activeDate) > 0) {
                    throw new RestPreconditionFailedException("WRR020"); //wearer need to have the date active greater than customer's date active and in format yyyyMMdd
                }
                wearerToUpdate.setDateActive(activeDate);
            }
            catch (Exception e) { 
                throw new RestPreconditionFailedException("WRR020"); //wearer need to have the date active greater than customer's date active and in format yyyyMMdd
            }
        }  

        if(request.getFullName() != null) {
            wearerToUpdate.setFullName(request.getFullName());
        }
        if(request.getSearchName() != null) {
            wearerToUpdate.setSearchName(request.getSearchName());
        }
        if(request.getEmblemName() != null) {
            wearerToUpdate.setEmblemName(request.getEmblemName());
        }
        if(request.getFirstName() != null) {
            wearerToUpdate.setFirstName(request.getFirstName());
        }
        if(request.getCustomerEmployeeNumber() != null){
            if(request.getCustomerEmployeeNumber().length() > 10)
                throw new RestPreconditionFailedException("WRR074"); //throw the administration number length must be a maxim 10 characters
            wearerToUpdate.setCustomerEmployeeNumber(request.getCustomerEmployeeNumber());
        }
        // Gender S keeps the given description when there is one (at most 40 characters). Any
        // other gender, or S without a description, clears it.
        if(request.getGender() != null) {
            validateGender(request.getGender());
            wearerToUpdate.setSex(request.getGender());
            if (request.getGender() == 'S') {
                if(request.getMyGender() != null) {
                    if(request.getMyGender().length() > 40)
                        throw new RestPreconditionFailedException("WRR075");
                    wearerToUpdate.setMyGender(request.getMyGender());
                }
                else
                    wearerToUpdate.setMyGender(null);
            }
            else
                wearerToUpdate.setMyGender(null);
        }
        if(request.getDummyForPool() != null) {
            wearerToUpdate.setDummyForPool(request.getDummyForPool());
        }
        if(request.getRemark() != null) {
            wearerToUpdate.setRemark(request.getRemark());
        }
        pdWearer.storeInfo(wearerToUpdate);
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Accepts only the single-letter gender codes M, F, X, T, I, S, U and N. Anything else fails
     * with WRR055.
     */
    private void validateGender(final char gender) throws RestWebServicesException {
        if (gender != 'M' && 
            gender != 'F' &&
            gender != 'X' && 
            gender != 'T' &&
            gender != 'I' && 
            gender != 'S' &&
            gender != 'U' &&
            gender != 'N'
        )
            throw new RestPreconditionFailedException("WRR055");    
    }

    /**
     * Ends an active wearer on the given quit date. The steps are: load and validate the wearer,
     * set the quit flag dated to the quit date, optionally release lockers, store the wearer and
     * locker changes through garmentService, and then flag every inventory of every employment
     * with the quit date. The flag is set after validateWearerQuitWearer because its start date is
     * the quit date copied there.
     */
    public GatewayResponseDTO quitWearer(QuitWearerRequestDTO request) throws ServerArchipelException, RestWebServicesException
    {
        if(!hasRestWearers())
            throw new RestPreconditionFailedException("ABS008");                        

        validateRequiredFields(request.getCustomerNumber(),request.getWearerNumber());

        // convert the request to wearer object
        final Wearer wearer = convertQuitWearerRequestToWearer(request);
        // Parsed again from the request because the per-inventory flags below need the quit date
        // itself.
        final Date quitDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDateInactive()));

        // validate the customer
        validateCustomer(wearer);
        
        Wearer wearerToUpdate = new Wearer();
        // validate the wearer quit wearer
        validateWearerQuitWearer(wearer, wearerToUpdate);

        // set automatic flag for quit wearer 
        wearerToUpdate = setFlagQuitWearer(wearerToUpdate);
        
        // Release Locker
        if(request.isReleaseLocker())
            wearerToUpdate = releaseLocker(wearerToUpdate);
        
        // The flags passed on are: a second argument of true, cancel work orders and release
        // lockers from the request, and a last argument of false.
        garmentService.updateWearerAndLockerOnTrans
            (
                wearerToUpdate, 
                true, 
                request.isCancelWorkOrders(), 
                request.isReleaseLocker(), 
                false
            );
        
        // loadDetails fills each employment's inventories, which the quit flag is then written to
        // one by one.
        for(final WearerEmployment we : wearerToUpdate.getWearerEmployments())
        {
            pdWearerEmployment.loadDetails(we, true);

            for(final WearerInventory wi : we.getWearerInventories())
            {
                //update automaticFlag object field for wearerInventory
                pdWearerInventory.putAutomaticFlagQuitWearerInventory(quitDate, wi.getID(), true);
            }
        }

        final GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }
    

    /**
     * Turns the quit request into a scratch wearer that holds the customer number, wearer number
     * and quit date. A missing release-locker choice fails with WRR061. That choice is carried in
     * dummyForPool, and the cancel-work-orders choice in prevDummyForPool, where a null counts as
     * false. A date that cannot be converted fails with WRR051.
     */
    public Wearer convertQuitWearerRequestToWearer(QuitWearerRequestDTO request) throws RestWebServicesException
    {
        Wearer wearer = new Wearer();
        wearer.setCustomer(new Customer());
        wearer.getCustomer().setNumber(request.getCustomerNumber());
        wearer.setWearerNumber(request.getWearerNumber());
        final LocalDate dateInactive = ABSDateUtils.fromLongToLocalDate(request.getDateInactive());
        if(dateInactive != null) 
        {
            wearer.setDateInactive(Date.valueOf(dateInactive));
            if(request.isReleaseLocker() == null)
                throw new RestBadRequestException("WRR061"); // wearer need to have the value for release locker set
            wearer.setDummyForPool(request.isReleaseLocker());
            wearer.setPrevDummyForPool(request.isCancelWorkOrders() != null && request.isCancelWorkOrders());
        } 
        else
            throw new RestBadRequestException("WRR051"); //throw wearer quit date needs to be formated as yyyyMMdd
        return wearer;    
    }

    /**
     * Loads the stored wearer into wearerToUpdate and applies the new quit date. The wearer must
     * exist (WRR018) and be active today, meaning its active date is today or earlier and its
     * current quit date lies after today; otherwise WRR019 is thrown. A new quit date before the
     * active date fails with WRR020.
     */
    public void validateWearerQuitWearer (Wearer wearer, Wearer wearerToUpdate) throws RestWebServicesException
    {
        //validate if the wearer exists 
        long wearerID = 0;
        try{
            wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2,
                new String[] {
                    "CUSTOMER_ID",
                    "WEARERNUMBER"
                },
                new Object[] {
                    Long.valueOf(wearer.getCustomer().getID()),
                    Long.valueOf(wearer.getWearerNumber())
                }
            );
            wearerToUpdate.setID(wearerID);
            pdWearer.load(wearerToUpdate);

            wearerToUpdate.setCustomer(wearer.getCustomer());
        } 
        catch(Exception ex)
        {
            throw new RestPreconditionFailedException("WRR018");
        }

        //validate the quit date
        final Date curentDate = Date.valueOf(LocalDate.now());
        if (ABSDateUtils.compareSQLDates(wearerToUpdate.getDateActive(), curentDate) <= 0 &&
            ABSDateUtils.compareSQLDates(curentDate, wearerToUpdate.getDateInactive()) < 0)            
        {
            if(wearer.getDateInactive() != null && ABSDateUtils.compareSQLDates(wearer.getDateInactive(), wearerToUpdate.getDateActive()) < 0)
                throw new RestPreconditionFailedException("WRR020");
            wearerToUpdate.setDateInactive(wearer.getDateInactive());
        }
        else 
            throw new RestPreconditionFailedException("WRR019");
    
    }

    /**
     * Detaches every locker from the wearer's employments. Each such employment falls back to the
     * locker's delivery point, or to its distribution point's delivery point when the locker has
     * none, and is marked U so that the following store updates it. Employments without a locker
     * are untouched.
     */
    public Wearer releaseLocker(Wearer wearer)
    {

        for(final WearerEmployment we : wearer.getWearerEmployments())
        {
            if(we.getLocker() != null)
            {
                we.setDeliveryPoint(
                    we.getLocker().getDeliveryPoint() != null ? 
                    we.getLocker().getDeliveryPoint() : 
                    we.getDistributionPoint().getDeliveryPoint());
                we.setLocker(null);
                we.setDbFlag('U');
                we.setWearer(wearer);
            }
        }
       return wearer;
    }

    /**
     * Sets automatic flag 8 from the server cache on the wearer, starting on its quit date. That
     * means the quit date must be set before this call. A flag missing from the cache fails with
     * WRR044.
     */
    public Wearer setFlagQuitWearer(Wearer wearer) throws RestPreconditionFailedException
    {
        final Flag flag = appServerCache.getAutoFlag(8);
        if (flag == null)
            throw new RestPreconditionFailedException("WRR044");
        wearer.setFlag(flag);
        wearer.setFlagStartDate(wearer.getDateInactive());
        return wearer;
    }

    /**
     * Adds one employment to an existing active wearer of an active customer. The sequence number
     * is either chosen or checked against the first free one, the employment goes through the same
     * validation as in addWearer, and the result is then created.
     */
    public GatewayResponseDTO addWearerEmployment(final WearerEmploymentDTO request) throws ServerArchipelException, RestWebServicesException {
        GatewayResponseDTO response = new GatewayResponseDTO();

        Wearer wearer = validateCustomerAndWearer(request.getCustomerNumber(), request.getWearerNumber());
        final WearerEmployment wearerEmployment = convertWearerEmployment(request);
        wearerEmployment.setWearer(wearer);
        // With no sequence in the request the first free one is used, and anything beyond 5 means
        // the wearer already has the maximum (WRR021).
        if (wearerEmployment.getSequenceNumber() == 0) {
            //if no sequence number is present we get the first available one
            wearerEmployment.setSequenceNumber((short) pdWearerEmployment.getFirstAvailableSequence(wearer.getID()));
            if (wearerEmployment.getSequenceNumber() > 5)
                throw new RestPreconditionFailedException("WRR021");

        }
        else {//if the sequence from request is present we need to validate it
            // A given sequence must be unused (WRR022), between 1 and 5 (WRR024) and equal to the
            // first free one (WRR023). For example, if the first free sequence is 3, a request for
            // 4 fails with WRR023.
            if(pdWearerEmployment.existsWearerEmploymentSequence(wearer.getID(), wearerEmployment.getSequenceNumber()))
                throw new RestConflictException("WRR022");
            if (wearerEmployment.getSequenceNumber() > 5 || wearerEmployment.getSequenceNumber() < 1)
                throw new RestPreconditionFailedException("WRR024");
            if(wearerEmployment.getSequenceNumber() != pdWearerEmployment.getFirstAvailableSequence(wearer.getID()))
                throw new RestPreconditionFailedException("WRR023");
        }
        long wearerEmploymentID = -1;
        try{
            wearerEmploymentID =  HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
                new String[] {
                    "WEARER_ID",
                    "SEQUENCENUMBER"},
                new Object[] {
                    Long.valueOf(wearer.getID()),
                    Long.valueOf(wearerEmployment.getSequenceNumber())
                }
            );
            if (wearerEmploymentID>0)
                throw new WebServicesException("WRR022"); 
        } 
        catch (Exception e)
        {}
        // Loaded after the sequence checks. As in addWearer, a failure means "no dispenser
        // configuration", which turns off the obligatory-dispenser check.
        CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(wearer.getCustomer().getID());
        try {
            pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
        } catch(Exception e){
            //there is no GD defined
            customerGarmentDispenser = null;
        }

        validateAndPopulateWearerEmployment(wearerEmployment, wearer, customerGarmentDispenser);

        // the wearer employment needs a delivery point, a locker or a garment dispenser
        if(wearerEmployment.getDeliveryPoint() == null && wearerEmployment.getLocker() == null && wearerEmployment.getGarmentDispenser() == null)
            throw new RestPreconditionFailedException("WRR004"); //throw the warehouse, destination, locker or delivery point of the wearer is missing

        pdWearerEmployment.create(wearerEmployment);
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Default form of the lookup, which also rejects a closed customer.
     */
    private Wearer validateCustomerAndWearer(long customerNumer, long wearerNumber) throws RestWebServicesException, ServerArchipelException {
        return validateCustomerAndWearer(customerNumer, wearerNumber, false);
    }

    /**
     * Loads an existing wearer by customer and wearer number. Both numbers must be nonzero; the
     * customer must exist (CUS001) and, unless moveWearerEmployment is true, be open (CUS002); the
     * wearer must exist (WRR018) and must not have passed its quit date (WRR019). The returned
     * wearer carries the minimal REST customer.
     */
    private Wearer validateCustomerAndWearer(long customerNumer, long wearerNumber, boolean moveWearerEmployment) throws RestWebServicesException, ServerArchipelException {
        validateRequiredFields(customerNumer, wearerNumber);
        final Customer customer = pdCustomerRest.getCustomerMinInforForREST(customerNumer);
        if(customer == null) {
            throw new RestPreconditionFailedException("CUS001"); //the customer cannot be found
        }
        if (!moveWearerEmployment && ABSDateUtils.compareSQLDates(customer.getDateInactive(), Date.valueOf(LocalDate.now())) <= 0 && (ABSDateUtils.compareSQLDates(customer.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0)) {
            throw new RestPreconditionFailedException("CUS002");
        }
        final Wearer wearer = new Wearer();
        try{
            final long wearerID =  HelperService.getIDByCode("WEARER", "WEARER_ID", 2,
                new String[] {
                    "CUSTOMER_ID",
                    "WEARERNUMBER"
                },
                new Object[] {
                    Long.valueOf(customer.getID()),
                    Long.valueOf(wearerNumber)
                }
            );
            wearer.setID(wearerID);
            pdWearer.loadInfo(wearer);
            wearer.setCustomer(customer);
        } 
        catch(Exception ex)
        {
            throw new RestPreconditionFailedException("WRR018"); //the wearer cannot be found                        
        }
        if (ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), wearer.getDateInactive()) > 0)
            throw new RestPreconditionFailedException("WRR019"); //wearer is closed

        return wearer;
    }

    /**
     * Zero is treated as "not given" for both numbers, and the request is rejected as a bad
     * request.
     */
    private void validateRequiredFields(long customerNumer, long wearerNumber) throws RestBadRequestException {
        if(customerNumer == 0)
            throw new RestBadRequestException("CUS001"); //throw exception 
        if(wearerNumber == 0)
            throw new RestBadRequestException("WRR018"); //the wearer cannot be found
    }
    
    /**
     * Updates an existing employment, found by wearer and sequence, from the request. The request
     * is converted and resolved through fillWearerEmployment with the stored employment as
     * context, so a locker or dispenser the employment already holds is accepted again. The
     * resolved values are then merged into the stored employment under the rules below, and the
     * result is stored.
     */
    public GatewayResponseDTO modifyWearerEmployment(WearerEmploymentDTO request) throws ServerArchipelException, RestWebServicesException {
        GatewayResponseDTO response = new GatewayResponseDTO();
        Wearer wearer = validateCustomerAndWearer(request.getCustomerNumber(), request.getWearerNumber());

        WearerEmployment wearerEmploymentToUpdate = new WearerEmployment();
        long wearerEmploymentID = 0;
        try{
            wearerEmploymentID =  HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
                new String[] {
                    "WEARER_ID",
                    "SEQUENCENUMBER"},
                new Object[] {
                    Long.valueOf(wearer.getID()),
                    Long.valueOf(request.getSequenceNumber().intValue()) 
                }
            );
    
            wearerEmploymentToUpdate = new WearerEmployment(wearerEmploymentID);
            pdWearerEmployment.load(wearerEmploymentToUpdate);
            wearerEmploymentToUpdate.setWearer(wearer);
        } 
        catch (Exception ex)
        {
            throw new RestPreconditionFailedException("WRR024"); //the wearer employment cannot be found
        }

        final WearerEmployment wEmpl = convertWearerEmployment(request);
        wEmpl.setWearer(wearer);
        Department saveDept = null;

        // A department with a number of 0 counts as not given and is not remembered.
        if ((wEmpl.getDistributionPoint() != null) && (wEmpl.getDistributionPoint().getDepartment() != null) && (wEmpl.getDistributionPoint().getDepartment().getNumber() != 0)) 
        {
            saveDept = wEmpl.getDistributionPoint().getDepartment();
        }

        if (wEmpl.getDistributionPoint() == null) {
            wEmpl.setDistributionPoint(wearerEmploymentToUpdate.getDistributionPoint());
            if (saveDept != null) {
                wEmpl.getDistributionPoint().setDepartment(saveDept);
            }
        }
        CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(wearer.getCustomer().getID());
        try {
            pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
        }
        catch(Exception e){
            //there is no GD defined
            customerGarmentDispenser = null;
        }
        
        // Passing the stored employment lets validateBankLocker accept a locker connected to this
        // employment, and lets validateGarmentDispenser test for other employments holding a
        // dispenser.
        fillWearerEmployment(wEmpl, wearerEmploymentToUpdate, wearer, customerGarmentDispenser);

        // A resolved delivery point (ID other than -1) replaces both locker and dispenser. The old
        // locker is freed when no other employment uses it.
        if(wEmpl.getDeliveryPoint() != null && wEmpl.getDeliveryPoint().getID() != -1) {
            wearerEmploymentToUpdate.setDeliveryPoint(wEmpl.getDeliveryPoint());
            disconnectLocker(wearerEmploymentToUpdate.getLocker());
            wearerEmploymentToUpdate.setLocker(null);
            wearerEmploymentToUpdate.setGarmentDispenser(null);
        }

        if(wEmpl.getDispenseCredit() != 0)
            wearerEmploymentToUpdate.setDispenseCredit(wEmpl.getDispenseCredit());

        // The distribution point is copied when a dispense credit was given or the request's
        // distribution point has a department. Since converted employments always have both, this
        // normally applies.
        if (wEmpl.getDispenseCredit() != 0 || wEmpl.getDistributionPoint() != null && wEmpl.getDistributionPoint().getDepartment() != null) {
            wearerEmploymentToUpdate.setDistributionPoint(wEmpl.getDistributionPoint());
        }
        if(wEmpl.getLocker() != null) {
            wearerEmploymentToUpdate.setLocker(wEmpl.getLocker());
            wearerEmploymentToUpdate.setDeliveryPoint(null);
        }

        // A new dispenser removes the delivery point. It also frees the old locker unless the
        // request brings a locker of its own.
        if(wEmpl.getGarmentDispenser() != null) {
            wearerEmploymentToUpdate.setGarmentDispenser(wEmpl.getGarmentDispenser());
            wearerEmploymentToUpdate.setDeliveryPoint(null);
            if (wEmpl.getLocker() == null && wearerEmploymentToUpdate.getLocker() != null){
                disconnectLocker(wearerEmploymentToUpdate.getLocker());
                wearerEmploymentToUpdate.setLocker(null);
            }
        }
        if(wEmpl.getLocker() != null && wEmpl.getGarmentDispenser() == null) {
            wearerEmploymentToUpdate.setGarmentDispenser(null);
        }


        if(wEmpl.getCardNumber() != null)
            wearerEmploymentToUpdate.setCardNumber(wEmpl.getCardNumber());
        if(wEmpl.getWearerFunction() != null)
            wearerEmploymentToUpdate.setWearerFunction(wEmpl.getWearerFunction());

        // The resolved department ID is written onto the stored distribution point's department,
        // so a department change reaches storage even when the distribution point object came from
        // the database.
        if ((wearerEmploymentToUpdate.getDistributionPoint() != null)
            && (wEmpl.getDistributionPoint() != null)
            && (wEmpl.getDistributionPoint().getDepartment() != null)) {
            wearerEmploymentToUpdate.getDistributionPoint().getDepartment().setID(wEmpl.getDistributionPoint().getDepartment().getID());
        }

        pdWearerEmployment.store(wearerEmploymentToUpdate);
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Frees a locker that is leaving an employment. If it is connected to at most one employment,
     * which is the one being changed, it gets status 1 and loses its connected employment. A
     * locker still shared by other employments, and a null locker, are left alone.
     */
    private void disconnectLocker(Locker locker) throws ServerArchipelException {
        if(locker != null && pdLocker.getNoOfConnectedEmployments(locker.getID()) <= 1) {//the locker will be disconnected from this employment, so if no other employment will use it we set it as free
            pdLocker.load(locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }
    }

    /**
     * Deletes one employment of an active wearer. It is refused when the employment has
     * outstanding work orders or any inventory quantity (both WRR025), or when it is the wearer's
     * only employment (WRR066). The deletion itself is done by garmentService.
     */
    public GatewayResponseDTO deleteWearerEmployment(final DeleteWearerEmploymentRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        GatewayResponseDTO response = new GatewayResponseDTO();
        Wearer wearer = validateCustomerAndWearer(request.getCustomerNumber(), request.getWearerNumber());

        WearerEmployment wearerEmploymentToDelete = new WearerEmployment();
        long wearerEmploymentID = -1;
        try{
            wearerEmploymentID =  HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
                new String[] {
                    "WEARER_ID",
                    "SEQUENCENUMBER"},
                new Object[] {
                    Long.valueOf(wearer.getID()),
                    Long.valueOf(request.getSequenceNumber())
                }
            );
            wearerEmploymentToDelete = new WearerEmployment(wearerEmploymentID);
            pdWearerEmployment.load(wearerEmploymentToDelete);
            wearerEmploymentToDelete.setWearer(wearer);
        }
        catch (Exception ex)
        {
            throw new RestPreconditionFailedException("WRR024"); //the wearer employment cannot be found
        }
        List workOrders = pdWorkOrder.getOutstandingWOPerWearerEmployment(wearerEmploymentID);
        if(workOrders != null && !workOrders.isEmpty())
            throw new RestPreconditionFailedException("WRR025");

        long invQty = pdWearerInventory.getInventoryQtyPerWearerEmployment(wearerEmploymentID);
        if (invQty > 0)
            throw new RestPreconditionFailedException("WRR025");
        
        if (pdWearerEmployment.getNumberOfEmployments(wearer.getID())==1)
            throw new RestPreconditionFailedException("WRR066");

        garmentService.deleteWearerEmployment(wearerEmploymentID);
        response.setErrorCode("OK");
        return response;
    }
        
    /**
     * Moves one employment of a wearer to another wearer, who may be new and may belong to another
     * customer. The checks include the source employment, the target customer and wearer, the
     * target employment's resolution, and the inventories, budget transactions, work orders and
     * product conversions that would move. Only then does garmentService perform the move. The
     * source customer may be closed, since the lookup skips that check.
     */
    public GatewayResponseDTO moveWearerEmployment(final MoveWearerEmploymentRequestDTO request) throws ServerArchipelException, RestWebServicesException
    {
        if(!hasRestWearers())
            throw new RestPreconditionFailedException("ABS008");

        // validate the customer and the source wearer
        final Wearer fromWearer = validateCustomerAndWearer(request.getCustomerNumber(), request.getWearerNumber(), true);
        // The loaded REST customer is given the request's customer number explicitly before the
        // source wearer is copied or compared below.
        fromWearer.getCustomer().setNumber(request.getCustomerNumber());
        final int fromWearerEmploymentSequenceNumber = request.getFromSequenceNumber();
        final long fromWearerEmploymentID;
        
        try{
            fromWearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
                new String[] {
                    "WEARER_ID",
                    "SEQUENCENUMBER"},
                new Object[] {
                    Long.valueOf(fromWearer.getID()),
                    Long.valueOf(fromWearerEmploymentSequenceNumber)
                }
            );
        } 
        catch (Exception ex)
        {
            throw new RestPreconditionFailedException("WRR024"); //the wearer employment cannot be found
        }

        // check the to wearer
        Wearer toWearer = validateToWearer(request);

        // check the employments
        final WearerEmployment toWearerEmployment = convertWearerEmployment(request.getWearerEmployment());

        // validate the wearer employment is complete and appropriate to paramters/CGD
        validateCustomerGarmentDispenser(toWearer, toWearerEmployment);

        // A negative ID from getWearerByNumber means that no target wearer has this number. A copy
        // of the source wearer is then prepared, and the moved employment becomes its first
        // sequence.
        if (toWearer.getID() < 0) {
            // the destination wearer doesn't exist yet, so it is created from the source wearer
            toWearer = createOrAddNewWearer(toWearer, fromWearer, request);
            toWearerEmployment.setSequenceNumber((short) 1);
        } else {
            // add the new employment with the first available sequence
            final Customer customer = toWearer.getCustomer();
            // An existing target is loaded with its customer restored. It must have a free
            // sequence of 5 or lower (WRR021) and must not be a dummy for pool (WRR057).
            pdWearer.loadInfo(toWearer);
            toWearer.setCustomer(customer);
            toWearerEmployment.setSequenceNumber((short) pdWearerEmployment.getFirstAvailableSequence(toWearer.getID()));
            if (toWearerEmployment.getSequenceNumber() > 5)
                throw new RestPreconditionFailedException("WRR021"); // too many employments
            if (toWearer.isDummyForPool())
                throw new RestPreconditionFailedException("WRR057"); // dummy for pool wearer are not allowed
        }
        

        // For all inventory that can not be moved throw an exception

        final ArrayList<WearerInventory> inventories = checkWearerInventoriesForMoveWearer(fromWearerEmploymentID, toWearer.getCustomer().getID(), ssMoveWearerProductCheck() == 0);

        ArrayList<WearerInventory> pcSpecWearerInventories = new ArrayList<WearerInventory>();
        // The budget, work order and product conversion checks only run when the inventory check
        // returned a list. Otherwise no inventory conversions are passed to the move.
        if (inventories != null){
            validateWearerBudgetTransaction(fromWearerEmploymentID, toWearer, fromWearer);
            // if there are work orders that can not be moved, throw
            validateWorkOrders(fromWearerEmploymentID, toWearer);
            // checks for the product convesion to see if the wearer of destination is restricted to that product convertion
            pcSpecWearerInventories = validateProductConversion(fromWearerEmploymentID, toWearer, fromWearer);
        }

        // The reason code is required and the flag is optional. A missing flag is passed as 0, and
        // the cancel-work-orders choice as 1 or 0, with null meaning 0.
        final ReasonCode reasonCode = validateReasonCode(request.getReasonCode());

        final Flag flag = validateFlagCode(request.getFlagCode());

        garmentService.moveWearer(
            fromWearer.getID(),
            fromWearerEmploymentID,
            toWearer,
            toWearerEmployment,
            request.getAdminNumber(),
            reasonCode.getID(),
            flag == null ? 0L : flag.getID(),
            inventories,
            request.isCancelWorkOrders() != null && request.isCancelWorkOrders() ? 1 : 0,
            pcSpecWearerInventories
        );
        
        return new GatewayResponseDTO("OK");
    }

    /**
     * Builds the target wearer from the request's target customer and wearer number. The target
     * customer goes through the full validateCustomer, so a closed target customer is refused. The
     * ID comes from getWearerByNumber and is negative when no such wearer exists.
     */
    public Wearer validateToWearer(MoveWearerEmploymentRequestDTO request) throws RestWebServicesException, ServerArchipelException
    {
        Wearer wearer = new Wearer();
        wearer.setCustomer(new Customer());
        wearer.getCustomer().setNumber(request.getToCustomerNumber());
        wearer.setWearerNumber(request.getToWearerNumber());   
        validateCustomer(wearer);
        wearer.setID(pdWearer.getWearerByNumber(wearer.getCustomer().getID(), wearer.getWearerNumber()));

        return wearer;
    }

    /**
     * Asks garmentService which inventories of the source employment can move to the target
     * customer. If any returned inventory has circInvLease equal to 1, the move is refused with
     * CUS105. Otherwise the list is returned as it is, possibly null or empty.
     */
    public ArrayList<WearerInventory> checkWearerInventoriesForMoveWearer(final long wearerEmploymentID, final long customerID, final boolean checkFm) throws ServerArchipelException, RestWebServicesException
    {
        final ArrayList<WearerInventory> wearerInventoryList = garmentService.checkWearerInventoriesForMoveWearer(wearerEmploymentID, customerID, checkFm);
        final StringBuilder list = new StringBuilder();
        if(wearerInventoryList != null && !wearerInventoryList.isEmpty())
        {
            int listLength = 0;
            for(final WearerInventory wi : wearerInventoryList)
            {
                if (wi.getCircInvLease() == 1)
                {
                    if (!"".equals(list.toString()))
                    {
                        list.append(" , ");
                        if (listLength % 5 == 0) {
                            list.append("\r\n");
                        }
                    }
                    list.append(wi.getProduct().getCode() + "/" + wi.getSizeDefinition().getCode() + ((checkFm)? "/" + wi.getFinishingMethod().getCode(): "")); 
                    listLength++;   
                }
            }
            if (!"".equals(list.toString()))
                throw new RestPreconditionFailedException("CUS105");
        }
        return wearerInventoryList;
    }

    /**
     * Prepares a new target wearer as a copy of the source wearer. It gets the target customer ID
     * and number, the request's admin number, the requested wearer number or the customer's first
     * free one when that number is 0, and an ID of 0 so that it is handled as new.
     */
    public Wearer createOrAddNewWearer(Wearer wearer, Wearer oldWearer, MoveWearerEmploymentRequestDTO request) throws ServerArchipelException
    {
        final long newWearerNumber = wearer.getWearerNumber();
        final long newCustomerId = wearer.getCustomer().getID();
        wearer = (Wearer)oldWearer.makeCopy();
        wearer.setCustomer(new Customer(newCustomerId));
        wearer.getCustomer().setNumber(request.getToCustomerNumber());
        wearer.setCustomerEmployeeNumber(request.getAdminNumber());
        wearer.setWearerNumber(newWearerNumber == 0 ? pdWearer.getFirstFreeWearerNumber(wearer.getCustomer().getID()) : newWearerNumber);
        wearer.setID(0);            
        return wearer;
    }

    /**
     * Loads the target customer's dispenser configuration and runs the target employment through
     * the same resolution as for a new employment. The employment must end up with a delivery
     * point, locker or dispenser.
     */
    public void validateCustomerGarmentDispenser(Wearer wearer, WearerEmployment wearerEmployment) throws RestWebServicesException, ServerArchipelException
    {
        CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(wearer.getCustomer().getID());
        try {
            pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
        } catch(Exception e){
            //there is no GD defined
            customerGarmentDispenser = null;
        }

        validateAndPopulateWearerEmployment(wearerEmployment, wearer, customerGarmentDispenser);

        // the wearer employment needs a delivery point, a locker or a garment dispenser
        if(wearerEmployment.getDeliveryPoint() == null && wearerEmployment.getLocker() == null && wearerEmployment.getGarmentDispenser() == null)
            throw new RestPreconditionFailedException("WRR004"); //throw the warehouse, destination, locker or delivery point of the wearer is missing
    }

    /**
     * Compares budget records with the budget setting on each side. Where the source customer
     * keeps garment budgets, an employment that has budget transaction records cannot leave
     * (WRR058). Where the target customer keeps them, an employment without records cannot arrive
     * (WRR059). For example, with budgets only at the target and 0 records, WRR059 is thrown.
     */
    public void validateWearerBudgetTransaction(
        final long fromWearerEmploymentID, 
        final Wearer toWearer, 
        final Wearer fromWearer
    ) throws ServerArchipelException, RestWebServicesException
    {
        final int no = pdWearerBudgetTransaction.getNumberWearerBudgetTransRecords(fromWearerEmploymentID);
        if (no > 0 && fromWearer.getCustomer().isWearerGarmentsBudget())
        {
            // the source customer has wearer budget
            throw new RestPreconditionFailedException("WRR058");
        }
        if (toWearer.getCustomer().isWearerGarmentsBudget() && no == 0)
        {
            // the destination customer has wearer budget
            throw new RestPreconditionFailedException("WRR059");
        }
    }

    /**
     * Checks whether the validated work orders of the employment can follow it. No work orders, or
     * a failed lookup, passes. Otherwise MOVEWOWITHEMPLOYEMENT must be on (WRRW051). Then the loop
     * ends at the first work order whose customer's first activities differ from the target's, or
     * whose processing stock room has no servicing entry for the target's process business unit.
     * Either case throws WRR056. A failed servicing lookup skips that work order.
     */
    public void validateWorkOrders(final long wearerEmploymentID, final Wearer wearer) throws ServerArchipelException, RestWebServicesException
    {
        final boolean moveWOwithTheEmployment = hasMoveWOWithTheEmployment();
        
        ArrayList<WorkOrder> workOrders = null;
        try
        {
            workOrders = pdWorkOrder.getValidatedWorkOrders(wearerEmploymentID);
        }
        catch (final ServerArchipelException e)
        {// there is no work order defined for the moved wearer
        }
        if (workOrders != null && !workOrders.isEmpty())
        {
            if (!moveWOwithTheEmployment)
            {
                // work orders are not moved with the employment
                throw new RestPreconditionFailedException("WRRW051");
            }
            boolean allowMoveOption = true;
            for (final WorkOrder wo : workOrders)
            {
                CustomerActivities firstCustActivities = null;
                CustomerActivities firstCustActivities2 = null;
                try
                {
                    firstCustActivities = pdCustomerActivities.getFirstCustomerActivities(wo.getCustomer().getID());
                    firstCustActivities2 = pdCustomerActivities.getFirstCustomerActivities(wearer.getCustomer().getID());
                }
                catch (final ServerArchipelException ex)
                {
                    // the first customer activities are not defined for those 
                }
                if (firstCustActivities == null  || firstCustActivities2 == null  || firstCustActivities.getID() != firstCustActivities2.getID())
                {
                    allowMoveOption = false;
                    break;
                }
                try
                {
                    final boolean existsSSB = pdStockRoomServicingBU.existsStockRoomServicingBU(
                        wo.getProcessingStockRoom().getID(), 
                        firstCustActivities2.getProcessBusinessUnit().getID()
                    );
                    if (existsSSB) // if there is a stock room servicing bu for the given stock room and business unit 
                    {
                        continue;
                    }
                    // the stock room does not process this work order
                    allowMoveOption = false;
                }
                catch (final ServerArchipelException e)
                {
                    continue;
                }
                break;
            }
            if (!allowMoveOption)
            {
                // the work orders cannot be moved
                throw new RestPreconditionFailedException("WRR056");
            }
        }
    }

    /**
     * Compares product conversions at source and target for every inventory of the source
     * employment. If only the target converts a product, a phase-in copy is built and collected
     * for the move. If both convert it to different destination products, the move fails with
     * WRR056. A ServerArchipelException from the lookups ends the check and returns the copies
     * collected so far.
     */
    public ArrayList<WearerInventory> validateProductConversion(
        final long fromWearerEmploymentID, 
        final Wearer toWearer, 
        final Wearer fromWearer
    ) throws ServerArchipelException, RestWebServicesException
    {
        final ArrayList<WearerInventory> pcSpecWearerInventories = new ArrayList<>();
        try
        {
            final SelectionCriteria sc = new SelectionCriteria();
            // Selects the inventories whose employment ID equals the source employment, passing
            // condition constants 1 and 9 to SelectionCriteria.
            sc.addCondition("weareremployment_id", 1, Long.valueOf(fromWearerEmploymentID), 9);
            Transaction.startCaching(CacheManager.OBJECTS);
            final List<WearerInventory> sourceWearerInventories = pdWearerInventory.getCollection(sc);
            if (!ABSCollectionsUtils.isEmpty(sourceWearerInventories))
            {
                for (final WearerInventory wi : sourceWearerInventories)
                {
                    final ProductConversion pcFrom = pdProductConversion.getProductConversionForMoveWearer(fromWearer.getCustomer().getID(), wi.getProduct().getID(), 0, true);
                    final ProductConversion pcTo = pdProductConversion.getProductConversionForMoveWearer(toWearer.getCustomer().getID(), wi.getProduct().getID(), 0, true);
                    if(pcFrom == null && pcTo != null)
                    {
                        WearerInventory wiConv = null;
                        try
                        {
                            wiConv = userInteractionProdConversionMoveWearer(wi, toWearer.getCustomer().getID());
                        } catch (final Exception ex)
                        {
                            throw new RestPreconditionFailedException("WRR056");
                        }
                        if (wiConv != null)
                        {
                            pcSpecWearerInventories.add(wiConv);
                        }
                    }
                    else if(pcFrom != null && pcTo != null && pcFrom.getDestinationProduct().getID()!= pcTo.getDestinationProduct().getID())
                    {
                        throw new RestPreconditionFailedException("WRR056");
                    }
                }
            }
        } catch (final ServerArchipelException e)
        {
            // do not interract with the confirmation if there is no product conversion specified to enter
        }
        return pcSpecWearerInventories;
    }

    /**
     * Builds the phase-in inventory for a product the target customer converts. It is a copy of
     * the source inventory with the conversion's product, the same size and finishing method, all
     * quantities at 0, the conversion's start date as active date and the conversion's emblem
     * template when there is one. The phase-out and phase-in pair is also added to the source
     * employment's conversion list. It returns null when no conversion DTO is found, and any
     * failure becomes WRR056.
     */
    public WearerInventory userInteractionProdConversionMoveWearer(final WearerInventory wi, final long customerID) throws RestPreconditionFailedException
    {
        
        long prodID  = wi.getProduct().getID();
        long sizeID = wi.getSizeDefinition().getID();
        long fmID = wi.getFinishingMethod().getID();
        DTOPhaseOutWearerInventory dtoPhaseOutWearerInventory = null;
        WearerInventory wearerInventoryForProductConversion = null;

        //validate the product conversion is active
        try {
            final DTOProductConversion dtopc = pdProductConversion.getProductConversionDTO(customerID, prodID, true , 2, -1L, true);
            
            if(dtopc != null){
                if(dtopc.getEmblemTemplateID()>0){
                    EmblemTemplate emblemTemplate = new EmblemTemplate(dtopc.getEmblemTemplateID());
                    emblemTemplate.setCode(dtopc.getEmblemTemplateCode());
                    emblemTemplate.setDescription(dtopc.getEmblemTemplateDescription());
                }
                wearerInventoryForProductConversion = (WearerInventory)wi.makeCopy();
                if (wearerInventoryForProductConversion != null) {
                    
                    wearerInventoryForProductConversion.setProduct(new Product(dtopc.getProductID()));
                    wearerInventoryForProductConversion.setSizeDefinition(new SizeDefinition(sizeID));
                    wearerInventoryForProductConversion.setFinishingMethod(new FinishingMethod(fmID));
                    wearerInventoryForProductConversion.setMaxInventory(0);
                    wearerInventoryForProductConversion.setMaxFreeOfCharge(0);
                    wearerInventoryForProductConversion.setCircInventory(0);
                    wearerInventoryForProductConversion.setFreeOfChargeQty(0);
                    wearerInventoryForProductConversion.setChangesPerWeek(0);
                    wearerInventoryForProductConversion.setDateActive(dtopc.getStartDate());
                    wearerInventoryForProductConversion.setEmblemTemplate(dtopc.getEmblemTemplateID() > 0? new EmblemTemplate(dtopc.getEmblemTemplateID()): null); 
                }
                if( wearerInventoryForProductConversion != null )
                {
                    dtoPhaseOutWearerInventory = new DTOPhaseOutWearerInventory();
                    dtoPhaseOutWearerInventory.setPhaseInWearerInventory(wearerInventoryForProductConversion);
                    dtoPhaseOutWearerInventory.setPhaseOutWearerInventory(wi);
                    wi.getWearerEmployment().getWearerInventoriesForProductConversion().add(dtoPhaseOutWearerInventory);
                }
            }
            return wearerInventoryForProductConversion;
        } catch (final Exception e)
        {
            //The product conversion is not valid
            throw new RestPreconditionFailedException("WRR056");
        }
    }
    
    /**
     * Maps a reason code to its ID among the codes selectable from the internet. An ID of 0 means
     * unknown and fails with WRR017.
     */
    public ReasonCode validateReasonCode (final String code) throws RestWebServicesException, ServerArchipelException
    {
        final long reasonCodeID = this.pdReasonCode.getReasonCodeIDInternetSelectable(code);
        if (reasonCodeID == 0)// the reason code is not found 
            throw new RestPreconditionFailedException("WRR017");
        final ReasonCode reasonCode = new ReasonCode(reasonCodeID);
        reasonCode.setCode(code);
        return reasonCode;
    }

    /**
     * Same lookup for flags, except that a null code means "no flag" and returns null. An unknown
     * code fails with WRR037.
     */
    public Flag validateFlagCode(final String code) throws RestWebServicesException, ServerArchipelException
    {
        if(code== null)
            return null;
        final long flagID = this.pdFlag.getFlagIDInternetSelectable(code); 
        if (flagID == 0)// the flag is not found 
            throw new RestPreconditionFailedException("WRR037");
        final Flag flag = new Flag(flagID);
        flag.setCode(code);
        return flag;
    }

    /**
     * Reopens a closed wearer until the maximum date. Unless the MERCHANDISEBUYOUTCHARGE module is
     * on, reactivated items are first updated for no charge loss, with failures only logged. The
     * inventories are reactivated with the old quit date, which is why the wearer's own quit date
     * is only overwritten afterwards. garmentService then stores the wearer.
     */
    public GatewayResponseDTO reactivateWearer(ReactivateWearerDTO request) throws ServerArchipelException, RestWebServicesException
    {

        if(!hasRestWearers())
            throw new RestPreconditionFailedException("ABS008");
        GatewayResponseDTO response = new GatewayResponseDTO();

        validateRequiredFields(request.getCustomerNumber(),request.getWearerNumber());

        // convert the request to wearer object
        final Wearer wearer = convertReactivateWearerRequestToWearer(request);

        // validate the customer 
        validateCustomer(wearer);

        // validateAndGetWearerReactivateWearer
        final Wearer wearerToUpdate = validateAndGetWearerReactivateWearer(wearer);

        if(!this.systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE))
        {   
            try
            {
                pdUniqueItem.updateNoChargeLossForReactivateInventories(wearerToUpdate.getID());
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
        }
        // reactivate the wearer inventories
        pdWearerInventory.reactivateWearerInventory(
            wearerToUpdate.getID(),
            wearerToUpdate.getDateInactive() 
        );
        // reactivate the wearer 
        wearerToUpdate.setDateInactive(wearer.getDateInactive()); 

        garmentService.updateWearerAndLockerOnTrans(wearerToUpdate, true, false, false, false);
        response.setErrorCode("OK");
        return response;
    }

    /**
     * The scratch wearer carries the maximum date as its quit date; reactivateWearer later copies
     * that onto the loaded wearer.
     */
    public Wearer convertReactivateWearerRequestToWearer(ReactivateWearerDTO request)
    {
        final Wearer wearer = new Wearer();
        wearer.setCustomer(new Customer());
        wearer.getCustomer().setNumber(request.getCustomerNumber());
        wearer.setWearerNumber(request.getWearerNumber());
        wearer.setDateInactive(ABSDateUtils.getABSMaxDate()); 
        return wearer;    
    }

    /**
     * Loads the stored wearer (WRR018 if it is not found) and requires it to be closed, meaning
     * its quit date is before today. A quit date of today or later fails with WRR076. The wearer
     * is then marked for the reactivate action, with dispenser, quit date and reserved value
     * changes switched on.
     */
    public Wearer validateAndGetWearerReactivateWearer(final Wearer wearer) throws RestWebServicesException
    {
        final Wearer wearerToUpdate = new Wearer();
        
        try
        {
            wearerToUpdate.setID(pdWearer.getWearerByNumber(wearer.getCustomer().getID(), wearer.getWearerNumber()));
            pdWearer.load(wearerToUpdate); 
        } 
        catch (Exception ex)
        {
            throw new RestPreconditionFailedException("WRR018");// the wearer cannot be found
        }                 
        // validate the wearer is inactive
        if(ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), wearerToUpdate.getDateInactive()) <= 0){
            // throw an exeption that the wearer is not closed
            throw new RestPreconditionFailedException("WRR076");
        }

        wearerToUpdate.setActivateAction(Wearer.ActivateAction.REACTIVATE);
        wearerToUpdate.setChangeWearerGD(true);
        wearerToUpdate.setChangeDateInactive(true);
        wearerToUpdate.setRemoveResValueFromUI(true);

        return wearerToUpdate;
    }

    /**
     * Sets or changes a wearer's end date and keeps the quit flag, inventories and unique item
     * flags in line. The new date is validated like a needed date: not zero, not before today and
     * not after the maximum date, so the maximum date itself is allowed and reopens the wearer.
     * Nothing else changes when an end date exists and the current automatic flag is not 8; the
     * wearer is still stored.
     */
    public GatewayResponseDTO changeWearerEndDate(final ChangeWearerEndDateDTO request) throws ServerArchipelException, 
	RestWebServicesException {

		final long customerNr = request.getCustomerNumber();
		final long wearerNr = request.getWearerNumber();
		long customerId = -1;
		// Parsed before validateDateNeeded, so a zero date reaches the conversion before WRR079
		// can be thrown.
		final Date newEndDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getEndDateChange()));
        validateDateNeeded(request.getEndDateChange());
		
        try {
            // The customer ID is needed by the inventory updates below. Those are keyed by wearer
            // number and customer ID rather than wearer ID.
            customerId = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", 
				Long.valueOf(customerNr));
		} catch (final Exception e) {
			throw new RestPreconditionFailedException("CUS001"); //customer not found
		} 

		final Wearer wearer = this.validateCustomerAndWearer(customerNr, wearerNr);

		//flag of the automatic flag for event type 24
		final long flagId = pdAutomaticFlag.getFlagIDForEventType(24);

		//if wearer has no end date
		if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0) {

			// The end date is set before setFlagQuitWearer because that method starts the flag on
			// the wearer's quit date.
			wearer.setDateInactive(newEndDate);

			this.setFlagQuitWearer(wearer);

			//load wearerInventories and update flag start date
			this.pdWearerInventory.updateWearerInventoriesDateInactive(wearerNr, customerId, newEndDate);

			//update the start date of the unique item flags
			pdUniqueItemFlag.updateAllUniqueItemFlagsStartDate(newEndDate, wearer.getID(), flagId);

		} else { //end date exists

			// A wearer without a flag gets -1, which never matches 8. Otherwise the automatic flag
			// behind the wearer's flag is looked up.
			final long wearerFlag = wearer.getFlag() == null ? -1L : pdAutomaticFlag.getAutomaticFlagForFlagID(wearer.getFlag().getID()).getID();

			//check if current flag is employment quit
			if(wearerFlag == 8L) {

				//if newEndDate = max date
				if (ABSDateUtils.compareSQLDates(newEndDate, ABSDateUtils.getABSMaxDate()) == 0) {
					
					// Moving the end date back to the maximum date removes the quit flag. The
					// inventories are updated with both the new and the old date before the
					// wearer's date is replaced.
					wearer.setFlag(null);
					wearer.setFlagStartDate(null);
					
					//load wearerInventories and update flag start date and clear automatic flag
					this.pdWearerInventoryRest.updateWearerInventoriesDateInactive(wearerNr, customerId, newEndDate, 
						wearer.getDateInactive());

					//update the start date of the unique item flags
					this.pdUniqueItemFlag.updateAllUniqueItemFlagsStartDate(newEndDate, wearer.getID(), flagId);

					wearer.setDateInactive(newEndDate);

				} else {
					//load wearerInventories and update flag start date
					this.pdWearerInventory.updateWearerInventoriesDateInactive(wearerNr, customerId, newEndDate);

					//load wearerInventories and update flag start date and clear automatic flag
					this.pdWearerInventoryRest.updateWearerInventoriesDateInactive(wearerNr, customerId, newEndDate, 
						wearer.getDateInactive());
					
					//if old date quit date equals flag start date
					if(ABSDateUtils.compareSQLDates(wearer.getDateInactive(), wearer.getFlagStartDate()) == 0) {
						
						wearer.setDateInactive(newEndDate);
						this.setFlagQuitWearer(wearer);
					}

					wearer.setDateInactive(newEndDate);

					//update the start date of the unique item flags
					this.pdUniqueItemFlag.updateAllUniqueItemFlagsStartDate(newEndDate, wearer.getID(), flagId);
				}
            }
        }
        
        pdWearer.store(wearer);

		final GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

    /**
     * Generates work orders for every employment of an active wearer. The checks come first:
     * deliverFrom, needed date, no order already created (WRRW051), inventories that can be
     * ordered, and the reason code. Phased delivery is then derived from the customer setting and
     * the request, and one order is requested per employment with the default priority. An order
     * that is not created because of the garment budget fails with WRR043.
     */
    public GatewayResponseDTO generateWorkOrderForWearer(final GenerateWearerWOrkOrderDTO request) throws ServerArchipelException, RestWebServicesException {

        final long customerNr = request.getCustomerNumber();
        final long wearerNr = request.getWearerNumber();
        final Wearer wearer = validateCustomerAndWearer(customerNr, wearerNr);
        final long customerId = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(customerNr));
        validateWorkOrderDeliverFrom(request.getDeliverFrom());
        validateDateNeeded(request.getDateNeeded());
        //one work order is generated per wearer employment
        
        if(pdWearerRest.hasWorkOrderAlreadyCreated(wearerNr, customerId)) {
            throw new RestPreconditionFailedException("WRRW051");
        }
        
        allWearerInventoriesHaveValidReturnQuantities (wearerNr, customerId);
        final List<Long> wearerEmployments = pdWearerEmployment.getWearerEmploymentsForWearer(wearer.getID());
        final ReasonCode reasonCode = this.getAndValidateReasonCodeForGenerateWO(request.getReasonCode());
        final Date workOrderRequestedDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDateNeeded()));
        final boolean allowPhaseDelivery = calculatePhasedDelivery(wearer.getCustomer().getPhasedDeliveryWO(), request.getAllowPhaseDelivery());
        for(final Long wEmplID : wearerEmployments) {
            // The WorkOrderGenerator bean is fetched from Main on each pass. The session's user
            // profile name is passed as the requesting user.
            WorkOrder wo = Main.getBean(WorkOrderGenerator.class).generateWorkOrderFromWEBService(
                wEmplID,
                reasonCode.getID(),
                workOrderRequestedDate,
                request.getReferenceNumber(),
                request.getRemark(),
                allowPhaseDelivery,
                false,
                getSession().getSysUserProfile().getName(),
                request.isCustomerOwned(),
                request.getDeliverFrom(),
                getDefaultOrderPriority().getID()
            );
            if (wo != null && wo.getID() <= 0 && wo.isNotCreatedBecauseOfGarmentBudget()){
                throw new RestPreconditionFailedException("WRR043");
            }
        }
        final GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Checks the deliverFrom value. With WORKORDERRESERVATION set to 1, only 1 or 2 are accepted
     * (ABS013); otherwise 0, 1 or 2 are accepted (ABS014). For example, a reservation setting of 1
     * with deliverFrom 0 gives ABS013, and a setting of 0 with deliverFrom 3 gives ABS014.
     */
    private void validateWorkOrderDeliverFrom(final int deliverFrom) throws RestPreconditionFailedException, ServerArchipelException {
        // check deliverFrom
        if(this.getWORKORDERRESERVATION() == 1){
            if(deliverFrom != 1 && deliverFrom != 2) {
                throw new RestPreconditionFailedException("ABS013"); //deliver from needs to be set to 1 or 2
            }
        }
        if(deliverFrom != 0 && deliverFrom != 1 && deliverFrom != 2) {
            throw new RestPreconditionFailedException("ABS014"); //deliver from needs to be set to 0, 1 or 2
        }
    }

	/**
	 * Accepts a yyyyMMdd number that is today or later and not after the system maximum date. 0
	 * means missing (WRR079). A number that is not a valid date in that pattern makes
	 * LocalDate.parse throw DateTimeParseException, which this method does not catch.
	 */
	private void validateDateNeeded(final long dateNeeded) throws RestWebServicesException {
		if(dateNeeded != 0) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            LocalDate neededDate = LocalDate.parse(Long.toString(dateNeeded), formatter);
            if(neededDate.isBefore(LocalDate.now())) {
                throw new RestPreconditionFailedException("WRR078"); //wearer needs to specify a needed date for work order of today or in the future
            }
			
            if(neededDate.isAfter(ABSDateUtils.getABSMaxLocalDate())) {
            	throw new RestPreconditionFailedException("DVL002"); //incorrect date
			}
        } else {
			
			throw new RestPreconditionFailedException("WRR079"); //wearer needs to specify a date for the order
		}
	}

    /**
     * Requires at least one inventory that is active now or in the future, whose product is
     * defined for the customer and that can still be ordered. The checks run from broadest to
     * narrowest: all inventories inactive (WRRW001), all products undefined (WRR080), no inventory
     * that is both (WRR082), and none of those with an orderable quantity (WRR077). An empty
     * inventory list already fails the first check, because allMatch on an empty stream is true.
     */
    private void allWearerInventoriesHaveValidReturnQuantities (long wearerNumber, long customerId) throws ServerArchipelException, RestWebServicesException{

        // The MAKECIRC=MAXONCHANGEMAX setting is cast to Integer and passed into every
        // canBeOrdered check below.
        int makeCircEqualToMaxOnChangeMax = (Integer) this.sysSettingsAndModules.getSystemSetting("MAKECIRC=MAXONCHANGEMAX").getValue();
        List<WearerInventory> wearerInventories = pdWearerInventoryRest.getAllWearerInventories(wearerNumber, customerId);
       
        for (WearerInventory wi : wearerInventories) {
            // Loading the product definition and the number of substitutes for each inventory must
            // happen before the stream checks, which read isProductDefined and the quantities that
            // depend on them.
            this.pdProduct.loadProductDefined(wi.getProduct(), customerId);
            wi.setNumberOfSubstitutes(this.pdWearerInventory.getNumberOfSubstitutesForWearerInventory(wi.getID()));
        }

        if(wearerInventories.stream().allMatch(wi -> !wi.isActiveIncludingFuture())) //active including future
            throw new RestPreconditionFailedException("WRRW001");

        boolean allWearerInventoriesHaveInactiveProdInPLPC = wearerInventories.stream()
            .map(w -> w.getProduct())
            .allMatch(p -> !p.isProductDefined());
        if(allWearerInventoriesHaveInactiveProdInPLPC)
            throw new RestPreconditionFailedException("WRR080");

        boolean atLeastOneWearerInventoryIsActiveAndItsProductIsActiveInPLPC = wearerInventories.stream()
            .anyMatch(wi -> wi.isActiveIncludingFuture() && wi.getProduct().isProductDefined());
        if(!atLeastOneWearerInventoryIsActiveAndItsProductIsActiveInPLPC)
            throw new RestPreconditionFailedException("WRR082"); //If all wearer inventories are inactive or they are active but PLPC inactive - exception thrown.

        List<WearerInventory> wearerInventoriesToBeConsidered = wearerInventories.stream()
                .filter(wi -> wi.isActiveIncludingFuture() && wi.getProduct().isProductDefined())
                .toList();    

        // Ordered quantities are only computed for inventories that passed both filters; a single
        // one that can be ordered is enough.
        HashMap<WearerInventory, QuantityOrderedDTO> qtyreturned = pdWearerInventory.getOrderedQtyForWearerInventory(wearerInventoriesToBeConsidered);
        boolean validQuantityReturned = qtyreturned.entrySet().stream()
                .anyMatch(e -> e.getValue()
                .canBeOrdered(
                    false, 
                    makeCircEqualToMaxOnChangeMax, 
                    false));
        if(!validQuantityReturned)
            throw new RestPreconditionFailedException("WRR077");
    
    }

    /**
     * Like validateReasonCode, but it uses the reason code lookup meant for generating work
     * orders; an ID of 0 fails with WRR017.
     */
    public ReasonCode getAndValidateReasonCodeForGenerateWO (final String code) throws RestWebServicesException, ServerArchipelException {
        final long reasonCodeID = this.pdReasonCode.getAndValidateReasonCodeIDForGenerateWO(code);
        if (reasonCodeID == 0) {
            throw new RestPreconditionFailedException("WRR017");
        }
        final ReasonCode reasonCode = new ReasonCode(reasonCodeID);
        reasonCode.setCode(code);

        return reasonCode;


    }

    /**
     * Integer WORKORDERRESERVATION setting. A value of 1 narrows the deliverFrom values allowed by
     * validateWorkOrderDeliverFrom.
     */
    private int getWORKORDERRESERVATION() throws ServerArchipelException {
        return this.systemSettingsAndModulesMgr.getIntSettingValue("WORKORDERRESERVATION");
    }
}
