package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessQuitWearer;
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

import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {
    private AppServerCache appServerCache;
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Quits a wearer: validates customer and wearer, sets the inactive date and flag,
     * optionally releases lockers, and records the call in the web service log.
     */
    @AbsTransactional(doCommit = true)
    public String quitWearer(Wearer recWearer, String messageId, String function, String responseType, String strCustomerNumber, String webUserName)
            throws JAXBException, ServerArchipelException {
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
        doCancelWorkOrders = recWearer.isPrevDummyForPool(); //prev dummy...
        doReleaseLockers = recWearer.isDummyForPool(); //stay dummy...
        ArrayList workOrdersCausingProblems = new ArrayList();
        ArrayList workOrdersNewOrWaitingForApprove = new ArrayList();
        boolean createWebServiceLog = true;
        try {
            returnCode = "OK";
            initializeWebServiceForUsage(hasWS_WEARERS, ABSModules.WS_WEARERS);
            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageId, responseType);
            java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
            // Replay guard: the same messageId counts as a duplicate only if its earlier log is
            // OK, has the same function, and was requested at most one day ago. Otherwise the
            // request is processed again.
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
                // This early return still runs the finally block. There, the "OK - Record already
                // processed" return code skips writing a new log record and resets the response to
                // plain OK. In that case the method returns the result of the finally block, not
                // the earlier log data.
                return re;
            }
            //
            // quitiranje radnika
            //
            try {
                long customerId = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", recWearer.getCustomer().getNumber());
                recWearer.getCustomer().setID(customerId);
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS001";  //Could not find specified customer code
            }
            //Provera da li je vazeci klijent
            if (ABSDateUtils.compareSQLDates(recWearer.getCustomer().getDateActive(), curentDate) > 0
                    || ABSDateUtils.compareSQLDates(recWearer.getCustomer().getDateInactive(), curentDate) <= 0) {
                codeError = "CUS002";  //Customer not active
            }
            //Nadji zaduzenika u bazi
            long recWearerId = 0;
            // Every later step runs only while codeError is empty, so the first failing check
            // decides the error code. The customer-date check is the one exception.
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
                    // The wearer must be active today, with dateActive <= today < dateInactive. A
                    // wearer that has already quit is rejected with WRR019.
                    if (ABSDateUtils.compareSQLDates(curWearer.getDateActive(), curentDate) > 0
                            || ABSDateUtils.compareSQLDates(curentDate, curWearer.getDateInactive()) >= 0) {
                        codeError = "WRR019";  //Zaposleni nije aktivan
                    }
                } catch (Exception e) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                    // Any failure while looking up or loading the wearer is reported as not found.
                    codeError = "WRR018";  //Wearer number not found
                }
            }
            // update wearer status in db
            if ("".equals(codeError)) {
                // If no inactive date is sent, the stored inactive date is kept. The flag start
                // date below is then null.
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
                // Auto flag 8 is the flag placed on a quit wearer. If it is not in the cache, the
                // quit is refused with WRR044.
                autoFlag = this.appServerCache.getAutoFlag(8);
                if (autoFlag == null) {
                    codeError = "WRR044";
                }
            }
            //
            // Start of transaction
            // 
            if ("".equals(codeError)) {
                // A pool wearer that stays a dummy gives up its lockers. Each freed employment
                // falls back to the locker's delivery point, or else to its distribution point's
                // delivery point.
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
                curWearer.setFlag(autoFlag);
                curWearer.setFlagStartDate(recWearer.getDateInactive());
                // Pending work orders are cancelled only when the wearer was a pool dummy before.
                garmentService.updateWearerAndLockerOnTrans(curWearer, true, doCancelWorkOrders, true, false);
            }
            // The message is looked up even when codeError is empty.
            errorMsg = ErrorMessages.getInstance().getMessage(codeError);
            if (!"".equals(codeError)) {
                returnCode = "ERROR";
            }
            //
            // End of transaction
            //
            if ("".equals(codeError)) {
                // Commit happens only when no error code is set. Validation failures roll back
                // without throwing, so nothing half-done is saved.
                Transaction.commit();
            } else {
                Transaction.rollback();
            }
        } catch (ServerArchipelException | ABSWebServiceException ex) {
            Transaction.rollback();
            // Messages are capped at 1000 characters. For ABSWebServiceException the detailed and
            // additional messages replace this value in full.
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
            // This block always runs, including on duplicate requests and on errors.
            // createWebServiceLog is never set to false here.
            if (createWebServiceLog) {
                try {
                    ArrayList workOrdersToLog = null;
                    // Only a successful quit that cancels work orders, or error WRR040, attaches a
                    // work-order list to the log data. Nothing in this method fills either list.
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
                    
                    // A substring match detects the duplicate path. A duplicate request is never
                    // logged again.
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
                   // If writing the log fails, the error is only logged, so the response is still
                   // returned.
                   if (levelLog != 2 ) {
                        ExceptionHandlerServer.handleWithLogOnly(ex1,"Error when store/create web service log record!");
                   }
                }
            }
        }
        return re;
    }
}
