package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessAddWearer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDScan;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.webservice.process.ProcessModifyWearer;
import obvatia.bl.webservice.process.ProcessQuitWearer;
import obvatia.bl.customer.Customer;
import obvatia.bl.webservice.process.ProcessAddWearerInventory;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.webservice.process.ProcessDecreaseWearerInventory;
import obvatia.bl.webservice.process.ProcessIncreaseWearerInventory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.webservice.process.ProcessProducSizeChange;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.bl.webservice.process.ProcessAddLocker;
import obvatia.bl.webservice.process.ProcessInactivateLocker;

/**
 * Prototype scope gives each bean lookup its own instance, so the fields declared below (the
 * cached order priority, the selections list and the date formatter) belong to that one instance.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    /**
     * Set once in postConstruct from the WEARERGARMENTSBUDGET module. When true, addWearer and
     * fillWearerEmployment copy the wearer's active date into the garments budget change date of
     * the wearer and of each employment; when false those dates are set to null.
     */
    protected boolean useWEARERGARMENTSBUDGET;
    /**
     * Raw list of ReplacementRenewal records for one size-change request: processProductSizeChange
     * replaces it with a new list, productSizeChange appends one record per valid inventory line,
     * and the list is then put on the DTOWoReplacement.
     */
    ArrayList selections;
    /**
     * Cached default work order priority, filled on first use by getDefaultOrderPriority.
     */
    private OrderPriority orderPriority;
    /**
     * Used only by decreaseWearerInventory, to count the items of an inventory line that already
     * carry a decrease or replacement flag or are customer owned.
     */
    protected PDScan pdScan;
    /**
     * Source of the auto flag with number 8 that quitWearer puts on the wearer.
     */
    private AppServerCache appServerCache;
    /**
     * Serves the module check in postConstruct and the per-plant integer settings
     * CHANGESWEEKRELATEDTOMAX and DEFAULTFLAGRETURNITEMS read by the inventory methods.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Formats the request timestamp of an earlier log record in the already-processed message, as
     * day-month-year followed by 24-hour time. SimpleDateFormat keeps internal state, so this one
     * instance must not be used by several threads at once.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    @Override
    @PostConstruct
    public void postConstruct() throws ABSWebServiceException, ServerArchipelException {
        // The inherited setup runs first; the module flag is read afterwards through
        // systemSettingsAndModulesMgr, which has to be set by the time the container calls this
        // method.
        super.postConstruct();
        useWEARERGARMENTSBUDGET = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
    }

    protected OrderPriority getDefaultOrderPriority() throws ServerArchipelException {
        // Only the first call queries the default WORKORDER priority; later calls on the same
        // instance return the cached object even if the stored default changes in between.
        if (orderPriority == null) {
            orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
        }

        return orderPriority;
    }

    /*
     * Function to calculate the Phased Delivery for Work Orders.
     * It is calculated based on Customer's Entity Setup and Work Order Setup.
     */
    private boolean calculatePhasedDelivery(Wearer wearer, WorkOrder wo) {
        // The customer setting getPhasedDeliveryWO decides first: 0 gives false and 1 gives true,
        // but only when the work order has no phased-delivery value of its own, and 2 gives false
        // in every case. Any other setting, a set work order value under 0 or 1, or a null wearer
        // or customer falls through to the work order's own flag. Example: setting 1 with no value
        // on the order returns true; setting 0 with the order's flag true returns true.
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
     * Creates one wearer with its employments, inventory lines and the first work order of each
     * employment in one transaction. Customer, wearer number, dates and employments are validated
     * first and the inventory lines are built in memory only; pdWearer.create then stores the
     * wearer, and work orders are generated afterwards per stored employment. An empty code
     * commits, any code rolls back. The returned XML is built from the request wearer in finally,
     * except on a replay, where the stored data of the earlier call is returned.
     */
    @AbsTransactional(doCommit = true)
    public String addWearer(Wearer wearer, String messageID, String function, String application, String strCustomer, String webUser) throws JAXBException, ServerArchipelException {
        // The generator bean is fetched from the application context on each call.
        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
        Date curentDate = Date.valueOf(LocalDate.now());
        String codeError = "";
        String response = "";
        String codeAdditional = "";
        String returnCode = "";
        boolean aGarmentDispenserLinkedToWearer = false;
        CustomerGarmentDispenser customerGarmentDispenser = null;
        String errorMsg = "";
        int crtWearerEmplSequence = 0;
        // Cleared because addWearerInventory reports through msgResponse's code, and the inventory
        // loop below copies that code into codeError after each line.
        msgResponse.setCode("");
        boolean createWebServiceLog = true;
        boolean isGDUnimat = false;
        try {
            returnCode = "OK";
            // Module gate for WS_WEARERS, run before any lookup or log read.
            initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);

            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = Date.valueOf(LocalDate.now());
            // Replay check: an earlier log for this message ID and application that returned OK
            // for the same function, case ignored, with a request timestamp at most one day from
            // today by getDaysBetween, makes this call answer with the stored data and do nothing
            // else. A log that returned ERROR, or one for another function, lets the request run
            // again.
            if (wsLog != null && wsLog.getReturnCode().equals("OK")
                    && wsLog.getFunction().equalsIgnoreCase(function) && obvatia.util.ABSDateUtils.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
                returnCode = "OK";
                msgResponse.setMessageID(messageID);
                // finally looks for this marker with indexOf to skip writing a second log record;
                // there the response code is rewritten to OK and the message shortened.
                returnCode = "OK - Record already processed";
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, " + "at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";
                return response;
            } else {
                try {
                    // Any exception inside this block, from the customer lookup, loadInfo or the
                    // date checks, ends in CUS001 and replaces any code set earlier in the block.
                    long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", wearer.getCustomer().getNumber());
                    wearer.getCustomer().setID(customerID);
                    pdCustomer.loadInfo(wearer.getCustomer());

                    // The locker management record is loaded only when the customer has the flag.
                    // A missing record leaves it null, and fillWearerEmployment then skips the
                    // obligated-locker check, which needs a non-null record.
                    if (wearer.getCustomer().isLockerManagement()) {
                        try {
                            CustomerLockerManagement clm = new CustomerLockerManagement(wearer.getCustomer().getID());
                            pdCustomerLockerManagement.loadInfo(clm, false);
                            wearer.getCustomer().setCustomerLockerManagement(clm);
                        } catch (NoDataFoundException ex) {
                            // Customer has not defined Locker Management
                        }
                    }
                    
                    // CUS041 is not final: the inactive-date check below can overwrite it with
                    // CUS002, and an exception later in the block with CUS001.
                    if (!pdCustomer.isGarmentCust(customerID)) {
                        codeError = "CUS041";
                    }

                    customerGarmentDispenser = new CustomerGarmentDispenser(customerID);
                    try {
                        // Any failure to load the dispenser setup leaves customerGarmentDispenser
                        // null and isGDUnimat false, which later turns off the obligated-dispenser
                        // check (WRR045) and the Unimat rule (WRR049).
                        pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
                        // interfaces 3 and 4 are the Unimat ones
                        isGDUnimat = (customerGarmentDispenser.getInterfaceI() == 3 || customerGarmentDispenser.getInterfaceI() == 4);
                    } catch (Exception ex) {
                        customerGarmentDispenser = null;
                    }

                    // Inactive means an inactive date on or before today that is not the
                    // open-ended maximum date. Example: an inactive date of yesterday gives
                    // CUS002; an inactive date equal to getABSMaxDate passes.
                    if (ABSDateUtils.compareSQLDates(wearer.getCustomer().getDateInactive(), curentDate) <= 0
                            && ABSDateUtils.compareSQLDates(wearer.getCustomer().getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0) {
                        codeError = "CUS002";
                    }

                } catch (Exception ex) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    }
                    codeError = "CUS001";
                }
                // Used only to detect a wearer number that the customer already has.
                long wearerID = 0;
                if ("".equals(codeError)) {
                    // A wearer number of 0 means none was sent, so the customer's next default
                    // number is assigned; a sent number is first checked for a duplicate.
                    if (wearer.getWearerNumber() == 0) {
                        wearer.setWearerNumber(garmentService.getDefaultNewWearerNumber(wearer.getCustomer().getID(), true));
                    } else {
                        try {
                            // getIDByCode raises when no row matches; the empty catch then keeps
                            // wearerID at 0 so the number counts as free, and only a positive ID
                            // gives WRR001.
                            wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, new String[]{"CUSTOMER_ID", "WEARERNUMBER"}, new Object[]{wearer.getCustomer().getID(), wearer.getWearerNumber()});
                        } catch (Exception ex) {
                        };
                        if (wearerID > 0) {
                            codeError = "WRR001";
                        }
                    }
                }

                // The Unimat rule applies only when the customer uses garment dispensers and the
                // dispenser setup has interface 3 or 4. The exception thrown here is caught below
                // as ABSWebServiceException, so the caller receives code ABS008 with the detailed
                // and additional messages rather than WRR049.
                if ("".equals(codeError) && wearer.getCustomerEmployeeNumber() == null && isGDUnimat && wearer.getCustomer().isUsesGarmentDispenser()) {
                    codeError = "WRR049";
                    throw new ABSWebServiceException(codeError, "Wearer administration number must be provided.", "The wearer administration number is mandatory when the customer is setup for using a garment dispenser and the garment dispenser has a 'Unimat' interface.");
                }

                if ("".equals(codeError)) {

                    // An active date before the customer's active date is moved up to it instead
                    // of being refused.
                    if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearer.getCustomer().getDateActive()) < 0) {
                        wearer.setDateActive(wearer.getCustomer().getDateActive());
                    }

                    // A missing inactive date becomes the open-ended maximum date. A sent one must
                    // be neither before the active date nor before today, else WRR002; for
                    // example, an inactive date one day before the active date fails.
                    if (wearer.getDateInactive() == null) {
                        wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
                    } else if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearer.getDateInactive()) > 0
                            || ABSDateUtils.compareSQLDates(curentDate, wearer.getDateInactive()) > 0) {
                        codeError = "WRR002";
                    }
                }

                // Runs regardless of the error code; the budget date follows the active date as
                // possibly moved up above.
                if (useWEARERGARMENTSBUDGET) {
                    wearer.setGarmentsBudgetChangeDate(wearer.getDateActive());
                } else {
                    wearer.setGarmentsBudgetChangeDate(null);
                }

                if ("".equals(codeError)) {
                    // A wearer may have at most five employments; six or more give WRR021.
                    if (wearer.getWearerEmployments() != null && wearer.getWearerEmployments().size() > 5) {
                        codeError = "WRR021";
                    }
                }

                // Numbers employments in request order, with crtWearerEmplSequence starting at 0:
                // a sequence of 0 takes the next number, a sent number must be exactly one above
                // the last, the same number gives WRR022 and any other gap WRR023. Example:
                // sequences 0, 2, 0 become 1, 2, 3; sequences 1, 1 fail on the second with WRR022;
                // a first sequence of 3 gives WRR023. The continue statements re-test the loop
                // condition, which ends the loop once a code is set.
                if ("".equals(codeError) && wearer.getWearerEmployments() != null) {
                    Iterator it = wearer.getWearerEmployments().iterator();
                    while ("".equals(codeError) && it.hasNext()) {
                        WearerEmployment wEmpl = (WearerEmployment) it.next();
                        // The back reference is needed before addWearerInventory, which reaches
                        // the wearer and its customer through the employment.
                        wEmpl.setWearer(wearer);
                        if (wEmpl.getSequenceNumber() == 0) {
                            crtWearerEmplSequence++;
                        } else {
                            if (wEmpl.getSequenceNumber() == crtWearerEmplSequence) {
                                codeError = "WRR022";
                                continue;
                            } else if (wEmpl.getSequenceNumber() - crtWearerEmplSequence == 1) {
                                crtWearerEmplSequence = (int) wEmpl.getSequenceNumber();
                            } else {
                                codeError = "WRR023";
                                continue;
                            }
                        }
                        // The chosen number is stored back as a short. fillWearerEmployment then
                        // receives a flag that is true once an earlier employment of this wearer
                        // got a dispenser, which makes a second one fail with WRR011.
                        wEmpl.setSequenceNumber((short) crtWearerEmplSequence);
                        // Populate WearerEmployment data related to Delivery Point, Locker or Garment Dispenser
                        codeError = fillWearerEmployment(wEmpl, wearer, aGarmentDispenserLinkedToWearer, customerGarmentDispenser);
                        // After filling, an employment needs at least one of delivery point,
                        // locker or dispenser. fillWearerEmployment clears the delivery point when
                        // it resolves a locker or a dispenser, so this tests what is left after
                        // that.
                        if ("".equals(codeError) && wEmpl.getDeliveryPoint() == null && wEmpl.getLocker() == null && wEmpl.getGarmentDispenser() == null) {
                            codeError = "WRR004";
                        }
                        if ("".equals(codeError) && wEmpl.getGarmentDispenser() != null) {
                            aGarmentDispenserLinkedToWearer = true;
                        }
                        // pt fiecare wearer employement se fac inventory
                        if ((wEmpl.getWorkOrderList() != null && !wEmpl.getWorkOrderList().isEmpty()) || (wEmpl.getWearerInventories() == null || wEmpl.getWearerInventories().size() < 1)) {
                            // The input lines are copied and the employment's list replaced by an
                            // empty one, because addWearerInventory appends a newly built
                            // WearerInventory for each valid line; with saveRecordToDB false
                            // nothing is written here, and the rebuilt list stays on the
                            // employment that pdWearer.create receives.
                            ArrayList wearerInventories = new ArrayList();
                            if (wEmpl.getWearerInventories() != null) {
                                wearerInventories.addAll(wEmpl.getWearerInventories());
                            }
                            wEmpl.setWearerInventories(new ArrayList<WearerInventory>());
                            Iterator itWI = wearerInventories.iterator();
                            while ("".equals(codeError) && itWI.hasNext()) {
                                WearerInventory wi = (WearerInventory) itWI.next();
                                wi.setWearerEmployment(wEmpl);
                                addWearerInventory(wEmpl, wi, "New", false);
                                // addWearerInventory reports only through msgResponse, so its code
                                // is read back here to stop at the first failing line.
                                codeError = msgResponse.getCode();
                            }
                        } else {
                            // Inventory lines are accepted only together with a work order: an
                            // employment with lines but without work orders gets WRR047, while one
                            // with work orders, or without lines, goes on.
                            codeError = "WRR047";
                        }
                    }
                }

                // The wearer is stored only after every employment and inventory line passed, and
                // work orders are generated only after that, from the stored employments.
                if ("".equals(codeError)) {
                    // daca s-a creat cu succes wearer-ul, se verifica pe ce WE s-a creat wo
                    pdWearer.create(wearer);

                    List createdWEmpls = wearer.getWearerEmployments();

                    Iterator itCreateWE = createdWEmpls.iterator();
                    while ("".equals(codeError) && itCreateWE.hasNext()) {
                        WearerEmployment wEmpl = (WearerEmployment) itCreateWE.next();

                        // Only the first work order of each employment is used; its reason code
                        // and deliverFrom are checked before generation.
                        if ("".equals(codeError) && wEmpl.getWorkOrderList() != null && wEmpl.getWorkOrderList().size() >= 1) {
                            long reasonCodeID = -1;
                            WorkOrder wo = (WorkOrder) wEmpl.getWorkOrderList().get(0);
                            try {
                                // An unknown reason code gives WRR017 and leaves reasonCodeID at
                                // -1, which also keeps generation from running.
                                reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
                            } catch (Exception ex) {
                                if (levelLog != 2) {
                                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                }

                                codeError = "WRR017";
                            }
                            int deliverFrom = (int) wo.getDeliverFrom();
                            // deliverFrom must lie in 0 to 2; for example 3 gives ABS005,
                            // overwriting WRR017 when both fail.
                            boolean deliverFromCond = (deliverFrom >= 0 && deliverFrom <= 2);

                            if (!deliverFromCond) {
                                codeError = "ABS005";
                            }

                            if ("".equals(codeError) && reasonCodeID > 0) {
                                // Generation runs with duplicate checking and forwarded-collection
                                // checking off, the phased-delivery value from
                                // calculatePhasedDelivery and the cached default priority.
                                wo = workOrderGenerator.generateWorkOrderFromWEBService(wEmpl.getID(), reasonCodeID, wo.getEntryDate(), wo.getReferenceNumber(), wo.getRemark(), calculatePhasedDelivery(wearer, wo), /*checkForDuplicate*/false, webUser, /*checkForwardedColl*/false, deliverFrom, getDefaultOrderPriority().getID());
                                // A returned order without a positive ID that was refused for the
                                // garments budget gives WRR043; otherwise the employment's order
                                // list is replaced by the generated order so that it appears in
                                // the response XML.
                                if (wo != null && wo.getID() <= 0 && wo.isNotCreatedBecauseOfGarmentBudget()) {
                                    codeError = "WRR043";
                                } else {
                                    wEmpl.setWorkOrderList(new ArrayList<WorkOrder>());
                                    if (wo != null) {
                                        wEmpl.getWorkOrderList().add(wo);
                                    }
                                }
                            }
                        }
                    }
                }

                // The message is looked up for every code, the empty one included.
                errorMsg = ErrorMessages.getInstance().getMessage(codeError);
                if (!"".equals(codeError)) {
                    returnCode = "ERROR";
                }
                if ("".equals(codeError)) {
                    // This commit or rollback decides whether the wearer created above stays; a
                    // code set while generating work orders undoes the whole wearer.
                    Transaction.commit();
                } else {
                    Transaction.rollback();
                }
            }
        } catch (ServerArchipelException | ABSWebServiceException ex) {
            // Only these two exception types are caught. An ABSWebServiceException, such as the
            // WRR049 one above, is answered with ABS008 and its detailed plus additional message;
            // a ServerArchipelException with the first 1000 characters of its message.
            Transaction.rollback();
            errorMsg = ABSStringUtils.substr(ex.getMessage(), 1000);
            if (ex instanceof ABSWebServiceException) {
                codeError = "ABS008";
                errorMsg = ((ABSWebServiceException) ex).getDetailedErrorMessage() + ((ABSWebServiceException) ex).getAditionalErrorMessage();
            }
            returnCode = "ERROR";

            if (levelLog != 2) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error importing wearer!");
            }
        } finally {
            try {
                // finally also runs after the replay return; assigning response here does not
                // change the value already returned there. The XML is built from the request
                // wearer, including generated work orders when there were any.
                response = ProcessAddWearer.convertWearerToXML(wearer);
            } catch (IOException ex1) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field !");
                }
            }
            msgResponse.setMessageID(messageID);
            msgResponse.setResponseCode(returnCode);
            msgResponse.setCode(codeError);
            msgResponse.setMessage(errorMsg);

            if (createWebServiceLog) {
                try {
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        msgResponse.setResponseCode("OK");
                        msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.addWearer " + messageID + msgResponse.getResponseCode());
                    } else {
                        // Writes the outcome with transaction type New, the final code and message
                        // and the XML as data; a failure to log is only logged.
                        isProcessedWebServiceLog(messageID, "New", function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null, codeAdditional);
                    }
                } catch (Exception ex1) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when store/create web service log record!");
                    }
                }
            }
        }
        return response;
    }

    /**
     * Insert variant: with no existing employment passed, any locker that is not free fails with
     * WRR007.
     */
    protected String fillWearerEmployment(WearerEmployment wEmpl, Wearer wearer, boolean aGarmentDispenserLinkedToWearer, CustomerGarmentDispenser customerGarmentDispenser) throws ServerArchipelException {
        return fillWearerEmployment(wEmpl, null, wearer, aGarmentDispenserLinkedToWearer, customerGarmentDispenser);
    }
    // Resolves the references of the employment and returns an error code, or "" when it is valid
    protected String fillWearerEmployment(WearerEmployment wEmpl, WearerEmployment wEmplToUpdate, Wearer wearer, boolean aGarmentDispenserLinkedToWearer, CustomerGarmentDispenser customerGarmentDispenser) throws ServerArchipelException {

        // Checks run in a fixed order and each runs only while the code is still empty, so the
        // first failure is returned. The department is resolved before the distribution point
        // because that second lookup keys on the department ID set by the first.
        String codeError = "";
        //Check Department (CUS003)
        if((wEmpl.getDistributionPoint() != null) && ("".equals(codeError))){
            try {
                // The department number is looked up within the customer; not found gives CUS003.
                long deptID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2, new String[]{"CUSTOMER_ID", "DEPARTMENTNUMBER"}, new Object[]{wearer.getCustomer().getID(), wEmpl.getDistributionPoint().getDepartment().getNumber()});
                wEmpl.getDistributionPoint().getDepartment().setID(deptID);
            } catch (Exception ex) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "CUS003";
            }
        }

        //Check DistributionPoint (CUS004)
        if((wEmpl.getDistributionPoint() != null) && ("".equals(codeError))){
            try {
                // The distribution point number is looked up within the department just resolved;
                // not found gives CUS004.
                long distribPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2, new String[]{"DEPARTMENT_ID", "DISTRIBUTIONPOINTNUMBER"}, new Object[]{wEmpl.getDistributionPoint().getDepartment().getID(), wEmpl.getDistributionPoint().getDistributionPointNumber()});
                wEmpl.getDistributionPoint().setID(distribPointID);
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS004";
            }
        }

        //start  evaluate Function Nr (WRR003)
        if((wEmpl.getWearerFunction() != null) && (wEmpl.getWearerFunction().getCode() != null) && (!"".equals(wEmpl.getWearerFunction().getCode().trim())) && ("".equals(codeError))){
            // A function code that is null or blank is skipped rather than refused; an unknown one
            // gives WRR003.
            try {
                long wearerFunctionID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", 2, new String[]{"CUSTOMER_ID", "CODE"}, new Object[]{wearer.getCustomer().getID(), wEmpl.getWearerFunction().getCode()});
                wEmpl.getWearerFunction().setID(wearerFunctionID);
            } catch (Exception ex) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "WRR003";
            }
        }//end  evaluate Function Nr (WRR003)

        //start  evaluate Delivery Point (CUS005)
        if ((wEmpl.getDeliveryPoint() != null) && (wEmpl.getDeliveryPoint().getCode() != null) && (!"".equals(wEmpl.getDeliveryPoint().getCode().trim())) && ("".equals(codeError))) {
            // Same for the delivery point: a blank code is skipped, an unknown one gives CUS005.
            try {
                long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2, new String[]{"CUSTOMER_ID", "CODE"}, new Object[]{wearer.getCustomer().getID(), wEmpl.getDeliveryPoint().getCode()});
                wEmpl.getDeliveryPoint().setID(deliveryPointID);
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS005";
            }
        }//end  evaluate Delivery Point (CUS005)

        //start  evaluate "Locker consistency"
        if ("".equals(codeError) && wEmpl.getLocker() != null && (wEmpl.getLocker().getLocker() == null || "".equals(wEmpl.getLocker().getLocker()))
                && (wEmpl.getLocker().getBank() != null && !"".equals(wEmpl.getLocker().getBank()))) {
            // A bank without a locker number is refused; a locker number without a bank is looked
            // up as it is.
            codeError = "WRR005";
        }

        long lockerID = 0;
        if ("".equals(codeError) && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null && (!"".equals(wEmpl.getLocker().getLocker().trim()))) {
            try {
                // Look up the locker, within the delivery point when one is given
                if (wEmpl.getDeliveryPoint() != null) {
                    // The delivery point ID resolved above narrows the lookup to lockers of that
                    // delivery point; without a delivery point only customer, bank and number are
                    // used.
                    lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4, new String[]{"CUSTOMER_ID", "BANK", "LOCKER", "DELIVERYPOINT_ID"},
                            new Object[]{wearer.getCustomer().getID(), wEmpl.getLocker().getBank(), wEmpl.getLocker().getLocker(), wEmpl.getDeliveryPoint().getID()});
                } else {
                    lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 3, new String[]{"CUSTOMER_ID", "BANK", "LOCKER"},
                            new Object[]{wearer.getCustomer().getID(), wEmpl.getLocker().getBank(), wEmpl.getLocker().getLocker()});
                }
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                // A locker number that matches no locker gives WRR006.
                codeError = "WRR006";
            }
        }//end  evaluate "Locker consistency"
        if ("".equals(codeError) && lockerID > 0L) {
            // The found locker replaces the request object and is loaded from the database; the
            // delivery point is cleared because the employment then goes through the locker.
            wEmpl.setLocker(new Locker(lockerID));
            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.setDeliveryPoint(null);

            // A locker whose status is not 1 (the value disconnectLocker sets when it frees a
            // locker) is accepted only on update, and only when its connected employment is the
            // one being updated; otherwise WRR007. Example: a locker connected to employment 42
            // passes when employment 42 is modified, and fails on insert or for employment 43.
            if (wEmpl.getLocker().getLockerStatus() != 1) {
                WearerEmployment connectedWE = pdLocker.getConnectedWearerEmp(lockerID);
                if ((wEmplToUpdate == null /*insert case*/) || (connectedWE == null) || connectedWE.getID() != wEmplToUpdate.getID() /*update case*/) {
                    codeError = "WRR007";
                }
            }
        }


        // A customer with obligated lockers needs a resolved locker; without one the code is
        // WRR008 and the locker reference is dropped.
        if ("".equals(codeError) && lockerID <= 0L && wearer.getCustomer().isLockerManagement()
                && wearer.getCustomer().getCustomerLockerManagement() != null && wearer.getCustomer().getCustomerLockerManagement().isUseLockerObligated()) {
            codeError = "WRR008";
            wEmpl.setLocker(null);
        }

        // For a customer without locker management, a locker number that resolved to no ID is
        // created as a new locker in status 2 for this customer. Its delivery point is the
        // employment's, or the one getDeliveryPointForRoutePlanningInfoExport returns for the
        // customer.
        if ("".equals(codeError) && lockerID <= 0L && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null && !"".equals(wEmpl.getLocker().getLocker()) && !wearer.getCustomer().isLockerManagement()) {
            //Create a new locker
            wEmpl.getLocker().setCustomer(wearer.getCustomer());
            wEmpl.getLocker().setLockerStatus((short) 2);
            //the locker's delivery point comes from the employment, otherwise from the customer's route planning delivery point
            if (wEmpl.getDeliveryPoint() != null) {
                wEmpl.getLocker().setDeliveryPoint(wEmpl.getDeliveryPoint());
            } else {
                DeliveryPoint delP = pdDeliveryPoint.getDeliveryPointForRoutePlanningInfoExport(wearer.getCustomer().getID());
                wEmpl.getLocker().setDeliveryPoint(delP);
            }

            lockerID = pdLocker.createInfo(wEmpl.getLocker());
        }
        // Any locker left on the employment is reloaded and stored with status 2, whether it was
        // found or just created; inactivateLocker refuses that status with WRR036.
        if ("".equals(codeError) && wEmpl.getLocker() != null) {
            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.getLocker().setLockerStatus((short) 2);
            pdLocker.storeInfo(wEmpl.getLocker());
        }

        //Check "garmentDispenser"
        if ("".equals(codeError) && wEmpl.getGarmentDispenser()!= null && wEmpl.getGarmentDispenser().getCode() != null && !"".equals(wEmpl.getGarmentDispenser().getCode())) {
            // Dispenser checks run only when a dispenser code is sent: the customer must use
            // dispensers (WRR010), the code must exist for the customer (WRR009), the wearer must
            // not already have one (WRR011), and a locker may not be set as well (WRR012). A found
            // dispenser clears the delivery point.
            if (!wearer.getCustomer().isUsesGarmentDispenser()) {
                //-- Dispensermanagement is not active
                codeError = "WRR010";
            }

            if ("".equals(codeError)) {
                try {
                    long garmentDispenserID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", 2, new String[]{"CUSTOMER_ID", "CODE"},
                            new Object[]{wearer.getCustomer().getID(), wEmpl.getGarmentDispenser().getCode()});

                    //-- Garment dispenser was found
                    wEmpl.getGarmentDispenser().setID(garmentDispenserID);
                    wEmpl.setDeliveryPoint(null);
                } catch (Exception e) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }

                    //-- The dispensercode does not correspond any Garmentdispenser
                    codeError = "WRR009";
                }
            }

            if("".equals(codeError) && aGarmentDispenserLinkedToWearer){
                codeError = "WRR011";
            }

            if ("".equals(codeError) && wEmpl.getGarmentDispenser() != null && wEmpl.getLocker() != null) {
                //-- It is not possible to connect an WearerEmployment to a Locker and a garmentdispenser
                codeError = "WRR012";
            }
        }
        // Without a dispenser code, a customer whose dispenser setup makes dispensers obligatory
        // gets WRR045; a null setup, as left by a failed load, skips this.
        if("".equals(codeError) && (wEmpl.getGarmentDispenser() == null || wEmpl.getGarmentDispenser().getCode() == null || "".equals(wEmpl.getGarmentDispenser().getCode()))
                && ((customerGarmentDispenser != null) && customerGarmentDispenser.isUseDispenserObligated()) ){
            codeError = "WRR045";
        }
        // The card number goes with the dispenser: it is cleared when there is none and required
        // when there is one (WRR042).
        if("".equals(codeError)){
            if(wEmpl.getGarmentDispenser()==null){
                wEmpl.setCardNumber(null);
            }else if(wEmpl.getCardNumber()==null||"".equals(wEmpl.getCardNumber())){
                codeError = "WRR042";
            }
        }
        // Dispense credit is 0 without a dispenser. With one and no credit sent, the wearer
        // function's default credit is loaded, or 1 is used when there is no function; a sent
        // non-zero credit is kept.
        if("".equals(codeError)){
            if(wEmpl.getGarmentDispenser()==null){
                wEmpl.setDispenseCredit(0);
            }else if(wEmpl.getDispenseCredit() == 0){ //no credit set yet: use the wearer function's default
                if(wEmpl.getWearerFunction()!= null){
                    pdWearerFunction.loadInfo(wEmpl.getWearerFunction());
                    wEmpl.setDispenseCredit(wEmpl.getWearerFunction().getDefaultDispenseCredit());
                }else{
                    wEmpl.setDispenseCredit(1);
                }
            }
        }
        // Runs even when a code was set; with the budget module each employment is also marked to
        // create budget transactions after its insert.
        if(useWEARERGARMENTSBUDGET){
            wEmpl.setGarmentsBudgetChangeDate(wearer.getDateActive());
            wEmpl.setCreateBudgetTransAfterInsert(true);
        }else{
            wEmpl.setGarmentsBudgetChangeDate(null);
        }
        return codeError;
    }

    /**
     * Frees a locker only when at most one employment is connected to it, the one being changed:
     * it is reloaded, set to status 1, cut from its employment and stored. A null locker, or one
     * shared by more employments, is left as it is.
     */
    private void disconnectLocker(Locker locker) throws Exception {
        if (locker != null && pdLocker.getNoOfConnectedEmployments(locker.getID()) <= 1) {
            pdLocker.load(locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }
    }

    @AbsTransactional(doCommit = true)
    public String modifyWearer(Wearer wearer, String messageID, String function, String application, String strCustomer,
            String webUser, boolean doModifyWearer, Boolean changedDummyForPool) throws JAXBException,
            ServerArchipelException {
        boolean isGDUnimat = false;
        Wearer wearerToUpdate = new Wearer();
        String response = "";
        Date curentDate = Date.valueOf(LocalDate.now());
        String codeError = "";
        String returnCode = "";
        boolean aGarmentDispenserLinkedToWearer = false;
        CustomerGarmentDispenser customerGarmentDispenser = null;
        String errorMsg = "";
        int crtWearerEmplSequence = 0;
        boolean createWebServiceLog = true;
        WebServiceLog wsLog = null;
        String codeAdditional = "";
        try {
            returnCode = "OK";
            initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);
            wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = Date.valueOf(LocalDate.now());
            // Same replay check as addWearer; the stored return code is OK here, so the response
            // code built from it carries the marker that finally looks for.
            if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function)
                    && ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
                returnCode = "OK";

                msgResponse.setMessageID(messageID);
                returnCode = wsLog.getReturnCode() + " - Record already processed";
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction()
                        + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";

                return response;
            }

            try {
                // Any failure resolving the customer number gives CUS001 and skips everything
                // below.
                long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
                        Long.valueOf(wearer.getCustomer().getNumber()));
                wearer.getCustomer().setID(customerID);
            } catch (Exception ex) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "CUS001"; // Invalid Customer number, the customer cannot be found.
            }
            if (!"".equals(codeError)) {
                // The error has already occurred
            } else {
                // Unlike in addWearer, loading the customer happens outside the inner try, so an
                // exception here goes to the outer catch instead of becoming CUS001.
                pdCustomer.loadInfo(wearer.getCustomer());
                if (wearer.getCustomer().isLockerManagement()) {
                    try {
                        CustomerLockerManagement clm = new CustomerLockerManagement(wearer.getCustomer().getID());
                        pdCustomerLockerManagement.loadInfo(clm, false);
                        wearer.getCustomer().setCustomerLockerManagement(clm);
                    } catch (NoDataFoundException e) { // Do nothing; no data found means no customer locker management defined for customer
                    }
                }
                customerGarmentDispenser = new CustomerGarmentDispenser(wearer.getCustomer().getID());
                try {
                    pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
                    isGDUnimat = (customerGarmentDispenser.getInterfaceI() == 3 || customerGarmentDispenser.getInterfaceI() == 4);
                } catch (Exception e) {
                    customerGarmentDispenser = null;
                }
                // Same inactive rule as addWearer: on or before today and not the maximum date
                // gives CUS002.
                if (ABSDateUtils.compareSQLDates(wearer.getCustomer().getDateInactive(), curentDate) <= 0
                        && ABSDateUtils.compareSQLDates(wearer.getCustomer().getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0) {
                    codeError = "CUS002"; // The customer is set to inactive.
                }
            }
            long wearerID = 0L;
            long saveCustomerID = 0L;
            long saveWearerNumber = 0L;
            if (!"".equals(codeError)) {
                // The error has already occurred
            } else {
                try {
                    // The wearer is found by customer ID and wearer number and loaded into
                    // wearerToUpdate, which is what gets stored; the request wearer only supplies
                    // changes. A missing wearer or any exception in this block gives WRR018.
                    wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2,
                            new String[] { "CUSTOMER_ID", "WEARERNUMBER" },
                            new Object[] { Long.valueOf(wearer.getCustomer().getID()), Long.valueOf(wearer.getWearerNumber()) });
                    // The customer ID and wearer number used for the lookup are kept here and
                    // written back onto wearerToUpdate before storeInfo.
                    saveCustomerID = wearer.getCustomer().getID();
                    saveWearerNumber = wearer.getWearerNumber();
                    wearerToUpdate.setID(wearerID);
                    pdWearer.loadInfo(wearerToUpdate);
                    wearerToUpdate.setCustomer(wearer.getCustomer());
                    // The sent inactive date must not be before today (WRR019) and a sent active
                    // date not before the customer's (WRR020); when both fail, WRR020 is the code
                    // left.
                    if (ABSDateUtils.compareSQLDates(curentDate, wearer.getDateInactive()) > 0) {
                        codeError = "WRR019"; // The inactive date must not be before the current date
                    }
                    if (wearer.getDateActive() != null && ABSDateUtils.compareSQLDates(wearer.getCustomer().getDateActive(), wearer.getDateActive()) > 0) {
                        codeError = "WRR020"; // The active date must not be before the customer active date
                    }
                } catch (Exception ex) {
                    // Record does not yet exist
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    }
                    codeError = "WRR018"; // Wearer cannot be found
                }
            }
            if (!"".equals(codeError) || !doModifyWearer) {
                // The error has already occurred or the wearer itself is not to be modified
            } else {
                // Merge rule: each text field is copied only when sent non-empty, so an empty or
                // missing field keeps the stored value instead of clearing it.
                if (wearer.getFullName() != null && !"".equals(wearer.getFullName())) {
                    wearerToUpdate.setFullName(wearer.getFullName());
                }
                if (wearer.getSearchName() != null && !"".equals(wearer.getSearchName())) {
                    wearerToUpdate.setSearchName(wearer.getSearchName());
                }
                if (wearer.getEmblemName() != null && !"".equals(wearer.getEmblemName())) {
                    wearerToUpdate.setEmblemName(wearer.getEmblemName());
                }
                if (wearer.getFirstName() != null && !"".equals(wearer.getFirstName())) {
                    wearerToUpdate.setFirstName(wearer.getFirstName());
                }
                if (wearer.getCustomerEmployeeNumber() != null && !"".equals(wearer.getCustomerEmployeeNumber())) {
                    wearerToUpdate.setCustomerEmployeeNumber(wearer.getCustomerEmployeeNumber());
                }
                // Checked only when the wearer itself is modified; as in addWearer, the exception
                // ends in the outer catch with code ABS008.
                if ("".equals(codeError) && wearer.getCustomer().isUsesGarmentDispenser() && isGDUnimat && wearer.getCustomerEmployeeNumber() == null) {
                    codeError = "WRR049";
                    throw new ABSWebServiceException("WRR049", "Wearer administration number must be provided.",
                            "The wearer administration number is mandatory when the customer is setup for using a garment dispenser and the garment "
                            + "dispenser has a 'Unimat' interface.");
                }
                // A blank sex character means none was sent. The gender detail is taken from the
                // request only for sex S and cleared for every other value.
                if (wearer.getSex() != ' ') {
                    wearerToUpdate.setSex(wearer.getSex());
                    wearerToUpdate.setMyGender((wearer.getSex() == 'S' ? wearer.getMyGender() : null));
                }
                if (changedDummyForPool != null) {
                    wearerToUpdate.setDummyForPool(changedDummyForPool);
                }

                if (wearer.getDateActive() != null) {
                    wearerToUpdate.setDateActive(wearer.getDateActive());
                }
                if (wearer.getRemark() != null && !"".equals(wearer.getRemark())) {
                    wearerToUpdate.setRemark(wearer.getRemark());
                }

                ExceptionHandlerServer.addToLogOnly("WEARER ID: " + wearerToUpdate.getID() +
                        " CID: " + wearerToUpdate.getCustomer().getID() + " WN: " + wearerToUpdate.getWearerNumber());
                // restore the customer ID and wearer number found by the lookup before storing
                wearerToUpdate.getCustomer().setID(saveCustomerID);
                wearerToUpdate.setWearerNumber(saveWearerNumber);
                ExceptionHandlerServer.addToLogOnly("WEARER ID: " + wearerToUpdate.getID() +
                        " CID: " + wearerToUpdate.getCustomer().getID() + " WN: " + wearerToUpdate.getWearerNumber());
                pdWearer.storeInfo(wearerToUpdate);
            }
            // Employments are handled even when doModifyWearer is false; the loop stops at the
            // first code.
            if (wearer.getWearerEmployments() != null) {
                Iterator it = wearer.getWearerEmployments().iterator();
                while ("".equals(codeError) && it.hasNext()) {
                    WearerEmployment wEmpl = (WearerEmployment) it.next();
                    long wearerEmploymentID = -1L;
                    wEmpl.setWearer(wearerToUpdate);
                    // For an insert, a sequence of 0 takes the first free one from the database; a
                    // sent one must differ from the last one inserted in this request (WRR022),
                    // lie in 1 to 5 (WRR024) and equal the first free sequence (WRR023). Example:
                    // when getFirstAvailableSequence returns 3, a sent 3 passes and a sent 4 gives
                    // WRR023.
                    if (wEmpl.getDbFlag() == 'I') {
                        //if flag='I', check that the sequence number is the next available one
                        if (wEmpl.getSequenceNumber() == 0) { // sequence number is not provided
                            crtWearerEmplSequence = pdWearerEmployment.getFirstAvailableSequence(wearerToUpdate.getID());
                        } else if (wEmpl.getSequenceNumber() == crtWearerEmplSequence) { // sequence number is the same as the previously created one
                            codeError = "WRR022";
                            continue;
                        } else if (wEmpl.getSequenceNumber() > 5 || wEmpl.getSequenceNumber() < 1) { // sequence number not between 1 and 5
                            codeError = "WRR024";
                            continue;
                        } else {
                            crtWearerEmplSequence = wEmpl.getSequenceNumber();
                            if (crtWearerEmplSequence != pdWearerEmployment.getFirstAvailableSequence(wearerToUpdate.getID())) {
                                codeError = "WRR023"; // provided sequence number is not the next available one
                                continue;
                            }
                        }

                        //get the sequence
                        wEmpl.setSequenceNumber((short) crtWearerEmplSequence);

                        try {
                            //check the sequence number already used
                            wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
                                    new String[] { "WEARER_ID", "SEQUENCENUMBER" },
                                    new Object[] { Long.valueOf(wearerID), Long.valueOf(wEmpl.getSequenceNumber()) });
                            // A second guard against reuse: an existing employment with the chosen
                            // sequence gives WRR022. The lookup raises when there is none, which
                            // is the expected case here.
                            if (wearerEmploymentID > 0L) {
                                codeError = "WRR022"; // sequence number already used
                                continue;
                            }
                        } catch (Exception e) {
                            //No error if it does not exist
                        }
                        // The four-argument overload passes no existing employment, so an occupied
                        // locker gives WRR007 for an insert.
                        codeError = fillWearerEmployment(wEmpl, wearerToUpdate, aGarmentDispenserLinkedToWearer, customerGarmentDispenser);
                        if ("".equals(codeError) && wEmpl.getDeliveryPoint() == null && wEmpl.getLocker() == null
                                && wEmpl.getGarmentDispenser() == null) {
                            codeError = "WRR004";
                        }
                        if ("".equals(codeError) && wEmpl.getGarmentDispenser() != null) {
                            aGarmentDispenserLinkedToWearer = true;
                        }
                        // New employments are created without the sent inventory lines.
                        wEmpl.setWearerInventories(null); // new employments are created without wearer inventories
                        if ("".equals(codeError)) {
                            pdWearerEmployment.create(wEmpl);
                        }
                    } else if (wEmpl.getDbFlag() == 'U') {
                        //if flag='U', update
                        WearerEmployment wearerEmploymentToUpdate = null;
                        // For an update the stored employment with the sent sequence number is
                        // loaded; none gives WRR024.
                        try {
                            wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
                                    new String[] { "WEARER_ID", "SEQUENCENUMBER" },
                                    new Object[] { Long.valueOf(wearerID), Long.valueOf(wEmpl.getSequenceNumber()) });
                            wearerEmploymentToUpdate = new WearerEmployment(wearerEmploymentID);
                            pdWearerEmployment.load(wearerEmploymentToUpdate);
                            wearerEmploymentToUpdate.setWearer(wearerToUpdate);
                        } catch (Exception ex) {
                            if (levelLog != 2) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                            }
                            codeError = "WRR024";
                            continue;
                        }

                        // A distribution point that is missing or still has ID -1 means keep the
                        // stored one; a department with a non-zero number sent along with it
                        // replaces the stored point's department.
                        Department saveDept = null;
                        if (wEmpl.getDistributionPoint() != null && wEmpl.getDistributionPoint().getID() == -1
                                && wEmpl.getDistributionPoint().getDepartment() != null && wEmpl.getDistributionPoint().getDepartment().getNumber() != 0) {
                            saveDept = wEmpl.getDistributionPoint().getDepartment();
                        }
                        if (wEmpl.getDistributionPoint() == null || wEmpl.getDistributionPoint().getID() == -1) {
                            // keep the current distribution point, with the given department if any
                            wEmpl.setDistributionPoint(wearerEmploymentToUpdate.getDistributionPoint());
                            if (saveDept != null) {
                                wEmpl.getDistributionPoint().setDepartment(saveDept);
                            }
                        }

                        // The stored employment is passed so that a locker already connected to it
                        // does not fail with WRR007.
                        codeError = fillWearerEmployment(wEmpl, wearerEmploymentToUpdate, wearerToUpdate, aGarmentDispenserLinkedToWearer, customerGarmentDispenser);
                        if (!"".equals(codeError)) {
                            continue;
                        } else {

                            // After validation the request is merged into the stored employment: a
                            // resolved delivery point replaces locker and dispenser and frees the
                            // old locker; a locker or a dispenser replaces the delivery point; a
                            // dispenser without a new locker frees the old locker; a locker
                            // without a dispenser clears the dispenser.
                            if (wEmpl.getDeliveryPoint() != null && wEmpl.getDeliveryPoint().getID() != -1) {
                                wearerEmploymentToUpdate.setDeliveryPoint(wEmpl.getDeliveryPoint());
                                disconnectLocker(wearerEmploymentToUpdate.getLocker());
                                wearerEmploymentToUpdate.setLocker(null);
                                wearerEmploymentToUpdate.setGarmentDispenser(null);
                            }
                            // fillWearerEmployment sets the credit to 0 when no dispenser is sent,
                            // so only a non-zero credit overwrites the stored one.
                            if (wEmpl.getDispenseCredit() != 0) {
                                wearerEmploymentToUpdate.setDispenseCredit(wEmpl.getDispenseCredit());
                            }
                            if (wEmpl.getDispenseCredit() != 0 || (wEmpl.getDistributionPoint() != null && wEmpl.getDistributionPoint().getDepartment() != null)) {
                                wearerEmploymentToUpdate.setDistributionPoint(wEmpl.getDistributionPoint());
                            }
                            if (wEmpl.getLocker() != null) {
                                wearerEmploymentToUpdate.setLocker(wEmpl.getLocker());
                                wearerEmploymentToUpdate.setDeliveryPoint(null);
                            }
                            if (wEmpl.getGarmentDispenser() != null) {
                                wearerEmploymentToUpdate.setGarmentDispenser(wEmpl.getGarmentDispenser());
                                wearerEmploymentToUpdate.setDeliveryPoint(null);
                                if (wEmpl.getLocker() == null && wearerEmploymentToUpdate.getLocker() != null) {
                                    disconnectLocker(wearerEmploymentToUpdate.getLocker());
                                    wearerEmploymentToUpdate.setLocker(null);
                                }
                            }
                            if (wEmpl.getLocker() != null && wEmpl.getGarmentDispenser() == null) {
                                wearerEmploymentToUpdate.setGarmentDispenser(null);
                            }
                            // Card number and function are taken only when sent; a null keeps the
                            // stored value.
                            if (wEmpl.getCardNumber() != null) {
                                wearerEmploymentToUpdate.setCardNumber(wEmpl.getCardNumber());
                            }
                            if (wEmpl.getWearerFunction() != null) {
                                wearerEmploymentToUpdate.setWearerFunction(wEmpl.getWearerFunction());
                            }
                            // Copies the department ID resolved by fillWearerEmployment onto the
                            // stored distribution point's department object.
                            if (wearerEmploymentToUpdate.getDistributionPoint() != null && wEmpl.getDistributionPoint() != null
                                    && wEmpl.getDistributionPoint().getDepartment() != null) {
                                wearerEmploymentToUpdate.getDistributionPoint().getDepartment().setID(wEmpl.getDistributionPoint().getDepartment().getID());
                            }

                            // Marks that this wearer now has a dispenser, so a later employment
                            // with one in the same request fails with WRR011.
                            if ("".equals(codeError) && wearerEmploymentToUpdate.getGarmentDispenser() != null) {
                                aGarmentDispenserLinkedToWearer = true;
                            }
                            if ("".equals(codeError)) {
                                pdWearerEmployment.store(wearerEmploymentToUpdate);
                            }
                        }

                    } else {
                        //any other flag: delete
                        WearerEmployment wearerEmploymentToDelete = new WearerEmployment();
                        wearerEmploymentID = -1L;
                        try {
                            wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
                                    new String[] { "WEARER_ID", "SEQUENCENUMBER" },
                                    new Object[] { Long.valueOf(wearerID), Long.valueOf(wEmpl.getSequenceNumber()) });
                            wearerEmploymentToDelete = new WearerEmployment(wearerEmploymentID);
                            pdWearerEmployment.load(wearerEmploymentToDelete);
                            wearerEmploymentToDelete.setWearer(wearerToUpdate);
                        } catch (Exception ex) {
                            if (levelLog != 2) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                            }
                            codeError = "WRR024";
                            continue;
                        }

                        //The delete of the wearer employment is not allowed while there are outstanding work orders or assigned items.
                        ArrayList workOrders = pdWorkOrder.getOutstandingWOPerWearerEmployment(wearerEmploymentID);
                        if (workOrders != null && !workOrders.isEmpty()) {
                            codeError = "WRR025";
                            continue;
                        }

                        long invQty = pdWearerInventory.getInventoryQtyPerWearerEmployment(wearerEmploymentID);

                        if (invQty > 0L) {
                            codeError = "WRR025";
                            continue;
                        }
                        // The delete goes through garmentService with the resolved employment ID
                        // only.
                        garmentService.deleteWearerEmployment(wearerEmploymentID);
                    }
                    // The resolved ID is written onto the request employment so that it appears in
                    // the XML built from the request wearer.
                    if (wearerEmploymentID > 0L) {
                        wEmpl.setID(wearerEmploymentID);
                    }
                }
            }

            errorMsg = ErrorMessages.getInstance().getMessage(codeError);
            if (!"".equals(codeError)) {
                returnCode = "ERROR";
            }
            if ("".equals(codeError)) {
                Transaction.commit();
            } else {
                Transaction.rollback();
            }
            // Runs only after the first commit, so an exception from the name refresh reaches the
            // catch block with the wearer changes already committed.
            if ("".equals(codeError) && wearerToUpdate.getCustomer() != null) {
                pdWearer.updateWearerEmploymentNames(wearerToUpdate.getCustomer().getID(),
                        wearerToUpdate.getWearerNumber());
                Transaction.commit();
            }
        } catch (Exception ex) {
            // Unlike addWearer, every exception type is caught here; only the ones that are not
            // ABSWebServiceException are logged.
            Transaction.rollback();
            errorMsg = ABSStringUtils.substr(ex.getMessage(), 1000);
            returnCode = "ERROR";
            if (ex instanceof ABSWebServiceException) {
                codeError = "ABS008";
                errorMsg = ((ABSWebServiceException) ex).getDetailedErrorMessage() + ((ABSWebServiceException) ex).getAditionalErrorMessage();
            } else {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error importing wearer!");
                }
            }
        } finally {
            // The XML is built from the request wearer. On a replay the response code keeps the
            // suffixed return code, only the message is shortened, and no new log is written.
            if (createWebServiceLog) {
                try {
                    response = ProcessModifyWearer.convertWearerToXML(wearer);
                } catch (IOException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data field for WebServiceLog!");
                }
                try {
                    msgResponse.setMessageID(messageID);
                    msgResponse.setResponseCode(returnCode);
                    msgResponse.setCode(codeError);
                    msgResponse.setMessage(errorMsg);
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.modifWearer " + messageID + msgResponse.getResponseCode());
                    } else {
                        isProcessedWebServiceLog(messageID, "Update", function, application, strCustomer, webUser, returnCode, codeError,
                                errorMsg, response, null, codeAdditional);
                    }
                } catch (Exception ex) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
                    }
                }

            }
        }
        return response;
    }

    /**
     * Quits a wearer: validates customer and wearer, sets the inactive date and flag,
     * optionally releases lockers, and records the call in the web service log.
     */
    @AbsTransactional(doCommit = true)
    public String quitWearer(Wearer recWearer, String messageId, String function, String responseType, String strCustomerNumber, String webUserName)
            throws JAXBException, ServerArchipelException {
        // autoFlag is filled in the flag step; the flag, the new inactive date and any locker
        // release are applied only when every check before them passed.
        Flag autoFlag = null;
        Wearer curWearer = new Wearer();
        String re = "";
        boolean doCancelWorkOrders;
        boolean doReleaseLockers;
        java.sql.Date curentDate = java.sql.Date.valueOf(LocalDate.now());
        String codeError = "";
        String codeSevere = "";
        String returnCode = "";
        String errorMsg = "";
        // The wearer's previous pool flag decides whether updateWearerAndLockerOnTrans cancels
        // work orders, and the current pool flag whether lockers are released below.
        doCancelWorkOrders = recWearer.isPrevDummyForPool(); //prev dummy...
        doReleaseLockers = recWearer.isDummyForPool(); //stay dummy...
        // In finally the first list goes to the response XML when the quit succeeded with work
        // order cancelling, the second when the code is WRR040; otherwise null is passed to the
        // converter.
        ArrayList workOrdersCausingProblems = new ArrayList();
        ArrayList workOrdersNewOrWaitingForApprove = new ArrayList();
        boolean createWebServiceLog = true;
        try {
            returnCode = "OK";
            initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);
            // The replay check uses responseType where the other methods use the application name.
            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageId, responseType);
            java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
            if (wsLog != null
                    && wsLog.getReturnCode().equals("OK")
                    && wsLog.getFunction().equalsIgnoreCase(function)
                    && ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
                returnCode = "OK";
                msgResponse.setMessageID(messageId);
                returnCode = wsLog.getReturnCode() + " - Record already processed";
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                re = wsLog.getData() != null ? wsLog.getData().toString() : "";
                return re;
            }
            //
            // quitiranje radnika
            //
            try {
                long customerId = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", recWearer.getCustomer().getNumber());
                recWearer.getCustomer().setID(customerId);
                pdCustomer.loadInfo(recWearer.getCustomer());
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS001";  //Could not find specified customer code
            }
            //Provera da li je vazeci klijent
            if (ABSDateUtils.compareSQLDates(recWearer.getCustomer().getDateActive(), curentDate) > 0
                    || ABSDateUtils.compareSQLDates(recWearer.getCustomer().getDateInactive(), curentDate) <= 0) {
                // This activity check runs even after CUS001. An active date after today, or an
                // inactive date on or before today, gives CUS002; a customer whose inactive date
                // is today counts as inactive.
                codeError = "CUS002";  //Customer not active
            }
            //Nadji zaduzenika u bazi
            long recWearerId = 0;
            if ("".equals(codeError)) {
                try {
                    Object[] eqValues;
                    String[] names;

                    eqValues = new Object[]{recWearer.getCustomer().getID(), recWearer.getWearerNumber()};
                    names = new String[]{"CUSTOMER_ID", "WEARERNUMBER"};
                    recWearerId = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, names, eqValues);

                    curWearer.setID(recWearerId);
                    pdWearer.load(curWearer);
                    curWearer.setCustomer(recWearer.getCustomer());
                    // The wearer must be active today: active date not after today and inactive
                    // date after today, else WRR019. A wearer whose inactive date is today already
                    // counts as quit.
                    if (ABSDateUtils.compareSQLDates(curWearer.getDateActive(), curentDate) > 0
                            || ABSDateUtils.compareSQLDates(curentDate, curWearer.getDateInactive()) >= 0) {
                        codeError = "WRR019";  //Zaposleni nije aktivan
                    }
                } catch (Exception e) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                    codeError = "WRR018";  //Wearer number not found
                }
            }
            // update wearer status in db
            if ("".equals(codeError)) {
                // A sent inactive date before the wearer's active date gives WRR020; without one
                // the stored inactive date is kept.
                if (recWearer.getDateInactive() != null) {
                    if (ABSDateUtils.compareSQLDates(recWearer.getDateInactive(), curWearer.getDateActive()) < 0) {
                        codeError = "WRR020"; //Date inactive preceeding date active
                    } else {
                        curWearer.setDateInactive(recWearer.getDateInactive());
                    }
                }
            }

            // flag to set on the quit wearer
            if ("".equals(codeError)) {
                // Auto flag 8 must exist in the cache; a null gives WRR044.
                autoFlag = this.appServerCache.getAutoFlag(8);
                if (autoFlag == null) {
                    codeError = "WRR044";
                }
            }
            //
            // Start of transaction
            // 
            if ("".equals(codeError)) {
                // When the wearer stays a pool dummy, each employment with a locker moves to the
                // locker's delivery point, or to its distribution point's delivery point when the
                // locker has none, and is marked U.
                if (doReleaseLockers) {
                    for (Iterator it = curWearer.getWearerEmployments().iterator(); it.hasNext();) {
                        WearerEmployment p = (WearerEmployment) it.next();
                        if (p.getLocker() != null) {
                            p.setDeliveryPoint(p.getLocker().getDeliveryPoint());
                            p.setLocker(null);
                            p.setDbFlag('U');
                            p.setWearer(curWearer);
                            if (p.getDeliveryPoint() == null) {
                                p.setDeliveryPoint(p.getDistributionPoint().getDeliveryPoint());
                            }
                        }
                    }
                }
                // The flag starts on the sent inactive date, which is null when none was sent.
                curWearer.setFlag(autoFlag);
                curWearer.setFlagStartDate(recWearer.getDateInactive());
                // This call receives the wearer with flag, dates and employment changes set above;
                // the commit or rollback below ends the transaction it runs in.
                garmentService.updateWearerAndLockerOnTrans(curWearer, true, doCancelWorkOrders, true, false);
            }
            errorMsg = ErrorMessages.getInstance().getMessage(codeError);
            if (!"".equals(codeError)) {
                returnCode = "ERROR";
            }
            //
            // End of transaction
            //
            if ("".equals(codeError)) {
                Transaction.commit();
            } else {
                Transaction.rollback();
            }
        } catch (ServerArchipelException | ABSWebServiceException ex) {
            Transaction.rollback();
            errorMsg = ABSStringUtils.substr(ex.getMessage(), 1000);
            returnCode = "ERROR";
            if (ex instanceof ABSWebServiceException) {
                codeError = "ABS008";
                errorMsg = ((ABSWebServiceException) ex).getDetailedErrorMessage()
                        + ((ABSWebServiceException) ex).getAditionalErrorMessage();
            } else {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error quit wearer!");
                }
            }
        } finally {
            if (createWebServiceLog) {
                try {
                    ArrayList workOrdersToLog = null;
                    if ("".equals(codeError) && doCancelWorkOrders) {
                        workOrdersToLog = workOrdersNewOrWaitingForApprove;
                    } else if (codeError.equals("WRR040")) {
                        workOrdersToLog = workOrdersCausingProblems;
                    }
                    try {
                        re = ProcessQuitWearer.convertWearerToXML(workOrdersToLog);
                    } catch (IOException e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data filed for webserviceLog!");
                    }
                    
                    msgResponse.setMessageID(messageId);
                    msgResponse.setResponseCode(returnCode);
                    msgResponse.setCode(codeError);
                    msgResponse.setMessage(errorMsg);
                    
                    // Same replay handling as addWearer: the replay is answered with OK and a
                    // short message and no log is written; codeSevere, empty here, is passed as
                    // the additional code.
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        msgResponse.setResponseCode("OK");
                        msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.quitWearer " + messageId+ "Record already processed");
                    } else {
                        this.isProcessedWebServiceLog(messageId, "Update",
                                                    function, responseType, strCustomerNumber, webUserName,
                                                    returnCode, codeError, errorMsg, re, null, codeSevere);
                    }
                } catch (Exception ex1) {
                   if (levelLog != 2 ) {
                        ExceptionHandlerServer.handleWithLogOnly(ex1,"Error when store/create web service log record!");
                   }
                }
            }
        }
        return re;
    }
    
    /**
     * Adds wearer inventory to the wearer employment and creates a work order.
     */
    @AbsTransactional(doCommit = true)
    public String processAddWearerInventory(WearerEmployment we, String msgRequest, String messageID, String function,
            String application, String customer, String webUser) throws JAXBException, ServerArchipelException {

        // Validates the wearer employment with the garment-customer check, creates and stores each
        // sent inventory line, then generates a work order from the first sent order. The IDs of
        // created lines and the order go into the response XML; an empty code commits, any code
        // rolls back.
        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);

        String response = "";
        WearerEmployment wearerEmployment = null;
        String msgError = "";
        String codeAdditional = "";
        String returnCode = "OK";
        // Collects the IDs of created lines for the response XML.
        ArrayList wearerInventories = new ArrayList();
        // First generated order, or null; it goes into the response either way.
        WorkOrder workOrder = null;
        boolean createWebServiceLog = true;

        try {
            // check if webservice module is active
            this.initializeWebServiceForUsage(hasWS_WEARERINVENTORY, ABSModules.WS_WEARERINVENTORY);

            // verify if process for requested application and messageID already exists
            WebServiceLog wsLog = this.pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = Date.valueOf(LocalDate.now());
            if ((wsLog != null)
                    && (wsLog.getReturnCode().equals("OK"))
                    && (wsLog.getFunction().equalsIgnoreCase(function))
                    && (ABSDateUtils.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1)) {
                returnCode = "OK";

                msgResponse.setMessageID(messageID);
                returnCode = wsLog.getReturnCode() + " - Record already processed";
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";
                return response;
            }
            // Reset so that the codes written by getWearerEmployment and addWearerInventory can be
            // tested against the empty string.
            msgResponse.setCode("");
            // With true the customer must also be a garment customer (CUS041). A null result comes
            // with a code set, so the loops below do not run on it.
            wearerEmployment = getWearerEmployment(we, true);
            if ((msgResponse.getCode().equals(""))
                    && (we.getWearerInventories() != null)) {
                Iterator it = we.getWearerInventories().iterator();

                while ((msgResponse.getCode().equals("")) && (it.hasNext())) {
                    // With saveRecordToDB true each valid line is created in the database at once;
                    // only positive IDs are collected for the response.
                    long wInventoryID = addWearerInventory(wearerEmployment, (WearerInventory) it.next(), "New", true);
                    if (wInventoryID > 0) {
                        wearerInventories.add(wInventoryID);
                    }
                }
            }

            // add work order
            if ((msgResponse.getCode().equals(""))
                    && (we.getWorkOrderList() != null)
                    && (we.getWorkOrderList().size() >= 1)) {
                long reasonCodeID = -1;
                WorkOrder wo = (WorkOrder) we.getWorkOrderList().get(0);
                try {
                    reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
                } catch (Exception e) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly((Throwable) e, "");
                    }
                    msgResponse.setCode("WRR017");
                }

                // deliverFrom outside 0 to 2 gives ABS005, overwriting WRR017 when both apply.
                int deliverFrom = (int) wo.getDeliverFrom();
                boolean deliverFromCond = deliverFrom >= 0 && deliverFrom <= 2;
                if (!deliverFromCond) {
                    msgResponse.setCode("ABS005");
                }

                // Generation needs both an empty code and a resolved reason code; a failed reason
                // lookup leaves -1.
                if (msgResponse.getCode().equals("") && reasonCodeID > 0) {
                    try {
                        // An exception from generation is handled and then rethrown to the outer
                        // catch, which rolls back the inventory lines created above.
                        WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTrans(false, wearerEmployment.getID(), reasonCodeID, wo.getEntryDate(), wo.getReferenceNumber(), wo.getRemark(), calculatePhasedDelivery(wearerEmployment.getWearer(), wo), false, webUser, false, false, WorkOrderGenerator.ORIGIN_WEB_SERVICE, false, deliverFrom, null, getDefaultOrderPriority().getID(), null);
                        List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
                        if (workOrderList != null && !workOrderList.isEmpty()) {
                            workOrder = workOrderList.get(0);
                        }
                        // As in addWearer, an order refused for the garments budget has no
                        // positive ID and gives WRR043.
                        if (workOrder != null && workOrder.getID() <= 0 && workOrder.isNotCreatedBecauseOfGarmentBudget()) {
                            msgResponse.setCode("WRR043");
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                        throw e;
                    }
                }
            }
            //  get the error message ( if no message for the code, it gets an empty string )
            msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());
            // The code decides between commit and rollback, so WRR043 also undoes the inventory
            // lines.
            if (msgResponse.getCode().equals("")) {
                Transaction.commit();
            } else {
                Transaction.rollback();
            }
        } catch (Exception ex) {
            // rollback, in case of errors
            Transaction.rollback();
            returnCode = "ERROR";
            // ABSWebServiceException gives ABS008 with its ErrorMessages text and the additional
            // text; other exceptions keep their own message. Either way the message is cut to 1000
            // characters before the additional text is appended.
            if (ex instanceof ABSWebServiceException) {
                msgResponse.setCode("ABS008");
                msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());
                codeAdditional = ((ABSWebServiceException) ex).getAditionalErrorMessage();
            } else {
                msgError = ex.getMessage();
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error add wearer inventory!");
                }
            }
            msgResponse.setResponseCode(returnCode);

            msgError = ABSStringUtils.substr(msgError, 1000) + codeAdditional;
        } finally {
            try {
                Wearer wearer = null;
                // Any code set by now turns the return code into ERROR, including codes set
                // without an exception.
                if ((msgResponse.getCode() != null) && (!msgResponse.getCode().isEmpty())) {
                    returnCode = "ERROR";
                    if ((wearerEmployment != null) && (wearerEmployment.getWorkOrderList() != null)
                            && (wearerEmployment.getWorkOrderList().size() > 0)) {
                        wearer = wearerEmployment.getWearer();
                    }
                }
                // The response holds the list of created inventory IDs first and the work order
                // second, which may be null.
                ArrayList responseArray = new ArrayList();
                responseArray.add(wearerInventories);
                responseArray.add(workOrder);
                try {
                    response = ProcessAddWearerInventory.convertAddWearerInventoryToXML(responseArray);
                } catch (IOException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data field of WebserviceLog!");
                }
                msgResponse.setMessageID(messageID);
                msgResponse.setResponseCode(returnCode);
                msgResponse.setMessage(msgError);

                if (createWebServiceLog) {
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        msgResponse.setResponseCode("OK");
                        msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.addWearerInv " + messageID + "Record already processed");
                    } else {
                        isProcessedWebServiceLog(messageID, "New", function, application, customer,
                            webUser, returnCode, msgResponse.getCode(), msgError, response, null, null);
                    }
                }
            } catch (Exception ex) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
                }
            }
        }
        return response;
    }
    
    /**
     * Variant without the garment-customer check.
     */
    private WearerEmployment getWearerEmployment(WearerEmployment we) throws ServerArchipelException {
        return getWearerEmployment(we, false);
    }
    
    /**
     * Resolves customer, wearer and employment from the request's numbers, writes the resulting
     * code to msgResponse (empty on success, which clears an earlier code) and returns the loaded
     * employment with its wearer, or null on failure.
     */
    private WearerEmployment getWearerEmployment(WearerEmployment we, boolean checkGarmentDays) throws ServerArchipelException {

        String codeError = "";
        WearerEmployment wearerEmployment = null;

        try {
            Date currentDate = Date.valueOf(LocalDate.now());
            long custID = 0;
            Customer cust = null;
            try {
                custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(we.getWearer().getCustomer().getNumber()));
                cust = this.pdCustomer.getCustomerInfoForActive(custID);
                // Here today counts as active on both ends: an active date after today or an
                // inactive date before today gives CUS002, so a customer whose inactive date is
                // today passes, unlike in quitWearer.
                if (ABSDateUtils.compareSQLDates(cust.getDateActive(), currentDate) > 0
                        || ABSDateUtils.compareSQLDates(cust.getDateInactive(), currentDate) < 0) {
                    codeError = "CUS002";
                }
                // CUS041 is checked after CUS002 and overwrites it when both apply.
                if (checkGarmentDays && !this.pdCustomer.isGarmentCust(custID)) {
                    codeError = "CUS041";
                }
            } catch (Exception ex) {
                codeError = "CUS001";
            }

            long wearerID = 0;
            Wearer wearer = null;
            long wearerEmploymentID = 0;
            if ("".equals(codeError)) {
                try {
                    wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, new String[]{"CUSTOMER_ID", "WEARERNUMBER"},
                            new Object[]{custID, Long.valueOf(we.getWearer().getWearerNumber())});
                    wearer = new Wearer(wearerID);
                    this.pdWearer.loadAllWearerInfo(wearer);
                    wearer.setCustomer(cust);

                    // The wearer is refused with WRR019 only when its inactive date is before
                    // today.
                    if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), currentDate) < 0) {
                        codeError = "WRR019";
                    }
                } catch (Exception ex) {
                    codeError = "WRR018";
                }
            }
            // Sequence numbers outside 1 to 5 give WRR024 without a lookup.
            if ("".equals(codeError) && (we.getSequenceNumber() > 5 || we.getSequenceNumber() < 1)) {
                codeError = "WRR024";
            }
            if ("".equals(codeError)) {
                try {
                    wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2, new String[]{"WEARER_ID", "SEQUENCENUMBER"},
                            new Object[]{wearerID, (long) we.getSequenceNumber()});
                    wearerEmployment = new WearerEmployment(wearerEmploymentID);
                    // Loads the employment's own data and attaches the wearer loaded above, whose
                    // customer came from getCustomerInfoForActive.
                    this.pdWearerEmployment.loadJustInfo(wearerEmployment);
                    wearerEmployment.setWearer(wearer);
                } catch (Exception sae) {
                    codeError = "WRR024";
                }
            }
            msgResponse.setCode(codeError);
        } catch (Throwable e) {
            // the response code is left as it was
        }
        return wearerEmployment;
    }

	/**
	 * This procedure allows the end user to add a new wearer inventory.
	 * Returns the ID of the created wearer inventory, or 0 when none was created.
	 */
	private long addWearerInventory(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS, String transactionType, boolean saveRecordToDB) throws ServerArchipelException {
		// Validates one sent inventory line against the wearer, the product and the customer price
		// list and, on success, appends a new WearerInventory to the employment, creating it in
		// the database only when saveRecordToDB is true and the type is New. Its code goes to
		// msgResponse only while that code is still empty, so finally does not replace an earlier
		// code. Because the return is in finally, the method returns normally after any exception,
		// with 0 when nothing was built.
		String codeError = "";
		// Stays null unless a new record is built; its ID is the return value.
		WearerInventory wearerInventory = null;
		try {
			// Module gate for WS_WEARERINVENTORY, run again for every line.
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY,ABSModules.WS_WEARERINVENTORY);
			
			long wearerInventoryID = 0;

			Wearer wearer = wearerEmployment.getWearer();
			Date currentDate = java.sql.Date.valueOf(LocalDate.now());

			// Check Date Active. Date Active must not be before the wearer's date active
			if("".equals(codeError)) {
				try {
					// A sent active date must not be before the wearer's (WRR013). A missing one
					// becomes the later of the wearer's active date and today: a wearer active
					// from next week gives that date, one active since last year gives today.
					if(wearerInventoryWS.getDateActive()!=null){
						if(ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearerInventoryWS.getDateActive())>0){
							codeError = "WRR013";
						}
					}else{
						wearerInventoryWS.setDateActive(ABSDateUtils.getMaxDate(wearer.getDateActive(), currentDate));
					}
				}catch(Exception ex) {
					codeError = "WRR018";
				}
			}

			// Check Date Active and Date Inactive combination (relation validation)
			if("".equals(codeError)) {
				// A sent inactive date must be neither before the active date nor before today
				// (WRR002); a missing one takes the wearer's inactive date.
				if(wearerInventoryWS.getDateInActive()!=null){
		           // Date Inactive must not be before Date Active nor before the current date
				   if(ABSDateUtils.compareSQLDates(wearerInventoryWS.getDateInActive(), wearerInventoryWS.getDateActive())<0 || ABSDateUtils.compareSQLDates(wearerInventoryWS.getDateInActive(), currentDate)<0){
					   codeError = "WRR002";
				   }
				}else{
					wearerInventoryWS.setDateInActive(wearer.getDateInactive());
				}
			}

			// Check product
			long prodID = 0;
			Product prod = new Product();
			if("".equals(codeError)) {
				try {
					// The product must have merchandise type 2 and be active (PRD001), and appear
					// in the customer's price list on the line's active date (PLC001). Any
					// exception in this block gives PRD001.
					prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
					prod = pdProduct.getInfoProduct(prodID);
					if(prod.getTypeOfMerchandise()!= 2 || !prod.isActive()){
						codeError = "PRD001";   //Product not available
					}
					
					 // Check if product exists in customer pricelist
					if("".equals(codeError)) {
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
								wearerEmployment.getWearer().getCustomer().getID(), prodID);
						if(plpc==null){
							codeError = "PLC001";  //The product is not available in the customer price list
						}
					}
				 }catch(Exception ex) {
					codeError = "PRD001";    // Product not available
				 }
			}

			// Check size
			long sizeID = 0;
			ProductListPerCustomer plpcSize = null;
			if("".equals(codeError)) {
				try{
					// The size must be defined for the product (PRD002) and the product-size pair
					// must be in the price list (PLC002). plpcSize keeps that price-list row for
					// the finishing method and emblem defaults below.
					sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
				 if(!pdProductSize.existsProductSize(prodID,sizeID)) {
					codeError = "PRD002";     //Size not available for product
				 }
				 else{
					// Check if size exists in customer pricelist
					plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
								wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID,
								-1, -1, true, true);
					if(plpcSize==null){
							codeError = "PLC002";  //The product size is not available in the customer price list
					}
				 }
				}catch(Exception ex) {
					codeError = "PRD002";    //Size not available for product
				}
			}

			// Check finishing method
			long fmID = 0;
			if("".equals(codeError)) {
				// A sent finishing method must belong to the product (PRD003) and be in the price
				// list with this size (PLC003); without one, the price-list row's finishing
				// method, if any, is used.
				if(wearerInventoryWS.getFinishingMethod() != null && wearerInventoryWS.getFinishingMethod().getCode()!= null && !"".equals(wearerInventoryWS.getFinishingMethod().getCode())){
					try{
						fmID = HelperService.getIDByCode("FINISHINGMETHOD","CODE", "FINISHINGMETHOD_ID", wearerInventoryWS.getFinishingMethod().getCode());
						if(!pdProductFinishingMethod.existsFinMethodSize(prodID, fmID)){     //Finishing method not in the finishing method list for product
							codeError = "PRD003";
						}
						else{
							// Check if finishing method exists in customer pricelist
							plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
									wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID,
									fmID, -1, true, true);
							if(plpcSize==null){
								codeError = "PLC003";  //The finishing method is not available in the customer price list
							}
						}
					}catch(Exception ex) { 
						codeError = "PRD003";   // Finishing method not in the finishing method list for product
					}
				}else{
					if(plpcSize.getFinishingMethod() !=null ) fmID = plpcSize.getFinishingMethod().getID();
				}
			}

			// Check emblem template
			long emblemTemplateID = 0;
			if("".equals(codeError) && wearerInventoryWS.getEmblemTemplate() != null){
				try{
					// A template code that is neither empty nor DEFAULT is looked up within the
					// customer; DEFAULT, case ignored, takes the price-list row's template when it
					// has one. Any failure gives WRR014.
					if(!"".equals(wearerInventoryWS.getEmblemTemplate().getCode()) && !"DEFAULT".equalsIgnoreCase(wearerInventoryWS.getEmblemTemplate().getCode())) {
						emblemTemplateID = HelperService.getIDByCode("EMBLEMTEMPLATE","EMBLEMTEMPLATE_ID",
								"CODE", wearerInventoryWS.getEmblemTemplate().getCode(),
								"CUSTOMER_ID", wearerEmployment.getWearer().getCustomer().getID());
						
						HelperService.getIDByCode("EMBLEMTEMPLATE","CUSTOMER_ID",
								"EMBLEMTEMPLATE_ID", wearerEmployment.getWearer().getCustomer().getID());
					}else if("DEFAULT".equalsIgnoreCase(wearerInventoryWS.getEmblemTemplate().getCode()) && plpcSize.getEmblemTemplate() != null){
						emblemTemplateID = plpcSize.getEmblemTemplate().getID();
					}
				}catch(Exception ex) {
					codeError = "WRR014";
				}
			}

			// Check quality grade
			long qualityGradeID = 0;
			if("".equals(codeError)) {
				try{
					// A quality grade is optional; a sent code that resolves to 0 or fails to
					// resolve gives WRR015.
					if(wearerInventoryWS.getSpecialGrade() != null && !"".equals(wearerInventoryWS.getSpecialGrade().getCode())){
						qualityGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", wearerInventoryWS.getSpecialGrade().getCode());
						if(qualityGradeID == 0){
							codeError = "WRR015";    // Quality Grade does not exist
						}
					}
				}catch(Exception ex) {
					codeError = "WRR015"; // Quality Grade does not exist
				}
			}

			// Check season
			long seasonID = 0;
			// A season is optional; an unknown code gives WRR016.
			if("".equals(codeError) && wearerInventoryWS.getSeason() != null && wearerInventoryWS.getSeason().getCode() != null && !"".equals(wearerInventoryWS.getSeason().getCode())){
				try {
					seasonID = HelperService.getIDByCode("SEASON", "CODE", "SEASON_ID", wearerInventoryWS.getSeason().getCode());
				 }catch(Exception ex) {
					codeError = "WRR016";  //Season does not exist
				}
			}
			
			//Check if wearer inventory already exists for product and size and wearer
			if("".equals(codeError)) {
				try {  
					// The lookup raises when the employment has no line for this product and size,
					// leaving the ID at 0. For New an existing line gives WRR026; for Update or
					// Remove a missing one gives ABS002.
					wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3,
							                    new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"},
                                                new Object[]{prodID, sizeID, wearerEmployment.getID()});
				}catch(Exception ex) {
					if(wearerInventoryID == 0 && (transactionType.equals("Update") || transactionType.equals("Remove"))) {
						codeError = "ABS002";     // Record does not exist
					}
				}

				if(wearerInventoryID > 0 && transactionType.equals("New")) {
					codeError = "WRR026";        //Wearer Inventory already exists!
				}
			}

			//check max inventory and changes per week
			if("".equals(codeError)) {
				// Max inventory must be 1 to 999 and changes per week 0 to 999, or -999 to have it
				// derived. Example: max 0 or changes 1000 gives ABS005, while changes -999 passes.
				if(wearerInventoryWS.getMaxInventory() < 1 || wearerInventoryWS.getMaxInventory() > 999
								|| ((wearerInventoryWS.getChangesPerWeek() < 0 || wearerInventoryWS.getChangesPerWeek() > 999) && (wearerInventoryWS.getChangesPerWeek() != -999))) {
					codeError = "ABS005";
				}
			}

			// Create Wearer Inventory if checks are successful
			if ("".equals(codeError)) {

				// Only a New line with no existing inventory builds a record; other transaction
				// types end after validation.
				if(transactionType.equals("New") && wearerInventoryID == 0) {
					wearerInventory = new WearerInventory();
					wearerInventory.setWearerEmployment(wearerEmployment);
					wearerInventory.setProduct(new Product(prodID));
				    wearerInventory.setSizeDefinition(new SizeDefinition(sizeID));

					//set finishing method
					if(fmID != 0)wearerInventory.setFinishingMethod(new FinishingMethod(fmID));
					wearerInventory.setDateActive(wearerInventoryWS.getDateActive());
					wearerInventory.setDateInActive(wearerInventoryWS.getDateInActive());
				
					// set emblem template
					if(emblemTemplateID != 0) {
						wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
					}else {
						wearerInventory.setEmblemTemplate(null);
					}
					
					// set quality grade
					if(qualityGradeID != 0){
						wearerInventory.setSpecialGrade(new QualityGrade(qualityGradeID));
					}
					wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
					
					int intCHANGESWEEKRELATEDTOMAX = 0;
					try {
						// A failed setting read leaves 0. With changes -999, setting 1 gives max
						// divided by two in integers (max 5 gives 2) and setting 2 gives max; any
						// other setting leaves the record's default. With a sent value, setting 2
						// still forces max, otherwise the sent value is used.
						intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e,"Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
					}
					if(wearerInventoryWS.getChangesPerWeek() == -999){
						if(intCHANGESWEEKRELATEDTOMAX == 1 ){
							wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory() / 2);
						}else if(intCHANGESWEEKRELATEDTOMAX == 2 ){
							wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
						}
					}else{
						if(intCHANGESWEEKRELATEDTOMAX == 2 ){
							wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
						}else{
							wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
						}
					}
					if(seasonID != 0){
						wearerInventory.setSeason(new Season(seasonID));
					}

					wearerInventory.setRemark(wearerInventoryWS.getRemark());
					
					// set begin credit
					if(wearerEmployment.getGarmentDispenser() == null){
						// Without a dispenser the line's credit is 0. With one, an employment
						// credit of 0 gives the function's default credit, or 1 without a
						// function; a non-zero employment credit lets the line's sent credit
						// through unless it is -999, which leaves the record's default.
						wearerInventory.setDispenseCredit(0);
					}else{
						if(wearerEmployment.getDispenseCredit() == 0){
							if (wearerEmployment.getWearerFunction() != null ) {
								pdWearerFunction.loadInfo(wearerEmployment.getWearerFunction());
								wearerInventory.setDispenseCredit(wearerEmployment.getWearerFunction().getDefaultDispenseCredit());
							} else {
								wearerInventory.setDispenseCredit(1);
							}
						} else if (wearerInventoryWS.getDispenseCredit() != -999 ) {
							wearerInventory.setDispenseCredit(wearerInventoryWS.getDispenseCredit());
						}
					}
					
					// New lines start with no circulating items, no free-of-charge maximum and the
					// no-charge swing suit status.
					wearerInventory.setCircInventory(0);
					wearerInventory.setMaxFreeOfCharge(0);
					wearerInventory.setSwingSuitStatus((short) WearerInventory.SWING_SUIT_NO_CHARGE);
					
					// Garments are personalized except for a pool dummy wearer whose employment
					// has a dispenser.
					if (wearer.isDummyForPool() && wearerEmployment.getGarmentDispenser() != null) {
						wearerInventory.setPersonalizedGarment(false);
				    }else {
				    	wearerInventory.setPersonalizedGarment(true);
				    }
					
					WearerInventoryModification wearerInventoryModification = null;
					ArrayList<WearerInventoryModification> wiModificationList = new ArrayList<WearerInventoryModification>();
					if(wearerInventoryWS != null){
					   Iterator<WearerInventoryModification> it = wearerInventoryWS.getAllModifications().iterator();
					   // Each modification is validated by addWearerInventoryModification, which
					   // writes its code to msgResponse; the loop stops at the first one that sets
					   // a code.
					   while ("".equals(msgResponse.getCode()) && it.hasNext()) {
						   wearerInventoryModification = addWearerInventoryModification(prodID, it.next());
						   wiModificationList.add(wearerInventoryModification);
					   }   
					   if(!wiModificationList.isEmpty()) {
				        wearerInventory.setAllModifications(wiModificationList);
					   }
					}

					// A modification error keeps the line off the employment and out of the
					// database.
					if("".equals(codeError) && "".equals(msgResponse.getCode())) {
						if (wearerEmployment.getWearerInventories() != null) {
							wearerEmployment.getWearerInventories().add(wearerInventory);
						} else {
							ArrayList<WearerInventory> wearerInventories = new ArrayList<WearerInventory>();
							wearerInventories.add(wearerInventory);
							wearerEmployment.setWearerInventories(wearerInventories);
						}

						if (saveRecordToDB && transactionType.equals("New")) {
							pdWearerInventory.create(wearerInventory);
						}
					}
				}
			}
		} catch (Exception ex){
			// Any exception in the checks gives WRR000 and sets the response code to ERROR.
			msgResponse.setResponseCode("ERROR");
			codeError = "WRR000";
			if (levelLog != 2) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Add wearer inventory function!");
			}
		} finally {
			if ("".equals(msgResponse.getCode())) {
				msgResponse.setCode(codeError);
			}

			if (wearerInventory != null) {
				return wearerInventory.getID();
			} else {
				return 0L;
			}
		}
	}

	/**
	 * This procedure allows the end user to add a modification to a wearer inventory for a product.
	 */
	private WearerInventoryModification addWearerInventoryModification(long prodID, WearerInventoryModification wiModificationWS) throws ServerArchipelException {
		// Resolves a sent modification: the legacy code names a modification group, which must be
		// linked to the product to give a sequence number (PRD004 otherwise), and the modification
		// code must exist (PRD005) and belong to that group (PRD006). It returns a record with the
		// modification ID and sequence number, or null on any error.
		String codeError = "";
		WearerInventoryModification wiModification = null;

			try {
				// Check modification groupCode
				long modificationGroupID = 0;
				short seqNumber = 0;
				try {
					// The product modification group lookup that follows returns the
					// SEQUENCENUMBER column of the matching row, cast to short, instead of an ID.
					modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", wiModificationWS.getLegacyModificationCode());
					
					// find sequence number
					seqNumber = (short)HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP", "SEQUENCENUMBER", 2,
												new String[]{"PRODUCT_ID", "MODIFICATIONGROUP_ID"},
												new Object[]{prodID, modificationGroupID});
				} catch (Exception ex) {
					codeError = "PRD004";
				}

				// Check modification Code
				long modificationID = 0;
				if ("".equals(codeError)) {
					try {
						modificationID = HelperService.getIDByCode("MODIFICATION", "CODE", "MODIFICATION_ID", wiModificationWS.getCode());
						
						// check if modification code exists in modification group
						if(!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID)){
							codeError = "PRD006";    // The modification code does not exists within the modification group 
									}
					} catch (Exception ex) {
						codeError = "PRD005";
					}
				}

				// No errors: add wearer inventory modification
				if("".equals(codeError)){
					wiModification = new WearerInventoryModification();
					wiModification.setID(modificationID);
					wiModification.setSequenceNumber(seqNumber);
				}

			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Error on Add Wearer Inventory function!");

			} finally {
				// The code is written whether empty or not, so a passing modification clears a
				// code set before this call; the return in finally hands back the record even
				// after an exception.
				msgResponse.setCode(codeError);
				return wiModification;
			}
	}

	/**
	 * Raises existing inventory lines of one employment and then generates a work order from the
	 * first sent order. Each line goes through increaseWearerInventory, which leaves its code in
	 * msgResponse; an empty code after the work order step commits, any code rolls back.
	 */
	@AbsTransactional(doCommit = true)
	public String processIncreaseWearerInventory(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser) throws JAXBException, ServerArchipelException {

		WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
		
		String response = "", msgError = "", codeAdditional = "";
		String returnCode = "OK";
		boolean createWebServiceLog = true;
		WearerEmployment wearerEmployment = null;
		WorkOrder workOrder = null;
		
		try {
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY, ABSModules.WS_WEARERINVENTORY);

			msgResponse.setCode("");

			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());

			if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function) && ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				returnCode = wsLog.getReturnCode() + " - Record already processed";
				msgResponse.setResponseCode(returnCode);
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				// the stored data is returned; the finally block does not change the returned value
				return response;
			} else {
				// No garment-customer check here.
				wearerEmployment = getWearerEmployment(we);

				if ("".equals(msgResponse.getCode())) {
					Iterator<WearerInventory> it = we.getWearerInventories().iterator();
					while ("".equals(msgResponse.getCode()) && it.hasNext()) {
						// The code left by each call decides whether the loop goes on; the return
						// value is not used.
						increaseWearerInventory(wearerEmployment, it.next(), "Update");
					}
				}

				//work order
				if ("".equals(msgResponse.getCode()) && we.getWorkOrderList() != null && we.getWorkOrderList().size() >= 1) {
					long reasonCodeID = -1;
					WorkOrder wo = (WorkOrder) we.getWorkOrderList().get(0);
					try {
						reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
					} catch (Exception e) {
						if (levelLog != 2) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}
						msgResponse.setCode("WRR017");
					}
					int deliverFrom = (int) wo.getDeliverFrom();
					boolean deliverFromCond = deliverFrom >= 0 && deliverFrom <= 2;

					if (!deliverFromCond) {
						msgResponse.setCode("ABS005");
					}
					// An exception from generation is handled here and not rethrown, so it sets no
					// code and the inventory changes above are still committed.
					if ("".equals(msgResponse.getCode()) && reasonCodeID > 0) {
						try {
							WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTrans(false,
									wearerEmployment.getID(), reasonCodeID, wo.getEntryDate(),
									wo.getReferenceNumber(), wo.getRemark(),
									calculatePhasedDelivery(wearerEmployment.getWearer(), wo),
									false, webUser, false, false, WorkOrderGenerator.ORIGIN_WEB_SERVICE,
									false, deliverFrom, null, getDefaultOrderPriority().getID(), null);

							List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
							if (workOrderList != null && !workOrderList.isEmpty()) {
								workOrder = workOrderList.get(0);
							}

							// Same budget refusal as elsewhere: WRR043 rolls back the increases as
							// well.
							if (workOrder != null && workOrder.getID() <= 0 && workOrder.isNotCreatedBecauseOfGarmentBudget()) {
								msgResponse.setCode("WRR043");
							}

						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}
				}
				msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());

				if ("".equals(msgResponse.getCode())) {
					Transaction.commit();
				} else {
					Transaction.rollback();
				}
			}
		} catch (Exception e) {
			Transaction.rollback();
			returnCode = "ERROR";

			// ABSWebServiceException gives ABS008 with its text and additional text; other
			// exceptions keep up to 1000 characters of their own message.
			if (e instanceof ABSWebServiceException) {
				msgResponse.setCode("ABS008");
				codeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
				msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + codeAdditional;
			} else {
				ExceptionHandlerServer.handle(e);
				msgError = ABSStringUtils.substr(e.getMessage(), 1000);
			}
		} finally {
			try {
				Wearer wearer = null;
				if (msgResponse.getCode() != null && !"".equals(msgResponse.getCode())) {
					returnCode = "ERROR";

					if (wearerEmployment != null && wearerEmployment.getWorkOrderList() != null
							&& wearerEmployment.getWorkOrderList().size() > 0) {
						wearer = wearerEmployment.getWearer();
					}
				}

				//building up return data
				try {
					// The response XML holds only the generated work order, which may be null.
					response = ProcessIncreaseWearerInventory.convertIncreaseWearerInvToXML(workOrder);
				} catch (IOException ex1) {
					ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field of WebServiceLog!");
				}

				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(returnCode);
				msgResponse.setMessage(msgError);

				if (createWebServiceLog) {
					if (returnCode.indexOf("OK - Record already processed") >= 0) {
						msgResponse.setResponseCode("OK");
						msgResponse.setMessage("Record already processed");
						logger.debug("InterfaceBOSWebSrvWearer.increaseWearerInv " + messageID + "-" + msgResponse.getResponseCode());
					} else {
						// A commit follows the log call, separate from the commit or rollback of
						// the main work above.
						isProcessedWebServiceLog(messageID, "Update", function, application, customer, webUser, returnCode, msgResponse.getCode(), msgError, response, null, null);
						Transaction.commit();
					}
				}
			} catch (Exception ex1) {
				if (levelLog != 2) {
					ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when store/create web service log record!");
				}
			}
		}
		return response;
	}

	/**
	 * Lowers existing inventory lines of one employment; no work order is generated. Each line
	 * goes through decreaseWearerInventory, which leaves its code in msgResponse; an empty code
	 * commits, any code rolls back.
	 */
	@AbsTransactional(doCommit = true)
	public String processDecreaseWearerInventory(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser) throws JAXBException, ServerArchipelException {
		String response = "", msgError = "", codeAdditional = "";
		String returnCode = "OK";
		boolean createWebServiceLog = true;
		WearerEmployment wearerEmployment = null;
		
		try {
			// Reset before the module gate so that decreaseWearerInventory's codes can be tested.
			msgResponse.setCode("");
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY, ABSModules.WS_WEARERINVENTORY);

			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());

			if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function) && ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				// the stored data is returned; the finally block does not change the returned value
				return response;
			} else {
				wearerEmployment = getWearerEmployment(we);

				if ("".equals(msgResponse.getCode())) {
					for (Iterator it = we.getWearerInventories().iterator(); "".equals(msgResponse.getCode()) && it.hasNext(); ) {
						decreaseWearerInventory(wearerEmployment, (WearerInventory) it.next(), "Update");
					}
				}
				msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());

				if ("".equals(msgResponse.getCode())) {
					Transaction.commit();
				} else {
					Transaction.rollback();
				}
			}
		} catch (Exception e) {
			Transaction.rollback();
			returnCode = "ERROR";
			if (e instanceof ABSWebServiceException) {
				codeAdditional = ((ABSWebServiceException) e).getAditionalErrorMessage();
				msgResponse.setCode("ABS008");
			} else {
				ExceptionHandlerServer.handle(e);
				msgError = ABSStringUtils.substr(e.getMessage(), 1000);
			}
		} finally {
			try {
				if (!"".equals(msgResponse.getCode())) {
					returnCode = "ERROR";
				}
				// The response XML is built from the employment's wearer when it was resolved;
				// otherwise the raw request text is logged as data.
				if (wearerEmployment != null) {
					try {
						response = ProcessDecreaseWearerInventory.convertDecreaseWearerInventoryToXML(wearerEmployment.getWearer());
					} catch (IOException ex1) {
						ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field of WebServiceLog!");
					}
				} else {
					response = msgRequest;
				}

				// Whenever there is response data the message is rebuilt from the code plus the
				// additional text, replacing an exception message set above.
				if (!"".equals(response)) {
					msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + codeAdditional;
				}
				// Unlike the other request methods, finally has no replay test here:
				// isProcessedWebServiceLog also runs for a replayed message, and the response code
				// and message set for the replay are replaced below.
				if (createWebServiceLog) {
					isProcessedWebServiceLog(messageID, "Update", function, application, customer, webUser, returnCode, msgResponse.getCode(), msgError, response, null, null);
				}
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
			msgResponse.setMessageID(messageID);
			msgResponse.setResponseCode(returnCode);
			msgResponse.setMessage(msgError);
		}
		return response;
	}
	
	
	/**
	 * Raises the max inventory of one existing line and recomputes its changes per week, reporting
	 * only through msgResponse; the int result is 0 in every case.
	 */
	private int increaseWearerInventory(WearerEmployment wearerEmployment, 
										WearerInventory wearerInventoryWS, String transactionType) throws ServerArchipelException {
		
		String codeError 			 = "";
		WearerInventory wearerInventory = null;
		Date currentDate      			= Date.valueOf(LocalDate.now());
		
		try {
			try {
				// Initialize WebService for data usage
				initializeWebServiceForUsage(hasWS_WEARERINVENTORY,ABSModules.WS_WEARERINVENTORY);
				long wearerInventoryID 	= 0l;
				long prodID           	= 0;
				
				// Check that product exists
				if ("".equals(codeError)) {
					try {
						// The two-key lookup finds a line of this product in any size; 0 gives
						// WRR028 and any exception PRD001.
						prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID" ,2, new String[] {"PRODUCT_ID","WEAREREMPLOYMENT_ID"} , new Object[] {prodID ,wearerEmployment.getID()} );
						if (wearerInventoryID == 0){
							codeError = "WRR028";
						}
					} catch (Exception ex){
						ExceptionHandlerServer.handleWithLogOnly(ex,"");
						codeError = "PRD001";
					}
				}

				long sizeID           	= 0;

				// Check that size definition exists
				
				if ("".equals(codeError)) {
					try {
						sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
						// The line is then narrowed to product, size and employment and loaded;
						// one whose inactive date is before today is refused with WRR032. Any
						// exception here gives PRD002.
						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID" ,3, new String[] {"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"} , new Object[] {prodID, sizeID, wearerEmployment.getID()} );
						if (wearerInventoryID == 0){
							codeError = "WRR028";
						}else {
							wearerInventory = new WearerInventory(wearerInventoryID);
							pdWearerInventory.load(wearerInventory);
							if (ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0 ) {
								codeError = "WRR032";
							}
						}
					} catch (Exception ex) {
						codeError = "PRD002";
					}
				}
				
				// Only raising is allowed: a sent max below the stored one gives WRR031, an equal
				// one passes. Example: stored 4, sent 3 fails and sent 6 passes.
				if ("".equals(codeError) && wearerInventory.getMaxInventory() > wearerInventoryWS.getMaxInventory()) {
					codeError = "WRR031";
				}
				
				if ("".equals(codeError) && wearerInventoryID == 0l && transactionType.equals("Update")) {
					codeError = "ABS002";
				}
				if ("".equals(codeError)) {
					// The same ranges as for new lines: max 1 to 999, changes 0 to 999 or -999.
					// Example: stored max 4, sent max 6 with changes -999 and setting 1 stores max
					// 6 and changes 3.
					if ((wearerInventoryWS.getMaxInventory() >=1 && wearerInventoryWS.getMaxInventory() <=999) && 
						    (wearerInventoryWS.getChangesPerWeek()>=0 && wearerInventoryWS.getChangesPerWeek()<=999 || wearerInventoryWS.getChangesPerWeek() == -999) ) {
						if (transactionType.equals("Update")) {
							
							wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
							int intCHANGESWEEKRELATEDTOMAX = 0;
							try {
								intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHANGESWEEKRELATEDTOMAX");
							} catch (Exception e){
								ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
							}
							if (wearerInventoryWS.getChangesPerWeek() == -999) {
								if (intCHANGESWEEKRELATEDTOMAX == 1) {
									wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory()/2);
								}else if (intCHANGESWEEKRELATEDTOMAX == 2) {
									wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
								}
							}else {
								if (intCHANGESWEEKRELATEDTOMAX == 2) {
									wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
								}else {
									wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
								}
							}
							pdWearerInventory.store(wearerInventory);
						}
					}else {
						codeError = "ABS005";
					}
				}
			} catch (ServerArchipelException ex){
				// A ServerArchipelException rolls back here at once and gives WRR000.
				Transaction.rollback();
				ExceptionHandlerServer.handleWithLogOnly(ex,"Error on Increase wearer inventory function!");
				codeError = "WRR000";
			}
		} catch (Throwable e){
			// errors are reported only through the response code
			if ("".equals(codeError)) {
				// Any other throwable gives WRR000 only when no code was set yet, so a validation
				// code found before the failure is kept.
				codeError = "WRR000";
			}
		}finally{
			// Runs even when an exception escaped, so the caller always receives the last code
			// set; an exception after validation gives WRR000.
			msgResponse.setCode(codeError);
		}
		return 0;
	}

	/**
	 * Lowers the max inventory of one existing line, or ends the line when the new max is 0, and
	 * when the plant setting asks for it attaches return flags to items above the new maximum. It
	 * reports only through msgResponse.
	 */
	private void decreaseWearerInventory(WearerEmployment wearerEmployment, 
										WearerInventory wearerInventoryWS, String transactionType) throws ServerArchipelException {
		
		String codeError 			 = "";
		WearerInventory wearerInventory = null;
		Date currentDate      			= Date.valueOf(LocalDate.now());
		
		try {
			// Initialize WebService for data usage
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY,ABSModules.WS_WEARERINVENTORY);
			long wearerInventoryID 	= 0l;
			long prodID           	= 0;
			
			// Check that product exists
			if ("".equals(codeError)) {
				try {
					// Here a missing product or line gives WRR028, where increaseWearerInventory
					// gives PRD001.
					prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
					wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID" ,2, new String[] {"PRODUCT_ID","WEAREREMPLOYMENT_ID"} , new Object[] {prodID ,wearerEmployment.getID()} );
					if (wearerInventoryID == 0){
						codeError = "WRR028";
					}
				} catch (Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex,"");
					codeError = "WRR028";
				}
			}

			long sizeID           	= 0;

			// Check that size definition exists
			
			if ("".equals(codeError)) {
				try {
					sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
					wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID" ,3, new String[] {"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"} , new Object[] {prodID, sizeID, wearerEmployment.getID()} );
					if (wearerInventoryID == 0){
						codeError = "WRR028";
					}else {
						wearerInventory = new WearerInventory(wearerInventoryID);
						pdWearerInventory.load(wearerInventory);
						// A line already inactive before today gives WRR032.
						if (ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0 ) {
							codeError = "WRR032";
						}
					}
				} catch (Exception ex) {
					codeError = "WRR028";
				}
			}

			// Only lowering is allowed: a sent max above the stored one gives WRR031.
			if ("".equals(codeError) && wearerInventory.getMaxInventory() < wearerInventoryWS.getMaxInventory()) {
				codeError = "WRR031";
			}
			
			// the input inactive date must not be before the active date of the inventory
			if ("".equals(codeError) && wearerInventoryWS.getMaxInventory() == 0 &&
					ABSDateUtils.compareSQLDates(wearerInventoryWS.getDateInActive(), wearerInventory.getDateActive()) < 0) {
				codeError = "WRR002";
			}

			if ("".equals(codeError) && wearerInventoryID == 0l && transactionType.equals("Update")) {
				codeError = "ABS002";
			}

			if ("".equals(codeError)){
				if (transactionType.equals("Update")) {
					// Here max may be 0 to 999 or -999 and changes 0 to 999 or -999; anything else
					// gives ABS005.
					if ((wearerInventoryWS.getMaxInventory() >=0 && wearerInventoryWS.getMaxInventory() <=999 || wearerInventoryWS.getMaxInventory() ==-999) && 
							(wearerInventoryWS.getChangesPerWeek()>=0 && wearerInventoryWS.getChangesPerWeek()<=999 || wearerInventoryWS.getChangesPerWeek() == -999)) {
						// -999 keeps the stored maximum.
						if (wearerInventoryWS.getMaxInventory() == -999) {
							wearerInventoryWS.setMaxInventory(wearerInventory.getMaxInventory());
						}
						int intCHANGESWEEKRELATEDTOMAX = 0;
						try {
							intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHANGESWEEKRELATEDTOMAX");
						} catch (Exception e){
							ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
						}
						// Changes per week follow the same setting rule as in addWearerInventory,
						// but from the new max after -999 was replaced by the stored one.
						if (wearerInventoryWS.getChangesPerWeek() == -999) {
							if (intCHANGESWEEKRELATEDTOMAX == 1) {
								wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory()/2);
							}else if (intCHANGESWEEKRELATEDTOMAX == 2) {
								wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory());
							}
						}else {
							if (intCHANGESWEEKRELATEDTOMAX == 2) {
								wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory());
							}else {
								wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
							}
						}
						// A new max of 0 ends the line: its inactive date becomes the sent one or
						// today, and the whole stored max is to be returned.
						if (wearerInventoryWS.getMaxInventory() == 0){
							if (wearerInventoryWS.getDateInActive()==null) {
								wearerInventory.setDateInActive(currentDate);
							}else {
								wearerInventory.setDateInActive(wearerInventoryWS.getDateInActive());
							}
							wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory());
						}else if (wearerInventoryWS.getMaxInventory() > 0){
							// The quantity to return is the drop in max; for example 10 lowered to
							// 6 gives 4.
							wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory() - wearerInventoryWS.getMaxInventory());
							// Get system settings for return flag
							int settingFlagReturnItems = 0;
							try {
								// DEFAULTFLAGRETURNITEMS becomes the line's select flag; 0, also
								// used when the read fails, attaches no return flags.
								settingFlagReturnItems = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"DEFAULTFLAGRETURNITEMS");
							} catch (Exception e){
								settingFlagReturnItems = 0;
								ExceptionHandlerServer.handleWithLogOnly(e,"Error loading system setting DEFAULTFLAGRETURNITEMS");
							}
							wearerInventory.setSelectFlagReturn(settingFlagReturnItems);
							
							if (wearerInventory.getSelectFlagReturn() > 0){

								// difference is circulating items minus the new max and
								// differenceFree is free-of-charge items minus their maximum. The
								// counts below are items already flagged for decrease, flagged for
								// replacement, or customer owned, read once with false and once
								// with true for the free-of-charge side.
								int difference = wearerInventory.getCircInventory() - wearerInventoryWS.getMaxInventory();
								int differenceFree = wearerInventory.getFreeOfChargeQty()  - wearerInventory.getMaxFreeOfCharge();
								
								int items = 0;
								int itemsWithFlagReplacement = 0;
								int itemsCustomerOwned = 0;
							
								try {
									items = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wearerInventory.getID(),false);
									itemsWithFlagReplacement = pdScan.getNoOfUniqueItemsWithReplacementFlag(wearerInventory.getID(),false,false);
									itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(), false);
								} catch (Exception e){
									// counts stay at their defaults
								}

								int itemsFree = 0;
								long itemsWithFlagReplacementFree = 0;
								int itemsCustomerOwnedFree = 0;
								
								try {
									itemsFree = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wearerInventory.getID(),true);
									itemsWithFlagReplacementFree = pdScan.getNoOfUniqueItemsWithReplacementFlag(wearerInventory.getID(),false,true);
									itemsCustomerOwnedFree = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(), true);
								} catch (Exception e){
									// counts stay at their defaults
								}
	
								// The block runs only when a positive excess on either side
								// exceeds the items already covered on that side. Example: 8
								// circulating and new max 5 give difference 3; with 1 item flagged
								// and none for replacement or customer owned, 3 > 1, so 3 - 1 = 2
								// remain to be returned, are flagged through
								// attachDecreaseFlagNonUniqueItem, and the quantity is reset to 0.
								if ((difference > 0 || differenceFree > 0) && (difference > 0 && (difference > items + itemsWithFlagReplacement+itemsCustomerOwned) || 
										(differenceFree > 0 && differenceFree > itemsFree + itemsWithFlagReplacementFree+itemsCustomerOwnedFree))){
									// compute the quantities still to be returned
									if (difference > 0 && difference > items + itemsWithFlagReplacement+itemsCustomerOwned) {
										wearerInventory.setQtyToBeReturnedDecreaseMax(difference - items);
									}
									if (differenceFree > 0 && differenceFree > itemsFree + itemsWithFlagReplacementFree+itemsCustomerOwnedFree) {
										wearerInventory.setQtyToBeReturnedDecreaseFree(differenceFree - itemsFree);
									}
		
									// attach the return flags
									if (wearerInventoryWS.getMaxInventory() > 0 || wearerInventoryWS.getMaxFreeOfCharge() > 0  ){
										if (difference > 0 && difference > items + itemsWithFlagReplacement+itemsCustomerOwned) {
											// attach flag to non-unique item
											pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, false, null);
											pdWearerInventory.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax());
											wearerInventory.setQtyToBeReturnedDecreaseMax(0);
										}
										if (differenceFree > 0 && differenceFree > itemsFree + itemsWithFlagReplacementFree+itemsCustomerOwnedFree) {
											pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, true, null);
											// Passes the free-of-charge quantity when flagging
											// the free-of-charge excess.
											pdWearerInventory.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseFree());
											wearerInventory.setQtyToBeReturnedDecreaseFree(0);
										}
									}								
									// Afterwards a side whose excess equals its flagged items
									// needs no more returns, and a side with no excess left has
									// its decrease flags removed.
									if (difference == items) {
										wearerInventory.setQtyToBeReturnedDecreaseMax(0);
									}
									if (differenceFree == itemsFree) {
										wearerInventory.setQtyToBeReturnedDecreaseFree(0);
									}
									// nothing left to decrease - remove decrease flags
									if (difference <= 0 && items > 0){
										pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null);
										wearerInventory.setQtyToBeReturnedDecreaseMax(0);
									}
									if (differenceFree <= 0 && itemsFree > 0){
										pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null);
										wearerInventory.setQtyToBeReturnedDecreaseFree(0);
									}
								}	
							}
						}
						// The new max is stored in every valid update, after any flagging.
						wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
						pdWearerInventory.store(wearerInventory);
					}else {
						codeError = "ABS005";
					}
				}
			}
		} catch (ServerArchipelException | ABSWebServiceException ex){
			// A ServerArchipelException or ABSWebServiceException gives WRR000; the rollback is
			// left to the caller.
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error on Decrease wearer inventory function!");
			codeError = "WRR000";
		}finally {
			msgResponse.setCode(codeError);
		}
	}

	/**
	 * Processes a product size change request: checks for an already processed
	 * record, applies the size change, creates the replacement work order and writes the log.
	 */
    @AbsTransactional(doCommit=true)
    public String processProductSizeChange(WearerEmployment we, String msgRequest, String messageID, String function, String application, String customer, String webUser ) throws JAXBException, ServerArchipelException
	{
		// Works in three steps: the reason code of the first sent work order is resolved,
		// productSizeChange turns each sent line into a ReplacementRenewal in selections, and
		// ReplacementRenewalProcedure.replaceSelectionsOnTrans builds the replacement work order
		// from them. The commit happens only when at least one order comes back.
		String response="";
		WorkOrder workOrder=null;
		String msgError="";
		String codeAdditional="";
		String returnCode="OK";
		WearerEmployment wearerEmployment=null;
		WebServiceLog wsLog;
		ReasonCode reasonCode = null;
		long reasonCodeID=-1L;
		WorkOrder wo=null;
		boolean createWebServiceLog=true;
	   	// selections is rebuilt per request, so records from an earlier call on this instance are
	   	// not passed on again.
	   	selections= new ArrayList();
		java.sql.Date currentDate;
		ReplacementRenewalProcedure replren=null;


		try
		{

			initializeWebServiceForUsage(hasWS_WEARERINVENTORY,ABSModules.WS_WEARERINVENTORY);

			returnCode="OK";

			wsLog=pdWebServiceLog.getWebSrvLog(messageID, application);

			java.sql.Date today= Date.valueOf(LocalDate.now());

			//check if the webservice log already exist and has been processed or not
			if(wsLog!=null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function) && ABSDateUtils.getDaysBetween(today,new Date(wsLog.getRequestTimestamp().getTime()))<=1 )
			{
				msgResponse.setMessageID(messageID);
				returnCode = wsLog.getReturnCode() + " - Record already processed";
				msgResponse.setResponseCode(returnCode);
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage( "Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData()!=null? wsLog.getData().toString():"";
				return response;
			}
			msgResponse.setCode("");

			// The code left by getWearerEmployment is not tested before the reason code step, and
			// a failed reason lookup replaces it with WRR017.
			wearerEmployment = getWearerEmployment(we);


			if(we.getWorkOrderList()!=null && we.getWorkOrderList().size()>=1)
			{
				wo= (WorkOrder) we.getWorkOrderList().get(0);
				try {
					// The reason code is loaded in full and set on the work order because the DTO
					// below takes the work order's reason code object.
					reasonCodeID = HelperService.getIDByCode("REASONCODE","CODE" ,"REASONCODE_ID" , wo.getReasonCode().getCode());
					reasonCode = new ReasonCode(reasonCodeID);
					pdReasonCode.load(reasonCode);

					wo.setReasonCode(reasonCode);
				}
				catch (Exception e) {
					//ReasonCode not found
					if(levelLog!=2) ExceptionHandlerServer.handleWithLogOnly(e,"");
					msgResponse.setCode("WRR017");
				}
			}


			if("".equals(msgResponse.getCode()))
			{
				Iterator it = we.getWearerInventories().iterator();
				String code="";
				currentDate= Date.valueOf(LocalDate.now());
				int deliverFrom=0;

				while("".equals(msgResponse.getCode()) && it.hasNext())
				{
					// Each line adds to selections only when it passes; the loop stops at the
					// first code.
					productSizeChange(wearerEmployment, (WearerInventory) it.next());
				}

				// A work order is required: without one, wo is still null here and the resulting
				// exception ends in the catch block with ERROR.
				deliverFrom = (int)wo.getDeliverFrom();

				boolean deliverFromCond = (deliverFrom<0||deliverFrom>2)?false:true;
				if (!deliverFromCond) {
						msgResponse.setCode("ABS005");
				}

				if("".equals(msgResponse.getCode())){

					replren = Main.getBean(ReplacementRenewalProcedure.class);


					// The DTO is dated today with tomorrow as its second date, and gets the
					// open-ended maximum as expected date, activate flag 2, the request's
					// selections, deliverFrom, the customer-owned setting, the remark, the cached
					// default priority and the computed phased delivery.
					DTOWoReplacement dto = new DTOWoReplacement(
						wo.getReferenceNumber(),
						currentDate,
						ABSDateUtils.getDatePlusDays(currentDate, 1),
						wo.getReasonCode());

					dto.setCustomerID(wearerEmployment.getWearer().getCustomer().getID());

					dto.setSelections(selections);
					dto.setDeliverFrom(deliverFrom);
					dto.setCustomerOwned(wo.isCustomerOwned());
					dto.setActivateFlag(2);
					dto.setExpectedDate(ABSDateUtils.getABSMaxDate());
					dto.setRemark(wo.getRemark());
					dto.setPriorityID(getDefaultOrderPriority().getID());
					dto.setAllowPhasedDelivery(calculatePhasedDelivery(wearerEmployment.getWearer(), wo));

					List<WorkOrder> workOrders = replren.replaceSelectionsOnTrans(null, true, wearerEmployment.getWearer().getID(), webUser, 1, dto);
					if(workOrders!=null && !workOrders.isEmpty()){
						workOrder = workOrders.get(0);
						Transaction.commit();
					}
					else {
						// No returned order gives WRRW050 and is logged; nothing is committed.
						msgResponse.setCode("WRRW050");
						ExceptionHandlerServer.addToLog(" no workOrders after replacement are created   ");
					}

				}

				msgError=ErrorMessages.getInstance().getMessage(msgResponse.getCode());
			}

		}

		catch(Exception e)
		{
			// The message comes from the exception first; finally replaces it with the
			// ErrorMessages text when a code is set.
			Transaction.rollback();
			returnCode="ERROR";
			if(e instanceof ABSWebServiceException) {
				msgResponse.setCode("ABS008");
				codeAdditional=((ABSWebServiceException)e).getAditionalErrorMessage();
			}
			msgError=ABSStringUtils.substr(e.getMessage(),1000);

		}
		finally
		{
			try {
				if(msgResponse.getCode() != null && !"".equals(msgResponse.getCode())){
					returnCode="ERROR";

					msgError=ErrorMessages.getInstance().getMessage(msgResponse.getCode()) + codeAdditional ;
				}

				// With a resolved employment the response lists the inventory lines generated by
				// the procedure and the work order; otherwise the raw request text is used.
				if(wearerEmployment!=null) {
					try {

						ArrayList winvList = null;
						if(replren != null) {
							winvList = replren.getGeneratedWearerInvByReplacement();
						}
							response = ProcessProducSizeChange.convertProductSizeToXML(winvList,workOrder);
					}
					catch (IOException ex1) {
						ExceptionHandlerServer.handleWithLogOnly(ex1, "Error when creating data field of WebServiceLog!");
					}

				}
				else {response = msgRequest;}

				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(returnCode);
				msgResponse.setMessage(msgError);

				if(createWebServiceLog)
				{
					//when a webservice has been already processed on success we answer with return Code OK and Message Record already processed
					if(returnCode.indexOf("OK - Record already processed")>=0)
					{
						msgResponse.setResponseCode("OK");
						msgResponse.setMessage("Record already processed");
						logger.debug("InterfaceBOSWebSrvWearer.prodSizeChange " + messageID + "Record already processed");
					}
					else
						isProcessedWebServiceLog(messageID,"Update",function,application,customer,webUser,returnCode,msgResponse.getCode(),msgError,response,null, null);
				}
			}

            catch (Exception ex1)
            {
            	ExceptionHandlerServer.handle(ex1);
            }
		}


	   	return response;

    }
		/**
		 * Validates one size-change line and, when it passes, appends to selections a
		 * ReplacementRenewal from the old product and size to the new ones. It writes its final
		 * code to msgResponse in finally, the empty code included.
		 */
		private void productSizeChange(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS) throws ServerArchipelException {
			String codeError = "";
			WearerInventory wearerInventoryOld = null;
			long wearerInventoryID = 0;
			try {
				ProductListPerCustomer plpcSize = null;

				//check product ID
				long prodID = 0;
				if ("".equals(codeError)) {
					try {
						// The old product must have a line for the employment in some size;
						// otherwise WRR028.
						prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());

						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2,
								new String[] {"PRODUCT_ID","WEAREREMPLOYMENT_ID"},
								new Object[] {prodID, wearerEmployment.getID()} );

						if (wearerInventoryID == 0) {
							codeError = "WRR028";
						}
					} catch (Exception ex) {
						codeError = "WRR028";
					}
				}

				//Check if Existing Finished Order for the employee
				long sizeID = 0;
				
				// Check Size-ID
				ArrayList existsNotCompletedWO;
				if ("".equals(codeError)) {
					try {
						// The old size must have a line too (WRR028), no work order for that
						// product and size may still be open (WRR027), and the pair must be in the
						// customer price list (PLC002). Any exception here gives WRR028.
						sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());

						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, 
								new String[] {"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"}, 
								new Object[] {prodID, sizeID, wearerEmployment.getID()} );
						if (wearerInventoryID == 0) {
							codeError = "WRR028";
						} else {
							existsNotCompletedWO = pdWorkOrder.existsNotCompletedWorkOrders(wearerEmployment.getID(), prodID, sizeID, -1);
							if (!existsNotCompletedWO.isEmpty()) {
								codeError = "WRR027";
							} else {
								plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, -1, -1, true, true);
								if (plpcSize == null) {
									codeError = "PLC002";
								}
							}
						}
					} catch (Exception ex) {
						codeError = "WRR028";
					}
				}
				
				//Check if new product exists!
				long newProdID = 0;
				if ("".equals(codeError)) {
					try {
						// A null new product code keeps the old product; a sent one must have
						// merchandise type 2 and be active, else PRD001.
						if (wearerInventoryWS.getNewProduct().getCode() != null) {
							newProdID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getNewProduct().getCode());
							Product newProd = pdProduct.getInfoProduct(newProdID);
							if (newProd.getTypeOfMerchandise() != 2 
									|| !newProd.isActive()) {
								codeError = "PRD001";
								if ("".equals(codeError)) {
									ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), newProdID);
									if (plpc == null) {
										codeError = "PLC001";
									}
								}
							}
						} else {
							newProdID = prodID;
						}

					} catch (Exception ex) {
						codeError = "PRD001";
					}
				}

				// Check new Size-ID
				long newSizeID = 0;  
				ProductListPerCustomer newPlpcSize = null;
				if ("".equals(codeError)) {
					try {
						// The new size must exist for the new product and must not be the code "*"
						// (PRD002), must be in the price list (PLC002), and the employment must
						// not already hold the new product and size (WRR033, which overwrites
						// PLC002).
						newSizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getNewSizeDefinition().getCode());

						if (!pdProductSize.existsProductSize(newProdID, newSizeID)
								|| "*".equals(wearerInventoryWS.getNewSizeDefinition().getCode())) {
							codeError = "PRD002";
						} else {
							newPlpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), newProdID, newSizeID, -1, -1, true, true);
							if (newPlpcSize == null) {
								codeError = "PLC002";
							}
							if (pdWearerInventory.getWearerInventory(wearerEmployment.getID(), newProdID, newSizeID)!=null) {				
								codeError = "WRR033";
							}
						}
					} catch (Exception ex) {
						codeError = "PRD002";
					}
				}

				// Check Finishing-method-ID
				long fmID = 0;
				if ("".equals(codeError)) {
					// Without a sent finishing method the old price-list row's method is used; a
					// sent one is checked against the old product and size, with PRD003 or PLC003
					// on failure.
					if (wearerInventoryWS.getFinishingMethod() == null || 
							wearerInventoryWS.getFinishingMethod().getCode() == null || 
							"".equals(wearerInventoryWS.getFinishingMethod().getCode())) {
						if (plpcSize.getFinishingMethod() != null) {
							fmID = plpcSize.getFinishingMethod().getID();
						}
					} else {
						try {
							fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", wearerInventoryWS.getFinishingMethod().getCode());
							if (!pdProductFinishingMethod.existsFinMethodSize(prodID, fmID)) {
								codeError = "PRD003";
							} else {
								ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, fmID, -1, false, true);
								if (plpc == null) {
									codeError = "PLC003";
								}
							}
						} catch (Exception ex) {
							codeError = "PRD003";
						}
					}
				}

				Wearer wearer = wearerEmployment.getWearer();

				// A sent active date before the wearer's active date gives WRR013.
				if (("".equals(codeError)) && wearerInventoryWS.getDateActive() != null) {
					if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearerInventoryWS.getDateActive()) > 0) {
						codeError = "WRR013";
					}
				}


				// Define emblemTemplate to set in replacement.DestEmblemTemplate
				long emblemTemplateID = 0;
				if ("".equals(codeError)  
						&& wearerInventoryWS.getEmblemTemplate() != null) {
					// Emblem template as in addWearerInventory, except that DEFAULT takes the
					// template from the new product-size price-list row.
					try {
						if (!"".equals(wearerInventoryWS.getEmblemTemplate().getCode())
								&& !"DEFAULT".equalsIgnoreCase(wearerInventoryWS.getEmblemTemplate().getCode())) {
							emblemTemplateID = HelperService.getIDByCode("EMBLEMTEMPLATE","EMBLEMTEMPLATE_ID", "CODE", wearerInventoryWS.getEmblemTemplate().getCode(), "CUSTOMER_ID", wearerEmployment.getWearer().getCustomer().getID());
						} else if ("DEFAULT".equalsIgnoreCase(wearerInventoryWS.getEmblemTemplate().getCode())
								&& newPlpcSize.getEmblemTemplate() != null) {
							emblemTemplateID = newPlpcSize.getEmblemTemplate().getID();
						}
					} catch (Exception ex) {
						codeError = "WRR014";
					}
				}

				// retrieve qualitygrade id
				long qualityGradeID = 0;
				if ("".equals(codeError)) {
					try {
						if (wearerInventoryWS.getSpecialGrade()!=null && !"".equals(wearerInventoryWS.getSpecialGrade().getCode())) {
							qualityGradeID = HelperService.getIDByCode("QUALITYGRADE","CODE","QUALITYGRADE_ID",wearerInventoryWS.getSpecialGrade().getCode());
							if (qualityGradeID == 0) {
								codeError="WRR015"; //$NON-NLS-1$
							}
						}
					} catch (Exception ex) {
						codeError = "WRR015";
					}
				}



				// Define season to set in replacement.DestSeason
				long seasonID = 0;
				if ("".equals(codeError) 									
						&& wearerInventoryWS.getSeason() != null && !"".equals(wearerInventoryWS.getSeason().getCode())) {
					try {
						seasonID = HelperService.getIDByCode("SEASON","CODE","SEASON_ID",wearerInventoryWS.getSeason().getCode());
					} catch (Exception ex) {
						codeError = "WRR016";
					}
				}

				//Get wearerInventory
				if ("".equals(codeError)) {
					// The old line is loaded for its stored max, which -999 carries over to the
					// new line.
					try {
						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, 
								new String[] {"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"}, 
								new Object[] {prodID, sizeID, wearerEmployment.getID()} );

						if (0 == wearerInventoryID) {
							codeError = "ABS002";
							ExceptionHandlerServer.addToLog(" no wearerInventory defined for : prodID "+prodID+" sizeID "+sizeID+" emplWearer "+wearerEmployment.getID());
						} else {
							wearerInventoryOld = new WearerInventory(wearerInventoryID);
							pdWearerInventory.load(wearerInventoryOld);
						}
					} catch (Exception ex) {
						codeError = "ABS002";
					}

				}

				// Outside these ranges no code is set and no record is added for the line.
				if (("".equals(codeError)) 
						&& ((wearerInventoryWS.getMaxInventory()>=1 && wearerInventoryWS.getMaxInventory()<=999) || wearerInventoryWS.getMaxInventory() == -999)
						&& ((wearerInventoryWS.getChangesPerWeek()>=0 && wearerInventoryWS.getChangesPerWeek()<=999) || wearerInventoryWS.getChangesPerWeek() == -999)) {
					int intCHANGESWEEKRELATEDTOMAX = 0;
					try {
						intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
					}

					ReplacementRenewal replace = new ReplacementRenewal();
					replace.setWearerEmployment(wearerEmployment);
					// The record names the employment and its sequence number, the old product and
					// size as source and the new ones as destination; finishing method, emblem,
					// grade and season are set only when resolved.
					replace.setEmploymentNr(wearerEmployment.getSequenceNumber());	

					replace.setProduct(new Product(prodID));
					replace.setSize(new SizeDefinition(sizeID));

					replace.setDestProduct(new Product(newProdID));
					replace.setDestSize(new SizeDefinition(newSizeID));
					if (fmID != 0) {
						replace.setDestFinishingMethod(new FinishingMethod(fmID));
					}
					if (emblemTemplateID!=0) {
						replace.setDestEmblemTemplate(new EmblemTemplate(emblemTemplateID));
					}
					if (qualityGradeID!=0) {
						replace.setDestSpecialGrade(new QualityGrade(qualityGradeID));
					}

					// The sent dispense credit is passed on as it is; a max of -999 takes the old
					// line's max.
					replace.setDestDispenseCredit(wearerInventoryWS.getDispenseCredit());
					if (wearerInventoryWS.getMaxInventory() == -999) {
						replace.setDestMaxInventory(wearerInventoryOld.getMaxInventory());
					} else {
						replace.setDestMaxInventory(wearerInventoryWS.getMaxInventory());
					}
					// Changes per week follow the setting rule, from the destination max: with
					// -999, setting 1 gives half in integers (7 gives 3) and setting 2 the max
					// itself.
					if (wearerInventoryWS.getChangesPerWeek() == -999) {
						//Use the maxInventory/2 or maxinventory if systemsetting set
						if (intCHANGESWEEKRELATEDTOMAX == 1) {
							replace.setDestChangesPerWeek(replace.getDestMaxInventory()/2);
						} else if (intCHANGESWEEKRELATEDTOMAX == 2) {
							replace.setDestChangesPerWeek(replace.getDestMaxInventory());
						} 
					} else {
						if (intCHANGESWEEKRELATEDTOMAX == 2) {
							replace.setDestChangesPerWeek(replace.getDestMaxInventory());
						} else {
							replace.setDestChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
						}
					}
					if (seasonID!=0) {
						replace.setDestSeason(new Season(seasonID));
					}

					WearerInventoryModification wearerInventoryModification = null;

					if (wearerInventoryWS != null) {
						// Modifications are numbered from 1 in sent order and validated against
						// the new product; the loop stops once addWearerInventoryModification
						// leaves a code.
						int i = 0;
						for (Iterator it = wearerInventoryWS.getAllModifications().iterator(); "".equals(msgResponse.getCode()) && it.hasNext();) {

							wearerInventoryModification = addWearerInventoryModification(newProdID ,(WearerInventoryModification) it.next());
							i++;
							replace.setDestModification(i, wearerInventoryModification);

						}
					}

					//If no errors found in the renewal ,add to list
					if ("".equals(codeError) && "".equals(msgResponse.getCode())) {
						// A modification error shows only in msgResponse's code, so that code is
						// tested here as well as codeError.
						selections.add(replace);
					}
				}
			} catch (Exception ex) {
				// Any unexpected exception is reported as ABS002 with response code ERROR.
				msgResponse.setResponseCode("ERROR");
				codeError = "ABS002";
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Product size change function!" + ex.getMessage());
			} finally {
				msgResponse.setCode(codeError);
			}
		}

	/**
	 * Add a locker after checking for an already processed request and validating
	 * the customer, the delivery point and that the locker does not exist yet. The
	 * result is written to the message response and the web service log.
	 * 
	 * @return the locker as XML, or the stored data of an already processed request
	 * @throws JAXBException
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String addLocker(Locker locker, String messageID, String function, String application, String strCustomer,
			String webUser) throws JAXBException, ServerArchipelException {
		// Creates a locker for a customer after the replay check; no locker may exist yet for the
		// same customer, delivery point, bank and number.
		String response = "";
		Date curentDate = Date.valueOf(LocalDate.now());
		String codeError = "";
		String returnCode = "";
		String errorMsg = "";
		long id = -1;
		boolean createWebServiceLog = Boolean.TRUE;
		long lockerID = 0;
		try {
			returnCode = "OK";
			this.initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);
			// Check if this message was already processed.
			WebServiceLog wsLog = null;
			wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			java.sql.Date today = Date.valueOf(LocalDate.now());
			// Inverted replay test: the request is processed when there is no log, it did not
			// return OK, it was for another function, or it is more than one day old (days minus 1
			// above 0).
			if (wsLog == null || !wsLog.getReturnCode().equals("OK") || !wsLog.getFunction().equalsIgnoreCase(function)
					|| ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime()))
							- 1 > 0) {
				// Check the customer loaded in XML.
				try {
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
							Long.valueOf(locker.getCustomer().getNumber()));
					locker.getCustomer().setID(customerID);
					pdCustomer.loadInfo(locker.getCustomer());
					// Only an inactive date before today gives CUS002 here; the active date is not
					// checked and an inactive date of today passes.
					if (ABSDateUtils.compareSQLDates(locker.getCustomer().getDateInactive(), curentDate) < 0)
						codeError = "CUS002";
				} catch (Exception ex) {
					if (this.levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					codeError = "CUS001";
				}
				// A delivery point is optional; without one id stays -1 and the locker lookup
				// below searches with DELIVERYPOINT_ID -1.
				if (locker.getDeliveryPoint() != null && locker.getDeliveryPoint().getCode() != null
						&& !"".equals(locker.getDeliveryPoint().getCode().trim()) && "".equals(codeError)) {
					try {
						id = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2,
								new String[] { "CUSTOMER_ID", "CODE" },
								new Object[] { locker.getCustomer().getID(), locker.getDeliveryPoint().getCode() });
						locker.getDeliveryPoint().setID(id);
					} catch (Exception e) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						codeError = "CUS005";
					}
				}
				// check if locker number exists
				if ("".equals(codeError) && locker.getLocker() != null && !"".equals(locker.getLocker().trim())) {
					try {
						// A lookup exception means no such locker and leaves the code empty; a
						// found one gives WRR034.
						lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4,
								new String[] { "CUSTOMER_ID", "DELIVERYPOINT_ID", "BANK", "LOCKER" },
								new Object[] { locker.getCustomer().getID(), id, locker.getBank(),
										locker.getLocker() });
						if (lockerID > 0) {
							codeError = "WRR034";
						}
					} catch (Exception e) {
						codeError = "";
					}
				}
				// create in DB if all codes are "OK"
				if ("".equals(codeError))
					pdLocker.create(locker);
				errorMsg = ErrorMessages.getInstance().getMessage(codeError);
				if (!"".equals(codeError))
					returnCode = "ERROR";
			} else {
				// Check if the current message ID is alread proceessed.
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				returnCode = wsLog.getReturnCode() + " - Record already processed";
				msgResponse.setResponseCode(wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: "
						+ dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				return response;
			}
		} catch (Exception ex) {
			Transaction.rollback();
			errorMsg = ABSStringUtils.substr(ex.getMessage(), 1000);
			returnCode = "ERROR";
			// An ABSWebServiceException replaces the message with its detailed and additional
			// text, while the code stays as it was.
			if (ex instanceof ABSWebServiceException)
				errorMsg = ((ABSWebServiceException) ex).getDetailedErrorMessage()
						+ ((ABSWebServiceException) ex).getAditionalErrorMessage();
			if (this.levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error importing locker!");
		} finally {
			try {
				// The response is the XML of the request locker, built on failure as well.
				response = ProcessAddLocker.convertLockerToXML(locker);
			} catch (IOException ex) {
				if (this.levelLog != 2)
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data field !");
			}
			msgResponse.setMessageID(messageID);
			msgResponse.setResponseCode(returnCode);
			msgResponse.setCode(codeError);
			msgResponse.setMessage(errorMsg);
			if (createWebServiceLog) {
				try {
					if (returnCode.indexOf("OK - Record already processed") >= 0) {
						msgResponse.setResponseCode("OK");
						msgResponse.setMessage("Record already processed");
						logger.debug(
								"InterfaceBOSWebSrvWearer.addWearer " + messageID + msgResponse.getResponseCode());
					} else {
						isProcessedWebServiceLog(messageID, "New", function, application,
								strCustomer, webUser, returnCode, codeError, errorMsg, response, null, null);
					}
				} catch (Exception ex) {
					if (this.levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
				}

			}
		}
		return response;
	}

	/**
	 * Inactivate a locker by setting its status and storing the given remark. If
	 * the locker is already inactive, the employment IDs linked to it are returned
	 * as XML.
	 * 
	 * @param locker
	 * @return
	 * @throws JAXBException
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String inactivateLocker(Locker locker, String messageID, String function, String application,
			String strCustomer, String webUser) throws JAXBException, ServerArchipelException {
		// Sets a locker to status 3 with the sent remark after the replay check. A locker in
		// status 2 is refused with WRR036, and the response then lists the IDs of the employments
		// connected to it.
		String response = "";
		Date curentDate = Date.valueOf(LocalDate.now());
		String codeError = "";
		String codeAdditional = "";
		long lockerID = 0;
		String returnCode = "";
		String errorMsg = "";
		long id = -1;
		boolean createWebServiceLog = Boolean.TRUE;
		ArrayList wearerEmploymentIDs = null;
		try {
			returnCode = "OK";
			this.initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);

			// Check if this message was already processed.
			WebServiceLog wsLog = null;
			wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			java.sql.Date today = Date.valueOf(LocalDate.now());
			if (wsLog == null || !wsLog.getReturnCode().equals("OK") || !wsLog.getFunction().equalsIgnoreCase(function)
					|| ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime()))
							- 1 > 0) {
				// Check the customer loaded in XML.
				try {
					long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
							Long.valueOf(locker.getCustomer().getNumber()));
					locker.getCustomer().setID(customerID);
					pdCustomer.loadInfo(locker.getCustomer());
					// The customer must be active today: active date not after today and inactive
					// date after today, else CUS002.
					if (ABSDateUtils.compareSQLDates(locker.getCustomer().getDateActive(), curentDate) > 0
							|| ABSDateUtils.compareSQLDates(locker.getCustomer().getDateInactive(), curentDate) <= 0)
						codeError = "CUS002";
				} catch (Exception ex) {
					if (this.levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					codeError = "CUS001";
				}
				if (locker.getDeliveryPoint() != null && locker.getDeliveryPoint().getCode() != null
						&& !"".equals(locker.getDeliveryPoint().getCode().trim()) && "".equals(codeError)) {
					try {
						id = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2,
								new String[] { "CUSTOMER_ID", "CODE" },
								new Object[] { locker.getCustomer().getID(), locker.getDeliveryPoint().getCode() });
						locker.getDeliveryPoint().setID(id);
					} catch (Exception e) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						codeError = "CUS005";
					}
				}
				// check if locker number exists
				Locker lockerInactivate = null;
				if ("".equals(codeError) && locker.getLocker() != null && !"".equals(locker.getLocker().trim())) {
					try {
						// Lookup by customer, delivery point ID (-1 when none was sent), bank and
						// number; not found gives WRR035.
						lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4,
								new String[] { "CUSTOMER_ID", "DELIVERYPOINT_ID", "BANK", "LOCKER" },
								new Object[] { locker.getCustomer().getID(), id, locker.getBank(),
										locker.getLocker() });
						lockerInactivate = new Locker(lockerID);
						pdLocker.loadInfo(lockerInactivate);
						// Status 2 is the one fillWearerEmployment gives linked lockers; such a
						// locker is not inactivated.
						if (lockerInactivate.getLockerStatus() == 2)
							codeError = "WRR036";
					} catch (Exception e) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						codeError = "WRR035";
						errorMsg = ErrorMessages.getInstance().getMessage(codeError);
					}
				}
				if ("".equals(codeError) && lockerInactivate == null) {
					codeError = "WRR035";
				}
				// update locker status in DB if all codes are "OK"
				if ("".equals(codeError)) {
					// lockerInactivate is set only when the locker lookup ran. A null or blank
					// locker number is reported above as WRR035.
					lockerInactivate.setLockerStatus((short) 3);
					lockerInactivate.setRemark(locker.getRemark());
					pdLocker.store(lockerInactivate);
				}
			} else {
				// Check if the current message ID is alread proceessed.
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: "
						+ dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null ? wsLog.getData().toString() : "";
				return response;
			}
		} catch (ServerArchipelException | ABSWebServiceException ex) {
			Transaction.rollback();
			errorMsg = ABSStringUtils.substr(ex.getMessage(), 1000);
			returnCode = "ERROR";
			if (ex instanceof ABSWebServiceException) {
				codeError = "ABS008";
				codeAdditional = ((ABSWebServiceException) ex).getAditionalErrorMessage();
			} else if (this.levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error inactivate locker!");
		} finally {
			try {
				// For WRR036 the IDs of the employments connected to the locker become the
				// response XML; in other cases the response stays empty.
				if (codeError != null && codeError.equals("WRR036")) {
					wearerEmploymentIDs = pdLocker.getAllEmploymentID(lockerID);
					try {
						response = ProcessInactivateLocker.convertInactivateLockerToXML(wearerEmploymentIDs);
					} catch (IOException ex) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data field !");
					}
				}
				// The log is written in every case, replays included, with the message rebuilt
				// from the code plus any additional text; msgResponse is then overwritten with
				// these final values.
				if (createWebServiceLog) {
					try {
						if (!"".equals(codeError))
							returnCode = "ERROR";
						errorMsg = ErrorMessages.getInstance().getMessage(codeError) + codeAdditional;
						isProcessedWebServiceLog(messageID, "Update", function, application,
								strCustomer, webUser, returnCode, codeError, errorMsg, response, null, null);

					} catch (Exception ex) {
						if (this.levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
					}

				}
			} catch (Exception ex) {
				if (this.levelLog != 2)
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
			}
			msgResponse.setMessageID(messageID);
			msgResponse.setResponseCode(returnCode);
			msgResponse.setCode(codeError);
			msgResponse.setMessage(errorMsg);
		}
		return response;
	}
}
