package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ProcessAutomaticRenewalFOCA;
import obvatia.bl.delivery.ProcessChippingRate;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {
    private PDPlantProcess pdPlantProcess;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private PDLabelPrinter pdLabelPrinter;
    private PDCustomer pdCustomer;
    private PDClient pdClient;
    private PDCustomerActivities pdCustomerActivities;
    private PDBusinessUnit pdBusinessUnit;
    private PDWorkstation pdWorkstation;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDLabelLayout pdLabelLayout;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Only the listed process types, finished with status 6 or 3, are logged and returned.
     */
    private boolean hasToLogAndReturn(PlantProcess plantProcess, int process){
        return isProcessForToLogAndReturn(process) && hasStatusForToLogAndReturn(plantProcess);
    }

    // process types whose finished runs are logged and returned
    private boolean isProcessForToLogAndReturn(int process){
        return process == 127 ||
                process == 128 ||
                process == 86 ||
                process == 163 ||
                process == 162 ||
                process == 130 ||
                process == 113 ||
                process == 78 ||
                process == 19 ||
                process == 20 ;
    }

    private boolean hasStatusForToLogAndReturn(PlantProcess plantProcess){
        return plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3;
    }

    /**
     * Builds the log job for a plant process and attaches it to the process, even when it is null.
     * A negative log destination turns logging off; destination 2 also writes to file.
     */
    private AbsLogProcessJob createAbsLogProcessJob(PlantProcess plantProcess, String reference, String comment, int col) throws ServerArchipelException {

        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
        AbsLogProcessJob absLogProcessJob = null;
        // some columns never get a log job of their own
        if (settingLogDestination > -1 &&
                col != 90  && col != 83  && col != 92  && col != 93 && col != 104 && col != 91 &&
                col != 120 && col != 126) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
            contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
            contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if(absLogProcessJob != null){
                absLogProcessJob.setWriteAlsoInFile(settingLogDestination == 2);
            }else{
                ExceptionHandlerServer.addToLogOnly("absLogProcessJob is null - could not be created, please check!!!");
            }
        }
        // a reference still needs a log job to be written to, without a workstation
        if(absLogProcessJob == null && settingLogDestination > -1 && reference != null){
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
            contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
            contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
            contextAbsLogprocess.setWorkstationID(-1L);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            absLogProcessJob.setWriteAlsoInFile(false);
        }
        if (absLogProcessJob != null && reference != null) {
            writeReferenceAndCommentToDB(absLogProcessJob, reference, comment);
        }
        plantProcess.setAbsLogProcessJob(absLogProcessJob);
        return absLogProcessJob;
    }

    /**
     * Only when the session has no workstation, or one with ID 0, does the plant's first
     * workstation code fill it in, so background runs have a workstation to work with.
     */
    private void loadFirstWorkstationCode(long plantID) throws ServerArchipelException{
        if(getSession().getWorkstation() == null || getSession().getWorkstation().getID() == 0){
            String workstationCode = pdWorkstation.getFirstWorkstationCode(plantID);
            Workstation  dummyWorkstationDW = (Workstation)pdWorkstation.getWorkstation(workstationCode);
            getSession().setWorkstation(dummyWorkstationDW);
        }
    }

    /**
     * The session business unit becomes the plant's first one, with its plant set from the
     * process, so later calls that read the session see this plant.
     */
    private void loadPlantAndBuInfoIntoCurrentSession(PlantProcess plantProcess) throws ServerArchipelException {
        pdPlantProcess.load(plantProcess);
        BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
        pdBusinessUnit.loadInfo(bu);
        getSession().setBusinessUnit(bu);
        getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
    }
    /**
     * Returns false and sets the process to status 3 when the process does not match the
     * configured gateway: processes 98 and 99 with gateway 1, or process 145 with gateway 0.
     */
    public boolean checkCreditCardSettings(PlantProcess plantprocess) throws ServerArchipelException {
        int creditCardGateway = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CREDITCARDGATEWAY");
        long processId = plantprocess.getProcess().getID();
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res",getSession().getLocale());

        if (((processId == 99L ||
                processId == 98L)&& creditCardGateway == 1) ||
                (processId == 145L && creditCardGateway == 0)) {
            ScheduledProcessLogFile logProcessing = null;
            long absLogProcessJobID = -1;
            int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
            // The log job ID is only passed on for database destinations other than 1; otherwise
            // -1 is used.
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                AbsLogProcessJob absLogProcessJob =
                        plantprocess.getAbsLogProcessJob();
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }
            }
            logProcessing = new ScheduledProcessLogFile(plantprocess
                    .getProcess().getLogFileName(), ABSStringUtils
                    .getTimestampToString(plantprocess.getLastRun()), null, 0,
                    absLogProcessJobID, settingLogDestination);
            logProcessing.addMessageLinePlusNewLine(res.getString("msgInvalidCreditCardSetting"), 3);
            plantprocess.setStatus(3);
            return false;
        }
        return true;
    }
    private void processAutomaticRenewalFOCA(PlantProcess plantprocess) throws ServerArchipelException {
        boolean hasModule =  systemSettingsAndModulesMgr.hasModule(ABSModules.WISBASIS) ||
                systemSettingsAndModulesMgr.hasModule(ABSModules.BKLBASIS);
        boolean freeOfChargeInCplPerDate = systemSettingsAndModulesMgr.getBooleanSettingValue(plantprocess.getPlant(), "FREEOFCHARGEINCPLPERDATE");
        int freeOfChargeCpl = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "FREEOFCHARGECPL");
        int overuseContractRenewal = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(),"OVERUSECONTRACTRENEWAL");
        // The renewal runs only with WISBASIS or BKLBASIS, free-of-charge per date on,
        // FREEOFCHARGECPL set to 2 and a nonzero OVERUSECONTRACTRENEWAL, which is also passed on
        // to the renewal.
        boolean isProcessAvailable = hasModule && freeOfChargeInCplPerDate && freeOfChargeCpl == 2 && (overuseContractRenewal != 0);
        if(!isProcessAvailable){
            return;
        }
        ProcessAutomaticRenewalFOCA process = Main.getBean(ProcessAutomaticRenewalFOCA.class);
        process.renewContract(plantprocess, overuseContractRenewal);
    }
    /**
     * Runs the forecast once for each business unit of the plant and leaves the last one in the
     * session; a plant with no units does nothing. The same parameter object is reused, with only
     * its business unit changed each time.
     */
    public void generateTurnoverForecast(Plant plant, int year, int fromWeekNo, int toWeekNo, boolean skip) throws ServerArchipelException {
        InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast = Main.getBean(InvoiceGeneratorTurnoverForecast.class);
        InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO = new InvoiceParametersForTurnoverDTO();
        invoiceParamForTurnoverDTO.setYear(year);
        invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
        invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
        invoiceParamForTurnoverDTO.setSkip(skip);
        invoiceParamForTurnoverDTO.setBusinessUnit(getSession().getCurrentBusinessUnit());
        invoiceParamForTurnoverDTO.setForecastDate(Date.valueOf(LocalDate.now()));
        invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plantID", 1, Long.valueOf(plant.getID()), 9);
        ArrayList businessUnits = pdBusinessUnit.getCollection(sc);
        if(businessUnits == null || businessUnits.isEmpty()) return;
        Iterator it = businessUnits.iterator();
        while (it.hasNext()) {
            BusinessUnit bu = (BusinessUnit) it.next();
            bu.setPlant(plant);
            getSession().setBusinessUnit(bu);
            invoiceParamForTurnoverDTO.setBusinessUnit(bu);
            new ProxyCallbackProgressListener(null);
            // The arguments -1 to 999999999999 cover the full customer number range for this unit.
            ArrayList customers = pdCustomer.getCustomersToInvoice(-1, 0, 999999999999L, false, false, null, bu, false);
            invoiceGeneratorTurnoverForecast.doGenerate(customers, invoiceParamForTurnoverDTO);
        }
    }

    /**
     * Formula 2 is the deviating chipping-rate formula and formula 1 the standard one.
     */
    private void procesCalculateChippingRateDeviatingFormula(PlantProcess plantprocess) throws ServerArchipelException {
        ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
        processChippingRate.calculateChippingPercentage(plantprocess, 2);
    }

    private void procesCalculateChippingRateStandardFormula(PlantProcess plantprocess) throws ServerArchipelException {
        ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
        processChippingRate.calculateChippingPercentage(plantprocess, 1);
    }
    private int processLossForPoolItems(long plantProcessId) throws SQLException {
        return pdInvoiceHeader.processLossForPoolItems(plantProcessId);
    }

    private int processWmuWebSales(boolean isImportProcess, long plantProcessId) throws SQLException {
        return pdInvoiceHeader.processWmuWebSales(isImportProcess,plantProcessId);
    }

    private int genericPurge(long plantId, long plantProcessId) throws ServerArchipelException {
        return pdInvoiceHeader.genericPurge(plantId, plantProcessId);
    }

    public void updateCDNResidentialPrinterQueueRecord(long uiID, long clientDeliveryNoteID) throws ServerArchipelException {
        pdPrintQueueResidentialItem.updateClientDeliveryNote(uiID, clientDeliveryNoteID);
    }

    /**
     * The overloads fill in defaults and all end in the full version: station number from the
     * session, no patching charge, not from the web app.
     */
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, boolean isReprint, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice,userSaysToChargePatching, getSession().getWorkstationCode());
    }
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, boolean isReprint, boolean userSaysToInvoice) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, getSession().getWorkstationCode());
    }
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, boolean isReprint, boolean userSaysToInvoice, String stationNumber) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice,false, stationNumber);
    }
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, boolean isReprint, boolean userSaysToInvoice, boolean userSaysToChargePatching, String stationNumber) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice,userSaysToChargePatching, stationNumber, false);
    }
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, boolean isReprint, boolean userSaysToInvoice, boolean userSaysToChargePatching, String stationNumber, boolean fromWebApp) throws ServerArchipelException {
        // The setting is read before the null check on po, so a failed lookup is logged even when
        // no record is created; on any failure the policy falls back to 1, charging every label
        // except free ones.
        int chargeResidentialLabels;
        try{
            chargeResidentialLabels = systemSettingsAndModulesMgr.getIntSettingValue("CHARGERESIDENTIALLABELS");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            chargeResidentialLabels = 1;
        }
        if(po == null) return null;

        UniqueResidentialItem uri = (UniqueResidentialItem)po;
        
        Client client = pdClient.getClientByID(uri.getClient().getID());
        pdClient.loadDetails(client);
        pdCustomer.loadInfo(client.getCustomer());
        // The client is locked and refreshed before its billing info is read, so the free-label
        // count decremented below comes from current data.
        pdClient.lockAndGetUpdateInfo(client);

        CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
        pdCustomerResidentialSettings.load(crs);
        client.getCustomer().setCustomerResidentialSettings(crs);
        
        Product product = null;
        if(uri instanceof UniqueResidentialItemProduct) {
            product = ((UniqueResidentialItemProduct)uri).getProduct();            
        }
        
        BusinessUnit businessUnitForPrintCalculated;
        businessUnitForPrintCalculated = Main.getBean(PWBMgr.class).calculateBusinessUnitForPrintingLabels(client.getCustomer(), product);

        BusinessUnit invoicedBU = null;
        long invoicedBU_ID = -1;
        
        // A value of -1 or less means no invoiced business unit is recorded, so the session's
        // current one is invoiced instead.
        invoicedBU_ID = pdCustomerActivities.getInvoicedBUForPrintQueueResidentialLabels(client.getCustomer().getID(), getSession().getCurrentBusinessUnit().getID());
        if(invoicedBU_ID > -1){
            invoicedBU = new BusinessUnit(invoicedBU_ID);
        } else {
            invoicedBU =getSession().getCurrentBusinessUnit();
        }

        boolean chargeLabel = true;
        boolean decrFreeOfCharge = false;
        boolean existsFreeOfChargeLabels = false;
        boolean hasModuleFakt = systemSettingsAndModulesMgr.hasModule(ABSModules.FAKT);
        if(hasModuleFakt) {
            if (client != null && client.getBillingInfo() != null) {
                existsFreeOfChargeLabels = client.getBillingInfo().getLabelsFreeOfCharge() > 0;
            }
            // Charging only applies with the FAKT module; without it chargeLabel stays true but
            // setChargeable still stores false, and free-of-charge counters are never touched.
            // Unknown setting values leave chargeLabel true and consume no free label.
            switch (chargeResidentialLabels) {
                case 0: // no charging of residential labels
                    decrFreeOfCharge = false;
                    chargeLabel = false;
                    break;
                case 1: // All are charged except free ones
                    decrFreeOfCharge = existsFreeOfChargeLabels;
                    chargeLabel = !existsFreeOfChargeLabels;
                    break;
                case 2: // only reprint (not the new labels) are charged
                    decrFreeOfCharge = false;
                    chargeLabel = isReprint;
                    break;
                case 3:
                    // For a reprint no free label is consumed but the reprint is always charged; a
                    // new label uses a free one if any remain, otherwise it is charged only when
                    // the user asks for it.
                    decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
                    chargeLabel = isReprint || (!existsFreeOfChargeLabels && userSaysToInvoice);
                    break;
                case 4:
                    // Reprints are neither charged nor take a free label; new labels take a free
                    // one when available and are charged otherwise.
                    decrFreeOfCharge = !isReprint &&  existsFreeOfChargeLabels;
                    chargeLabel = !isReprint && !existsFreeOfChargeLabels;
                    break;
                case 5:
                    // Reprints are free; new labels take a free one when available, otherwise they
                    // are charged only if the user asks for it.
                    decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
                    chargeLabel = !isReprint && !existsFreeOfChargeLabels && userSaysToInvoice;
                    break;
                default:
                    break;
            }
            // The free-label count is lowered by one and stored right away, before the queue
            // record exists, so a later failure still leaves the count lowered. With a count of 3,
            // one print leaves 2; the count never drops below 0 because this branch needs a count
            // above 0.
            if (decrFreeOfCharge) {
                client.getBillingInfo().setLabelsFreeOfCharge(client.getBillingInfo().getLabelsFreeOfCharge() - 1);
                pdClient.store(client);
            }
        }
        // labels requested from the web app are never charged
        if(fromWebApp) {
            chargeLabel = false;
        }

        PrintQueueResidentialItem printQueue = new PrintQueueResidentialItem();

        LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
        pdLabelPrinter.load(labelPrinter);
        printQueue.setLabelPrinter(labelPrinter);
        printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        LabelLayout labelLayout = new LabelLayout(labelLayoutID);
        pdLabelLayout.loadInfo(labelLayout);
        printQueue.setLabelLayout(labelLayout);
        printQueue.setProcessed(false);
        printQueue.setUniqueResidentialItem(uri);
        printQueue.setClient(client);
        printQueue.setStationNumber(stationNumber);
        printQueue.setQuantity(quantity);
        printQueue.setBusinessUnit(businessUnitForPrintCalculated);
        printQueue.setInvoicedBusinessUnit(invoicedBU);
        printQueue.setInvoiceLine(null);
        printQueue.setPrice(null);
        printQueue.setAmount(0.0d);
        printQueue.setClientDeliveryNoteID(clientDeliveryNoteID);
        printQueue.setChargeable(hasModuleFakt && chargeLabel);
        printQueue.setPreprinted(uri instanceof UniqueResidentialItemProduct);
        printQueue.setPatching(userSaysToChargePatching ? 1:0);
        // The record must be stored first so its ID is set before the label is printed or its
        // print line is built.
        printQueue.setID(pdPrintQueueResidentialItem.create(printQueue));

        // Printers whose GeneratePrintFile is 1 or 2 get the label text attached to the queue item
        // for the caller to send; any other value prints on the server straight away.
        if (labelPrinter.getGeneratePrintFile() != 1
                && labelPrinter.getGeneratePrintFile() != 2
        ) {
            Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, false);
        } else {
            StringBuilder sb = this.getLineToPrintLabel(printQueue);
            printQueue.setStringBuilderToPrint(sb);
        }

        return printQueue;
    }


}
