package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessModifyWearer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so the per-call response state in
 * msgResponse is not shared through a singleton bean.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    /**
     * SimpleDateFormat is not thread-safe. It is used only to format the timestamp in the "already
     * processed" message.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * The method also calls Transaction.commit and rollback itself: once after the wearer and
     * employment changes, and again after updateWearerEmploymentNames.
     */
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
            // Duplicate guard: a log entry for the same message ID and application with return
            // code OK, the same function (case-insensitive) and a request at most one day old
            // short-circuits the call. A log entry two days old is processed again.
            if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function)
                    && ABSDateUtils.getDaysBetween(today, new java.sql.Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
                returnCode = "OK";

                msgResponse.setMessageID(messageID);
                // The "OK - Record already processed" prefix set here is what the finally block
                // looks for to skip writing a second web service log entry.
                returnCode = wsLog.getReturnCode() + " - Record already processed";
                msgResponse.setResponseCode(returnCode);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage("Record already processed by " + wsLog.getFunction()
                        + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                // For a replay, the stored request data is returned instead of a fresh XML
                // conversion. The finally block still runs and overwrites response.
                response = wsLog.getData() != null ? wsLog.getData().toString() : "";

                return response;
            }

            try {
                // Long.valueOf fails on a non-numeric customer number. That, or a lookup miss,
                // lands in the catch below and becomes CUS001.
                long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
                        Long.valueOf(wearer.getCustomer().getNumber()));
                wearer.getCustomer().setID(customerID);
            } catch (Exception ex) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "CUS001"; // Invalid Customer number, the customer cannot be found.
            }
            // From here on each stage runs only while codeError is still empty, so the first error
            // code found is the one reported.
            if (!"".equals(codeError)) {
                // The error has already occurred
            } else {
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
                    // Only garment dispenser interface types 3 and 4 count as Unimat. They make
                    // the employee number mandatory further down.
                    isGDUnimat = (customerGarmentDispenser.getInterfaceI() == 3 || customerGarmentDispenser.getInterfaceI() == 4);
                } catch (Exception e) {
                    // A failed load means the customer has no garment dispenser setup. A null
                    // dispenser is passed on to fillWearerEmployment.
                    customerGarmentDispenser = null;
                }
                // The customer is inactive when its inactive date is today or earlier, unless the
                // date equals the ABS max date, which marks "never inactive".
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
                    wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2,
                            new String[] { "CUSTOMER_ID", "WEARERNUMBER" },
                            new Object[] { Long.valueOf(wearer.getCustomer().getID()), Long.valueOf(wearer.getWearerNumber()) });
                    // The looked-up customer ID and wearer number are saved because loadInfo and
                    // setCustomer below may replace them on wearerToUpdate. They are put back just
                    // before storeInfo.
                    saveCustomerID = wearer.getCustomer().getID();
                    saveWearerNumber = wearer.getWearerNumber();
                    wearerToUpdate.setID(wearerID);
                    pdWearer.loadInfo(wearerToUpdate);
                    wearerToUpdate.setCustomer(wearer.getCustomer());
                    // Both date checks can fire. WRR020 overwrites WRR019 when both apply, because
                    // the later assignment wins.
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
                    // Any failure in this block, including loadInfo, is reported as "wearer not
                    // found".
                    codeError = "WRR018"; // Wearer cannot be found
                }
            }
            // With doModifyWearer false, the wearer record is left untouched but employments are
            // still processed below.
            if (!"".equals(codeError) || !doModifyWearer) {
                // The error has already occurred or the wearer itself is not to be modified
            } else {
                // Text fields follow partial-update rules: null or empty input keeps the stored
                // value, so a field cannot be cleared through this call.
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
                // Only a null employee number triggers this check; an empty string does not. The
                // throw skips the employment loop and reaches the outer catch, which reports
                // ABS008 with the detailed message.
                if ("".equals(codeError) && wearer.getCustomer().isUsesGarmentDispenser() && isGDUnimat && wearer.getCustomerEmployeeNumber() == null) {
                    codeError = "WRR049";
                    throw new ABSWebServiceException("WRR049", "Wearer administration number must be provided.",
                            "The wearer administration number is mandatory when the customer is setup for using a garment dispenser and the garment "
                            + "dispenser has a 'Unimat' interface.");
                }
                // A blank sex character means "not supplied". The gender detail is kept only for
                // sex 'S' and cleared for any other value.
                if (wearer.getSex() != ' ') {
                    wearerToUpdate.setSex(wearer.getSex());
                    wearerToUpdate.setMyGender((wearer.getSex() == 'S' ? wearer.getMyGender() : null));
                }
                // A Boolean null means the pool flag is left unchanged. Any non-null value is
                // applied.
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
            if (wearer.getWearerEmployments() != null) {
                Iterator it = wearer.getWearerEmployments().iterator();
                // The loop stops at the first employment that sets codeError. Each continue after
                // an error exits the loop because the while condition re-checks codeError.
                while ("".equals(codeError) && it.hasNext()) {
                    WearerEmployment wEmpl = (WearerEmployment) it.next();
                    long wearerEmploymentID = -1L;
                    wEmpl.setWearer(wearerToUpdate);
                    if (wEmpl.getDbFlag() == 'I') {
                        //if flag='I', check that the sequence number is the next available one
                        if (wEmpl.getSequenceNumber() == 0) { // sequence number is not provided
                            // Sequence 0 means "assign the next free one". The assigned value is
                            // remembered so that a later entry repeating it gets WRR022.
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

                        // A lookup failure here means the sequence is unused, so the exception is
                        // ignored. Only a found ID greater than 0 is an error.
                        try {
                            //check the sequence number already used
                            wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2,
                                    new String[] { "WEARER_ID", "SEQUENCENUMBER" },
                                    new Object[] { Long.valueOf(wearerID), Long.valueOf(wEmpl.getSequenceNumber()) });
                            if (wearerEmploymentID > 0L) {
                                codeError = "WRR022"; // sequence number already used
                                continue;
                            }
                        } catch (Exception e) {
                            //No error if it does not exist
                        }
                        // fillWearerEmployment returns an error code, or "" on success. Its result
                        // replaces codeError.
                        codeError = fillWearerEmployment(wEmpl, wearerToUpdate, aGarmentDispenserLinkedToWearer, customerGarmentDispenser);
                        // A new employment must end up with at least one of delivery point, locker
                        // or garment dispenser.
                        if ("".equals(codeError) && wEmpl.getDeliveryPoint() == null && wEmpl.getLocker() == null
                                && wEmpl.getGarmentDispenser() == null) {
                            codeError = "WRR004";
                        }
                        if ("".equals(codeError) && wEmpl.getGarmentDispenser() != null) {
                            aGarmentDispenserLinkedToWearer = true;
                        }
                        // This flag is passed into later fillWearerEmployment calls, so the order
                        // of employments in the request matters.
                        wEmpl.setWearerInventories(null); // new employments are created without wearer inventories
                        if ("".equals(codeError)) {
                            pdWearerEmployment.create(wEmpl);
                        }
                    } else if (wEmpl.getDbFlag() == 'U') {
                        //if flag='U', update
                        WearerEmployment wearerEmploymentToUpdate = null;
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
                            // An update or delete naming a sequence that does not exist is
                            // reported with WRR024, the same code used for an out-of-range
                            // sequence on insert.
                            codeError = "WRR024";
                            continue;
                        }

                        Department saveDept = null;
                        // A distribution point with ID -1 means "not given". A department supplied
                        // with it (non-zero number) is kept and attached to the existing
                        // distribution point.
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

                        codeError = fillWearerEmployment(wEmpl, wearerEmploymentToUpdate, wearerToUpdate, aGarmentDispenserLinkedToWearer, customerGarmentDispenser);
                        if (!"".equals(codeError)) {
                            continue;
                        } else {

                            // A delivery point, locker and garment dispenser are treated as
                            // alternatives. Setting a delivery point detaches the locker
                            // (disconnecting it) and clears the dispenser.
                            if (wEmpl.getDeliveryPoint() != null && wEmpl.getDeliveryPoint().getID() != -1) {
                                wearerEmploymentToUpdate.setDeliveryPoint(wEmpl.getDeliveryPoint());
                                disconnectLocker(wearerEmploymentToUpdate.getLocker());
                                wearerEmploymentToUpdate.setLocker(null);
                                wearerEmploymentToUpdate.setGarmentDispenser(null);
                            }
                            if (wEmpl.getDispenseCredit() != 0) {
                                wearerEmploymentToUpdate.setDispenseCredit(wEmpl.getDispenseCredit());
                            }
                            // The distribution point is copied when a dispense credit is given or
                            // a department is supplied. A zero credit alone leaves the stored
                            // credit unchanged.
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
                                // A dispenser without a locker in the request drops any existing
                                // locker. When both are supplied, both are kept.
                                if (wEmpl.getLocker() == null && wearerEmploymentToUpdate.getLocker() != null) {
                                    disconnectLocker(wearerEmploymentToUpdate.getLocker());
                                    wearerEmploymentToUpdate.setLocker(null);
                                }
                            }
                            if (wEmpl.getLocker() != null && wEmpl.getGarmentDispenser() == null) {
                                wearerEmploymentToUpdate.setGarmentDispenser(null);
                            }
                            if (wEmpl.getCardNumber() != null) {
                                wearerEmploymentToUpdate.setCardNumber(wEmpl.getCardNumber());
                            }
                            if (wEmpl.getWearerFunction() != null) {
                                wearerEmploymentToUpdate.setWearerFunction(wEmpl.getWearerFunction());
                            }
                            if (wearerEmploymentToUpdate.getDistributionPoint() != null && wEmpl.getDistributionPoint() != null
                                    && wEmpl.getDistributionPoint().getDepartment() != null) {
                                // Only the department ID is copied onto the stored distribution
                                // point's department. That department is assumed non-null once the
                                // distribution point is.
                                wearerEmploymentToUpdate.getDistributionPoint().getDepartment().setID(wEmpl.getDistributionPoint().getDepartment().getID());
                            }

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
                        // A delete is refused with WRR025 while outstanding work orders or a
                        // positive inventory quantity exist for the employment.
                        if (workOrders != null && !workOrders.isEmpty()) {
                            codeError = "WRR025";
                            continue;
                        }

                        long invQty = pdWearerInventory.getInventoryQtyPerWearerEmployment(wearerEmploymentID);

                        if (invQty > 0L) {
                            codeError = "WRR025";
                            continue;
                        }
                        garmentService.deleteWearerEmployment(wearerEmploymentID);
                    }
                    // The resolved database ID is written back into the request object, so it
                    // appears in the XML stored in the web service log.
                    if (wearerEmploymentID > 0L) {
                        wEmpl.setID(wearerEmploymentID);
                    }
                }
            }

            // The message is looked up even for an empty code. It is used only when returnCode is
            // ERROR, and it is replaced in the catch.
            errorMsg = ErrorMessages.getInstance().getMessage(codeError);
            if (!"".equals(codeError)) {
                returnCode = "ERROR";
            }
            if ("".equals(codeError)) {
                Transaction.commit();
            } else {
                Transaction.rollback();
            }
            // Employment names are refreshed only after a successful commit, and then committed
            // separately. A failure here is caught below, but the first commit has already
            // happened.
            if ("".equals(codeError) && wearerToUpdate.getCustomer() != null) {
                pdWearer.updateWearerEmploymentNames(wearerToUpdate.getCustomer().getID(),
                        wearerToUpdate.getWearerNumber());
                Transaction.commit();
            }
        } catch (Exception ex) {
            Transaction.rollback();
            errorMsg = ABSStringUtils.substr(ex.getMessage(), 1000);
            returnCode = "ERROR";
            // Business exceptions report code ABS008 with their detailed and additional text.
            // Other exceptions keep the current codeError and report their message, cut by
            // ABSStringUtils.substr with 1000.
            if (ex instanceof ABSWebServiceException) {
                codeError = "ABS008";
                errorMsg = ((ABSWebServiceException) ex).getDetailedErrorMessage() + ((ABSWebServiceException) ex).getAditionalErrorMessage();
            } else {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error importing wearer!");
                }
            }
        } finally {
            if (createWebServiceLog) {
                try {
                    // The request is converted to XML on every path and becomes the response, so
                    // callers receive the echoed wearer rather than a status string.
                    response = ProcessModifyWearer.convertWearerToXML(wearer);
                } catch (IOException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data field for WebServiceLog!");
                }
                try {
                    msgResponse.setMessageID(messageID);
                    msgResponse.setResponseCode(returnCode);
                    msgResponse.setCode(codeError);
                    msgResponse.setMessage(errorMsg);
                    // A replayed message is not logged again; only fresh results go through
                    // isProcessedWebServiceLog.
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
}
