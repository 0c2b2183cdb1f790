/*
 * Creates label print queue records and either prints them on the server or hands back the
 * printable line. It runs scheduled plant processes by process ID, wrapping each run in a log job,
 * optional pre-, scheduled- and post-scripts and status updates, and it runs the invoice job loop.
 * It also uploads, validates and activates licenses, tracks open dialog uses in memory against
 * rows in the database, stores per-user grid, search and preference settings, and logs web service
 * requests. Most methods hand their database work to the injected PD* fields, and many read or
 * replace the current thread's Session, so the business unit, language and workstation filled in
 * before a worker runs decide what that worker sees. A scheduled run always goes in this order:
 * mark it in progress, create the log job, run an active pre-script, run the process case, run an
 * active post-script, then store the final status.
 */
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import obvatia.bl.ABSModules;
import obvatia.bl.billing.AccountReceivableOracle;
import obvatia.bl.billing.AxaptaInterface;
import obvatia.bl.billing.EDIFaktSystem;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.ExportInvoicesToStralfors;
import obvatia.bl.billing.ExportToDocuware;
import obvatia.bl.billing.HungarianTaxExport;
import obvatia.bl.billing.HungarianTaxExportXML;
import obvatia.bl.billing.ImportSoilCount;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.ProcessAutoSettlementPreviousWeek;
import obvatia.bl.billing.ProcessCreateDeliveryDocs;
import obvatia.bl.billing.ProcessCreditCardTransactionOrbital;
import obvatia.bl.billing.ProcessCreditCardTransactionUSAEPay;
import obvatia.bl.billing.ProcessCreditCardTransactionsFactory;
import obvatia.bl.billing.ProcessERPImportUntaxedInvoices;
import obvatia.bl.billing.ProcessExportInvoicesSMG;
import obvatia.bl.billing.ProcessFillRouteStatusControl;
import obvatia.bl.billing.ProcessGenerateRouteControls;
import obvatia.bl.billing.ProcessSmallValueWriteOff;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.bl.customer.ExportToCobra;
import obvatia.bl.customer.HTSFinancialStockTransactionProcessing;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.ProcessInactivateCustomerDeliverySchemes;
import obvatia.bl.customer.SettleSubcontractorRoutesProcessing;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.ExportToGalaxie;
import obvatia.bl.delivery.ImportOrdersTVNO;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.delivery.PDSImportScheduledProcess;
import obvatia.bl.delivery.ProcessCleanUpNegativeDeliveryVariations;
import obvatia.bl.delivery.ProcessCreatePutUpDocs;
import obvatia.bl.delivery.ProcessGenerateGarmentDeliveryNotes;
import obvatia.bl.delivery.ProcessGenerateWeighingTickets;
import obvatia.bl.garment.ExportStockTransactionsInterface;
import obvatia.bl.garment.GarmentDispenserFactory;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.ProcessImportLctTransactions;
import obvatia.bl.pwb.HL7Interface;
import obvatia.bl.scan.FindItemsLostPerBU;
import obvatia.bl.scan.InterfaceSoilScan;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.MarkItemsLostPerBU;
import obvatia.bl.scan.RemoveDuplicateFlag;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScansCleaning;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessStoreRouteChangesForSmartBarcodes;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.garment.ImportDWProcess;
import obvatia.dal.garment.ProcessCleanUpWearers;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.dal.plant.AnniversaryPriceUpdateProcess;
import obvatia.dal.session.DBToolSQLHelper;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.time.LocalDate;
import obvatia.bl.delivery.ProcessAutomaticRenewalFOCA;
import obvatia.bl.delivery.ProcessChippingRate;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.SQLException;
import java.util.Iterator;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobGenerator;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.PlantDepartment;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SendReportsFromServer;
import java.sql.Time;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import obvatia.bl.PlantInfo;
import obvatia.bl.message.MessageService;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.dto.DTOCode;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.license.LicInfo;
import obvatia.util.ABSFolders;
import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Optional;
import obvatia.bl.applicationaccess.webX.DefaultWebGridSettings;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ApplicationServerMissingFromLicense;
import obvatia.exceptions.DuplicateLicenseException;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.util.ABSEmailUtil;
import obvatia.util.LicenseUtils;
import java.text.SimpleDateFormat;
import obvatia.bl.garment.CompressedImage;
import obvatia.bl.webservices.rest.RestWebServiceLog;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentDTO;
import obvatia.rest.client.entities.WorkstationResource;
import obvatia.rest.exception.LogRequestDTO;
import obvatia.util.ABSRestUtils;
import jakarta.servlet.http.HttpServletRequest;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring registers this as a service bean with the default singleton scope, so one instance, and
 * its dialogUse map, serves every caller. Unqualified calls such as getSession, getBean,
 * getResourceBundle and genericCreate, and fields such as logger, plantProcessService and
 * garmentService, are not declared here, so they come from GenericService or its ancestors.
 */
@Service
public class ApplicationAccessService extends GenericService {
    /**
     * The fields from here on are the data-access objects and managers that the methods delegate
     * to. Nothing in this class assigns them, so each must be set before a method that uses it
     * runs.
     */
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
    /**
     * serverMgr supplies the license and dialog data used by the license methods, such as the
     * latest LicInfo, the dialogs per plant and addLicense. serverSessionMgr creates the dummy
     * sessions that scheduled processes run under.
     */
    private ServerMgr serverMgr;
    private ServerSessionMgr serverSessionMgr;
    private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
    /**
     * Supplies this server's host name and port, which the license methods use to look up the
     * registered ApplicationServer row, and the cached dialog list used when storing predefined
     * reports.
     */
    private AppServerConfig appServerConfig;
    /**
     * Its only use here is the isScansExtraloggingEnabled switch, which adds timing lines while
     * pool and pack labels are built.
     */
    private DatabaseSettingsCache databaseSettingsCache;
    /**
     * Answers the integer, boolean and string system settings and the module checks that switch
     * behaviour in label charging, credit card checks, FOCA renewal and email validation.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDTeleservicesExport pdTeleservicesExport;
    private PDCompressedImage pdCompressedImage;
    private PDWebServiceLog pdWebServiceLog;
    private PDPeripheralAgent pdPeripheralAgent;
    /**
     * Runs the unique-item work for process IDs 12, 13 and 29.
     */
    private UniqueItemProcessor uniqueItemProcessor;
    /**
     * Maps each open dialog key to the uses of that dialog that are still open. Each
     * DialogUseLogValue holds the DialogUseLog row ID and its open time, so opening the same
     * dialog twice under one key leaves two entries until each is closed. The map is shared by all
     * threads using this bean, hence the synchronized wrapper.
     */
    private final Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse = Collections.synchronizedMap(new HashMap<>());
    private static final int NUMBER_OF_UNCOMPRESSED_IMAGES_TO_CHECK = 10;

