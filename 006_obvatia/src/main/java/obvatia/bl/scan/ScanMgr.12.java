package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryScansToPNProcessor;
import obvatia.bl.product.SortingColor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDCustomerProcessListDetail;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@AbsTransactional   
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ScanMgr extends GenericManager implements IScanMgr {
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDCustomer pdCustomer; 
    private PDBatchJob pdBatchJob;
    private PDBatchJobContent pdBatchJobContent;
    private PDCustomerProcessList pdCustomerProcessList;
    private PDCustomerProcessListDetail pdCustomerProcessListDetail;
    private PDOptimaHistory pdOptimaHistory;
    private ServerSessionMgr serverSessionMgr;
    private DatabaseSettingsCache databaseSettingsCache;
    private PDUniqueItemProcessor pdUniqueItemProcessor;
    
    public void lockBatchJob(BatchJob bj)throws ServerArchipelException{
        // The current batch job is cleared first, so a rejected lock (locked elsewhere, or closed)
        // leaves the session with no batch job instead of the previous one.
        getSession().setCurrentBatchJob(null);
        serverSessionMgr.checkIfBatchJobIsLockedByAnotherSession(bj, getSession()); // throws exception if batchjob is locked by another session
        pdBatchJob.load(bj);
        // Status 3 is the same value the release methods write, so a batch job that was already
        // released cannot be locked again.
        if((bj.getStatus() != 3)){
            getSession().setCurrentBatchJob(bj);
        }else{
            throw new ServerArchipelException(getResourceBundle().getString("msgErrBatchClosed1"), getResourceBundle().getString("msgErrBatchClosed2"));
        }
    }
    
    /**
     * when leaving inscan, lock on batchjob should be released if there are no more lines linked to the batchjob
     * take batchjob content ID's that are linked to inscan session. if no items, release batchjob (if not locked by another session)
     * Only perform this when fromInscan is true
     * @param fromInscan
     * @throws ServerArchipelException 
     */
    @AbsTransactional(doCommit=true)
    public void releaseBatchJob(boolean fromInscan)throws ServerArchipelException{      
        // The lock on the batch job is dropped only when leaving inscan and when no contents
        // remain. The job is set to status 3 only if no other session holds it. The session
        // reference is cleared in every case.
        if(getSession().getCurrentBatchJob() != null){
            if(fromInscan){
                List childs = pdBatchJobContent.loadAll(getSession().getCurrentBatchJob().getID());
                if((childs == null) || childs.isEmpty()){ // no items anymore in inscan for this batch
                    if(!serverSessionMgr.isBatchJobLockedByAnotherSession(getSession().getCurrentBatchJob(), getSession())){
                        // The job is reloaded before its status is set, so the stored row reflects
                        // current database values and not the stale session copy.
                        pdBatchJob.load(getSession().getCurrentBatchJob());
                        (getSession().getCurrentBatchJob()).setStatus(3);
                        pdBatchJob.store(getSession().getCurrentBatchJob());
                    }
                }
            }            
        }        
        getSession().setCurrentBatchJob(null);
    }
    
    /**
     * A failure while synchronizing sorting colours is only logged, and the last colour is still
     * returned from whatever state ScanProcedures holds.
     */
    public SortingColor getLastSortingColor() throws ServerArchipelException{      
        ScanProcedures sp = getScanProcedures();
        try {
            sp.synchronizeSortingColorsForBatchJob();            
        } catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return sp.getLastSortingColor();    
    }
    
    /**
     * Unlike the overload without a department, any failure here, including in the lookup itself,
     * is logged and null is returned instead of an exception.
     */
    public SortingColor getLastSortingColor(Department dep) throws ServerArchipelException{
        try {        
            ScanProcedures sp = getScanProcedures();
            sp.synchronizeSortingColorsForBatchJob();            
            return sp.getLastSortingColor(dep);
        } catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return null;
    }
    
    public ArrayList<CustomerProcessListDetail> getAllCustomerProcessListDetails(SelectionCriteria sc, long batchJobId) throws ServerArchipelException{        
        return pdCustomerProcessListDetail.getCollection(sc, batchJobId);
    }
    
    @AbsTransactional(doCommit=true)
    public void actionReleaseCustomerProcessList(PersistentObject po) throws ServerArchipelException {
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        CustomerProcessListDetail cpld = (CustomerProcessListDetail)po;      
        // The colour is captured before loadInfo and before the reset to null, so the original
        // colour can still be released at the end.
        SortingColor color = cpld.getCustomerProcessList().getSortingcolor();
        CustomerProcessList cpl = cpld.getCustomerProcessList();
        // The list is refreshed before the null check, so the check uses the stored colour and
        // avoids a redundant store.
        pdCustomerProcessList.loadInfo(cpl);
        if (cpl.getSortingcolor() != null) {
            cpl.setSortingcolor(null);
            pdCustomerProcessList.store(cpl);
        }
        ArrayList bjcToUpdate = pdBatchJobContent.getAllBatchJobContentsForCPL(cpld);
        if((bjcToUpdate != null) && !bjcToUpdate.isEmpty()){                
            for(Iterator it = bjcToUpdate.iterator(); it.hasNext();){
                BatchJobContent bjc = (BatchJobContent)it.next();            
                pdBatchJobContent.loadInfo(bjc);
                bjc.setStatus(3);
                pdBatchJobContent.store(bjc);
                // Only for BDE, after each content is closed, the whole batch job is also set to
                // status 3 once none of its contents are new or in progress.
                if(CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)){
                    if(!pdBatchJob.hasBatchJobContentsNewOrInProgress(bjc.getBatchJob().getID()))
                        pdBatchJob.updateColumn("BATCHJOB","STATUS",bjc.getBatchJob().getID(), Integer.valueOf(3), 2);
                }                
            }
        }
        
        // Colours are synchronized before the release, so releaseColor works on the current colour
        // set for the batch job.
        ScanProcedures sp = getScanProcedures();
        sp.synchronizeSortingColorsForBatchJob();
        sp.releaseColor(color);
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteCPLForBatchContents(List<CustomerProcessListDetail> contents) throws ServerArchipelException {
        // All process lists linked to the batch job contents of each detail are deleted. A detail
        // with no contents is skipped.
        for(CustomerProcessListDetail cpld:contents){
            ArrayList bjcToUpdate = pdBatchJobContent.getAllBatchJobContentsForCPL(cpld);
            if((bjcToUpdate != null) && !bjcToUpdate.isEmpty()){                
                for(Iterator it = bjcToUpdate.iterator(); it.hasNext();){
                    BatchJobContent bjc = (BatchJobContent)it.next();
                    pdCustomerProcessList.deleteCPLForBatchJobContent(bjc.getID());                    
                }
            }
        }
    }
    
    @AbsTransactional(doCommit=true)
    public int undoOutscan(String idCode) throws ServerArchipelException {
        return undoOutscan(idCode, 0);        
    }
    
    @AbsTransactional(doCommit=true)
    public int undoOutscan(String idCode, int outScanNoDelivery) throws ServerArchipelException {
        return scanService.undoOutscanSortBatch(idCode, outScanNoDelivery);
    }
    
    @AbsTransactional(doCommit=true)
    public int undoOutscan(String idCode, int outScanNoDelivery, DTOUniqueItemForUndoOutScan dtoUniqueItem) throws ServerArchipelException {
        return scanService.undoOutscanSortBatch(idCode, outScanNoDelivery, dtoUniqueItem);
    }
    
    public void setCurrentPlantDepartment(long plantDepartmentID) throws ServerArchipelException{
        getSession().setCurrentPlantDepartmentID(plantDepartmentID);
    }
    
    @AbsTransactional(doCommit=true, throwToCaller={ScanException.class})
    public int rewashFromOutscanSortBatch(String idCode) throws ServerArchipelException, ScanException {
        ScanProcedures scanProcedures = getScanProcedures();
        // The sort batch outscan is undone first, with mode 4 and outScanNoDelivery 0. The item is
        // then scanned again as a rewash, and the return value of the undo is what the caller
        // gets.
        int ret = scanProcedures.undoOutscanSortBatch(idCode, null, false, 0, true, 4, null);
        
        UniqueItem ui = scanProcedures.getUniqueItemForRewashScan(getSession().getCurrentBusinessUnit().getID(), idCode);
        try {
            scanProcedures.addUI(ui);                   
            scanProcedures.processScan(ui.getID(), null, 4, true, null, new Date(System.currentTimeMillis()), -1L, -1L, -1L, -1L, null, -1L, null, -1L, null, null, 0.0, -1L, -1L, -1L);
        } finally {
            scanProcedures.removeUI(ui.getID());
        }
        return ret;
    }
    
    @AbsTransactional(doCommit=true, throwToCaller={ScanException.class})
    public int repairFromOutscanSortBatch(ArrayList repairs, String idCode) throws ServerArchipelException, ScanException {
        ScanProcedures scanProcedures = getScanProcedures();
        // The no-delivery value is 3 only when the no-delivery-reasons module is active, otherwise
        // 0.
        int ret = scanProcedures.undoOutscanSortBatch(idCode, scanService.hasModuleNoDeliveryReasons() ? 3 : 0);        
        UniqueItem ui = scanProcedures.getUniqueItemForRepairScan(getSession().getCurrentBusinessUnit().getID(), idCode);
        try {                        
            scanProcedures.addUI(ui);            
            // The last argument is true unless the undo returned 1. The undo result changes how
            // the repair scan is processed.
            scanProcedures.processRepairScan(ui.getID(), null, repairs, true, true, ret != 1);
        } finally {
            scanProcedures.removeUI(ui.getID());
        }
        return ret;
    }
    
    /**
     * System cannot create a pl if there are others linked on same date,
     * check for other above or below plant department in same batchjob and on same date...
     * @param cpld
     * @param bjc
     * @throws ServerArchipelException 
     */
    public void canCreateDeliveryNoteFromOutscanSortBatch(CustomerProcessListDetail cpld, BatchJobContent bjc) throws ServerArchipelException{
        // Either cpld or bjc must be non-null, because bjc is dereferenced without a check when
        // cpld is null. cpldID stays 0 in the bjc case.
        long departmentID = 0;
        long bjcID = 0;
        long cpldID = 0;
        Date date = null;
        if(cpld != null){
            departmentID = cpld.getBatchJobContent().getDepartment().getID();
            bjcID = cpld.getBatchJobContent().getID();
            date = cpld.getBatchJobContent().getPlannedDeliveryDate();
            cpldID = cpld.getID();
        }else{
            departmentID = bjc.getDepartment().getID();
            bjcID = bjc.getID();
            date = bjc.getPlannedDeliveryDate();
        }
        
        // one CPL per day
        if(pdCustomerProcessList.existsAnotherCPL(departmentID, bjcID, cpldID, date)){ 
            throw new ServerArchipelException(getResourceBundle().getString("msgDeliveryNoteCannotBeCreated"));
        }else{//is there another batch linked to same department (top/bottom) on that day, check for error message
            String check = pdBatchJobContent.getOtherBatchLinkedToDepartment(bjcID, departmentID, date);
            // An empty result means no other batch is linked. Any other text names the conflicting
            // batch and is appended to the error message.
            if(!"".equals(check)){
                throw new ServerArchipelException(getResourceBundle().getString("msgDeliveryNoteCannotBeCreated2") + " " + check);
            }
        }
    }
    
    public ArrayList getOptimaStationLineInformation() throws ServerArchipelException{
        ArrayList info = new ArrayList();
        // Element 0 is the station line for true and element 1 is for false. Both values are
        // rounded to a Long.
        info.add(Long.valueOf(Math.round(pdOptimaHistory.getOptimaStationLine(true))));
        info.add(Long.valueOf(Math.round(pdOptimaHistory.getOptimaStationLine(false))));
        return info;
    }
    
    public String useAtAnotherWorkstation(long departmentID) throws ServerArchipelException{
        return pdBatchJobContent.useAtAnotherWorkstation(departmentID);
    }
    
    @AbsTransactional(doCommit=true)
    public void processOfflineScan(CallbackObject pl, List<String> allLines) throws ServerArchipelException {
        getScanProcedures().processOfflineScan(pl, allLines);
    }
    
    /**
     * Sets the batch job content to completed; for BDE the batch job itself is completed
     * as well once it has no contents left that are new or in progress.
     * 
     * @param po
     * @throws ServerArchipelException 
     */
    @AbsTransactional(doCommit=true)
    public void actionReleaseBatchJobContent(PersistentObject po) throws ServerArchipelException {
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        BatchJobContent bjc = (BatchJobContent)po;          
        bjc.setStatus(3);
        pdBatchJobContent.store(bjc);
        if(CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)){
            if(!pdBatchJob.hasBatchJobContentsNewOrInProgress(bjc.getBatchJob().getID()))
                pdBatchJob.updateColumn("BATCHJOB","STATUS",bjc.getBatchJob().getID(), Integer.valueOf(3), 2);
        }
    }
    
    public void convertItemsOwnedProperty(CallbackObject pl, int convertFrom, int action, int convertItems,
    int customerRelated, long customerID, long minWearerNr, long maxWearerNr, String minFunction, String maxFunction,
    String minProduct, String maxProduct, String minSize, String maxSize, String minFinMeth, String maxFinMeth, 
    boolean convertInactiveWearers, boolean putFlag, long reasonCodeID, long flagID) 
    throws ServerArchipelException{
        // Action 1 runs the conversion inside the current transaction without its own commit;
        // every other action value goes to the committed variant, and only that variant receives
        // putFlag.
        if (action == 1) {                 	   
            convertItemsWithoutCommit(pl, convertFrom, action, convertItems, customerRelated, customerID, minWearerNr, maxWearerNr, minFunction,
            maxFunction, minProduct, maxProduct, minSize, maxSize, minFinMeth, maxFinMeth, convertInactiveWearers, reasonCodeID, flagID);
        }else{ // runs in its own committed transaction through the proxy
           // Routing the call through the proxy is what lets the REQUIRES_NEW annotation on
           // convertItemsWithCommit apply; a plain this-call would bypass the proxy and run inside
           // the caller's transaction.
           runThroughProxy(this).convertItemsWithCommit(pl, convertFrom, action, convertItems, customerRelated, customerID, minWearerNr, maxWearerNr, minFunction,
           maxFunction, minProduct, maxProduct, minSize, maxSize, minFinMeth, maxFinMeth, convertInactiveWearers, putFlag, reasonCodeID, flagID);
        }
    }

    /**
     * Runs in a new transaction that commits on its own, independent of any transaction the caller
     * holds. It is only effective when invoked through the Spring proxy.
     */
    @AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
    public void convertItemsWithCommit(CallbackObject pl, int convertFrom, int action, int convertItems,
    int customerRelated, long customerID, long minWearerNr, long maxWearerNr, String minFunction, String maxFunction,
    String minProduct, String maxProduct, String minSize, String maxSize, String minFinMeth, String maxFinMeth, 
    boolean convertInactiveWearers, boolean putFlag, long reasonCodeID, long flagID)
    throws ServerArchipelException{
        Main.getBean(ConvertItemsOwnedProperty.class).convertItems(pl, convertFrom, action, convertItems, customerRelated, customerID, minWearerNr, maxWearerNr, minFunction,
        maxFunction, minProduct, maxProduct, minSize, maxSize, minFinMeth, maxFinMeth, convertInactiveWearers, reasonCodeID, flagID);
    }
    
    /**
     * Same conversion as convertItemsWithCommit, but it has no transactional annotation of its own
     * and takes no putFlag parameter.
     */
    public void convertItemsWithoutCommit(CallbackObject pl, int convertFrom, int action, int convertItems,
    int customerRelated, long customerID, long minWearerNr, long maxWearerNr, String minFunction,String maxFunction,
    String minProduct, String maxProduct, String minSize, String maxSize, String minFinMeth, String maxFinMeth,
    boolean convertInactiveWearers, long reasonCodeID, long flagID)
    throws ServerArchipelException {
        Main.getBean(ConvertItemsOwnedProperty.class).convertItems(pl, convertFrom, action, convertItems, customerRelated, customerID, minWearerNr, maxWearerNr, minFunction,
        maxFunction, minProduct, maxProduct, minSize, maxSize, minFinMeth, maxFinMeth, convertInactiveWearers, reasonCodeID, flagID);
    }
    
    public long getCurrentBatchJobNumber() {
        // Returns 0 when the session has no batch job locked.
        return (getSession().getCurrentBatchJob() != null) ? getSession().getCurrentBatchJob().getBatchNumber() : 0;
    }
    
    @AbsTransactional(doCommit = true)
    public void moveGarmentToAnotherCustomer(long uniqueItemID, long customerID, boolean temporary) throws ServerArchipelException {
        getScanProcedures().moveGarmentToAnotherCustomer(uniqueItemID, customerID, temporary);
    }

    public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate(SelectionCriteria conditions) throws ServerArchipelException {
        return pdUniqueItemProcessor.getScansAndCountsPerRouteDate(conditions);
    }

    public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails(long[] routeControlIDs, SelectionCriteria conditions) throws ServerArchipelException {
        return pdUniqueItemProcessor.getScansAndCountsPerRouteDateDetails(routeControlIDs, conditions);
    }

    public List getScansAndCountsPerRoute(SelectionCriteria conditions) throws ServerArchipelException {
        return pdUniqueItemProcessor.getScansAndCountsPerRoute(conditions);
    }

    public List getScansAndCountsPerCustomer(SelectionCriteria conditions) throws ServerArchipelException {
        return pdUniqueItemProcessor.getScansAndCountsPerCustomer(conditions);
    }

    public List getScansAndCountsPerDistributionPoint(SelectionCriteria conditions) throws ServerArchipelException {
        return pdUniqueItemProcessor.getScansAndCountsPerDistributionPoint(conditions);
    }

    @AbsTransactional(doCommit = true)
    public void outScanWorkOrdersInBatch(CallbackObject pl, long customerID, long minWearer, long maxWearer, long minWorkOrder, long maxWorkOrder, long minAssignDate, long maxAssignDate, long deliveryDate, long employeeID) throws ServerArchipelException {
        // Every message goes through the proxy listener. endProcess in the finally block always
        // closes the progress, even on errors.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
            proxyPL.startProcess();
            proxyPL.setMessage(getResourceBundle().getString("msgOutscanWorkOrdersInBatch"));
            proxyPL.setMessage(getResourceBundle().getString("msgSPDateTime") + " : " + new Timestamp(System.currentTimeMillis()));
            proxyPL.setMessage(getResourceBundle().getString("msgSystemUser") + " : " + getSession().getSysUserProfile().getName());
            proxyPL.setMessage("");
            proxyPL.setMessage(getResourceBundle().getString("Customer") + " : " +  customer.getNumber() + " " +  customer.getName());
            // A minWearer or minWorkOrder of zero or less is reported as All. For the dates, -999
            // is the sentinel for not set.
            if (minWearer <= 0) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message2") + getResourceBundle().getString("All"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message2") + minWearer + " " + getResourceBundle().getString("to") + " " + maxWearer);
            }
            if (minWorkOrder <= 0) {
                proxyPL.setMessage(getResourceBundle().getString("msgFromWorkOrder") + " : " + getResourceBundle().getString("All"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("msgFromWorkOrder") + " : " + minWorkOrder + " " + getResourceBundle().getString("to") + " " + maxWorkOrder);
            }
            if (minAssignDate == -999L) {
                proxyPL.setMessage(getResourceBundle().getString("msgFromAssignDate") + " : " + getResourceBundle().getString("All"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("msgFromAssignDate") + " : " + minAssignDate + " " + getResourceBundle().getString("to") + " " + maxAssignDate);

            }
            // A delivery date is reported only when it is not the -999 sentinel.
            if (deliveryDate != -999L) {
                proxyPL.setMessage(getResourceBundle().getString("Delivery_date") + " : " + deliveryDate);
            }

            ArrayList items = pdUniqueItemNonPool.getUniqueItemsForOutscanWorkOrdersInBatch(customerID, minWearer, maxWearer, minWorkOrder, maxWorkOrder, null, null, ABSDateUtils.fromLongToDate(minAssignDate), ABSDateUtils.fromLongToDate(maxAssignDate));

            if ((items != null) && !items.isEmpty()) {
                ArrayList deliveryScans = scanService.generateDeliveryScanForOutScanWorkOrdersInBatch(proxyPL, items, ABSDateUtils.fromLongToDate(deliveryDate));
                // A 1 ms pause between generating the delivery scans and processing the packing
                // notes.
                Thread.sleep(1);
                // These link lists use -1 for department, distribution point and route control,
                // and nothing after them reads the lists.
                ArrayList customers = new ArrayList();
                customers.add(new CustomerLink(customerID));
                ArrayList departments = new ArrayList();
                departments.add(new DepartmentLink(-1));
                ArrayList distributionPoints = new ArrayList();
                distributionPoints.add(new DistributionPointLink(-1));
                ArrayList routeControls = new ArrayList();
                routeControls.add(new RouteControl(-1));
                // Packing notes are created only when a delivery date is given. They use a freshly
                // initialized ScanProcedures bean instead of the session one.
                if (deliveryDate != -999L) {
                    proxyPL.setMessage(getResourceBundle().getString("msgPackingNotes"));
                    ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
                    scanProcedures.initialize(null);
                    Main.getBean(DeliveryScansToPNProcessor.class).process(proxyPL, employeeID, deliveryScans, ABSDateUtils.fromLongToDate(deliveryDate), scanProcedures);
                }
            } else {
                proxyPL.setMessage(getResourceBundle().getString("msgNoGarmentsFound"));
            }
        } catch (Exception e) {
                proxyPL.setErrorMessage(e.getMessage());
                ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

}
