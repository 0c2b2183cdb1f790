package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDLabelPrintEngine;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDPrinter;
import obvatia.dal.applicationaccess.PDProcess;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.PDWorkstationPrinter;
import obvatia.dal.uhf.PDUhfReaderModel;
import obvatia.dal.uhf.PDUhfRegion;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service for print queues, workstation printers, plant processes, UHF regions and reader
 * models, and ERP/EDI log reprocessing. Methods marked doCommit commit their own transaction; the
 * class-level annotation covers the rest.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr  extends GenericManager implements IApplicationAccessMgr
{
    private PDLabelPrintEngine pdEngine;
    private PDLabelPrinter pdLabelPrinter;
    private PDPrintQueue pdPrintQueue;
    private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private PDWorkstationPrinter pdWorkstationPrinter;
    private PDProcess pdProcess;
    private PDPlantProcess pdPlantProcess;
   
    private PDApplicationServer pdApplicationServer;
   
    private PDPrinter pdPrinter;
    private PDUhfReaderModel pdUhfReaderModel;
    private PDUhfRegion pdUhfRegion;
    private PDAbsLog pdAbsLog;
    private PDWorkstation pdWorkstation;    
    private ServerLoadBalancer serverLoadBalancer;
    
    private AppServerConfig appServerConfig;
    

	  
    
    public PersistentObject getPrintQueue(long id) throws ServerArchipelException
    {
        PrintQueue pq = new PrintQueue(id);
        pdPrintQueue.load(pq);
        return pq;
    }
    
    public List getAllPrintQueueResidentialItem(SelectionCriteria sc) throws ServerArchipelException
    {
        // The "useDTO" condition is only a flag. It is removed before the criteria reach the
        // query, then DTOs are returned instead of full objects. Because of the removal, the
        // caller's criteria object is changed.
        SelectionCriteria.ConditionObject co=sc.getConditionForField("useDTO");
        if (co!=null)
        {
            sc.removeCondition(co);
            return pdPrintQueueResidentialItem.getDTOCollection(sc);
        }
        // Object caching is turned on for the transaction before the full objects are loaded.
        Transaction.startCaching(CacheManager.OBJECTS);
        return genericGetAll(sc,PrintQueueResidentialItem.class);
    }
    public PersistentObject getPrintQueueResidentialItem(long id) throws ServerArchipelException
    {
        PrintQueueResidentialItem pq = new PrintQueueResidentialItem(id);
        pdPrintQueueResidentialItem.load(pq);
        return pq;
    }
    
    @AbsTransactional(doCommit = true)    
    public void deletePrintQueueResidentialItem(long id)  throws ServerArchipelException
    {
        genericDelete(id,PrintQueueResidentialItem.class);
    }
    
    public PersistentObject getWorkstationPrinter(long workstationId,long labelPrinterId) throws ServerArchipelException
    {
        // Only the workstation ID is set on the key object. labelPrinterId is not used here.
        WorkstationPrinter wp = new WorkstationPrinter();
        wp.setWorkstation(new Workstation(workstationId));
        pdLabelPrinter.load(wp);
        return wp;
    }
    
    @AbsTransactional(doCommit = true)
    public void deleteWorkstationPrinter(long workstationId,long labelPrinterId)  throws ServerArchipelException
    {
        pdWorkstationPrinter.removeWorkstationPrinter(workstationId, labelPrinterId);
    }
    
    @AbsTransactional(doCommit = true)
    public void updateWorkstationMenuSettings(long workstationId, boolean startAbssoluteMaximized,
        int autoOpenLastUsedDialogUponStart, boolean confirmClosingAbssolute,
        boolean autoCloseReportSelection)  throws ServerArchipelException
    {
        pdWorkstation.updateWorkstationMenuSettings(workstationId, startAbssoluteMaximized,
            autoOpenLastUsedDialogUponStart, confirmClosingAbssolute, autoCloseReportSelection);
    }

    @AbsTransactional(doCommit = true)
    public void updateWorkstationPrinters(long workstationID, ArrayList workstationPrinters)  throws ServerArchipelException
    {
        pdWorkstationPrinter.storeAll(workstationID, workstationPrinters);
    }
    
    @AbsTransactional(doCommit = true)
    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
            long labelLayoutID, int quantity, long lissueDate, int garmentSequenceNumber, BusinessUnit invoiceBU, boolean freeOfCharge) throws ServerArchipelException
    {
        Date issueDate = ABSDateUtils.fromLongToDate(lissueDate);
        return applicationAccessService.createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID,
            labelLayoutID, quantity, issueDate, garmentSequenceNumber, invoiceBU, freeOfCharge);
    }
    
    @AbsTransactional(doCommit = true)
	public List<PrintQueue> createPrinterQueueRecord(List<? extends PersistentObject> pos, int labelTypeCodeOrName, long labelPrinterID , long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {
		
		int labelTypePrintQueue=0;
		
		// A null list yields an empty, immutable list and creates no records.
		if (pos==null)
		{
			return Collections.emptyList();
		}
		
		List<PrintQueue> strBuffsAndPos=new ArrayList<>();
		
		for (Iterator<? extends PersistentObject> it = pos.iterator(); it.hasNext();) 
		{
			PersistentObject po=it.next();
			 // The print queue label type is worked out for each object, so one call can mix
			 // object kinds.
			 labelTypePrintQueue = PrintQueue.getLabelTypePrintQueue(po, labelTypeCodeOrName);
			 strBuffsAndPos.add(applicationAccessService.createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID,quantity,freeofCharge));
		}
		return strBuffsAndPos;
	}
    
    @AbsTransactional(doCommit = true)
    public PrintQueue createPrinterQueueTestRecord(long labelPrinterID, long labelLayoutID) throws ServerArchipelException 
    {
        PrintQueue printQueue=new PrintQueue();
        LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
        pdLabelPrinter.load(labelPrinter);
        printQueue.fillDefaultValues();
        printQueue.setLabelPrinter(labelPrinter);
        printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
        printQueue.setLabelType(5);
        printQueue.setProcessed(false);
        printQueue.setInvoiceNumber(0L);
        printQueue.setQuantity(1);
        printQueue.setStationNumber(getSession().getWorkstationCode());
        printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
        printQueue.setStatus(1);
 
        // label types 6, 7, 9 and 10 use print queue type 3, all others type 1
        if (printQueue.getLabelType()==6 || printQueue.getLabelType()==7
                || printQueue.getLabelType()==10 ||printQueue.getLabelType()==9 )
        {
            printQueue.setPrintQueueType(3);
        }
        else
        {
            printQueue.setPrintQueueType(1);
        }
        
        // The record has to be stored first so it has an ID before its print line is built or it
        // is printed.
        printQueue.setID(genericCreate(printQueue));
        
        // When the printer is set to generate a print file (value 1), the print line is returned
        // to the caller inside the queue record. Otherwise the label is printed on the server.
        if (labelPrinter.getGeneratePrintFile() == 1)
        {
            StringBuilder sb = applicationAccessService.getLineToPrintLabel(printQueue);
            printQueue.setStringBuilderToPrint(sb);
        }
        else
        {
            Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, true);
        }
        
        return printQueue;
    }
    
    
    public PersistentObject getLabelPrinteEngine(long id) throws ServerArchipelException
    {
        LabelPrintEngine eng = new LabelPrintEngine(id);
        pdEngine.load(eng);
        return eng;
    }
	public PersistentObject getLabelPrinter(long id) throws ServerArchipelException
    {
 		 LabelPrinter lp= new LabelPrinter(id);
         pdLabelPrinter.load(lp);
         return lp;
  
    }

	public boolean isAnyLabelPrinterDefined(SelectionCriteria sc)throws ServerArchipelException 
	{
		return pdLabelPrinter.isAnyLabelPrinterDefined(sc);
	}

	public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(int type)  		throws ServerArchipelException
	{
		return pdApplicationServer.getAllAvailableApplicationServersForCluster(type);
	}
   
 	public PersistentObject getProcess(long processID) throws ServerArchipelException {
		Process process = new Process(processID);
		pdProcess.load(process);
		return process;
	}
  
        
	@AbsTransactional(doCommit = true)
    public long addPlantProcess(PlantProcess obj) throws ServerArchipelException {
			long id = -1;
			try {
				id = genericCreate(obj);
				applicationAccessService.updateAppServerClusterContentStatus(obj);
			}finally {
				serverLoadBalancer.refreshServerProcess(obj, 'I');
			}
			return id;
    }
        
	@AbsTransactional(doCommit = true)
    public void updatePlantProcess(PersistentObject obj) throws ServerArchipelException {
    	
    	
    	PlantProcess plantprocess = (PlantProcess) obj;
       
            	try {
    			PlantProcess plantProcess;
    			
    			// status 1: the process is in progress
    			if (pdPlantProcess.getPlantProcessStatus(plantprocess.getID())==1) {
    				throw new ServerArchipelException(getResourceBundle().getString("msgYou_are_not_allowed_to_change_progress_process"), ""); 			
    			}
    			else {
    				
    				genericUpdate(plantprocess);
    				
	        		 /*
	                  * Reload the updated plant process and refresh
	                  * the cluster content status with it
	                  */    				
	    			plantProcess = new PlantProcess(plantprocess.getID());
	    			pdPlantProcess.load(plantProcess);
	        		applicationAccessService.updateAppServerClusterContentStatus(plantProcess);
	        	
					
    			}
    			
            	}finally {
                	serverLoadBalancer.refreshServerProcess(plantprocess, 'U');
            	}			
       
    }
    
    @AbsTransactional(doCommit = true)
    public void deletePlantProcess(long plantProcessID) throws ServerArchipelException {
    	
    	PlantProcess plantProcess = new PlantProcess(plantProcessID);
		try {
			
			if (pdPlantProcess.getPlantProcessStatus(plantProcessID)==1) {
				
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_are_not_allowed_to_delete_progress_process"), ""); 
			}
			else {
				
				// The process is loaded before the delete, because the cluster status update needs
				// its data and the row is gone afterwards.
				pdPlantProcess.load(plantProcess);
				applicationAccessService.updateAppServerClusterContentStatus(plantProcess);
				genericDelete(plantProcessID,PlantProcess.class);
			}
		} finally {
			serverLoadBalancer.refreshServerProcess(plantProcess, 'D');
		}

    }
    

	public String getApplicationServerHostName() {
		return appServerConfig.getHostNameUpperCase();
	}
	public int getApplicationServerPortNumber() {
		return appServerConfig.getPortNumber();
	}
	
	@AbsTransactional(doCommit = true)
	public UhfRegion getUniqueUhfRegionByName(UhfRegion regionArgument, boolean createIfNotExists) throws ServerArchipelException {
		UhfRegion region = pdUhfRegion.getUniqueUhfRegionByName(regionArgument.getName());
		// A missing region is created only on request. It starts with maximum power 0.0 and takes
		// the fixed-frequency flag from the argument. It is then reloaded by its new ID, so the
		// caller gets stored values. If the region is missing and creation was not requested, null
		// is returned.
		if(createIfNotExists && region==null) {
			region = new UhfRegion(-1);
			region.setName(regionArgument.getName());
			region.setMaxPower(0.0);
			region.setDisableFixedFreqMode(regionArgument.isDisableFixedFreqMode());
			long id = genericCreate(region);
			region = new UhfRegion(id);
			pdUhfRegion.loadInfo(region);
		}
		return region;
	}
	
	@AbsTransactional(doCommit = true)
	public UhfRegion createUhfRegionIfNotExists(UhfReaderConfiguration actualConfig) throws ServerArchipelException{
		// Without a region in the configuration nothing is looked up and null is returned.
		if(actualConfig.getUhfRegion() == null) {
			return null;
		}
		
		UhfRegion region = pdUhfRegion.getUniqueUhfRegionByName(actualConfig.getUhfRegion().getName());
		if(region == null) {
			region = new UhfRegion(-1);
			region.setName(actualConfig.getUhfRegion().getName());
			// Unlike getUniqueUhfRegionByName, the new region takes its maximum power from the
			// reader configuration and always has fixed-frequency mode enabled.
			region.setMaxPower(actualConfig.getMaxPower());
			region.setDisableFixedFreqMode(Boolean.FALSE);
			long id = genericCreate(region);
			region = new UhfRegion(id);
			pdUhfRegion.loadInfo(region);
		}
		return region;
	}
	
	public UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean createIfNotExists) throws ServerArchipelException {
		if(createIfNotExists) {
			// Routed through the proxy so that only the creating path runs under the committing
			// transaction. Calling the other method on this directly would skip its annotation.
			return runThroughProxy(this).getUniqueUhfReaderModelAndCreateIfNotExists(brandNumber, modelNumber);
		}else {
			return runThroughProxy(this).getUniqueUhfReaderModelWithoutCreating(brandNumber, modelNumber);
		}
	}
	
	@AbsTransactional(doCommit = true)
	public UhfReaderModel getUniqueUhfReaderModelAndCreateIfNotExists(long brandNumber, long modelNumber) throws ServerArchipelException {
		return pdUhfReaderModel.getUniqueUhfReaderModel(brandNumber, modelNumber, true);
	}
	
	public UhfReaderModel getUniqueUhfReaderModelWithoutCreating(long brandNumber, long modelNumber) throws ServerArchipelException {
		return pdUhfReaderModel.getUniqueUhfReaderModel(brandNumber, modelNumber, false);
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void startNowProcess(PersistentObject obj, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException
	{
		
		// The update and the reload go through the proxy so each gets its own transactional
		// annotation: the update commits before the process is started, and the reload then reads
		// the committed row. A direct call on this would bypass the proxy and its annotations.
		if(updateScheduledTime)runThroughProxy(this).updatePlantProcessBeforeRunning((PlantProcess) obj);
		
		  /*
	     * Reload the plant process through the proxy so that it is
	     * freshly loaded from the database before it is started
	     */
		runThroughProxy(this).loadPlantProcessBeforeRunning((PlantProcess) obj);
		startNowProcessFromClient((PlantProcess) obj, reference, comment, sysUserID, updateScheduledTime);
	}
	
	@AbsTransactional(doCommit = true)
	public void updatePlantProcessBeforeRunning(PlantProcess obj) throws ServerArchipelException{
		genericUpdate(obj);
	}
	
	public void loadPlantProcessBeforeRunning(PlantProcess obj) throws ServerArchipelException{
		pdPlantProcess.load(obj);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void startNowProcessFromClient(PlantProcess pp, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException {
		boolean plantProcessInAnotherApplicationServerCluster = false;

		// A negative sysUserID keeps the user already set on the process.
		if(sysUserID > -1) {
			pp.setSystemUserID(sysUserID);
		}
		// A process owned by a different cluster cannot be started locally. It is handed to the
		// master of its own cluster instead.
		if (pp.getAppServerCluster().getID()!=serverLoadBalancer.getAppServerClusterID()) 
			plantProcessInAnotherApplicationServerCluster=true;
				
		ILoadBalancerSlave loadBalancer=serverLoadBalancer.getLoadBalancer();
		
		if (plantProcessInAnotherApplicationServerCluster) {
			
			// start the process on the master of the plant process's own cluster
			IApplicationServer masterPlantProcessApplicationServer = Main.getBean(LoadBalancerMgr.class).getMasterInCluster(pp.getAppServerCluster().getID(), null);
			
			// A missing master or a connection that cannot be opened is reported with the cluster
			// code, so the failing cluster can be identified.
			if (masterPlantProcessApplicationServer==null) {
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process")+" / " + "could not find master in cluster "+pp.getAppServerCluster().getCode()+"!", "");
			}
			
			IServerLoadBalancer masterPlantProcessApplicationServerReference = Main.getBean(LoadBalancerSlave.class).getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(masterPlantProcessApplicationServer);
			if (masterPlantProcessApplicationServerReference==null) {
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process")+" / " + "could not establish connection to master in cluster "+pp.getAppServerCluster().getCode()+"!", "");
			}
			masterPlantProcessApplicationServerReference.startProcess(Timestamp.valueOf(LocalDateTime.now()),pp,true);
		}
		else {
			
			if  (loadBalancer==null) {
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process")+" / "+"loadBalancer instance is null", "");
			}
		
			// The local load balancer is told about the changed schedule before the start, so it
			// does not keep the old scheduled time.
			if(updateScheduledTime) {
				serverLoadBalancer.refreshServerProcess(pp, 'U');
			}
			
			try {
				// Only a master starts processes directly. A slave forwards the start to the
				// master of its own cluster.
				if (loadBalancer instanceof IMasterAppServer) {
					loadBalancer.startProcess(Timestamp.valueOf(LocalDateTime.now()),pp, true);
				}
				else {
					IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
					if (applicationServer==null) {
						throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process")+" / "+"applicationServer instance is null!", "");
					}
					IServerLoadBalancer applicationServerReference = loadBalancer.getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(applicationServer);
					applicationServerReference.startProcess(Timestamp.valueOf(LocalDateTime.now()),pp, true);
				}
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process"), e.getMessage(), e);
			}
			
		}
		
	}

	@AbsTransactional(doCommit = true)
	public boolean callErpProcedure(String erpTableName, long transferID) throws  ServerArchipelException 
	{
		// Names containing "ERP_" and "_LOG" but not "ERP_O" go to the ERP procedure. Names
		// containing "ERP_O" and "_LOG" are reprocessed as outgoing tables. Any other name returns
		// false and does nothing. Matching is by substring and case-sensitive.
		if ((erpTableName.indexOf("ERP_") > -1) && (erpTableName.indexOf("ERP_O") == -1) && (erpTableName.indexOf("_LOG") > -1)) 
		{
			return pdAbsLog.callErpProcedure(erpTableName, transferID);
		}
		else if ((erpTableName.indexOf("ERP_O") > -1) && (erpTableName.indexOf("_LOG") > -1)) 
		{
			pdAbsLog.reprocess_ERP_O_tables(erpTableName, transferID);
			return true;
		}
		
		return false;
	}

	@AbsTransactional(doCommit = true)
	public boolean callEdiProcedure(String ediTableName, long transferID) throws  ServerArchipelException 
	{
		// Any name containing "EDI_I" is sent to the EDI procedure, with or without "_LOG".
		// Outgoing "EDI_O" log tables go through the same reprocess call as ERP_O tables.
		if ((ediTableName.indexOf("EDI_I") > -1)) 
		{
			return pdAbsLog.callEdiProcedure(ediTableName, transferID);
		}
		else if ((ediTableName.indexOf("EDI_O") > -1) && (ediTableName.indexOf("_LOG") > -1)) 
		{
			pdAbsLog.reprocess_ERP_O_tables(ediTableName, transferID);
			return true;
		}
		
		return false;
	}
	
	public int queryScheduledProcessesStatus(long userGroupID) throws ServerArchipelException {
		
		// Bit flags: 1 means failed processes exist and 2 means processes are scheduled in the
		// past. For example, both conditions give 3 and neither gives 0.
		int query=0;
		
		if (pdPlantProcess.getCountFailedProcesses(userGroupID)!=0)
			query++;
		if (pdPlantProcess.getCountScheduledInThePastProcesses(userGroupID)!=0)
			query+=2;
		
		return query;
		
	}
	
	public long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException  {
		
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	
	}
	
	public ArrayList getPrinterAndPrinterPerWorkstation(SelectionCriteria sc, long id) throws ServerArchipelException {
		return pdPrinter.getPrintersAndPrinterPerWorkstation(sc,id);
	}
}
