package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactResolution;
import obvatia.dal.applicationaccess.PDDialogUseLog;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDLicenseInfoEvent;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPredefinedReport;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDTeleservicesExport;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceJob;
import obvatia.dal.billing.PDInvoiceJobBusinessUnit;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.database.PDDatabaseScriptExecution;
import obvatia.dal.delivery.PDDeliveryAverage;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDCompressedImage;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dal.x.PDDefaultWebGridSettings;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so there is normally one shared instance. State kept in its
 * fields, such as dialogUse, is seen by every caller at the same time.
 */
@Service
public class ApplicationAccessService extends GenericService {
    private PDInvoiceJob pdInvoiceJob;
    private PDPlantProcess pdPlantProcess;
    private PDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private PDLabelPrinter pdLabelPrinter;
    private PDPrintQueue pdPrintQueue;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDProduct pdProduct;
    private PDUniqueORPack pdUniqueORPack;
    private PDCustomer pdCustomer;
    private PDDepartment pdDepartment;
    private PDDistributionPoint pdDistributionPoint;
    private PDReasonCode pdReasonCode;
    private PDClient pdClient;
    private PDCustomerActivities pdCustomerActivities;
    private PDWeighingTicket pdWeighingTicket;
    private PDWebUserGridSettings pdWebUserGridSettings;
    private PDAppServerClusterContent pdAppServerClusterContent;
    private PDAppServerCluster pdAppServerCluster;
    private PDDatabaseScriptExecution pdDatabaseScriptExecution;
    private PDBusinessUnit pdBusinessUnit;
    private PDUniqueItem pdUniqueItem;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDWearerBudgetTransaction pdWearerBudgetTransaction;
    private PDContract pdContract;
    private PDDeliveryScan pdDeliveryScan;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDDatabaseScript pdDatabaseScript;
    private PDWebUserSearchSettings pdWebUserSearchSettings;
    private PDWearer pdWearer;
    private PDLanguage pdLanguage;
    private PDUserGroup pdUserGroup;
    private PDWorkOrder pdWorkOrder;
    private PDSortBatch pdSortBatch;
    private PDInvoiceJobSchedule pdInvoiceJobSchedule;
    private PDDeliveryHistory pdDeliveryHistory;
    private PDRemitBatch pdRemitBatch;
    private PDPlant pdPlant;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDDeliveryAverage pdDeliveryAverage;
    private PDPredefinedReport pdPredefinedReport;
    private PDApplicationServer pdApplicationServer;
    private PDWorkstation pdWorkstation;
    private PDSystemUserPreference pdSystemUserPreference;
    private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;
    private PDDefaultWebGridSettings pdDefaultWebGridSettings;
    private PDSysUserProfile pdSysUserProfile;
    private PDLicenseInfo pdLicenseInfo;
    private PDLicenseInfoEvent pdLicenseInfoEvent;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDLabelLayout pdLabelLayout;
    private PDDialogs pdDialogs;
    private PDDialogUseLog pdDialogUseLog;
    private PDContact pdContact;
    private PDContactResolution pdContactResolution;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDWashingProcess pdWashingProcess;
    private PDMenu pdMenu;
    private PDMenuItem pdMenuItem;
    private ServerMgr serverMgr;
    private ServerSessionMgr serverSessionMgr;
    private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
    private AppServerConfig appServerConfig;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDTeleservicesExport pdTeleservicesExport;
    private PDCompressedImage pdCompressedImage;
    private PDWebServiceLog pdWebServiceLog;
    private PDPeripheralAgent pdPeripheralAgent;
    private UniqueItemProcessor uniqueItemProcessor;
    /**
     * Only single calls on this map are synchronized. Iterating over it or doing a check-then-put
     * needs the map's own lock held. The LinkedList values have no locking of their own, so
     * changes to them need that same lock.
     */
    private final Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse = Collections.synchronizedMap(new HashMap<>());
    /**
     * Upper bound of 10 on how many uncompressed images are checked in one pass.
     */
    private static final int NUMBER_OF_UNCOMPRESSED_IMAGES_TO_CHECK = 10;

    /**
     * Prints the given queue entry on the given label printer from the server side.
     */
    public void printPrintQueueOnServer(PrintQueue printQueue, LabelPrinter labelPrinter, boolean commitTransaction) {
        // The printer manager is looked up through Main.getBean on every call rather than held in
        // a field. The commitTransaction flag is passed through unchanged, so whether the print
        // commits is decided by the caller.
        Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, commitTransaction);
    }

    /**
     * Retrieve the user groups available in the specific plant
     *
     * @param plantID The plant id
     * @return A list containing all the user groups in the specific plant
     */
    public ArrayList<UserGroup> getUserGroupsForPlant(long plantID) throws ServerArchipelException {
        // Any exception from the lookup is routed through the server exception handler instead of
        // reaching the caller directly.
        try {
            return pdUserGroup.getUserGroupsForPlant(plantID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // This is reached only if the handler returns without throwing. Callers must therefore
            // treat a null result as "lookup failed", which is different from an empty list
            // meaning "no groups in this plant".
            return null;
        }
    }

    /**
     * Creates the appropriate PrinterQueue record for the given item.
     *
     * @param po,                     the item to be printed
     * @param labelTypePrintQueue,    the queue to print
     * @param labelPrinterID,         the printer id
     * @param labelLayoutID,          the layout id
     * @param freeofCharge,           if the garment is free of charge
     * @return the label print job
     * @throws ServerArchipelException if there's a problem
     */
    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {
        // Shortest overload: no issue date and no garment sequence number. It fills in a null
        // issueDate and a sequence number of 0, then continues down the overload chain.
        return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, null, 0, freeofCharge);
    }

    /**
     * Adds issue date and garment sequence number, but no invoicing business unit. Each overload
     * fills in exactly one more default and passes every other argument unchanged. A call from the
     * shortest form therefore ends with issueDate null, garmentSequenceNumber 0, invoiceBU null
     * and a final flag of true.
     */
    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, boolean freeofCharge) throws ServerArchipelException {
        // invoiceBU defaults to null when the caller does not choose an invoicing business unit.
        return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate, garmentSequenceNumber, null, freeofCharge);

    }

    /**
     * Adds the invoicing business unit. Every chain that starts from the public overloads passes
     * through here.
     */
    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU, boolean freeofCharge) throws ServerArchipelException {
        // The trailing true is fixed for all three of these overloads. A caller that needs false
        // must call the full overload directly.
        return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate, garmentSequenceNumber, invoiceBU, freeofCharge, true);

    }

}
