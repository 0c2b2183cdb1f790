/*
 * Builds report-server PDF URLs for several delivery and production documents, and supplies print
 * configuration, local print server URLs and label print jobs to local print servers. Most URL
 * methods follow one path: resolve the business unit code to a plant ID and the document number to
 * an ID through HelperService, choose a language, store row parameters through ReportParamCreator
 * to obtain a report run ID, fill a ReportEngineNew, then set the workstation and its report
 * server cluster on the PrintingEngineManager singleton before asking it to export. Every lookup
 * failure is turned into a ServerArchipelException carrying a PrintingStatusCode name, with the
 * original exception kept as its cause.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.LabelPrintersManagerCommon;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDFormPrintConfiguration;
import obvatia.dal.applicationaccess.PDLocalPrintServer;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDescription;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;
import obvatia.util.ABSDateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PrintingApiProcessing implements MethodObject {

    private PDFormPrintConfiguration pdFormPrintConfiguration;
    
    private PDLocalPrintServer pdLocalPrintServer;
    
    private PDPackingNote pdPackingNote;
    
    private PDPlant pdPlant; 
    
    private PDWorkstation pdWorkstation;
    
    private PDSysUserProfile pdSysUserProfile;
    
    private PDPrintQueue pdPrintQueue;
    
    private PDConsignmentNote pdConsignmentNote;
    
    /**
     * Used only to list the modules enabled for a plant, which decides the point-of-sale flag for
     * packing and delivery notes.
     */
    private ServerMgr serverMgr;
    
        
    /**
     * Validation runs in a fixed order and stops at the first failure: a null or empty code and an
     * unknown code both give NOT_FOUND, and a known code with no linked workstations gives
     * NO_CONTENT. The plant found during validation is then copied onto the returned list.
     */
    public DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode) throws ServerArchipelException {
            
        // Only null and zero length are rejected here; a code of blanks passes on to the database
        // lookup.
        if(localPrintServerCode==null || localPrintServerCode.length()==0) throw new RestValidationException(RestApiStatusCode.NOT_FOUND, "Local Print Server code cannot be empty!");

        // A null plant is the only sign that the code is unknown, so this lookup must come before
        // the workstation check for NOT_FOUND to be reported instead of NO_CONTENT.
        String plant = pdLocalPrintServer.getPlantFromLocalPrintServer(localPrintServerCode);       
        if(plant==null) throw new RestValidationException(RestApiStatusCode.NOT_FOUND, "Local Print Server code " + localPrintServerCode + " does not exist in database!");
            
        if(!pdLocalPrintServer.isLocalPrintServerLinkedToWorkstations(localPrintServerCode)) throw new RestValidationException(RestApiStatusCode.NO_CONTENT,"Local Print Server code " + localPrintServerCode + " does not have any workstations linked to it!");
            
        DTOListFormPrintConfiguration list = pdFormPrintConfiguration.getListFormPrintConfiguration(localPrintServerCode);
        list.setPlant(plant);
        
        return list;                
    }
    
    /**
     * Thin delegate keyed by workstation ID, with none of the local print server checks made by
     * the method above.
     */
    public DTOListFormPrintConfiguration getListFormPrintConfigurationForWS(long wsID) throws ServerArchipelException{
        return pdFormPrintConfiguration.getListFormPrintConfigurationForWorkStation(wsID);
    }
    
    /**
     * Produces the PDF URL for a packing note, parked note or delivery note; the report file is
     * chosen by getReportName from the DTO flags. The language, the point-of-sale flag and the
     * reprint and bulk put-up switches become report parameters, and the workstation code in the
     * DTO selects the report server cluster.
     */
    public String getPdfUrlForNoteNr(LPSPackingNoteDTO lpsNoteDTO) throws ServerArchipelException{

        long plantID = -1;
        String buCode = lpsNoteDTO.getBuCode();
        try{
            // Any exception from the lookup, including a code with no match, is reported as
            // INVALIDBUCODE.
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        long pnID = -1;
        // Parsing happens outside the try block, so a note number that is null or not numeric
        // throws NumberFormatException as it is, not INVALIPNNR.
        long noteNr = Long.parseLong(lpsNoteDTO.getNoteNr());
        try{
            pnID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNr);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIPNNR.name(), "Packing note was not found in database: " + noteNr, ex);
        }

        // The customer language stored on the packing note is used only when it exists and has
        // translateDescription set; otherwise the plant language is taken and the report is told
        // not to filter on the customer language. Example: the note's language has
        // translateDescription false, so the plant language is used and
        // PARAM_FILTER_ON_CUST_LANGUAGECODE becomes "false".
        Language language = pdPackingNote.getLanguageFromPackingNoteID(pnID);
        boolean filterOnCustLanguage = true;
        if (language == null || !language.isTranslateDescription()){
            language = pdPlant.getLanguageFromPlantID(plantID);
            filterOnCustLanguage = false;
        }
        // Only reached with null when the plant has no language either.
        if (language == null){
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        // True when any module enabled for the plant has the POINTOFSALE code; it reaches the
        // report as "Y" or "N" in the parameter row's first string value.
        boolean usePointOfSale = serverMgr.getModulesPerPlant(plantID).stream().anyMatch(p -> ABSModules.POINTOFSALE.name().equals(p.getCode()));
        
        List<ReportParam> parameters = new ArrayList<>();
        // The row stores the note number, not the packing note ID resolved above, together with
        // the chosen language code.
        ReportParam rp = new ReportParam(noteNr, 1, language.getCode());
        rp.setStringValue1(usePointOfSale ? "Y" : "N");
        parameters.add(rp);

        // The returned run ID is what the report receives as PARAM_REPORT_RUN_ID, which ties the
        // report to the rows just stored.
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew(getReportName(lpsNoteDTO));
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?REPRINT}", String.valueOf(lpsNoteDTO.isReprint()));
        ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnCustLanguage));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

        // The bulk put-up parameter is sent only for parked notes or printed packing notes; a
        // plain delivery note does not get it at all. Its value is true for a printed packing
        // note, or for a parked note with suppressBulkPutUp set. Example: parked, suppress false
        // and not a packing note gives "false".
        if(lpsNoteDTO.isParked() || lpsNoteDTO.isPrintPackingNote()){
            ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", String.valueOf((lpsNoteDTO.isParked() && lpsNoteDTO.isSuppressBulkPutUp()) || lpsNoteDTO.isPrintPackingNote()));
        }
        // Without a printer name in the DTO the engine keeps whatever printer it already has.
        if(lpsNoteDTO.getPrinterName()!=null){
            ren.setPrinterName(lpsNoteDTO.getPrinterName());
        }

        // A new Workstation carrying only the code is enough here, since only its code and cluster
        // are handed to the printing engine.
        Workstation workstation = new Workstation();
        String wsCode = lpsNoteDTO.getWsCode();
        workstation.setCode(wsCode);

        try{
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(wsCode));
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + wsCode, ex);
        }

        // Both values go onto the shared PrintingEngineManager instance and must be set before
        // setReportURL, because the export reads the workstation and cluster from it.
        PrintingEngineManager.getInstance().setWorkstationCode(workstation);
        PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());

        try {
            // The URL is read afterwards from the engine through getReportURL; the return value of
            // setReportURL is not used on this path.
            PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF,ren);
        }
        catch (Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage(), ex);
        }
        return ren.getReportURL();
    }
    /**
     * A parked note wins over the packing-note flag: a DTO marked both parked and printPackingNote
     * gets ParkedNote.rpt. With neither flag set the delivery note report is used.
     */
    private static String getReportName(LPSPackingNoteDTO packingNoteDTO){
        if(packingNoteDTO.isParked()){
            return "ParkedNote.rpt";
        }
        return packingNoteDTO.isPrintPackingNote() ? "Packingnote.rpt" : "DeliveryNote.rpt";
    }
    
    
    /**
     * Unlike the other URL methods, the workstation comes from the current session and the caller
     * chooses the engine operation; the URL returned by setReportURL is passed straight back. The
     * outer catch also wraps the FAILEDCLUSTER exception thrown inside, so callers always see
     * FAILEDREPORTSRV with the inner message as the reason.
     */
    public String setReportURLForCDN(int operation, long languageID, long cdnID) throws ServerArchipelException {
        try {
            ReportEngineNew ren = createReportEngineForCDN(languageID, cdnID);            
            Session session = ServerSessionMgr.getCurrentSession();
            // The workstation is loaded by the session's ID, and its code is then set from the
            // session before the cluster lookup uses it.
            Workstation workstation = new Workstation(session.getWorkstationID());
            pdWorkstation.loadInfo(workstation);            
            workstation.setCode(session.getWorkstationCode());
            try {
                workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(session.getWorkstationCode()));
            }
            catch(Exception ex){
                 throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + session.getWorkstationCode(), ex);
            }
            PrintingEngineManager.getInstance().setWorkstationCode(workstation);
            PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());

            return PrintingEngineManager.getInstance().setReportURL(operation, ren);
        }
        catch(Exception e){
          throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the ClientDeliveryNote report engine with one stored parameter row per relevant
     * workstation, then sets language, workstation ID and the fixed filler parameters. It reads
     * the current session for the fallback workstation code and PARAM_WORKSTATION_ID, so callers
     * that pass their own workstation code still depend on a session being present.
     */
    private ReportEngineNew createReportEngineForCDN(long languageID, Long cdnID) throws ServerArchipelException  {
        Session session = ServerSessionMgr.getCurrentSession();
        PWBMgr pwbMgr = Main.getBean(PWBMgr.class);
        
        ReportEngineNew ren = new ReportEngineNew("ClientDeliveryNote.rpt");
        
        // The language is loaded by ID, so both callers pass a language ID rather than a code.
        Language language = pwbMgr.genericLoad(languageID, Language.class);
       
        ReportParam rp = null;
        List <ReportParam> parameters = new ArrayList<>();
        
        boolean hasResidentDelNote = hasModule(ABSModules.RESIDENTDELNOTE);

        // With RESIDENTDELNOTE enabled, each outscan workstation of the note gets its own row
        // carrying the note ID and the workstation code. Example: two outscan workstations give
        // two rows with the same note ID and different string values. With no outscan workstations
        // a single row carries the session's workstation code.
        if(hasResidentDelNote){
            ArrayList<String> workstations = pwbMgr.getOutscanWorkstationsCodes(cdnID);
            if((workstations != null) && (!workstations.isEmpty())){
                for(int i=0; i<workstations.size(); i++){    
                    rp = new ReportParam(cdnID);
                    rp.setStringValue(String.valueOf(workstations.get(i)));
                    parameters.add(rp);
                }
            }
            else{
                rp = new ReportParam(cdnID);
                rp.setStringValue(session.getWorkstationCode());
                parameters.add(rp);
            }
        }
        else{
            rp = new ReportParam(cdnID);
            parameters.add(rp);
        }
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(session.getWorkstationID()));

        fillDummyParameters(ren);
        return ren;
    }

    /**
     * Gives the report's other prompts fixed values: customer -1, department, client and batch
     * ranges from 0 to 999999, note numbers from 0 to 999999999999, year and week 0, and both
     * delivery date bounds set to the ABS maximum date.
     */
    private void fillDummyParameters(ReportEngineNew ren){
        ren.setParameter("{?PARAM_CUSTOMER_ID}", String.valueOf(-1));
        ren.setParameter("{?PARAM_FROM_DEPARTMENT}", String.valueOf(0));
        ren.setParameter("{?PARAM_TO_DEPARTMENT}", String.valueOf(999999));
        ren.setParameter("{?PARAM_FROM_CLIENT}", String.valueOf(0));
        ren.setParameter("{?PARAM_TO_CLIENT}", String.valueOf(999999));
        ren.setParameter("{?PARAM_YEAR}", String.valueOf(0));
        ren.setParameter("{?PARAM_WEEK}", String.valueOf(0));
        ren.setParameter("{?PARAM_FROM_BATCHNR}", String.valueOf(0));
        ren.setParameter("{?PARAM_TO_BATCHNR}", String.valueOf(999999));
        ren.setParameter("{?PARAM_FROM_NOTENR}", String.valueOf(0));
        ren.setParameter("{?PARAM_TO_NOTENR}", String.valueOf(999999999999L));
        ren.setParameter("{?PARAM_FROM_DELIVERYDATE}", String.valueOf(ABSDateUtils.getABSMaxDate()));
        ren.setParameter("{?PARAM_TO_DELIVERYDATE}", String.valueOf(ABSDateUtils.getABSMaxDate()));
    }

    
    public String getLPSPrintUrl(long workstationID) throws ServerArchipelException{
        
        LocalPrintServer lps = pdLocalPrintServer.getLocalPrintServerForWorkstation(workstationID);
        
        // This failure carries no PrintingStatusCode, unlike the errors thrown by the URL methods.
        if(lps == null)
           throw new ServerArchipelException("Failed to get the Local Print Server URL for workstation.");
        
        String url = lps.getProtocol() +"://"+ lps.getHostname() +":"+ lps.getWebsrvPort() + "/printURL";
            
        return url;
       
    }

    /**
     * PDF URL for a client delivery note looked up by its number; the plant of the business unit
     * supplies the language, and the workstation code passed in selects the report server cluster.
     */
    public String getCDNprintURL(long cdnNr, String buCode, String wsCode) throws ServerArchipelException{
        long plantID = -1;
        
        try {
            plantID  = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        long cdnID = -1;

        try{
            cdnID = HelperService.getIDByCode("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTENUMBER", "CLIENTDELIVERYNOTE_ID", cdnNr);
        }

        catch(Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALICDNNR.name(), "ClientDeliveryNote was not found in database: " + cdnNr, ex);
        }
        // Only the plant language is considered here; there is no customer-language step as there
        // is for packing notes.
        Language language = pdPlant.getLanguageFromPlantID(plantID);

        if (language == null){
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        ArrayList<ReportParam> parameters = new ArrayList<>();
        ReportParam rp = new ReportParam(cdnID);
        parameters.add(rp);
        
        // The language ID, not the code, is passed because createReportEngineForCDN loads the
        // Language itself.
        ReportEngineNew ren = createReportEngineForCDN(language.getID(), cdnID);

        Workstation workstation = new Workstation();
        workstation.setCode(wsCode);

        try {
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(wsCode));
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + wsCode, ex);
        }

        PrintingEngineManager.getInstance().setWorkstationCode(workstation);
        PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());

        try {
            // The operation is fixed to PDF export here, unlike setReportURLForCDN where the
            // caller chooses it.
            PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF,ren);
        }
        catch (Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage(), ex);
        }
        return ren.getReportURL();
    }
    
    /**
     * PDF URL for a work order looked up by its number, using the plant language and the plant's
     * code-and-name description as report parameters.
     */
    public String getPdfUrlForWorkOrderNr(long woNr, String buCode, String wsCode) throws ServerArchipelException{
        long plantID = -1;
        
        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        long woId = -1;

        try{
            woId = HelperService.getIDByCode("WORKORDER", "WORKORDERNUMBER", "WORKORDER_ID", woNr);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIWONR.name(), "Workorder was not found in database: " + woNr, ex);
        }

        Language language = pdPlant.getLanguageFromPlantID(plantID);
        if (language == null){
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        List<ReportParam> parameters = new ArrayList<>();
        // The stored row holds the work order ID resolved above, not the number passed in.
        ReportParam rp = new ReportParam(woId);
        parameters.add(rp);

        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("WorkOrder.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        // The split-work-order switch is always sent as "false" from this path.
        ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(false));
        ren.setParameter("{?PARAM_PLANT}", pdPlant.getPlantCodeAndNameByID(plantID).getDescription());

        Workstation workstation = new Workstation();
        workstation.setCode(wsCode);
        try {
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(wsCode));
        }
        catch(Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + wsCode, ex);
        }
        PrintingEngineManager.getInstance().setWorkstationCode(workstation);
        PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
        try{
            PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF,ren);
        }
        catch (Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage(), ex);
        }
        return ren.getReportURL();
    }
    
    /**
     * PDF URL for a material shipment list, which is passed to the report by its ID directly
     * instead of through stored parameter rows and a run ID. The business unit only serves to find
     * the plant language used as a fallback.
     */
    public String getPdfUrlForMatShipmentList(long matShipmentListID, String buCode, String sysUser, String wsCode, String printerName) throws ServerArchipelException{
        long plantID = -1;        
        try{
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        // The system user's profile language is preferred when it exists and has
        // translateDescription set; otherwise the plant language is used.
        Language language = pdSysUserProfile.getLanguageFromSystemUser(sysUser);        
        if(language == null || !language.isTranslateDescription()){
            language = pdPlant.getLanguageFromPlantID(plantID);
        }

        if(language == null){
            throw new ServerArchipelException("NOLANGUAGE", "Failed to get the language !");
        }

        // One copy is always requested, and the printer is only overridden when a name is given.
        int noCopies = 1;
        ReportEngineNew ren = new ReportEngineNew("MatShipmentList.rpt");
        ren.setParameter("{?PARAM_SHIPMENTLISTMAT_ID}", String.valueOf(matShipmentListID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        ren.setParameter("{?PARAM_LANGUAGE_ID}",String.valueOf(language.getID()));
        if(printerName!=null){
            ren.setPrinterName(printerName);
        }           
        ren.setNoOfCopies(noCopies);   
        // Logging details for user, workstation and business unit are set on the shared engine
        // manager before the export, so they apply to this request.
        PrintingEngineManager.DbLoggingInfo dbLoggingInfo = new PrintingEngineManager.DbLoggingInfo(sysUser, wsCode, buCode);
        PrintingEngineManager.getInstance().setDbLoggingInfo(dbLoggingInfo);
        
        Workstation workstation = new Workstation();
        workstation.setCode(wsCode);

        try {
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(wsCode));
        }
        catch(Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + wsCode, ex);
        }
        PrintingEngineManager.getInstance().setWorkstationCode(workstation);
        PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
        try {
            PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF,ren);
        }
        catch (Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage(), ex);
        }
        return ren.getReportURL();       
    }
    
    /**
     * Builds the label print job for one print queue entry: the line to print, the printer's print
     * directory with a trailing separator, and the label file name.
     */
    public DTOCodeDescription getlabelPrintJob(long printQueueID) throws ServerArchipelException {
        PrintQueue printQueue = new PrintQueue(printQueueID);
        // The three loads fill the same PrintQueue object step by step; the label printer, label
        // type and station number read below come from these loads.
        pdPrintQueue.load(printQueue);
        pdPrintQueue.loadDetails(printQueue);
        pdPrintQueue.loadInfo(printQueue);
        String stringToPrint = Main.getBean(ApplicationAccessService.class).getLineToPrintLabel(printQueue).toString();
        
        String labelPrinterPath = printQueue.getLabelPrinter().getPrintDirectory()+File.separator;
        String filename = LabelPrintersManagerCommon.getLabelsFileNameLPS(1, printQueue.getLabelType(), printQueue.getStationNumber());
        // The ID is -1, and the three strings are the line to print, the directory and the file
        // name, in that order.
        return new DTOCodeDescription(-1, stringToPrint, labelPrinterPath, filename);
    }

    /**
     * PDF URL for one container sticker of a packing note, looked up by note number with the plant
     * language.
     */
    public String getPDFURLForContainerSticker(long noteNumber, int sequenceNumber, String businessUnitCode, String workstationCode, int numberOfContainersOnNote) throws ServerArchipelException{

        long plantID = -1;

        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", businessUnitCode);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + businessUnitCode, ex);
        }

        long packingNoteID = -1;

        try{
            packingNoteID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNumber);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIPNNR.name(), "Packing note was not found in database: " + noteNumber, ex);
        }

        Language language = pdPlant.getLanguageFromPlantID(plantID);
        if (language == null){
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        List<ReportParam> parameters = new ArrayList<>();
        // The row holds the packing note ID, with the sticker's sequence number as copy number,
        // the container count in the eighth number value and 1 in the ninth. Example: sticker 2 of
        // 5 stores copy number 2 and number8 value 5.
        ReportParam reportParam = new ReportParam(packingNoteID);
        reportParam.setCopyNumber(sequenceNumber);
        reportParam.setNumber8Value(numberOfContainersOnNote);
        reportParam.setNumber9Value(1);
        parameters.add(reportParam);
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("ContainerSticker.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

        DTOCode plant = pdPlant.getPlantCodeAndNameByID(plantID);
        // The plant parameter is sent only when the plant lookup returns a result.
        if(plant != null){
            ren.setParameter("{?PARAM_PLANT}", plant.getDescription());
        }

        Workstation workstation = new Workstation();
        workstation.setCode(workstationCode);

        try {
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstationCode));
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + workstationCode, ex);
        }

        PrintingEngineManager.getInstance().setWorkstationCode(workstation);
        PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());

        try {
            PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF,ren);
        }
        catch (Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage(), ex);
        }
        return ren.getReportURL();
    }
    
    /**
     * PDF URL for a consignment note looked up by its number. The language comes from the note
     * itself rather than from a plant, and the report's selection prompts are given fixed open
     * ranges.
     */
    public String getPDFURLForConsignmentNote(long consignmentNoteNumber, String businessUnitCode, String workstationCode) throws ServerArchipelException{
        
        long consignmentNoteID = -1;
        try{
            consignmentNoteID = HelperService.getIDByCode("CONSIGNMENTNOTE", "CONSIGNMENTNOTENUMBER", "CONSIGNMENTNOTE_ID", consignmentNoteNumber);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIDCNNR.name(), "Consignment note was not found in database: " + consignmentNoteNumber, ex);
        }
        // The language is looked up by the consignment note number, not by the ID resolved above.
        String languageCode = pdConsignmentNote.getLanguageCodeForConsignmentNote(consignmentNoteNumber);
        if (languageCode == null){
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }
        
        List<ReportParam> parameters = new ArrayList<>();
        ReportParam reportParam = new ReportParam(consignmentNoteID, 1, languageCode );
        parameters.add(reportParam);
        
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("ConsignmentNote.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        // String.valueOf(Boolean.TRUE) yields "true"; the business unit and delivery point bounds
        // run from a single blank to twelve Z characters, and the department bounds from 0 to
        // 999999.
        ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(Boolean.TRUE));
        ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
        ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
        ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
        ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
        ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(" "));
        ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf("ZZZZZZZZZZZZ"));
        ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(""));
        
        Workstation workstation = new Workstation();
        workstation.setCode(workstationCode);

        try {
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstationCode));
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + workstationCode, ex);
        }

        PrintingEngineManager.getInstance().setWorkstationCode(workstation);
        PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
        try {
            PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF,ren);
        }
        catch (Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage(), ex);
        }
        return ren.getReportURL(); 
    }

    /**
     * PDF URL for an ECA packing note, with the same language choice as getPdfUrlForNoteNr but one
     * fixed report and no point-of-sale or bulk put-up parameters.
     */
    public String getPdfUrlForECANoteNr(LPSECAPackingNoteDTO lpsECANoteDTO) throws ServerArchipelException{

        long plantID = -1;
        String buCode = lpsECANoteDTO.getBuCode();
        try{
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        long pnID = -1;
        long noteNr = Long.parseLong(lpsECANoteDTO.getNoteNr());
        try{
            pnID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNr);
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.INVALIPNNR.name(), "Packing note was not found in database: " + noteNr, ex);
        }

        // The customer language on the packing note is used only when present with
        // translateDescription set; otherwise the plant language is taken.
        Language language = pdPackingNote.getLanguageFromPackingNoteID(pnID);
        boolean filterOnCustLanguage = true;
        if (language == null || !language.isTranslateDescription()){
            language = pdPlant.getLanguageFromPlantID(plantID);
            filterOnCustLanguage = false;
        }
        if (language == null){
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        List<ReportParam> parameters = new ArrayList<>();
        // Unlike getPdfUrlForNoteNr, the row stores the packing note ID, with the language code in
        // its string value.
        ReportParam rp = new ReportParam(pnID);
        rp.setStringValue(language.getCode());
        parameters.add(rp);

        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("ECAPackingNote.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        // The packing note ID is sent twice: through the stored row behind the run ID and directly
        // as its own parameter.
        ren.setParameter("{?PARAM_PACKINGNOTE_ID}", String.valueOf(pnID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

        Workstation workstation = new Workstation();
        String wsCode = lpsECANoteDTO.getWsCode();
        workstation.setCode(wsCode);

        try{
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(wsCode));
        }
        catch(Exception ex){
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + wsCode, ex);
        }

        PrintingEngineManager.getInstance().setWorkstationCode(workstation);
        PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());

        try {
            PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF,ren);
        }
        catch (Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage(), ex);
        }
        return ren.getReportURL();
    }

}
