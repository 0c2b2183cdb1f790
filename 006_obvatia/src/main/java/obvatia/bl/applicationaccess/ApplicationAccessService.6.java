package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.message.MessageService;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPredefinedReport;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.delivery.PDDeliveryAverage;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService 
{
    private PDPlantProcess pdPlantProcess; 
    private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private PDLabelPrinter pdLabelPrinter;
    private PDPrintQueue pdPrintQueue;
    private PDProduct pdProduct;
    private PDPlant pdPlant;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDDeliveryAverage pdDeliveryAverage;
    
    private PDPredefinedReport pdPredefinedReport;

    private PDApplicationServer pdApplicationServer;
    private PDWorkstation pdWorkstation;
    private ServerMgr serverMgr;
    
    private AppServerConfig appServerConfig;
        
    public StringBuilder getLineToPrintLabel(IPrintQueue printQueueObject) throws ServerArchipelException
    {
        if(printQueueObject instanceof PrintQueue)
        {
            pdLabelPrinter.loadInfo(((PrintQueue)printQueueObject).getLabelPrinter());
            // Label types 6, 7, 9 and 10 skip reloading the queue entry and go to the ORS label
            // builder. Every other type reloads the print queue entry first and then builds the
            // standard label line.
            if(((PrintQueue)printQueueObject).getLabelType() != 6 && 
                    ((PrintQueue)printQueueObject).getLabelType() != 7 && 
                    ((PrintQueue)printQueueObject).getLabelType() != 10 &&
                    ((PrintQueue)printQueueObject).getLabelType() != 9 )
            {
                pdPrintQueue.load(((PrintQueue)printQueueObject));
                LabelPrintersManager lpm = Main.getBean(LabelPrintersManager.class);
                return lpm.getLineToPrintLabel(((PrintQueue)printQueueObject), printQueueObject.getLabelPrinter());
            }
            else
                return Main.getBean(LabelPrintersManager.class).getLineToPrintLabelORS(((PrintQueue)printQueueObject), printQueueObject.getLabelPrinter());
        }
        else
        {
            // Any object that is not a PrintQueue is cast to PrintQueueResidentialItem, so any
            // other IPrintQueue implementation fails here with a ClassCastException.
            pdPrintQueueResidentialItem.loadAdditionalPrintInformation((PrintQueueResidentialItem)printQueueObject);
            pdLabelPrinter.loadInfo(printQueueObject.getLabelPrinter());
            return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueueResidentialItem)printQueueObject, printQueueObject.getLabelPrinter());
        }
    }
    
    /**
     * Writes the reference and the comment, one log line per comment line, to a new part of the given process job log.
     * @param absLogProcessJob
     * @param reference
     * @param comment 
     */
    public void writeReferenceAndCommentToDB(AbsLogProcessJob absLogProcessJob, String reference, String comment) throws ServerArchipelException
    {   
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        long absLogProcessJobId = absLogProcessJob.getID();
        // Nothing is written unless the job ID is positive and a reference is given. A null
        // comment writes only the reference line.
        if(absLogProcessJobId > 0 && reference != null)
        {
            try
            {
                AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
                absLogProcessJobPart.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobId));
                absLogProcessJobPart = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
                logProcessJob.writeAbsProcessLogLineToDB(absLogProcessJobPart.getID(), reference, 1);
                String msg = comment;
                // A comment without newlines is written as one line. Otherwise each
                // newline-separated piece becomes its own log line, and the rest after the last
                // newline is written at the end. For "a\nb" that gives "a" and then "b", and a
                // trailing newline gives a last, empty line.
                if(msg != null && !msg.contains("\n"))
                    logProcessJob.writeAbsProcessLogLineToDB(absLogProcessJobPart.getID(), comment, 1);
                else
                {
                    int pos;
                    while(msg != null && msg.contains("\n"))
                    {
                        // 10 is the character code of '\n', the same separator that the loop
                        // condition checks for.
                        pos = msg.indexOf(10);
                        String str = msg.substring(0, pos);
                        logProcessJob.writeAbsProcessLogLineToDB(absLogProcessJobPart.getID(), str, 1);
                        msg = msg.substring(pos + 1, msg.length());
                    }
                    if(msg != null)
                        logProcessJob.writeAbsProcessLogLineToDB(absLogProcessJobPart.getID(), msg, 1);
                }
            }
            catch(Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
    
    public void onProcessExecFinally(long absLogProcessJobId)
    {
        if(absLogProcessJobId > 0L)
            Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobId);
    }
    
    private void processSendContainerUsageReportByEmail(PlantProcess plantprocess) throws Exception
    {
        MessageService messageService = Main.getBean (MessageService.class);
        if (messageService.useMessageAgent(20, -1L))
           messageService.fillMessageDetailsForContainerUsageReports(plantprocess);
        else
           Main.getBean(SendContainerUsageReportsByEmail.class).sendReportsByEmail(plantprocess, plantprocess.getAbsLogProcessJob(), false);
    }
    private void processImportPERLStockCounts(long plantId) throws Exception  {pdPlantProcess.processImportPERLStockCounts(plantId);}
    private void processDeliveryEfficiencyCheck(long plantId) throws Exception  {pdPlantProcess.processDeliveryEfficiencyCheck(plantId);}
    
    private void processChargeToProductWeekly(PlantProcess plantprocess) throws Exception  {pdPlantProcess.processChargeToProductWeekly(plantprocess);} 
    private void processChargeToProductDaily(PlantProcess plantprocess) throws Exception  {pdPlantProcess.processChargeToProductDaily(plantprocess);}
    
    public boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID)
    {
        boolean isLicensed = false;
        if( dialogCode == null || dialogCode.isEmpty() )
            return isLicensed;
        
        List<Dialogs> dialogsList = serverMgr.getDialogsPerPlant(plantID);
        
        for( Dialogs dialog : dialogsList )
        {
            // Only the first dialog with this code decides the result, because every path below
            // ends with break.
            if( !dialog.getCode().equals( dialogCode ) )
                continue;

            if( dialog.isDemo() )
            {
                // The demo stays valid through its whole end day: one day is added to the end
                // date, and the check only fails once the current time is past that. With an end
                // date of the 10th at midnight, access lasts until the 11th at midnight.
                java.util.Date endDate = dialog.getDemoEndDate();

                Calendar cal = ABSCalendar.getInstance();
                cal.clear();
                cal.setTime( endDate );
                cal.add( Calendar.DAY_OF_YEAR, +1 );

                Calendar currentDate = ABSCalendar.getInstance();
                
                // demo period has expired
                if(cal.before( currentDate ) )
                    break;

            }

            isLicensed = true;
            break;
        }
        return isLicensed;
    }
    
    private List<DTOCode> getPlantsNotLicensedForWorkflowDialog(String dialogCode, List<Long> plantIDs) throws ServerArchipelException
    {
        List<DTOCode> notLicensedPlantIDs = new ArrayList<>();
        if( plantIDs == null || plantIDs.isEmpty() )
            return notLicensedPlantIDs;
        
        // A plant is listed when the dialog is missing for it or its demo has expired. Each listed
        // plant is looked up as a code-and-name DTO.
        for( Long plantID : plantIDs )
            if( !isWorkflowDialogLicensedForPlant( dialogCode, plantID ) )
                notLicensedPlantIDs.add(pdPlant.getPlantCodeAndNameByID(plantID));
        
        return notLicensedPlantIDs;
    }
    
    public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> codeList, List<Long> plantIDList) throws ServerArchipelException
    {
        Map<String, List<DTOCode>> notLicensedDialogs = new HashMap<>();
        if( codeList == null || codeList.isEmpty() )
            return notLicensedDialogs;
        
        if( plantIDList == null || plantIDList.isEmpty() )
            return notLicensedDialogs;
        
        for( String dialogCode : codeList )
        {
            List<DTOCode> notLicensedPlantIDs = getPlantsNotLicensedForWorkflowDialog( dialogCode, plantIDList);
            
            // Only dialogs with at least one unlicensed plant are put in the map, so an empty map
            // means every code is licensed for every plant. It is also returned empty when either
            // input list is null or empty.
            if( notLicensedPlantIDs == null || notLicensedPlantIDs.isEmpty() )
                continue;
            
            notLicensedDialogs.put( dialogCode, notLicensedPlantIDs );
        }
        
        return notLicensedDialogs;
        
    }
    
    public ArrayList dynamicGetAllBundleProducts(SelectionCriteria sc, long invoicingCustomerID, long productID, boolean includePacks, String productSizeCode) throws ServerArchipelException
    {
        ArrayList bundleProductsList = new ArrayList();

        if(invoicingCustomerID < 1)
        {
            List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<>();

            ArrayList productsAndSizeList = pdProduct.dynamicGetBundleProductsCollection(sc, productID, productSizeCode, includePacks);
         
            // The raw product and size rows are returned without being expanded per finishing
            // method when the selection starts at row 0.
            if(sc.getBeginRow() == 0)
                return productsAndSizeList;
            
            long previousProductID = -1;
                    
            for(BundleProduct product : (ArrayList<BundleProduct>)productsAndSizeList)
            {
                // The finishing methods are only reloaded when the product ID changes, which
                // relies on rows of the same product arriving next to each other. A product with
                // no finishing methods adds no bundle products.
                if(previousProductID != product.getID())
                    productFinishingMethodList = pdProductFinishingMethod.getAllProductFinishingMethods(product.getID());
        
                previousProductID = product.getID(); 
                
                for(ProductFinishingMethod productFinishingMethod : productFinishingMethodList)
                {
                    BundleProduct bundleProduct = createNewBundleProduct(product, productFinishingMethod);//gets set first ProductSize from list
                    bundleProductsList.add(bundleProduct);
                }
            }
        }
        else
            bundleProductsList = pdProduct.dynamicGetBundleProductsCollectionForCustomer(sc, invoicingCustomerID, productSizeCode, includePacks);

        return bundleProductsList;
    }
    
    public List<BundleProduct> getAllBundleProducts(long invoicingCustomerID, long productID, boolean includePacks, String productSizeCode) throws ServerArchipelException
    {
        List<BundleProduct> bundleProductsList = new ArrayList<>();

        if(invoicingCustomerID < 1)
        {
            List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<>();

            List<BundleProduct> productsAndSizeList = pdProduct.getBundleProductsCollection(productID, productSizeCode, includePacks);
            
            long previousProductID = -1;
                    
            for(BundleProduct product : productsAndSizeList)
            {
                if(previousProductID != product.getID())
                    productFinishingMethodList = pdProductFinishingMethod.getAllProductFinishingMethods(product.getID());
        
                previousProductID = product.getID(); 
                
                for(ProductFinishingMethod productFinishingMethod : productFinishingMethodList)
                {
                    BundleProduct bundleProduct = createNewBundleProduct(product, productFinishingMethod);//gets set first ProductSize from list
                    bundleProductsList.add(bundleProduct);
                }
            }
        }
        else
            bundleProductsList = pdProduct.getBundleProductsCollectionForCustomer(invoicingCustomerID, productSizeCode, includePacks);

        return bundleProductsList;
    }
    
    private BundleProduct createNewBundleProduct(BundleProduct product, ProductFinishingMethod productFinishingMethod)
    {
        BundleProduct bundleProduct = new BundleProduct(product.getID());
        bundleProduct.setPack(product.isPack());
        bundleProduct.setCode(product.getCode());
        bundleProduct.addDescription(product.getDescription(getSession().getCurrentLanguage()));
        bundleProduct.setShortDescription(product.getShortDescription());

        // Only the first product size is copied over. A product with no sizes throws
        // IndexOutOfBoundsException.
        bundleProduct.addProductSize((ProductSize)product.getAllProductSizes().get(0));
        bundleProduct.addProductFinishingMethod(productFinishingMethod);
        
        return bundleProduct;
    }
    private void processCreateResidentialInscan(PlantProcess plantprocess) throws SQLException, ServerArchipelException
    {
        pdResidentialItemScan.processCreateResidentialInscan(plantprocess);
    }
    private void processFillDeliveryAverage(PlantProcess plantProcess) throws SQLException, ServerArchipelException
    {
        pdDeliveryAverage.processFillDeliveryAverage(plantProcess);
    }
    
    /**
     * Stores the fixed PredefinedReport-entities given in the String[] fixedInfo array (5 entries per report):
     * an existing report with the same dialog and report file name is updated, otherwise a new one is created
     * @param fixedInfo
     * @param systemUserID
     * @param currentTime 
     */
    public void storePredefinedReportFixedInfo( String[] fixedInfo, long systemUserID, Timestamp currentTime ) throws ServerArchipelException
    {
        //Collect all records from PredefinedReport
        List<PredefinedReport> dbPredefinedReports = genericGetAll(null, PredefinedReport.class);
        // The outer loop runs over the cached dialogs, so an entry whose dialog code matches no
        // cached dialog is never stored.
        List<Dialogs> dbDialogs = appServerConfig.getDbCachedDialogs();
        
        for( Dialogs dialog : dbDialogs )
        {
            // Each report takes five consecutive entries: dialog code, report file name, then the
            // NL, EN and GE descriptions. Trailing entries that do not fill a group of five are
            // ignored by the integer division, e.g. a length of 12 gives two reports.
            for(int i=0; i<(fixedInfo.length / 5); i++)
            {
                //all fixed predefined reports with a right dialogcode
                if(dialog.getCode().equalsIgnoreCase(fixedInfo[i*5+0]))
                {
                    PredefinedReport fixedPredefinedReport = new PredefinedReport();
                    // An ID of -1 means that no stored report matched, so the report is created
                    // rather than updated.
                    fixedPredefinedReport.setID(-1L);//set to -1, to indicate further on that we may create
                    
                    fixedPredefinedReport.setRptFileName(fixedInfo[i*5 + 1]);
                    fixedPredefinedReport.setNlDescription(fixedInfo[i*5 + 2]);
                    fixedPredefinedReport.setEnDescription(fixedInfo[i*5 + 3]);
                    fixedPredefinedReport.setGeDescription(fixedInfo[i*5 + 4]);
                    fixedPredefinedReport.setSystemUserID(systemUserID);
                    fixedPredefinedReport.setTimestamp(currentTime);
                    fixedPredefinedReport.setDialogs(new Dialogs(dialog.getID()));

                    //check if fixed item exists in db, if so, then set the id for storeInfo
                    Optional<PredefinedReport> optionalPrefReport = dbPredefinedReports.stream().filter(dbPredifReport -> 
                                                           ( dbPredifReport.getDialogs().getID() == dialog.getID()
                                                             && dbPredifReport.getRptFileName().equalsIgnoreCase(fixedPredefinedReport.getRptFileName()) ) ).findFirst();
                    
                    if(optionalPrefReport.isPresent())
                        fixedPredefinedReport.setID(optionalPrefReport.get().getID());

                    // Any stored ID above zero counts as an existing row, so the report is stored
                    // in place instead of being created again.
                    if(fixedPredefinedReport.getID() > 0)
                        pdPredefinedReport.storeInfo(fixedPredefinedReport);
                    else
                        pdPredefinedReport.createInfo(fixedPredefinedReport);
                }
            }
        }
    }
    
    public void setInactiveDialogs( LicInfo licInfo ) throws ServerArchipelException, SQLException
    {
        ArrayList<Dialogs> dlgs = new ArrayList<>();
        
        for(int i = 0; i < licInfo.getPlants().size(); i++)
        {
            PlantInfo plantInfo = (PlantInfo)licInfo.getPlants().get(i);
            for(int j = 0; j < plantInfo.getModuleList().size(); j++)
            {
                obvatia.bl.Module module = plantInfo.getModule(j);
                dlgs.addAll(module.getDialogList());
            }
        }

        // With no licensed dialogs at all, nothing is marked inactive and the flag options are
        // left as they are.
        if( dlgs.isEmpty() )
             return;
        
        boolean isDeliveryNote = false;
        StringBuilder strCodes = new StringBuilder();
        // Builds a comma-separated list of quoted, distinct dialog codes, e.g. 'A','B'. Duplicates
        // are found by comparing against all earlier entries, which is quadratic in the number of
        // dialogs.
        ABSStringUtils.concatenateStringsToStringBuilder(strCodes, new String[]{ "'" + dlgs.get(0).getCode() + "'"});
        
        for(int i = 1; i < dlgs.size(); i++)
        {
            String dlgCode = dlgs.get(i).getCode();
            
            boolean found = false;
            for(int j = 0; j < i; j++)
            {
                if(dlgCode.equals(dlgs.get(j).getCode()))
                {
                    found = true;
                    break;
                }
            }
            
            if(!found)
            {
                ABSStringUtils.concatenateStringsToStringBuilder(strCodes, new String[]{ ",'" + dlgCode + "'"});
                
                // The DeliveryNote check only looks at codes from index 1 on, so a DeliveryNote
                // code in first position does not set the flag.
                if( !isDeliveryNote )
                    isDeliveryNote = "DeliveryNote".equals(dlgCode);
            }
        }
        
        pdApplicationServer.updateWithInactiveDialogsThatDoNotHaveLicense( isDeliveryNote, strCodes );
        pdApplicationServer.deleteFromFlagOptions();
    }

    /**
     * @param stationNo
     * @return 
     */
    public Workstation getWorkstationForLoginWebMobileUser(String stationNo)
    {
        Workstation ws = null;
        try 
        {
            ws = (Workstation)pdWorkstation.getWorkstation(stationNo, false, true);
            // A null workstation fails here, and like any other lookup failure it is logged and
            // rethrown as InvalidWebServiceWorkstationException.
            pdPlant.loadInfo(ws.getBusinessUnit().getPlant());
        } 
        catch(Exception e) 
        {
            ExceptionHandlerServer.addToLog("Unable to retrieve workstation code: " + stationNo);
            throw new InvalidWebServiceWorkstationException(e);
        }    
        return ws;
    }
    
    public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() 
    {
        try 
        {
            return pdApplicationServer.getDBConsistencyCheck();
        } 
        catch (ServerArchipelException e) 
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return null;
        }
    }
    
    public ArrayList<PlantProcess> getAllServerProcesses(long appServerClusterId) throws ServerArchipelException
    {
        ArrayList<PlantProcess> al = null;
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            // Selects only the active processes of the given cluster. If loading fails, the
            // handler is called and null may be returned.
            sc.addCondition("APPSERVERCLUSTER_ID", 1, Long.valueOf(appServerClusterId), 9);
            sc.addCondition("active", 1, Boolean.valueOf(true), 9);
            al = pdPlantProcess.getCollection(sc);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgFail_to_load"));
        }
        return al;
    }
    
    /**
     * 
     * @param hostName the name of the running application server
     * @param serverPort the port number of the application server
     * @return The APPLICATION SERVER ID of the registered server, or -1 when it could not be retrieved
     */
    public long getApplicationServerID(String hostName, int serverPort)
    {
        ApplicationServer myAppServer = null;
        try
        {
            // The host name is upper-cased before lookup, so registration and lookup ignore case.
            // If no server is returned, the line below throws a NullPointerException and does not
            // return -1.
            myAppServer = pdApplicationServer.getRegisteredServer(hostName.toUpperCase(), serverPort);
        }
        catch(ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return -1L;
        }
       
        return myAppServer.getID();
    }
    
    public File getDirectoryName( boolean forCreateDatabase ) throws ServerArchipelException
    {
         File dir = new File("");
         try
         {
             String dirName = ABSFolders.getInstance().getSQLScriptsFolder();
             
             if( forCreateDatabase )
                 dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
             
             dir = new File(dirName);
           
             // A path that is not a directory is reported through the exception handler. The
             // returned File may still point at it if the handler does not throw.
             if (!dir.isDirectory())
                 throw new ServerArchipelException("Directory " + dirName + " not found.", "");
         }
         catch (Exception ex)
         {
            ExceptionHandlerServer.handle(ex, " ");
         }
         return dir;
    }
        
    public String getFileName(File dir, String templateFileName) throws ServerArchipelException
    {
         String fileName = null;
         String template = templateFileName;
         try
         {
             // The prefix and the .sql extension are both matched case-insensitively.
             FilenameFilter ff = (folder, name) -> name.toLowerCase().startsWith(template.toLowerCase()) && name.toLowerCase().endsWith(".sql");
             
             String[] files = dir.list(ff);
           
             // When several scripts match, the last name of the listing is taken. File.list gives
             // no guaranteed order, so the choice depends on the file system.
             if(files != null && files.length > 0 ) // take the last file of the listing
                fileName = dir + String.valueOf(File.separatorChar) + files[files.length - 1];
             else
                throw new ServerArchipelException("No file starting with " + templateFileName + " found.", "");
         }
         catch (Exception ex)
         {
            ExceptionHandlerServer.handle(ex, " ");
         }
         return fileName;
    }
    
    public void logNoPackdeterminedelivery( Session session, 
                                            String parameters, 
                                            StackTraceElement stackTrace,
                                            UniqueItem uniqueItem)
    {
        String result = null;
        String servername = appServerConfig.getHostName();
        int serverport = appServerConfig.getPortNumber();

        // Placeholders keep the format string valid when there is no session. The session branch
        // also needs a current business unit, or it throws.
        List<Object> iplistSession = new ArrayList<>(Arrays.asList(new Serializable[]{ "", 0, "" }));
        if( session != null )
            iplistSession = new ArrayList<>(Arrays.asList(new Serializable[]{ session.getIPAddress(), session.getPortClient(), session.getCurrentBusinessUnit().getCode() }));

        result = String.format("[ APPCONTEXT= %s : %d ] / %s", servername, serverport, String.format("[ %s : %d ] / [ %s ]", iplistSession.toArray()));
        result += "\n";

        long currWorkstationid = 0L;
        long currSystemuserid = 0L;
        String currSessionuuid = null;

        // Without a session the user context prints as "0 / 0 / null". With a session, a missing
        // workstation or profile prints as -1.
        String sUserSessiondata = "%1$d / %2$d / %3$s";
        String UserSessiondata = String.format(sUserSessiondata, currWorkstationid, currSystemuserid, currSessionuuid);

        if( session != null )
        {
            currWorkstationid = (session.getWorkstation() != null ? session.getWorkstation().getID() : -1L);
            currSystemuserid = (session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : -1L);
            currSessionuuid = session.getSessionUUID();

            UserSessiondata = String.format(sUserSessiondata, currWorkstationid, currSystemuserid, currSessionuuid);
        }

        result += String.format("[ USERCONTEXT= %s ]", UserSessiondata);
        result += "\n";

        long resourceId = (uniqueItem != null ? uniqueItem.getID() : -1);
        String lstIDs = String.format("%d", resourceId);
        result += String.format("[ PARAMLST= %s ]", lstIDs);
        result += "\n"; 
        
        // stackTrace must not be null, because toString is called on it without a check.
        result += String.format("[ STACKTRACE= %s ]", stackTrace.toString());
        
        result += "\n";  
  
        AbsLog absLog = new AbsLog();

        absLog.setLogType(8);
        absLog.setLogSource(parameters);
        absLog.setPriority(2);
        
        if( session != null )
        {
            // The plant is only attached when it has a positive ID.
            if( session.getCurrentBusinessUnit() != null 
                && session.getCurrentBusinessUnit().getPlant() != null
                && session.getCurrentBusinessUnit().getPlant().getID() > 0 )
                absLog.setPlant(session.getCurrentBusinessUnit().getPlant());
        }

        absLog.setMessage(result);

        try
        {
            // A failure to write the log record is logged only and not passed to the caller.
            genericCreate(absLog);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Unable to LOG record into ABSLOG for logNoPackdeterminedelivery()");
        }
    }
}
