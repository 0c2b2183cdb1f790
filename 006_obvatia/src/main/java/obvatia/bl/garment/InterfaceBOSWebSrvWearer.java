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

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    protected boolean useWEARERGARMENTSBUDGET;
    ArrayList selections;
    private OrderPriority orderPriority;
    protected PDScan pdScan;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    @Override
    @PostConstruct
    public void postConstruct() throws ABSWebServiceException, ServerArchipelException {
        super.postConstruct();
        useWEARERGARMENTSBUDGET = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
    }

    /**
     * Cached per instance after the first lookup. With prototype scope every injected copy looks
     * the default up again once.
     */
    protected OrderPriority getDefaultOrderPriority() throws ServerArchipelException {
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

    @AbsTransactional(doCommit = true)
    public String addWearer(Wearer wearer, String messageID, String function, String application, String strCustomer, String webUser) throws JAXBException, ServerArchipelException {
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
        msgResponse.setCode("");
        boolean createWebServiceLog = true;
        boolean isGDUnimat = false;
        try {
            returnCode = "OK";
            initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);

            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = Date.valueOf(LocalDate.now());
            // Makes the call idempotent. The same messageID and application, logged as OK for the
            // same function within about a day, returns the stored data instead of creating the
            // wearer again.
            if (wsLog != null && wsLog.getReturnCode().equals("OK")
                    && wsLog.getFunction().equalsIgnoreCase(function) && obvatia.util.ABSDateUtils.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
                returnCode = "OK";
                msgResponse.setMessageID(messageID);
                returnCode = "OK - Record already processed";
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, " + "at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                // This is what the caller receives. The finally block still runs and builds a new
                // response, but that does not change the value already chosen for return.
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";
                return response;
            } else {
                try {
                    // Any failure in this block, including an unknown customer number, is reported
                    // as CUS001.
                    long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", wearer.getCustomer().getNumber());
                    wearer.getCustomer().setID(customerID);
                    pdCustomer.loadInfo(wearer.getCustomer());

                    if (wearer.getCustomer().isLockerManagement()) {
                        try {
                            CustomerLockerManagement clm = new CustomerLockerManagement(wearer.getCustomer().getID());
                            pdCustomerLockerManagement.loadInfo(clm, false);
                            wearer.getCustomer().setCustomerLockerManagement(clm);
                        } catch (NoDataFoundException ex) {
                            // Customer has not defined Locker Management
                        }
                    }
                    
                    if (!pdCustomer.isGarmentCust(customerID)) {
                        codeError = "CUS041";
                    }

                    // If the customer has no dispenser setup or loading it fails, the dispenser is
                    // left null, so isGDUnimat stays false and the Unimat check further down
                    // cannot trigger.
                    customerGarmentDispenser = new CustomerGarmentDispenser(customerID);
                    try {
                        pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser, false);
                        // interfaces 3 and 4 are the Unimat ones
                        isGDUnimat = (customerGarmentDispenser.getInterfaceI() == 3 || customerGarmentDispenser.getInterfaceI() == 4);
                    } catch (Exception ex) {
                        customerGarmentDispenser = null;
                    }

                    // The customer is treated as inactive when its inactive date is today or
                    // earlier. The max date marks "never inactive", so it is excluded.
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
                long wearerID = 0;
                if ("".equals(codeError)) {
                    // A wearer number of 0 means none was given, and one is generated. A given
                    // number must not already exist for this customer.
                    if (wearer.getWearerNumber() == 0) {
                        wearer.setWearerNumber(garmentService.getDefaultNewWearerNumber(wearer.getCustomer().getID(), true));
                    } else {
                        try {
                            // A failed lookup leaves wearerID at 0, which is treated as "not
                            // found".
                            wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, new String[]{"CUSTOMER_ID", "WEARERNUMBER"}, new Object[]{wearer.getCustomer().getID(), wearer.getWearerNumber()});
                        } catch (Exception ex) {
                        };
                        if (wearerID > 0) {
                            codeError = "WRR001";
                        }
                    }
                }

                // This throws rather than only setting a code, so the catch block reports it as
                // ABS008 with the exception's detailed text.
                if ("".equals(codeError) && wearer.getCustomerEmployeeNumber() == null && isGDUnimat && wearer.getCustomer().isUsesGarmentDispenser()) {
                    codeError = "WRR049";
                    throw new ABSWebServiceException(codeError, "Wearer administration number must be provided.", "The wearer administration number is mandatory when the customer is setup for using a garment dispenser and the garment dispenser has a 'Unimat' interface.");
                }

                if ("".equals(codeError)) {

                    // The wearer cannot start before the customer does. An earlier date is moved
                    // up to the customer's active date.
                    if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearer.getCustomer().getDateActive()) < 0) {
                        wearer.setDateActive(wearer.getCustomer().getDateActive());
                    }

                    // A missing inactive date means open-ended. A given one must be on or after
                    // both the active date and today.
                    if (wearer.getDateInactive() == null) {
                        wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
                    } else if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearer.getDateInactive()) > 0
                            || ABSDateUtils.compareSQLDates(curentDate, wearer.getDateInactive()) > 0) {
                        codeError = "WRR002";
                    }
                }

                // Set even when an error code is already present, because the wearer is only
                // persisted when no code is set.
                if (useWEARERGARMENTSBUDGET) {
                    wearer.setGarmentsBudgetChangeDate(wearer.getDateActive());
                } else {
                    wearer.setGarmentsBudgetChangeDate(null);
                }

                if ("".equals(codeError)) {
                    // At most 5 employments are accepted per wearer.
                    if (wearer.getWearerEmployments() != null && wearer.getWearerEmployments().size() > 5) {
                        codeError = "WRR021";
                    }
                }

                if ("".equals(codeError) && wearer.getWearerEmployments() != null) {
                    Iterator it = wearer.getWearerEmployments().iterator();
                    // Stops at the first error, because every check below only runs while
                    // codeError is empty.
                    while ("".equals(codeError) && it.hasNext()) {
                        WearerEmployment wEmpl = (WearerEmployment) it.next();
                        wEmpl.setWearer(wearer);
                        // Sequence 0 takes the next number. An explicit number must be exactly one
                        // above the last one used. For example, 0,0,3 becomes 1,2,3. Repeating the
                        // last number gives WRR022, and any other gap gives WRR023.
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
                        // Stored as a short, so the value must fit in that type.
                        wEmpl.setSequenceNumber((short) crtWearerEmplSequence);
                        // Populate WearerEmployment data related to Delivery Point, Locker or Garment Dispenser
                        codeError = fillWearerEmployment(wEmpl, wearer, aGarmentDispenserLinkedToWearer, customerGarmentDispenser);
                        if ("".equals(codeError) && wEmpl.getDeliveryPoint() == null && wEmpl.getLocker() == null && wEmpl.getGarmentDispenser() == null) {
                            codeError = "WRR004";
                        }
                        if ("".equals(codeError) && wEmpl.getGarmentDispenser() != null) {
                            aGarmentDispenserLinkedToWearer = true;
                        }
                        // pt fiecare wearer employement se fac inventory
                        if ((wEmpl.getWorkOrderList() != null && !wEmpl.getWorkOrderList().isEmpty()) || (wEmpl.getWearerInventories() == null || wEmpl.getWearerInventories().size() < 1)) {
                            ArrayList wearerInventories = new ArrayList();
                            if (wEmpl.getWearerInventories() != null) {
                                wearerInventories.addAll(wEmpl.getWearerInventories());
                            }
                            // The list is emptied first because addWearerInventory puts each
                            // accepted item back on it.
                            wEmpl.setWearerInventories(new ArrayList<WearerInventory>());
                            Iterator itWI = wearerInventories.iterator();
                            while ("".equals(codeError) && itWI.hasNext()) {
                                WearerInventory wi = (WearerInventory) itWI.next();
                                wi.setWearerEmployment(wEmpl);
                                addWearerInventory(wEmpl, wi, "New", false);
                                // addWearerInventory reports failure only through msgResponse,
                                // which is why the code is reset at the start of addWearer.
                                codeError = msgResponse.getCode();
                            }
                        } else {
                            codeError = "WRR047";
                        }
                    }
                }

                if ("".equals(codeError)) {
                    // daca s-a creat cu succes wearer-ul, se verifica pe ce WE s-a creat wo
                    pdWearer.create(wearer);

                    List createdWEmpls = wearer.getWearerEmployments();

                    Iterator itCreateWE = createdWEmpls.iterator();
                    while ("".equals(codeError) && itCreateWE.hasNext()) {
                        WearerEmployment wEmpl = (WearerEmployment) itCreateWE.next();

                        if ("".equals(codeError) && wEmpl.getWorkOrderList() != null && wEmpl.getWorkOrderList().size() >= 1) {
                            long reasonCodeID = -1;
                            // Only the first work order sent per employment is used. It serves as
                            // a template for generating the real one.
                            WorkOrder wo = (WorkOrder) wEmpl.getWorkOrderList().get(0);
                            try {
                                reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
                            } catch (Exception ex) {
                                if (levelLog != 2) {
                                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                }

                                codeError = "WRR017";
                            }
                            int deliverFrom = (int) wo.getDeliverFrom();
                            // Only values 0 to 2 are accepted. Anything else gives ABS005.
                            boolean deliverFromCond = (deliverFrom >= 0 && deliverFrom <= 2);

                            if (!deliverFromCond) {
                                codeError = "ABS005";
                            }

                            if ("".equals(codeError) && reasonCodeID > 0) {
                                wo = workOrderGenerator.generateWorkOrderFromWEBService(wEmpl.getID(), reasonCodeID, wo.getEntryDate(), wo.getReferenceNumber(), wo.getRemark(), calculatePhasedDelivery(wearer, wo), /*checkForDuplicate*/false, webUser, /*checkForwardedColl*/false, deliverFrom, getDefaultOrderPriority().getID());
                                // A returned order with no ID that was blocked by the garment
                                // budget becomes WRR043. Otherwise the request template is
                                // replaced by the generated order, or by an empty list if none
                                // came back.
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

                errorMsg = ErrorMessages.getInstance().getMessage(codeError);
                if (!"".equals(codeError)) {
                    returnCode = "ERROR";
                }
                // Commit only when no code is set. Any validation error rolls back everything
                // written in this call.
                if ("".equals(codeError)) {
                    Transaction.commit();
                } else {
                    Transaction.rollback();
                }
            }
        } catch (ServerArchipelException | ABSWebServiceException ex) {
            Transaction.rollback();
            // The message is capped at 1000 characters. A web service exception replaces it with
            // its detailed and additional text.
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
            // Runs on every path, so the response always carries the wearer as it stands after
            // processing, including generated numbers and IDs, or errors.
            try {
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
                    // The duplicate path writes no new log record. It only reduces the response
                    // code and message to their plain "OK" form.
                    if (returnCode.indexOf("OK - Record already processed") >= 0) {
                        msgResponse.setResponseCode("OK");
                        msgResponse.setMessage("Record already processed");
                        logger.debug("InterfaceBOSWebSrvWearer.addWearer " + messageID + msgResponse.getResponseCode());
                    } else {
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

    protected String fillWearerEmployment(WearerEmployment wEmpl, Wearer wearer, boolean aGarmentDispenserLinkedToWearer, CustomerGarmentDispenser customerGarmentDispenser) throws ServerArchipelException {
        return fillWearerEmployment(wEmpl, null, wearer, aGarmentDispenserLinkedToWearer, customerGarmentDispenser);
    }
}
