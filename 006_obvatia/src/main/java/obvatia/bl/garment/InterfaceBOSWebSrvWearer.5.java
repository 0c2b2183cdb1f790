package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessAddWearerInventory;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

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
    
    /**
     * SimpleDateFormat is not thread-safe, so each instance keeps its own; prototype scope gives
     * every bean lookup a fresh instance.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    
    /**
     * Adds wearer inventory to the wearer employment and creates a work order.
     */
    @AbsTransactional(doCommit = true)
    public String processAddWearerInventory(WearerEmployment we, String msgRequest, String messageID, String function,
            String application, String customer, String webUser) throws JAXBException, ServerArchipelException {

        WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);

        String response = "";
        WearerEmployment wearerEmployment = null;
        String msgError = "";
        String codeAdditional = "";
        String returnCode = "OK";
        ArrayList wearerInventories = new ArrayList();
        WorkOrder workOrder = null;
        boolean createWebServiceLog = true;

        try {
            // check if webservice module is active
            this.initializeWebServiceForUsage(hasWS_WEARERINVENTORY, ABSModules.WS_WEARERINVENTORY);

            // verify if process for requested application and messageID already exists
            WebServiceLog wsLog = this.pdWebServiceLog.getWebSrvLog(messageID, application);
            Date today = Date.valueOf(LocalDate.now());
            // A request counts as a replay only if the earlier log for this messageID and
            // application succeeded, used the same function (case-insensitive) and is at most one
            // day old. Otherwise it is processed again.
            if ((wsLog != null)
                    && (wsLog.getReturnCode().equals("OK"))
                    && (wsLog.getFunction().equalsIgnoreCase(function))
                    && (ABSDateUtils.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1)) {
                returnCode = "OK";

                msgResponse.setMessageID(messageID);
                // The finally block looks for this exact text. It then skips writing a second log
                // entry and turns the response code back into plain "OK".
                returnCode = wsLog.getReturnCode() + " - Record already processed";
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                // The stored data is returned as-is. The finally block still runs, but its later
                // change to response does not alter this returned value.
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";
                return response;
            }
            // The code is cleared because msgResponse is shared state. getWearerEmployment then
            // sets it, and an empty code means no error so far.
            msgResponse.setCode("");
            wearerEmployment = getWearerEmployment(we, true);
            if ((msgResponse.getCode().equals(""))
                    && (we.getWearerInventories() != null)) {
                Iterator it = we.getWearerInventories().iterator();

                // The loop stops at the first inventory that sets an error code. Only IDs above
                // zero are collected for the response.
                while ((msgResponse.getCode().equals("")) && (it.hasNext())) {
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
                // The value -1 means no reason code, so work order generation below is skipped
                // unless the lookup returns an ID above zero.
                long reasonCodeID = -1;
                WorkOrder wo = we.getWorkOrderList().get(0);
                try {
                    reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", wo.getReasonCode().getCode());
                } catch (Exception e) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly((Throwable) e, "");
                    }
                    // Processing still goes on to check deliverFrom, so a later error code can
                    // replace WRR017.
                    msgResponse.setCode("WRR017");
                }

                int deliverFrom = (int) wo.getDeliverFrom();
                // Only deliverFrom values 0 to 2 are accepted. For example, 3 gives ABS005.
                boolean deliverFromCond = deliverFrom >= 0 && deliverFrom <= 2;
                if (!deliverFromCond) {
                    msgResponse.setCode("ABS005");
                }

                if (msgResponse.getCode().equals("") && reasonCodeID > 0) {
                    try {
                        WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTrans(false, wearerEmployment.getID(), reasonCodeID, wo.getEntryDate(), wo.getReferenceNumber(), wo.getRemark(), calculatePhasedDelivery(we.getWearer(), wo), false, webUser, false, false, 3, false, deliverFrom, null, getDefaultOrderPriority().getID(), null);
                        List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
                        if (workOrderList != null && !workOrderList.isEmpty()) {
                            workOrder = workOrderList.get(0);
                        }
                        // An ID of zero or less, with the budget flag set, means the garment
                        // budget blocked creation of the work order.
                        if (workOrder != null && workOrder.getID() <= 0 && workOrder.isNotCreatedBecauseOfGarmentBudget()) {
                            msgResponse.setCode("WRR043");
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
            //  get the error message ( if no message for the code, it gets an empty string )
            msgError = ErrorMessages.getInstance().getMessage(msgResponse.getCode());
            // Both the inventories and the work order are committed or rolled back together. Any
            // error code undoes inventories that were already added.
            if (msgResponse.getCode().equals("")) {
                Transaction.commit();
            } else {
                Transaction.rollback();
            }
        } catch (Exception ex) {
            // rollback, in case of errors
            Transaction.rollback();
            returnCode = "ERROR";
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

            // The message is cut to 1000 characters before the extra text is added, so the total
            // can be longer than 1000.
            msgError = ABSStringUtils.substr(msgError, 1000) + codeAdditional;
        } finally {
            try {
                Wearer wearer = null;
                // Any non-empty code forces an ERROR result, even when no exception was thrown.
                if ((msgResponse.getCode() != null) && (!msgResponse.getCode().isEmpty())) {
                    returnCode = "ERROR";
                    if ((wearerEmployment != null) && (wearerEmployment.getWorkOrderList() != null)
                            && (wearerEmployment.getWorkOrderList().size() > 0)) {
                        wearer = wearerEmployment.getWearer();
                    }
                }
                ArrayList responseArray = new ArrayList();
                responseArray.add(wearerInventories);
                responseArray.add(workOrder);
                try {
                    // The XML is built on both success and error paths. It holds the inventory ID
                    // list and the work order, which may be null.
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
                        // The log stores the final return code, error code, message and XML, so a
                        // later retry can be spotted and answered from this record.
                        isProcessedWebServiceLog(messageID, "New", function, application, customer,
                            webUser, returnCode, msgResponse.getCode(), msgError, response, null, null);
                    }
                }
            } catch (Exception ex) {
                // Failures while logging are only logged. They do not change the response that was
                // already built.
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error when store/create web service log record!");
                }
            }
        }
        return response;
    }
    
    private WearerEmployment getWearerEmployment(WearerEmployment we) throws ServerArchipelException {
        return getWearerEmployment(we, false);
    }
    
    /**
     * This looks up the customer, wearer and employment in that order. Each step runs only while
     * no error code is set, and every failed lookup becomes its own code. At the end, msgResponse
     * gets the code, or an empty string on success. The result is null when any lookup fails.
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
                // A customer is inactive when its active date is after today or its inactive date
                // is before today.
                if (ABSDateUtils.compareSQLDates(cust.getDateActive(), currentDate) > 0
                        || ABSDateUtils.compareSQLDates(cust.getDateInactive(), currentDate) < 0) {
                    codeError = "CUS002";
                }
                // The garment-customer check runs after the date check, so CUS041 replaces CUS002
                // when both fail.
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
                    // The customer already loaded is attached so callers can use it without
                    // another lookup.
                    wearer.setCustomer(cust);

                    if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), currentDate) < 0) {
                        codeError = "WRR019";
                    }
                } catch (Exception ex) {
                    codeError = "WRR018";
                }
            }
            // Sequence numbers outside 1 to 5 are rejected before any employment lookup. A failed
            // lookup uses the same code, WRR024.
            if ("".equals(codeError) && (we.getSequenceNumber() > 5 || we.getSequenceNumber() < 1)) {
                codeError = "WRR024";
            }
            if ("".equals(codeError)) {
                try {
                    wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2, new String[]{"WEARER_ID", "SEQUENCENUMBER"},
                            new Object[]{wearerID, (long) we.getSequenceNumber()});
                    wearerEmployment = new WearerEmployment(wearerEmploymentID);
                    this.pdWearerEmployment.loadJustInfo(wearerEmployment);
                    wearerEmployment.setWearer(wearer);
                } catch (Exception sae) {
                    codeError = "WRR024";
                }
            }
            // Set only on normal completion. If something is thrown earlier, the previous response
            // code stays and null is returned.
            msgResponse.setCode(codeError);
        } catch (Throwable e) {
            // the response code is left as it was
        }
        return wearerEmployment;
    }
}
