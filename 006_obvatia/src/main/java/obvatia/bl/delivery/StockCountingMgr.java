/*
 * Serves stock-count and ordering requests: internet orders built from stock counts, web orders,
 * customer inventory counts, count schedules, and exports to handheld and mobile devices. Most
 * methods turn long-encoded dates into SQL dates and pass the call to a persistence object, the
 * stock counting service, or an import/export bean, adding little logic of their own. Transactions
 * are set by annotation: the class-level default applies unless a method asks for doCommit or for
 * REQUIRES_NEW. REQUIRES_NEW methods are reached through runThroughProxy(this) rather than a plain
 * call. The main internet-order path generates orders for a date, reads them back, marks them
 * processed with processOrders, and then hands them to processInternetOrdersWithTrans.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.IPOChild;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerInventoryCount;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.garment.PDMobileDevice;
import obvatia.dal.product.PDWebOrder;
import obvatia.dal.product.PDWebOrderLine;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProcessExecuter;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Stock counting management class
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class StockCountingMgr extends GenericManager implements IStockCountingMgr {

    /** pers. class */
    private PDStockCountSchedule pdStockCountSchedule;

    /** pers. class */
    private PDStockCountScheduleDist pdStockCountScheduleDist;

    /** pers. class */
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    /** pers. class */
    private PDDistributionPoint pdDistributionPoint;

    /** pers. class */
    private PDInternetOrder pdInternetOrder;

    /** pers. class */
    private PDWEBUser pdWEBUser;

    /** pers. class */
    private PDDepartment pdDepartment;

    /** pers. class */
    private PDWebOrder pdWebOrder;

    /** pers. class */
    private PDWebOrderLine pdWebOrderLine;

    /** pers. class */
    private PDCustomerInventoryCount pdCustomerInventoryCount;

    /** pers. class */
    private PDMobileDevice pdMobileDevice;

    /** pers. class */
    private PDDeliveryVariations pdDeliveryVariations;

    /** pers. class */
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

    /** Database Settings cache */
    private DatabaseSettingsCache databaseSettingsCache;

    /** System Settings manager */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#exportFixedInfoToHHT(obvatia.callback.CallbackObject,
     *      long)
     */
    public void exportFixedInfoToHHT(CallbackObject progress, long customerID) throws ServerArchipelException {
        // The HHT work is done by an HHTImportExport bean fetched through Main.getBean on each
        // call, so this manager keeps no export state between calls.
        HHTImportExport hhtImportExport = Main.getBean(HHTImportExport.class);
        hhtImportExport.exportFixedInfoToHHT(progress, customerID);
    }// exportFixedInfoToHHT

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#exportStockCountScheduleToHHT
     *      (obvatia.callback.CallbackObject, long, java.lang.String,
     *      java.lang.String)
     */
    public void exportStockCountScheduleToHHT(CallbackObject progress, long customerID,
            String minStockCountSchedule, String maxStockCountSchedule) throws ServerArchipelException {
        HHTImportExport hhtImportExport = Main.getBean(HHTImportExport.class);
        // The two schedule bounds are passed on as strings, exactly as received, together with the
        // caller's progress callback.
        hhtImportExport.exportStockCountScheduleToHHT(progress, customerID,
                minStockCountSchedule, maxStockCountSchedule);
    }// exportStockCountScheduleToHHT

    /**
     * Declared with SUPPORTS propagation instead of the class default. It only reads the current
     * HHT process log file and streams it to the caller's progress callback, and it writes nothing
     * to the database.
     */
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void importFromHHT(CallbackObject progress) throws ServerArchipelException {
        // The proxy listener wraps the caller's callback. startProcess opens the run before any
        // message is sent, and the finally block always closes it with endProcess.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        // The readers are declared outside the try so the finally block can close whichever of
        // them was opened, even when the failure happens midway.
        FileReader fre = null;
        BufferedReader bufIne = null;
        try {
            proxyPL.startProcess();
            // The log is looked for in a "processes" subfolder of the log folder, and that folder
            // is created on first use.
            String path = ABSFolders.getInstance().getLogFolder();
            path = path + File.separatorChar + "processes";
            File dir = new File(path);
            if (!dir.isDirectory()) {
                boolean createOK = dir.mkdir();
                // When mkdir fails, the exception thrown here is caught by the generic catch below
                // and passed to the server exception handler, not to the caller.
                if (!createOK)
                    throw new Exception("Directory could not be created.");
            }// if
            path = dir.getPath();
            // The file name is built from the log-file name of Process 14, an underscore, the
            // first eight characters of the current timestamp string, and ".log". Calls whose
            // timestamps share those eight characters therefore read the same file.
            String fileName = path + File.separatorChar +
                    new obvatia.bl.applicationaccess.Process(14L).getLogFileName() + "_" +
                    ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())).substring(0, 8) + ".log";
            File fe = new File(fileName);
            // If the file does not exist, FileNotFoundException is raised here and is swallowed by
            // the first catch, so the run ends with no messages.
            fre = new FileReader(fe);
            bufIne = new BufferedReader(fre);
            String lne = null;
            // Each line of the log becomes one progress message, in file order. Lines are not
            // parsed or filtered, and an empty file sends nothing.
            while ((lne = bufIne.readLine()) != null) {
                proxyPL.setMessage(lne);
            }// while
        } catch (ProcessCancelledException | FileNotFoundException e) {
        } catch (Exception ex) {
            // Only cancellation and a missing file are skipped silently in the catch above. Every
            // other exception, including the directory failure, goes to the server exception
            // handler and is not rethrown.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // endProcess receives the current session and runs on success, cancellation and
            // failure alike, so the caller's progress display is always closed.
            proxyPL.endProcess(getSession());
            try {
                // The BufferedReader is closed before the FileReader it wraps. A close failure is
                // handled here so it cannot hide the outcome of the read.
                if (bufIne != null)
                    bufIne.close();
                if (fre != null)
                    fre.close();
            } catch (IOException ex) {
                ExceptionHandlerServer.handle(ex);
            }// catch
        }// finally
    }// importFromHHT

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllWebOrdersMinInfoForCustomerAndDate
     *      (long, long)
     */
    public ArrayList<WebOrder> getAllWebOrdersMinInfoForCustomerAndDate(long customerId, long deliveryDateL) throws ServerArchipelException {
        // The long date is turned into a LocalDate and then into a java.sql.Date before the query,
        // because the persistence layer expects an SQL date.
        return pdWebOrder.getAllWebOrdersMinInfoForCustomerAndDate(customerId, Date.valueOf(ABSDateUtils.fromLongToLocalDate(deliveryDateL)));
    }

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllWebOrderDepartmentsMinInfoForWeb(long,
     *      long, long)
     */
    public ArrayList<Department> getAllWebOrderDepartmentsMinInfoForWeb(long customerId, long webUserId, long deliveryDateL) throws ServerArchipelException {
        // Uses the same date conversion as the customer-level query above, with the web user ID
        // added so departments can be selected per user.
        return pdWebOrder.getAllWebOrderDepartmentsMinInfoForWeb(customerId, webUserId, Date.valueOf(ABSDateUtils.fromLongToLocalDate(deliveryDateL)));
    }

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getCountingDaysForDistribPoint(long)
     */
    public ArrayList<Day> getCountingDaysForDistribPoint(long distribPointID) throws ServerArchipelException {
        // validateStockCountSchedule does not call this. The list-based
        // generateAndGetAllInternetOrders does, once per change of department, to fill each
        // department's delivery days.
        return pdStockCountScheduleDist.getCountingDaysForDistribuionPoint(distribPointID);
    }

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#isDistribuionPointAlreadyScheduled(long,
     *      long, long, long)
     */
    public boolean isDistribuionPointAlreadyScheduled(long customerID, long stockCountScheduleID,
            long distribPointID, long dayID) throws ServerArchipelException {
        // The four IDs are passed on unchanged. validateStockCountSchedule calls this once for
        // each pair of checked day and non-deleted distribution point.
        return pdStockCountSchedule.isDistribuionPointAlreadyScheduled(customerID, stockCountScheduleID,
                distribPointID, dayID);
    }// isDistribuionPointAlreadyScheduled

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllSchedulesForCustomerForDay(long,
     *      long, int)
     */
    public ArrayList getAllSchedulesForCustomerForDay(long customerID, long dayID, int replenishmentType) throws ServerArchipelException {
        // Returns a raw ArrayList whose element type is decided by the persistence layer. Callers
        // must cast the elements themselves.
        return pdStockCountSchedule.getAllSchedulesForCustomerForDay(customerID, dayID, replenishmentType);
    }// getAllSchedulesForCustomerForDay

    /*
     * Returns the Stock count schedules of the Customer for the web
     */
    public ArrayList<StockCountSchedule> getAllStockCountSchedulePerCustomerForWeb(long customerID) throws ServerArchipelException {
        // The schedules come straight from the persistence layer, with no filtering or sorting
        // here.
        return pdStockCountSchedule.getAllStockCountSchedulePerCustomerForWeb(customerID);
    }// getAllStockCountSchedulePerCustomerForWeb

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#updateInternetOrder(obvatia.bl.delivery.InternetOrder)
     */
    @AbsTransactional(doCommit = true)
    public void updateInternetOrder(InternetOrder obj) throws ServerArchipelException {
        // The whole order is stored as given, and the doCommit annotation commits it when the
        // method returns.
        pdInternetOrder.store(obj);
    }// updateInternetOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getDetailInternetOrder(long)
     */
    public PersistentObject getDetailInternetOrder(long id) throws ServerArchipelException {
        // An ID of zero or less yields a new, unloaded order object. Such an order normally has no
        // lines, so the minimum-stock loop below is skipped.
        InternetOrder iorder = new InternetOrder(id);
        if (id > 0) {
            pdInternetOrder.load(iorder);
        }// if
        // Each line's minimum stock is set to the norm stock for its distribution point, product,
        // size, finishing method and the weekday of the order date. A null or empty line list
        // skips the loop.
        if (ABSCollectionsUtils.isNotEmpty(iorder.getInternetOrderLines())) {
            for (InternetOrderLine ioLine : iorder.getInternetOrderLines()) {
                ioLine.setMinStock(pdProductListPerDistributionPoint.getNormStockAmount(iorder.getDistributionPoint().getID(),
                        ioLine.getProduct().getID(),
                        ioLine.getSizeDefinition().getID(),
                        ioLine.getFinishingMethod().getID(),
                        ABSDateUtils.getABSDayOfWeek(iorder.getDate())));
            }// for
        }// if
        // The returned order keeps the computed minimum stock values in memory only. They are not
        // stored by this method.
        return iorder;
    }// getDetailInternetOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#generateAndGetAllInternetOrders(long,
     *      long, long, long, boolean, boolean, long, long, boolean, long,
     *      boolean, boolean, long)
     */
    public ArrayList<InternetOrder> generateAndGetAllInternetOrders(long lDate, long customerID, long fromDepartmentNo,
            long toDepartmentNo, boolean stockLines, boolean orderLines,
            long languageID1, long languageID2, boolean blank, long webUserID,
            boolean calculateTotals, boolean forReport, long reportRunID) throws ServerArchipelException {
        // Unlike the list-based overload, this one works on a single count date, used for both
        // generation and retrieval.
        Date date = ABSDateUtils.fromLongToDate(lDate);
        // When the web user has no departments for this customer, the user ID falls back to -1 for
        // the rest of the call, both for generation and for the query.
        if (webUserID != -1 && !pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)) {
            webUserID = -1;
        }// if
        if (blank) {
            // Orders are generated first, and only when blank is set; schedule ID -1 is passed.
            // The read that follows then returns the newly generated orders as well.
            stockCountingService.generateInternetOrders(date, customerID, -1, languageID1, languageID2, webUserID);
        }// if
        ArrayList<InternetOrder> collection = null;
        if (!forReport) {
            // With forReport false, the detail query also receives calculateTotals. The report
            // query receives the same date as both lower and upper bound.
            collection = pdInternetOrder.getDetailCollection(date, customerID, fromDepartmentNo, toDepartmentNo, blank, stockLines, orderLines,
                    webUserID, calculateTotals, reportRunID);
        } else {
            collection = pdInternetOrder.getDetailCollectionForReport(date,
                    date, customerID, fromDepartmentNo,
                    toDepartmentNo, blank,
                    stockLines, orderLines, webUserID, reportRunID);
        }// else
        // The result is returned as the persistence layer built it; unlike the list-based
        // overload, no null check or sort is applied.
        return collection;
    }// generateAndGetAllInternetOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#generateInternetOrder(long,
     *      long, long, long)
     */
    public long generateInternetOrder(long custNumber, long depNumber, long dpNumber, long counDate) throws ServerArchipelException {
        // A thin adapter: it converts the long count date and returns the ID produced by the stock
        // counting service.
        Date date = ABSDateUtils.fromLongToDate(counDate);
        return stockCountingService.generateInternetOrder(custNumber, depNumber, dpNumber, date);
    }// generateInternetOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#generateAndGetAllInternetOrders(java.util.ArrayList,
     *      long, long, long, boolean, boolean, long, long, boolean, long,
     *      boolean, long)
     */
    public ArrayList<InternetOrder> generateAndGetAllInternetOrders(ArrayList<Long> dates, long customerID,
            long fromDepartmentNo, long toDepartmentNo, boolean stockLines,
            boolean orderLines, long languageID1, long languageID2,
            boolean blank, long webUserID, boolean forReport,
            long reportRunID) throws ServerArchipelException {
        // This overload expects dates to hold at least one element, sorted ascending. get(0) gives
        // the lower bound and the last element the upper bound, and an empty list throws
        // IndexOutOfBoundsException there.
        Date date;
        // Same web-user fallback as the single-date overload: a user without departments for the
        // customer is treated as -1.
        if (webUserID != -1 && !pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)) {
            webUserID = -1;
        }// if
        // For a blank request, every long date is converted, and the whole list goes to one
        // generation call that also receives the department range and report run ID.
        if (blank) {
            Iterator<Long> it = dates.iterator();
            ArrayList<Date> javaDates = new ArrayList<Date>();
            while (it.hasNext()) {
                date = ABSDateUtils.fromLongToDate(it.next());
                javaDates.add(date);
            }// while
            stockCountingService.generateInternetOrders(javaDates, customerID, -1, languageID1, languageID2, webUserID,
                    fromDepartmentNo, toDepartmentNo, reportRunID);
        }// if
        Date minDate = ABSDateUtils.fromLongToDate(dates.get(0));
        Date maxDate = ABSDateUtils.fromLongToDate(dates.get(dates.size() - 1));
        ArrayList<InternetOrder> collection = null;
        if (!forReport) {
            // The query covers the whole range from the first date to the last, and passes false
            // for calculateTotals.
            collection = pdInternetOrder.getDetailCollection(minDate, maxDate, customerID, fromDepartmentNo, toDepartmentNo, blank,
                    stockLines, orderLines, webUserID, false, reportRunID);
            // A null result is replaced with an empty list, so the loop and sort below never see
            // null.
            if (collection == null)
                collection = new ArrayList<InternetOrder>();
            ArrayList<Day> days = null;
            long prevID = -1;
            InternetOrder io;
            Iterator<InternetOrder> it = collection.iterator();
            while (it.hasNext()) {
                io = it.next();
                // Counting days are fetched again only when the department ID changes, but they
                // are fetched by distribution point ID. For example, orders for department 5 at
                // points 11 and 12, then department 6 at point 13, fetch days for 11 (reused for
                // 12) and then for 13.
                if (prevID != io.getDistributionPoint().getDepartment().getID()) {
                    days = getCountingDaysForDistribPoint(io.getDistributionPoint().getID());
                    prevID = io.getDistributionPoint().getDepartment().getID();
                }// if
                // Every order's department receives the cached days, so consecutive orders of one
                // department share the same list instance.
                io.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
            }// while
            // Only the non-report result is sorted, with ComparatorInternetOrderLines. The report
            // branch keeps the order returned by the report query.
            Collections.sort(collection, new ComparatorInternetOrderLines());
        } else {
            // The report branch fills delivery days the same way, but leaves sorting to the report
            // query.
            collection =
                    pdInternetOrder.getDetailCollectionForReport(minDate,
                            maxDate,
                            customerID,
                            fromDepartmentNo,
                            toDepartmentNo,
                            blank,
                            stockLines,
                            orderLines,
                            webUserID,
                            reportRunID);
            if (collection == null)
                collection = new ArrayList<InternetOrder>();
            ArrayList<Day> days = null;
            long prevID = -1;
            InternetOrder io;
            Iterator<InternetOrder> it = collection.iterator();
            while (it.hasNext()) {
                io = it.next();
                if (prevID != io.getDistributionPoint().getDepartment().getID()) {
                    days = getCountingDaysForDistribPoint(io.getDistributionPoint().getID());
                    prevID = io.getDistributionPoint().getDepartment().getID();
                }// if
                io.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
            }// while
        }// else
        return collection;
    }// generateAndGetAllInternetOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#generateAndProcessInternetOrders(long,
     *      long, long, long, obvatia.callback.CallbackObject, long,
     *      java.lang.String, long,
     *      java.util.ArrayList<obvatia.bl.delivery.InternetOrder>, int)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @AbsTransactional(doCommit = true)
    public ArrayList<InternetOrder>
            generateAndProcessInternetOrders(long d, long scID, long customerLanguageID,
                    long plantLanguageID, CallbackObject pl, long customerID,
                    String reference, long webUserID,
                    ArrayList<InternetOrder> notProcessedOrders,
                    int systemSettingDELOBSOLETEINTERNETORDERS) throws ServerArchipelException {
        // A setting value of 0 deletes obsolete data first, in its own committed transaction
        // through the proxy. That delete stays done even if the rest of this method fails.
        if (systemSettingDELOBSOLETEINTERNETORDERS == 0) {
            runThroughProxy(this).deleteObsoleteData(customerID);
        }// if
        ArrayList<InternetOrder> orders = null;
        // When no pending orders are supplied, they are generated for the date and schedule with
        // the six-argument overload. Otherwise the supplied list is used as is.
        if (notProcessedOrders == null) {
            orders = generateAndGetAllInternetOrders(d, customerID,
                    scID, customerLanguageID, plantLanguageID, webUserID);
        } else {
            orders = notProcessedOrders;
        }// else
        // processOrders runs for freshly generated orders and for an empty supplied list, but not
        // for a non-empty supplied list. A supplied list is assumed to be already prepared.
        if (notProcessedOrders == null
                || notProcessedOrders.isEmpty()) {
            boolean mustCommit = false;
            if (orders != null) {
                try {
                    // processOrders is called through the proxy. If it stored nothing, it throws
                    // TransactionShouldNotBeCommittedException, which is ignored here, so
                    // processing continues.
                    runThroughProxy(this).processOrders(orders,
                            mustCommit);
                } catch (TransactionShouldNotBeCommittedException ignore) {
                } catch (ServerArchipelException ex) {
                    // Any other failure while marking orders is only logged, and the method still
                    // goes on to process the orders.
                    ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: " +
                            ex.getMessage());
                }// catch
            }// if
        }// if
        // The final processing always runs, with deleteFirst false, so for an empty list the
        // result comes from the service's handling of no orders.
        return stockCountingService.processInternetOrdersWithTrans(pl, customerID,
                reference, webUserID, false, null, null, orders);
    }// generateAndProcessInternetOrders

    /**
     * Sets the orders with status 1 to status 2 and resets their lines with
     * status -1 to quantity 0 and status 0.
     * 
     * @param orders orders that will be processed
     * @param mustCommit initial commit flag; set when an order with lines is stored
     * @throws ServerArchipelException when nothing has been stored
     */
    public void processOrders(ArrayList<InternetOrder> orders, boolean mustCommit) throws ServerArchipelException {
        InternetOrder io;
        // Only orders in status 1 are touched. Orders in any other status are left as they are and
        // do not set mustCommit.
        Iterator<InternetOrder> it = orders.iterator();
        while (it.hasNext()) {
            io = it.next();
            if (io.getStatus() == 1) {
                // The order is reloaded before it changes, so its lines come from storage rather
                // than from the caller's copy.
                pdInternetOrder.load(io);
                io.setStatus(2);
                // An order without lines has status 2 set only in memory. It is not stored and
                // does not set mustCommit.
                if (io.getInternetOrderLines() == null ||
                        io.getInternetOrderLines().isEmpty()) {
                    continue;
                }// if
                Iterator<InternetOrderLine> itOrderLines = io.getInternetOrderLines().iterator();
                InternetOrderLine ioline;
                while (itOrderLines.hasNext()) {
                    ioline = itOrderLines.next();
                    // Lines in status -1 are reset to quantity 0 and status 0. For example, a line
                    // (status -1, qty 7) becomes (status 0, qty 0), while a line (status 1, qty 7)
                    // is left unchanged.
                    if (ioline.getStatus() == -1) {
                        ioline.setQuantity(0);
                        ioline.setStatus(0);
                    }// if
                }// while
                // mustCommit is a local copy of the argument. Setting it here only affects the
                // check at the end of this call, not the caller's variable.
                mustCommit = true;
                pdInternetOrder.store(io);
            }// if
        }// while
        // When no order was stored and the caller passed false, the exception tells the
        // transaction layer not to commit. generateAndProcessInternetOrders catches and ignores
        // it.
        if (!mustCommit) {
            throw new TransactionShouldNotBeCommittedException();
        }// if
    }// processOrders

    /**
     * Deletes obsolete data. This data is deleted before processing the
     * current Internet Orders.
     * 
     * Executes in a separate transaction, so this is why it has this
     * annotation.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void deleteObsoleteData(long customerID) throws ServerArchipelException {
        // Runs under REQUIRES_NEW with commit, so the deletion is finished and committed before
        // the caller's own transaction goes on.
        pdInternetOrder.deleteObsoleteData(customerID);
    }// deleteObsoleteData

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#processInternetOrders(obvatia.callback.CallbackObject,
     *      long, java.lang.String, long, boolean,
     *      java.lang.String, long)
     */
    public ArrayList<InternetOrder> processInternetOrders(CallbackObject pl, long customerID,
            String reference, long webUserID, boolean deleteFirst,
            String dialogCode, long date) throws ServerArchipelException {
        // The service processes every pending order of the customer for the given date. Orders,
        // reference and dialog code are passed as supplied, with null for the two optional
        // arguments.
        ArrayList<InternetOrder> all = stockCountingService.processInternetOrdersWithTrans(pl, customerID,
                reference, webUserID, deleteFirst, dialogCode, null, null, ABSDateUtils.fromLongToDate(date));
        // The commit happens before the email step, so processed orders are stored whatever the
        // email step does next.
        Transaction.commit();
        // Future delivery quantities are emailed only when the company short name equals the ECL
        // customer code, compared without case.
        if (CustomerCode.ECL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
            stockCountingService.emailFutureDeliveryQty(all);
        }// if
        return all;
    }// processInternetOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#processWebOrders(long, long,
     *      java.util.ArrayList)
     */
    @AbsTransactional(doCommit = true)
    public ArrayList<WebOrder> processWebOrders(long customerID, long webUserID,
        ArrayList<WebOrder> ordersToProcess)
            throws ServerArchipelException {
        try {
            // Orders are processed by the service within this method's committed transaction.
            stockCountingService.processWebOrders(customerID, webUserID, ordersToProcess);
        } catch (Exception ex) {
            // On any failure the method returns null instead of the list, after the exception
            // handler has run. Callers can treat null as failure.
            ordersToProcess = null;
            ExceptionHandlerServer.handle(ex);
        }// catch
        return ordersToProcess;
    }// processWebOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getNotProcessedForCustomer(long,
     *      long)
     */
    public ArrayList<InternetOrder> getNotProcessedForCustomer(long customerID, long webUserID) throws ServerArchipelException {
        // Pending orders are read through the service's web-facing query, not directly from the
        // internet-order persistence object.
        return stockCountingService.getNotProcessedForCustomerFromWeb(customerID, webUserID);
    }// getNotProcessedForCustomer

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getConfirmedOrders(long,
     *      long)
     */
    public ArrayList<InternetOrder> getConfirmedOrders(long customerID, long webuserId) throws ServerArchipelException {
        // revokeConfirmationPerInternetOrders uses this same query to find which IDs are
        // confirmed.
        return pdInternetOrder.getConfirmedOrders(customerID, webuserId);
    }

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#generateAndGetAllInternetOrders(long,
     *      long, long, long, long, long)
     */
    @AbsTransactional(doCommit = true)
    public ArrayList<InternetOrder> generateAndGetAllInternetOrders(long ldate, long customerID, long stockCountScheduleID,
            long languageID1, long languageID2, long webUserID) throws ServerArchipelException {
        // Generation and retrieval both run in this one committed transaction. The retrieval
        // therefore sees the orders that were just generated.
        Date date = ABSDateUtils.fromLongToDate(ldate);
        stockCountingService.generateInternetOrders(date, customerID, stockCountScheduleID, languageID1, languageID2, webUserID);
        // The retrieval receives the original long date, not the converted SQL date used for
        // generation.
        return stockCountingService.getAllInternetOrders(ldate, customerID, stockCountScheduleID, languageID1, languageID2, webUserID);
    }// generateAndGetAllInternetOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllInternetOrders(long,
     *      long, long, long, long, long)
     */
    public ArrayList<InternetOrder> getAllInternetOrders(long ldate, long customerID, long stockCountScheduleID,
            long languageID1, long languageID2, long webUserID) throws ServerArchipelException {
        // This is the read-only counterpart of the method above: it returns the orders without
        // generating any.
        return stockCountingService.getAllInternetOrders(ldate, customerID, stockCountScheduleID, languageID1, languageID2, webUserID);
    }// getAllInternetOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllDepartmentsForInternetOrderDate(long,
     *      long, long)
     */
    public ArrayList<Department> getAllDepartmentsForInternetOrderDate(long customerId, long webUserId, long countDateL) throws ServerArchipelException {
        // The count date is converted once and used to select departments that have internet
        // orders for that day and web user.
        return pdInternetOrder.getAllDepartmentsForInternetOrderDate(customerId, webUserId, ABSDateUtils.fromLongToDate(countDateL));
    }// getAllDepartmentsForInternetOrderDate

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getCustomerOrdersPerCountDateDetails(long)
     */
    public PersistentObject getCustomerOrdersPerCountDateDetails(long internetOrderId) throws ServerArchipelException {
        // The order is loaded first, then its line reference details, because the schedule lookup
        // needs the order's date.
        InternetOrder io = new InternetOrder(internetOrderId);
        pdInternetOrder.load(io);
        pdInternetOrder.loadInternetOrderLineReferenceDetails(io);
        StockCountOrder po = pdStockCountSchedule.getCustomerOrdersPerCountDateDetails(internetOrderId, io.getDate());
        // With no schedule record for the order, a stock count order is built from the order's own
        // point, department and customer, with status 0, no mobile device info and packing on
        // count day off.
        if (po == null) {
            po = new StockCountOrder(io.getID());
            po.setCustomerID(io.getDistributionPoint().getDepartment().getCustomer().getID());
            po.setCustomerName(io.getDistributionPoint().getDepartment().getCustomer().getName());
            po.setCustomerNumber(io.getDistributionPoint().getDepartment().getCustomer().getNumber());
            po.setDepartmentDescription(io.getDistributionPoint().getDepartment().getDescription());
            po.setDepartmentNumber(io.getDistributionPoint().getDepartment().getNumber());
            po.setDpointDescription(io.getDistributionPoint().getDescription());
            po.setDpointID(io.getDistributionPoint().getID());
            po.setDpointNumber(io.getDistributionPoint().getDistributionPointNumber());
            po.setMobileDeviceInfo(null);
            po.setPackOnCountDay(false);
            po.setStatus(0);
            po.setSystemUserID(io.getSystemUserID());
            // Both the time and the timestamp are taken from the order's timestamp, since no
            // schedule record exists to supply a time.
            po.setTime(io.getTimestamp());
            po.setTimestamp(io.getTimestamp());
        }// if
        // Whichever branch produced it, the result always carries the fully loaded internet order.
        po.setInternetOrder(io);
        return po;
    }// getCustomerOrdersPerCountDateDetails

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#exportStockCountScheduleToEasyMobiDik(obvatia.callback.CallbackObject,
     *      long, java.lang.String, java.lang.String, long)
     */
    public void exportStockCountScheduleToEasyMobiDik(CallbackObject progress,
                                     long customerID,
                                     String minStockCountSchedule,
                                     String maxStockCountSchedule,
                                     long lcountDate)
            throws ServerArchipelException {
        // The count date is converted before the call, and the export is handed to an
        // EasyMobiDikImportExport bean fetched per call.
        Date countDate = ABSDateUtils.fromLongToDate(lcountDate);
        EasyMobiDikImportExport easyMobiDik =
                Main.getBean(EasyMobiDikImportExport.class);
        easyMobiDik.exportStockCountScheduleToEasyMobiDik(progress, customerID,
                minStockCountSchedule, maxStockCountSchedule, countDate);
    }// exportStockCountScheduleToEasyMobiDik

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#isDistribuionPointCounted(long)
     */
    public boolean isDistribuionPointCounted(long distribPointID) throws ServerArchipelException {
        // A direct persistence lookup by distribution point alone; the result does not depend on
        // the customer or the date.
        return pdStockCountScheduleDist.isDistribuionPointCounted(distribPointID);
    }// isDistribuionPointCounted

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllSchedulesForCustomer(long,
     *      long, long)
     */
    public ArrayList<StockCountScheduleWeb> getAllSchedulesForCustomer(long customerID, long langID, long webUserID) throws ServerArchipelException {
        // The language ID decides which descriptions are loaded, and the web user ID limits which
        // schedules are returned.
        return pdStockCountSchedule.getAllSchedulesForCustomer(customerID, langID, webUserID);
    }// getAllSchedulesForCustomer

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#deleteNotProcessedForCustomer(long,
     *      long, long, long)
     */
    @AbsTransactional(doCommit = true)
    public void deleteNotProcessedForCustomer(long customerID, long scheduleID,
            long webUserID, long countDate) throws ServerArchipelException {
        // Deletes the customer's unprocessed orders for one schedule, web user and converted count
        // date, and commits on return.
        pdInternetOrder.deleteNotProcessedForCustomer(customerID,
                scheduleID,
                webUserID, ABSDateUtils.fromLongToDate(countDate));
    }// deleteNotProcessedForCustomer

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#deleteNotConfirmedForCustomer(long,
     *      long, boolean, boolean, long, long, java.util.Locale)
     */
    @AbsTransactional(doCommit = true)
    public String deleteNotConfirmedForCustomer(long customerID, long countDate,
            boolean deleteOrders, boolean futuredate, long scheduleID,
            long webUserID, Locale webUserLocale) throws ServerArchipelException {
        // Returns the persistence layer's message, built with the web user's locale. The two flags
        // choose whether orders are deleted and whether future dates are included.
        return pdInternetOrder.deleteNotConfirmedForCustomer(customerID, ABSDateUtils.fromLongToDate(countDate),
                deleteOrders, futuredate, scheduleID, webUserID, webUserLocale);
    }// deleteNotConfirmedForCustomer

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#generateInternetOrdersAndGetDepartments(long,
     *      long, long, long, long, long)
     */
    @AbsTransactional(doCommit = true)
    public ArrayList<DepartmentStockForWeb>
            generateInternetOrdersAndGetDepartments(long customerID,
                    long stockCountScheduleID,
                    long countdate,
                    long webUserID,
                    long language1, long language2)
                    throws ServerArchipelException {
        // The web user's plant is read first, because the deadline setting below is looked up per
        // plant.
        Plant webUserPlant = pdWEBUser.getWEBUserPlant(webUserID);
        Date dateForCount = ABSDateUtils.fromLongToDate(countdate);
        // Orders are generated for the count date before the departments are read, so the
        // department list reflects the new orders.
        stockCountingService.generateInternetOrders(dateForCount,
                customerID,
                stockCountScheduleID,
                language1,
                language2,
                webUserID);
        ArrayList<DepartmentStockForWeb> departmentsStockForWeb =
                pdDistributionPoint.getDistribPointsForWebStockCount(stockCountScheduleID, customerID, webUserID, dateForCount);
        // Ordering deadlines are filled in only when the plant's SHOWCOUNTDEADLINESTOCUST setting
        // is on. Otherwise they keep the values set by the persistence layer.
        boolean isShowCountDeadlinesToCust =
                systemSettingsAndModulesMgr.getBooleanSettingValue(webUserPlant, "SHOWCOUNTDEADLINESTOCUST");
        if (isShowCountDeadlinesToCust) {
            for (DepartmentStockForWeb dep : departmentsStockForWeb) {
                // Each deadline is looked up by customer, the weekday of the count date, and the
                // department entry's distribution point.
                dep.setOrderingDeadlineTime(pdInternetOrder.getOrderingDeadlineTimeForInternetOrder(customerID,
                        ABSDateUtils.getABSDayOfWeek(dateForCount),
                        dep.getDistributionPointID()));
            }// for
        }// if
        return departmentsStockForWeb;
    }// generateInternetOrdersAndGetDepartments

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getInternetOrderForDistributionPoint(long,
     *      long, long, java.lang.String, int,
     *      obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO, long)
     */
    public InternetOrder getInternetOrderForDistributionPoint(long date,
            long customerID,
            long distributionID,
            String tom,
            int deliveryDayDetermination,
            WebLanguagesDTO webLanguagesDTO,
            long webUserId) throws ServerArchipelException {
        // The long date is converted, and all other arguments, including the delivery-day
        // determination value, go to the service unchanged.
        return stockCountingService.getInternetOrderForDistributionPoint(ABSDateUtils.fromLongToDate(date),
                customerID,
                distributionID,
                tom,
                deliveryDayDetermination,
                webLanguagesDTO,
                webUserId);
    }// getInternetOrderForDistributionPoint

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#clearCountsForDepartment(long,
     *      long, long, long)
     */
    @AbsTransactional(doCommit = true)
    public void clearCountsForDepartment(long customerID, long departmentID, long distributionID, long countDate) throws ServerArchipelException {
        // Clears the counts for one department and distribution point on the converted count date,
        // then commits.
        pdInternetOrder.clearCountsForDepartment(customerID, departmentID, distributionID, ABSDateUtils.fromLongToDate(countDate));
    }// clearCountsForDepartment

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#revokeConfirmationPerInternetOrders(java.util.List,
     *      long, long)
     */
    @AbsTransactional(doCommit = true)
    public void revokeConfirmationPerInternetOrders(List<Long> ordersIDs,
            long webUserID, long customerID) throws ServerArchipelException {
        // Only the caller's IDs whose orders are in status 3 among the user's confirmed orders are
        // kept, without duplicates. For example, requested IDs [4, 9] and confirmed orders 4
        // (status 3) and 9 (status 2) leave [4].
        List<Long> confirmed = pdInternetOrder.getConfirmedOrders(customerID, webUserID).stream()
                .filter(i -> i.getStatus() == 3)
                .map(i -> i.getID()).distinct()
                .filter(ordersIDs::contains)
                .collect(Collectors.toList());
        // When nothing qualifies, no revoke or delete runs. Otherwise the confirmation is revoked,
        // and the on-site inventory adjustments of the same orders are deleted in the same
        // transaction.
        if (confirmed != null && !confirmed.isEmpty()) {
            pdInternetOrder.revokeConfirmationPerInternetOrders(confirmed, webUserID);
            pdOnSiteInventoryAdjustment.deleteOnSiteInventoryForRevokedInternetOrders(confirmed);
        }
    }// revokeConfirmationPerInternetOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#revokeConfirmationPerWebOrders(java.util.ArrayList,
     *      long)
     */
    @AbsTransactional(doCommit = true)
    public ArrayList<WebOrder> revokeConfirmationPerWebOrders(ArrayList<WebOrder> orders, long webUserID) throws ServerArchipelException {
        // The persistence layer returns the list, so callers should use the returned orders rather
        // than their input.
        return pdWebOrder.revokeConfirmationPerWebOrders(orders, webUserID);
    }// revokeConfirmationPerWebOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#updateInternetOrdersForWeb(obvatia.bl.delivery.InternetOrder)
     */
    @AbsTransactional(doCommit = true)
    public void updateInternetOrdersForWeb(InternetOrder inetOrder) throws ServerArchipelException {
        // The web-side update of the order is committed by the annotation when the method returns.
        pdInternetOrder.updateInternetOrdersForWeb(inetOrder);
    }// updateInternetOrdersForWeb

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllWebOrders(long,
     *      obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO, long)
     */
    public ArrayList<WebOrder> getAllWebOrders(long customerID, WebLanguagesDTO webLanguagesDTO, long webPlantID) throws ServerArchipelException {
        // The service gathers the customer's web orders in the requested languages for the given
        // plant.
        return stockCountingService.getAllWebOrders(customerID, webLanguagesDTO, webPlantID);
    }// getAllWebOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllWebOrdersForOrderByDatePage(long,
     *      obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO, long)
     */
    public ArrayList<WebOrder> getAllWebOrdersForOrderByDatePage(long customerID, WebLanguagesDTO webLanguagesDTO, long webUserPlantID) throws ServerArchipelException {
        // This goes straight to the persistence object, unlike getAllWebOrders, which goes through
        // the service.
        return pdWebOrder.getAllWebOrdersForOrderByDatePage(customerID, webLanguagesDTO, webUserPlantID);
    }// getAllWebOrdersForOrderByDatePage

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getDepartmentsForWebOrderByDate(long,
     *      long, long, int)
     */
    public ArrayList<DepartmentStockForWeb> getDepartmentsForWebOrderByDate(long customerID, long webUserID, long webOrderID, int webOrderStatus) throws ServerArchipelException {
        // The web order ID and status are passed on to pick the departments shown on the
        // order-by-date page.
        return pdDepartment.getDepartmentsForWebOrderByDate(customerID, webUserID, webOrderID, webOrderStatus);
    }// getDepartmentsForWebOrderByDate

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getNextIDForWebOrder(long)
     */
    public long getNextIDForWebOrder(long buID) throws ServerArchipelException {
        // The next ID is worked out per ID passed in, by the persistence layer.
        return pdWebOrder.getNextIDForWebOrder(buID);
    }// getNextIDForWebOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getWebOrderIDForDeliveryDate(long,
     *      long, long)
     */
    public long getWebOrderIDForDeliveryDate(long customerID, long webUSerID, long deliveryDate) throws ServerArchipelException {
        // The delivery date is converted and used with customer and web user to find an existing
        // web order ID.
        return pdWebOrder.getWebOrderIDForDeliveryDate(customerID, webUSerID, ABSDateUtils.fromLongToDate(deliveryDate));
    }// getWebOrderIDForDeliveryDate

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getAllWebOrdersLinesForDistributionPoint(long,
     *      long, long, java.lang.String, long, long,
     *      obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO,
     *      boolean, boolean)
     */
    @AbsTransactional(doCommit = true)
    public ArrayList<WebOrderLine>
            getAllWebOrdersLinesForDistributionPoint(long customerID,
                    long distributionID,
                    long workOrderID,
                    String tom,
                    long deliveryDate,
                    long webUserID,
                    WebLanguagesDTO webLanguagesDTO,
                    boolean createLines,
                    boolean isCustomerDeliveryDate) throws ServerArchipelException {
        // Missing lines are created in a separate committed transaction through the proxy before
        // the read, so the read that follows returns them.
        if (createLines) {
            runThroughProxy(this).createWebOrderLinesForDPWithCommit(customerID, distributionID,
                    workOrderID, tom, deliveryDate, webUserID, isCustomerDeliveryDate);
        }// if
        // The read uses the same customer, point, order, converted date and delivery-date flag as
        // the creation step, plus the language selection.
        return pdWebOrderLine.
                getWebOrdersLinesForDistributionPoint(customerID, distributionID, workOrderID,
                        ABSDateUtils.fromLongToDate(deliveryDate), webLanguagesDTO, webUserID,
                        isCustomerDeliveryDate);
    }// getAllWebOrdersLinesForDistributionPoint

    /**
     * Runs in its own transaction with commit, and is called through the proxy from
     * getAllWebOrdersLinesForDistributionPoint. The created lines are committed before the caller
     * reads them.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void createWebOrderLinesForDPWithCommit(long customerID,
                                                   long distributionID,
                                                   long workOrderID,
                                                   String tom,
                                                   long deliveryDate,
                                                   long webUserID,
                                                   boolean isCustomerDeliveryDate)
            throws ServerArchipelException {
        pdWebOrder.createWebOrdersLinesForDistributionPoint(customerID, distributionID, workOrderID,
                tom, ABSDateUtils.fromLongToDate(deliveryDate), webUserID, isCustomerDeliveryDate);
    }// createWebOrderLinesForDPWithCommit

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#updateWebOrdersByDate(java.util.ArrayList)
     */
    @AbsTransactional(doCommit = true)
    public void updateWebOrdersByDate(ArrayList<WebOrderLine> webOrders) throws ServerArchipelException {
        // A null or empty list returns at once, so nothing is written and no order info is
        // touched.
        if (webOrders == null || webOrders.isEmpty())
            return;
        // All quantities are written first. The order info update then uses only the first line's
        // web order and web user, so the whole list is assumed to belong to one order.
        pdWebOrderLine.updateWebOrderQuantity(webOrders);
        WebOrderLine line = webOrders.get(0);
        // Date and reference are passed as null here; updateInfoForWebOrder below is the variant
        // that sets them.
        pdWebOrder.updateInfoForWebOrder(line.getWebOrder().getID(), line.getWebUser().getID(), null, null);
    }// updateWebOrdersByDate

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#updateInfoForWebOrder(long,
     *      long, long, java.lang.String)
     */
    @AbsTransactional(doCommit = true)
    public void updateInfoForWebOrder(long webOrderID, long webUserID, long date, String reference) throws ServerArchipelException {
        // The converted date and the reference are written to the order for the given web user.
        pdWebOrder.updateInfoForWebOrder(webOrderID, webUserID, ABSDateUtils.fromLongToDate(date), reference);
    }// updateInfoForWebOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#createWebOrder(obvatia.bl.product.WebOrder)
     */
    @AbsTransactional(doCommit = true)
    public WebOrder createWebOrder(WebOrder order) throws ServerArchipelException {
        // Returns the order object produced by the persistence layer, which callers should use
        // from then on.
        return pdWebOrder.createWebOrder(order);
    }// createWebOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getNextCountDateForCustomer(long,
     *      int)
     */
    public long getNextCountDateForCustomer(long customerID, int replenismentType)
            throws ServerArchipelException {
        // The next count date is looked up per customer and replenishment type.
        Date countDate = pdStockCountSchedule.getNextCountDateForCustomer(customerID,
                replenismentType);
        // When no count date exists, -1 is returned instead of a converted date.
        // getMostRecentCountDateForCustomer uses the same convention.
        return countDate != null ? ABSDateUtils.fromDateToLong(countDate) : -1;
    }// getNextCountDateForCustomer

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getLast6BagTagsDatesForCustomer(long,
     *      long)
     */
    public ArrayList<Long> getLast6BagTagsDatesForCustomer(long customerID, long countDate) throws ServerArchipelException {
        // The dates come back as SQL dates and are turned into longs, keeping the order the
        // persistence layer chose.
        return ABSDateUtils.fromDateListToLongList(pdCustomerInventoryCount.getLast6BagTagsDatesForCustomer(customerID,
                ABSDateUtils.fromLongToDate(countDate)));
    }// getLast6BagTagsDatesForCustomer

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getCustomerInventoryCountForDates(java.util.List,
     *      long, long)
     */
    public List<CustomerInventoryCount> getCustomerInventoryCountForDates(List<Long> datesLong, long customerId, long countDate) throws ServerArchipelException {
        // The long dates are mapped to SQL dates in input order, so the first element keeps its
        // position at this stage.
        @SuppressWarnings("unchecked")
        ArrayList<Date> dates = (ArrayList<Date>) datesLong.stream()
                .map(d -> ABSDateUtils.fromLongToDate(d))
                .collect(Collectors.toList());
        if (!dates.isEmpty()) {
            // Only the elements after the first are sorted, newest first; the first date stays at
            // the front. For example, [10, 3, 7, 5] becomes [10, 7, 5, 3].
            Collections.sort(dates.subList(1, dates.size()),
                    (d1, d2) -> ABSDateUtils.compareSQLDates(d2, d1));
        }// if
        // The reordered list goes to the query together with the converted count date.
        return pdCustomerInventoryCount.getCustomerInventoryCountForDates(dates, customerId, ABSDateUtils.fromLongToDate(countDate));
    }// getCustomerInventoryCountForDates

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#createCustomerInventoryCount(obvatia.bl.customer.CustomerInventoryCount)
     */
    @AbsTransactional(doCommit = true)
    public long createCustomerInventoryCount(CustomerInventoryCount cic) throws ServerArchipelException {
        // Returns the value produced by create for the new inventory count.
        return pdCustomerInventoryCount.create(cic);
    }// createCustomerInventoryCount

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#updateCustomerInventoryCount(obvatia.bl.customer.CustomerInventoryCount)
     */
    @AbsTransactional(doCommit = true)
    public void updateCustomerInventoryCount(CustomerInventoryCount cic) throws ServerArchipelException {
        // Stores the changed inventory count and commits it.
        pdCustomerInventoryCount.store(cic);
    }// updateCustomerInventoryCount

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#saveCustomerInventoryCount(long,
     *      long, java.util.ArrayList)
     */
    @AbsTransactional(doCommit = true)
    public void saveCustomerInventoryCount(long customerID, long countDate, ArrayList<CustomerInventoryCount> cicArray) throws ServerArchipelException {
        // Saves the whole array for the customer and converted count date in one committed
        // transaction.
        pdCustomerInventoryCount.saveCustomerInventoryCount(customerID, ABSDateUtils.fromLongToDate(countDate), cicArray);
    }// saveCustomerInventoryCount

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#processCustomerInventoryCount(obvatia.callback.CallbackObject,
     *      long, java.util.ArrayList, boolean, boolean,
     *      obvatia.bl.garment.ReasonCode, obvatia.bl.garment.ReasonCode,
     *      java.lang.String, java.lang.String)
     */
    @AbsTransactional(doCommit = true)
    public void processCustomerInventoryCount(CallbackObject pl,
            long customerID,
            ArrayList lines, boolean isAction2, boolean isAction3,
            ReasonCode circRC, ReasonCode realRC, String reference, String dialogCode) throws ServerArchipelException {
        // Both reason codes, the two action flags, the reference and the dialog code are passed to
        // the service, with null as the last argument.
        stockCountingService.processCustomerInventoryCountTrans(pl, customerID,
                lines, isAction2, isAction3, circRC, realRC, reference, dialogCode, null);
    }// processCustomerInventoryCount

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getCountedInternetOrderCustomersForLogOff(long)
     */
    public ArrayList<String> getCountedInternetOrderCustomersForLogOff(long webUserID) throws ServerArchipelException {
        // Lists customers with counted internet orders for the web user, so they can be reported
        // at log-off.
        return pdInternetOrder.getCountedInternetOrderCustomersForLogOff(webUserID);
    }// getCountedInternetOrderCustomersForLogOff

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getCountedWebOrderCustomersForLogOff(long)
     */
    public ArrayList<String> getCountedWebOrderCustomersForLogOff(long webUserID) throws ServerArchipelException {
        // The web-order counterpart of the query above, for the same log-off check.
        return pdWebOrder.getCountedWebOrderCustomersForLogOff(webUserID);
    }// getCountedWebOrderCustomersForLogOff

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#updateOrdersPendingRequest(long,
     *      java.lang.String, long)
     */
    @AbsTransactional(doCommit = true)
    public void updateOrdersPendingRequest(long plantID, String mobileDeviceCode, long orderDate) throws ServerArchipelException {
        // The order date is converted and the pending request is updated through the service for
        // the plant and mobile device.
        Date dOrderDate = ABSDateUtils.fromLongToDate(orderDate);
        stockCountingService.updateOrdersPendingRequest(plantID, mobileDeviceCode, dOrderDate);
    }// updateOrdersPendingRequest

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#validateStockCountSchedule(java.util.List,
     *      java.util.List, obvatia.bl.delivery.StockCountSchedule, long,
     *      obvatia.bl.customer.Language, java.util.Locale)
     */
    public String validateStockCountSchedule(
            List<Day> checkedDays,
            List<StockCountScheduleDist> selectedDepartments,
            StockCountSchedule scs,
            long scsID,
            Language lang,
            Locale locale) throws ServerArchipelException {
        // Error lines are appended per checked day; an empty string means no conflict was found.
        String msgError = "";
        StockCountScheduleDist scsd;
        Iterator<Day> itrCheckedDays = checkedDays.iterator();
        Iterator<StockCountScheduleDist> itrSelectedDepartments;
        Day day;
        Department dept;
        // The message texts come from the StockCountSchedule_Res bundle in the caller's locale.
        ABSResourceBundle res = ABSResourceBundle.getBundle("StockCountSchedule_Res", locale);
        boolean alreadyScheduled = false;
        while (itrCheckedDays.hasNext()) {
            day = itrCheckedDays.next();
            // SEE IF THERE ARE OTHER DISTRIBUTION POINTS THAT ARE
            // ALREADY SCHEDULED FOR THE SAME DAY AND THE SAME CUSTOMER
            itrSelectedDepartments = selectedDepartments.iterator();
            // Department numbers are collected again for each day, so every conflicting day gets
            // its own message line.
            String depts = "";
            while (itrSelectedDepartments.hasNext()) {
                scsd = itrSelectedDepartments.next();
                // Entries flagged 'D' are skipped, so they are neither checked nor listed.
                if (((IPOChild) scsd).getDbFlag() == 'D') {
                    continue;
                }// if
                dept = scsd.getDistributionPoint().getDepartment();
                alreadyScheduled =
                        this.isDistribuionPointAlreadyScheduled(scs.getCustomer().getID(),
                                scsID,
                                scsd.getDistributionPoint().getID(),
                                day.getID());
                // A saved schedule is reloaded before the replenishment-type test below, so that
                // test reads the stored type. Unsaved schedules keep their in-memory type.
                if (scsd.getStockCountSchedule().getID() > 0) {
                    StockCountSchedule scsAux = scsd.getStockCountSchedule();
                    pdStockCountSchedule.loadInfo(scsAux);
                    scsd.setStockCountSchedule(scsAux);
                }// if

                // A department is listed only when already scheduled and its replenishment type is
                // not 1. For example, departments 12 and 15 give "12, 15".
                if (alreadyScheduled &&
                        scsd.getStockCountSchedule().getReplenishmentType() != 1) {
                    if (!"".equals(depts))
                        depts = depts.concat(", ");
                    depts = depts.concat(String.valueOf(dept.getNumber()));
                }// if
            }// while
            if (!"".equals(depts)) {
                // Each conflicting day adds a line made of a newline, the department label, the
                // numbers, the already-scheduled text and the day description in the given
                // language.
                msgError = msgError.concat("\n" +
                        res.getString("msgDepartment") +
                        depts + " " +
                        res.getString("msgAlreadySch") +
                        " " + day.getCode(lang).getDescription());
            }// if
        }// while
        return msgError;
    }// validateStockCountSchedule

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#cancelPendingRequest()
     */
    @AbsTransactional(doCommit = true)
    public void cancelPendingRequest() throws ServerArchipelException {
        // Cancels the pending request through the schedule persistence object and commits.
        pdStockCountSchedule.cancelPendingRequest();
    }// cancelPendingRequest

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#exportOrderRequest(obvatia.bl.plant.Plant,
     *      java.lang.String, java.lang.String, long)
     */
    public void exportOrderRequest(Plant plant, String mobileDeviceCode, String BUCode, long lCountDate) throws ServerArchipelException {
        String perlScriptDir = null;
        String perlScriptName = null;
        String expDirPDA = null;
        try {
            // Each setting is read on its own, so one failed lookup is only logged and leaves that
            // value null, while the others are still read.
            perlScriptDir =
                    systemSettingsAndModulesMgr.getStringSettingValue("PERLSCRIPTDIR");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        try {
            perlScriptName =
                    systemSettingsAndModulesMgr.getStringSettingValue("PERLSCRIPTNAME");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        try {
            expDirPDA =
                    systemSettingsAndModulesMgr.getStringSettingValue("EXPDIRPDA");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        // The device is looked up before the export call. Its IP address is only read later,
        // inside the try that builds the command.
        MobileDevice mobileDevice =
                pdMobileDevice.getMobileDevice(mobileDeviceCode, plant.getID());
        // The stock count export for plant, device, BU code and count date runs before the script,
        // and outside any try, so its failures reach the caller.
        pdMobileDevice.callExportBGGStockCount(plant,
                mobileDeviceCode,
                BUCode,
                lCountDate);
        try {
            String cmd2Execute = "";
            // The script directory and name are joined without a separator, so the directory
            // setting must end with one. A null setting appears as the text "null" in the command.
            cmd2Execute =
                    "perl " +
                            perlScriptDir +
                            perlScriptName +
                            " -m " +
                            plant.getCode() +
                            " -f " +
                            BUCode +
                            " -i " +
                            mobileDevice.getIPAddress() +
                            " -p " +
                            expDirPDA +
                            " tcom0/ -v -s -d " +
                            mobileDeviceCode;
            // The command line is run by ProcessExecuter. Any failure there, or while building the
            // command, goes to ExceptionHandler and is not rethrown.
            ProcessExecuter.getInstance().executeProcess(cmd2Execute);
        } catch (Exception exp) {
            ExceptionHandler.handle(exp);
        }

    }// exportOrderRequest

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#existsDeliveryVariationProcessedForIO(long)
     */
    public boolean existsDeliveryVariationProcessedForIO(long internetOrderID) throws ServerArchipelException {
        // Answers whether a delivery variation has already been processed for the order, via the
        // schedule persistence object.
        return pdStockCountSchedule.existsDeliveryVariationProcessedForIO(internetOrderID);
    }// existsDeliveryVariationProcessedForIO

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#resetStockCountOrder(long)
     */
    @AbsTransactional(doCommit = true)
    public void resetStockCountOrder(long internetOrderID) throws ServerArchipelException {
        // The reset and the deletion of the order's on-site inventory adjustments share one
        // committed transaction. The deletion takes the same one-element list form used for
        // revoked confirmations.
        pdInternetOrder.resetStockCountOrder(internetOrderID);
        pdOnSiteInventoryAdjustment.deleteOnSiteInventoryForRevokedInternetOrders(List.of(Long.valueOf(internetOrderID)));
    }// resetStockCountOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getMostRecentCountDateForCustomer(long,
     *      int)
     */
    public long getMostRecentCountDateForCustomer(long customerID, int replenismentType)
            throws ServerArchipelException {
        // The counterpart of getNextCountDateForCustomer: it looks up the most recent count date
        // instead.
        Date countDate = pdStockCountSchedule.getMostRecentCountDateForCustomer(customerID,
                replenismentType);
        // With no count date, -1 is returned, matching the next-count-date method.
        return countDate != null ? ABSDateUtils.fromDateToLong(countDate) : -1;
    }// getMostRecentCountDateForCustomer

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#updateExtendedOrderDeadline(java.util.ArrayList,
     *      long)
     */
    @AbsTransactional(doCommit = true)
    public void updateExtendedOrderDeadline(ArrayList internetOrderIDs, long extendedDeadline) throws ServerArchipelException {
        // The raw ID list and the new deadline value are passed on unchanged and committed.
        pdInternetOrder.updateExtendedOrderDeadline(internetOrderIDs, extendedDeadline);
    }// updateExtendedOrderDeadline

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#skipOrders(java.util.List,
     *      long)
     */
    @AbsTransactional(doCommit = true)
    public void skipOrders(List<Long> internetOrderIDs, long webUserId) throws ServerArchipelException {
        // The service skips the listed orders for the web user, and the annotation commits the
        // result.
        stockCountingService.skipOrders(internetOrderIDs, webUserId);
    }/* skipOrders */

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getWebOrderLinesPerDistribPointForReferenceDate(obvatia.util.SelectionCriteria,
     *      boolean, long, boolean, boolean, boolean)
     */
    public List<WebOrderLinesPerDistribPoint> getWebOrderLinesPerDistribPointForReferenceDate(SelectionCriteria sc,
                                                                                             boolean isDeliveryDateSelected,
                                                                                             long referenceDate,
                                                                                             boolean isOrderEntryInProgress, // order entry in progress
                                                                                             boolean isOrderReceived, // order received
                                                                                             boolean isOrderProcessed)
            // order processed
            throws ServerArchipelException {
        // Only the reference date is converted; the selection criteria and the three status flags
        // go to the service unchanged.
        return stockCountingService.getWebOrderLinesPerDistribPointForReferenceDate(sc,
                isDeliveryDateSelected,
                ABSDateUtils.fromLongToDate(referenceDate),
                isOrderEntryInProgress,
                isOrderReceived,
                isOrderProcessed);
    }// getWebOrderLinesPerDistribPointForReferenceDate()

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getStockCountOrders(obvatia.util.SelectionCriteria,
     *      long, java.util.Map)
     */
    public List<StockCountOrder> getStockCountOrders(SelectionCriteria sc,
                                                     long date,
                                                     Map<Integer, Boolean> checkboxesState) throws ServerArchipelException {
        // The checkbox states map is passed through as given, with the converted date.
        return stockCountingService.getStockCountOrders(sc, ABSDateUtils.fromLongToDate(date), checkboxesState);
    }// getStockCountOrders

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getWebOrderLinesCountForWebOrder(long)
     */
    public int getWebOrderLinesCountForWebOrder(long webOrderID) throws ServerArchipelException {
        // Returns the line count for the web order straight from the persistence layer.
        return pdWebOrderLine.getWebOrderLinesCountForWebOrder(webOrderID);
    }// getWebOrderLinesCountForWebOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#existsProcessedDVsForWebOrderLines(long)
     */
    public boolean existsProcessedDVsForWebOrderLines(long webOrderID) throws ServerArchipelException {
        // Checks for processed delivery variations on the web order's lines.
        return pdDeliveryVariations.existsProcessedDVsForWebOrderLines(webOrderID);
    }// existsProcessedDVsForWebOrderLines

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#resetWebOrder(long)
     */
    @AbsTransactional(doCommit = true)
    public void resetWebOrder(long webOrderID) throws ServerArchipelException {
        // The service resets the web order, and the annotation commits the reset.
        stockCountingService.resetWebOrder(webOrderID);
    }// resetWebOrder

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#getWebOrderLineDetailsPerDistribPoint(long,
     *      long)
     */
    public List<WebOrderLine> getWebOrderLineDetailsPerDistribPoint(long webOrderID, long distributionPointID)
            throws ServerArchipelException {
        // Reads line details for one web order at one distribution point.
        return pdWebOrderLine.getWebOrderLineDetailsPerDistribPoint(webOrderID, distributionPointID);
    }// getWebOrderLineDetailsPerDistribPoint

    /**
     * @see obvatia.bl.delivery.IStockCountingMgr#existsPendingWebOrdersForWebuser(long)
     */
    public boolean existsPendingWebOrdersForWebuser(long webuserId) throws ServerArchipelException {
        // The pending web-order check goes to the internet-order persistence object, keyed only by
        // web user.
        return pdInternetOrder.existsPendingWebOrdersForWebuser(webuserId);
    }// existsPendingWebOrdersForWebuser

}// class StockCountingMgr