    public void printPrintQueueOnServer(PrintQueue printQueue, LabelPrinter labelPrinter, boolean commitTransaction) {
        // Passes the queue entry and printer straight to the LabelPrintersManager bean.
        // commitTransaction is handed on unchanged, unlike the internal calls further down, which
        // always pass false.
        Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, commitTransaction);
    }

    /**
     * Retrieve the user groups available in the specific plant
     *
     * @param plantID The plant id
     * @return A list containing all the user groups in the specific plant
     */
    public ArrayList<UserGroup> getUserGroupsForPlant(long plantID) throws ServerArchipelException {
        // Any failure goes to ExceptionHandlerServer.handle. If that returns instead of throwing,
        // the caller gets null, not an empty list, so callers must check for null.
        try {
            return pdUserGroup.getUserGroupsForPlant(plantID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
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
        // Shortest overload: no issue date and garment sequence number 0. It falls through the
        // chain below to invoiceBU null and writeOrsLabelToAsciiFile true.
        return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, null, 0, freeofCharge);
    }

    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, boolean freeofCharge) throws ServerArchipelException {
        // Adds a null invoicing business unit. The final overload then decides that unit itself
        // from the customer and product, or leaves it null.
        return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate, garmentSequenceNumber, null, freeofCharge);

    }

    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU, boolean freeofCharge) throws ServerArchipelException {
        // Fixes writeOrsLabelToAsciiFile to true, so label types 6, 7, 9 and 10, and printers
        // without generated print files, are printed on the server instead of returning a print
        // line.
        return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate, garmentSequenceNumber, invoiceBU, freeofCharge, true);

    }

	/**
	 * Create PrintQueue object (as PrintQueueRecord).
	 * The label type decides which kind of object po is expected to be.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, java.sql.Date issueDate, int garmentSequenceNumber,
			BusinessUnit invoiceBU, boolean freeOfCharge, boolean writeOrsLabelToAsciiFile) throws ServerArchipelException {
		// A null item returns null before anything is loaded or written, so no PrintQueue row is
		// created.
		if (po == null) {
			return null;
		}
		WearerEmployment wearerEmployment = null;

		// The printer is loaded before anything else because its GeneratePrintFile value, read at
		// the end, decides for most label types whether the label prints on the server or comes
		// back as text.
		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		pdLabelPrinter.load(labelPrinter);
		PrintQueue printQueue = new PrintQueue();
		printQueue.setLabelPrinter(labelPrinter);
		// Creation time is the server's local clock at call time, not a value taken from the item.
		printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
		printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
		printQueue.setLabelType(labelTypePrintQueue);
		printQueue.setQuantity(quantity);
		// Station number and business unit come from the current session, so this method needs a
		// session bound to the thread, including for scheduled callers.
		printQueue.setStationNumber(getSession().getWorkstationCode());
		printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
		printQueue.setProcessed(false);
		// Invoice number starts at 0; nothing in this method sets a real invoice number.
		printQueue.setInvoiceNumber(0L);
		printQueue.setIssueDate(issueDate);
		printQueue.setGarmentSequenceNumber(garmentSequenceNumber);
		// Print queue type 1 is the default. Label types 6, 7, 9 and 10 overwrite it with 3 in
		// their switch cases.
		printQueue.setPrintQueueType(1);	
		// Status 1 when the caller marks the label free of charge, otherwise 0.
		if (freeOfCharge) {
			printQueue.setStatus(1);
		} else {
			printQueue.setStatus(0);
		}
		Customer customer = null;
		UniqueItemPool ui = null;
		// The label type decides which concrete class po must be. Passing a mismatched object, for
		// example a WorkOrderLine with type 1, fails with a ClassCastException on the cast in that
		// case.
		switch (labelTypePrintQueue) {
		case 1:
			// Works on the object that makeCopy returns, not on po. The queue entry and the flag
			// removal below both use that returned object.
			UniqueItem uniqueItem = (UniqueItem) po.makeCopy();
			// Two independent instanceof checks. A non-pool item takes its customer from the
			// wearer behind its wearer employment, a pool item takes its related customer, and any
			// other UniqueItem leaves the customer null.
			if(uniqueItem instanceof UniqueItemNonPool){
				wearerEmployment = (WearerEmployment) ((UniqueItemNonPool)uniqueItem).getWearerEmployment().makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();
			}
			if(uniqueItem instanceof UniqueItemPool) {
				customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
			}
			printQueue.setUniqueItem(uniqueItem);
			printQueue.setProduct(uniqueItem.getProduct());
			printQueue.setSizeDefinition(uniqueItem.getSizeDefinition());
			// The reason code comes from the fixed info when there is any; otherwise it stays null
			// and may be replaced by the default labeling reason after the row is created.
			printQueue.setReasonCode(uniqueItem.getUniqueItemFixedInfo() == null ? null : uniqueItem.getUniqueItemFixedInfo().getReasonCode());
			printQueue.setCustomerOwned(uniqueItem.isCustomerOwned());
			Flag flag = null;
			// Looks up the flag with automatic flag ID 21. Any failure in the lookup is swallowed
			// and only skips the removal below; it never stops the label.
			try {
				flag = garmentService.getFlagForAutomaticFlagID(21L);
			} catch (Exception e) {}
			if(flag != null) {
				// When that flag exists, it is removed from this unique item as part of creating
				// its label.
				pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), flag.getID());
			}
			break;
		// Label type 2 accepts four item classes and fills only the fields each one provides. It
		// never sets a product, so the invoicing unit computed here is the one stored at the end.
		case 2:
			if (po instanceof UniqueItemNonPool) {
				wearerEmployment = (WearerEmployment) ((UniqueItemNonPool) po).getWearerEmployment().makeCopy();
				// For a non-pool item the invoicing unit is looked up from the wearer's customer
				// and the item's product. This overrides any invoiceBU the caller passed.
				invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(),
						((UniqueItemNonPool) po).getProduct().getID());
				printQueue.setCustomerOwned(((UniqueItemNonPool) po).isCustomerOwned());
			} else if (po instanceof NonUniqueItem) {
				wearerEmployment = (WearerEmployment) ((NonUniqueItem) po).getWearerInventory().getWearerEmployment()
						.makeCopy();
				// Same lookup for a non-unique item, with the product taken from its wearer
				// inventory. The caller's issue date is kept.
				invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(),
						((NonUniqueItem) po).getWearerInventory().getProduct().getID());
				/*IssueDate is given*/
				ReasonCode reasonCode = ((NonUniqueItem)po).getReasonCode();
				printQueue.setReasonCode(reasonCode);
				// Customer-owned when the reason code's inventory trigger equals 9. The same test
				// is used for work order lines and in label types 3 and 4.
				printQueue.setCustomerOwned(reasonCode.getInventoryTrigger() == 9);
			} else if (po instanceof WorkOrderLine) {
				WorkOrderLine workOrderLine = (WorkOrderLine) po;
				wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
				printQueue.setCustomerOwned(workOrderLine.getReasonCode().getInventoryTrigger() == 9);
			} else if (po instanceof WearerEmployment) {
				wearerEmployment = (WearerEmployment) po.makeCopy();
			} else {
				// Any other class is rejected with the localized msgName_labels_can_be message, so
				// no row is created.
				throw new ServerArchipelException(getResourceBundle().getString("msgName_labels_can_be"), "");
			}
			// Every branch that does not throw has set wearerEmployment, so the customer can
			// always be read here.
			customer = wearerEmployment.getWearer().getCustomer();
			break;
		case 3:
			// Label type 3 needs a WorkOrderLine and takes product, size and reason code from that
			// line.
			WorkOrderLine workOrderLine = (WorkOrderLine) po;
			wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
			customer = wearerEmployment.getWearer().getCustomer();
			printQueue.setProduct(workOrderLine.getProduct());
			printQueue.setSizeDefinition(workOrderLine.getSizeDefinition());
			printQueue.setReasonCode(workOrderLine.getReasonCode());
			printQueue.setCustomerOwned(workOrderLine.getReasonCode().getInventoryTrigger() == 9);
			break;
		case 4:
			
			// Label type 4 needs a NonUniqueItem. Its issue date and sequence number replace the
			// values the caller passed in.
			NonUniqueItem nonUniqueItem = (NonUniqueItem) po;
			wearerEmployment = (WearerEmployment) nonUniqueItem.getWearerInventory().getWearerEmployment().makeCopy();
			customer = wearerEmployment.getWearer().getCustomer();
			printQueue.setProduct(nonUniqueItem.getWearerInventory().getProduct());
			printQueue.setSizeDefinition(nonUniqueItem.getWearerInventory().getSizeDefinition());
			printQueue.setIssueDate(nonUniqueItem.getIssueDate());
			printQueue.setGarmentSequenceNumber(nonUniqueItem.getSequenceNumber());
			// The reason code is loaded before its inventory trigger is read two lines below;
			// without the load the trigger may not be filled.
			pdReasonCode.loadInfo(nonUniqueItem.getReasonCode());
			printQueue.setReasonCode(nonUniqueItem.getReasonCode());
			printQueue.setCustomerOwned(nonUniqueItem.getReasonCode().getInventoryTrigger() == 9);
			
			break;
		case 6:
		case 7:
		case 9:
			// Label types 6, 7 and 9 need a UniqueItemPool and switch the print queue type to 3,
			// the same as ORS labels.
			ui =  (UniqueItemPool) po.makeCopy();
			printQueue.setUniqueItem(ui);
			printQueue.setProduct(ui.getProduct());
			printQueue.setSizeDefinition(ui.getSizeDefinition());
			printQueue.setPrintQueueType(3);
			int settingPackLabelPrinting = 0;
			try {
				// If the PACKLABELPRINTING setting cannot be read, the error is only logged and
				// the value counts as 0, which skips the pack lookup.
				settingPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue("PACKLABELPRINTING");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				settingPackLabelPrinting = 0;
			}
			if( settingPackLabelPrinting > 0) {
				// customer, department and distribution point of the pack
				ArrayList<PersistentObject> al = pdUniqueORPack.getCustDepDistribPointForUniqueORPack(ui.getID());
			
				// The formatter is only used to timestamp the optional extra scan log lines.
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss");
				if (databaseSettingsCache.isScansExtraloggingEnabled()) {
					ExceptionHandlerServer.addToLog("10. before loading dep/dip  TIME: " + LocalDateTime.now().format(formatter));
				}
				// Only when a pack was found do the customer and the item's distribution point
				// change. The department is attached to the loaded distribution point so the label
				// can reach it through the item.
				if(al != null && !al.isEmpty()) {
					customer = (Customer)al.get(0);
					pdCustomer.loadInfo(customer);
					Department dep = (Department)al.get(1);
					pdDepartment.loadInfo(dep);
					DistributionPoint dp = (DistributionPoint)al.get(2);
					pdDistributionPoint.load(dp);
					dp.setDepartment(dep);
					ui.setDistributionPoint(dp);
					if (databaseSettingsCache.isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("10. after loading dep/dip  TIME: " + LocalDateTime.now().format(formatter));
					}
				} 
			}
			break;
		// ORS labels need an OrLabelsPerWorkstation. Its product's ABC code and legacy product
		// code are overwritten with the finishing method's code and its description in the session
		// language, and this changes the product object held by po itself.
		case 10:// ORS labels
			OrLabelsPerWorkstation or = ((OrLabelsPerWorkstation)po);
			or.getProduct().setABCCode(or.getFinishingMethod().getCode());
			or.getProduct().setLegacyProductCode(or.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
			// No unique item is attached. The queue entry carries product, size, sterilization run
			// and finishing method instead, and the print queue type becomes 3.
			printQueue.setUniqueItem(null);
			printQueue.setProduct(or.getProduct());
			printQueue.setSizeDefinition(or.getSize());
			printQueue.setPrintQueueType(3);
			printQueue.setSterilizationRun(or.getSterilizationRun());
			printQueue.setFinishingMethod(or.getFinishingMethod());
			break;
		case 11:
			// Label type 11 needs a UniqueCurtain. Its customer is read through distribution
			// point, department and customer before anything is reloaded.
			UniqueCurtain uniqueCurtain =  (UniqueCurtain) po.makeCopy();
			customer = uniqueCurtain.getDistributionPoint().getDepartment().getCustomer();
			// The distribution point is loaded into a separate object, and only its number and
			// description are copied onto the curtain's own distribution point. The delivery point
			// is then attached and loaded.
			DistributionPoint dp = new DistributionPoint(uniqueCurtain.getDistributionPoint().getID());
			pdDistributionPoint.loadDepartmentInfo(dp);
			uniqueCurtain.getDistributionPoint().setDistributionPointNumber(dp.getDistributionPointNumber());
			uniqueCurtain.getDistributionPoint().setDescription(dp.getDescription());
			uniqueCurtain.getDistributionPoint().setDeliveryPoint(pdDeliveryPoint.getDeliveryPointForDistribPoint(uniqueCurtain.getDistributionPoint().getID()));
			pdDeliveryPoint.loadInfo(uniqueCurtain.getDistributionPoint().getDeliveryPoint());
			// The washing process is optional and is loaded only when the curtain has one.
			if(uniqueCurtain.getWashingProcess() != null) {
				pdWashingProcess.loadInfo(uniqueCurtain.getWashingProcess());
			}
			
			printQueue.setUniqueCurtain(uniqueCurtain);
			// With no product set, the invoicing unit falls back to invoiceBU below, so a missing
			// one is replaced by the session's business unit here.
			if (invoiceBU == null) {
				invoiceBU = getSession().getCurrentBusinessUnit();
			}
			break;
		// Any other label type gets only the common fields set above, with no customer and no
		// product.
		default:
			break;
		}

		// Chooses the invoicing business unit. With a product and a customer it is looked up for
		// that customer; with a product and no customer it is looked up with customer ID -1; with
		// no product the invoiceBU prepared above is used, and it may be null. Example: an ORS
		// label has a product but no customer, so the -1 lookup applies.
		if (customer != null && printQueue.getProduct() != null) {
			printQueue.setInvoicedBusinessUnit(
					pdProduct.getInvoiceBusinessUnit(customer.getID(), printQueue.getProduct().getID(), true, false));
		} else if (customer == null && printQueue.getProduct() != null) {
			printQueue.setInvoicedBusinessUnit(
					pdProduct.getInvoiceBusinessUnit(-1L, printQueue.getProduct().getID(), true, false));
		} else {
			printQueue.setInvoicedBusinessUnit(invoiceBU);
		}
		printQueue.setCustomer(customer);
		printQueue.setWearerEmployment(wearerEmployment);
		// The row is created before printing so the printer code and the later reason-code update
		// can refer to its ID.
		printQueue.setID(pdPrintQueue.create(printQueue));
		// Label types 6, 7, 9 and 10 ignore the printer's GeneratePrintFile value: they print on
		// the server when writeOrsLabelToAsciiFile is true, otherwise they return the line.
		if( printQueue.getLabelType() == 6 ||
				printQueue.getLabelType() == 7 ||
				printQueue.getLabelType() == 10 ||
				printQueue.getLabelType() == 9
				) {
			if( writeOrsLabelToAsciiFile ) {
				Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, false);
			} else {
				// The built line is stored on the queue object so the caller can print it; nothing
				// is sent to the printer here.
				StringBuilder sb = getLineToPrintLabel(printQueue);
				printQueue.setStringBuilderToPrint(sb);
			}
		}else {
			// For other label types a printer with GeneratePrintFile 1 always returns the line.
			// Any other value prints on the server unless writeOrsLabelToAsciiFile is false.
			if (labelPrinter.getGeneratePrintFile() == 1) {
				StringBuilder sb = getLineToPrintLabel(printQueue);
				printQueue.setStringBuilderToPrint(sb);
			} else {
				if( writeOrsLabelToAsciiFile ) {
					// Server printing uses commit false here, so the label printing does not
					// commit the caller's transaction.
					getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, false);
				} else {
					StringBuilder sb = getLineToPrintLabel(printQueue);
					printQueue.setStringBuilderToPrint(sb);
				}
			}
		}
		// Labels that still have no reason code get the configured default for labeling, if it is
		// positive. Since the row already exists, only its ReasonCode_ID column is updated.
		if (printQueue.getReasonCode() == null) {
			long rcID = pdReasonCode.getDefaultReasonForLabeling();
			if (rcID > 0) {
				printQueue.setReasonCode(new ReasonCode(rcID));
				pdPrintQueue.updateColumn("PrintQueue", "ReasonCode_ID", printQueue.getID(), rcID);
			}
		}
		return printQueue;
	}

	

	/**
	 * Marks the master application server of the process's cluster with actual status 4. Nothing
	 * is written when the process has no cluster, or the loaded cluster has no master, because
	 * masterAppServerId then stays -1.
	 */
	public void updateAppServerClusterContentStatus(PlantProcess plantProcess) throws ServerArchipelException {
		long masterAppServerId = -1L; 
		if(plantProcess.getAppServerCluster() != null) {
			pdAppServerCluster.loadInfo(plantProcess.getAppServerCluster());
			if(plantProcess.getAppServerCluster().getMasterApplicationServer() != null) {
				masterAppServerId = plantProcess.getAppServerCluster().getMasterApplicationServer().getID();
			}
		}
		if (masterAppServerId <= 0) {
			return ;
		}
		// The cluster content object is built from the master server's ID and linked back to the
		// process's cluster before it is stored.
		AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
		appServerClusterContent.setAppServerCluster(plantProcess.getAppServerCluster());
		appServerClusterContent.setActualStatus(4);
		try {
			pdAppServerClusterContent.store(appServerClusterContent);
		} catch (Exception e) {
			
		}
	}
	
	public void sendEmail(Plant plant, List<String> listFilesToSend, int docType) throws ServerArchipelException {
		// Delegates to the SendDocumentsByEmail bean, which picks the email handling by docType.
		Main.getBean(SendDocumentsByEmail.class).sendEmailForDocType(plant, listFilesToSend, docType);
	}

    /**
     * Runs one scheduled plant process and returns -1 on every path except process 87, which
     * returns the ID of the log job on the plant process. Exceptions from the worker propagate to
     * the caller. The early returns for the credit card check, for process 74 and for a failed
     * move to in progress skip the final status update.
     */
    public long runProcessWithinTrans(PlantProcess plantProcess, boolean rescheduleProcess, String reference, String comment) throws Exception {
        long absLogProcessJob_id = -1;
        // The process ID, narrowed to int, selects the switch case below and several special rules
        // before and after it.
        int col = ((int) plantProcess.getProcess().getID());

        // Used as the execution timestamp for every script row written during this run.
        Timestamp lastRun = new Timestamp(ABSCalendar.getInstance().getTime().getTime());
        Timestamp plantprocessLastRun = null;

        // Process 69 reloads the plant process to capture its stored last run before this run
        // starts; the import receives that value.
        if (col == 69) {
            pdPlantProcess.load(plantProcess);
            plantprocessLastRun = plantProcess.getLastRun();
        }

        int cleanUpdeliveryScans = -1;
        // Process 74 only runs when the plant's CLEANUPDELIVERYSCANS setting is positive. A read
        // failure is logged and leaves -1, so the method returns before the process is marked in
        // progress. Example: setting 30 runs with 30; setting 0 returns at once.
        if (col == 74) {
            try {
                if (plantProcess != null && plantProcess.getPlant() != null) {
                    cleanUpdeliveryScans = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "CLEANUPDELIVERYSCANS");
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            }

            if (cleanUpdeliveryScans <= 0) {
                return absLogProcessJob_id;
            }
        }
        // If the process cannot be put in progress, the message is logged and the run stops before
        // any log job or script is created.
        try {
            plantProcessService.putStatusINPROGRESS(plantProcess, rescheduleProcess, appServerConfig.getApplicationServer());
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLog(LocalDateTime.now() + " " + ex.getMessage());
            return absLogProcessJob_id;
        }

        // The log job is attached to plantProcess as a side effect; workers and later steps read
        // it from there, and the return value is not needed.
        createAbsLogProcessJob(plantProcess, reference, comment, col);
        //Read status of Scripts

        if (plantProcess.getPreScript() != null) {
            // The active flag of each attached script is refreshed from the database, so a script
            // deactivated since the process was loaded is not run.
            plantProcess.getPreScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPreScript().getID()));
        }
        if (plantProcess.getScheduledScript() != null) {
            plantProcess.getScheduledScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getScheduledScript().getID()));
        }
        if (plantProcess.getPostScript() != null) {
            plantProcess.getPostScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPostScript().getID()));
        }

        // Inactive scripts are only logged at level 2. The process itself still runs without them.
        if (plantProcess.getPreScript() != null && !plantProcess.getPreScript().isActive()) {
            ExceptionHandlerServer.addToLogOnly("Plant process pre-script " + plantProcess.getPreScript().getCode() + " not active!", 2);
        }
        if (plantProcess.getScheduledScript() != null && !plantProcess.getScheduledScript().isActive()) {
            ExceptionHandlerServer.addToLogOnly("Plant process scheduled-script " + plantProcess.getScheduledScript().getCode() + " not active!", 2);
        }
        if (plantProcess.getPostScript() != null && !plantProcess.getPostScript().isActive()) {
            ExceptionHandlerServer.addToLogOnly("Plant process post-script " + plantProcess.getPostScript().getCode() + " not active!", 2);
        }

        // An active pre-script runs in phase 1. Its outcome is stored as a DatabaseScriptExecution
        // row with result 0 or 1; on failure the process is stored with status 4 and the worker
        // never runs.
        if (plantProcess.getPreScript() != null && plantProcess.getPreScript().isActive()) {
            DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
            databaseScriptExecution.setResult(0);
            try {
                Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 1);
            } catch (Exception e) {
                databaseScriptExecution.setResult(1);
            }
            databaseScriptExecution.setDatabaseScript(plantProcess.getPreScript());
            databaseScriptExecution.setTimestamp(lastRun);
            pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());
            if (databaseScriptExecution.getResult() == 1) {
                plantProcess.setStatus(4);
                plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                return absLogProcessJob_id;
            }
        }

        // Both beans are fetched before the switch, even for cases that never use them.
        PosFinancialInterface posFinancialInterface = Main.getBean(PosFinancialInterface.class);
        StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);

        // Cases call the worker for the process ID. An ID with no case runs nothing and goes
        // straight to the post-processing after the switch.
        switch (col) {

            // These IDs all run runSQ on the status-quo bean; IDs 30 and 51 further down do the
            // same through their own cases.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 23:
            case 24:
            case 36:
            case 38:
            case 39:
            case 71:
            case 72:
            case 88:
            case 124:
            case 165:
                sqProcess.runSQ(plantProcess);
                break;
            case 12:
                uniqueItemProcessor.putItemsInCirculation(plantProcess);
                break;

            case 13:
                uniqueItemProcessor.putAutoReplacementFlag(plantProcess);
                break;
            case 14:
                stockCountingService.importCountsFromHHt(plantProcess);
                break;
            case 15:
                Main.getBean(AnniversaryPriceUpdateProcess.class).run(plantProcess);
                break;
            case 16:
                stockCountingService.importStockCountsFromEasyMobiDik(plantProcess);
                break;
            case 17:
                pdWearer.exportForLineCards(plantProcess);
                break;
            case 18:
                // The soil count import needs the plant's first business unit and a workstation in
                // the session, so both are loaded before it runs.
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                loadFirstWorkstationCode(plantProcess.getPlant().getID());
                Main.getBean(ImportSoilCount.class).importSoilCountFiles(plantProcess);
                break;

            case 19:
            case 20: {
                // Processes 19 and 20 use the plant's first business unit. It is put on the
                // existing session only when that session lacks one, and always on the dummy
                // session.
                BusinessUnit businessUnit = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

                Session dummySessionImportGarmentDispenser = serverSessionMgr.createDummySession(plantProcess.getPlant());
                if (getSession().getCurrentBusinessUnit() == null
                        || getSession().getCurrentBusinessUnit().getPlant() == null) {
                    getSession().setBusinessUnit(businessUnit);
                }

                // Each interface returned by the factory runs in turn under one shared log.
                // Process 20 also runs interface 4.
                GarmentDispenserFactory gd = GarmentDispenserFactory.getInstance();
                List<Integer> interfaces = gd.getAllInterfaces();
                if (col == 20) {
                    interfaces.add(4);
                }
                ScheduledProcessRunnerWithLog sheduledProcessRunner = Main.getBean(ScheduledProcessRunnerWithLog.class);
                ScheduledProcessLogFile log = null;
                // The nested dummy session is started before the loop; the finally block ends the
                // log and the nested session even when an interface throws.
                try {
                    ServerSessionMgr.startNestedSession(dummySessionImportGarmentDispenser);
                    dummySessionImportGarmentDispenser.setBusinessUnit(businessUnit);
                    log = sheduledProcessRunner.getLog(plantProcess);

                    for (Integer selectedInterface : interfaces) {
                        sheduledProcessRunner.runProcess(plantProcess, gd.getGDInterface(col, selectedInterface), log);
                    }
                } finally {
                    sheduledProcessRunner.endLog(log);
                    ServerSessionMgr.endNestedSession();
                }
            }
            break;
            // Invoice email processes. A status of 6 afterwards is stored at once and the run
            // ends, skipping the post-script.
            case 21:
            case 22:
            case 25:
            case 138:
                Main.getBean(EmailInvoicesProcess.class).sendInvoicesByEmail(plantProcess, col);
                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            case 29:
                uniqueItemProcessor.putSeasonalFlag(plantProcess);
                break;
            case 30:
                sqProcess.runSQ(plantProcess);
                break;
            case 31:

                // Process 31 always replaces the session business unit with the plant's first one
                // and gives it a plant object that holds only the ID, before the scan procedures
                // are initialized.
                pdPlantProcess.load(plantProcess);
                getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
                getSession().getCurrentBusinessUnit().setPlant(new Plant(plantProcess.getPlant().getID()));

                ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
                scanProcedures.initialize(plantProcess);
                scanProcedures.ragAfterGracePeriod();
                break;

            case 32:
                pdPlantProcess.load(plantProcess);
                // The sort batch preparation only runs when the plant has the sorting system
                // module and its value is DVT; otherwise process 32 does nothing.
                if (systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess.getPlant().getCode(), ABSModules.SORTINGSYSTEM)) {
                    if ("DVT".equals(systemSettingsAndModulesMgr.getModuleValueForPlant(plantProcess.getPlant().getCode(), ABSModules.SORTINGSYSTEM))) {
                        pdSortBatch.runSortBatchPreparation(plantProcess.getPlant().getID());
                    }
                }
                break;

            case 33:
                // Processes 33 and 34 run the same scan cleanup, differing only in the boolean
                // passed.
                Main.getBean(ScansCleaning.class).cleanUpScans(plantProcess, true);
                break;

            case 34:
                Main.getBean(ScansCleaning.class).cleanUpScans(plantProcess, false);
                break;


            case 35:
                pdPlantProcess.load(plantProcess);

                // Process 35 forecasts only the current week: year and week are computed from
                // today, and the week is passed as both the first and the last week.
                Session ds = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(ds);
                    int year = ABSDateUtils.getYearNumberOfWeek(LocalDate.now());
                    int week = ABSDateUtils.getWeekNumber(LocalDate.now());
                    generateTurnoverForecast(plantProcess.getPlant(), year, week, week, false);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;

            case 37:
                // Process 37 creates a dummy session for the plant, then initializes the worker
                // with the plant process before running it; the run depends on that
                // initialization.
                pdPlantProcess.load(plantProcess);

                serverSessionMgr.createDummySession(plantProcess.getPlant());

                InternalValueCalculationProcess internalValueCalculationProcess = Main.getBean(InternalValueCalculationProcess.class);
                internalValueCalculationProcess.initialize(plantProcess);
                internalValueCalculationProcess.runProcess();
                break;

            case 40:
                Main.getBean(AccountReceivableOracle.class).importOracleAccountReceivableLateCharge(plantProcess);
                break;
            case 41:
                Main.getBean(AccountReceivableOracle.class).exportOracleAccountReceivableCustomerInfo(plantProcess);
                break;
            case 42:
                Main.getBean(AccountReceivableOracle.class).exportOracleAccountReceivableInvoiceInfo(plantProcess);
                break;
            case 43:
                pdUniqueItem.temporaryWearerInventoryRentStop(plantProcess);
                break;
            // Processes 44 to 46 each create a dummy session for the plant before calling their
            // interface bean.
            case 44: {

                serverSessionMgr.createDummySession(plantProcess.getPlant());

                Main.getBean(AxaptaInterface.class).importPaymentConditionsFromFromAxapta(plantProcess);

                break;
            }
            case 45: {

                serverSessionMgr.createDummySession(plantProcess.getPlant());
                Main.getBean(AxaptaInterface.class).importWorkOrdersFromAxapta(plantProcess);

                break;
            }
            case 46: {

                serverSessionMgr.createDummySession(plantProcess.getPlant());

                Main.getBean(AxaptaInterface.class).exportInvoicesToAxapta(plantProcess);

                break;
            }

            case 47: {
                // Process 47 exports stock transactions with today as both the start and the end
                // date.
                Main.getBean(ExportStockTransactionsInterface.class).exportStockTransactions(plantProcess, false, Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), null);
                break;
            }

            case 48:
                pdPlantProcess.load(plantProcess);
                pdProductListPerCustomer.disableSoilCountPerProduct(plantProcess);
                break;

            case 49: {
                Main.getBean(AxaptaInterface.class).importProductsFromAxapta(plantProcess);
                break;
            }

            // The resource bundle is passed so the worker can localize its messages.
            case 50:
                pdUniqueItemNonPool.moveGarmentToOriginalCustomer(plantProcess, getResourceBundle());
                break;
            case 51:
                sqProcess.runSQ(plantProcess);
                break;
            case 52: {
                ExportToDocuware exportToDocuware = Main.getBean(ExportToDocuware.class);
                exportToDocuware.createIndexAndPDFFilesForProcess(plantProcess.getPlant());
                break;
            }

            case 53:
                contractService.averageCalculationStandardDeliveries(plantProcess);
                break;

            case 54:
                Main.getBean(ExportToCobra.class).createExportFile(plantProcess.getPlant());
                break;

            case 55: {
                Session dummySession = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession);
                    Main.getBean(ExportInvoicesToStralfors.class).exportInvoices(-1L);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 56: {
                pdWearerBudgetTransaction.processWearerBudget(plantProcess);
                break;
            }
            // Process 57 passes 0, nulls and -1 IDs, leaving the worker to select invoices from
            // the plant process alone.
            case 57:
                Main.getBean(EDIFaktSystem.class).exportInvoicesToEDIFaktOIO(null, plantProcess, 0, null, null,
                        -1L, -1L, -1L, -1L, -1L, -1L,
                        null, null, -1L);
                break;

            case 58:
                // Processes 58 to 62 call the same export with a different export type constant.
                posFinancialInterface.export(PosFinancialInterface.EXPORT_TYPE_CUSTOMERS, plantProcess.getPlant());
                break;

            case 59:
                posFinancialInterface.export(PosFinancialInterface.EXPORT_TYPE_INVOICES, plantProcess.getPlant());
                break;

            case 60:
                posFinancialInterface.export(PosFinancialInterface.EXPORT_TYPE_PURCHASEORDERS, plantProcess.getPlant());
                break;

            case 61:
                posFinancialInterface.export(PosFinancialInterface.EXPORT_TYPE_RECEIPTS, plantProcess.getPlant());
                break;

            case 62:
                posFinancialInterface.export(PosFinancialInterface.EXPORT_INVDAILY, plantProcess.getPlant());
                break;

            case 64:
                pdContract.updateContractPrices(plantProcess);
                break;
            case 65:
                pdContract.automaticExtendContracts(plantProcess);
                break;
            case 66: {
                // The import is initialized with the plant before doImport, and it runs inside a
                // nested dummy session that the finally block always ends.
                Session dummySessionTvno = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySessionTvno);
                    ImportOrdersTVNO importOrdersTVNO = Main.getBean(ImportOrdersTVNO.class);
                    importOrdersTVNO.initialize(plantProcess.getPlant());
                    importOrdersTVNO.doImport();
                } finally {
                    ServerSessionMgr.endNestedSession();
                }

                break;
            }

            case 67: {
                HL7Interface hL7Interface = Main.getBean(HL7Interface.class);
                hL7Interface.initialize(plantProcess.getPlant());
                hL7Interface.doImport();
                break;
            }

            case 68: {
                ExportDeliveryNotes exportDeliveryNotes = Main.getBean(ExportDeliveryNotes.class);
                exportDeliveryNotes.initialize(plantProcess.getPlant());
                exportDeliveryNotes.exportDeliveryNote();
                break;
            }
            // Process 69 has two paths. With no session bound to the thread it runs inside a
            // nested dummy session whose workstation is a placeholder with ID -1.
            case 69: {
                BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

                if (getSession() == null) {
                    Session dummySessionDW = serverSessionMgr.createDummySession(plantProcess.getPlant());
                    try {
                        ServerSessionMgr.startNestedSession(dummySessionDW);
                        dummySessionDW.setBusinessUnit(bu);

                        // The placeholder workstation allows all products and added products on
                        // delivery notes, because there is no real workstation to take these
                        // settings from.
                        Workstation dummyWorkstationDW = new Workstation(-1L);
                        dummyWorkstationDW.setDelNoteAllowAllProducts(true);
                        dummyWorkstationDW.setDelNoteAllowAddProducts(1);
                        dummySessionDW.setWorkstation(dummyWorkstationDW);

                        Main.getBean(ImportDWProcess.class).importDW(plantProcess, plantprocessLastRun);
                    } finally {
                        ServerSessionMgr.endNestedSession();
                    }
                    break;
                }

                // With a session already bound, only missing parts are filled: the first business
                // unit, the plant's language when set, and a workstation when there is none or its
                // ID is not positive.
                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(bu);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                    if (plantProcess.getPlant().getLanguage() != null) {
                        getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
                    }
                }

                if (getSession().getWorkstation() == null || getSession().getWorkstation().getID() <= 0) {
                    Workstation workstationDW;
                    if (getSession().getWorkstation() == null) {
                        workstationDW = new Workstation(-1L);
                    } else {
                        workstationDW = getSession().getWorkstation();
                    }

                    workstationDW.setDelNoteAllowAllProducts(true);
                    workstationDW.setDelNoteAllowAddProducts(1);
                    getSession().setWorkstation(workstationDW);
                }

                Main.getBean(ImportDWProcess.class).importDW(plantProcess, plantprocessLastRun);
                break;
            }

            case 70: {
                InterfaceBOSWebSrv interfaceBOS = Main.getBean(InterfaceBOSWebSrv.class);
                interfaceBOS.removeWebSrvLog(plantProcess);
                break;
            }
            // A status of 6 after the stock delivery processing is stored at once and the run ends
            // without the post-script.
            case 73:
                pdPurchaseOrderHeader.processStockDelivery(plantProcess);
                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            case 74:
                // Uses the CLEANUPDELIVERYSCANS value read before the switch; the run never gets
                // here unless it is positive.
                pdDeliveryScan.cleanUpDeliveryScans(plantProcess, cleanUpdeliveryScans);
                break;
            case 75: {
                // Caching for the invoice job is switched on before loading, so the lookups made
                // during the invoice job can use it.
                Transaction.startCaching(CacheManager.PROC_INVOICE_JOB);
                pdPlantProcess.load(plantProcess);
                BusinessUnit firstBU = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                pdBusinessUnit.loadInfo(firstBU);
                // The session's business unit and language are filled only when it has no business
                // unit yet; invoiceJob then runs with the loaded first business unit.
                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(firstBU);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                    if (plantProcess.getPlant().getLanguage() != null) {
                        pdLanguage.loadInfo(plantProcess.getPlant().getLanguage());
                        getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
                    }
                }

                invoiceJob(plantProcess, firstBU);
                break;
            }
            case 76: {

                pdPlantProcess.load(plantProcess);
                // Process 76 fills the session business unit only when it is missing, before
                // checking mount order availability.
                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                }
                pdWorkOrder.checkMountOrderAvailability(plantProcess);
                break;
            }

            case 77: {
                BusinessUnit firstBUForExport = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

                // Processes 77 and 78 repeat the pattern of process 69: a nested dummy session
                // when no session is bound, otherwise the missing business unit and language are
                // filled in the existing one.
                if (getSession() == null) {
                    Session dummySessionExport = serverSessionMgr.createDummySession(plantProcess.getPlant());
                    try {
                        ServerSessionMgr.startNestedSession(dummySessionExport);
                        dummySessionExport.setBusinessUnit(firstBUForExport);
                        InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
                        interfaceIndaut.initialize(plantProcess);
                        interfaceIndaut.exportIndaut(plantProcess.getPlant().getLanguage());
                    } finally {
                        ServerSessionMgr.endNestedSession();
                    }
                    break;
                }

                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(firstBUForExport);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                    if (plantProcess.getPlant().getLanguage() != null) {
                        getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
                    }
                }
                InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
                interfaceIndaut.initialize(plantProcess);
                interfaceIndaut.exportIndaut(plantProcess.getPlant().getLanguage());
                break;
            }

            case 78: {
                BusinessUnit firstBUForImport = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

                if (getSession() == null) {
                    Session dummySessionImport = serverSessionMgr.createDummySession(plantProcess.getPlant());
                    try {
                        ServerSessionMgr.startNestedSession(dummySessionImport);
                        dummySessionImport.setBusinessUnit(firstBUForImport);
                        InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
                        interfaceIndaut.initialize(plantProcess);
                        interfaceIndaut.importIndaut();
                    } finally {
                        ServerSessionMgr.endNestedSession();
                    }
                    break;
                }

                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(firstBUForImport);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                    if (plantProcess.getPlant().getLanguage() != null) {
                        getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
                    }
                }
                InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
                interfaceIndaut.initialize(plantProcess);
                interfaceIndaut.importIndaut();
                break;
            }
            case 79: {
                Main.getBean(InterfaceSoilScan.class).importSoilScan(plantProcess);
                break;
            }
            case 80: {
                Main.getBean(InterfaceAutomaticBilling.class).runProcess(plantProcess.getPlant());
                break;
            }
            case 81: {
                // Process 81 follows the same pattern, but it does not set a language on an
                // existing session.
                pdPlantProcess.load(plantProcess);
                BusinessUnit firstBusinessUnitOfPlant = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                pdBusinessUnit.loadInfo(firstBusinessUnitOfPlant);

                if (getSession() == null) {
                    Session dummySessionImportPDS = serverSessionMgr.createDummySession(plantProcess.getPlant());
                    try {
                        ServerSessionMgr.startNestedSession(dummySessionImportPDS);
                        dummySessionImportPDS.setBusinessUnit(firstBusinessUnitOfPlant);
                        PDSImportScheduledProcess PDSImportScheduledProcess = Main.getBean(PDSImportScheduledProcess.class);
                        PDSImportScheduledProcess.initialize(plantProcess);
                        PDSImportScheduledProcess.importPDS();
                    } finally {
                        ServerSessionMgr.endNestedSession();
                    }
                    break;
                }

                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(firstBusinessUnitOfPlant);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                }

                PDSImportScheduledProcess PDSImportScheduledProcess = Main.getBean(PDSImportScheduledProcess.class);
                PDSImportScheduledProcess.initialize(plantProcess);
                PDSImportScheduledProcess.importPDS();
                break;
            }
            case 82: {
                ProcessCleanUpLogs processCleanUpLogs = Main.getBean(ProcessCleanUpLogs.class);
                processCleanUpLogs.run(plantProcess);
                break;
            }
            case 83: {
                Main.getBean(HTSFinancialStockTransactionProcessing.class).runCollectProcess(plantProcess);
                break;
            }
            case 84: {
                Main.getBean(HTSFinancialStockTransactionProcessing.class).runExportProcess(plantProcess);
                break;
            }

            case 85: {
                // Process 85 always runs in a nested dummy session whose first business unit is
                // given the process's plant.
                BusinessUnit firstBUSettle = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                pdBusinessUnit.loadInfo(firstBUSettle);

                Session dummySessionSettle = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySessionSettle);
                    dummySessionSettle.setBusinessUnit(firstBUSettle);
                    dummySessionSettle.getCurrentBusinessUnit().setPlant(plantProcess.getPlant());

                    SettleWebCatalogRoutesProcessing settleWebCatalogRoutesProcessing = Main.getBean(SettleWebCatalogRoutesProcessing.class);
                    settleWebCatalogRoutesProcessing.runProcess(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }
            case 86: {

                ProcessCleanUpWearers processCleanUpWearers = Main.getBean(ProcessCleanUpWearers.class);
                processCleanUpWearers.initialize(plantProcess);
                processCleanUpWearers.run();
                break;
            }
            case 87: {
                // Process 87 needs a log job; when none was created it makes one with workstation
                // -1 and attaches it before the revenue growth run.
                if (plantProcess.getAbsLogProcessJob() == null) {
                    LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

                    ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
                    contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
                    contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
                    contextAbsLogprocess.setWorkstationID(-1L);

                    AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                    plantProcess.setAbsLogProcessJob(absLogProcessJob);
                }

                Main.getBean(BusinessIntelligenceProcessing.class).runRevenueGrowthProcess(plantProcess);

                // This is the only assignment of the returned ID, so only process 87 returns a
                // real log job ID.
                if (plantProcess != null) {
                    absLogProcessJob_id = plantProcess.getAbsLogProcessJob().getID();
                }

                break;
            }
            case 90: {
                // Process 90 runs the scheduled script in phase 2 and stores the execution row
                // with the script text, reference and comment. On failure it sets status 5 and
                // throws with the script's error message, after the row has been written.
                if (plantProcess.getScheduledScript() != null && plantProcess.getScheduledScript().isActive()) {
                    DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
                    databaseScriptExecution.setResult(0);
                    String errMsg = "";
                    try {
                        Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 2);
                    } catch (Exception e) {
                        databaseScriptExecution.setResult(1);
                        errMsg = e.getMessage(); //Add Error Message if script not executed gracefully
                    }
                    databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
                    databaseScriptExecution.setTimestamp(lastRun);
                    databaseScriptExecution.setScript(plantProcess.getScheduledScript().getScript());
                    databaseScriptExecution.setReference(reference);
                    databaseScriptExecution.setComment(comment);
                    pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());
                    if (databaseScriptExecution.getResult() == 1) {
                        plantProcess.setStatus(5);
                        throw new ServerArchipelException(errMsg);
                    }
                }
                break;
            }

            case 91: {
                sqProcess.runExportInvoicesToEtra(plantProcess);
                break;
            }
            case 92: {
                // Processes 92 and 93 call the same database routine as import and export. Any
                // non-zero return is turned into an exception carrying that value.
                int imResult = processWmuWebSales(true, plantProcess.getID());
                if (imResult != 0) {
                    throw new ServerArchipelException("Returned value " + imResult);
                }
                break;
            }
            case 93: {
                int exResult = processWmuWebSales(false, plantProcess.getID());
                if (exResult != 0) {
                    throw new ServerArchipelException("Returned value " + exResult);
                }
                break;
            }
            case 94: {
                ProcessExportToItella processExportToItella = Main.getBean(ProcessExportToItella.class);
                processExportToItella.run(plantProcess);
                break;
            }
            case 95: {
                ProcessCleanUpHistInvData processCleanUpHistInvData = Main.getBean(ProcessCleanUpHistInvData.class);
                processCleanUpHistInvData.run(plantProcess);
                break;
            }
            case 96: {

                Main.getBean(ProcessImportLctTransactions.class).run(plantProcess);
                break;
            }
            case 97: {
                // A non-zero purge result becomes an exception that points to the log file.
                int purgeResult = genericPurge(plantProcess.getPlant().getID(), plantProcess.getID());
                if (purgeResult != 0) {
                    throw new ServerArchipelException("Error running generic purge! Check logfile...");
                }
                break;
            }
            case 98: {

                // Processes 98, 99 and 145 load the plant and business unit, then check the credit
                // card gateway setting. On a mismatch they return straight away, skipping the
                // post-script and the final status update.
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!checkCreditCardSettings(plantProcess)) {
                    return absLogProcessJob_id;
                }

                Main.getBean(ProcessCreditCardTransactionOrbital.class).exportTransactions(plantProcess);
                break;
            }
            case 99: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!checkCreditCardSettings(plantProcess)) {
                    return absLogProcessJob_id;
                }

                Main.getBean(ProcessCreditCardTransactionOrbital.class).importTransactions(plantProcess);
                break;
            }

            // Processes 100 and 101 pick the report sender bean by ID. The last argument is true
            // only for 100.
            case 100:
            case 101: {
                SendReportsByEmail sendReportsByEmail = null;

                switch (col) {
                    case 100:
                        sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
                        break;
                    case 101:
                        // The sender for 101 needs a session business unit, loaded only when
                        // missing.
                        if (getSession().getCurrentBusinessUnit() == null) {
                            loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                        }
                        sendReportsByEmail = Main.getBean(SendConsignmentNotesByEmail.class);
                        break;
                    default:
                        sendReportsByEmail = null;
                        break;
                }

                if (sendReportsByEmail != null) {
                    sendReportsByEmail.sendReportsByEmail(plantProcess, plantProcess.getAbsLogProcessJob(), col == 100);

                    // A status of 3 or 6 after sending is stored at once and the run ends.
                    if (hasStatusForToLogAndReturn(plantProcess)) {
                        plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                        return absLogProcessJob_id;
                    }
                }
                break;
            }


            case 102:
                Main.getBean(ProcessInactivateCustomerDeliverySchemes.class).run(plantProcess);
                break;

            case 103: {
                Session dummySession103 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession103);
                    ProcessPrintPickOrders processPrintPickOrders = Main.getBean(ProcessPrintPickOrders.class);
                    processPrintPickOrders.run(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 104: {
                // Non-zero results from the pool item loss routine become exceptions carrying the
                // value.
                int lossResult = processLossForPoolItems(plantProcess.getID());
                if (lossResult != 0) {
                    throw new ServerArchipelException("Returned value " + lossResult);
                }
                break;
            }

            case 105: {
                Session dummySession105 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession105);
                    StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
                    statementGeneratorProcess.generateFinanceCharges(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 106: {
                Session dummySession106 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession106);
                    // Process 106 sets a workstation inside the nested session before statements
                    // are generated with type 106.
                    loadFirstWorkstationCode(plantProcess.getPlant().getID());
                    StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
                    statementGeneratorProcess.generatePrintAndExportStatements(106, plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 107: {
                Session dummySession107 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession107);
                    pdPlantProcess.processExportInvoicesToGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 108: {
                Session dummySession114 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession114);
                    ProcessExportInvoicesToPDF processExportInvoicesToPDF = Main.getBean(ProcessExportInvoicesToPDF.class);
                    processExportInvoicesToPDF.run(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 109: {
                Session dummySession109 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession109);
                    pdPlantProcess.processImportCustomersOnHoldFromGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }
            case 110: {
                Session dummySession110 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession110);
                    pdPlantProcess.processImportSalesItemCostFromGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 111: {
                Session dummySession111 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession111);
                    pdPlantProcess.processImportDirectSalesItemFromGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 112: {
                Session dummySession112 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession112);
                    pdPlantProcess.processExportDispatchedSalesItemToGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 113: {
                Session dummySession113 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession113);
                    ProcessExportInvoicesSMG processExportInvoicesSMG = Main.getBean(ProcessExportInvoicesSMG.class);
                    processExportInvoicesSMG.exportInvoices(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 114: {
                Session dummySession114b = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession114b);
                    StatementGeneratorProcess proc = Main.getBean(StatementGeneratorProcess.class);
                    // Process 114 generates finance charges before printing and exporting
                    // statements, so the statements can include those charges.
                    proc.generateFinanceCharges(plantProcess);
                    proc.generatePrintAndExportStatements(114, plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 115: {
                Session dummySession115 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession115);
                    ProcessEmailPOD processEmailPOD = Main.getBean(ProcessEmailPOD.class);
                    processEmailPOD.runScheduledProcess(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 116: {
                // Processes 116 to 136 without a session block call the private delegates further
                // down, which forward straight to a data-access object.
                processFillSizeRatio(plantProcess.getPlant().getID(), plantProcess.getID());
                break;
            }

            case 117: {
                Session dummySession116 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession116);
                    Main.getBean(ProcessSaperionPDFArchiving.class).doExport(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 118: {
                processUpdateDeliveryVariationsLLG(plantProcess.getID());
                break;
            }
            case 119: {
                processScrutiny(plantProcess.getPlant().getID(), plantProcess.getID());
                break;
            }
            case 120: {
                processDetermineSlowFastMovers(plantProcess.getID());
                break;
            }
            case 121: {
                Session dummySession119 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession119);
                    processCompleteWeighingTickets(plantProcess.getPlant());
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }
            case 122: {
                processAddORDVToExistingPN(plantProcess.getPlant().getID());
                break;
            }
            case 123: {
                processAutoCompleteCleanroomCharges(plantProcess);
                break;
            }

            case 125: {
                processImportContractPurchaseOrder();
                break;
            }
            case 126: {
                processDeliveredQuantitiesPlannedData(plantProcess.getPlant().getID(), plantProcess.getID(), plantProcess.getSystemUserID());
                break;
            }
            case 127: {
                processRecalculateNormStockLevels(plantProcess);
                break;
            }
            case 128: {
                processRecalculateStandardDeliveries(plantProcess);
                break;
            }
            case 129: {
                processFillWeightBasedDeliveryHistory(plantProcess.getPlant().getID(), plantProcess.getSystemUserID(), plantProcess.getID());
                break;
            }
            case 130: {
                processSendContainerUsageReportByEmail(plantProcess);
                break;
            }
            case 131: {
                processImportPERLStockCounts(plantProcess.getPlant().getID());
                break;
            }
            case 132: {
                processDeliveryEfficiencyCheck(plantProcess.getPlant().getID());
                break;
            }

            case 133: {
                processChargeToProductWeekly(plantProcess);
                break;
            }
            case 134: {
                processChargeToProductDaily(plantProcess);
                break;
            }
            case 135: {
                processCloseRemitBatchPortal();
                break;
            }
            case 136: {
                pdPlantProcess.processFillProdProcBufferSnapshot(plantProcess);
                break;
            }
            case 137: {
                Session dummySessionSettleSubcontractorRoutes = serverSessionMgr.createDummySession(plantProcess.getPlant());
                BusinessUnit firstBUSettleSubcontractorRoutes = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                // The dummy session gets the first business unit before it is started as the
                // nested session.
                dummySessionSettleSubcontractorRoutes.setBusinessUnit(firstBUSettleSubcontractorRoutes);
                try {
                    ServerSessionMgr.startNestedSession(dummySessionSettleSubcontractorRoutes);

                    SettleSubcontractorRoutesProcessing settleSubcontractorRoutesProcessing = Main.getBean(SettleSubcontractorRoutesProcessing.class);
                    settleSubcontractorRoutesProcessing.runProcess(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 139: {
                processFillDeliveryAverage(plantProcess);
                break;
            }
            case 140: {
                processCreateResidentialInscan(plantProcess);
                break;
            }

            case 141: {
                procesCalculateChippingRateStandardFormula(plantProcess);
                break;
            }

            case 142: {
                procesCalculateChippingRateDeviatingFormula(plantProcess);
                break;
            }
            case 143: {
                processAutomaticRenewalFOCA(plantProcess);
                break;
            }
            case 144: {
                Main.getBean(SendDocumentsByEmail.class).sendEmail(plantProcess);
                break;
            }
            case 145: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                if (!checkCreditCardSettings(plantProcess)) {
                    return absLogProcessJob_id;
                }
                Main.getBean(ProcessCreditCardTransactionUSAEPay.class).processCreditCardTransactions(plantProcess);
                break;
            }
            case 146: {
                pdPlantProcess.load(plantProcess);
                Main.getBean(HungarianTaxExport.class).doProcessForScheduler(plantProcess);
                break;
            }
            case 147: {
                // Process 147 also runs finance charges first, then generates statements, inside a
                // nested dummy session.
                Session dummySession138 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession138);
                    StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
                    statementGeneratorProcess.generateFinanceCharges(plantProcess);
                    statementGeneratorProcess.generateStatements(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }
            case 148: {
                pdPlantProcess.processGenerateDeliveryLot(plantProcess);
                break;
            }
            case 149: {
                Main.getBean(ProcessFillRouteStatusControl.class).callFillRouteStatusControl(plantProcess);
                break;
            }
            case 150: {
                pdPlantProcess.load(plantProcess);
                Main.getBean(HungarianTaxExportXML.class).exportInvoicesByScheduler(plantProcess);
                break;
            }
            case 151: {
                // ScheduledProcessRunnerWithLog wraps the given worker bean with this plant
                // process's logging; the same wrapper is used by many cases below.
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(MarkItemsLostPerBU.class));
                break;
            }

            case 152: {
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(FindItemsLostPerBU.class));
                break;
            }
            case 153: {
                markContactsAsClosed(plantProcess);
                break;
            }
            case 154: {
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ExportToGalaxie.class));
                break;
            }
            case 155: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                // For processes 155, 157, 160, 162, 174 and 178 the worker runs only when
                // isProcessActiveAndStartedForCurrentPlant returns false for that process ID. Any
                // status check after it runs either way.
                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(155)) {
                    Main.getBean(ProcessCreateCreditCardTransactions.class).doProcess(plantProcess);
                }
                // A status of 3 is stored at once and the run ends without the post-script.
                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 156: {
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCleanUpLostItemsFlags.class));
                break;
            }

            case 157: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(157)) {
                    // The factory picks the credit card implementation; this case only calls its
                    // processCreditCardTransactions.
                    ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().processCreditCardTransactions(plantProcess);
                }
                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 158: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                Main.getBean(ProcessRefreshCreditCardTokens.class).execute(plantProcess);
                break;
            }

            case 159: {
                Main.getBean(WorkOrderReplenismentProcessing.class).generateWorkOrderReplenishment(plantProcess);
                break;
            }

            case 160: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(160)) {
                    Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessImportVertexBCITaxResponse.class));
                }
                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 161: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                // Cases from here on that load the first workstation code need one in the session,
                // and it is loaded only when the session has none.
                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessAutomaticSettlement.class));

                // For processes 161, 172 and 173 only status 6 ends the run early; 168, 175, 176,
                // 177, 179 and 183 also stop on 3; 170 and 171 stop only on 3.
                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 162: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(162)) {
                    Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessVertexAddressCleaning.class));
                }
                break;
            }

            case 163: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessBillingMethod6Recalculation.class));
                break;
            }

            case 164: {
                Main.getBean(ProcessAutoSoilRecalculation.class).doProcess(plantProcess);
                break;
            }

            case 168: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessGenerateGarmentDeliveryNotes.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 169: {
                Main.getBean(ProcessWearerInventoryMovement.class).doProcess(plantProcess);
                break;
            }
            case 170: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCleanUpNegativeDeliveryVariations.class));

                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 171: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessGenerateRouteControls.class));

                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 172: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessTeleserviceImportContact.class));

                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 173: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessTeleserviceExport.class));

                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 174: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(174)) {
                    Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessStoreRouteChangesForSmartBarcodes.class));
                }
                break;
            }
            case 175: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCreatePutUpDocs.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }

                break;
            }
            case 176: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCreateDeliveryDocs.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 177: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessAutoSettlementPreviousWeek.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }

                break;
            }

            case 178: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(178)) {

                    Main.getBean(ProcessSmallValueWriteOff.class).execute(plantProcess);

                }
                break;
            }
            case 179: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessERPImportUntaxedInvoices.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;

            }
            case 180: {

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(RemoveDuplicateFlag.class));
                break;

            }
            case 181: {
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessRouteFinalization.class));
                break;

            }
            case 182: {
                // Process 182 cleans the audit trail tables and ignores the plant process.
                Main.getBean(DBToolSQLHelper.class).cleanupAuditTrailTables();
                break;
            }
            case 183: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessGenerateWeighingTickets.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 998: {

                // Processes 998 and 999 create a dummy session with the first business unit but do
                // not start it as a nested session. The user ID passed is the system user profile
                // of the session returned by getSession.
                Session dummySession148 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                BusinessUnit firstBU148 = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                dummySession148.setBusinessUnit(firstBU148);
                Main.getBean(ProcessUSPSImportExport.class).callImportContractPOProcedure(plantProcess, getSession().getSysUserProfile().getID());
                break;
            }

            case 999: {

                Session dummySession149 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                BusinessUnit firstBU149 = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                dummySession149.setBusinessUnit(firstBU149);
                Main.getBean(ProcessUSPSImportExport.class).callImportFedStripPOProcedure(plantProcess, getSession().getSysUserProfile().getID());
                break;
            }

        }


        // Processes listed in isProcessForToLogAndReturn with status 3 or 6 have their status
        // stored here and end without the post-script.
        if (hasToLogAndReturn(plantProcess, col)) {
            plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);

            return absLogProcessJob_id;
        }

        // An active post-script runs in phase 3 and is recorded like the pre-script. A failure
        // stores status 5 and ends the run.
        if (plantProcess.getPostScript() != null && plantProcess.getPostScript().isActive()) {
            DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
            databaseScriptExecution.setResult(0);
            try {
                Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 3);
            } catch (Exception e) {
                databaseScriptExecution.setResult(1);
            }
            databaseScriptExecution.setDatabaseScript(plantProcess.getPostScript());
            databaseScriptExecution.setTimestamp(lastRun);

            pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());

            if (databaseScriptExecution.getResult() == 1) {
                plantProcess.setStatus(5);
                plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                return absLogProcessJob_id;
            }
        }
        // For processes 98, 99 and 137 a final status of 3 rolls back the current transaction
        // before the status is written.
        if (plantProcess.getStatus() == 3 && (col == 99 || col ==
                98 || col == 137)) {

            Transaction.rollback();
        }
        // Any status below 3 is stored as 2; status 3 and above are stored unchanged. Example: a
        // worker that leaves status 1 ends as 2, while status 4 stays 4.
        if (plantProcess.getStatus() < 3) {
            plantProcess.setStatus(2);
            plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
        } else {
            plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
        }

        return absLogProcessJob_id;
    }

    private boolean hasToLogAndReturn(PlantProcess plantProcess, int process){
        // True only when both the process ID is listed and the status is 3 or 6.
        return isProcessForToLogAndReturn(process) && hasStatusForToLogAndReturn(plantProcess);
    }

    // process types whose finished runs are logged and returned
    private boolean isProcessForToLogAndReturn(int process){
        // Ten IDs: 19, 20, 78, 86, 113, 127, 128, 130, 162 and 163. The order of the checks has no
        // effect.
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
        // Statuses 3 and 6 are the two values that stop a run early throughout
        // runProcessWithinTrans.
        return plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3;
    }

    private AbsLogProcessJob createAbsLogProcessJob(PlantProcess plantProcess, String reference, String comment, int col) throws ServerArchipelException {

        // A log destination of -1 turns database log jobs off. The value 2 additionally writes the
        // job to a file.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
        AbsLogProcessJob absLogProcessJob = null;
        // some columns never get a log job of their own
        if (settingLogDestination > -1 &&
                col != 90  && col != 83  && col != 92  && col != 93 && col != 104 && col != 91 &&
                col != 120 && col != 126) {
            // A normal log job is made for every process except the eight listed IDs. Example:
            // process 75 with destination 2 gets a job that also writes to file.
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
            // Example: process 90 with a reference gets a job with workstation -1 and no file
            // output; process 90 without a reference gets no job at all.
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
            contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
            contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
            contextAbsLogprocess.setWorkstationID(-1L);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            absLogProcessJob.setWriteAlsoInFile(false);
        }
        // The reference and comment are written only when a job exists to hold them.
        if (absLogProcessJob != null && reference != null) {
            writeReferenceAndCommentToDB(absLogProcessJob, reference, comment);
        }
        // Always overwrites the process's log job, with null when none was made; later steps read
        // the job from the plant process.
        plantProcess.setAbsLogProcessJob(absLogProcessJob);
        return absLogProcessJob;
    }

    private void loadFirstWorkstationCode(long plantID) throws ServerArchipelException{
        // Only fills a workstation when the session has none or its ID is 0; a placeholder with ID
        // -1 counts as set. The workstation loaded is the one whose code is the plant's first
        // workstation code.
        if(getSession().getWorkstation() == null || getSession().getWorkstation().getID() == 0){
            String workstationCode = pdWorkstation.getFirstWorkstationCode(plantID);
            Workstation  dummyWorkstationDW = (Workstation)pdWorkstation.getWorkstation(workstationCode);
            getSession().setWorkstation(dummyWorkstationDW);
        }
    }

    private void loadPlantAndBuInfoIntoCurrentSession(PlantProcess plantProcess) throws ServerArchipelException {
        // Reloads the plant process, then always replaces the session's business unit with the
        // plant's first one and sets its plant to the process's plant. The cases of 69 and 75 only
        // fill a missing one.
        pdPlantProcess.load(plantProcess);
        BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
        pdBusinessUnit.loadInfo(bu);
        getSession().setBusinessUnit(bu);
        getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
    }
    public boolean checkCreditCardSettings(PlantProcess plantprocess) throws ServerArchipelException {
        // Read before the process ID check, so a missing CREDITCARDGATEWAY setting fails every
        // caller, including those whose combination is allowed.
        int creditCardGateway = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CREDITCARDGATEWAY");
        long processId = plantprocess.getProcess().getID();
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res",getSession().getLocale());

        // Rejects processes 98 and 99 when the gateway is 1, and process 145 when it is 0.
        // Example: process 99 with gateway 0 returns true; with gateway 1 it writes the
        // msgInvalidCreditCardSetting line, sets status 3 and returns false.
        if (((processId == 99L ||
                processId == 98L)&& creditCardGateway == 1) ||
                (processId == 145L && creditCardGateway == 0)) {
            ScheduledProcessLogFile logProcessing = null;
            long absLogProcessJobID = -1;
            int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
            // The database log job ID is used only when database logging is on and the destination
            // is not 1; otherwise -1 is passed to the log file.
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
        // All four conditions must hold: the WISBASIS or BKLBASIS module, FREEOFCHARGEINCPLPERDATE
        // true, FREEOFCHARGECPL equal to 2, and a non-zero OVERUSECONTRACTRENEWAL. Example:
        // renewal value 3 calls renewContract with 3; FREEOFCHARGECPL 1 does nothing.
        boolean hasModule =  systemSettingsAndModulesMgr.hasModule(ABSModules.WISBASIS) ||
                systemSettingsAndModulesMgr.hasModule(ABSModules.BKLBASIS);
        boolean freeOfChargeInCplPerDate = systemSettingsAndModulesMgr.getBooleanSettingValue(plantprocess.getPlant(), "FREEOFCHARGEINCPLPERDATE");
        int freeOfChargeCpl = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "FREEOFCHARGECPL");
        int overuseContractRenewal = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(),"OVERUSECONTRACTRENEWAL");
        boolean isProcessAvailable = hasModule && freeOfChargeInCplPerDate && freeOfChargeCpl == 2 && (overuseContractRenewal != 0);
        if(!isProcessAvailable){
            return;
        }
        ProcessAutomaticRenewalFOCA process = Main.getBean(ProcessAutomaticRenewalFOCA.class);
        process.renewContract(plantprocess, overuseContractRenewal);
    }
    public void generateTurnoverForecast(Plant plant, int year, int fromWeekNo, int toWeekNo, boolean skip) throws ServerArchipelException {
        // Builds one parameter DTO and reuses it for every business unit, changing only its
        // business unit each time round the loop.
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
        // Filters the business units on plantID with this plant's ID; an empty or null result
        // returns before any forecast runs.
        sc.addCondition("plantID", 1, Long.valueOf(plant.getID()), 9);
        ArrayList businessUnits = pdBusinessUnit.getCollection(sc);
        if(businessUnits == null || businessUnits.isEmpty()) return;
        Iterator it = businessUnits.iterator();
        while (it.hasNext()) {
            BusinessUnit bu = (BusinessUnit) it.next();
            bu.setPlant(plant);
            // The session's business unit is switched to each unit in turn and stays on the last
            // one after the loop.
            getSession().setBusinessUnit(bu);
            invoiceParamForTurnoverDTO.setBusinessUnit(bu);
            new ProxyCallbackProgressListener(null);
            // Customers are selected over the number range 0 to 999999999999 for this business
            // unit.
            ArrayList customers = pdCustomer.getCustomersToInvoice(-1, 0, 999999999999L, false, false, null, bu, false);
            invoiceGeneratorTurnoverForecast.doGenerate(customers, invoiceParamForTurnoverDTO);
        }
    }

    private void procesCalculateChippingRateDeviatingFormula(PlantProcess plantprocess) throws ServerArchipelException {
        ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
        // The deviating formula passes 2 to the chipping rate calculation; the standard formula
        // below passes 1.
        processChippingRate.calculateChippingPercentage(plantprocess, 2);
    }

    private void procesCalculateChippingRateStandardFormula(PlantProcess plantprocess) throws ServerArchipelException {
        ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
        processChippingRate.calculateChippingPercentage(plantprocess, 1);
    }
    private int processLossForPoolItems(long plantProcessId) throws SQLException {
        // The three int-returning delegates below return a database routine's result;
        // runProcessWithinTrans treats any non-zero value as an error.
        return pdInvoiceHeader.processLossForPoolItems(plantProcessId);
    }

    private int processWmuWebSales(boolean isImportProcess, long plantProcessId) throws SQLException {
        return pdInvoiceHeader.processWmuWebSales(isImportProcess,plantProcessId);
    }

    private int genericPurge(long plantId, long plantProcessId) throws ServerArchipelException {
        return pdInvoiceHeader.genericPurge(plantId, plantProcessId);
    }

    public void updateCDNResidentialPrinterQueueRecord(long uiID, long clientDeliveryNoteID) throws ServerArchipelException {
        // Links the residential print queue row of the item to the client delivery note.
        pdPrintQueueResidentialItem.updateClientDeliveryNote(uiID, clientDeliveryNoteID);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, boolean isReprint, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException {
        // Uses the session's workstation code as the station number; the overloads below fill
        // patching false and fromWebApp false.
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
        int chargeResidentialLabels;
        try{
            // The setting is read before the null check on po. A read failure is logged and counts
            // as 1, charging all labels except free ones.
            chargeResidentialLabels = systemSettingsAndModulesMgr.getIntSettingValue("CHARGERESIDENTIALLABELS");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            chargeResidentialLabels = 1;
        }
        if(po == null) return null;

        // po must be a UniqueResidentialItem; any other class fails on this cast.
        UniqueResidentialItem uri = (UniqueResidentialItem)po;
        
        // The client is loaded with its details, its customer and the customer's residential
        // settings. lockAndGetUpdateInfo runs before the free-label count may be decremented and
        // stored.
        Client client = pdClient.getClientByID(uri.getClient().getID());
        pdClient.loadDetails(client);
        pdCustomer.loadInfo(client.getCustomer());
        pdClient.lockAndGetUpdateInfo(client);

        CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
        pdCustomerResidentialSettings.load(crs);
        client.getCustomer().setCustomerResidentialSettings(crs);
        
        Product product = null;
        // Only a UniqueResidentialItemProduct carries a product; for other items null is passed to
        // the business unit calculation, and the label is marked not preprinted.
        if(uri instanceof UniqueResidentialItemProduct) {
            product = ((UniqueResidentialItemProduct)uri).getProduct();            
        }
        
        BusinessUnit businessUnitForPrintCalculated;
        businessUnitForPrintCalculated = Main.getBean(PWBMgr.class).calculateBusinessUnitForPrintingLabels(client.getCustomer(), product);

        BusinessUnit invoicedBU = null;
        long invoicedBU_ID = -1;
        
        // The invoicing unit comes from the customer's activities for the session's business unit.
        // A result of -1 or less falls back to the session's business unit, while 0 counts as
        // found.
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
        // Without the FAKT module no free label is used up and the label is never chargeable.
        if(hasModuleFakt) {
            if (client != null && client.getBillingInfo() != null) {
                existsFreeOfChargeLabels = client.getBillingInfo().getLabelsFreeOfCharge() > 0;
            }
            // Example with 2 free labels: setting 1 uses one up and does not charge; setting 3 on
            // a reprint charges and keeps both; setting 5 on a new label uses one up and does not
            // charge. With 0 free labels, setting 5 charges a new label only when
            // userSaysToInvoice is true. Any other setting value leaves the label charged with
            // nothing used up.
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
                    decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
                    chargeLabel = isReprint || (!existsFreeOfChargeLabels && userSaysToInvoice);
                    break;
                case 4:
                    decrFreeOfCharge = !isReprint &&  existsFreeOfChargeLabels;
                    chargeLabel = !isReprint && !existsFreeOfChargeLabels;
                    break;
                case 5:
                    decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
                    chargeLabel = !isReprint && !existsFreeOfChargeLabels && userSaysToInvoice;
                    break;
                default:
                    break;
            }
            // The decremented count is stored on the client at once, before the queue row is
            // created.
            if (decrFreeOfCharge) {
                client.getBillingInfo().setLabelsFreeOfCharge(client.getBillingInfo().getLabelsFreeOfCharge() - 1);
                pdClient.store(client);
            }
        }
        // labels requested from the web app are never charged
        if(fromWebApp) {
            // A web app request clears the charge after the FAKT block, so a free label can still
            // have been used up.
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
        // The row is created first so that server printing and the print line can refer to its ID.
        printQueue.setID(pdPrintQueueResidentialItem.create(printQueue));

        // Printers with GeneratePrintFile 1 or 2 return the print line on the queue object; any
        // other value prints on the server without committing.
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

    public ArrayList<?> exportInvoiceAppendixes(SendReportsFromServer sendReportsFromServer, InvoiceHeader ih, Language language, boolean filterOnCustomerLanguage, int copyNumber, String sysSettingWeighingUnit) {
        // The result always has two entries: index 0 holds the total page count and index 1 the
        // list of exported file names, both empty or 0 when there is nothing to export.
        ArrayList<Object> returnedData = new ArrayList<>(2);
        int totalPages = 0;
        ArrayList<String> allPdfFiles = new ArrayList<>();
        ArrayList<InvoiceAppendix> appendixes = null;
        InvoiceAppendix invoiceAppendix = null;

        try {
            // A failure reading the appendixes is only logged, giving an empty result instead of
            // an exception.
            appendixes = retrieveInvoiceAppendixes(ih.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            appendixes = null;
        }

        if (appendixes != null && !appendixes.isEmpty()) {
            for (Iterator<InvoiceAppendix> itIa = appendixes.iterator(); itIa.hasNext(); ) {
                invoiceAppendix = itIa.next();
                // Appendixes of type 18 are left out of copies, that is whenever copyNumber is
                // above 0.
                if (invoiceAppendix.getInvoiceAppendixType() == 18 &&
                        copyNumber > 0) continue;
                try {
                    String aFileName = sendReportsFromServer.exportInvoiceAppendix(ih, invoiceAppendix, language, filterOnCustomerLanguage, ih.getDebtor().getNumber(), sysSettingWeighingUnit, null);
                    if (aFileName != null && !"".equalsIgnoreCase(aFileName.trim())) {
                        // The page count is read from the exporter right after each export, so it
                        // belongs to that file. Example: appendixes giving 2 pages, a blank file
                        // name, then 3 pages return 5 and two file names.
                        int aPages = sendReportsFromServer.getPageCount();
                        totalPages += aPages;
                        allPdfFiles.add(aFileName);
                    }
                } catch (Exception e) {
                    // A failed appendix is logged and skipped; the remaining appendixes are still
                    // exported.
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
        }

        returnedData.add(0, totalPages);
        returnedData.add(1, allPdfFiles);

        return returnedData;
    }

    private ArrayList<InvoiceAppendix> retrieveInvoiceAppendixes(long invoiceId) throws ServerArchipelException {
        ArrayList<InvoiceAppendix> cachedInvoiceAppendixes = null;
        SelectionCriteria sc = new SelectionCriteria();
        // Filters the invoice's appendixes on reporttype 2 before asking which ones to print.
        sc.addCondition("reporttype", 2, Integer.valueOf(2), 9);
        cachedInvoiceAppendixes = pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceId, sc, true, false, false);
        return cachedInvoiceAppendixes;
    }

    private void invoiceJob(PlantProcess plantprocess, BusinessUnit firstBU) throws ServerArchipelException {
        logger.info("Process InvoiceJob ");
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceJob_Res", getSession().getLocale());
        Date startDate = Date.valueOf(LocalDate.now());
        boolean isCreateInvoice = false;
        // INVOICEJOBLOGDIR is passed to the generator and to the summary as the place for their
        // files.
        String invoiceJobLogDir = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(), "INVOICEJOBLOGDIR");
        logger.info("invoiceJobLogDir = " + invoiceJobLogDir);

        boolean settingStoreTestInvoiceJob = systemSettingsAndModulesMgr.getBooleanSettingValue(plantprocess.getPlant(), "STORETESTINVINVOICEJOB");

        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());

        // Retrieve the id of the related AbsLogProcessJob
        long absLogProcessJobID = -1;
        // The database log job ID is used only when database logging is on and the destination is
        // not 1.
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }

        ScheduledProcessLogFile logProcessInvoiceJob = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, settingLogDestination);
        try {
            // Schedules due on today's date. The list is consumed by the loop, and processed
            // schedules move to the copy list for the closing steps.
            ArrayList<InvoiceJobSchedule> invoicejobSchedules = pdInvoiceJob.getInvoiceJobScheduleForProcess(startDate);
            ArrayList<InvoiceJobSchedule> invoicejobSchedules_copy = new ArrayList<>();
            Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU = new Hashtable<>();
            String folder = "";
            boolean existSQProcess = false;
            boolean useOldSQ = false;
            int i = 0;
            logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgInvJob_processing"));
            logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgStartDateTime") + " " + DateFormat.getDateTimeInstance().format(startTimestamp));
            // The loop runs until every schedule has been processed. A schedule that is waiting
            // advances the index; a processed one is removed and the index resets to 0.
            while (!invoicejobSchedules.isEmpty()) {
                // check if we need to use the old SQ routine
                InvoiceJobSchedule invoiceJobSchedule = invoicejobSchedules.get(i);
                InvoiceJob ij = new InvoiceJob(invoiceJobSchedule.getInvoiceJob().getID());
                pdInvoiceJobSchedule.load(invoiceJobSchedule);
                pdInvoiceJob.loadInfo(ij);
                // The old SQ routine applies only to invoice type 3 with run type 0.
                useOldSQ = (ij.getInvoiceType() == 3 && invoiceJobSchedule.getTypeRun() == 0);
                existSQProcess = pdPlantProcess.checkExistSQProcessForInvoiceJob(invoiceJobSchedule.getInvoiceJob(), useOldSQ);
                // While an SQ process exists for the job, the schedule gets status 6 and is
                // skipped. After a full pass over waiting schedules the thread sleeps 300000 ms,
                // five minutes, and starts again at index 0. Example: with one waiting schedule,
                // every pass ends in a five-minute sleep until its SQ process is gone.
                if (existSQProcess && !useOldSQ) {
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(6L, invoiceJobSchedule.getID());
                    i++;
                    if (invoicejobSchedules.size() == i) {
                        Thread.sleep(300000);
                        i = 0;
                    }

                } else {
                    // Status 2 is written for the schedule before its invoices are generated.
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(2L, invoiceJobSchedule.getID());

                    // we create one invoice per business unit.
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("invoiceJob", 1, Long.valueOf(invoiceJobSchedule.getInvoiceJob().getID()), 9);
                    ArrayList<InvoiceJobBusinessUnit> invoiceJobBusinessUnits = pdInvoiceJobBusinessUnit.getCollection(sc);

                    if (invoiceJobBusinessUnits != null && !invoiceJobBusinessUnits.isEmpty()) {
                        pdInvoiceJob.loadDetails(ij);

                        logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " + ij.getCode() + " " + ((invoiceJobSchedule.getTypeRun() != 0) ? res.getString("msgStep1") : res.getString("msgGenerate")) + " " + res.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));

                        invoiceJobSchedule.setInvoiceJob(ij);
                        for (Iterator<InvoiceJobBusinessUnit> it = invoiceJobBusinessUnits.iterator(); it.hasNext(); ) {
                            InvoiceJobBusinessUnit ijbu = it.next();
                            // A business unit is invoiced when its invoice frequency ID is not
                            // -999, or, failing that, when the job's cluster has a non-zero
                            // frequency.
                            boolean processForBU = pdInvoiceJob.getInvoiceFrequencyID(ijbu.getBusinessUnit().getID()) != -999;

                            if (!processForBU && invoiceJobSchedule.getInvoiceJob().getCluster() != null) {
                                processForBU = pdInvoiceJob.getInvoiceFrequencyFromCluster(invoiceJobSchedule.getInvoiceJob().getCluster().getID()) != 0;
                            }

                            if (processForBU) {
                                // Each business unit generates in its own nested dummy session for
                                // that unit's plant, ended in the finally block.
                                Session ds = serverSessionMgr.createDummySession(ijbu.getBusinessUnit().getPlant());
                                try {
                                    ServerSessionMgr.startNestedSession(ds);
                                    ds.setBusinessUnit(ijbu.getBusinessUnit());
                                    InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
                                    invoiceJobGenerator.setStartTimestamp(startTimestamp);
                                    isCreateInvoice = invoiceJobGenerator.generateInvoice(invoiceJobSchedule, ijbu, invoiceJobLogDir, absLogProcessJobID, settingStoreTestInvoiceJob);

                                    Hashtable<String, ArrayList<ScheduledProcessLogFile>> fbu = invoiceJobGenerator.getFilesPerBU();
                                    ArrayList<ScheduledProcessLogFile> files = null;
                                    // Files are collected per key made of the unit's email
                                    // address, "||" and the unit's ID, adding to anything gathered
                                    // for the same key by earlier schedules.
                                    if (filesPerBU.containsKey(ijbu.getEmailAddress() + "||" + ijbu.getID())) {
                                        files = filesPerBU.get(ijbu.getEmailAddress() + "||" + ijbu.getID());
                                    } else {
                                        files = new ArrayList<>();
                                    }
                                    if (fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()) != null) {
                                        files.addAll(fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()));
                                    }
                                    filesPerBU.put(ijbu.getEmailAddress() + "||" + ijbu.getID(), files);
                                    // The folder reported by the last generator call is the one
                                    // passed to closeInvoiceJob.
                                    folder = invoiceJobGenerator.getFolder();
                                } finally {
                                    ServerSessionMgr.endNestedSession();
                                }
                            }
                        }
                    }

                    // Status 3 is written when the most recent generateInvoice call reported an
                    // invoice.
                    if (isCreateInvoice) {
                        Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(3L, invoiceJobSchedule.getID());
                    }
                    invoicejobSchedules_copy.add(invoiceJobSchedule);
                    invoicejobSchedules.remove(invoiceJobSchedule);
                    i = 0;
                }

                // Each processed schedule whose run type is not 0 is committed on its own, so work
                // done before a later failure stays stored.
                if (invoiceJobSchedule.getTypeRun() != 0) {
                    Transaction.commit();
                }
            }

            Hashtable<InvoiceJob, List<InvoiceJobSchedule>> allInvoiceJobSchedForInvJob = new Hashtable<>();
            for (Iterator<InvoiceJobSchedule> iterInvoiceJobSched = invoicejobSchedules_copy.iterator(); iterInvoiceJobSched.hasNext(); ) {
                InvoiceJobSchedule invoiceJobSched = iterInvoiceJobSched.next();
                // After the loop, schedules with run type other than 0 and 2 get status 4. Every
                // processed schedule is then grouped by invoice job for the summary and updated
                // after generation.
                if (invoiceJobSched.getTypeRun() != 0 && invoiceJobSched.getTypeRun() != 2) {
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(4L, invoiceJobSched.getID());
                }
                List<InvoiceJobSchedule> invJobSchedForInvJob = new ArrayList<>();
                logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " + invoiceJobSched.getInvoiceJob().getCode() + " " + res.getString("msgStep3") + " " + res.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
                long invjobID = invoiceJobSched.getInvoiceJob().getID();
                for (Enumeration<InvoiceJob> allInvJob = allInvoiceJobSchedForInvJob.keys(); allInvJob.hasMoreElements(); ) {
                    InvoiceJob invoiceJob = allInvJob.nextElement();
                    if (invjobID == invoiceJob.getID()) {
                        invJobSchedForInvJob = allInvoiceJobSchedForInvJob.get(invoiceJobSched.getInvoiceJob());
                    }
                }
                invJobSchedForInvJob.add(invoiceJobSched);
                allInvoiceJobSchedForInvJob.put(invoiceJobSched.getInvoiceJob(), invJobSchedForInvJob);
                pdInvoiceJobSchedule.updateAfterGeneratingProcess(invoiceJobSched);
            }

            // The summary and closing run in one nested dummy session that uses the first business
            // unit passed in.
            Session ds = serverSessionMgr.createDummySession(plantprocess.getPlant());
            try {
                ServerSessionMgr.startNestedSession(ds);
                ds.setBusinessUnit(firstBU);
                InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
                // ********************* WRITE SUMMARY ************************
                invoiceJobGenerator.writeSummary(startTimestamp, allInvoiceJobSchedForInvJob, invoiceJobLogDir, absLogProcessJobID);
                if (filesPerBU != null) {
                    invoiceJobGenerator.setFilesPerBU(filesPerBU);
                }
                invoiceJobGenerator.setFolder(folder);
                invoiceJobGenerator.closeInvoiceJob(invoicejobSchedules_copy, logProcessInvoiceJob, settingStoreTestInvoiceJob);

            } finally {
                ServerSessionMgr.endNestedSession();
            }
        } catch (Exception e) {
            // Any failure in the job is passed to the handler; the finally block ends the log file
            // in every case.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (logProcessInvoiceJob != null) {
                    logProcessInvoiceJob.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }
    }

    private void processImportContractPurchaseOrder() throws SQLException {
        // Runs of processes 116 to 136 are forwarded from here down to one data-access method
        // each, without further checks.
        pdPurchaseOrderHeader.processImportContractPurchaseOrder();
    }

    private void processCloseRemitBatchPortal() throws ServerArchipelException {
        pdRemitBatch.closeAllRemitBatchPortal();
    }

    private void processDeliveredQuantitiesPlannedData(long plantId, long plantProcessId, long systemUserId) throws SQLException {
        pdDeliveryHistory.processDeliveredQuantitiesPlannedData(plantId, plantProcessId, systemUserId);
    }

    private void processRecalculateNormStockLevels(PlantProcess plantprocess) throws SQLException, ServerArchipelException {
        pdDeliveryHistory.processRecalculateNormStockLevels(plantprocess);
    }

    private void processRecalculateStandardDeliveries(PlantProcess plantprocess) throws SQLException, ServerArchipelException {
        pdDeliveryHistory.processRecalculateStandardDeliveries(plantprocess);
    }

    private void processFillSizeRatio(long plantId, long plantProcessId) throws SQLException {
        pdPlantProcess.processFillSizeRatio(plantId, plantProcessId);
    }

    private void processUpdateDeliveryVariationsLLG(long plantProcessId) throws SQLException {
        pdPlantProcess.processUpdateDeliveryDate(plantProcessId);
    }

    private void processScrutiny(long plantId, long plantProcessId) throws SQLException {
        pdPlantProcess.processScrutiny(plantId, plantProcessId);
    }

    private void processAddORDVToExistingPN(long plantId) throws SQLException {
        pdPlantProcess.processAddORDVToExistingPN(plantId);
    }

    private void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException {
        pdPlantProcess.processAutoCompleteCleanroomCharges(plantProcess);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecordFromWeb(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, String stationNumber) throws ServerArchipelException {
        // The web variant fixes no reprint, no user invoicing and no patching, and sets
        // fromWebApp, so the label is never chargeable.
        return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, false, false, false, stationNumber, true);
    }

    private void processDetermineSlowFastMovers(long plantProcessId) throws SQLException {
        pdPlantProcess.processDetermineSlowFastMovers(plantProcessId);
    }

    public void processCompleteWeighingTickets(Plant plant) throws ServerArchipelException {
        try {
            // The plant's departments are loaded only when the plant has none yet.
            if (ABSCollectionsUtils.isEmpty(plant.getAllPlantDepartments())) {
                plant.setAllPlantDepartments(genericLoadAll(plant.getID(), PlantDepartment.class));
            }
            // Weighing tickets not yet processed up to today are fetched and locked for update.
            // Each is handed to the delivery service in turn, and a failure stops the remaining
            // ones.
            List<WeighingTicket> weighingTicketsNotProcessed = pdWeighingTicket.getCollectionForCleanUpAndBlockForUpdate(Date.valueOf(LocalDate.now()));
            for (WeighingTicket weighingTicket : weighingTicketsNotProcessed) {
                deliveryService.processWeighingTicketWithinTrans(weighingTicket);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException {
        try {
            // Update-or-insert keyed on web user and page: an existing row gets the new value,
            // otherwise a new row is created.
            WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
            if (wugs != null) {
                wugs.setValue(value);
                pdWebUserGridSettings.store(wugs);
            } else {
                wugs = new WebUserGridSettings();
                wugs.setWebUser(new WEBUser(webUserID));
                wugs.setPage(page);
                wugs.setValue(value);
                pdWebUserGridSettings.create(wugs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    public void saveWebUserSearchSettings(long webUserID, String page, String property, String value) throws ServerArchipelException {
        try {
            // Same update-or-insert, keyed on web user, page and property.
            WebUserSearchSettings wugs = pdWebUserSearchSettings.getByWebUserIDPageAndProperty(webUserID, page, property);
            if (wugs != null) {
                wugs.setValue(value);
                pdWebUserSearchSettings.store(wugs);
            } else {
                wugs = new WebUserSearchSettings();
                wugs.setWebUser(new WEBUser(webUserID));
                wugs.setPage(page);
                wugs.setProperty(property);
                wugs.setValue(value);
                pdWebUserSearchSettings.create(wugs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private void processFillWeightBasedDeliveryHistory(long plantId, long systemUserID, long plantProcessId) throws SQLException {
        pdPlantProcess.processFillWeightBasedDeliveryHistory(plantId, systemUserID, plantProcessId);
    }
        
    public StringBuilder getLineToPrintLabel(IPrintQueue printQueueObject) throws ServerArchipelException
    {
        // A PrintQueue of a type other than 6, 7, 9 or 10 is reloaded from the database before its
        // line is built; those four types use the ORS line builder without a reload.
        if(printQueueObject instanceof PrintQueue)
        {
            pdLabelPrinter.loadInfo(((PrintQueue)printQueueObject).getLabelPrinter());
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
            // Any other IPrintQueue is treated as a PrintQueueResidentialItem, and its extra print
            // information is loaded before the line is built.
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
        // Writes nothing unless the job ID is positive and a reference is given; each call adds a
        // new part to the job.
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        long absLogProcessJobId = absLogProcessJob.getID();
        if(absLogProcessJobId > 0 && reference != null)
        {
            try
            {
                AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
                absLogProcessJobPart.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobId));
                absLogProcessJobPart = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
                logProcessJob.writeAbsProcessLogLineToDB(absLogProcessJobPart.getID(), reference, 1);
                String msg = comment;
                // A comment without newlines is one line. Otherwise it is split at each newline:
                // "a\nb\n" writes "a", "b" and an empty last line. A null comment writes only the
                // reference.
                if(msg != null && !msg.contains("\n"))
                    logProcessJob.writeAbsProcessLogLineToDB(absLogProcessJobPart.getID(), comment, 1);
                else
                {
                    int pos;
                    while(msg != null && msg.contains("\n"))
                    {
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
                // Failures while writing are passed to the handler.
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
    
    public void onProcessExecFinally(long absLogProcessJobId)
    {
        // Only positive IDs get an end timestamp, so the -1 that runProcessWithinTrans returns for
        // most processes is ignored here.
        if(absLogProcessJobId > 0L)
            Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobId);
    }
    
    private void processSendContainerUsageReportByEmail(PlantProcess plantprocess) throws Exception
    {
        MessageService messageService = Main.getBean (MessageService.class);
        // When the message agent handles type 20, the report details are prepared for it;
        // otherwise the reports are emailed directly with the process's log job.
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
        // A null or empty code is never licensed.
        boolean isLicensed = false;
        if( dialogCode == null || dialogCode.isEmpty() )
            return isLicensed;
        
        List<Dialogs> dialogsList = serverMgr.getDialogsPerPlant(plantID);
        
        // The first dialog with the same code decides the result. A non-demo dialog is licensed; a
        // demo is licensed through its end date.
        for( Dialogs dialog : dialogsList )
        {
            if( !dialog.getCode().equals( dialogCode ) )
                continue;

            if( dialog.isDemo() )
            {
                java.util.Date endDate = dialog.getDemoEndDate();

                // The end date plus one day is compared with now. Example: a demo ending at the
                // start of day D stays licensed until the start of day D plus one.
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
        // Collects code and name of every plant where the dialog is not licensed; an empty or null
        // plant list gives an empty result.
        if( plantIDs == null || plantIDs.isEmpty() )
            return notLicensedPlantIDs;
        
        for( Long plantID : plantIDs )
            if( !isWorkflowDialogLicensedForPlant( dialogCode, plantID ) )
                notLicensedPlantIDs.add(pdPlant.getPlantCodeAndNameByID(plantID));
        
        return notLicensedPlantIDs;
    }
    
    public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> codeList, List<Long> plantIDList) throws ServerArchipelException
    {
        Map<String, List<DTOCode>> notLicensedDialogs = new HashMap<>();
        // Empty or null inputs return an empty map. Dialogs licensed in every given plant are left
        // out, so the map holds only codes with at least one unlicensed plant.
        if( codeList == null || codeList.isEmpty() )
            return notLicensedDialogs;
        
        if( plantIDList == null || plantIDList.isEmpty() )
            return notLicensedDialogs;
        
        for( String dialogCode : codeList )
        {
            List<DTOCode> notLicensedPlantIDs = getPlantsNotLicensedForWorkflowDialog( dialogCode, plantIDList);
            
            if( notLicensedPlantIDs == null || notLicensedPlantIDs.isEmpty() )
                continue;
            
            notLicensedDialogs.put( dialogCode, notLicensedPlantIDs );
        }
        
        return notLicensedDialogs;
        
    }
    
    public ArrayList dynamicGetAllBundleProducts(SelectionCriteria sc, long invoicingCustomerID, long productID, boolean includePacks, String shortDesc) throws ServerArchipelException
    {
        ArrayList bundleProductsList = new ArrayList();

        // Without an invoicing customer, each product row is expanded into one bundle product per
        // finishing method; with a customer the data-access layer returns the list directly.
        if(invoicingCustomerID < 1)
        {
            List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<>();

            ArrayList productsAndSizeList = pdProduct.dynamicGetBundleProductsCollection(sc, productID, shortDesc, includePacks);
         
            // When the criteria start at row 0, the product rows are returned as they are, without
            // the expansion.
            if(sc.getBeginRow() == 0)
                return productsAndSizeList;
            
            long previousProductID = -1;
                    
            for(BundleProduct product : (ArrayList<BundleProduct>)productsAndSizeList)
            {
                // Finishing methods are fetched again only when the product ID changes between
                // rows. Example: rows P1, P1, P2 with 2, 2 and 1 methods give 5 bundle products
                // and two fetches.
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
            bundleProductsList = pdProduct.dynamicGetBundleProductsCollectionForCustomer(sc, invoicingCustomerID, shortDesc, includePacks);

        return bundleProductsList;
    }
    
    public List<BundleProduct> getAllBundleProducts(long invoicingCustomerID, long productID, boolean includePacks, String shortDesc) throws ServerArchipelException
    {
        List<BundleProduct> bundleProductsList = new ArrayList<>();

        // Same expansion as above, without paging and without the row 0 case.
        if(invoicingCustomerID < 1)
        {
            List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<>();

            List<BundleProduct> productsAndSizeList = pdProduct.getBundleProductsCollection(productID, shortDesc, includePacks);
            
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
            bundleProductsList = pdProduct.getBundleProductsCollectionForCustomer(invoicingCustomerID, shortDesc, includePacks);

        return bundleProductsList;
    }
    
    private BundleProduct createNewBundleProduct(BundleProduct product, ProductFinishingMethod productFinishingMethod)
    {
        // Needs at least one product size. The bundle gets the first size, the description in the
        // session's language and the single finishing method given.
        BundleProduct bundleProduct = new BundleProduct(product.getID());
        bundleProduct.setPack(product.isPack());
        bundleProduct.setCode(product.getCode());
        bundleProduct.addDescription(product.getDescription(getSession().getCurrentLanguage()));
        bundleProduct.setShortDescription(product.getShortDescription());

        bundleProduct.addProductSize(product.getAllProductSizes().get(0));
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
        // Dialogs come from the server's cached list, not from the database.
        List<Dialogs> dbDialogs = appServerConfig.getDbCachedDialogs();
        
        for( Dialogs dialog : dbDialogs )
        {
            // fixedInfo holds groups of five entries: dialog code, report file name, and
            // descriptions in nl, en and ge. Entries after the last full group are ignored, so 12
            // entries give two reports.
            for(int i=0; i<(fixedInfo.length / 5); i++)
            {
                //all fixed predefined reports with a right dialogcode
                if(dialog.getCode().equalsIgnoreCase(fixedInfo[i*5+0]))
                {
                    // Groups match a dialog by code, ignoring case. A report with the same dialog
                    // ID and file name, also ignoring case, is updated; anything else is created.
                    PredefinedReport fixedPredefinedReport = new PredefinedReport();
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

                    // A positive ID means a matching stored report was found, so it is updated
                    // instead of inserted.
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
        
        // Gathers the dialogs of every module of every licensed plant; with none, nothing is
        // changed.
        for(int i = 0; i < licInfo.getPlants().size(); i++)
        {
            PlantInfo plantInfo = licInfo.getPlants().get(i);
            for(int j = 0; j < plantInfo.getModuleList().size(); j++)
            {
                obvatia.bl.Module module = plantInfo.getModule(j);
                dlgs.addAll(module.getDialogList());
            }
        }

        if( dlgs.isEmpty() )
             return;
        
        boolean isDeliveryNote = false;
        StringBuilder strCodes = new StringBuilder();
        // Builds a quoted, comma-separated list of distinct codes in first-seen order. Example: A,
        // B, A, C gives 'A','B','C'.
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
                
                if( !isDeliveryNote )
                    isDeliveryNote = "DeliveryNote".equals(dlgCode);
            }
        }
        
        // The server data is updated with the inactive dialogs that have no license, then the flag
        // options are deleted.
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
            // Any failure, including a missing workstation, is logged and rethrown as
            // InvalidWebServiceWorkstationException; the workstation's plant is loaded before it
            // is returned.
            ws = (Workstation)pdWorkstation.getWorkstation(stationNo, false, true);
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
            // Returns null, not an empty list, when the check fails.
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
            // Only active processes of the given cluster are selected. On failure the handler runs
            // and null may come back.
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
            // Host names are matched in upper case; a lookup failure returns -1.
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
             // The create-database folder replaces the scripts folder when requested.
             String dirName = ABSFolders.getInstance().getSQLScriptsFolder();
             
             if( forCreateDatabase )
                 dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
             
             dir = new File(dirName);
           
             // A missing folder raises an exception inside the try, so it goes to the handler; if
             // the handler returns, the File is still returned.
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
             // Matches files whose names start with the template and end in .sql, ignoring case.
             // Example: template upd matches UPD_01.sql.
             FilenameFilter ff = (folder, name) -> name.toLowerCase().startsWith(template.toLowerCase()) && name.toLowerCase().endsWith(".sql");
             
             String[] files = dir.list(ff);
           
             if(files != null && files.length > 0 ) // take the last file of the listing
                fileName = dir + String.valueOf(File.separatorChar) + files[files.length - 1];
             else
                throw new ServerArchipelException("No file starting with " + templateFileName + " found.", "");
         }
         catch (Exception ex)
         {
            // When nothing matches, the exception goes to the handler, and null is returned if the
            // handler does not throw.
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

        // Without a session the context prints an empty address, port 0 and an empty business unit
        // code.
        List<Object> iplistSession = new ArrayList<>(Arrays.asList(new Serializable[]{ "", 0, "" }));
        if( session != null )
            iplistSession = new ArrayList<>(Arrays.asList(new Serializable[]{ session.getIPAddress(), session.getPortClient(), session.getCurrentBusinessUnit().getCode() }));

        // The message has four lines: server context, user context, the unique item ID or -1, and
        // the stack frame given.
        result = String.format("[ APPCONTEXT= %s : %d ] / %s", servername, serverport, String.format("[ %s : %d ] / [ %s ]", iplistSession.toArray()));
        result += "\n";

        long currWorkstationid = 0L;
        long currSystemuserid = 0L;
        String currSessionuuid = null;

        // Positional format for workstation ID, user ID and session UUID. Without a session it
        // prints "0 / 0 / null"; with one, a missing workstation or user prints -1.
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
        
        result += String.format("[ STACKTRACE= %s ]", stackTrace.toString());
        
        result += "\n";  
  
        AbsLog absLog = new AbsLog();

        // Stored as log type 8 with priority 2 and the parameters as source; the plant is set only
        // when the session's plant ID is positive.
        absLog.setLogType(8);
        absLog.setLogSource(parameters);
        absLog.setPriority(2);
        
        if( session != null )
        {
            if( session.getCurrentBusinessUnit() != null 
                && session.getCurrentBusinessUnit().getPlant() != null
                && session.getCurrentBusinessUnit().getPlant().getID() > 0 )
                absLog.setPlant(session.getCurrentBusinessUnit().getPlant());
        }

        absLog.setMessage(result);

        try
        {
            genericCreate(absLog);
        }
        catch (Exception ex)
        {
            // A failure to store the log row is only logged, so the caller never sees it.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Unable to LOG record into ABSLOG for logNoPackdeterminedelivery()");
        }
    }

    public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws  ServerArchipelException {
            for (SystemUserPreference sup : susDTO.getSystemUserPreferences().values()) {
                // Preferences with a null value are skipped. The others get the session user's ID
                // and are updated when their ID is positive, otherwise created.
                if (sup.getValue() != null) {
                    sup.setSystemUserID(getSession().getSysUserProfile().getID());
                    if (sup.getID() > 0) {
                        pdSystemUserPreference.storeInfo(sup);
                    } else {
                        pdSystemUserPreference.create(sup);
                    }
                }
            }

            // The user's language is updated only when a code is given.
            if (susDTO.getLanguageCode() != null) {
                pdSysUserProfile.updateLanguageFromSystemUser(susDTO.getLanguageCode());
            }
    }

    public SystemUserSettingsDTO getSettingsPreferencesForUser() throws  ServerArchipelException {
        SystemUserSettingsDTO susDTO = new SystemUserSettingsDTO();
        // Both values are read for the session's system user, the preferences by ID and the
        // language by name.
        susDTO.setSystemUserPreferences(PDSystemUserPreference.getSystemUserPreferences(getSession().getSysUserProfile().getID()));
        susDTO.setLanguageCode(pdSysUserProfile.getLanguageFromSystemUser(getSession().getSysUserProfile().getName()).getCode());

        return susDTO;
    }

    public void saveSystemUserWebGridSettings(
            SystemUserWebGridSettings systemUserGridSettings)throws ServerArchipelException {
        try {
            long systemUserID =getSession().getSysUserProfile().getID();
            // Update-or-insert keyed on session user and component. The passed object itself is
            // stored when there is no existing row, after getting the user's ID.
            SystemUserWebGridSettings existingSystemUserGridSettings =
                    pdSystemUserWebGridSettings.findGridSettingsBySystemUserAndPage(systemUserID,systemUserGridSettings.getComponent());
            if(existingSystemUserGridSettings!=null){
                existingSystemUserGridSettings.setValue(systemUserGridSettings.getValue());
                pdSystemUserWebGridSettings.store(existingSystemUserGridSettings);
            }else{
                systemUserGridSettings.setSystemUserID(systemUserID);
                pdSystemUserWebGridSettings.create(systemUserGridSettings);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

    }


    public void saveForAllSystemUserWebGridSettings(
            SystemUserWebGridSettings systemUserGridSettings)throws ServerArchipelException {


        try {
            // Stores the value as the default for the component, updating when the lookup returns
            // a positive ID, then writes the same value into every user's setting for that
            // component.
            long defaultWebGridSettingId =
                    pdDefaultWebGridSettings.findGridSettingsByPage(systemUserGridSettings.getComponent());
            DefaultWebGridSettings defaultWebGridSettings = new DefaultWebGridSettings();
            defaultWebGridSettings.setComponent(systemUserGridSettings.getComponent());
            defaultWebGridSettings.setValue(systemUserGridSettings.getValue());
            if(defaultWebGridSettingId>0){
                defaultWebGridSettings.setID(defaultWebGridSettingId);
                pdDefaultWebGridSettings.store(defaultWebGridSettings);
            }else{
                pdDefaultWebGridSettings.create(defaultWebGridSettings);
            }

            pdSystemUserWebGridSettings.updateGridSettingsForAllUsers(systemUserGridSettings.getComponent(),systemUserGridSettings.getValue());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    public long storeFileLicenseIntoDatabase(byte[] license, String licenseFilename, String remark,
                                      boolean storeLicenseInfoEventIfNeeded) throws ServerArchipelException {
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        LicenseInfo licenseInfo = new LicenseInfo();
        // Names in format 0 get a timestamp in yyyyMMddHHmm form before the last dot. Example:
        // Lic.X becomes Lic<yyyyMMddHHmm>.X. The name needs a dot for this.
        if (LicenseUtils.getLicenseFileNameFormat(licenseFilename) == 0) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(now);
            int position = licenseFilename.lastIndexOf('.');
            licenseFilename = licenseFilename.substring(0, position) + timestamp + licenseFilename.substring(position);
        }
        licenseInfo.setLicense(license);
        licenseInfo.setLicenseFilename(licenseFilename);
        licenseInfo.setCreationTimestamp(now);
        licenseInfo.setRemark(remark);
        pdLicenseInfo.create(licenseInfo);
        // Uploads pass false here and record no activation event; other callers can ask for one.
        if (storeLicenseInfoEventIfNeeded) {
            storeLicenseInfoEventIfNeeded(licenseInfo);
        }
        return licenseInfo.getID();
    }

    public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException {
        // An unregistered server gives ID -1 and a null server on the event.
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
                appServerConfig.getPortNumber());
        long applicationServerID = (applicationServer != null) ? applicationServer.getID() : -1L;
        long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer(licenseInfo.getID(),
                applicationServerID);
        // An event is added only when this license is not already the latest one for the server.
        // Its sequence number is one above the current one, while the return value is the number
        // before that step.
        if (pdLicenseInfoEvent.getLatestLicenseInfoID(applicationServerID) != licenseInfo.getID()) {
            ExceptionHandlerServer.addToLog("adding license " + licenseInfo.getLicenseFilename() +
                    " to database with sequence number " + (sequenceNumber + 1) +
                    " for application server " + applicationServerID, true);
            Timestamp now = Timestamp.valueOf(LocalDateTime.now());
            LicenseInfoEvent licenseInfoEvent = new LicenseInfoEvent();
            licenseInfoEvent.setLicenseInfo(licenseInfo);
            licenseInfoEvent.setApplicationServer(applicationServer);
            licenseInfoEvent.setSequenceNumber(sequenceNumber + 1);
            licenseInfoEvent.setActivationTimestamp(now);
            pdLicenseInfoEvent.create(licenseInfoEvent);
        }
        return sequenceNumber;
    }

    /**
     * Get the last uploaded license info on other application servers
     * @return last uploaded license info
     * @throws ServerArchipelException
     */
    public LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException {
        DTOLicenseInfoEvent latestLicInfoKey = serverMgr.getLatestLicInfoKey();
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(
                appServerConfig.getHostName(), appServerConfig.getPortNumber());
        // Passes the latest license key held by serverMgr and this server's ID, and lets the
        // data-access layer find newer uploads from other servers.
        return pdLicenseInfo.getLatestLicenseOnOtherApplicationServers(latestLicInfoKey.getLicenseInfoID(),
                latestLicInfoKey.getSequenceNumber(), applicationServer.getID());
    }

    public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        try {
            // Order: file name check, decode, parse and verify, environment checks, duplicate
            // check, server coverage, optional re-encode, store, compare. Any failure goes to the
            // handler, and nothing is stored if a step before the store fails.
            checkLicenseFileName(licenseInfo);
            String dialogs = serverMgr.getDialogs();
            byte[] licenseContent = licenseInfo.getLicense();
            String license = LicenseUtils.decodeLicense(licenseContent, ExceptionHandlerBase.getErrorLog());
            StringBuilder licenseToRemake = new StringBuilder();
            //parse and verify the license
            LicInfo licInfo = LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs,
                    1, serverMgr.getDatabaseSettingsCode(),
                    serverMgr.isOnlineLicenseGlobalSetting(), licenseToRemake);
            //check license environment
            if (serverMgr.isEnvironmentCheck()) {
                serverMgr.checkEnvironment(licInfo);
            }
            serverMgr.checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);
            //check if it is a new license
            LicInfo latestLicInfo = serverMgr.getLatestLicInfo();

            if (licInfo != null) {
                // A license equal to the latest one apart from its version is rejected as a
                // duplicate.
                if (licInfo.equalsIgnoreVersion(latestLicInfo)) {
                    throw new DuplicateLicenseException(licenseInfo.getLicenseFilename());
                }
                //check that every active application server is covered by the license
                checkIfAppServerIsMissing(licInfo);
            }

            // When parsing filled licenseToRemake, the rewritten text is re-encoded and stored
            // instead of the uploaded bytes.
            if (licenseToRemake.length() > 0) {
                license = licenseToRemake.toString();
                licenseContent = LicenseUtils.encodeLicense(license, ExceptionHandlerBase.getErrorLog());
            }
            String licenseFileName = licenseInfo.getLicenseFilename();
            ExceptionHandlerServer.addToLog("storing license " + licenseFileName + " from file to database", true);
            long licenseInfoID = storeFileLicenseIntoDatabase(licenseContent, licenseFileName,
                    licenseInfo.getRemark(), false);
            licenseInfo.setID(licenseInfoID);
            //compare current license with the newly added license
            Main.getBean(LicenseComparator.class).compareLicenses(getLatestLicense(), licenseInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private void checkLicenseFileName(LicenseInfo licenseInfo) throws InvalidLicenseException {
        int licenseFormat = LicenseUtils.getLicenseFileNameFormat(licenseInfo.getLicenseFilename());
        // Only file name format 2 is accepted; format 0 names, which storeFileLicenseIntoDatabase
        // would timestamp, are rejected here.
        if (licenseFormat != 2) {
            throw new InvalidLicenseException("License filename should have format License_<EnvironmentStage>_<EnvironmentName>_<YYYYMMDDhhmm>.<CustomerCode>!");
        }
    }

    private void checkIfAppServerIsMissing(LicInfo licInfo) throws ServerArchipelException {
        List<String> activeHardwareKeys = pdApplicationServer.getActiveApplicationServers();
        // removeAll changes the list returned by getActiveApplicationServers. Example: active K1,
        // K2, K3 with license keys K1, K3 throws with K2.
        activeHardwareKeys.removeAll(licInfo.getHardwareKeys());
        if (!activeHardwareKeys.isEmpty()) {
            throw new ApplicationServerMissingFromLicense(String.join(", ", activeHardwareKeys));
        }
    }

    public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        try {
            checkLicenseFileName(licenseInfo);
            String dialogs = serverMgr.getDialogs();
            // Activation parses without the remake buffer, then checks server coverage and the
            // environment before registering the license.
            String license = LicenseUtils.decodeLicense(licenseInfo.getLicense(), ExceptionHandlerBase.getErrorLog());
            //parse and verify the license
            LicInfo licInfo = LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs,
                    1, serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting());
            //check that every active application server is covered by the license
            if (licInfo != null) {
                checkIfAppServerIsMissing(licInfo);
            }
            serverMgr.checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);

            //get the current application server
            ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(
                    appServerConfig.getHostName(), appServerConfig.getPortNumber());
            long applicationServerID = (applicationServer != null) ? applicationServer.getID() : -1L;
            long licenseInfoID = licenseInfo.getID();
            // The sequence number passed to addLicense is one above the stored number for this
            // license and server.
            long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer(licenseInfo.getID(),
                    applicationServerID) + 1;
            serverMgr.addLicense(new DTOLicenseInfoEvent(licenseInfoID, sequenceNumber), licInfo);
            //store a license event if this license is not yet the latest one for this application server
            storeLicenseInfoEventIfNeeded(licenseInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    public boolean validateLicense(byte[] licenseContent, String licenseFilename) throws ServerArchipelException {

        // Names that fail validation return false before the content is decoded.
        if (!LicenseUtils.validate(licenseFilename)) {
            return false;
        }

        try {
            String license = LicenseUtils.decodeLicense(licenseContent, ExceptionHandlerBase.getErrorLog());
            String dialogs = serverMgr.getDialogs();
            StringBuilder licenseToRemake = new StringBuilder();
            //parse and verify the license
            LicenseUtils.parseLicenseData(licenseFilename, license, dialogs, 1,
                    serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting(), licenseToRemake);
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "The license does not have the correct format!");
            // Server exceptions from parsing are rethrown after logging; any other failure only
            // returns false.
            if (e instanceof ServerArchipelException) {
                throw (ServerArchipelException) e;
            }
            return false;
        }
    }

    public HashMap<String, String> getModulesPerPlant(Plant plant) {
        HashMap<String, String> modulesPerPlant = new HashMap<>();
        LicInfo licInfo = serverMgr.getLatestLicInfo();

        // The plant is matched by code against the latest LicInfo; no match gives an empty map of
        // module code to value.
        Optional<PlantInfo> result = licInfo.getPlants().stream().filter(plantInfo ->
                plantInfo.getCode().equals(plant.getCode())).findFirst();
        if (result.isPresent()) {
            result.get().getModuleList().forEach(module -> modulesPerPlant
                    .put(module.getCode(), module.getValue()));
        }
        return modulesPerPlant;
    }

    public LicenseInfo getLatestLicense() throws ServerArchipelException {
        return pdLicenseInfo.getLatestLicense();
    }

    public List<LicenseInfoAdjustment> getLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) {
        // Lists the adjustments between two licenses through LicenseComparator without storing
        // anything.
        return Main.getBean(LicenseComparator.class).compareLicenses(currentLicenseInfo, newLicenseInfo);
    }

    /**
     * Updates the hardware key of the current application server
     * @param hardwareKey
     * @throws ServerArchipelException
     */
    public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(
                appServerConfig.getHostName(), appServerConfig.getPortNumber());
        // The current server is looked up by host and port before its hardware key is written.
        pdApplicationServer.updateApplicationServerHardwareKey(applicationServer.getID(), hardwareKey);
    }

    public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID,
                                long workstationID) throws ServerArchipelException {
        try {
            //find current dialog
            Dialogs currentDialog = pdDialogs.getDialogForCode(formName);
            if (currentDialog == null) {
                ExceptionHandlerServer.addToLogOnly("Cannot find dialog with name " + formName);
                return false;
            }
            //build the dialog use log
            DialogUseLog dialogUseLog = new DialogUseLog(new Plant(plantID),
                    new Workstation(workstationID), currentDialog);
            dialogUseLog.setSystemUserID(currentSysUserID);
            // Register opens a new use. Unregister closes one only when the key is in the map;
            // otherwise it logs the attempt and returns true.
            if (register) {
                openDialogUse(dialogUseLog);
            } else {
                //check if dialog is registered
                if (dialogUse.containsKey(dialogUseLog.toDialogUseLogKey())) {
                    closeDialogUse(dialogUseLog);
                } else {
                    ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " + dialogUseLog
                            + " without it previously being registered");
                }
            }
            return true;
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex);
            return false;
        }
    }

    public void openDialogUse(DialogUseLog dialogUseLog) {
        try {
            //collect data to be saved in memory
            DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
            // A key already in the map reuses its list of open uses; otherwise a new list is made.
            LinkedList<DialogUseLogValue> dialogUseLogValueList = null;
            if (dialogUse.containsKey(dialogUseLogKey)) {
                //several uses of the same dialog may be open at the same time
                dialogUseLogValueList = dialogUse.get(dialogUseLogKey);
            }
            if (dialogUseLogValueList == null) {
                dialogUseLogValueList = new LinkedList<>();
            }
            //insert current dialog
            Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());

            // The database row is created first, and its ID and open time are then kept in memory
            // so the close can find the same row.
            dialogUseLog.setOpenTimestamp(currentTimestamp);
            dialogUseLog.setLoggedDate(new Date(currentTimestamp.getTime()));
            long dialogUseLogID = pdDialogUseLog.create(dialogUseLog);
            DialogUseLogValue dialogUseLogValue = new DialogUseLogValue(dialogUseLogID, currentTimestamp);
            dialogUseLogValueList.add(dialogUseLogValue);
            // If creating the row throws, nothing is added to the map for this use.
            dialogUse.put(dialogUseLogKey, dialogUseLogValueList);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to register the dialog use: " + ex);
        }
    }

    public void closeDialogUse(DialogUseLog dialogUseLog) {
        try {
            //look up the open uses of this dialog in memory
            DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
            LinkedList<DialogUseLogValue> dialogUseLogValueList = dialogUse.get(dialogUseLogKey);
            // A missing or empty list is only logged, so closing an unknown use changes nothing.
            if (dialogUseLogValueList == null || dialogUseLogValueList.isEmpty()) {
                ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " + dialogUseLog
                        + " without it previously being registered");
            } else {
                //prefer the use that was opened today
                Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
                DialogUseLogValue dialogUseLogValue = null;
                // Prefers the first use opened on today's date, otherwise the oldest one in the
                // list. Example: uses opened yesterday and today close today's.
                for (DialogUseLogValue currentDialogUseLogValue : dialogUseLogValueList) {
                    if (ABSDateUtils.compareSQLDates(new Date(currentDialogUseLogValue.getOpenTimestamp().getTime()),
                            new Date(currentTimestamp.getTime())) == 0) {
                        dialogUseLogValue = currentDialogUseLogValue;
                        break;
                    }
                }
                if (dialogUseLogValue == null) {
                    //take the first one
                    dialogUseLogValue = dialogUseLogValueList.get(0);
                }
                dialogUseLog.setID(dialogUseLogValue.getID());
                // The row is reloaded, its close time set to now and stored, and the value is
                // removed from the list; an emptied list stays in the map.
                pdDialogUseLog.loadInfo(dialogUseLog);
                dialogUseLog.setCloseTimestamp(currentTimestamp);
                pdDialogUseLog.store(dialogUseLog);
                dialogUseLogValueList.remove(dialogUseLogValue);
                dialogUse.put(dialogUseLogKey, dialogUseLogValueList);
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to unregister the dialog use: " + ex);
        }
    }

    public EmailSetting getEmailSettingsForPlantAndDocType(long plantID, int docType) throws ServerArchipelException {
        ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        // Delegates to the ABSEmailUtil bean.
        return absEmailUtil.getEmailSettingsForPlantAndDocType(plantID, docType);
    }

    /**
     * This method implements the background process for the automatic closing of contacts.
     *
     * @param plantProcess contains the Plant information of the current background thread that will be used to
     *                     determine all contacts that will be automatically closed.
     * @throws ServerArchipelException
     */
    public void markContactsAsClosed(PlantProcess plantProcess) throws ServerArchipelException {
        long absLogProcessJobID = -1;
        int settingLogDestination = -1;
        int numberOfContactsNotUpdated = 0;
        ScheduledProcessLogFile log = null;
        settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
        // The log job ID is used only when database logging is on, the destination is not 1 and
        // the process has a job.
        if (settingLogDestination > -1 && settingLogDestination != 1
                && plantProcess.getAbsLogProcessJob() != null) {
            absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
        }
        try {
            log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
                    ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), null, 0, absLogProcessJobID,
                    settingLogDestination);
            log.addMessageLinePlusNewLine("");

            // A system user ID of 0 becomes 1, so the closing user name and ID are never empty.
            if (plantProcess.getSystemUserID() == 0) {
                plantProcess.setSystemUserID(1);
            }
            List<ContactDetailsForUpdate> contactsThatWillBeMarkedAsClosed = pdContact
                    .getContactsThatWillBeMarkedAsClosed(plantProcess.getPlant().getID());
            ContactResolution contactResolution = pdContactResolution.getDefaultContactResolution();
            String systemUserName = pdSysUserProfile.getUserNameByID(plantProcess.getSystemUserID());

            log.addMessageLinePlusNewLine(getResourceBundle().getString("msgClosedContacts"));
            log.addMessageLinePlusNewLine(getMessageHeaderForContactCloseProcess());
            log.addMessageLinePlusNewLine(ABSStringUtils.rightPad("", 106, '-'));

            for (ContactDetailsForUpdate contact : contactsThatWillBeMarkedAsClosed) {

                // Contacts without a resolution, resolution ID 0, get the default resolution when
                // one exists.
                if (contact.getContactResolutionID() == 0 && contactResolution != null) {
                    contact.setContactResolutionID(contactResolution.getID());
                    contact.setContactResolutionDescription(contactResolution.getDescription());
                }
                contact.setSystemUserName(systemUserName);
                contact.setSystemUserID(plantProcess.getSystemUserID());
                try {
                    // A failing contact is counted, logged with its database error code and
                    // skipped; the others are still closed. Example: 10 contacts with 2 failures
                    // log 8 closed and 2 errors.
                    pdContact.processAutoCloseContact(contact);
                    log.addLineContactUpdate(contact, getResourceBundle().getString("msgCloseContactsClosedStatus"));
                } catch (ServerArchipelException e) {
                    numberOfContactsNotUpdated++;
                    contact.setContactResolutionDescription(getResourceBundle().getString("msgCloseContactsError"));
                    log.addLineContactUpdate(contact, getDatabaseErrorCode(e.getOriginalMessage()));

                }
            }

            log.addMessageLinePlusNewLine(ABSStringUtils.rightPad("", 106, '-'));
            log.addMessageLinePlusNewLine(ABSStringUtils
                    .rightPad(getResourceBundle().getString("msgCloseContactsTotalClosed"), 15, ' ')
                    + (contactsThatWillBeMarkedAsClosed.size() - numberOfContactsNotUpdated));
            log.addMessageLinePlusNewLine(
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsTotalErrors"), 15, ' ')
                            + numberOfContactsNotUpdated);
        } catch (Exception e) {
            // A failure outside the per-contact loop goes to the handler, and the log is ended in
            // the finally block.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (log != null) {
                    log.end();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    private static String getDatabaseErrorCode(String msg) {
        // Returns the text before the first colon. Example: "E123: text" gives "E123". The message
        // needs a colon.
        return msg.substring(0, msg.indexOf(':'));
    }

    private String getMessageHeaderForContactCloseProcess() {
        // Column widths 16, 30, 30, 10 and 20 add up to 106, the length of the dashed lines around
        // the table.
        return ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsCallNumber"), 16, ' ')
                + ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsCustomer"), 30, ' ')
                + ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsDepartment"), 30, ' ')
                + ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsStatus"), 10, ' ')
                + ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsResolution"), 20, ' ');
    }

    /**
     * This method is used to retrieve all licensed menu items(dialogs) according to the last menu items used
     * from the current user
     *
     * @param userGroupID
     * @param plantID
     * @param lastUsedDialogCodes Last dialog codes used from current user
     * @param lastUsedMenuItems   Last menu items ids used from current user
     * @return List with all licensed menu items, filtered by last used menu items from current user
     * @throws ServerArchipelException
     */
    public List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID,
                                                                List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems)
            throws ServerArchipelException {
        List<MenuItem> menuItems = new ArrayList<>();

        // An empty list of last used codes returns an empty list before the menu is read.
        if (lastUsedDialogCodes.isEmpty()) {
            return menuItems;
        }
        Language lang = getDescriptionLanguage();

        // Descriptions of the last used menus decide which menu an item should come from.
        List<String> lastMenuItemsDesc = pdMenu.getMenuDescriptionForMenuItem(lastUsedMenuItems, lang.getID());

        ArrayList<Menu> items = pdMenu.getMenuTreeForUserGroup(userGroupID, plantID);

        Map<String, MenuItem> menuItemsForDialogCodes = new HashMap<>();
        Map<String, MenuItem> menuItemsForDialogCodesDifferentMenu = new HashMap<>();
        // A dialog in a recently used menu goes to the first map, where a later match replaces an
        // earlier one. A dialog found only in other menus keeps its first match in the second map.
        for (Menu m : items) {
            for (MenuGroup mg : m.getMenuGroups()) {
                for (MenuItem mi : mg.getMenuItems()) {
                    String dialogCode = mi.getDialogs().getCode();
                    if (lastUsedDialogCodes.contains(dialogCode)) {
                        if (lastMenuItemsDesc.contains(m.getDescription(lang).getDescription())) {
                            menuItemsForDialogCodes.put(dialogCode, mi);
                        } else if (!menuItemsForDialogCodesDifferentMenu.containsKey(dialogCode)) {
                            menuItemsForDialogCodesDifferentMenu.put(dialogCode, mi);
                        }
                    }
                }
            }
        }
        // The result follows the order of the last used codes. Each code takes its item from a
        // recent menu if there is one, and codes with no item are left out.
        lastUsedDialogCodes.forEach(code -> {
            if (menuItemsForDialogCodes.containsKey(code)) {
                menuItems.add(menuItemsForDialogCodes.get(code));
            } else if (menuItemsForDialogCodesDifferentMenu.containsKey(code)) {
                menuItems.add(menuItemsForDialogCodesDifferentMenu.get(code));
            }
        });

        return menuItems;
    }

    /**
     * This method is used in getAllLicensedMenuItemsForDialogCodes method to retrieve the description language
     *
     * @return the description language
     */
    private Language getDescriptionLanguage() {
        // Falls back from the user's menu language to the session language, then to the server
        // session's language.
        Language userLanguage = getSession().getCurrentLanguageForMenu();
        Language laundryLanguage = serverSessionMgr.getServerSession().getCurrentLanguage();

        if (userLanguage == null) {
            userLanguage = getSession().getCurrentLanguage();
        }
        if (userLanguage == null) {
            userLanguage = laundryLanguage;
        }

        return userLanguage;
    }

    /**
     * This method is used to check if the switchboard dialog is accessed in read only mode or not
     *
     * @param customerID
     * @param filteredByBusinessUnit
     * @return true or false depending on whether the dialog is accessed in read only mode or not
     * @throws ServerArchipelException
     */
    public boolean isSwitchBoardConsPointDlgReadOnly(long customerID, boolean filteredByBusinessUnit)
            throws ServerArchipelException {
        boolean existCustomerBUDefPerBUUserGroup = false;
        // A dialog filtered by business unit is never read-only. Otherwise it is read-only when
        // the customer has no business unit definitions per user group.
        if (!filteredByBusinessUnit) {
            // check if there are business units defined for the customer per user group
            existCustomerBUDefPerBUUserGroup = pdCustomer.existsCustomersForBUPerUserGroup(customerID);
        } else {
            existCustomerBUDefPerBUUserGroup = true;
        }
        return !existCustomerBUDefPerBUUserGroup;
    }

    /**
     * This method is used to check if a dialog is accessible from current user group
     *
     * @param dialogCode
     * @param customerID
     * @return true or false depending on whether the dialog is accessible from the current user group or not
     * @throws ServerArchipelException
     */
    public boolean isDialogAccessibleForUserGroup(String dialogCode, long customerID) throws ServerArchipelException {
        // Looks for the dialog in the menus of the user's group for the customer's processing
        // plant.
        long processingPlantID = getProcessingPlantForCustomer(customerID);

        // check if dialog exists in users user groups menu
        List<Long> menuItemsIDs = pdMenu.getMenuItemsIDsIfDialogDefinedForUserGroup(
                getSession().getSysUserProfile().getUserGroup().getID(), dialogCode, processingPlantID);

        // Any read-only menu item for the dialog makes it inaccessible; the dialog must appear in
        // at least one menu item to be accessible.
        if (menuItemsIDs != null && !menuItemsIDs.isEmpty()) {
            for (Long l : menuItemsIDs) {
                long menuItemID = l;
                // check if menu item is readonly
                boolean isROnly = pdMenuItem.isMenuItemReadOnly(getSession().getSysUserProfile().getUserGroup().getID(),
                        menuItemID);
                if (isROnly) {
                    return false; // dialog exists as readonly
                }
            }
            return true; // dialog exists
        }
        return false; // dialog not in users menu
    }

    /**
     * This method is used to get the processing plant for a customer
     *
     * @param customerID
     * @return the processing plant ID
     * @throws ServerArchipelException
     */
    private long getProcessingPlantForCustomer(long customerID) throws ServerArchipelException {
        long processingPlantID = -1;
        // A customer ID of -1 uses the session's plant. Otherwise the processing unit's plant is
        // used, and -1 is returned when there is no processing unit.
        if (customerID != -1) {
            // get the processing business unit of customer
            BusinessUnit procBu = pdCustomerActivities.getProcessingBUForCustomer(customerID, false);
            if (procBu != null) {
                // get plant for business unit
                processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(procBu.getID());
            }
        } else {
            processingPlantID = getSession().getCurrentPlantID();
        }
        return processingPlantID;
    }

    /**
     * This method is used to get the Abs Log Process Job Lines of the first Log Process Job Part
     *
     * @param id of the AbsLogProcessJob
     * @return the list of AbsLogProcessJobLines
     * @throws ServerArchipelException
     */
    public List<AbsLogProcessJobLine> getLinesOfFirstLogPart(long id) throws ServerArchipelException {
        // Only the first part's lines are returned; a job with no parts gives an empty list.
        ArrayList<AbsLogProcessJobPart> absLogProcessJobPartList = pdAbsLogProcessJobPart.loadAbsLogProcessJobParts(id);

        AbsLogProcessJobPart absLogProcessJobPart = absLogProcessJobPartList.isEmpty() ? null
                : absLogProcessJobPartList.get(0);

        return absLogProcessJobPart != null ? absLogProcessJobPart.getAllAbsLogProcessJobLines()
                : Collections.emptyList();
    }

    /**
     * Checks that the email info in system settings needed for the Teleservices Export is present and valid
     *
     * @throws ServerArchipelException
     */
    public void validateEmailsForTelesevicesExport() throws ServerArchipelException {

        // Messages use the locale of the current session's language.
        ABSResourceBundle resP = ABSResourceBundle.getBundle("ProcessTeleservicesExport_Res",
                ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));

        // 1. Check that we have an email address to send the message TO
        String toEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("ORACLETSEMAILADDRESS");
        // The recipient and the sender are each checked for presence and then for a valid form, in
        // that order. The first problem throws with the setting name or the address.
        if (toEmailAddress == null || "".equals(toEmailAddress.trim())) {
            throw new ServerArchipelException(
                    MessageFormat.format(resP.getString("msgMissingEmail"), "ORACLETSEMAILADDRESS"));
        }
        // sanity check the email address
        boolean isValid = ABSStringUtils.isValidEmail(toEmailAddress);
        if (!isValid) {
            throw new ServerArchipelException(MessageFormat.format(resP.getString("msgInvalidEmail"), toEmailAddress));
        }

        // 2. Check that we have an email address to send the messages FROM
        String fromEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("CUSTOMERSERVICEEMAIL");
        if (fromEmailAddress == null || "".equals(fromEmailAddress.trim())) {
            throw new ServerArchipelException(
                    MessageFormat.format(resP.getString("msgMissingEmailFrom"), "CUSTOMERSERVICEEMAIL"));
        }
        // sanity check the email address
        boolean isValid1 = ABSStringUtils.isValidEmail(fromEmailAddress);
        if (!isValid1) {
            throw new ServerArchipelException(
                    MessageFormat.format(resP.getString("msgInvalidEmailFrom"), fromEmailAddress));
        }

        // 3. Check that email settings are all valid.
        ABSEmailUtil absEmailUtil = getBean(ABSEmailUtil.class);
        try {
            DTOEmail dtoEmail = new DTOEmail();
            // Remaining email settings are validated last; any failure is wrapped with the
            // msgErrorEmailSetup text.
            absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);
        } catch (Exception e) {
            throw new ServerArchipelException(resP.getString("msgErrorEmailSetup") + " " + e.getMessage(), e);
        }
    }

    /**
     * Prepares the {@link MailSender} from the email system settings, for sending the Teleservices Export emails
     *
     * @return the prepared MailSender
     * @throws ServerArchipelException
     */
    public MailSender buildMailSender() throws ServerArchipelException {
        ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        // to be able to send email we need to pass some system settings to instance of class MailSender
        DTOEmail dtoEmail = new DTOEmail();
        // Validation fills the DTO, and the server, port, user, password and STARTTLS values are
        // copied from it onto its mail sender.
        absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);

        MailSender mailSender = dtoEmail.getMailSender();

        mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
        mailSender.setMailPort(dtoEmail.getMailPort());
        mailSender.setUserName(dtoEmail.getMailUserName());
        mailSender.setPassword(dtoEmail.getMailUserPass());
        mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
        return mailSender;
    }

    /**
     * Sends the email for an individual Teleservices Export record.
     *
     * @param mailSender       MailSender that will be used to send the email
     * @param tsExport         Teleservices Export
     * @param toEmailAddress   Email address to send to
     * @param fromEmailAddress Email address from
     * @throws ServerArchipelException
     * @throws SendEmailException
     */
    public void sendEmailForTelesevicesExport(MailSender mailSender, TeleservicesExport tsExport, String toEmailAddress,
                                              String fromEmailAddress) throws ServerArchipelException, SendEmailException {

        ABSResourceBundle resP = ABSResourceBundle.getBundle("ProcessTeleservicesExport_Res",
                ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));

        // sanity check of the MailSender
        if (mailSender == null) {
            throw new ServerArchipelException(resP.getString("msgNullEmailSender"));
        }
        // A fixed fallback subject is used when the contact has no teleservices data.
        String subject = "Email Subject missing from ContactTeleservices";
        if (tsExport.getContact().getContactTeleservices() != null) {
            subject = tsExport.getContact().getContactTeleservices().getSubjectEmail();
        }
        String body = tsExport.buildEmailBody();
        mailSender.sendEmail(toEmailAddress, fromEmailAddress, subject, body);
    }

    /**
     * Changes the status and the email sent timestamp on an individual Teleservices Export record
     *
     * @param tsExport       TeleservicesExport
     * @param newStatusID    the new status
     * @throws ServerArchipelException
     */
    public void updateTeleservicesRecord(TeleservicesExport tsExport, int newStatusID) throws ServerArchipelException {
        // The stored fields are reloaded before the status and the email-sent time are changed and
        // stored.
        pdTeleservicesExport.loadInfo(tsExport);
        tsExport.setStatus(newStatusID);
        tsExport.setEmailSentTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        pdTeleservicesExport.storeInfo(tsExport);
    }

    /**
     * Deletes old empty compressed images, then gets a batch of garment images that need to be compressed,
     * creates an empty compressed image for each of them and compresses them
     *
     * @throws ServerArchipelException
     */
    public void compressImages() throws ServerArchipelException {

        ImageProcessor imageProcessor = getBean(ImageProcessor.class);
        // Old empty compressed images are deleted first, then at most 10 images are fetched. Empty
        // placeholders are created before compression, and an empty batch returns after logging.
        imageProcessor.deleteOldEmptyCompressedImages();

        // get batch
        int batchSize = 10;
        List<CompressedImage> imagesToCompress = pdCompressedImage.getImagesToCompress(batchSize);
        if (imagesToCompress == null || imagesToCompress.isEmpty()) {
            logger.info("No images found to compress!");
            return;
        }

        imageProcessor.createEmptyCompressedImages(imagesToCompress);
        imageProcessor.compressImages(imagesToCompress);
    }

    /**
     * Logs the current web service request and its result
     *
     * @param httpStatus     http status code
     * @param resultBody     data object
     * @param customerNumber customer number
     * @param errorCode      optional: error code
     * @param username       web user
     */
    public void logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username) {
        HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest();
        Timestamp requestTimestamp = Timestamp.valueOf(LocalDateTime.now());
        String transactionType = servletRequest.getMethod();
        String function = servletRequest.getRequestURI();
        // The full URL is the request URL, "&" and the query string.
        String fullUrl = servletRequest.getRequestURL().toString() + "&" + servletRequest.getQueryString();

        LogRequestDTO logRequestDTO = new LogRequestDTO(requestTimestamp, transactionType, fullUrl, function,
                httpStatus, getValue(resultBody));
        logRequestDTO.setCustomerNumber(customerNumber);
        logRequestDTO.setErrorCode(errorCode);
        logRequestDTO.setWebuser(username);
        // A failure to write the log is only logged, so the request itself is not affected.
        try {
            logRequest(logRequestDTO);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Could not log Web Service request");
        }

    }

    /**
     * Log the request information and response.
     *
     * @param logRequestDTO the request log data.
     * @throws ServerArchipelException if logging failed
     */
    public void logRequest(LogRequestDTO logRequestDTO) throws ServerArchipelException {
        RestWebServiceLog wsl = new RestWebServiceLog();
        wsl.setRequestTimestamp(logRequestDTO.getRequestTimestamp());
        // Fields are cut to the column lengths: 15 for the method, 40 for the function, 20 for web
        // user and code, 1000 for the URL.
        wsl.setTransactionType(ABSStringUtils.truncate(logRequestDTO.getTransactionType(), 15));
        wsl.setFunction(ABSStringUtils.truncate(logRequestDTO.getFunction(), 40));
        // Without a web user name, the current session's system user name is logged.
        wsl.setWebUser(ABSStringUtils.truncate(logRequestDTO.getWebuser() != null ? logRequestDTO.getWebuser() : ServerSessionMgr.getCurrentSession().getSysUserProfile().getName(), 20));
        wsl.setData(logRequestDTO.getResultBody() != null ? new StringBuilder(logRequestDTO.getResultBody()) : null);
        wsl.setReturnCode(String.valueOf(logRequestDTO.getHttpStatus()));
        wsl.setCode(ABSStringUtils.truncate(logRequestDTO.getErrorCode(), 20));
        // The application is derived from the function after it has been cut to 40 characters.
        wsl.setApplication(ABSRestUtils.getApplicationFromURI(ABSStringUtils.truncate(logRequestDTO.getFunction(), 40)));
        if (logRequestDTO.getCustomerNumber() != null) {
            wsl.setCustomer(logRequestDTO.getCustomerNumber());
        }
        wsl.setMessage(ABSStringUtils.truncate(logRequestDTO.getFullUrl(), 1000));
        pdWebServiceLog.create(wsl);
    }

    /**
     * Returns the text of the result; objects without an own toString are rendered by reflection.
     */
    private static String getValue(Object result) {
        if (result != null) {
            // A toString ending in "@" and the hex hash code is taken as Object's default form,
            // and the object is rendered field by field instead.
            if (result.toString().endsWith("@" + Integer.toHexString(result.hashCode()))) {
                return ReflectionToStringBuilder.toString(result);
            }
            return result.toString();
        }
        return null;
    }

    /**
     * Fill the peripheral agents for the specified workstation.
     *
     * @param workstation the workstation.
     * @throws ServerArchipelException if fetching from database failed.
     */
    public void fillPeripheralAgentsForWorkstation(WorkstationResource workstation) throws ServerArchipelException {
        // Agents are loaded first, then each agent's serial, TCP and UHF devices are filled.
        workstation.setPeripheralAgents(pdPeripheralAgent.getPeripheralAgentsForWorkstation(workstation.getId()));
        workstation.getPeripheralAgents().stream().forEach(this::fillPeripheralDevicesForPeripheralAgent);
    }

    private void fillPeripheralDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        // for each peripheral agent set:
        setSerialDevicesForPeripheralAgent(peripheralAgent);
        setTCPDevicesForPeripheralAgent(peripheralAgent);
        setUHFDevicesForPeripheralAgent(peripheralAgent);
    }

    private void setSerialDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        // Devices are looked up by the agent's workstation ID; a failure is logged and leaves that
        // device list unset, while the other lists are still filled.
        try {
            peripheralAgent.setSerialDevices(
                    pdPeripheralAgent.getSerialDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    private void setTCPDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setTcpDevices(
                    pdPeripheralAgent.getTcpDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    private void setUHFDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setUhfDevices(
                    pdPeripheralAgent.getUhfDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    /**
     * @return the application server host name
     */
    public String getApplicationServerHostname() {
        try {
            // Returns an empty string when the local host name cannot be resolved.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("", e);
            return "";
        }
    }

}
