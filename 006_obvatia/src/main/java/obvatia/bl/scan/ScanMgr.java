package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDGeneralUserInstruction;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDResidualValueHistory;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDEmblemTemplateLine;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDGarmentBatchSort;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDShipmentListLine;
import obvatia.dal.garment.PDStandardLocationPerProduct;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.garment.PDStockTransferUniqueItem;
import obvatia.dal.garment.PDStockroomShippingScan;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLinePreparation;
import obvatia.dal.garment.PDWorkOrderLineReplacement;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.ors.PDCart;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitOrderingCustomer;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.product.PDWebOrder;
import obvatia.dal.product.PDWebOrderLine;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDActiveStockDeliveryDetail;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDActiveStockLocationAdjacnt;
import obvatia.dal.scan.PDActiveStockLocationContent;
import obvatia.dal.scan.PDActiveStockLocationDay;
import obvatia.dal.scan.PDActiveStockLocationDelScheme;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDBundleSortBox;
import obvatia.dal.scan.PDCleanRoomBoxLocation;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDCustomerProcessListDetail;
import obvatia.dal.scan.PDCustomerRagReason;
import obvatia.dal.scan.PDCustomerReasonCode;
import obvatia.dal.scan.PDDeliveryLoad;
import obvatia.dal.scan.PDDeliveryLoadDetail;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDInternalValueHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDMultiReadExceptionReason;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDMultiReadScanBatchContKnt;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDProductionProcessBuffer;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDRepairTypesPerBU;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDTransactionType;
import obvatia.dal.scan.PDTreatmentScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleItemLink;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemMBYO;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dal.scan.PDWorkstationSpecialScans;
import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.dal.scan.tubsorting.PDSortTubReleased;
import obvatia.dal.scan.tubsorting.PDSortingRuleComponent;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.dal.uhf.PDUHFTagFilter;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SessionCache;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubUpdaterForProcessScan;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ABSDateUtils;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.scan.FlagsProcessor;
import obvatia.dto.scan.DTOUniqueItemInfoForScansAndCounts;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ResourceBusyException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.FinishingMethod;
import obvatia.util.ABSNumberUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.TreatmentType;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryScansToPNProcessor;
import obvatia.bl.product.SortingColor;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.multiread.MultiReadDTO;
import java.util.stream.Collectors;
import obvatia.cache.UniqueItemScanInfoMultiReadCache;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.bl.garment.GarmentBatch;
import obvatia.dto.DTONumber;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.bl.delivery.DTOBusinessUnitForDeliveryNoteGeneration;
import obvatia.bl.delivery.DeliveryNoteForDeliveryNoteGeneration;
import obvatia.bl.delivery.DeliveryNoteGenerator;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLineForDeliveryNoteGeneration;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.garment.ShipmentProcedures;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.bl.delivery.Container;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.Session;
import obvatia.dto.customer.DTOCustomerForRagReason;
import obvatia.mail.MailSender;
import java.io.PrintWriter;
import java.text.Format;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import java.math.BigDecimal;
import obvatia.bl.delivery.WorkOrderForDeliveryNoteGeneration;
import obvatia.bl.garment.ReceiveItemsInStockProcessing;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.scan.DTOMissingUniqueItem;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.dal.ors.CleanroomBatchCountContentPDHelper;
import obvatia.dal.ors.CleanroomBatchPDHelper;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.scan.DTODeliveryLotMonitor;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import java.util.Collection;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.peripheralagent.LinkedWorkstationDTO;
import obvatia.bl.scan.tubsorting.SortTubContentDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubContentUniqueItemInfoDTO;
import obvatia.bl.scan.tubsorting.SortTubContentsMover;
import obvatia.bl.scan.tubsorting.SortTubDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubReleasedDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubResponseDTO;
import obvatia.bl.scan.tubsorting.SortingRule;
import obvatia.bl.scan.tubsorting.SortingRuleComponent;
import obvatia.bl.scan.tubsorting.SortingTubCalculator;
import obvatia.bl.scan.tubsorting.UniqueItemTubSortingInfo;
import obvatia.dto.scan.DTOGeneralPoolStacksPerCustomerInfo;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.dto.uhf.UniqueItemDTO;

/**
 * Service facade for scanning; most methods delegate to scan procedures, scanService or a PD
 * data-access object. The class-level AbsTransactional applies to every public method unless a
 * method overrides it.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	private final static Logger loggerScanMgr = LogManager.getLogger();
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDRaggedItem pdRaggedItem;
	private PDDistributionPoint pdDistributionPoint;
	private PDWearerEmployment pdWearerEmployment;
	private PDWearerInventory pdWearerInventory;
	private PDCustomer pdCustomer;
	private PDScan pdScan;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDDeliveryScan pdDeliveryScan;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDTransactionType pdTransactionType;
	private PDWashingProcess pdWashingProcess;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDResidualValueHistory pdResidualValueHistory;
	private PDRepairHistory pdRepairHistory;
	private PDRepairType pdRepairType;
	private PDRepairTypesPerBU pdRepairTypesPerBU;
	private PDEmblemHistory pdEmblemHistory;
	private PDIssueHistory pdIssueHistory;
	private PDProduct pdProduct;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDWorkOrderLineReservation pdWorkOrderLineReservation;
	private PDOutOfCirculationHistory pdOutOfCirculationHistory;
	private PDLabelLayout pdLabelLayout;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDStockRoom pdStockRoom;
	private PDStockRoomServicingBU pdStockRoomServicingBU;
	private PDReasonCode pdReasonCode;
	private PDDepartment pdDepartment;
	private PDCurrency pdCurrency;
	private PDColor pdColor;
	private PDFabric pdFabric;
	private PDQualityGrade pdQualityGrade;
	private PDPurchaseOrderLine pdPurchaseOrderLine;
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	private PDReceiveInStockHistory pdReceiveInStockHistory;
	private PDActiveStockLocation pdActiveStockLocation;
	private PDActiveStockLocationDay pdActiveStockLocationDay;
	private PDActiveStockLocationDelScheme pdActiveStockLocationDelScheme;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNote pdPackingNote;
	private PDActiveStockDelivery pdActiveStockDelivery;
	private PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;
	private PDRouteControl pdRouteControl;
	private PDUniqueBundle pdUniqueBundle;
	private PDUniqueBundleItemLink pdUniqueBundleItemLink;
	private PDResidualValueScheme pdResidualValueScheme;
	private PDUniqueItemEmblem pdUniqueItemEmblem;
	private PDEmblemTemplateLine pdEmblemTemplateLine;
	private PDStandardLocationPerProduct pdStandardLocationPerProduct;
	private PDTransportArticle pdTransportArticle;
	private PDInternalValueHistory pdInternalValueHistory;
	private PDBatchJob pdBatchJob;
	private PDBatchJobContent pdBatchJobContent;
	private PDCustomerProcessList pdCustomerProcessList;
	private PDCustomerProcessListDetail pdCustomerProcessListDetail;
	private PDOptimaHistory pdOptimaHistory;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDWearerBudgetTransaction pdWearerBudgetTransaction;
	private PDTreatmentScan pdTreatmentScan;
	private PDWorkOrderLineReplacement pdWorkOrderLineReplacement;
	private PDStop pdStop;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDWorkstationSpecialScans pdWorkstationSpecialScans;
	private PDCart pdCart;
	private PDRoute pdRoute;
	private PDDay pdDay;
	private PDPickListLineOrigin pdPickListLineOrigin;
	private PDMultiReadExceptionReason pdMultiReadExceptionReason;
	private PDStockTransferHeader pdStockTransferHeader;
	private PDStockTransferUniqueItem pdStockTransferUniqueItem;
	private PDModification pdModification;
	private PDStockQuantity pdStockQuantity;
	private PDCustomerActivities pdCustomerActivities;
	private PDBusinessUnit pdBusinessUnit;
	private PDBagTag pdBagTag;
	private PDGeneralUserInstruction pdGeneralUserInstruction;
	private PDLanguage pdLanguage;
	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private PDUHFTagFilter pdUHFTagFilter;
	private PDMultiReadScanBatchContKnt pdMultiReadScanBatchContKnt;
	private PDMultiReadScanBatch pdMultiReadScanBatch;
	private PDGarmentBatch pdGarmentBatch;
	private PDGarmentBatchSort pdGarmentBatchSort;
	private PDPackingNoteBox pdPackingNoteBox;
	private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
	private PDCleanRoomBoxLocation pdCleanRoomBoxLocation;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDShipmentListLine pdShipmentListLine;
	private PDCustomerRagReason pdCustomerRagReason;
	private PDCustomerReasonCode pdCustomerReasonCode;
	private PDContainer pdContainer;
	private PDOrderedUsedORPack pdOrderedUsedORPack;
	private PDWebOrder pdWebOrder;
	private PDWebOrderLine pdWebOrderLine;
	private PDEmailSetting pdEmailSetting;
	private PDStatus pdStatus;
	private PDWEBUser pdWEBUser;
	private PDBundleSortBox pdBundleSortBox;
	private PDTreatmentType pdTreatmentType;
	private PDCleanroomBatch pdCleanroomBatch;
	private PDCleanroomBatchContent pdCleanroombatchContent;
	private PDUHFConcentrator pdUHFConcentrator;
	private PDUHFReaderStatus pdUHFReaderStatus;
	private PDProductionProcessBuffer pdProductionProcessBuffer;
	private PDPlant pdPlant;
	private PDStockroomShippingScan pdStockroomShippingScan;
	private PDWorkOrderLinePreparation pdWorkOrderLinePreparation;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDDeliveryLoad pdDeliveryLoad;
	private PDWearerTempAssignment pdWearerTempAssignment;
	private PDDeliveryLoadDetail pdDeliveryLoadDetail;
	private PDActiveStockLocationContent pdActiveStockLocationContent;
	private PDBusinessUnitOrderingCustomer pdBusinessUnitOrderingCustomer;
	private PDActiveStockLocationAdjacnt pdActiveStockLocationAdjacent;
	private PDWorkstation pdWorkstation;
	private PDRouteReturns pdRouteReturns;
	private UniqueItemLoadService uniqueItemLoadService;
	private PDUniqueItemMBYO pdUniqueItemMBYO;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDRouteStop pdRouteStop;
	private PDSortTub pdSortTub;
	private PDSortTubContents pdSortTubContents;
	private PDSortingRuleComponent pdSortingRuleComponent;
	private PDSortTubReleased pdSortTubReleased;
	private PDCleanroomBatchCustomer pdCleanroomBatchCust;
	private PDPeripheralAgent pdPeripheralAgent;
	private PDUniqueItemProcessor pdUniqueItemProcessor;
	private MultiReadScanBatchProcessing multiReadScanBatchProcessing;

	public static final int RAG_AND_ASSSIGN = 2;

	/**
	 * SUPPORTS propagation lets callers fetch the procedures inside or outside an existing
	 * transaction without one being started just for the lookup.
	 */
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public ScanProcedures getScanProcedures() {
		return scanService.getScanProcedures();
	}

	/**
	 * The procedures are initialized with the session's "plantProcess" value, defaulting to null
	 * when the session has none, so results depend on the calling session.
	 */
	@AbsTransactional
	public void initializeScanProcedures(ScanProcedures sp) throws ServerArchipelException {
		sp.initialize(SessionCache.getSessionVariable(ScanMgr.class, "plantProcess", null));
	}

	public boolean isRag(String IDCode) throws ServerArchipelException{
		return pdUniqueItem.isRag(IDCode);
	}

	/**
	 * ScanException is rethrown to the caller as is, so callers can react to scan-specific
	 * failures separately from general server errors.
	 */
	@AbsTransactional(throwToCaller={ScanException.class})
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales) throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales);
	}

	/**
	 * Same as the overload above but passes workOrderOrigin through; keep both in step when the
	 * parameter list changes.
	 */
	@AbsTransactional(throwToCaller={ScanException.class})
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin) throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales, workOrderOrigin);
	}

	public PersistentObject getUniqueItem(long itemID) throws ServerArchipelException {
		return scanService.getUniqueItemOnTrans(itemID);
	}

	/**
	 * doCommit forces a commit when this method ends, so the stored item is persisted even if the
	 * caller does nothing more.
	 */
	@AbsTransactional(doCommit=true)
	public void updateUniqueItem(UniqueItem obj) throws ServerArchipelException{
		pdUniqueItem.store(obj);
	}

	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm) throws ServerArchipelException{
		// Defaults: external business unit, full load, not for batch job or internal calculation.
		return getUniqueItem(idCodeStr, isAmm, false, true, false);
	}

	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU) throws ServerArchipelException{
		// Same defaults as the two-argument overload, but lets the caller choose the internal
		// business unit variant.
		return getUniqueItem(idCodeStr, isAmm, internalBU, true, false);
	}

	public DTOUniqueItemDuplicateIDs getUniqueItemForUniqueItemForm(String idCodeStr, boolean isAmm) throws ServerArchipelException{
		return scanService.getUniqueItemForUniqueItemForm(idCodeStr, isAmm);
	}

	/**
	 * The "small info" variant differs only in loadAll being false, so fewer related objects are
	 * loaded than in the other getUniqueItem overloads.
	 */
	public PersistentObject getUniqueItemSmallInfo(String idCodeStr, boolean isAmm) throws ServerArchipelException{
		return getUniqueItem(idCodeStr, isAmm, false, false, false);
	}

	/**
	 * Central lookup of a unique item by ID code; the shorter overloads above all land here with
	 * loadAll true, except getUniqueItemSmallInfo which passes false to skip the full load. The
	 * fifth argument to scanService is always true from this class, so callers cannot turn it off.
	 */
	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU, boolean loadAll, boolean forBatchJobAndInternalCalc) throws ServerArchipelException{
		// Built per call rather than held in a static field because SimpleDateFormat is not
		// thread-safe and this service can be called concurrently. The pattern uses "hh", the
		// 12-hour clock without an AM/PM marker, so 14:05 and 02:05 both print as 02:05.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

		// The extra-logging flag is read again after the lookup instead of being cached in a
		// local, so a setting change during a slow load can produce a BEFORE line with no matching
		// AFTER line, or the reverse.
		if (databaseSettingsCache.isScansExtraloggingEnabled()) {
			ExceptionHandlerServer.addToLog("=====================================================================");
			// The timestamps around the lookup bracket only the scanService call, so the gap
			// between the BEFORE and AFTER lines is the load time of that item; the ID code is
			// repeated in both lines so concurrent scans can be paired up in the log.
			ExceptionHandlerServer.addToLog(" BEFORE getUniqueItem: " + idCodeStr + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
		}

		// Returns whatever scanService yields, including null when nothing matches; no exception
		// is raised here for an unknown code.
		PersistentObject po = scanService.getUniqueItem(idCodeStr, isAmm, internalBU, loadAll, true, forBatchJobAndInternalCalc);
		if (databaseSettingsCache.isScansExtraloggingEnabled()) {
			ExceptionHandlerServer.addToLog(" AFTER getUniqueItem: " + idCodeStr +  " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
			ExceptionHandlerServer.addToLog("=====================================================================");

		}
		return po;
	}

	public ArrayList<StockRoomLocation> getStandardStockroomLocations(long itemId, long managingBU, long targetStockroom) throws ServerArchipelException {
		// The item is loaded by ID first because the standard locations are derived from the full
		// item rather than from its ID alone.
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemId);
		return pdStockRoomLocation.getStandardStockroomLocations(ui, managingBU, targetStockroom);
	}

	/**
	 * Finds the item for a push-order receipt and fills its receive info from the order. Returns
	 * null only when an ID was found but the item could not be loaded; throws msgIDCodeNotFound
	 * when no ID matches.
	 */
	public UniqueItem getUniqueItemForReceivePushOrder(String IDCode, long managingBU, long targetStockroom,
			long workOrderID, boolean overflow) throws ServerArchipelException
	{
		long itemID = -1;
		// With IDs unique over the whole database, a single lookup on the current BU decides the
		// result. A miss here skips the per-BU search entirely and goes straight to
		// msgIDCodeNotFound.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID())
		{
			itemID = pdUniqueItem.getUniqueItemID(IDCode, false, false, true, true, getSession().getCurrentBusinessUnit().getID(),
					false, true);
			if (itemID > 0)
			{
				WorkOrder wo = scanService.checkPushOrder(itemID, workOrderID);
				UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemID);
				if (ui != null)
				{
					// load info from Order specification
					pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom, overflow, false);
					ui.setStockDeliveryWorkOrder(wo);
				}
				return ui;
			}

		}
		else
		{

			// search first on receiving BU
			itemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true,
					getSession().getCurrentBusinessUnit().getID(), false, false);
			// search the idcode also on the managing BU specified on the PO
			long anotherItemID = -1;
			// The second lookup is done only when the managing BU is set and differs from the
			// current one. Otherwise anotherItemID stays -1, and the duplicate check and the
			// managing-BU fallback below never fire.
			if ( (managingBU > 0) && (managingBU != getSession().getCurrentBusinessUnit().getID()))
			{
				anotherItemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, managingBU, false, false);
			}
			if (itemID > 0)
			{
				// issue msg duplicated ID
				if ( (managingBU > 0) && (managingBU != getSession().getCurrentBusinessUnit().getID()) && (anotherItemID > 0))
				{
					BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDesc(managingBU);
					if (bu != null)
					{
						String msg = getResourceBundle().getString("msgDuplicateIDPushOrder1") + " " + bu.getDescription() + ". "
								+ getResourceBundle().getString("msgDuplicateIDPushOrder2");
						throw new ServerArchipelException(msg, msg);
					}
				}
				// When a managing BU was given, an item found on the receiving BU falls through to
				// msgIDCodeNotFound, unless the block above has already thrown. Only a negative
				// managingBU goes on to the stockroom-specific lookup.
				if ( (managingBU < 0))
				{
					long uniqueItemID = -1;
					try
					{
						// If this lookup throws SQLException, uniqueItemID stays -1, so nothing is
						// returned here and the code falls through to msgIDCodeNotFound.
						uniqueItemID = pdUniqueItem.getUniqueItemForReceivePushOrder(IDCode, targetStockroom);
					}
					catch (SQLException e)
					{
						ExceptionHandlerServer.handle(e);
					}
					try
					{
						// IDs are compared with > -1 here, so an ID of 0 counts as found, while
						// the earlier lookups need > 0.
						if (uniqueItemID > -1)
						{
							WorkOrder wo = scanService.checkPushOrder(uniqueItemID, workOrderID);
							UniqueItem ui = uniqueItemLoadService.getUniqueItem(uniqueItemID);
							if (ui != null)
							{
								// load info from Order specification
								pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
										overflow, null);
								ui.setStockDeliveryWorkOrder(wo);
							}
							return ui;
						}
					}
					catch (Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
				}
			}
			else
			{
				// When nothing was found on the receiving BU, the item found on the managing BU
				// wins before the accepted-order lookup is tried. Unlike the other branches,
				// checkPushOrder runs here only for a positive workOrderID, and its result is not
				// stored on the item.
				if (anotherItemID > 0)
				{
					if (workOrderID > 0)
						scanService.checkPushOrder(anotherItemID, workOrderID);
					UniqueItem ui = uniqueItemLoadService.getUniqueItem(anotherItemID);
					// load info from Order specification
					if (ui != null)
						pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom, overflow,
								null);
					return ui;
				}
				long uniqueItemID = -1;
				try
				{
					uniqueItemID = pdUniqueItem.getUniqueItemForReceivePushOrderAccepted(IDCode, targetStockroom);
				}
				catch (SQLException e)
				{
					ExceptionHandlerServer.handle(e);
				}
				if (uniqueItemID > -1)
				{
					UniqueItem ui = uniqueItemLoadService.getUniqueItem(uniqueItemID);
					// load info from Order specification
					if (ui != null)
						pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
								overflow, null);
					return ui;
				}
			}
		}
		throw new ServerArchipelException(getResourceBundle().getString("msgIDCodeNotFound"),
				getResourceBundle().getString("msgIDCodeNotFound"));
	}

	/**
	 * Returns null when the ID code matches no ragged item.
	 */
	public PersistentObject getRagItem(String idCodeStr) throws ServerArchipelException
	{
		long itemID = -1;
		RaggedItem raggedItem = null;
		itemID = pdRaggedItem.getUniqueItemID(idCodeStr);
		if (itemID != -1)
		{
			raggedItem = new RaggedItem(itemID);
			pdRaggedItem.load(raggedItem);
		}
		return raggedItem;
	}

	/**
	 * Validates an item for a move within a stockroom against the target stock definition: BU,
	 * status, product and size ranges, grade type, customer relation and ownership, standard
	 * location, and current location. The first failure throws a ScanException with a localised
	 * message.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public PersistentObject getUniqueItemForMoveStockWithinStockRoom(String idCodeStr, long fromStockRoomID,
			long fromStockRoomLocationID, String fromStockRoomLocationRowCode, String fromStockRoomLocationLocationCode,
			long toStockRoomID, long toStockRoomLocationID, String minProductCode, String maxProductCode,
			String minSizeCode, String maxSizeCode, int stockGradeType, boolean stockCustomerRelated,
			boolean stockCustomerOwned, long stockRelatedCustomerID, boolean overflowLocation, boolean changeGrade,
			QualityGrade qualityGrade) throws ServerArchipelException, ScanException
	{
		long itemID = -1;
		UniqueItem uniqueItem = null;
		ABSResourceBundle res5 = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res", new Locale(getSession()
				.getCurrentLanguage()
				.getCode().toLowerCase(), Locale.getDefault().getCountry()));
		itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true);
		if (itemID != -1)
			uniqueItem = pdUniqueItem.getInfoForMoveStockWithinStockRoom(itemID, fromStockRoomID);
		if (uniqueItem == null)
			throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
					+ res5.getString("msghas_not_been_found_"));
		// The target stockroom must be serviced by the item's BU; this overload checks
		// toStockRoomID, while the check-in overload checks fromStockRoomID.
		if (!pdStockRoom.isBUServicingStockroom(toStockRoomID, uniqueItem.getBusinessUnit().getID()))
			throw new ScanException(res5.getString("msgWrongBU") + " " + res5.getString("msgNotAccepted"));
		// Every stock-range check below runs only for an item whose status type is "UI" with code
		// "10"; any other status is refused with msgWrongStock before any range is looked at.
		if ( (uniqueItem.getStatus().getStatusType().equals("UI")) && (uniqueItem.getStatus().getCode().equals("10")))
		{
			// A range bound is applied only when both min and max are given. Codes are compared as
			// strings, so "10" sorts before "9".
			if ( (minProductCode != null) && (maxProductCode != null))
				if ( (uniqueItem.getProduct().getCode().compareTo(minProductCode) < 0)
						|| (uniqueItem.getProduct().getCode().compareTo(maxProductCode) > 0))
					throw new ScanException(res5.getString("msgWrongProduct") + " " + res5.getString("msgNotAccepted"));
			if ( (minSizeCode != null) && (maxSizeCode != null))
				if ( (uniqueItem.getSizeDefinition().getCode().compareTo(minSizeCode) < 0)
						|| (uniqueItem.getSizeDefinition().getCode().compareTo(maxSizeCode) > 0))
					throw new ScanException(res5.getString("msgWrongSize") + " " + res5.getString("msgNotAccepted"));
			if ( (stockGradeType == 1) && (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()))
				throw new ScanException(res5.getString("msgNotNewUniqueItem") + " " + res5.getString("msgNotAccepted"));
			if ( (stockGradeType == 2) && (uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()))
				throw new ScanException(res5.getString("msgNewUniqueItem") + " " + res5.getString("msgNotAccepted"));
			// Grade types 2 and 3 both reject defect items among used garments; type 1 needs a new
			// garment, type 4 needs a defect item.
			if ( ( (stockGradeType == 2) || (stockGradeType == 3))
					&& (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()))
				if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isDefectItem())
					throw new ScanException(res5.getString("msgDefectUniqueItem") + " " + res5.getString("msgNotAccepted"));
			if ( (stockGradeType == 4) && (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isDefectItem()))
				throw new ScanException(res5.getString("msgNotDefectUniqueItem") + " " + res5.getString("msgNotAccepted"));
			if ( (!stockCustomerRelated) && ( (uniqueItem.isCustomerOwned()) || (uniqueItem.getRelatedCustomer() != null)))
				throw new ScanException(res5.getString("msgRelatedToCustomer") + " " + res5.getString("msgNotAccepted"));
			if ( (stockCustomerRelated) && (uniqueItem.getRelatedCustomer() == null))
				throw new ScanException(res5.getString("msgNotRelatedToCustomer") + " " + res5.getString("msgNotAccepted"));
			// A stockRelatedCustomerID of 0 or less accepts any related customer.
			if ( (stockCustomerRelated) && (stockRelatedCustomerID > 0) && (uniqueItem.getRelatedCustomer() != null)
					&& (uniqueItem.getRelatedCustomer().getID() != stockRelatedCustomerID))
				throw new ScanException(res5.getString("msgRelatedToAnotherCustomer") + " " + res5.getString("msgNotAccepted"));
			if ( (stockCustomerOwned) && (!uniqueItem.isCustomerOwned()))
				throw new ScanException(res5.getString("msgNotOwnedByCustomer") + " " + res5.getString("msgNotAccepted"));
			if ( (!stockCustomerOwned) && (uniqueItem.isCustomerOwned()))
				throw new ScanException(res5.getString("msgOwnedByCustomer") + " " + res5.getString("msgNotAccepted"));
			if ( (!overflowLocation))
			{
				// When a grade change is requested, the location is validated against the new
				// grade instead of the item's current one.
				boolean b = pdStandardLocationPerProduct.isLocationDefinedAsStandardAndActive(toStockRoomLocationID,
						stockCustomerRelated, stockRelatedCustomerID, stockCustomerOwned, false, uniqueItem,
						( (changeGrade) && (qualityGrade != null) ? qualityGrade : null));
				if (!b)
					throw new ScanException(res5.getString("msgWrongLocation") + " " + res5.getString("msgNotAccepted"));
			}
			// Items without a stockroom location skip both location checks.
			if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID() != fromStockRoomID))
				throw new ScanException(res5.getString("msgWrongStockRoom") + " " + res5.getString("msgNotAccepted"));
			if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() != fromStockRoomLocationID))
				throw new ScanException(res5.getString("msgDifferentUILocation") + "<"
						+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "> , <"
						+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode() + ">, "
						+ res5.getString("msgDifferentUILocation2") + "<" + fromStockRoomLocationRowCode + "> , <"
						+ fromStockRoomLocationLocationCode + "> " + res5.getString("msgNotAccepted"));
		}
		else
			throw new ScanException(res5.getString("msgWrongStock") + " " + res5.getString("msgNotAccepted"));
		return uniqueItem;
	}

	/**
	 * Variant used for check-in. When calledFromCheckInMonitor is true, srg must be non-null, and
	 * the item must match its product, size and quality grade.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public PersistentObject getUniqueItemForMoveStockWithinStockRoom(String idCodeStr, long fromStockRoomID,
			long fromStockRoomLocationID, String fromStockRoomLocationRowCode, String fromStockRoomLocationLocationCode,
			boolean calledFromCheckInMonitor, StockReservationPerGrade srg) throws ServerArchipelException, ScanException
	{
		long itemID = -1;
		UniqueItem uniqueItem = null;
		ABSResourceBundle res5 = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res", new Locale(getSession()
				.getCurrentLanguage()
				.getCode().toLowerCase(), Locale.getDefault().getCountry()));
		itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true);
		if (itemID != -1)
			uniqueItem = pdUniqueItem.getInfoForMoveStockWithinStockRoom(itemID, fromStockRoomID);
		if (uniqueItem == null)
			throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
					+ res5.getString("msghas_not_been_found_"));
		if (!pdStockRoom.isBUServicingStockroom(fromStockRoomID, uniqueItem.getBusinessUnit().getID()))
			throw new ScanException(res5.getString("msgWrongBU") + " " + res5.getString("msgNotAccepted"));
		if ( (uniqueItem.getStatus().getStatusType().equals("UI")) && (uniqueItem.getStatus().getCode().equals("10")))
		{
			if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID() != fromStockRoomID))
				throw new ScanException(res5.getString("msgWrongStockRoom") + " " + res5.getString("msgNotAccepted"));
			if (calledFromCheckInMonitor)
			{
				if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
						&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().getID() != 13))
					throw new ScanException(res5.getString("msgNotCheckInLocation") + " "
							+ res5.getString("msgNotAccepted"));
				if ( (uniqueItem.getProduct().getID() != srg.getStockDefinitionPerItem().getProduct().getID()))
					throw new ScanException(res5.getString("msgCheckInProduct") + " " + res5.getString("msgNotAccepted"));
				if ( (uniqueItem.getSizeDefinition().getID() != srg.getStockDefinitionPerItem().getSizeDefinition().getID()))
					throw new ScanException(res5.getString("msgCheckInProductSize") + " "
							+ res5.getString("msgNotAccepted"));

				if ( (uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() != srg.getQualityGrade().getID()))
					throw new ScanException(res5.getString("msgCheckInQualityGrade") + " "
							+ res5.getString("msgNotAccepted"));
			}
			// An item with no last delivery note (number 0 or less) is refused with
			// msgNotHaveDefaultLocation.
			if (uniqueItem.getLastDeliveryNoteNumber() <= 0)
				throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
						+ res5.getString("msgNotHaveDefaultLocation"));

			if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() != fromStockRoomLocationID))
				throw new ScanException(res5.getString("msgDifferentUILocation") + "<"
						+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "> , <"
						+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode() + ">, "
						+ res5.getString("msgDifferentUILocation2") + "<" + fromStockRoomLocationRowCode + "> , <"
						+ fromStockRoomLocationLocationCode + "> " + res5.getString("msgNotAccepted"));

		}
		else
			throw new ScanException(res5.getString("msgWrongStock") + " " + res5.getString("msgNotAccepted"));
		return uniqueItem;
	}

	/**
	 * The finishing method on unique items is updated only when bUpdateUI is set. The open work
	 * order lines are updated whenever the method changes, even if bUpdateUI is false.
	 */
	@AbsTransactional(doCommit = true)
	public void updateFinishingMethodForWearerInv(long wearerEmplID, long wearerInvID, long productID, long sizeID,
			long newsizeID, long finishingMethodID, long newFinishingMethodID, long flagID, long reasonCodeId,
			boolean bUpdateUI) throws ServerArchipelException
	{

		if (bUpdateUI)
		{
			pdUniqueItem.updateFinishingMethodForWearerInv(wearerEmplID, wearerInvID, productID, sizeID, newsizeID,
					newFinishingMethodID, flagID, reasonCodeId);
		}
		if (newFinishingMethodID != finishingMethodID)
		{
			// get all the work order lines that have work to do original finishingmethod
			// update the finishing method of these work order lines with the new
			// finishingmethod
			ArrayList workorderlines = pdWearerInventory.getAllNotCompletedWorkOrderLinesForWearerInventory(wearerEmplID,
					productID, sizeID, finishingMethodID);
			if (!workorderlines.isEmpty())
			{
				Iterator it = workorderlines.iterator();
				while (it.hasNext())
				{
					long id = ( (Long) it.next()).longValue();
					pdWorkOrderLine.updateColumn("WORKORDERLINE", "FINISHINGMETHOD_ID", id,
							Long.valueOf(newFinishingMethodID), Types.NUMERIC);
				}
			}
		}
	}

	public long getUniqueItemID(String idCodeStr) throws ServerArchipelException
	{
		return pdUniqueItem.getUniqueItemID(idCodeStr);
	}

	public long getUniqueItemID(String idCodeStr, boolean checkOnBU) throws ServerArchipelException
	{
		return pdUniqueItem.getUniqueItemID(idCodeStr, checkOnBU);
	}

	public ArrayList getScans(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdScan.getCollection(sc);
	}

	/**
	 * The sequence argument is not passed on to MakeUniqueProcedure.
	 */
	@AbsTransactional(doCommit = true)
	public PersistentObject makeUnique(CallbackObject pl, Customer customer, String idCode, boolean customerOwned,
			boolean customerRelated, NonUniqueItem nonuniqueitem, String sequence) throws ServerArchipelException
	{
		return Main.getBean(MakeUniqueProcedure.class).makeUnique(pl, customer, idCode, customerOwned, customerRelated,
				nonuniqueitem);
	}

	public List<UniqueItemFlag> getAllUniqueItemFlags(long uniqueItemID, boolean justActive)
			throws ServerArchipelException
	{
		return pdUniqueItemFlag.loadAll(uniqueItemID, justActive);
	}

	/**
	 * Stores the item's flags and, if asked, cancels the replacement work order and clears the
	 * planned delivery date.
	 */
	@AbsTransactional(doCommit = true)
	public void storeAllUniqueItemFlags(long uniqueItemID, List flags, boolean removeWorkOrder, boolean clearDeliveryDate)
			throws ServerArchipelException
	{
		boolean shouldDeleteReplacementAutomaticFlag = false;
		// The replacement flag is detected before storeAll runs, because only the incoming list
		// still carries the 'D' marker for flags being deleted.
		if (removeWorkOrder)
		{
			Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
			Iterator it = flags.iterator();
			while (it.hasNext())
			{
				UniqueItemFlag crtFlag = (UniqueItemFlag) it.next();
				if ( (crtFlag.getDbFlag() == 'D') && (crtFlag.equals(autoReplacementFlag)))
					shouldDeleteReplacementAutomaticFlag = true;
			}
		}
		pdUniqueItemFlag.storeAll(uniqueItemID, flags);
		if (shouldDeleteReplacementAutomaticFlag)
		{
			// clear workOrder for replacement
			long workOrderLineID = pdUniqueItem.clearReplacementWorkOrder(uniqueItemID);
			if (workOrderLineID != -1)
			{
				long workOrderID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "WORKORDER_ID",
						Long.valueOf(workOrderLineID));
				pdWorkOrder.updateWorkOrderStatusToCancel(workOrderID);
			}
		}
		if (clearDeliveryDate)
		{
			pdUniqueItem.clearPlannedDeliveryDate(uniqueItemID);
		}
	}

    @AbsTransactional(doCommit = true)
    public void storeFlagsOfAllUniqueItem(List uniqueItems, List flags) throws ServerArchipelException {
        // Each unique item gets only the flags from the list that it does not already carry. The
        // flags are matched on ID, and items are stored one by one.
        Iterator it = uniqueItems.iterator();
        while (it.hasNext()) {
            UniqueItemNonPool ui = (UniqueItemNonPool) it.next();
            List<UniqueItemFlag> uifList = ui.getAllUniqueItemFlags();
            // The list is copied fresh for every item because the loop below removes entries from
            // it. Without the copy, a flag removed for one item would also be missing for the
            // items after it.
            ArrayList flagCopy = new ArrayList(flags.size());
            flagCopy.addAll(flags);
            Iterator itUIFlags = uifList.iterator();
            while (itUIFlags.hasNext()) {
                UniqueItemFlag uif = (UniqueItemFlag) itUIFlags.next();
                Iterator itFlags = flagCopy.iterator();
                while (itFlags.hasNext()) {
                    UniqueItemFlag uif1 = (UniqueItemFlag) itFlags.next();
                    // Every entry in the copy with a matching ID is removed. If the given list
                    // holds the same flag twice, both are dropped once the item already has it.
                    if (uif.getID() == uif1.getID()) {
                        itFlags.remove();
                    }
                }
            }
            // Nothing is written for an item that already carries all the given flags, or when the
            // flag list is empty.
            if (!flagCopy.isEmpty()) {
                pdUniqueItemFlag.storeAll(ui.getID(), flagCopy);
            }
        }
    }

    // </editor-fold>
    /**
     * Returns true if a unique item with the given ID code is known in the given business unit.
     */
    public boolean existsUniqueItem(long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException {
        try {
            // A missing item is signalled by NoDataFoundException and not by a return value, so
            // the exception is the "not found" answer.
            getScanProcedures().getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
            return true;
        } catch (NoDataFoundException ex) {
            return false;
        }
    }

    /**
     * Returns the status code of the unique item with the given ID code in the given business unit, or
     * <code>null</code> if no such item is found.
     */
    public String getUniqueItemStatusWhenScanning(long businessUnitID, String idCode) throws ServerArchipelException {
        try {
            UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(businessUnitID, idCode, false, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
            // Looks up the CODE column of STATUS for the item's STATUS_ID and returns that code
            // instead of the status object.
            return (String) HelperService.getObjectByCode("STATUS", "CODE", 1, new String[]{"STATUS_ID"}, new Object[]{Long.valueOf(ui.getStatus().getID())});
        } catch (NoDataFoundException ex) {
            return null;
        }
    }

    /**
     * Sets on the scan procedures whether an inscan date is used.
     */
    public void setIsInscanDate(boolean isInscanDate) throws ServerArchipelException {
        getScanProcedures().setIsInscanDate(isInscanDate);
    }

    /**
     * Gets the scan info of the unique item with the given ID code, using the given inscan date.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long inscanlDate) throws ServerArchipelException, ScanException {
        // Passing -1 for the pool distribution point, cleanroom batch, pick list and delivery load
        // means none of them applies to this lookup.
        return this.getUniqueItemInfoForScan(-1, -1, IDCode, scanType, inscanlDate, -1, -1);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(long dpForPool, long cleanRoomBatchId, String IDCode, int scanType,
            long scanDate, long pickListId, long deliveryLoadID) throws ServerArchipelException, ScanException {
        Date scanDate1 = ABSDateUtils.fromLongToDate(scanDate);
        ScanProcedures sp = getScanProcedures();
        // the scan type decides whether the scan date is taken as inscan date or as lot delivery date
        if (scanType == 1) {
            sp.setInscanDate(scanDate1);
        } else if (scanType == 54) {
            sp.setLotDeliveryDate(scanDate1);
        }
        try {
            // The -1 and null arguments select the plain lookup with no extra context besides the
            // values passed in.
            return sp.getUniqueItemInfoForScan(IDCode, scanType, pickListId, -1, null, false, dpForPool,
                    cleanRoomBatchId, deliveryLoadID);
        } finally {
            // reset the dates in the scan procedures to the current date
            sp.setInscanDate(new java.sql.Date(System.currentTimeMillis()));
            sp.setLotDeliveryDate(new java.sql.Date(System.currentTimeMillis()));
        }
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemInfoForScan(IDCode, scanType);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, int scanType) throws ServerArchipelException, ScanException {
        return getUniqueItemForScan(IDCode, getSession().getCurrentBusinessUnit().getID(), scanType);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, int scanType, String dialogCode) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemForScan(IDCode, getSession().getCurrentBusinessUnit().getID(), scanType, dialogCode);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanType) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemForScan(IDCode, businessUnitID, scanType);
    }

    @AbsTransactional(doCommit = true)
    public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem) throws ServerArchipelException {
        scanService.updateUniqueItemAndStockInfo(uniqueItem);
    }

    public java.util.ArrayList getAllRepairHistoriesForTsServiceRegistration(long customerId, long distributionPointId, long dateL, long uniqueItemId) throws ServerArchipelException {
        java.sql.Date date = obvatia.util.ABSDateUtils.fromLongToDate(dateL);
        return pdRepairHistory.getAllRepairHistoriesForTsServiceRegistration(customerId, distributionPointId, date, uniqueItemId);
    }

    @AbsTransactional(doCommit = true)
    public void updateRepairHistoriesForTsServiceRegistration(ArrayList repairHistories) throws ServerArchipelException {
        // A null or empty list is a no-op.
        if (repairHistories == null || repairHistories.isEmpty()) {
            return;
        }
        Iterator it = repairHistories.iterator();
        RepairHistory rh = null;
        while (it.hasNext()) {
            rh = (RepairHistory) it.next();
            // Only 'I' creates a record, and the new ID is written back onto the object, and only
            // 'U' updates one. Every other flag is skipped without any error.
            switch (rh.getDbFlag()) {
                case 'I':
                    rh.setID(pdRepairHistory.create(rh));
                    break;
                case 'U':
                    pdRepairHistory.store(rh);
                    break;
                default:
            }
        }
    }

    public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs,
            UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
        return getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, rvh, loadResidualValueHistory);
    }

    /**
     * Processes a scan <strong>within</strong> a transaction.
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public ArrayList processScan(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanlDate, long qualityTestType_ID, long pickListID,
            long outscanDate, long outgoingRouteID, long outgoingRouteDate, long outgoingStopId, CleanroomBatch cleanroomBatch, String container, double productWeight,
            long sterilizationDate, long dpForPool, long deliveryLoadID) throws ServerArchipelException, ScanException {
        // Runs the whole scan inside the transaction opened here, so the scan and everything
        // written with it are committed together. A ScanException is passed on to the caller.
        return scanService.processScanWithinTrans(uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanlDate, qualityTestType_ID, pickListID, outscanDate, outgoingRouteID, outgoingRouteDate, outgoingStopId, cleanroomBatch, container, productWeight, sterilizationDate, dpForPool, deliveryLoadID);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public List processScanAndTubSortingForInscan(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanlDate, long qualityTestTypeID,
            long pickListID, long outscanDate, long outgoingRouteID, long outgoingRouteDate, long outgoingStopId, CleanroomBatch cleanroomBatch, String container, double productWeight,
            long sterilizationDate, long dpForPool, long deliveryLoadID, SortTub sortTub) throws ServerArchipelException, ScanException {
        List list = scanService.processScanWithinTrans(uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanlDate, qualityTestTypeID, pickListID, outscanDate, outgoingRouteID, outgoingRouteDate, outgoingStopId, cleanroomBatch, container, productWeight, sterilizationDate, dpForPool, deliveryLoadID);
        // The sort tub is updated only after the scan has been processed. This happens only when
        // the tub sorting module is active, a tub was given and the scan was accepted, and it
        // shares the scan's transaction.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.TUBSORTING) && sortTub != null && accept) {
            getBean(SortTubUpdaterForProcessScan.class).updateSortTub(uiID, sortTub, productWeight);
        }
        return list;
    }

    /**
     * Processes cleanroom packoutscan <strong>within</strong> a Transaction
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processCleanroomPackoutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, String batchNumber) throws ServerArchipelException, ScanException {
        scanService.processCleanroomPackoutScanWithinTrans(uniqueItem, scanFlags, accept, batchNumber);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createCancelPackoutScan(UniqueItem uniqueItem, String batchNumber) throws ServerArchipelException {
        // The scan is built from the item for the current user session and stored with the given
        // batch number.
        Scan scan = uniqueItem.makeScan(this.getSession().toUserSession(), 0);
        scan.setBatchnumber(batchNumber);
        pdScan.create(scan);
    }

    @Override
    public UniqueItemScanInfo getRouteInfo(UniqueItemScanInfo uisi) throws ServerArchipelException {
        return pdUniqueItem.getRouteInfo(uisi);
    }

    /**
     * Processes repair scan <strong>within</strong> a Transaction
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public int processRepairScan(long uiID, List scanFlags, List repairs, boolean accept, int scanType) throws ServerArchipelException, ScanException {
        int ret = 0;
        // The item is loaded first because the undo call needs its primary ID and not the internal
        // ID.
        UniqueItem ui = uniqueItemLoadService.getUniqueItem(uiID);
        // The outscan sort batch is undone before the repair scan is processed. The fourth
        // argument is 3 when the no-delivery-reasons module is present and 0 otherwise. The method
        // returns the result of this undo, not of the repair scan.
        ret = getScanProcedures().undoOutscanSortBatch(ui.getPrimaryID(), null, false, scanService.hasModuleNoDeliveryReasons() ? 3 : 0, false, scanType, null);
        getScanProcedures().processRepairScan(uiID, scanFlags, repairs, accept, false, true);
        return ret;
    }

    @Override
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public long processGarmentScanForCRBL(CleanRoomBoxLocation crbl, long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) throws ServerArchipelException, ScanException {

        // Stays -1 when the outscan returns an empty map.
        long pnlID = -1;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);
        //Outscan
        HashMap<Long, ArrayList<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID,
                pnl, statusChanged, 2L, true, null, null, null, null, pnID);
        // Keeps the key of the last entry visited. With more than one key, the one kept depends on
        // HashMap iteration order.
        Iterator iter = hm.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next();
            pnlID = entry.getKey().longValue();
        }
        //DeliveryScan
        SelectionCriteria sc = new SelectionCriteria();
        // Finds the delivery scan for this item, packing note and product. Only the first match
        // gets the container ID as its batch number.
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uip.getID(), 9);
        sc.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, uip.getProduct().getID(), 9);
        ArrayList delScans = pdDeliveryScan.getCollection(sc);
        if (delScans != null && !delScans.isEmpty()) {
            DeliveryScan ds = (DeliveryScan) delScans.get(0);
            ds.setBatchNumber(String.valueOf(crbl.getContainer().getID()));
            pdDeliveryScan.store(ds);
        }
        //PackingNoteContainer
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pnID, crbl.getContainer().getID())) {
            PackingNoteContainer pnc = new PackingNoteContainer();
            pnc.setPackingNoteID(pnID);
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pnID));
            pnc.setContainer(crbl.getContainer());
            pnc.setTareWeight(0d);
            pnc.setGrossWeight(0d);
            pnc.setSoilPortion(0d);
            pnc.setWeightDecimals(0);
            pnc.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setWeightOverride(null);
            pdPackingNoteContainer.create(pnc);
        }
        //PackingNoteBox
        if (!pdPackingNoteBox.existsPackingNoteBoxForContainer(pnID, crbl.getContainer().getID())) {
            PackingNoteBox pnb = new PackingNoteBox();
            pnb.setPackingNote(new PackingNote(pnID));
            pnb.setBoxNumber(pdPackingNoteBox.getNextAvailableBoxNrForPackingNote(pnID));
            pdPackingNoteBox.create(pnb);
        }
        //PackingNoteBoxQuantity
        pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnID, uip.getProduct().getID(), uip.getSizeDefinition().getID(), crbl.getContainer().getID(), false);
        //update product and packingnote in crbl
        if (crbl.getProduct() == null) {
            crbl.setProduct(uip.getProduct());
            crbl.setPackingNote(new PackingNote(pnID));
            if (crbl.getID() > 0) {
                pdCleanRoomBoxLocation.store(crbl);
            } else {
                pdCleanRoomBoxLocation.create(crbl);
            }
        }
        return pnlID;

    }

    @Override
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public long processOutScanOnDeliveryNoteForCRBLORPack(CleanRoomBoxLocation crbl, long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) throws ServerArchipelException, ScanException {
        // Uses the same steps as processGarmentScanForCRBL, but the outscan uses the shorter
        // overload and the box location itself is not updated.
        long pnlID = -1;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);
        //Outscan
        HashMap<Long, ArrayList<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, pnID);
        // Keeps the key of the last entry visited, or -1 when the map is empty.
        Iterator iter = hm.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next();
            pnlID = entry.getKey().longValue();
        }
        //DeliveryScan
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uip.getID(), 9);
        sc.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, uip.getProduct().getID(), 9);
        ArrayList delScans = pdDeliveryScan.getCollection(sc);
        if (delScans != null && !delScans.isEmpty()) {
            DeliveryScan ds = (DeliveryScan) delScans.get(0);
            ds.setBatchNumber(String.valueOf(crbl.getContainer().getID()));
            pdDeliveryScan.store(ds);
        }
        //PackingNoteContainer
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pnID, crbl.getContainer().getID())) {
            PackingNoteContainer pnc = new PackingNoteContainer();
            pnc.setPackingNoteID(pnID);
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pnID));
            pnc.setContainer(crbl.getContainer());
            pnc.setTareWeight(0d);
            pnc.setGrossWeight(0d);
            pnc.setSoilPortion(0d);
            pnc.setWeightDecimals(0);
            pnc.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setWeightOverride(null);
            pdPackingNoteContainer.create(pnc);
        }
        //PackingNoteBox
        if (!pdPackingNoteBox.existsPackingNoteBoxForContainer(pnID, crbl.getContainer().getID())) {
            PackingNoteBox pnb = new PackingNoteBox();
            pnb.setPackingNote(new PackingNote(pnID));
            // The box number is the container's primary ID read as an int. A primary ID that is
            // not numeric, or does not fit in an int, throws NumberFormatException.
            pnb.setBoxNumber(Integer.parseInt(crbl.getContainer().getPrimaryID()));
            pnb.setContainer(crbl.getContainer());
            pdPackingNoteBox.create(pnb);
        }
        //PackingNoteBoxQuantity
        pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnID, uip.getProduct().getID(), uip.getSizeDefinition().getID(), crbl.getContainer().getID(), false);
        return pnlID;
    }

    @Override
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID, boolean setPutUpType) throws ServerArchipelException, ScanException {
        // The fixed arguments 2L, true and the four nulls are passed through unchanged, together
        // with setPutUpType.
        return getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, 2L, true, null, null, null, null, pnID, setPutUpType);
    }

    @Override
    public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException {
        return getScanProcedures().getShowFlagsPerDialog(scanType);
    }

    @Override
    public ArrayList getFlagSoundsForDialog(int scantype) throws ServerArchipelException {
        return getScanProcedures().getFlagSoundsForDialog(scantype);
    }

    @Override
    public boolean isSecondaryIdCodeConfigured(int packageType, SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueIdConfiguration.isSecondaryIdCodeConfigured(packageType, sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public String changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException {

        // The ID code change is handed to a ChangeIDCodeProcess bean and runs inside this method's
        // committing transaction.
        return Main.getBean(ChangeIDCodeProcess.class).changeIDCode(uniqueItem, newIDCode, isPrimary, isGenerate);
    }

    public String generateIdCode(int packageType) throws ServerArchipelException {
        return scanService.generateIdCode(packageType);
    }

    public String generateContainerIdCode(int packageType) throws ServerArchipelException {
        return scanService.generateContainerIdCode(packageType);
    }

    public List<String> generateContainerIdCodeArray(int packageType, int noOfContainers) throws ServerArchipelException {
        // Returns one generated container ID code for each container requested.
        return scanService.generateContainerIdCodeArray(packageType, noOfContainers);
    }

  /**
   * Generates an ID code for the given package type and business unit.
   *
   * @param packageType The package type
   * @param businessUnitCode The code of the business unit
   * @return The generated code
   * @throws ServerArchipelException If any error occurs
   */
  public String generateIdCode(int packageType ,String businessUnitCode) throws ServerArchipelException{
    return scanService.generateIdCode(packageType,businessUnitCode);
  }
  
  /**
	 Used to get the (first) configured LabelPrinter object for the given workstation and label layout type.
	  
	@param labelLayoutID the label layout type ID.
	@param workStationID the work station ID.
	@return the configured LabelPrinter.
	@throws ServerArchipelException if anything went wrong.
  */
  public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workStationID) throws ServerArchipelException {
	return scanService.getConfiguredLabelPrinter(labelLayoutID, workStationID);
  }
  
  /**
   * Adds a secondary ID to the unique item, generating it first if requested.
   * @param uniqueItem Unique item.
   * @param newIDCode New id code, used when no code is generated.
   * @param isGenerate Specifies if the secondary id code should be generated.
   * @return The added secondary id code
   * @throws ServerArchipelException If any error occurs  */
   @AbsTransactional(doCommit = true)
  public String addSecondaryID(UniqueItem uniqueItem,
       String newIDCode,boolean isGenerate) throws ServerArchipelException{
   newIDCode=generateSecondaryID(uniqueItem, newIDCode, isGenerate);
   // The final code is stored against the item's ID and primary ID. Without generation, this is
   // the code given by the caller, unchanged.
   pdUniqueItem.addSecondaryID(uniqueItem.getID(), newIDCode, uniqueItem.getPrimaryID());
   return newIDCode;    
  }
  
  /**
  * Generates an secondary id code for a unique item.
   * @param uniqueItem Unique item.
   * @param newIDCode New id code.
   * @param isGenerate Specifies if the generated id code should be generated based on the BU of the unique item or the given id code.
   * @return The secondary unique item id.
   */
  public String generateSecondaryID(UniqueItem uniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
  String secondaryCode = newIDCode;
  if (isGenerate){
   //first, determine the BU of the unique item
   String bucode=getSession().getCurrentBusinessUnit().getCode();
   long buID=getSession().getCurrentBusinessUnit().getID();
   if (uniqueItem.getBusinessUnit() != null){
    // The item's business unit is loaded before its ID and code are read, so both come from the
    // loaded data.
    pdBusinessUnit.loadInfo(uniqueItem.getBusinessUnit());
    buID=uniqueItem.getBusinessUnit().getID();
    bucode=uniqueItem.getBusinessUnit().getCode();
   }
    // The value 1 is the package type used for secondary IDs. The business unit is the item's own
    // when it has one, otherwise the session's current one.
    secondaryCode=scanService.generateIdCodeBU(1,buID,bucode);
  }
  return secondaryCode;
 }

  /**
    Persists the changes brought to an AutomaticFlag object in the persistence support.

    @param automaticFlag the AutomaticFlag to be updated.
    @throws ServerArchipelException if anything went wrong.
    @see AutomaticFlag
  */
  @AbsTransactional(doCommit=true)
  public void updateAutomaticFlag(AutomaticFlag automaticFlag) throws ServerArchipelException {
    // The cache is updated before the database store. If the store fails, the cache already holds
    // the new values.
    appServerCache.updateAutoFlag(automaticFlag);
    pdAutomaticFlag.store(automaticFlag);
  }

  /**
    Proxy method for validating an AutomaticFlag object.

    @param obj the AutomaticFlag to be validated.
    @throws ServerArchipelException if anything went wrong.
    @return the validation result, or -1 if the validation failed.
    @see AutomaticFlag
  */
  @AbsTransactional(doCommit = true)
  public int validateAutomaticFlag(AutomaticFlag obj) throws ServerArchipelException {
    try {
      return scanService.validateAutomaticFlag(obj);
    } catch (Exception e) {
      // Any exception is only logged, and the method then returns -1 instead of throwing.
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    return -1;
  }

  /**
    Used to retrieve an AutomaticFlag object given its ID.

    @param id the ID of the AutomaticFlag to return.
    @return a AutomaticFlag object.
    @throws ServerArchipelException if anything went wrong.
    @see PersistentObject
  */
  public PersistentObject getAutomaticFlag(long id) throws ServerArchipelException {
    AutomaticFlag obj = new AutomaticFlag();
    obj.setID(id);
    pdAutomaticFlag.load(obj);
    return obj;
  }

  /**
      Used to retrieve the Collection of TransactionType objects matching the given SelectionCriteria object.

      @param sc the SelectionCriteria to be used for selection.
      @return the ArrayList of TransactionType objects matching the given filter.
      @throws ServerArchipelException if anything went wrong.
      @see TransactionType
    */
    public ArrayList getAllTransactionTypes(SelectionCriteria sc) throws ServerArchipelException {
        return pdTransactionType.getCollection(sc);
    }

    /**
      Persists the changes brought to a TransactionType object in the persistence support.

      @param obj the TransactionType object to be updated.
      @throws ServerArchipelException if anything went wrong.
    */
    @AbsTransactional(doCommit = true)
    public void updateTransactionType(TransactionType obj) throws ServerArchipelException {
        pdTransactionType.store(obj);
    }

    /**
      Used to retrieve a TransactionType object given its ID.

      @param id the ID of the TransactionType to return.
      @return a persistent object.
      @throws ServerArchipelException if anything went wrong.
      @see PersistentObject
      @see TransactionType
    */
    public PersistentObject getTransactionType(long id) throws ServerArchipelException {
        TransactionType obj = new TransactionType();
        obj.setID(id);
        pdTransactionType.load(obj);
        return obj;
    }

  /**
    Used to retrieve the primary or secondary ID of a UniqueItem object given the id and flag.<br/>
    Returns the primary ID if the flag is set to true.<br/>
    The secondary ID is returned if the flag is set to false.
    @param id the ID of the UniqueItem.
    @param primary The flag if return primary id or secondary id.
    @return the requested ID.
    @throws ServerArchipelException if anything went wrong.
  */
  public String getPrimaryOrSecondaryID(long id,boolean primary) throws ServerArchipelException {
    return pdUniqueItem.getPrimaryOrSecondaryID(id,primary);
  }

  /**
    * Used to retrieve the Collection of RepairHistory objects matching the given SelectionCriteria object.
  *
  * @param sc the SelectionCriteria to be used for selection.
  * @return the ArrayList of RepairHistory objects matching the given filter.
  * @throws ServerArchipelException if anything went wrong.
  * @see RepairHistory
  */
  public ArrayList  getAllRepairHistorys(SelectionCriteria sc) throws  ServerArchipelException{
     // Object caching is turned on for the transaction before the repair history is read.
     Transaction.startCaching(CacheManager.OBJECTS);
     return pdRepairHistory.getCollection(sc);
  }

  /**
    Used to retrieve the related repairs for the uniqueItemID or businessUnitID passed
    @param businessUnitID BusinessUnit id
    @param uniqueItemID Unique item id    
    @param lrepairDate Repair date
    @return repairs ArrayList
    @throws ServerArchipelException if anything went wrong.
  */
  public ArrayList  getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, long lrepairDate) throws ServerArchipelException{
    Date repairDate = ABSDateUtils.fromLongToDate(lrepairDate);
    return pdRepairHistory.getRepairsForUniqueItem(businessUnitID, uniqueItemID, repairDate);
  }

  /**
    * Get the default RepairType objects from the database.
  *
  * @return  the list of RepairType objects.
  * @throws ServerArchipelException if anything went wrong.
  * @see RepairType
  */
  public List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException
  {
    return pdRepairType.getAllRepairTypesDefaultFor();
  }

  /**
    * Get all RepairType that have the AutoAdd value set for the given unique item.
  *
  * @return  the list of RepairType objects.
  * @throws ServerArchipelException if anything went wrong.
  * @see RepairType
  * @param uniqueItemID  the unique item id
  */
  public ArrayList getAllAutoAddRepairTypes(long uniqueItemID) throws  ServerArchipelException{
    // Without a current business unit, -1 is passed as the business unit ID.
    return pdRepairType.getAllAutoAddRepairTypes(uniqueItemID, getSession().getCurrentBusinessUnit()!=null?getSession().getCurrentBusinessUnit().getID():-1);
  }

  /**
    * Get the RepairType objects for the repair pointer of the current business unit.
    * @return Array of RepairType
    * @throws ServerArchipelException if anything went wrong
    * @see RepairType
   */
  public ArrayList<RepairType> getAllRepairTypesForRepairPointer() throws  ServerArchipelException{
    // Needs a current business unit in the session, because its ID is read with no null check.
    return pdRepairType.getCollectionForRepairPointer(getSession().getCurrentBusinessUnit().getID());
  }

  /**
   Used to retrieve the customer, route and user instruction information of a scanned UniqueItem for scans and counts.
   @param IDCode the ID code of the UniqueItem.
   @param processingBusinessUnitId the id of the processing businessUnit - the business unit that processes the unique items.
   @param internalBusinessUnitId the id of the internal businessUnit.
   @return the information for the scanned UniqueItem, or null if no item was found.
   @throws ScanException if an expected error occurred while scanning.
   @throws ServerArchipelException if anything unexpected went wrong.
   @see UniqueItem
  */
  @AbsTransactional(throwToCaller=ScanException.class)
  public PersistentObject getUniqueItemInforForScansAndCounts(String IDCode, long processingBusinessUnitId, long internalBusinessUnitId) throws  ScanException,ServerArchipelException{

    DTOUniqueItemInfoForScansAndCounts dto=null;
    String msg="";
    Plant plant=getSession().getCurrentBusinessUnit().getPlant();
    boolean isOverAllUniqueGarmentID = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
    boolean hasInternalCalc =  systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.INTERNALCALC);
    // -1 means no internal business unit is used in the lookup. The internal unit passed in by the
    // caller only counts when the plant has the internal calculation module.
    long internalBUID = hasInternalCalc ? internalBusinessUnitId : -1;
    UniqueItem ui = null;
    // Uniqueness of the ID code is only checked within the current business unit when the database
    // does not treat garment IDs as unique overall and there is no central stock. If either
    // setting is on, the item can be found in any business unit.
    boolean hasCentralStock= systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK );
    try {
      boolean checkForCurrentBU = true;
      if(isOverAllUniqueGarmentID || hasCentralStock) checkForCurrentBU = false;
      // A missing item is not an error here: NoDataFoundException is turned into null, and the
      // method returns null to the caller.
      ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(processingBusinessUnitId, IDCode,false, isOverAllUniqueGarmentID, false, false, -1, false, null, internalBUID, hasCentralStock, checkForCurrentBU);
    } catch (NoDataFoundException ex) {
      ui = null;
    }
    if (ui == null) {
      return null;
    }
    UniqueItemRoute uir = new UniqueItemRoute(ui.getID());
    // Route information is optional. If loading the route fails for any reason, the item has no
    // route, and the route fields of the result fall back to -1, -1, "" and null.
    try{
        pdUniqueItemRoute.loadInfo(uir, false);
        // A planned out route takes priority over the last out route. Only the chosen route has
        // its details loaded, and the same order decides which route goes into the result below.
        if (uir.getPlannedOutRoute() != null) {
          pdRoute.loadInfo(uir.getPlannedOutRoute());
        } else if (uir.getLastOutRoute() != null)  {
          pdRoute.loadInfo(uir.getLastOutRoute());
        }
        ui.setUniqueItemRoute(uir);
    }catch(Exception ex){
          ui.setUniqueItemRoute(null);
    }
    dto=new DTOUniqueItemInfoForScansAndCounts();
    DeliveryPoint delPoint=null;
    DistributionPoint dip=null;
    Customer cust=null;

    // A pool item value of 0 stops the scan with the "item still in stock" message. This check
    // runs after the route has already been attached to the item.
    if (ui.getPoolItem() == 0) {
      ABSResourceBundle bundle = getResourceBundle("PersistenceDelegateMessages_Res");
      String message = bundle.getString("msgItemStillStock");
      throw new ServerArchipelException(message);
    }
    
    // For a non pool item, the delivery point comes from the wearer employment. The order is: its
    // own delivery point, then the garment dispenser's, then the locker's. Only the first one that
    // is set is used.
    if (ui instanceof UniqueItemNonPool){
      pdUniqueItemNonPool.loadDetails((UniqueItemNonPool)ui);
      WearerEmployment wEmp=((UniqueItemNonPool)ui).getWearerEmployment();
      if (wEmp.getDeliveryPoint()!=null){
        delPoint=wEmp.getDeliveryPoint();
      } else if (wEmp.getGarmentDispenser()!=null)    {
        delPoint=wEmp.getGarmentDispenser().getDeliveryPoint();
      } else if (wEmp.getLocker()!=null)    {
        delPoint=wEmp.getLocker().getDeliveryPoint();
      }
      dip=wEmp.getDistributionPoint();
      cust=wEmp.getWearer().getCustomer();
    } else{
      pdUniqueItem.loadInfo(ui);
      if (((UniqueItemPool)ui).getDistributionPoint()!=null){
        pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)ui).getDistributionPoint());
      }
      dip= ((UniqueItemPool)ui).getDistributionPoint();
      // For a pool item with a distribution point, the customer ID and number are set from its
      // department's customer. cust stays null, so the cust == null branch below overwrites them
      // with -1. This also skips the customer activities check.
      if (dip!=null){
        delPoint=dip.getDeliveryPoint();
        dto.setCustomerId(dip.getDepartment().getCustomer().getID());
        dto.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
      } else if (ui.getCustomer()!=null){
    	cust = pdCustomer.getCustomerMinimalInfo(ui.getCustomer().getID());
      }
    }
    //if there is an internalCalc setting for the current BU and if there is no customerActivities THEN no preprocessing can be generated
    if(hasInternalCalc && cust != null && !pdCustomerActivities.hasCustomerActivitiesProcessedAndInternal(cust.getID(), processingBusinessUnitId, internalBusinessUnitId)){
      throw new ScanException(getResourceBundle().getString("msgNoCustomerActivities"));
    }
    dto.setDeliveryPointId(delPoint!=null ? delPoint.getID() : -1);
    // Without a loaded distribution point, the result keeps the distribution point ID stored on
    // the item. Delivery point and department use -1 instead.
    dto.setDistributionPointId((dip==null) ? ui.getDistributionPointID() : dip.getID());
    dto.setDepartmentId((dip!=null && dip.getDepartment()!=null) ? dip.getDepartment().getID() : -1);
    if (cust==null) {
      dto.setCustomerId(-1);
      dto.setCustomerNumber(-1);
      dto.setCustomerName(null);
    } else {
      dto.setCustomerId(cust.getID());
      dto.setCustomerNumber(cust.getNumber());
      dto.setCustomerName(cust.getName());
    }

    // A planned out date wins even when no planned route is set. In that case the route fields
    // keep their defaults, and only the route date is filled in.
    if (ui.getUniqueItemRoute()!=null && ui.getUniqueItemRoute().getPlannedOutDate()!=null){
       if (ui.getUniqueItemRoute().getPlannedOutRoute()!=null){
         dto.setRouteId(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
         dto.setRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
         dto.setRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
       }
       dto.setRouteDate(ui.getUniqueItemRoute().getPlannedOutDate());
    } else if (ui.getUniqueItemRoute()!=null && ui.getUniqueItemRoute().getLastOutRoute()!=null){
       dto.setRouteId(ui.getUniqueItemRoute().getLastOutRoute().getID());
       dto.setRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
       dto.setRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
       dto.setRouteDate(ui.getUniqueItemRoute().getLastOutDate());
    } else {
       dto.setRouteId(-1);
       dto.setRouteNumber(-1);
       dto.setRouteDescription("");
       dto.setRouteDate(null);
    }
    //get the next delivery date if the routeDate is not set
    Date sysDate = new Date(System.currentTimeMillis());
    // The next delivery date is only worked out when no route date came from the item's route and
    // a real customer ID (> 0) is known.
    if(dto.getRouteDate()==null && dto.getCustomerId() > 0){
      java.sql.Date nextDeliveryDate = contractService.getNextDeliveryDateWithRouteStop(sysDate,dto.getCustomerId(),-1,2,true,dto.getDeliveryPointId());
      dto.setRouteDate(nextDeliveryDate);
    }
    //check if there is an active stop for the route date
    boolean existsActiveStopInRsc = false;
    // A stop check needs a positive route ID, a route date and a positive customer ID. Otherwise
    // existsActiveStopInRsc stays false.
    if (dto.getRouteId() > 0 && dto.getRouteDate() != null && dto.getCustomerId() > 0) {
      existsActiveStopInRsc = pdStop.getActiveStop(dto.getRouteId(), dto.getRouteDate(),dto.getCustomerId(),dto.getDeliveryPointId()) > 0;
    }
  
    dto.setExistsActiveStopInRsc(existsActiveStopInRsc);

    //set the message for user instruction
    if (dto.getRouteDate()!=null) {
      int noDaysUserInstrScAndCount = systemSettingsAndModulesMgr.getIntSettingValue(plant, "NODAYSUSERINSTRSCANDCOUNT");
      // The user instruction only applies when the setting is positive and the route date lies
      // more than that many days after today. Example: with the setting at 3, today plus 5 days
      // triggers it, but today plus 3 does not.
      if (noDaysUserInstrScAndCount>0 && ABSDateUtils.compareSQLDates(sysDate, dto.getRouteDate())<0 && ABSDateUtils.getNoDaysInBetween(sysDate,dto.getRouteDate())> noDaysUserInstrScAndCount) {
        String code = systemSettingsAndModulesMgr.getStringSettingValue(plant  , "SCANANDCOUNTUSERINSTR");
         // An empty SCANANDCOUNTUSERINSTR setting only records a message. The instruction lookup
         // below still runs with that code.
         if(code==null || "".equals(code.trim())){
          msg = "SCANANDCOUNTUSERINSTR " + getResourceBundle().getString("msgEmptySysSetting");
          dto.setMessage(msg);
         }
        GeneralUserInstruction instr = pdGeneralUserInstruction.getGeneralUserInstructionsForCode(code, sysDate);
        if (instr == null) {
          msg = getResourceBundle().getString("msgNoActiveUserInstruction") + " " + code;
          // The first message set is kept. Later messages only fill in when none is set yet.
          dto.setMessage(dto.getMessage() == null ?  msg : dto.getMessage());
        } else {
          DescriptionObject dObj = instr.getInstruction(getSession().getCurrentLanguage());
          msg = (dObj == null) ? null : dObj.getDescription();
          //Try for EN language if no instruction for current language is set!
          if(msg == null || "".equals(msg.trim())){
            // If the current language has no text, each language found for code "EN" and "US" is
            // tried in turn until one has a non blank description.
            ArrayList<Language> additionalLanguages = pdLanguage.getAllLanguagesForCode("EN", "US");
            if(additionalLanguages != null && !additionalLanguages.isEmpty()){
              Iterator<Language> it = additionalLanguages.iterator();
              Language lang = null;
              msg = null;
              while(it.hasNext() && (msg == null || "".equals(msg.trim()))) {
                lang = it.next();
                dObj = instr.getInstruction(lang);
                msg = (dObj == null) ? null : dObj.getDescription();
              }
            }
          }

          if (msg == null || "".equals(msg.trim())) {
            msg = getResourceBundle().getString("msgEmptyUserInstruction") + " " + code;
            dto.setMessage(dto.getMessage() == null ?  msg : dto.getMessage());
          }
          dto.setMessage(dto.getMessage() == null ?  msg : dto.getMessage());
        }
      }
    }
    // When no message was set, msg ends up as the empty string it started with. It is null only if
    // the instruction lookup left it null.
    dto.setMessage(dto.getMessage()==null ? msg : dto.getMessage());
    return dto;
  }

  /**
    Method used to check if there is an active stop for the delivery date on the rsc and customer selected.
    @param routeId - route id
    @param dateL dateofnextdelivery long
    @param customerId customer object id
    @param deliveryPointId delivery point id
    @throws ServerArchipelException If any error occurs
    @return true if stop exists
  */
  public boolean existsActiveStopInRsc(long routeId, long dateL, long customerId, long deliveryPointId) throws ServerArchipelException{
    Date date = ABSDateUtils.fromLongToDate(dateL);
    // Without a positive route ID, a date or a positive customer ID, the result is false and no
    // stop lookup happens.
    if (routeId > 0 && date != null && customerId > 0) {
      return pdStop.getActiveStop(routeId, date,customerId,deliveryPointId) > 0;
    }
    return false;
  }

  /**
   Method to get the unique items expected for the given delivery date, customer, department and route.
   @param ldateOfNextDelivery Date of next delivery
   @param customerID Customer ID
   @param departmentID Department ID
   @param routeID Route ID
   @param showAllInOutscanSort Flag to show all
   @param batchNumber The batch number
   @param processingBusinessUnitID Processing BU
   @param processingPlantDepartmentID Processing PD
   @param internalBusinessUnitID Internal BU
   @param internalPlantDepartmentID Internal PD
   @param plantDepartmentSelection the selection made on the plant departments
   @param isGarmentBatchSort the flag if the sorting order is by garment batch or not
   @return The list with expected items
   @throws ServerArchipelException If any error occurs
  */
  public List getExpectedUniqueItems(long ldateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSort, String batchNumber,
    long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException {
    Date dateOfNextDelivery = ABSDateUtils.fromLongToDate(ldateOfNextDelivery);
    return pdUniqueItemProcessor.getExpectedUniqueItems(dateOfNextDelivery, customerID, departmentID, routeID, showAllInOutscanSort, batchNumber,
            processingBusinessUnitID, processingPlantDepartmentID, internalBusinessUnitID, internalPlantDepartmentID,plantDepartmentSelection,isGarmentBatchSort);
  }

  /**
    Count the unique items to flag/put flag to.
    <br/>Behaves like {@link #putUniqueItemsFlag(CallbackObject, boolean, Flag, String, long, UniqueItemsSelectFilter)}
    @param bPutFlag Flag to determine puting or removing the given flag. <br> True if Put flag false if revome flag.
    @param flag The flag that has to be put or removed.
    @param flagRemark The remarks for the flag.
    @param lflagDate The date the flag has to be set / removed.
    @param filter The UniqueItemsSelectFilter with the requirements of the items to flag.
    @throws ServerArchipelException If any errors occur.
    @see #putUniqueItemsFlag(CallbackObject, boolean, Flag, String, long, UniqueItemsSelectFilter)
    @return Count of records that get the flag
  */
  public long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {
    Date flagDate = ABSDateUtils.fromLongToDate(lflagDate);
    return pdUniqueItemFlag.getCountForUniqueItemsFlag(bPutFlag, flag, flagRemark, flagDate, filter);
  }

  /**
    Putting a flag to the selected unique items.<br/>
    @param pl the CallbackObject, used for showing the status
    @param bPutFlag Flag to determine puting or removing the given flag.<br> True if Put flag false if revome flag.
    @param flag The flag that has to be put or removed.
    @param flagRemark The remarks for the flag.
    @param lflagDate The date the flag has to be set / removed.
    @param filter The UniqueItemsSelectFilter with the requirements of the items to flag.
    @throws ServerArchipelException If any errors occur.
  */
  @AbsTransactional(doCommit = true)
  public void putUniqueItemsFlag(CallbackObject pl, boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {
      Date flagDate = ABSDateUtils.fromLongToDate(lflagDate);
      Main.getBean(FlagsProcessor.class).putUniqueItemsFlag(pl, bPutFlag, flag, flagRemark, flagDate, filter);
  }

  /**
   * Retrieve unique item to be returned to stock.
   *
   * @param idCodeStr IdCode input from user.
   * @return the UniqueItem.
   * @throws ServerArchipelException If any errors occur.
   * @throws ScanException If validation for user input failed.
   */
  @AbsTransactional(throwToCaller=ScanException.class)
   public PersistentObject getUniqueItemForReturnToStock(String idCodeStr) throws ServerArchipelException,ScanException {
      return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStock(idCodeStr);
    }

   /**
   * Retrieve unique item details for return to stock.
   *
   * @param id the unique item id.
   * @param primaryId the primary id of the unique item.
   * @return the unique item details.
   * @throws ServerArchipelException If any errors occur.
   * @throws ScanException If validation for user input failed.
   */
    @AbsTransactional(throwToCaller=ScanException.class)
    public PersistentObject getUniqueItemDetailsForReturnToStock(long id, String primaryId) throws ServerArchipelException,ScanException {
      return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemDetails(id, primaryId);
    }

    /**
   * Return unique item to stock.
   *
   * @param dto Unique item data transfer object.
   * @throws ServerArchipelException If any errors occur.
   */
  @AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
    public void returnToStockUniqueItem(ReturnToStockUIPO dto) throws ServerArchipelException{
       getScanProcedures().returnToStockUniqueItem(dto);
    }

   /**
   * Return list of unique items in batch.
   *
   * @param uniqueitemDTOList Data transfer object list containing unique item data and return params.
   * @throws ServerArchipelException If any errors occur.
   */
   public void returnToStockUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList) throws ServerArchipelException {
    // Because each item goes through the proxy, returnToStockUniqueItem runs in a new transaction
    // and commits on its own. A failure stops the loop, but items already returned stay committed.
    for(DTOUniqueItemReturnToStock uniqueitemDTO : uniqueitemDTOList){
        UniqueItem ui = uniqueitemDTO.getUniqueItem();
        ui.getUniqueItemFixedInfo().setStockRoomLocation(uniqueitemDTO.getStandardLocation());
        // Emblems are cleared before building the return object, both here and when ragging.
        ui.setAllEmblems(null);
        // each item is returned in its own transaction through the proxy
        runThroughProxy(this).returnToStockUniqueItem(scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1, 2, false));
    }
   }

   /**
   * Rag the given unique items for the given reason.
   *
    * @param uniqueitemDTOList Data transfer object list containing unique item data and return params.
    * @param ragReason The rag reason.
    * @throws ServerArchipelException If any errors occur.
    */
  public void ragUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList, RagReason ragReason) throws ServerArchipelException{
      // The flag ID for event type 43 is read once and then used for every item in the batch.
      long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);
    for(DTOUniqueItemReturnToStock uniqueitemDTO : uniqueitemDTOList){
        UniqueItem ui = uniqueitemDTO.getUniqueItem();
        ui.setAllEmblems(null);
        // Items with status code "20" are passed the value 3, and all others 4. The last argument
        // is true only for items that are not customer owned.
        runThroughProxy(this).ragUniqueItemInBatchRemoveDuplicateFlag(scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1, ui.getStatus().getCode().equals("20") ? 3 : 4, !ui.isCustomerOwned()), ragReason, flagIDForDuplicate);
    }
  }
	
		@AbsTransactional(doCommit = true)
		public void ragUniqueItemForOutscanSortBatch(long uniqueitemID, RagReason ragReason, ReasonCode reasonCode) throws ServerArchipelException {
			
			int normLifeTime = 0;
			double calculatedPercentage = 0.0;
			boolean createGarmentBugetTrans = false;
			
			UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans (uniqueitemID);
			ProductListPerCustomer plpc = null;
			SizeDefinition size = uniqueItem.getSizeDefinition();

			QualityGrade prevQuality = uniqueItem.getUniqueItemFixedInfo().getQualityGrade();
			
			// Only non-pool items get a residual value. For pool items the norm life time stays 0,
			// the percentage stays 0.0 and plpc stays null.
			if (uniqueItem instanceof UniqueItemNonPool)  { // UniquePooldItems have no residual value.
				ArrayList normValueAndResValue = 
									getScanProcedures().determineResidualValue(uniqueItem,reasonCode, new Date(System.currentTimeMillis()));
				
				// The list is read by position: index 0 holds the norm life time as an Integer,
				// index 1 the percentage as a Double, and index 2 the ProductListPerCustomer.
				normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue(); //Norm life time.
				calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue(); //This is the calculated residual value percentage
				plpc = (ProductListPerCustomer)normValueAndResValue.get(2);
			}
			
			// A separate Customer is loaded by ID only to read the wearer garments budget flag.
			// Items without a customer never create a garment budget transaction.
			if(uniqueItem.getCustomer()!=null){
				Customer customer = new Customer();
				customer.setID(uniqueItem.getCustomer().getID());
				pdCustomer.loadInfo(customer);
				createGarmentBugetTrans =customer.isWearerGarmentsBudget();
			}
			
			ReturnToStockUIPO dto= scanService.fillReturnToStockUiPo(reasonCode, normLifeTime, calculatedPercentage, createGarmentBugetTrans, 
																							uniqueItem, size, prevQuality);
			// The plpc is set after the dto is built, so it is null for pool items.
			dto.setPLPC(plpc);
			scanService.ragUniqueItemOnTrans(dto,ragReason); //now rag the item.
		}
		
		/*
		 * Rags the item in a new transaction. */ 
		@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
		public void ragUniqueItem(ReturnToStockUIPO dto, RagReason ragReason) throws ServerArchipelException {
			scanService.ragUniqueItemOnTrans(dto,ragReason);
		}
		
		/*
		 * Rags the item and removes the duplicate flag in one transaction for batch rag. */ 
		@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
		public void ragUniqueItemInBatchRemoveDuplicateFlag(ReturnToStockUIPO dto, RagReason ragReason, long flagIDForDuplicate) 
		throws ServerArchipelException {
			// Order matters. The item is ragged first, then its duplicate flag is removed, and
			// only then are the sequence numbers recalculated for the items sharing the same
			// primary ID in the current business unit. All three commit together.
			scanService.ragUniqueItemOnTrans(dto,ragReason);
			pdUniqueItemFlag.removeFlagDuplicate(dto.getUniqueItem().getPrimaryID(), getSession().getCurrentBusinessUnit().getID(), flagIDForDuplicate);
			pdUniqueItem.recalculateSequenceNbForDuplicateId(dto.getUniqueItem().getPrimaryID(), getSession().getCurrentBusinessUnit().getID());
		}
	
		/*Rag Merchandise and Buyout
		 * Check the Merchandise and buyout module,if set then on rag update the unique item 
		 * with reason code belongs to Merchandise and Buyout */ 
		@AbsTransactional(doCommit = true)
		public void ragUniqueItemMBYOCheck(ReturnToStockUIPO dto, RagReason ragReason) 
		throws ServerArchipelException {
			
			scanService.ragUniqueItemOnTrans(dto,ragReason);			
			// The merchandise and buyout record takes the reason code only when that module is
			// licensed. The reason code is read from the item after ragging.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)){
				long raggedItemId=dto.getUniqueItem().getID();
				long reasonCodeId=dto.getUniqueItem().getUniqueItemFixedInfo().getReasonCode().getID();
				pdUniqueItemMBYO.updateReasonCode(raggedItemId,reasonCodeId);
			}
			//remove duplicate flag if event type item rag
			long flagIDForDuplicate=pdAutomaticFlag.getFlagIDForEventType(43);
			// Flag removal and the sequence recalculation run whether or not the module is
			// present, and they share this method's transaction with the rag.
			pdUniqueItemFlag.removeFlagDuplicate(dto.getUniqueItem().getPrimaryID(), getSession().getCurrentBusinessUnit().getID(),
			flagIDForDuplicate);
			pdUniqueItem.recalculateSequenceNbForDuplicateId(dto.getUniqueItem().getPrimaryID(), 
			getSession().getCurrentBusinessUnit().getID());
		}
		
		@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW) //Creating a new transaction
		public void actionRagForRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException {
			
			// REQUIRES_NEW keeps this rag committed even if the calling transaction is rolled
			// back.
			scanService.ragRaggedItem(raggedItem, ragReason);/*Forcing a new subtransaction since this action should never be rolled back.*/
		}
		
		@AbsTransactional(doCommit=true)
		public void updateTransactionTypeForLastScan(PersistentObject obj, long oldTransactionTypeID, long newTransactionTypeID ) throws ServerArchipelException{
			// A null object, or any object that is not a UniqueItem, is silently ignored.
			if (obj==null) return;
			if (obj instanceof UniqueItem){
				// An item without a stay is passed with a stay ID of -1.
				pdScan.updateTransactionForLastScan(
												((UniqueItem)obj).getID(), 
												((UniqueItem)obj).getStay() != null ? 
												((UniqueItem)obj).getStay().getID() : -1,  
												oldTransactionTypeID, 
												newTransactionTypeID
													);
			}
		}
		
		/**
		 * Builds the object from its ID and fills it through the persistence layer.
		 */
		public PersistentObject getIssueHistory(long id) throws ServerArchipelException {
			IssueHistory ih = new IssueHistory(id);
			pdIssueHistory.load(ih);
			return ih;
		}
		
		@AbsTransactional(doCommit = true)
		public ArrayList issuePoolItem(
										boolean isUniqueItem, 
										boolean isDirectIssue, 
										boolean isGenerate, 
										int quantity, 
										long workOrderID, 
										long workOrderLineID, 
										long customerID, 
										long productID, 
										long sizeDefID, 
										long finMethodID, 
										long reasonCodeID, 
										long requestedQualityGradeID,
										long issuedQualityGradeID, 
										String primaryID, 
										long codeLabelLayoutID, 
										ArrayList emblemTemplateLines, 
										long lendDateFullRent,
										boolean isCustomerOwnedStock, 
										boolean isCustomerRelatedStock, 
										long uniqueItemID,
										boolean calledFromReceiveItemsFromPO,
										boolean issueAsLeaseItem,
										double replacementPrice,
										boolean putMissingFlag,
										long lmissingFlagDate,
										String missingFlagRemark,
										boolean itemWillBeSold,
										ArrayList reservations,
										int quantDirect,
										boolean fromUniqueStock,
										long pickListId,
										long pickListLineOriginId,
										boolean isWorkOrderLineLinkedToPickList,
										PickListLine pll,
										int reference,
										long purchaseOrderLineId,
										String secondaryID,
										String referenceImmediateIssue, int chipItems,long[] fabricCharges)
		throws ServerArchipelException {
			
			// The leading true and the two nulls are fixed arguments of the scan service call.
			// Every other parameter is forwarded unchanged.
			return scanService.issuePoolItem(true,
												isUniqueItem, isDirectIssue, isGenerate, quantity, workOrderID, workOrderLineID, 
												customerID, productID, sizeDefID, finMethodID, reasonCodeID, requestedQualityGradeID,
												issuedQualityGradeID, primaryID, codeLabelLayoutID, emblemTemplateLines, 
												lendDateFullRent, isCustomerOwnedStock, isCustomerRelatedStock, uniqueItemID, 
												calledFromReceiveItemsFromPO, 
												issueAsLeaseItem,
												replacementPrice,
												putMissingFlag, 
												lmissingFlagDate, 
												missingFlagRemark,
												itemWillBeSold,
												reservations,
												quantDirect,
												fromUniqueStock,
												null,//used in overloaded procedure - ignore here.
												null, //ditto.
												pickListId,
												pickListLineOriginId,
												isWorkOrderLineLinkedToPickList,
												pll, reference,
												purchaseOrderLineId,
												secondaryID,
												referenceImmediateIssue,fabricCharges
											);
		}
		
		public UniqueItem getUniqueItemForIssue(String IDCode) throws ServerArchipelException{
			return getUniqueItemForIssue(IDCode, false);
		}
			
		public UniqueItem getUniqueItemForIssue(String IDCode, boolean fromReceiveItemsPO) throws ServerArchipelException{
			// Lookup is independent of the business unit when the setting is on or when called
			// from receiving items from a purchase order. In that branch an ID of -1 means no
			// match, and the method falls through and returns null.
			if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() || fromReceiveItemsPO){ //BU independent unique item IDs
				long itemID = pdUniqueItem.getUniqueItemID(IDCode, false);
				if (itemID != -1){
					UniqueItem ui = null;
					// Item IDs are unique across the whole database here, so an item that is not
					// non-pool is taken to be pool.
					if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) //IDs are db wide unique, either it is pool or non pool
						ui = new UniqueItemNonPool(itemID);
					else
						ui = new UniqueItemPool(itemID);
					pdUniqueItem.load(ui);
					// The loaded item is registered with the scan procedures so later lookups in
					// the same screen find this instance.
					getScanProcedures().addUI(ui);
					return ui;
				}
			} else {
				/*
				 * Note that the normal mechanism for getting stuff from the database does not apply here, so 
				 * the line below is not just a code beauty issue.
				 * The instantiation MUST be carried out through the scanprocedures, since each unique item in the outscan screen
				 * must be unique -> don't change this unless you know what you are doing. 
				 */
				UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);	
				if (ui!=null) {
					// The item found this way already comes from the scan procedures. Only the
					// issue-specific info is loaded on top of it.
					pdUniqueItem.loadInfoForIssue(ui);
					return ui;
				}
			}
			return null;
		}
		
		public boolean existsWorkOrderlineReservation(long workOrderLineID) throws ServerArchipelException{
			return pdWorkOrderLineReservation.existsWorkOrderlineReservation(workOrderLineID);
		}
		
	    /*
	     * This method determines whether the scanned unique item can be used on 
	     * the selected wo. line
		 */
		public boolean isUniqueItemReservationOK(long uiID,long workOrderLineID) throws ServerArchipelException{
			
			// The item must already be registered with the scan procedures under this ID, for
			// example through getUniqueItemForIssue.
			UniqueItem uniqueItem = getScanProcedures().getCurrentUniqueItem(uiID);	
			
			StockRoomLocation srl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
			// An item without a stock room location cannot match any reservation.
			if(srl == null){
				return false;
			}
			pdStockRoomLocation.loadInfo(srl);
			// The related customer is passed as -1 when there is none. The reservation is looked
			// up per stock room, product, size, ownership, related customer and quality grade.
			StockReservationPerGrade srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(srl.getStockRoom().getID(), uniqueItem.getProduct().getID(), 
			uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), 
			uniqueItem.getRelatedCustomer()==null? -1 : uniqueItem.getRelatedCustomer().getID(), 
			uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
			
			// There is no stock reservation for that combination, so no work order line
			// reservation can match.
			if(srg == null ){
				return false;
			}
			
			// get reservations from database
			ArrayList woReservations = pdWorkOrderLineReservation.lockAllWorkOrderlineReservation(workOrderLineID, false);		
			
			// if there is no reservations
			if(woReservations != null && woReservations.isEmpty()){
				return false;
			}
			
			// check that ui is matched reservation param from screen
			if(woReservations != null){
				Iterator it = woReservations.iterator();
				while(it.hasNext()){
					WorkOrderLineReservation wolr = (WorkOrderLineReservation)it.next();
					// IDs are compared as primitives. The item is usable only if one of the line's
					// reservations points to the same reservation per grade.
					if(wolr.getStockReservationPerGrade().getID() == srg.getID()){
						return true;
					}
				}
			}
			
			return false;	
		}
		
		public int getNextSequenceWI(long wearerInventoryID)  throws ServerArchipelException{
			return scanService.getNextSequenceWI(wearerInventoryID);
		}

		
		@AbsTransactional(doCommit = true)
		public void returnToStockNonUniqueItem(ReturnToStockNonUIPO dto)
		throws ServerArchipelException {
			getScanProcedures().returnToStockNonUniqueItem(dto);
		}
		
		@AbsTransactional(doCommit = true)
		public void returnToStockNonUniqueItemNoWait(ReturnToStockNonUIPO dto) throws ServerArchipelException {
			// The call goes through the proxy, not plain "this", so that the REQUIRES_NEW
			// transaction on the inner method takes effect. The inner work commits before the
			// exception below is thrown, so items that could be locked stay returned to stock even
			// when others are reported as busy.
			String notProcessedNUI = runThroughProxy(this).returnToStockNonUniqueItemNoWaitWithCommit(dto);
			// The inner method returns "" when every item was locked. Otherwise the string starts
			// with ", ", which substring(2) strips: ", 12, 15" becomes "12, 15".
			if (!"".equals(notProcessedNUI)) {
				throw new ServerArchipelException("", "Non unique item(s) id = " +notProcessedNUI.substring(2)+ " are locked by another process and can not be returned to stock.");
			}		
		}
		
		/**
		 * Runs in its own transaction and commits the items it could lock. Each item is locked
		 * with NOWAIT, so an item held by another process raises ResourceBusyException right away
		 * instead of blocking. That item is skipped and logged, and the rest are still processed.
		 */
		@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
		public String returnToStockNonUniqueItemNoWaitWithCommit(ReturnToStockNonUIPO dto) throws ServerArchipelException {
			ArrayList<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();
			NonUniqueItem nui;
			String notProcessedNUI = "";	
			Iterator<NonUniqueItem> itNui = dto.getNonUniqueItems().iterator();
			while(itNui.hasNext()) {
				nui =itNui.next();
				try {
					pdNonUniqueItem.lockAndGetUpdateInfo(nui, "NOWAIT");
					nonUniqueItems.add(nui);	
					}
				catch(ResourceBusyException ex){
					// Collects sequence numbers as ", n" pieces. The caller relies on this leading
					// separator when it strips the first two characters.
					notProcessedNUI = notProcessedNUI.concat(", "+nui.getSequenceNumber());
					ExceptionHandlerServer.addToLogOnly("ResourceBusyException - non unique item id = " + nui.getID() + " can not be returned to stock now. It is locked by another process.");
				}
			}
			// The dto is narrowed to the locked items, and its quantity is reset to match, so
			// stock is moved only for those items. Example: 5 items sent and 2 busy gives a
			// quantity of 3. This step also runs when no item was locked, leaving an empty list
			// and a quantity of 0.
			dto.setNonUniqueItems(nonUniqueItems);
			dto.setQuantity(nonUniqueItems.size());
			// Goes through the proxy so the transactional settings on returnToStockNonUniqueItem
			// apply to this call as well.
			runThroughProxy(this).returnToStockNonUniqueItem(dto);
			return notProcessedNUI;
		}
		
		@AbsTransactional(doCommit = true)
		public void returnNonUniqueFromCustomerToStock(ReturnToStockNonUIPO dto, long customerId, String remark, long plpdId)
		throws ServerArchipelException {
			// The return is recorded with the fixed transaction type value 18L together with the
			// customer, remark and plpd ID.
			getScanProcedures().updateStockQuantityForReturnToStockNonUnique(dto, 18L, customerId, remark, plpdId);
		}
		
		@AbsTransactional(doCommit = true)
		public void ragNonUniqueItemNoWait(ReturnToStockNonUIPO dto, RagReason ragreason) throws ServerArchipelException {
			// Same pattern as returnToStockNonUniqueItemNoWait: locked items are ragged and
			// committed in a separate transaction first, and only then is the failure for the busy
			// ones thrown.
			String notProcessedNUI = runThroughProxy(this).ragNonUniqueItemNoWaitWithCommit(dto, ragreason);
			if (!"".equals(notProcessedNUI)) {
				throw new ServerArchipelException("", "Non unique item(s) id = " +notProcessedNUI.substring(2)+ " are locked by another process and can not be ragged.");
			}
		}	

		@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
		public String ragNonUniqueItemNoWaitWithCommit(ReturnToStockNonUIPO dto, RagReason ragreason) throws ServerArchipelException {
			ArrayList<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();
			NonUniqueItem nui;			
			String notProcessedNUI = "";	
			Iterator<NonUniqueItem> itNui = dto.getNonUniqueItems().iterator();
			while(itNui.hasNext()) {
				nui =itNui.next();
				try {
					pdNonUniqueItem.lockAndGetUpdateInfo(nui, "NOWAIT");
					nonUniqueItems.add(nui);	
					}
				catch(ResourceBusyException ex){
					notProcessedNUI = notProcessedNUI.concat(", "+nui.getSequenceNumber());
					ExceptionHandlerServer.addToLogOnly("ResourceBusyException - non unique item id = " + nui.getID() + " can not be ragged now. It is locked by another process.");
				}
			}
			// Unlike the return-to-stock variant, nothing is ragged when no item could be locked.
			if (!nonUniqueItems.isEmpty()){
				dto.setNonUniqueItems(nonUniqueItems);
				dto.setQuantity(nonUniqueItems.size());
				runThroughProxy(this).ragNonUniqueItem(dto, ragreason);
			}
			return notProcessedNUI;
		}
		
		@AbsTransactional(doCommit = true)
		public void ragNonUniqueItem(ReturnToStockNonUIPO dto, RagReason ragreason) throws ServerArchipelException {
			getScanProcedures().ragNonUniqueItem(dto, ragreason, false);
		}
		
		public ArrayList getDetailsRestocking(SelectionCriteria sc) throws ServerArchipelException{
			return pdOutOfCirculationHistory.getRestockingCollectionPerf(sc);
		}
		
		@AbsTransactional(doCommit = true)
		public void updateOutOfCirculationHistory(OutOfCirculationHistory obj) throws ServerArchipelException{
			pdOutOfCirculationHistory.store(obj);
		}
		
		@AbsTransactional(doCommit = true)
		public void updateOutOfCirculationHistoryPerCustomer( List<OutOfCirculationHistoryPerCustomer> list ) throws ServerArchipelException{
			scanService.updateOutOfCirculationHistoryPerCustomer(list);
		}

		public List<OutOfCirculationHistoryPerCustomer> dynamicGetCollectionForCustomer(SelectionCriteria sc ) throws ServerArchipelException{
			return pdOutOfCirculationHistory.dynamicGetCollectionForCustomer(sc);
		}
		
		public long countOutOfCirculationHistoryPerCustomer( SelectionCriteria sc ) throws ServerArchipelException{
			return pdOutOfCirculationHistory.countOutOfCirculationHistoryPerCustomer(sc);
		}
		
		/**
		 * Builds the object from its ID and fills it through the persistence layer, the same way
		 * as getIssueHistory.
		 */
		public PersistentObject getOutOfCirculationHistory(long id) throws ServerArchipelException{
			OutOfCirculationHistory ih = new OutOfCirculationHistory(id);
			pdOutOfCirculationHistory.load(ih);
			return ih;
		}
		
		@AbsTransactional(doCommit = true)
		public ArrayList issueNonPoolItemDirect(
													long ldeliveryDate,						//delivery date
													long routeID,	 						// value in route name combo
													long wearerInventoryID,
													long processBusinessUnitID,
													boolean issueUnique,
													long reasonCodeID, 						//id in reason code combo
													long reqQualityGradeID, 				//id in requested quality grade combo
													long qualityGradeID,
													int startRentFrom,							//start rent from arrived date wireless item 
													long lstartDateFullRent, 						//start date full rent
													long lendDateFullRent, 						//end date full rent
													long lflagStartDate, 						//flag start date
													boolean itemFreeOfCharge,				//free of charge
													boolean itemWillBeSold,					//item will be sold
												    boolean customerRelated,				//rent/lease checkbox
													boolean outscanDelivery,				//delivery wireless check box
													String IDCode,							//garment code
													int quantity, 							//quantity
													List modifications,						//modifications array
													List emblems, 							//emblem array list
													long codeLabelLayoutID, 				//print code layout combo id
													long nameLabelLayoutID,					//print name label layout combo id
													boolean issueAsLeaseItem,		
													double replacementPrice,
													boolean putMissingFlag,
													long lmissingFlagDate,
													String missingFlagRemark,
													SubstituteProduct substProduct,
													SubstituteSize substSize,
													List reservations,
													boolean issueSubstitutionFromStock,
													List uiFlagMissingModifications,
													long wearerEmploymentID,
													long customerID,
													long plpcID,
													String secondaryIDCode,
													long stopID,
													DTONumber2 dtoPhaseInQty ) throws ServerArchipelException {
			// transfer Long into Date
			Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
			// The long date values are converted before the call because the scan service takes
			// java.sql.Date values.
			Date startDateFullRent =  ABSDateUtils.fromLongToDate(lstartDateFullRent);
			Date endDateFullRent =  ABSDateUtils.fromLongToDate(lendDateFullRent);
			Date flagStartDate =  ABSDateUtils.fromLongToDate(lflagStartDate);
			Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);
			// The leading 0 is a fixed first argument of the scan service. All other values are
			// forwarded in their original order, with the dates converted.
			return scanService.issueNonPoolItemDirect(	0,
														deliveryDate,
														routeID,
														wearerInventoryID,
														processBusinessUnitID,
														issueUnique,
														reasonCodeID,
														reqQualityGradeID,
														qualityGradeID,
														startRentFrom,
														startDateFullRent,
														endDateFullRent,
														flagStartDate,
														itemFreeOfCharge,
														itemWillBeSold,
														customerRelated,
														outscanDelivery,
														IDCode,
														quantity,
														modifications,
														emblems,
														codeLabelLayoutID,
														nameLabelLayoutID,
														issueAsLeaseItem,
														replacementPrice,
														putMissingFlag,
														missingFlagDate,
														missingFlagRemark,
														substProduct,
														substSize,
														reservations,
														uiFlagMissingModifications, 
														wearerEmploymentID,
														customerID,
														plpcID,
														secondaryIDCode,
														stopID,
														dtoPhaseInQty
													 );			
		}

	@AbsTransactional(doCommit=true)
	public ArrayList issueNonPoolItemFromStock(
    		long ldeliveryDate, 
    		long routeID, 
    		long wearerInventoryID, 
    		long processBusinessUnitID, 
    		boolean issueUnique, 
    		long reasonCodeID, 
    		long reqQualityGradeID, 
    		long qualityGradeID, 
    		int startRentFrom, 
    		long lstartDateFullRent, 
    		long lendDateFullRent, 
    		long lflagStartDate, 
    		boolean itemFreeOfCharge, 
    		boolean itemWillBeSold, 
    		boolean customerRelated, 
    		boolean outscanDelivery, 
    		boolean fromUniqueStock, 
    		List typeOfStock, 
    		String idCode,
    		int quantity,
    		List modifications, 
    		List emblems, 
    		long codeLabelLayoutID, 
    		long nameLabelLayoutID, 
    		List stockReservations, 
    		boolean issueAsLeaseItem, 
    		double replacementPrice, 
    		boolean putMissingFlag, 
    		long lmissingFlagDate, 
    		String missingFlagRemark, 
    		SubstituteProduct substProduct, 
    		SubstituteSize substSize, 
    		boolean updateUniqueItemsProductSize, 
    		boolean calledFromDirectIssue, 
    		List uiFlagMissingModifications,
    		long wearerEmploymentID, 
    		long customerID, 
    		long plpcID,
    		long stopID,
    		DTONumber2 dtoPhaseInQty,
    		String secondaryID
    		) throws ServerArchipelException {

		ArrayList valuesToReturn = new ArrayList();
		//The dates come in as long values and are converted to java.sql.Date to be used hereafter
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
		Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
		Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
		Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);

		UniqueItemNonPool uniqueItem = null;
		SizeDefinition unfinishedSDef = null;
		boolean fromModifiedStock = false;
		boolean oldCustomerOwned = false;
		Customer oldCustomerRelated = null;
		Product oldProduct = null;
		// Wearer Garment Budget
		int wearerGarmentBudgetValue = -1;
		if (wearerEmploymentID > 0 && customerID > 0 && plpcID > 0) {
			wearerGarmentBudgetValue = scanService.validateWearerGarmentBudget(wearerEmploymentID, customerID, plpcID, 
				(idCode != null && !"".equals(idCode)) ? 1 : quantity);
		}
		
		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		// The wearer inventory row is locked before it is loaded, so its counters cannot change
		// under this transaction until they are stored back further down.
		pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
		pdWearerInventory.loadInfo(wearerInventory);
		pdProduct.loadInfo(wearerInventory.getProduct());
		pdWearerEmployment.loadRelatedInfo(wearerInventory.getWearerEmployment());

		Supplier supplier = null;
		if(scanService.hasAdvancedPurchasing()){
			supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
		}
		
		if (supplier==null){
			supplier = pdProduct.getSupplierInfo(wearerInventory.getProduct().getID());
		}
        BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
		Route route = null;
		if (routeID!=-1) route = new Route(routeID);
        if (route!=null) pdRoute.loadInfo(route);
        ReasonCode reasonCode = new ReasonCode(reasonCodeID);
        Customer relatedCustomer = null;
        if (customerRelated) {
            relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer().getRelatedCustomer();
        }
        QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
        // When a substitute is used, a grade set on the substitute size replaces the passed grade.
        // This check reads substSize whenever substProduct is set, so both must be given together.
        if (substProduct!=null && substSize.getQualityGrade()!=null) {
        	qualityGrade=substSize.getQualityGrade();
        }
        QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);
        List<QualityGrade> cachedQG = new ArrayList<QualityGrade>();

        long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
        long nameLabelPrinterID = scanService.getConfiguredLabelPrinterID(nameLabelLayoutID);

        long oldQualityGradeID = -1L;
        StockRoomLocation oldSrl = null;
		ScanProcedures scanProcedures = getScanProcedures();
		
        // A scanned ID code identifies exactly one item, so any requested quantity is replaced by
        // 1 whenever an ID code is given. The array sizes and the loop below depend on this.
        if (idCode!=null && !"".equals(idCode)) quantity=1;
        // This array is only filled for items created in this call, not for items taken from
        // unique stock. The unique issue-history loop reads it only when fromUniqueStock is false,
        // so every slot read there has been set.
        UniqueItemNonPool[] uinpGenerated = new UniqueItemNonPool[quantity];

        for(int i = 0; i < quantity; i = i + 1) {
			// A new garment sequence number is drawn for every item, including non-unique ones, so
			// each item in the quantity gets its own number.
			int garmSeqNo = scanService.getNextSequenceWI(wearerInventory.getID());
			if (issueUnique) {
				if (fromUniqueStock) {
					uniqueItem = (UniqueItemNonPool) scanService.getUniqueItemForIssue(idCode);
					// An item that still carries a temporary ID takes the scanned code as its
					// primary ID and stops being temporary.
					if (uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
						uniqueItem.setPrimaryID(idCode);
						uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
					}
					// The grade, location, ownership, size and product are captured here, before
					// the issue call below can change them. The passive stock update at the end
					// passes these old values on.
					oldQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
					oldSrl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
					oldCustomerOwned = uniqueItem.isCustomerOwned();
					oldCustomerRelated = uniqueItem.getRelatedCustomer();
					unfinishedSDef = uniqueItem.getSizeDefinition();
					oldProduct = uniqueItem.getProduct();
					ArrayList modificatons = pdUniqueItem.loadAllModifications(uniqueItem.getID());
					if (modificatons!=null && !modificatons.isEmpty()) {
						Iterator it = modificatons.iterator();
						// The scan stops at the first modification that is not stocked with a
						// standard size. One such modification is enough to mark the item as
						// coming from modified stock.
						while (it.hasNext() && !fromModifiedStock) {
							Modification m = (Modification)it.next();
							if (m!=null && !m.isStockWithStandardSize()) fromModifiedStock = true;
						}
					}
				} else {
					uniqueItem = new UniqueItemNonPool();
					if(idCode!=null && !"".equals(idCode))
						uniqueItem.setPrimaryID(idCode);
					else
						uniqueItem.setPrimaryID(scanService.generateIdCode(1));
					
					// The secondary ID mirrors the primary ID only when the business unit is
					// configured for it. An explicit secondaryID argument set further down
					// overrides this value.
					if(scanService.isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID())) {
						uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
					}
					uinpGenerated[i] = uniqueItem;
				}
				if(secondaryID!=null) {
					uniqueItem.setSecondaryID(secondaryID);	
				}
				// typeOfStock must hold an Integer for every index up to quantity when issuing
				// unique items. Otherwise this cast or the get call fails.
				int stockType = ((Integer)typeOfStock.get(i)).intValue();
				// stock type 3 is customer owned stock
				boolean fromCustomerOwnedStock = (stockType==3);
				boolean issueCustomerOwned = (itemWillBeSold || uniqueItem.isCustomerOwned() || fromCustomerOwnedStock);
				// A related customer found earlier is kept. Only when none is set does a
				// customer-owned issue fall back to the wearer's own customer. Once set, this
				// value carries over to the later iterations.
				if (issueCustomerOwned && relatedCustomer==null) {
					relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
				}
				valuesToReturn.addAll(
					scanProcedures.issueNonPoolUniqueItem(
							false, 
							wearerInventory, 
							wearerInventory.getProduct(), 
							wearerInventory.getSizeDefinition(), 
							wearerInventory.getFinishingMethod(),
							wearerInventory.getWearerEmployment(), 
							-1, 
							processBusinessUnit, 
							deliveryDate, 
							route, 
							startRentFrom, 
							startDateFullRent, 
							endDateFullRent, 
							reasonCode, 
							flagStartDate, 
							supplier, 
							(supplier!=null) ? supplier.getCurrency() : null, 
							relatedCustomer, 
							itemWillBeSold, 
							itemFreeOfCharge, 
							qualityGrade, 
							requestedGrade, 
							garmSeqNo, 
							true,
							uniqueItem, 
							modifications, 
							emblems, 
							codeLabelLayoutID, 
							nameLabelLayoutID, 
							codeLabelPrinterID, 
							nameLabelPrinterID, 
							fromUniqueStock, 
							issueAsLeaseItem, 
							replacementPrice, 
							putMissingFlag, 
							missingFlagDate, 
							missingFlagRemark, 
							substProduct, 
							substSize, 
							null,
							issueCustomerOwned, 
							updateUniqueItemsProductSize, 
							calledFromDirectIssue, 
							uiFlagMissingModifications,
							0,
							stopID,
							dtoPhaseInQty,
							cachedQG)
					);
					// When the issue is not delivered by an outscan, the item is out-scanned right
					// here. Its flags are cleared and its last out route and date are set first,
					// so the outscan sees them.
					if(!outscanDelivery) {
						uniqueItem.setAllUniqueItemFlags(null);
						if(uniqueItem.getUniqueItemRoute() != null){
							uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
							uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
						}
						// The inventory's finishing method is applied only when the item has none
						// of its own, so the outscan always has one to work with.
						if(uniqueItem.getFinishingMethod() == null) uniqueItem.setFinishingMethod(wearerInventory.getFinishingMethod());
						scanProcedures.processOutScan(uniqueItem, null, true, true, null, null, -1L, true, 0L, null, false, null, reasonCodeID, -1);
					}
				} else {
					valuesToReturn.addAll(
						scanProcedures.issueNonPoolNonUniqueItem(
							wearerInventory, 
							wearerInventory.getWearerEmployment(), 
							startDateFullRent, 
							flagStartDate, 
							reasonCode, 
							itemFreeOfCharge, 
							garmSeqNo, 
							codeLabelLayoutID, 
							nameLabelLayoutID,  
							codeLabelPrinterID,  
							nameLabelPrinterID, 
							putMissingFlag, 
							missingFlagDate, 
							substProduct, 
							substSize, 
							0L)
						);
				}
			}
		// Issue history is written here only for items not taken from unique stock. Items from
		// unique stock are handled by the issue call inside the loop.
		if (!fromUniqueStock) {// create the issue history for non unique items
			if (!issueUnique) {
				StockReservationPerGrade srg = null;
				// Only the first stock reservation is used. It is copied before loading, so the
				// caller's list entries are not modified.
				if (stockReservations!=null && !stockReservations.isEmpty()) {
					StockReservationPerGrade srg1 = (StockReservationPerGrade)stockReservations.get(0);
					srg = (StockReservationPerGrade)srg1.makeCopy();
					pdStockReservationPerGrade.loadInfo(srg);
					pdStockDefinitionPerItem.loadInfo(srg.getStockDefinitionPerItem());
				}
				// start rent from 1 means the rent starts today instead of on the delivery date
				IssueHistory issueHistory =  
					NonUniqueItem.makeIssueHistory(
						getSession().toUserSession(), 
						processBusinessUnit, 
						wearerInventory.getWearerEmployment().getWearer().getCustomer(), 
						relatedCustomer, 
						(startRentFrom == 1 ? new Date(System.currentTimeMillis()) : deliveryDate), 
						itemFreeOfCharge, 
						itemWillBeSold, 
						qualityGrade, 
						requestedGrade,
						reasonCode, 
						wearerInventory.getProduct(), 
						wearerInventory.getSizeDefinition(), 
						wearerInventory.getWearerEmployment());
				// One history row is created for the whole non-unique quantity, instead of one row
				// per item.
				issueHistory.setQuantity(quantity);
				if (srg!=null && srg.getStockDefinitionPerItem()!=null) {
					issueHistory.setStockRoom(srg.getStockDefinitionPerItem().getStockRoom());
				}
				// When a substitute is issued, the history records the substitute product and
				// size. The product and size the wearer inventory asked for are kept in the
				// substitute fields.
				if (substProduct!=null) {
					issueHistory.setProduct(substProduct.getProduct());
					issueHistory.setSizeDefinition(substSize.getSize());
					if (substSize.getQualityGrade()!=null) issueHistory.setIssueGrade(substSize.getQualityGrade());
					issueHistory.setSubstituteProduct(wearerInventory.getProduct());
					issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
				}
				getScanProcedures().postIssueHistoryStatusToFreeOfCharge(
						issueHistory, processBusinessUnit, null, wearerInventory.getWearerEmployment(), quantity);
				issueHistory.setWorkOrder(null);
				issueHistory.setOriginalGrade(srg!=null ? srg.getQualityGrade() : null);
				issueHistory.setOriginalStockDefPerItem(srg!=null ? srg.getStockDefinitionPerItem() : null);
				issueHistory.setStockRoomLocation(srg!=null ? srg.getFirstLocation() : null);
				issueHistory.setFromNonUniqueStock(true);
				pdIssueHistory.create(issueHistory);
				Customer customerForEmblems = wearerInventory.getWearerEmployment().getWearer().getCustomer();

				scanProcedures.updateUIEmblems(
					emblems,
					null, 
					wearerInventory.getProduct(), 
					issueHistory, 
					customerForEmblems, 
					wearerInventory.getWearerEmployment().getDistributionPoint(), 
					wearerInventory.getWearerEmployment(), 
					reasonCode, 
					getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems),
					quantity,
					0L);
				if (itemWillBeSold) {
					WearerEmployment wearerEmployment = wearerInventory.getWearerEmployment();
					Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
					scanProcedures.createGarmentSalesHistory(
							null, 
							customer, 
							wearerEmployment.getDistributionPoint().getDepartment(), 
							wearerEmployment.getDistributionPoint(), 
							wearerEmployment, 
							wearerInventory.getProduct(), 
							wearerInventory.getSizeDefinition(), 
							requestedGrade, 
							customerRelated, 
							quantity, 
							0D, 
							(srg!=null && srg.getStockDefinitionPerItem()!=null) ? srg.getStockDefinitionPerItem().getStockRoom() : null, 
							null, 
							0, 
							reasonCode
					);
				}
			} else { //IT'S UNIQUE
				// For unique items, one history row and one set of emblem records is created per
				// generated item, each counting as quantity 1.
				for (int i=0; i<uinpGenerated.length; i++) {
					// create the issue history for unique, non pool items
					StockReservationPerGrade srg = null;
					if (stockReservations!=null && !stockReservations.isEmpty()) {
						StockReservationPerGrade srg1 = (StockReservationPerGrade)stockReservations.get(0);
						srg = (StockReservationPerGrade)srg1.makeCopy();
						pdStockReservationPerGrade.loadInfo(srg);
						pdStockDefinitionPerItem.loadInfo(srg.getStockDefinitionPerItem());
					}
	                IssueHistory issueHistory = uinpGenerated[i].makeIssueHistory(
	                		getSession().toUserSession(), 
							(uniqueItem.getStatus().getCode().equals("20"))? new Date(System.currentTimeMillis()) : null, 
							wearerInventory.getWearerEmployment().getWearer().getCustomer(), 
							requestedGrade.getID(), 
							itemFreeOfCharge);
					if (srg!=null && srg.getStockDefinitionPerItem()!=null) {
						issueHistory.setStockRoom(srg.getStockDefinitionPerItem().getStockRoom());
					}
					if (substProduct!=null) {
						issueHistory.setProduct(substProduct.getProduct());
						issueHistory.setSizeDefinition(substSize.getSize());
						if (substSize.getQualityGrade()!=null) issueHistory.setIssueGrade(substSize.getQualityGrade());
						issueHistory.setSubstituteProduct(wearerInventory.getProduct());
					}
					// Unlike the non-unique branch, the substitute size is set even when no
					// substitute product is used.
					issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
					getScanProcedures().postIssueHistoryStatusToFreeOfCharge(
							issueHistory, processBusinessUnit, uniqueItem, wearerInventory.getWearerEmployment(), 0);
					issueHistory.setWearerEmployment(wearerInventory.getWearerEmployment());
					issueHistory.setDistributionPoint(wearerInventory.getWearerEmployment().getDistributionPoint());
					// The invoiced business unit can only be looked up when the history has a
					// customer.
					if (issueHistory.getCustomer()!=null) {
						issueHistory.setInvoicedBusinessUnit(
														pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), 
														issueHistory.getProduct().getID(), true, false));
					}
					issueHistory.setWorkOrder(null);
					pdIssueHistory.create(issueHistory);

					// split the emblem quantities over the issued items
                    ArrayList processedEmblems = new ArrayList();
                    if (emblems!=null) {
                        Iterator ite = emblems.iterator();
                        while(ite.hasNext()){
                            UniqueItemEmblem uie = (UniqueItemEmblem)ite.next();
                            UniqueItemEmblem uie1 = (UniqueItemEmblem)uie.makeCopy();
                            // Each generated item gets an equal share of every emblem quantity,
                            // using integer division: 5 emblems over 2 items gives 2 each, and the
                            // remainder of 1 is not assigned to any item.
                            uie1.setQuantity(uie.getQuantity()/quantity);
                            processedEmblems.add(uie1);
                        }
                    }

					scanProcedures.updateUIEmblems(
						processedEmblems, 
						uinpGenerated[i], 
						wearerInventory.getProduct(), 
						issueHistory, 
						wearerInventory.getWearerEmployment().getWearer().getCustomer(), 
						wearerInventory.getWearerEmployment().getDistributionPoint(), 
						wearerInventory.getWearerEmployment(), 
						reasonCode, 
						issueHistory.getIssueStatus(), 
						1,
						0L);
				} 
			}
		}
        // When nothing is in circulation or free of charge yet, this issue activates the inventory
        // today. The inactive date is moved up to today if it lies in the past, so it never falls
        // before the active date.
        if (wearerInventory.getFreeOfChargeQty()+wearerInventory.getCircInventory()==0) {
            Date today = new Date(System.currentTimeMillis());
            wearerInventory.setDateActive(today);
			if (wearerInventory.getDateInActive().before(today)) {
				wearerInventory.setDateInActive(today);
			}
		}
		// Free-of-charge items and circulating items are counted separately, and both add the full
		// quantity.
		if (itemFreeOfCharge) {
			wearerInventory.setFreeOfChargeQty(wearerInventory.getFreeOfChargeQty()+quantity);
        } else {
			wearerInventory.setCircInventory(wearerInventory.getCircInventory()+quantity);
			if (wearerInventory.getWearerEmployment().getWearer().getCustomer().isSwingSuitDelivery()) {
				// For swing-suit customers, the swing-suit status is set to 1 once circulation
				// exceeds half the maximum inventory, using integer division. For example, a
				// maximum of 5 gives a limit of 2, so the third item triggers it. This happens
				// only when the status is not already 2 and the billing method for plpcID is 1.
				if (wearerInventory.getCircInventory()>(wearerInventory.getMaxInventory() / 2) && wearerInventory.getSwingSuitStatus()!=WearerInventory.SWING_SUIT_CHARGED) {
					if (scanService.getBillingMethod(plpcID) == 1) {
						wearerInventory.setSwingSuitStatus((short) WearerInventory.SWING_SUIT_CHARGE_NEXT_INVOICE);
					}
				}
			}
		}

		// The inventory is stored before any stock updates, so it is persisted even if a later
		// step throws.
		pdWearerInventory.storeInfo(wearerInventory);
		
		// Passive stock is recorded for either the requested product or the substitute product,
		// never both. The condition on substProduct keeps these two blocks exclusive.
		if (wearerInventory.getProduct().isRecordPassiveStock() && substProduct==null) {
			if (fromUniqueStock) {
				// The stock room location captured before the issue is put back, so the stock
				// update works from the location the item was taken from.
				uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
				scanService.updateUniqueStockNoWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID, 
					oldCustomerOwned, oldCustomerRelated, reasonCodeID, oldProduct, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
			}
			else scanService.updateNonUniqueStockNoWO(stockReservations, oldCustomerOwned, 
					reasonCodeID, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), wearerInventory);
		}
		if (substProduct!=null && substProduct.getProduct().isRecordPassiveStock()) {
			if (fromUniqueStock) {
				uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
				scanService.updateUniqueStockNoWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID, 
					oldCustomerOwned, oldCustomerRelated, reasonCode.getID(), oldProduct, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
			}
			else {
				scanService.updateNonUniqueStockNoWO(stockReservations, oldCustomerOwned,  
						reasonCode.getID(), pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), wearerInventory);
			}
		}
		
	  	//Update wearer budget actual	
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
			Customer c = pdCustomer.getCustomerMinimalInfo(customerID);
			if (c.isWearerGarmentsBudget()) {
				long[] wearerActBudget = new long[4];
				// Index 1 and index 2 of the returned actual-budget array are passed on. Both are
				// narrowed to int.
				wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));
				pdWearerBudgetTransaction.updateBudgetForIssue(wearerEmploymentID, wearerInventory.getProduct().getID(), -1, wearerGarmentBudgetValue, (int)wearerActBudget[1], (int)wearerActBudget[2], quantity, issueUnique);
			}
		}

        return valuesToReturn;
	}
	

	@AbsTransactional(doCommit=true)
	public ArrayList issueNonPoolItemDirectWO(
		long ldeliveryDate, long routeID, long wearerInventoryID,
    long workOrderLineID, long workOrderID, long wearerEmploymentID, 
    long processBusinessUnitID, 
    boolean issueUnique, long reasonCodeID, long reqQualityGradeID, 
    long qualityGradeID, int startRentFrom, long lstartDateFullRent, 
    long lendDateFullRent, long lflagStartDate, 
    boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, 
    boolean outscanDelivery, String idCode, int quantity, List modifications,
    List emblems, long codeLabelLayoutID, long nameLabelLayoutID,
    boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice, 
    boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
    SubstituteProduct substProduct, 
    SubstituteSize substSize, 
    List reservations, boolean issueSubstitutionFromStock, long uniqueItemToBeReplacedId, List uiFlagMissingModifications,
    int optionSelected, long pickListId, long pickListLineOriginId, String secondaryIDCode,
    long stopID, DTONumber2 dtoPhaseInQty, String referenceImmediateIssue)
    	throws ServerArchipelException 
  {
  	// Returns the new work order status ID first, followed by the values of the issued items.
  	ArrayList valuesToReturn = new ArrayList();
	Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
		Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
		Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
		Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);
		UniqueItemNonPool uniqueItem = null;
		boolean fromPLBasedIssue = pickListId > 0 && pickListLineOriginId > 0;
		WorkOrder workOrder = new WorkOrder(workOrderID);
		pdWorkOrder.loadInfo(workOrder);
		long statusID = workOrder.getStatus().getID();
		// Work orders with status code 40 or 30 reject any further issue, and this check runs
		// before anything is locked or written.
		if(statusID == appServerCache.getStatusID("WO", "40", getSession().getLocale())) {
			throw new ServerArchipelException("Work order was set to cancelled!", "Work order was set to cancelled!");
		}
		if(statusID == appServerCache.getStatusID("WO", "30", getSession().getLocale())) {
			throw new ServerArchipelException("Work order was set to completed!", "Work order was set to completed!");
		}
		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		WorkOrderLine workOrderLine = new WorkOrderLine(workOrderLineID);
		WearerEmployment wearerEmployment = new WearerEmployment(wearerEmploymentID);
		// The wearer inventory and work order line rows are locked before their data is loaded.
		// The quantities read here are rewritten later in the same transaction, so concurrent
		// issues cannot interleave.
		pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
		pdWearerInventory.loadInfo(wearerInventory);
		pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
		pdWorkOrderLine.loadInfo(workOrderLine);
		workOrderLine.setWorkOrder(workOrder);			
		pdWearerEmployment.loadRelatedInfo(wearerEmployment);
		scanService.updateMbyoChargeAfterDate(workOrderID, workOrderLine);
		if(calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
			pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
			pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
			pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
			pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
		}
		Supplier supplier = null;
		if(scanService.hasAdvancedPurchasing())
			supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
		
		if(supplier == null)
			supplier = pdProduct.getSupplierInfo(workOrderLine.getProduct().getID());
		BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
		Route route = null;
		if(routeID != -1)
			route = new Route(routeID);
		ReasonCode reasonCode = new ReasonCode(reasonCodeID);
		pdReasonCode.loadInfo(reasonCode);
		Customer relatedCustomer = null;
		if(customerRelated)
			relatedCustomer = wearerEmployment.getWearer().getCustomer().getRelatedCustomer();
		QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
		QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);

		List cachedQG = new ArrayList();
		Date today = new Date(System.currentTimeMillis());
		
		boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
		int determineStartRent = 0; 
		// An unreadable DETERMINESTARTRENT setting is logged and treated as 0. A value of 1
		// switches the flag update at the end and skips storing start rent on the work order.
		// Values 0 and 2 store it.
		try {
			determineStartRent = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
		}catch(Exception e) {
			// fall back to 0 when the setting cannot be read
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			determineStartRent = 0; 
		}
		long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
		long nameLabelPrinterID = scanService.getConfiguredLabelPrinterID(nameLabelLayoutID);
		// The immediate-issue reference is kept only when the purchase order header has order type
		// 0. Any other order type, or a missing line or header, blanks it before it reaches the
		// receive-in-stock history.
		if(workOrderLine.getPurchaseOrderLine() == null || 
				workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null ||
				workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0)
			referenceImmediateIssue = null;
		
		// An explicit idCode identifies exactly one item, so the quantity is forced to 1.
		// Everything after this point, including the totals added to the work order line, the
		// budget and the pick list, uses this value.
		if(idCode != null && !"".equals(idCode)) {
			// disregard quantity when idCode is provided
			quantity = 1;
		}
		
  	BusinessUnit processBU = null;
  	// A process business unit for customer and product is looked up only when IDs have to be
  	// generated, meaning no idCode was given and the work order has a customer.
  	if((idCode == null || "".equals(idCode)) && workOrder.getCustomer() != null) {
  		processBU = pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(workOrder.getCustomer().getID(), wearerInventory.getProduct().getID());
  	}
  	
  	String plantCode = pdPlant.getPlantCodeForBusinessUnit(processBusinessUnitID);
  	
		pdQualityGrade.loadInfo(qualityGrade);
		cachedQG.add(qualityGrade);

		// Product list settings are fetched once for the wearer's customer, product, size and
		// finishing at the delivery date. They are shared by every item in the loop and by the
		// swing-suit check afterwards.
		ProductListPerCustomer plpc = scanService.getProductListPerCustomer(
				wearerEmployment.getWearer().getCustomer().getID(), 
				workOrderLine.getProduct().getID(), 
				workOrderLine.getSizeDefinition().getID(), 
				workOrderLine.getFinishingMethod().getID(),
				ABSDateUtils.fromDateToLong(deliveryDate));

		ScanProcedures scanProcedures = getScanProcedures(); 

		for(int i=0; i < quantity; i++) {
			// A new garment sequence number is drawn for every unit, unique or not.
			int garmSeqNo = scanService.getNextSequenceWI(wearerInventoryID);
			if(issueUnique) {
				// create Unique Item
				if(issueSubstitutionFromStock) {
					// Substitution from stock reuses the unique item already scanned under idCode.
					// A temporary ID is replaced by idCode and marked permanent. Otherwise a new
					// item is created.
					uniqueItem = (UniqueItemNonPool) scanProcedures.getCurrentUniqueItem(idCode);
					if(uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
						uniqueItem.setPrimaryID(idCode);
						uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
					}
					
				}
				else {
					uniqueItem = new UniqueItemNonPool();				
				}
				if(idCode != null && !"".equals(idCode)) {
					uniqueItem.setPrimaryID(idCode);
				}
				else {
					if(workOrder.getCustomer() != null) {
						if(processBU != null) { // generate the ID for the product's process business unit
							uniqueItem.setPrimaryID(scanService.generateIdCodeBU(1, processBU.getID(), processBU.getCode()));
						}
						else {
							uniqueItem.setPrimaryID(scanService.generateIdCode(1));							
						}
					}
					else {
						uniqueItem.setPrimaryID(scanService.generateIdCode(1));
					}
				}
				
				if(secondaryIDCode != null) {
					uniqueItem.setSecondaryID(secondaryIDCode);
				}
				
				// When this check passes, the secondary ID is set to the primary ID, which
				// overrides any secondaryIDCode supplied just above.
				if(scanService.isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID(), plantCode)) {
					uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
				}
				
				 List processedEmblems = new ArrayList();
				if(emblems != null) {
					Iterator ite = emblems.iterator();
					while(ite.hasNext()) {
						UniqueItemEmblem uie = (UniqueItemEmblem) ite.next();
						UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
						// Emblem quantities arrive as totals for the whole issue and are split
						// evenly per item using integer division. For example, 5 emblems over a
						// quantity of 2 gives 2 per item, and the remainder is dropped. When
						// idCode is set, quantity is 1 and the full count goes to the single item.
						uie1.setQuantity(uie.getQuantity()/quantity); 
						processedEmblems.add(uie1);
					}
				}

				if(substProduct != null)
					uniqueItem.setSubstituteWorkOrderLine(workOrderLine);
				
				
				// Customer-owned and sold items are tied to the wearer's own customer when no
				// related customer was requested. Because relatedCustomer is not reset, this
				// choice carries over to the later loop iterations and to the issue history.
				boolean issueCustomerOwned = itemWillBeSold || uniqueItem.isCustomerOwned();
				if(issueCustomerOwned && relatedCustomer == null) {
					relatedCustomer = wearerEmployment.getWearer().getCustomer();					
				}
				valuesToReturn.addAll(scanProcedures.issueNonPoolUniqueItem(true, wearerInventory, 
						workOrderLine.getProduct(), 
						workOrderLine.getSizeDefinition(), workOrderLine.getFinishingMethod(), 
						wearerEmployment, workOrderID, processBusinessUnit, deliveryDate, 
						route, startRentFrom, startDateFullRent, endDateFullRent, 
						reasonCode, flagStartDate, 
						supplier, supplier != null ? supplier.getCurrency(): null, relatedCustomer, itemWillBeSold, 
						itemFreeOfCharge, qualityGrade, requestedGrade, garmSeqNo, 
						false, uniqueItem, modifications,
	          processedEmblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
	          true, calledFromReceiveItemsFromPO, workOrderLine.getPurchaseOrderLine(),
	          issueAsLeaseItem, replacementPrice, 
	          putMissingFlag, missingFlagDate, missingFlagRemark,
	          substProduct, substSize,  
	          workOrderLine,
	          issueCustomerOwned, 
	          false, false, uiFlagMissingModifications,
	          optionSelected, stopID, dtoPhaseInQty, plpc, cachedQG));
				
				// When the issue is not an outscan delivery, each item is out-scanned immediately.
				// Its flags are cleared, and the last-out route and date are set to this delivery
				// before processOutScan runs.
				if(!outscanDelivery) {
					getSession().setCurrentBatchJob(null);
					
					uniqueItem.setAllUniqueItemFlags(null);
					if(uniqueItem.getUniqueItemRoute() != null) {
						uniqueItem.getUniqueItemRoute().setLastOutRoute(route); 
						uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
					} 
					scanProcedures.processOutScan(uniqueItem, null, true, true, null, null, 
						-1, true, 0, null, false, null, 
						reasonCodeID, -1);
				}
				if(calledFromReceiveItemsFromPO) {
					ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(
							getSession().toUserSession(),
							workOrderLine.getPurchaseOrderLine(),
							0, referenceImmediateIssue);
					pdReceiveInStockHistory.create(receiveInStockHistory);
				}
				if(scanService.hasModuleNoDeliveryReasons() && hasBatchJob) {
					// Only the first item in the loop is linked to the unique item being replaced.
					// Later iterations pass -1, so with a quantity of 3 only item 0 carries
					// uniqueItemToBeReplacedId.
					pdWorkOrderLineReplacement.updateWorkOrderLineReplacementForIssue(workOrderLineID, 
							i == 0 ? uniqueItemToBeReplacedId : -1, 
							uniqueItem.getID(), wearerInventory.getID());
				}
			}
			else {
				// create Non Unique Item
				wearerInventory.setWearerEmployment(wearerEmployment);
				
				// Non-unique issue works one unit at a time inside the loop. The history records,
				// the receive-in-stock entry and any sales entry for it are written once after the
				// loop, using the full quantity.
				valuesToReturn.addAll(scanProcedures.issueNonPoolNonUniqueItem(wearerInventory, wearerEmployment, 
					startDateFullRent, flagStartDate, reasonCode, itemFreeOfCharge, garmSeqNo, 
					codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
			    putMissingFlag, missingFlagDate, substProduct, substSize, workOrderLineID));
			}
		}
		boolean detStartRentNotAtMomentOfGenWO = determineStartRent == 1;
		// Replacement flags are cleared first on unique items, and whatever quantity they could
		// not absorb goes on to non-unique items. For example, with a quantity of 3 and 1 unique
		// flag updated, 2 are passed on to non-unique items.
		int qtyUpdated = detStartRentNotAtMomentOfGenWO ? pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1, quantity):
				pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1, quantity, true, startRentFrom, startDateFullRent, true, true);
		if(qtyUpdated < quantity) {
			pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(workOrderLineID, -1, quantity-qtyUpdated);
		}
		
		if(substProduct == null && workOrderLine.getQuantitySubstitute() > 0) {
			int qtyUpdated2 = pdUniqueItemFlag.updateUniqueItemFlagWhenSubstitute(workOrderLineID, quantity);
			if(qtyUpdated2 < quantity) {
				pdNonUniqueItem.updateNonUniqueItemFlagWhenSubstitute(workOrderLineID, quantity-qtyUpdated2);
			}
		}
		
		if(!issueUnique) {
			if(calledFromReceiveItemsFromPO) {
				ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(
						getSession().getCurrentBusinessUnit(), 
						workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom(),
						reasonCode, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer(),
				  	workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), requestedGrade, 
				  	(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null), 
				  	0, 0, quantity, 
				  	workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber(),
				  	getSession().getWorkstationCode()
					);
				receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue);
				receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());
				pdReceiveInStockHistory.create(receiveInStockHistory);
			}
			// When startRentFrom is 1 the issue date is today. Any other value uses the delivery
			// date.
			IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(), 
				processBusinessUnit,
		    wearerEmployment.getWearer().getCustomer(), relatedCustomer, 
		    startRentFrom == 1 ? new Date(System.currentTimeMillis()) : deliveryDate, 
		    itemFreeOfCharge, itemWillBeSold, 
		    qualityGrade, requestedGrade, reasonCode, workOrderLine.getProduct(), 
		    workOrderLine.getSizeDefinition(), wearerEmployment);
			issueHistory.setQuantity(quantity);
			
			// For a substitute issue, the history records the substitute product and size as the
			// issued item. The ordered product and size are kept as the substitute reference.
			if (substProduct != null) {
				issueHistory.setProduct(substProduct.getProduct());
				issueHistory.setSizeDefinition(substSize.getSize());
				if(substSize.getQualityGrade() != null)
					issueHistory.setIssueGrade(substSize.getQualityGrade());
				issueHistory.setSubstituteProduct(workOrderLine.getProduct());
				issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
			}
			
			if(calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
				issueHistory.setStockRoom(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom());
			}			
			getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null, 
				wearerInventory.getWearerEmployment(), quantity);
			issueHistory.setWorkOrder(workOrder);
			getScanProcedures().setIssueHistoryExchangeChargeStatus(issueHistory, workOrder.getID(), wearerEmployment);
			
			pdIssueHistory.create(issueHistory);
			Customer customerForEmblems = wearerEmployment.getWearer().getCustomer(); 
			scanProcedures.updateUIEmblems(emblems, null, workOrderLine.getProduct(), 
				issueHistory, customerForEmblems, wearerEmployment.getDistributionPoint(),
				wearerEmployment, reasonCode,
				getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems),
				quantity, workOrderLine.getID());
			
			if (itemWillBeSold) {
				Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
				StockRoom stockRoom = null;
				if(calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null)
					stockRoom = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom();
				scanProcedures.createGarmentSalesHistory(null, customer,
		      wearerEmployment.getDistributionPoint().getDepartment(), 
		      wearerEmployment.getDistributionPoint(), wearerEmployment,
		      workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), 
		      requestedGrade, 
		      customerRelated, quantity, 0, stockRoom, workOrderLine, 0, reasonCode);
			}			
		}

		// update WorkOrderLine
		boolean isWorkorderLineCompleted = false;
		// A substitute issue counts against the substitute quantity rather than the filled
		// quantity. The line is complete when the counter it incremented equals the quantity
		// ordered.
		if(substProduct == null) {
			workOrderLine.setQuantityFilled(workOrderLine.getQuantityFilled() + quantity);
			isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantityFilled();
		}
		else {
			workOrderLine.setQuantitySubstitute(workOrderLine.getQuantitySubstitute() + quantity);
			isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantitySubstitute();
		}
		
		// The completion date is set whenever nothing remains to do, even if the counter checked
		// above does not equal the ordered quantity.
		if(workOrderLine.getQuantityTODO() <= 0)
			workOrderLine.setCompletionDate(new Date(System.currentTimeMillis()));
		
		// Replace option 1 with an old inventory record lowers how many old garments are still
		// expected back, by the quantity issued.
		if(workOrderLine.getReplaceOption() == 1 &&
				workOrderLine.getOldWearerInventory() != null) {
			pdWearerInventory.updateQtyToBeReturnedDecreaseMaxForOldWI(
				workOrderLine.getOldWearerInventory().getID(), workOrderLine, quantity);
		}
		
		if(determineStartRent == 0 || determineStartRent == 2) {
			workOrderLine.setStartRentDate(startDateFullRent);
			workOrder.setStartRentFrom(startRentFrom);
			workOrder.setStartRentDate(startDateFullRent);
			pdWorkOrder.storeInfo(workOrder);
		}
		pdWorkOrderLine.storeInfo(workOrderLine);
		long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderID);
		// A swing-suit delivery needs both the customer flag and billing method 1 on the product
		// list entry for the delivery date.
		boolean isSwingSuit = wearerEmployment.getWearer().getCustomer().isSwingSuitDelivery() && plpc.getBillingMethod() == 1;
		pdWearerInventory.updateWearerInventoryForIssueWO(wearerInventoryID, quantity, 
			itemFreeOfCharge, isSwingSuit, workOrderLine.getID(), workOrderLine.getWorkOrder().getRequestDate(), false, true, isWorkorderLineCompleted);
		
		if(calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
			scanService.updateStockAndPurchaseOrderInfo(true, workOrderLine,
				quantity, reqQualityGradeID);		
		}
		if(substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
			scanService.updateNonUniqueStockNoWO(reservations, false, reasonCodeID, 
				pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
		}
		
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
			pdWorkOrder.loadInfo(workOrderLine.getWorkOrder());
			Customer c = pdCustomer.getCustomerMinimalInfo(workOrderLine.getWorkOrder().getCustomer().getID());
			if(c.isWearerGarmentsBudget()) {
	  		// The returned budget array is read at indexes 1 and 2 only, and both are narrowed to
	  		// int for the budget update.
	  		long[] wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, today, today);
				pdWearerBudgetTransaction.updateBudgetForIssue(workOrderLine.getWorkOrder().getWearerEmployment().getID(), 
							workOrderLine.getProduct().getID(), 
							workOrderLine.getWorkOrder().getWorkOrderNumber(),
							workOrderLine.getWearerGarmentBudgetValue(),
							(int)wearerActBudget[1], (int)wearerActBudget[2],
							quantity, issueUnique);
			}
		}

		// Counts towards the pick list line only when both pickListId and pickListLineOriginId are
		// positive. A plain work order issue leaves pick lists untouched.
		if (fromPLBasedIssue){ // update the issued quantity of the pick list line origin
			pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(quantity,pickListId,pickListLineOriginId,workOrderID);
		}
		
		// Status goes in at index 0 after every per-item value has been appended. Callers read
		// element 0 as the new work order status and the rest as issued item values, so keep this
		// insert last.
		valuesToReturn.add(0, newWorkOrderStatusID);
		return valuesToReturn;
	}


    @AbsTransactional(doCommit = true)
    public ArrayList issueNonPoolItemFromStockWO(
            long ldeliveryDate, long routeID,
            long wearerInventoryID,
            long workOrderLineID, long workOrderID, long wearerEmploymentID,
            long processBusinessUnitID, boolean issueUnique, long reasonCodeID,
            long reqQualityGradeID, long qualityGradeID,
            int startRentFrom, long lstartDateFullRent, long lendDateFullRent, long lflagStartDate,
            boolean itemFreeOfCharge, boolean itemWillBeSold,
            boolean customerRelated, boolean outscanDelivery, boolean fromUniqueStock, List typeOfStock,
            String idCode, int quantity,
            List modifications, List emblems, long codeLabelLayoutID,
            long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO,
            boolean issueAsLeaseItem, double replacementPrice,
            boolean putMissingFlag, long lmissingFlagDate,
            String missingFlagRemark,
            SubstituteProduct substProduct, SubstituteSize substSize,
            List reservations,
            boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue,
            int quantDirect,
            long uniqueItemToBeReplacedId,
            List uiFlagMissingModifications,
            int optionSelected,
            long pickListId,
            long pickListLineOriginId,
            DTONumber2 dtoPhaseInQty,
            String secondaryIDCode,
            long stopID,
            boolean isWorkOrderLineLinkedToPickList,
            long purchaseOrderLineID, PickListLine pll,
            int reference,
            String referenceImmediateIssue) throws ServerArchipelException {

        return scanService.issueNonPoolItemFromStockWO(ldeliveryDate, routeID,
                wearerInventoryID, workOrderLineID, workOrderID,
                wearerEmploymentID, processBusinessUnitID, issueUnique,
                reasonCodeID, reqQualityGradeID, qualityGradeID, startRentFrom,
                lstartDateFullRent, lendDateFullRent, lflagStartDate,
                itemFreeOfCharge, itemWillBeSold, customerRelated,
                outscanDelivery, fromUniqueStock, typeOfStock, idCode,
                quantity, modifications, emblems, codeLabelLayoutID,
                nameLabelLayoutID, calledFromReceiveItemsFromPO,
                issueAsLeaseItem, replacementPrice, putMissingFlag,
                lmissingFlagDate, missingFlagRemark, substProduct, substSize,
                reservations, updateUniqueItemsProductSize,
                calledFromDirectIssue, quantDirect, uniqueItemToBeReplacedId,
                uiFlagMissingModifications, optionSelected, pickListId,
                pickListLineOriginId, dtoPhaseInQty, secondaryIDCode, stopID,
                isWorkOrderLineLinkedToPickList, purchaseOrderLineID, pll,
                reference, referenceImmediateIssue);

    }


    @AbsTransactional(doCommit = true)
    public long issueSalesItem(long workOrderLineID, long processBusinessUnitID,
                               String idCode, int quantity,
                               long ragReasonID, List modifications,
                               List reservations, List emblems,
                               boolean putMissingFlag, long missingFlagDate,
                               String missingFlagRemark,
                               List uiFlagMissingModifications,
                               boolean calledFromReceiveItemsFromPO,
                               int quantityDirect,
                               boolean uniquelyCoded,
                               long pickListId,
                               long pickListLineOriginId,
                               boolean isWorkOrderLineLinkedToPickList,
                               long purchaseOrderLineID,
                               String referenceImmediateIssue
    ) throws ServerArchipelException {

        // Only part of the arguments are forwarded: modifications, the missing-flag modifications,
        // uniquelyCoded and isWorkOrderLineLinkedToPickList are not passed on.
        return scanService.issueSalesItem(workOrderLineID,
                processBusinessUnitID, idCode, quantity, ragReasonID,
                reservations, emblems, putMissingFlag, missingFlagDate,
                missingFlagRemark,
                calledFromReceiveItemsFromPO, quantityDirect, pickListId,
                pickListLineOriginId,
                purchaseOrderLineID, referenceImmediateIssue);
    }

    public PersistentObject getUniqueItemForRagFromStock(String idCodeStr) throws ServerArchipelException {

        long itemID = -1;

        try {
            // The ID code is first looked up as a unique item, with -1 meaning not found. A
            // non-pool record decides between the non-pool and the pool kind of item.
            itemID = pdUniqueItem.getUniqueItemIDCheckTemporary(idCodeStr);
            if (itemID != -1) {
                UniqueItem ui = null;
                //
                // It's a unique coded garment.
                //
                if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) {
                    ui = new UniqueItemNonPool(itemID);
                } else {
                    ui = new UniqueItemPool(itemID);
                }
                pdUniqueItem.load(ui);

                //
                // Load some referenced objects.
                //
                if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                    pdStockRoomLocation
                            .loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockRoom.loadInfo(ui.getUniqueItemFixedInfo()
                            .getStockRoomLocation().getStockRoom());
                }
                pdColor.loadInfo(ui.getProduct().getColor());
                pdFabric.loadInfo(ui.getProduct().getFabric());
                pdWashingProcess.loadInfo(ui.getProduct().getWashingProcess());
                if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
                    pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
                }
                return ui;
            } else {
                //
                // Nihil, check in ragged items
                //
                itemID = pdRaggedItem.getUniqueItemID(idCodeStr);
                if (itemID != -1) {
                    return new RaggedItem(itemID);
                } else {
                    throw new ServerArchipelException(
                            getResourceBundle().getString("ID_Code") + " " + idCodeStr + " " +
                                    getResourceBundle().getString("msghas_not_been_found_"), "");
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return null;

    }

    @AbsTransactional(doCommit = true)
    public void ragUniqueItemFromStock(boolean forRagBatch, UniqueItem uniqueitem, RagReason ragReason,
                                       boolean modifiedStock, boolean correction, ReasonCode reason) throws ServerArchipelException {
        // Every emblem is detached with the rag reason before the item itself is ragged.
        if ((uniqueitem.getAllEmblems() != null) && (!uniqueitem.getAllEmblems().isEmpty())) {
            Iterator it = uniqueitem.getAllEmblems().iterator();
            while (it.hasNext()) {
                UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
                scanService.detachUniqueEmblem(uniqueitem, uie, ragReason);
            }
        }
        getScanProcedures().ragUniqueItemFromStock(forRagBatch, uniqueitem, ragReason, modifiedStock, correction, reason);
    }

    @AbsTransactional(doCommit = true)
    public void ragNonUniqueItemFromStock(long stockRoomID, boolean customerOwned, long customerID,
                                          long productID, long supplierID, long sizeID, long gradeID,
                                          long ragReasonID, int quantity, long reasonCodeID, long locationID, long stockResGradeID) throws ServerArchipelException {
        getScanProcedures().ragNonUniqueItemFromStock(stockRoomID, customerOwned, customerID,
                productID, supplierID, sizeID, gradeID, ragReasonID, quantity, reasonCodeID, locationID, stockResGradeID);
    }

    public ArrayList getUniqueItemsInGarmentDispenser(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsInGarmentDispenser(sc);
    }


    @AbsTransactional(doCommit = true)
    public void ragItemsInBatch(CallbackObject progress, SelectionCriteria sc,
                                String dialogCode, ArrayList stays) throws ServerArchipelException {

        long absLogProcessJobID = -1;
        int settingLogDestination = ScheduledProcessLogFile
                .getSettingLogDestination(getSession()
                        .getCurrentBusinessUnit().getPlant());
        // A log process job is created only when the plant's log destination setting is set and is
        // not 1. Otherwise the job ID stays -1 for the batch.
        if ((settingLogDestination > -1)
                && (settingLogDestination != 1)) {
            final LogProcessJob logProcessJob = Main
                    .getBean(LogProcessJob.class);
            final ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
                    dialogCode);
            final AbsLogProcessJob absLogProcessJob = logProcessJob
                    .createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }
        getScanProcedures().ragItemsInBatch(progress, sc, settingLogDestination, absLogProcessJobID,
                stays);
        //--Remove duplicated flags
        final long flagIDForDuplicate = pdAutomaticFlag
                .getFlagIDForEventType(43);
        final List<String> primaryIDList = pdUniqueItemFlag
                .removeFlagDuplicate(null,
                        getSession().getCurrentBusinessUnit().getID(),
                        flagIDForDuplicate);
        //--check the sequence numbers for duplicates
        for (final String primaryId : primaryIDList) {
            pdUniqueItem.recalculateSequenceNbForDuplicateId(
                    primaryId, getSession().getCurrentBusinessUnit().getID());
        }
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public ContainerScanInfo getContainerInfoForScan(String IDCode) throws ServerArchipelException, ScanException {
        return getScanProcedures().getContainerInfoForScan(IDCode);
    }

    @AbsTransactional(doCommit = true)
    public void processContainerInScan(long transactionTypeID, double tareWeight) throws ServerArchipelException {
        getScanProcedures().processContainerInScan(transactionTypeID, tareWeight);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processStorageScan(long uiID, ArrayList scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {
        ScanProcedures sp = getScanProcedures();
        try {
            sp.processStorageScan(uiID, scanFlags, activeStockLocation);
        } finally {
            // The scanned item is always removed from the scan procedures, even when the storage
            // scan throws. A failed scan therefore does not leave the item held there.
            sp.removeUI(uiID);
        }
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public int processTreatmentScan(long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber, long treatmentDateL) throws ServerArchipelException, ScanException {
        int ret = 0;
        ScanProcedures sp = getScanProcedures();
        try {
            UniqueItem ui = uniqueItemLoadService.getUniqueItem(uiID);
            // Any outscan sort batch for the item is undone before the treatment is registered,
            // and its result is what this method returns. The argument 7 is passed only when the
            // module with no-delivery reasons is present, otherwise 0.
            ret = sp.undoOutscanSortBatch(ui.getPrimaryID(), null, false, scanService.hasModuleNoDeliveryReasons() ? 7 : 0, false, 25, null);
            sp.processTreatmentScan(uiID, accept, scanFlags, registeredTreatments, batchNumber);
        } finally {
            // The item is always removed from the scan procedures, even when the undo or the
            // treatment scan fails.
            sp.removeUI(uiID);
        }
        return ret;
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public ActiveStockLocation determineActiveStockLocation(long uiID) throws ServerArchipelException, ScanException {
        return getScanProcedures().determineActiveStockLocation(uiID);
    }

    public ActiveStockLocation getActiveStockLocation(String idCode) throws ServerArchipelException {
        try {
            long id = HelperService.getIDByCode("ACTIVESTOCKLOCATION", "ACTIVESTOCKLOCATION_ID", "UNIQUEID", idCode, "BUSINESSUNIT_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getID()));
            ActiveStockLocation activeStockLocation = new ActiveStockLocation(id);
            pdActiveStockLocation.load(activeStockLocation);
            return activeStockLocation;
        } catch (ExhaustedResultSetException e) {
        }
        return null;
    }

    public ArrayList getUniqueItemsForActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsForActiveStockLocation(activeStockLocationID);
    }


    @AbsTransactional(throwToCaller = ScanException.class)
    public boolean checkActiveStockLocationDeliverySchemeAndDay(long uiID, ActiveStockLocation asl) throws ServerArchipelException, ScanException {
        return getScanProcedures().checkActiveStockLocationDeliverySchemeAndDay(uiID, asl);
    }

    public ArrayList getUniqueItemsSmall(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsSmall(sc);
    }

    @AbsTransactional(doCommit = true)
    public void copyActiveStockLocations(String fromSection, String toSection, boolean copyDays, boolean copyStandardDeliveries) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("section", 1, fromSection, 9);
        sc.addCondition("active", 1, "Y", 9);
        ArrayList fromData = pdActiveStockLocation.getCollection(sc);
        // When the source section has no active locations, nothing is copied.
        if (fromData == null) {
            return;
        }
        Iterator it = fromData.iterator();
        while (it.hasNext()) {
            ActiveStockLocation activeStockLocation = (ActiveStockLocation) it.next();
            pdActiveStockLocation.loadInfo(activeStockLocation);
            // When days or standard deliveries are not copied, they are set to null on the source
            // object so that makeCopy does not carry them into the new location.
            if (copyDays)
                activeStockLocation.setAllDays(pdActiveStockLocationDay.loadAll(activeStockLocation.getID()));
            else
                activeStockLocation.setAllDays(null);
            if (copyStandardDeliveries)
                activeStockLocation.setAllDelSchemes(pdActiveStockLocationDelScheme.loadAll(activeStockLocation.getID()));
            else
                activeStockLocation.setAllDelSchemes(null);
            ActiveStockLocation newActiveStockLocation = (ActiveStockLocation) activeStockLocation.makeCopy();
            newActiveStockLocation.setSection(toSection);
            // The unique ID is cleared on the copy so that it does not clash with the source
            // location's ID.
            newActiveStockLocation.setUniqueID(null);
            try {
                pdActiveStockLocation.create(newActiveStockLocation, false);
            } catch (UniqueConstrainedException e) {
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public void clearUniqueItemActiveLocation(long uniqueItemID) throws ServerArchipelException {
        // The route occupying the location is removed before the item's ACTIVESTOCKLOCATION_ID
        // column is set to null.
        pdActiveStockLocation.removeOccupiyingRoute(uniqueItemID);
        pdUniqueItem.updateColumn("UNIQUEITEM", "ACTIVESTOCKLOCATION_ID", uniqueItemID, null, Types.NUMERIC);
    }


    public long noOfCustomersInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.noOfCustomersInUniqueItems(sc);
    }

    public long noOfProductSizesInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.noOfProductSizesInUniqueItems(sc);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList generateActiveStockDelivery(long routeControlID) throws ServerArchipelException {
        // The true argument is always passed to the scan service by this entry point.
        return scanService.generateActiveStockDelivery(routeControlID, true);
    }

    public ArrayList getExpectedItemsForActiveOutscan(long productID, long sizeID, long customerID) throws ServerArchipelException {
        return pdUniqueItem.getExpectedItemsForActiveOutscan(productID, sizeID, customerID);
    }

    public void setActiveStockOutscanDelivery(long activeStockDeliveryID, long activeStockLocationID, long activeStockDeliveryDetailID) throws ServerArchipelException {
        ActiveStockDelivery asd = new ActiveStockDelivery(activeStockDeliveryID);
        pdActiveStockDelivery.load(asd);
        ActiveStockLocation asl = null;
        // An ID of zero or less means no location or detail is given, and null is passed on. Only
        // the detail is loaded; the location is passed with its ID only.
        if (activeStockLocationID > 0) {
            asl = new ActiveStockLocation(activeStockLocationID);
        }
        ActiveStockDeliveryDetail asdd = null;
        if (activeStockDeliveryDetailID > 0) {
            asdd = new ActiveStockDeliveryDetail(activeStockDeliveryDetailID);
            pdActiveStockDeliveryDetail.load(asdd);
        }
        getScanProcedures().setActiveStockOutscanDelivery(asd, asl, asdd);
    }

    @AbsTransactional(doCommit = true)
    public void expectedItemNotFoundOnActiveStock(long uniqueItemID, String primaryID) throws ServerArchipelException {
        getScanProcedures().expectedItemNotFoundOnActiveStock(uniqueItemID, primaryID);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList generateActiveStockDeliveryPerRoute(long routeControlID) throws ServerArchipelException {
        ArrayList all = new ArrayList();
        // Requested quantities are updated for the route before the packing note lines are added
        // on top of them.
        pdActiveStockDelivery.updateQuantityRequested(routeControlID);
        ArrayList pnLines = pdPackingNoteLine.getLinesForOutscanPerRoute(routeControlID);
        String[] fieldNames = {"ROUTECONTROL_ID",
                "PRODUCT_LINK_ID",
                "SIZEDEFINITION_LINK_ID",
                "FINISHINGMETHOD_ID",
                "DELIVERFROM"};

        if (pnLines != null) {
            Iterator it = pnLines.iterator();
            while (it.hasNext()) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();

                ActiveStockDelivery asd = new ActiveStockDelivery();
                Object[] values = {Long.valueOf(routeControlID), Long.valueOf(pnl.getProduct().getID()), Long.valueOf(pnl.getSizeDefinition().getID()), Long.valueOf(pnl.getFinishingMethod().getID()), Integer.valueOf(2)};
                long id = 0;
                try {
                    // The lookup key is route, product, size, finishing method and DELIVERFROM 2,
                    // matching the five field names above. New rows are created with deliverFrom
                    // 2, so later runs find them again through this lookup.
                    id = HelperService.getIDByCode("ACTIVESTOCKDELIVERY", "ACTIVESTOCKDELIVERY_ID", 5, fieldNames, values);
                } catch (ExhaustedResultSetException ers) {
                    //
                    // Nothing found.
                    //
                }
                if (id > 0) {
                    asd.setID(id);
                    pdActiveStockDelivery.loadInfo(asd);
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    // The packing note line's standard and variation amounts are added to the
                    // quantity already requested rather than replacing it. Several lines for the
                    // same product, size and finishing method therefore sum into one delivery row.
                    // For example, 4 already requested plus a line of 3 standard and 1 variation
                    // gives 8.
                    asd.setQuantityRequested(asd.getQuantityRequested() + pnl.getStandardAmount() + pnl.getVariationAmount());
                    pdActiveStockDelivery.store(asd);
                } else {
                    asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
                    asd.setRouteControl(new RouteControl(routeControlID));
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    asd.setFinishingMethod(pnl.getFinishingMethod());
                    asd.setDeliverFrom(2);
                    asd.setQuantityRequested(pnl.getStandardAmount() + pnl.getVariationAmount());
                    asd.setID(pdActiveStockDelivery.create(asd));
                }

                // Only deliveries with quantity still open (requested minus delivered minus
                // substituted above zero) are returned. indexOf relies on ActiveStockDelivery
                // equality, so a delivery met again through a later packing note line replaces its
                // earlier entry and the list keeps one entry per delivery, holding the newest
                // quantities.
                if (asd.getQuantityRequested() - asd.getQuantityDelivered() - asd.getQuantitySubstituted() > 0) {
                    int i = all.indexOf(asd);
                    if (i >= 0) {
                        all.remove(i);
                    }
                    all.add(asd);
                }
            }
        }
        // Rows whose quantities net out to zero are removed only after every packing note line has
        // been applied. Removing them earlier could delete a row that a later line would still add
        // to.
        pdActiveStockDelivery.removeAllZeroQuantitiesPerRoute(routeControlID);
        return all;
    }

    public void setNormalModeOutscanPerRoute(boolean normalOutscanPerRoute) throws ServerArchipelException {
        getScanProcedures().setNormalModeOutscanPerRoute(normalOutscanPerRoute);
    }

	public long getReportParamsForResValuePerWearerReport(CallbackObject progressBar, String natAccountCode,
			String chainCode, long masterAccountID, long debtorID, long minCustNo, long maxCustNo, long minDepartment,
			long maxDepartment, long minWearer, long maxWearer, int minEmployment, int maxEmployment,
			String minFunction, String maxFunction, String minProduct, String maxProduct, String minFinishing,
			String maxFinishing, String minFlag, String maxFlag, long lresValueDate, double minResidualValue,
			PropertiesChecked prop) throws ServerArchipelException {

		Date resValueDate = ABSDateUtils.fromLongToDate(lresValueDate);
		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

		ArrayList uniqueItems = null;
		ProxyCallbackProgressListener proxyPL = null;
		String TRUE_BOOLEAN = "1", FALSE_BOOLEAN = "0";
		boolean allDepartments = TRUE_BOOLEAN.equals(prop.getProperty("allDepartments", FALSE_BOOLEAN));
		boolean allWearers = TRUE_BOOLEAN.equals(prop.getProperty("allWearers", FALSE_BOOLEAN));
		boolean allEmployments = TRUE_BOOLEAN.equals(prop.getProperty("allEmployments", FALSE_BOOLEAN));
		boolean allFunctions = TRUE_BOOLEAN.equals(prop.getProperty("allFunctions", FALSE_BOOLEAN));
		boolean allProducts = TRUE_BOOLEAN.equals(prop.getProperty("allProducts", FALSE_BOOLEAN));
		boolean allFinishing = TRUE_BOOLEAN.equals(prop.getProperty("allFinishing", FALSE_BOOLEAN));
		boolean allFlags = TRUE_BOOLEAN.equals(prop.getProperty("allFlags", FALSE_BOOLEAN));
		boolean onlyInactiveWearers = TRUE_BOOLEAN.equals(prop.getProperty("onlyInactiveWearers", FALSE_BOOLEAN));
		boolean isCustomerBNL = TRUE_BOOLEAN.equals(prop.getProperty("isCustomerBNLorBDE", FALSE_BOOLEAN));
		boolean useLinearDepreciation = TRUE_BOOLEAN.equals(prop.getProperty("useLinearDepreciation", FALSE_BOOLEAN));
		boolean alwaysRecalculate = TRUE_BOOLEAN.equals(prop.getProperty("alwaysRecalculate", FALSE_BOOLEAN));

		uniqueItems = pdUniqueItem.getAllForResValuePerWearerReport(natAccountCode, chainCode, masterAccountID,
				debtorID, minCustNo, maxCustNo, allDepartments, minDepartment, maxDepartment, allWearers, minWearer,
				maxWearer, allEmployments, minEmployment, maxEmployment, allFunctions, minFunction, maxFunction,
				allProducts, minProduct, maxProduct, allFinishing, minFinishing, maxFinishing, allFlags, minFlag,
				maxFlag, onlyInactiveWearers);

		// -1 means there is nothing to report and no report parameters were created.
		if (uniqueItems == null || uniqueItems.isEmpty())
			return -1;

		double price = 0.0;
		ResidualValueScheme rvs = new ResidualValueScheme();
		ProductListPerCustomer plpc = null;
		ProductListPerCustomer dummyPlpc = new ProductListPerCustomer(-1L);
		proxyPL = new ProxyCallbackProgressListener(progressBar);
		proxyPL.startProcess();
		proxyPL.setNoOfUnitsBar(uniqueItems.size());
		long prevProductID = -1, prevSizeDefID = -1, prevFinMethodID = -1, prevCustomerID = -1;
		List<ReportParam> reportParams = new ArrayList<ReportParam>();

		for (Iterator it = uniqueItems.iterator(); it.hasNext();) {
			UniqueItem ui = (UniqueItem) it.next();
			double percentage = 0.0;
			double amount = 0.0;

			long customerId = ((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getCustomer().getID();

			if (useLinearDepreciation) {
				Date cDate = resValueDate;
				// Items whose full rent period ended before the valuation date have no residual
				// value left.
				if (ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getEndDateFullRent(), cDate) < 0) {
					percentage = 0.0;
				} else {
					// percentage = 100 - (100 * issueWeeks / rentWeeks)
					double d1 = ABSDateUtils.getNoDaysInBetween(cDate, ui.getUniqueItemFixedInfo().getFirstIssueDate());
					// Days are turned into whole weeks rounded up. For example, 365 days issued
					// out of 730 rented gives 53 and 105 weeks, so 100 - 100 * 53 / 105 is about
					// 49.52 percent.
					d1 = d1 / 7;
					final double issueWeeks = ABSNumberUtils.roundUp(d1);
					d1 = ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getEndDateFullRent(),
							ui.getUniqueItemFixedInfo().getFirstIssueDate());
					d1 = d1 / 7;
					final double rentWeeks = ABSNumberUtils.roundUp(d1);
					// A zero rent period would divide by zero, so the percentage is set to zero
					// instead.
					if (rentWeeks != 0) {
						d1 = 100 - (100 * (issueWeeks / rentWeeks));
						percentage = ABSNumberUtils.round(d1, 6);
						// Issue weeks beyond the rent period would give a negative value, which is
						// clamped to zero.
						if (percentage < 0)
							percentage = 0.0;
					} else
						percentage = 0.0;
				}

				// determine the product price
				if (prevProductID != ui.getProduct().getID() || prevSizeDefID != ui.getSizeDefinition().getID()
						|| prevFinMethodID != ui.getFinishingMethod().getID() || prevCustomerID != customerId) {
					// Price is only looked up again when product, size, finishing method or
					// customer differs from the previous item; otherwise the last price is reused,
					// so rows sorted by these keys need fewer lookups.
					price = scanService.determinePriceForResValueWearerReport(customerId, ui.getProduct(),
							ui.getSizeDefinition(), ui.getFinishingMethod(), lresValueDate, true);
				}

				amount = price * percentage / 100;
			} else { // Determine the residual value percentage and amount here ---------------------------------------------
				// Determine the residual value scheme first
				if (prevProductID != ui.getProduct().getID() || prevSizeDefID != ui.getSizeDefinition().getID()
						|| prevFinMethodID != ui.getFinishingMethod().getID() || prevCustomerID != customerId) {
					// The product list and residual value scheme are resolved only when the
					// product, size, finishing or customer key changes; rvs and plpc keep their
					// values for the following items with the same key.
					plpc = returnToStockService.determinePLPCForResidual(ui, customerId);
					rvs = returnToStockService.determineResidualValueScheme(null, plpc);

					// Determine the product price
					if (rvs != null && rvs.getReplacementPriceType() == 1) {
						price = returnToStockService.determineReplacementPrice(ui, plpc, rvs, resValueDate);
					}
				}
				// For schemes whose replacement price type is not 1, the price is recomputed for
				// every item against the dummy product list, because it may depend on the item
				// itself and not only on the key.
				if (rvs != null && rvs.getReplacementPriceType() != 1) {
					price = returnToStockService.determineReplacementPrice(ui, dummyPlpc, rvs, resValueDate);
				}
				// A stored residual value is reused only when recalculation is not forced, the
				// residual value history module is off and the item already has a percentage above
				// zero; otherwise the percentage is derived from the scheme.
				if (!alwaysRecalculate && !hasResidualValueHistory && ui.getResidualValue() > 0) {
					percentage = ui.getResidualValue();
					amount = ui.getResidualValueAmount();
				} else {
					DTOUniqueItemReturnToStock dtoUi = new DTOUniqueItemReturnToStock();
					dtoUi.setUniqueItem(ui);
					// The shared dummy product list is given the current scheme before each
					// calculation, so it always carries the scheme of this item's key.
					dummyPlpc.setResidualValueScheme(rvs);
					dtoUi.setResidualPlpc(dummyPlpc);
					dtoUi.setReplacementPrice(price);
					percentage = returnToStockService.determineResidualValuePercentage(dtoUi, resValueDate);
					amount = price * percentage / 100;
				}
			}

			// Residual val is under Minimum residual value and is made equal to minimum.
			// Now amount has to be recalculated.
			if (isCustomerBNL && percentage < minResidualValue) {
				percentage = minResidualValue;
				amount = price * percentage / 100;
			}

			// These keys must be updated after the price logic above, because that logic compares
			// the current item with the previous one.
			prevProductID = ui.getProduct().getID();
			prevSizeDefID = ui.getSizeDefinition().getID();
			prevFinMethodID = ui.getFinishingMethod().getID();
			prevCustomerID = customerId;

			// flags
			String flagCode = "";
			if (ui.getAllUniqueItemFlags() != null && !ui.getAllUniqueItemFlags().isEmpty()) {
				if (allFlags) {
					flagCode = ((Flag) ui.getAllUniqueItemFlags().get(0)).getCode();
				} else {
					// The loop stops at the first flag whose code lies within the range from
					// minFlag to maxFlag inclusive. If no flag matches, the code stays empty.
					for (Iterator it2 = ui.getAllUniqueItemFlags().iterator(); it2.hasNext() && "".equals(flagCode);) {
						Flag flag = (Flag) it2.next();
						if (flag.getCode().compareTo(minFlag) >= 0 && flag.getCode().compareTo(maxFlag) <= 0)
							flagCode = flag.getCode();
					}
				}
			}

			// Put the values to the output object
			final ReportParam rp = new ReportParam(ui.getID());
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setStringValue(flagCode);
			reportParams.add(rp);

			proxyPL.incrementBar();
		}
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}

	public long getReportParamsForNotScannedProductsReport(CallbackObject progressBar, boolean allRoutes, long minRoute,
			long maxRoute, boolean allCustomers, long minCustNo, long maxCustNo, boolean allDepartments,
			long minDepartment, long maxDepartment, boolean allWearers, long minWearer, long maxWearer,
			boolean allProductGroups, String minProductGroup, String maxProductGroup, boolean allProducts,
			String minProduct, String maxProduct, boolean allSizes, String minSize, String maxSize,
			boolean allFinishing, String minFinishing, String maxFinishing, boolean allFlags, String minFlag,
			String maxFlag, boolean allStays, String minStay, String maxStay, long lresValueDate, boolean allChains,
			String minChainCode, String maxChainCode, long notScannedAfter, long businessUnitID, String statusCode)
			throws ServerArchipelException {

		Date resValueDate = ABSDateUtils.fromLongToDate(lresValueDate);
		Date notScannedAfterDate = ABSDateUtils.fromLongToDate(notScannedAfter);
		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

		List<UniqueItemNonPoolDTO> uniqueItems = null;
		ProxyCallbackProgressListener proxyPL = null;

		uniqueItems = pdUniqueItem.getReportParamsForNotScannedProductsReport(allRoutes, minRoute, maxRoute,
				allCustomers, minCustNo, maxCustNo, allDepartments, minDepartment, maxDepartment, allWearers, minWearer,
				maxWearer, allProductGroups, minProductGroup, maxProductGroup, allProducts, minProduct, maxProduct,
				allSizes, minSize, maxSize, allFinishing, minFinishing, maxFinishing, allFlags, minFlag, maxFlag,
				allStays, minStay, maxStay, allChains, minChainCode, maxChainCode, notScannedAfterDate, businessUnitID,
				statusCode);

		// An empty result still yields one placeholder row with ID -1, so the report receives the
		// route and chain range bounds.
		if (uniqueItems == null || uniqueItems.isEmpty()) {
			// We need reportParams Bean, even though the result is empty
			List<ReportParam> reportParamsForNotScannedProductsRpt = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(-1L);
			rp.setNumber5Value(0.0);
			rp.setNumber3Value(0.0);
			rp.setNumber2Value(maxRoute);
			rp.setNumber1Value(minRoute);
			rp.setStringValue(null);
			rp.setStringValue1(minChainCode);
			rp.setStringValue2(maxChainCode);
			reportParamsForNotScannedProductsRpt.add(rp);
			return Main.getBean(ReportParamCreator.class).createReportParams(reportParamsForNotScannedProductsRpt);
		}

		double price = 0;
		proxyPL = new ProxyCallbackProgressListener(progressBar);
		proxyPL.startProcess();
		proxyPL.setNoOfUnitsBar(uniqueItems.size());

		long prevProductID = -1, prevSizeDefID = -1, prevFinMethodID = -1, prevCustomerID = -1, rvsID = -1;
		double prevPrice = 0;

		List<ReportParam> reportParams = new ArrayList<ReportParam>();
		Iterator<UniqueItemNonPoolDTO> itUniqueItems = uniqueItems.iterator();
		UniqueItem uniqueItem;
		boolean useGeneralPriceList;
		Product product = new Product();
		SizeDefinition sizeDefinition = new SizeDefinition();

		FinishingMethod finishingMethod = new FinishingMethod();
		Wearer wearer = new Wearer();
		WearerEmployment wearerEmployment = new WearerEmployment();
		Customer customer = new Customer();

		while (itUniqueItems.hasNext()) {
			double percentage = 0.0, amount = 0.0;
			UniqueItemNonPoolDTO ui = itUniqueItems.next();
			percentage = 0.0;
			amount = 0.0;
			amount = ui.getResidualValueAmount();

			// build a minimal unique item to look up its residual value scheme
			uniqueItem = new UniqueItemNonPool();
			product.setID(ui.getProductID());
			uniqueItem.setProduct(product);
			sizeDefinition.setID(ui.getSizeDefinitionID());
			uniqueItem.setSizeDefinition(sizeDefinition);
			finishingMethod.setID(ui.getFinishingMethodID());
			uniqueItem.setFinishingMethod(finishingMethod);
			customer.setID(ui.getCustomerID());
			wearer.setCustomer(customer);
			wearerEmployment.setWearer(wearer);
			((UniqueItemNonPool) uniqueItem).setWearerEmployment(wearerEmployment);
			rvsID = pdResidualValueScheme.getResidualValueSchemeID(uniqueItem);

			ResidualValueScheme rvs = null;
			// If no scheme is found, an empty scheme is used. Its calculation basis then leads to
			// the default case, age stays 0 and the item gets 100 percent.
			if (rvsID > 0) {
				rvs = new ResidualValueScheme(rvsID);
				pdResidualValueScheme.load(rvs);
			} else {
				rvs = new ResidualValueScheme();
			}

			int age = 0;
			switch (rvs.getCalculationBasis()) {
			case 1:
				// The age is in weeks, counted as the days in circulation before the last issue
				// plus the days since that issue, rounded up. For example, 10 + 25 days gives 35 /
				// 7 = 5 weeks.
				age = (int) Math
						.ceil((Math.abs(ui.getDaysInCircPrevIssue()) + ABSDateUtils.getDaysBetween(
								ui.getLastIssueDate(), resValueDate)) / 7.0);
				break;

			case 2:
				age = ui.getWashesTotal();
				break;

			case 3:
				age = (int) Math.ceil(ABSDateUtils.getNoDaysInBetween(ui.getLastIssueDate(), resValueDate) / 7.0);
				break;

			default:
				break;
			}

			// An age of 0 gives the full 100 percent. Ages past the scheme's maximum range give 0,
			// and ages without a matching definition give 100.
			if (age != 0) {
				// determine this info from the resValueScheme
				final ResValSchemeDefinition def = rvs.getProperDefinition(age);
				if (def != null) {
					percentage = def.getCalculatedValue(age);
				} else if (rvs.getMaxResidualValueSchemeRange() > 0 && age > rvs.getMaxResidualValueSchemeRange()) {
					percentage = 0.0;
				} else
					// No definition found
					percentage = 100.0;
			} else {
				percentage = 100.00;
			}

			// The price is only reused if the previous item had the same key. prevPrice holds the
			// price from the general price list, or the fallback price, not the contract
			// replacement price.
			if (prevProductID == ui.getProductID() && prevSizeDefID == ui.getSizeDefinitionID()
					&& prevFinMethodID == ui.getFinishingMethodID() && prevCustomerID == ui.getCustomerID()) {
				price = prevPrice;

			} else {

				// Java gives && higher precedence than ||, so this is true when the history module
				// is off, or when it is on and the replacement price type is 1.
				useGeneralPriceList = !hasResidualValueHistory || hasResidualValueHistory
						&& rvs.getReplacementPriceType() == 1;
				price = scanService.determinePriceForResValueWearerReport(ui.getCustomerID(), product, sizeDefinition,
						finishingMethod, lresValueDate, false);

				prevPrice = price;

				if (useGeneralPriceList) {
					// A zero price from the first lookup is retried with the final argument set to
					// true.
					if (price == 0) {
						price = scanService.determinePriceForResValueWearerReport(ui.getCustomerID(), product,
								sizeDefinition, finishingMethod, lresValueDate, true);
						prevPrice = price;
					}
				} else {
					final ProductListPerCustomer plpc = new ProductListPerCustomer();
					plpc.setCustomer(customer);
					plpc.setProduct(product);
					plpc.setSizeDefinition(sizeDefinition);
					plpc.setFinishingMethod(finishingMethod);
					plpc.setResidualValueScheme(rvs);
					price = contractService.calculateActualReplacementPrice(plpc, ui.getHistReplacementPriceFirstUse(),
							ui.getHistReplacementPriceLastUse());
				}
			}
			amount = price * percentage / 100;

			prevProductID = ui.getProductID();
			prevSizeDefID = ui.getSizeDefinitionID();
			prevFinMethodID = ui.getFinishingMethodID();
			prevCustomerID = ui.getCustomerID();

			// flags
			String flagCode = ui.getUniqueItemFlagCode();

			final ReportParam rp = new ReportParam(ui.getID());
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setNumber2Value(maxRoute);
			rp.setNumber1Value(minRoute);
			rp.setStringValue(flagCode);
			rp.setStringValue1(minChainCode);
			rp.setStringValue2(maxChainCode);
			reportParams.add(rp);

			proxyPL.incrementBar();
		}

		// A trailing row with ID -1 is always appended, so it carries the route and chain bounds
		// together with the item rows.
		final ReportParam rp = new ReportParam(-1L);
		rp.setNumber5Value(0.0);
		rp.setNumber3Value(0.0);
		rp.setNumber2Value(maxRoute);
		rp.setNumber1Value(minRoute);
		rp.setStringValue(null);
		rp.setStringValue1(minChainCode);
		rp.setStringValue2(maxChainCode);
		reportParams.add(rp);
		proxyPL.incrementBar();

		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}

	public long getResidualValueWithLinearDepreciation(UniqueItem ui, long resValueDate) {

		return scanService.getResidualValueWithLinearDepreciation(ui, ABSDateUtils.fromLongToDate(resValueDate));
	}

	@AbsTransactional(doCommit = true)
	public void completeRouteControlOutscanPerRoute(RouteControl rc) throws ServerArchipelException {

		SelectionCriteria sc = new SelectionCriteria();
		// Only active stock deliveries of this route control with deliverFrom equal to 2 are
		// matched.
		sc.addCondition("routeControl", 1, rc.getID(), 9);
		sc.addCondition("deliverFrom", 1, 2, 9);
		ArrayList deliveries = pdActiveStockDelivery.getCollection(sc);

		ArrayList pnLines = pdPackingNoteLine.getLinesForOutscanPerRoute(rc.getID());
		long statusID = appServerCache.getStatusID("PN", "20", getSession().getLocale());

		// Packing note lines are only marked as delivered when at least one delivery exists and
		// the route has outscan lines.
		if (deliveries != null && pnLines != null && !pnLines.isEmpty()) {
			for (Iterator it = deliveries.iterator(); it.hasNext();) {
				ActiveStockDelivery asd = (ActiveStockDelivery) it.next();
				// Deliveries with nothing delivered or substituted do not complete any packing
				// note line.
				if (asd.getQuantityDelivered() + asd.getQuantitySubstituted() > 0) {
					for (Iterator it2 = pnLines.iterator(); it2.hasNext();) {
						PackingNoteLine pnl = (PackingNoteLine) it2.next();
						// The match requires the same product, size and finishing method.
						// Deliveries without a finishing method never match.
						if (pnl.getProduct().getID() == asd.getProduct().getID()
								&& pnl.getSizeDefinition().getID() == asd.getSizeDefinition().getID()
								&& (asd.getFinishingMethod() != null && pnl.getFinishingMethod().getID() == asd
										.getFinishingMethod().getID())) {

							// Update the status of the Packing Note
							if (pnl.getPackingNote().getStatus().getCode().equals("10"))
								pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), statusID);

							pdPackingNoteLine.loadInfo(pnl);
							// The line is reloaded before it is stored, so the delivered amount is
							// set on its current data. The delivered amount is the standard amount
							// plus the variation amount.
							pnl.setDeliveredAmount(pnl.getStandardAmount() + pnl.getVariationAmount());
							pdPackingNoteLine.store(pnl);
						}
					}
				}
			}
		}
		// The packing status is raised to 3 but never lowered. The bulk put-up completed flag is
		// set even when no lines were matched.
		if (rc.getPackingstatus() < 3) {
			rc.setPackingstatus(3);
		}
		rc.setBulkPutUpRouteCompleted(true);
		pdRouteControl.store(rc);
	}

    @Override
    public long getReportParamsForLeaseBuyOutReport(long customerID,
            boolean all, long minDepartment, long maxDepartment, boolean all2,
            long minWearer, long maxWearer, boolean all3, int minEmp,
            int maxEmp, boolean bAllFunctions, String minFunction, String maxFunction,
            boolean bAllProducts, String minProductShort, String maxProductShort,
            boolean bAllFinishingMethods, String minFinishingMethod, String maxFinishingMethod,
            boolean allFlags, String minFlag, String maxFlag) throws ServerArchipelException {
        boolean sqFreezeResidualValue = false;
        try {
            // If the setting cannot be read, the error is reported and the default false stays, so
            // residual values are recomputed.
            sqFreezeResidualValue = systemSettingsAndModulesMgr.getBooleanSettingValue("FREEZERESVALUEQUITWEARER");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Error",
                    this.getResourceBundle().getString("msgSQError_getting") + " FREEZERESVALUEQUITWEARER "
                            + this.getResourceBundle().getString("systemsetting_"), false, true);
        }
        ArrayList uniqueItems = this.pdUniqueItem.getAllForLeaseBuyOutReport(customerID,
                all, minDepartment, maxDepartment, all2, minWearer, maxWearer,
                all3, minEmp, maxEmp, bAllFunctions, minFunction, maxFunction,
                bAllProducts, minProductShort, maxProductShort,
                bAllFinishingMethods, minFinishingMethod, maxFinishingMethod,
                allFlags, minFlag, maxFlag);
        // -1 tells the caller that no items matched and no report parameters were created.
        if (uniqueItems == null || uniqueItems.isEmpty()) {
            return -1;
        }
        List<ReportParam> reportParams = new ArrayList<>();
        Iterator it = uniqueItems.iterator();
        while (it.hasNext()) {
            UniqueItem ui = (UniqueItem) it.next();
            double percentage = 0;
            double amount = 0;
            // When the setting is on, the residual value stored on the item is used as is;
            // otherwise it is recomputed as of today. The amount is the replacement price times
            // the percentage. Example: price 80 and 25 percent give 20.
            if (sqFreezeResidualValue) {
                percentage = ui.getResidualValue();
                amount = ui.getResidualValueAmount();
            } else {

                ScanProcedures sp = getScanProcedures();
                ArrayList resValues = sp.determineResidualValue(ui,
                        new java.sql.Date(System.currentTimeMillis()));
                // The percentage is taken from index 1 of the list returned by
                // determineResidualValue.
                percentage = (Double) resValues.get(1);
                double price = sp.getReplacementPriceForUI(ui,
                        new java.sql.Date(System.currentTimeMillis()));
                amount = (price * percentage) / 100;
            }
            String flagCode = "";
            if ((ui.getAllUniqueItemFlags()!=null) && (!ui.getAllUniqueItemFlags().isEmpty())) {
                // With all flags selected, the description of the first flag of the item is shown.
                // Otherwise it is the first flag whose code lies in the inclusive range
                // minFlag..maxFlag. A missing description leaves the text empty.
                if (allFlags) {
                    try{flagCode = ((Flag) ui.getAllUniqueItemFlags().get(0)).getDescription(getSession().getCurrentLanguage()).getDescription();}
                    catch(NullPointerException e){flagCode = "";}
                } else {
                    Iterator flagIt = ui.getAllUniqueItemFlags().iterator();
                    // The loop stops once a description is found. A flag in range whose
                    // description is missing or empty leaves flagCode empty, so later flags are
                    // still tried.
                    while (flagIt.hasNext() && "".equals(flagCode)) {
                        Flag flag = (Flag) flagIt.next();
                        if ((flag.getCode().compareTo(minFlag) >= 0)
                                && (flag.getCode().compareTo(maxFlag) <= 0)) {
                            try{flagCode = flag.getDescription(getSession().getCurrentLanguage()).getDescription();}
                            catch(NullPointerException e){flagCode = "";}
                        }
                    }
               }
            }
            // One report row per item: number5 holds the percentage, number3 the amount and the
            // string holds the flag text, which may be empty.
            ReportParam rp = new ReportParam(ui.getID());
            rp.setNumber5Value(percentage);
            rp.setNumber3Value(amount);
            rp.setStringValue(flagCode);
            reportParams.add(rp);
        }
        return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void buyOut(CallbackObject pl, ProductListPerCustomer plpc, ArrayList wearerinventories) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

            try {
                proxyPL.startProcess();
                // A product list for a customer takes priority; the wearer inventories are used
                // only when plpc is null and must then be non-null. The progress bar counts one
                // unit per inventory.
                if (plpc != null) {
                    proxyPL.setNoOfUnitsBar(1);
                    scanService.buyOut(proxyPL, plpc, null);
                } else {
                    proxyPL.setNoOfUnitsBar(wearerinventories.size());
                    Iterator it = wearerinventories.iterator();
                    while (it.hasNext()) {
                        WearerInventory wi = (WearerInventory) it.next();
                        scanService.buyOut(proxyPL, null, wi);
                        proxyPL.incrementBar();
                    }
                }
            } finally {
                proxyPL.endProcess(getSession());
            }
    }

    @Override
    public CheckUniqueItemValue checkIDCodeForCorrectionUnique(
            String IDCode, long currentProductID, long currentSizeID, long currentQualityGradeID, int displKind, long currentLocationID) throws ServerArchipelException {
        try {
            return getScanProcedures().checkIDCodeForCorrectionUnique(IDCode, currentProductID, currentSizeID, currentQualityGradeID, displKind, currentLocationID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any failure the error is reported and a result with value 1 is returned instead
            // of an exception.
            CheckUniqueItemValue checkUniqueItemValue = new CheckUniqueItemValue();
            checkUniqueItemValue.setValue(1);
            return checkUniqueItemValue;

        }

    }

    @Override
    public StockRoomLocation getCurrentStockRoomLocation() {
        return getScanProcedures().getCurrentStockRoomLocation();
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void processStockCorrectionUnique(long id, boolean stock, ReasonCode reason, StockQuantity sq, int qty) throws ServerArchipelException {

        try {
            getScanProcedures().processStockCorrectionUnique(id, stock, reason);
            // The stock quantity is only adjusted when one is given and the difference is
            // non-zero.
            if (sq != null && qty != 0) {
                pdStockQuantity.updateStockDifference(sq, qty);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    @Override
    @AbsTransactional(doCommit=true)
    public void ragUniqueItemFromStockCorrection(String idCode, RagReason ragReason, ReasonCode reason) throws ServerArchipelException {

        long itemID = pdUniqueItem.getUniqueItemIDCheckTemporary(idCode);
        UniqueItem ui = null;
        // -1 means the code is not found on the current business unit, which is reported as an
        // exception naming the code and unit code.
        if (itemID != -1) {
            // The item is loaded as non-pool when a non-pool record exists for the id, and as pool
            // otherwise.
            if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) {
                ui = new UniqueItemNonPool(itemID);
            } else {
                ui = new UniqueItemPool(itemID);
            }
            pdUniqueItem.load(ui);
            // The location and its stock room are loaded only when the item has a location. Color,
            // fabric, washing process and quality grade are loaded always.
            if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                pdStockRoomLocation.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation());
                pdStockRoom.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            }
            pdColor.loadInfo(ui.getProduct().getColor());
            pdFabric.loadInfo(ui.getProduct().getFabric());
            pdWashingProcess.loadInfo(ui.getProduct().getWashingProcess());
            pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
            boolean isStockWithStandardSize = true;
            if (ui.getAllUniqueItemModifications() != null) {
                Iterator it = ui.getAllUniqueItemModifications().iterator();
                while (it.hasNext()) {
                    UniqueItemModification uim = (UniqueItemModification) it.next();
                    // One modification that is not stock with standard size is enough to pass true
                    // as the non-standard-size argument.
                    if (!uim.isStockWithStandardSize()) {
                        isStockWithStandardSize = false;
                    }
                }
            }
            getScanProcedures().ragUniqueItemFromStockCorrection(ui, ragReason, !isStockWithStandardSize, reason);
        } else {
            String msg = (this.getResourceBundle().getString("ID_Code") + " " + idCode + " " + this.getResourceBundle().getString("msgNotFoundOnBU")
                    + " " + this.getSession().getCurrentBusinessUnit().getCode());
            throw new ServerArchipelException(msg, msg);
        }

    }

    @Override
    @AbsTransactional(doCommit=true)
    public void processUniqueBundle(long uniqueItemID, ArrayList scanFlagIDs, boolean setout, int amountUniqueBundleItemLinks, long customerID) throws ServerArchipelException {
        try {
            getScanProcedures().processUniqueBundle(uniqueItemID, scanFlagIDs, setout, amountUniqueBundleItemLinks, customerID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    @Override
    @AbsTransactional(doCommit=true)
    public String createBundle(String bundleCode, boolean generateBundleCode, int bundleLenght) throws ServerArchipelException {
        // When a code is generated, the passed bundleCode is ignored and the generated code is
        // returned.
        if (generateBundleCode) {
            bundleCode = this.scanService.generateIdCode(4);
        }
        getScanProcedures().createBundle(bundleCode, bundleLenght);
        return bundleCode;
    }

    @Override
    public PersistentObject getUnfinishedBundle() throws ServerArchipelException {
        try {
            // The unfinished bundle is looked up by the primary id "Dummy" plus the workstation
            // code within the current business unit. A lookup failure yields null, not an
            // exception.
            long id = HelperService.getIDByCode("UNIQUEBUNDLE", "UNIQUEBUNDLE_ID",
                    "PRIMARYID", ("Dummy" + this.getSession().getWorkstationCode()),
                    "BUSINESSUNIT_ID", this.getSession().getCurrentBusinessUnit().getID());
            UniqueBundle ub = new UniqueBundle(id);
            this.pdUniqueBundle.load(ub);
            return ub;
        } catch (ServerArchipelException e) {
            return null;
        }
    }

    @Override
    public void setCurrentUniqueBundle(UniqueBundle ub) throws ServerArchipelException {
        getScanProcedures().setCurrentUniqueBundle(ub);
    }

    @Override
    public ArrayList<BundleProduct> getAllBundleProducts(long customerID, long prodSizeID, boolean onlyAvailableForScan, String description)
            throws ServerArchipelException {
        try {
             return this.pdProduct.getAllBundleProducts(customerID, prodSizeID, description, onlyAvailableForScan);
        } catch (Exception e) {
            // On failure the error is only logged and an empty list is returned.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return new ArrayList<>();
        }

    }

    @Override
    @AbsTransactional(doCommit=true)
    public ArrayList createBundles(String bundleCode, boolean generateBundleCode, int numberOfBundles
            , long customerID, long productShortID, long sizeID, long finishingMethodID, int barcodesPerPage, int docNoPerPage, ArrayList<BundleSortBoxContents> bsbcList)
            throws ServerArchipelException {
        return getScanProcedures().createBundles(bundleCode, generateBundleCode, numberOfBundles, customerID, productShortID
                , sizeID, finishingMethodID, barcodesPerPage, docNoPerPage, bsbcList);
    }

    @Override
    public ArrayList getAllUniqueBundleItemLinks(SelectionCriteria sc) throws ServerArchipelException {
        // Object caching is started on the transaction before the collection is read.
        Transaction.startCaching(CacheManager.OBJECTS);
        return this.pdUniqueBundleItemLink.getCollection(sc);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void deleteUniqueBundleItemLink(long ID) throws ServerArchipelException {
        this.pdUniqueBundleItemLink.remove(ID);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void deleteUniqueBundles(ArrayList uniqueBundles) throws ServerArchipelException {
        // The bundles are removed one by one by id; the list must not be null.
        Iterator it = uniqueBundles.iterator();
        while (it.hasNext()) {
            UniqueBundle ub = (UniqueBundle) it.next();
            this.pdUniqueBundle.remove(ub.getID());
        }
    }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
    public boolean attachMaxXXWashesFlag(long uniqueItemID, int scanType) throws ServerArchipelException, ScanException {
        return getScanProcedures().attachMaxXXWashesFlag(uniqueItemID, scanType);
    }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
     public List<UniqueItemFlag> getAndRefreshUniqueItemFlagsPerDialog(long uniqueItemID, int scanType) throws ServerArchipelException, ScanException {
        return getScanProcedures().getAndRefreshUniqueItemFlagsPerDialogWithinTrans(uniqueItemID, scanType);
     }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
    public void updateUniqueItemDepositStockLocation(long uiID, String depositStickerCode) throws ServerArchipelException, ScanException {
        getScanProcedures().updateUniqueItemDepositStockLocation(uiID, depositStickerCode);
    }

    @Override
    @AbsTransactional(throwToCaller=ScanException.class)
    public UniqueBundle getUniqueBundleForPoolOutScan(String IDCode, long customerID) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueBundleForPoolOutScan(getSession().getCurrentBusinessUnit().getID(), IDCode, customerID);
    }

    @Override
    @AbsTransactional(throwToCaller=ScanException.class)
    public UniqueBundle getUniqueBundleForPoolOutScanCheckingBufferZone(String idCode, long customerID) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueBundleForPoolOutScanCheckingBufferZone(getSession().getCurrentBusinessUnit().getID(), idCode, customerID);
    }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
    public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean waitForCommit) throws ServerArchipelException, ScanException {
        return getScanProcedures().processOutScanBundleOnDeliveryNote(customerID, pnl, waitForCommit);
    }

    @Override
    @AbsTransactional(doCommit=true, throwToCaller=ScanException.class)
    public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean waitForCommit, long uniqueBundleID) throws ServerArchipelException, ScanException {
        return getScanProcedures().processOutScanBundleOnDeliveryNote(customerID, pnl, waitForCommit, uniqueBundleID);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void updateMaxQuantityUniqueBundle(int quantity) throws ServerArchipelException {
        getScanProcedures().updateMaxQuantityUniqueBundle(quantity);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void createUniqueItemFromRag() throws ServerArchipelException {
        getScanProcedures().createUniqueItemFromRag();
    }

    @Override
    public ArrayList getUniqueItemEmblems(SelectionCriteria sc)throws ServerArchipelException {
        return this.pdUniqueItemEmblem.getCollectionForUI(sc);
    }

    @Override
    public ArrayList getAllUniqueItemEmblems(SelectionCriteria sc)throws ServerArchipelException {
        return this.pdUniqueItemEmblem.getCollection(sc);
    }


    @Override
    public ArrayList getUniqueIemEmblemsToAttachET(long ETID, long uItemID
            , boolean onlyNotAttached) throws ServerArchipelException {
        List etLines = this.pdEmblemTemplateLine.loadAllActive(ETID);
        ArrayList result;

        // No active lines on the template means nothing to attach; an empty list is returned
        // instead of null.
        if (etLines == null || etLines.isEmpty()) {
            return new ArrayList();
        }


        SelectionCriteria sc = new SelectionCriteria();
        // Both the template line and its emblem lines are loaded by active lines for the template
        // and by the item id.
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uItemID, 9);
        //always get all UiEmblemLines
        ArrayList uieLines = this.pdUniqueItemEmblem.getCollection(sc);
        // A null collection is treated as no emblems attached yet, so every template line counts 0
        // attached.
        if (uieLines == null) {
            uieLines = new ArrayList();
        }
        result = new ArrayList(etLines.size());
        Iterator it = etLines.iterator();
        while (it.hasNext()) {
            EmblemTemplateLine etl = (EmblemTemplateLine) it.next();
            Iterator itUIELines = uieLines.iterator();
            long attachedBeforeQty = 0;
            long uieID = -1L;

            while (itUIELines.hasNext()) {
                UniqueItemEmblem uie = (UniqueItemEmblem) itUIELines.next();
                if (uie.belongsTo(etl.getProduct(), etl.getSizeDefinition()
                        , etl.getDescription(), etl.getEmblemType())) {
                   // Of the matched lines, the id kept is that of the last one without a product;
                   // -1 if none had one, so the returned emblem is then a new record.
                   if (uie.getProduct() == null) {
                       uieID = uie.getID();
                   }
                   // Quantities of all matching lines add up. Example: two lines of 1 and 2 give 3
                   // already attached against the template line's per-garment quantity.
                   attachedBeforeQty += uie.getQuantity();
                   itUIELines.remove();
                }
            }
            // With onlyNotAttached, a template line that already has its requested quantity or
            // more is left out of the result entirely; without it, every active template line
            // yields one entry.
            if (onlyNotAttached && (attachedBeforeQty >= etl.getQtyPerGarment())){
                continue;
            }
            UniqueItemEmblem uie = new UniqueItemEmblem(uieID);
            uie.setEmblemTemplateLineID(etl.getID());
            uie.setWOEmblemLineID(-999);
            uie.setRequestedQty(etl.getQtyPerGarment());
            uie.setAttachedBeforeQty(attachedBeforeQty);
            // Quantity starts at 0 so nothing counts as attached until the caller fills in what is
            // actually attached now; the earlier total travels separately in attachedBeforeQty.
            uie.setQuantity(0);
            // Without a product there is no stock flag to read, so fromStock is false.
            uie.setFromStock(etl.getProduct() != null ? etl.getProduct().isRecordPassiveStock() : false);
            uie.setEmblemType(etl.getEmblemType());
            uie.setProduct(etl.getProduct());
            uie.setSizeDefinition(etl.getSizeDefinition());
            uie.setDescription(etl.getDescription());
            uie.setAttachDate( new java.sql.Date(System.currentTimeMillis()));
            uie.setEmblemTemplateLine(etl);
            result.add(uie);
        }
        return result;


    }

    @Override
    public ArrayList getUniqueIemEmblemsToAttachWOL(long woLineID, long uItemID) throws ServerArchipelException {
        return this.scanService.getUniqueIemEmblemsToAttachWOL(woLineID, uItemID);
    }

    /**
     * Attaches the list of UniqueItemEmblem objects to the UniqueItem having UIID uiID.
     * @param uiID UniqueItem ID.
     * @param reason ReasonCode.
     * @param uniqueItemEmblems List of UniqueItemEmblems whose quantities must be attached to the UniqueItem.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void processUniqueItemEmblems(long uiID, ReasonCode reason, ArrayList uniqueItemEmblems) throws ServerArchipelException {
        UniqueItem uniqueItem = this.uniqueItemLoadService.getUniqueItem(uiID);
        DistributionPoint dip = null;
        WearerEmployment wEmp = null;
        int status = 0;
        // For a non-pool item, the distribution point comes from the wearer employment, which is
        // loaded first. For a pool item it comes from the item itself with no employment. Status 1
        // is set for a free extra garment.
        if (uniqueItem instanceof UniqueItemNonPool) {
            wEmp = ((UniqueItemNonPool) uniqueItem).getWearerEmployment();
            this.pdWearerEmployment.loadRelatedInfo(wEmp);
            dip = wEmp.getDistributionPoint();
            if (((UniqueItemNonPool) uniqueItem).isFreeExtraGarment()) {
                status = 1;
            }
        } else if (uniqueItem instanceof UniqueItemPool) {
            dip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
        }
        if (reason != null) {
            this.pdReasonCode.loadInfo(reason);
            // A reason whose inventory trigger is 5 also sets status 1, whatever the item type.
            if (reason.getInventoryTrigger() == 5) {
                status = 1;
            }
        }
        getScanProcedures().updateUIEmblems(uniqueItemEmblems, uniqueItem,
                uniqueItem.getProduct(), null, uniqueItem.getCustomer(), dip,
                wEmp, reason, status, 1, 0L);
    }

    @Override
    public boolean hasAutoFlagDefined(long uItemID, int autoFlag) throws ServerArchipelException {
        List<UniqueItemFlag> flags = getAllUniqueItemFlags(uItemID, false);
        // No flags on the item, or no flag configured for this auto flag, means false.
        if (flags == null || flags.isEmpty()) {
            return false;
        }
        Flag f = appServerCache.getAutoFlag(autoFlag);
        if (f == null) {
            return false;
        }
        Iterator it = flags.iterator();
        while (it.hasNext()) {
            UniqueItemFlag uif = (UniqueItemFlag) it.next();
            // The item's flags are matched to the configured auto flag by id.
            if (uif.getID() == f.getID()) {
                return true;
            }
        }
        return false;
    }

	public boolean checkExistsUIDepositStock(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		// True whenever at least one unique item matches in deposit stock.
		return pdUniqueItem.countUniqueItemsInDepositStock(customerID, productID, sizeID, finMethID) != 0;
	}

	@AbsTransactional(doCommit = true)
	public void detachUniqueItemEmblems(UniqueItem ui, ArrayList uniqueItemEmblems, Boolean[] putOnStock, ReasonCode[] rc) throws ServerArchipelException {
		Iterator it = uniqueItemEmblems.iterator();
		int i = 0;
		while (it.hasNext()) {
			UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
			// return to stock when requested and the emblem has a product, otherwise just remove it
			if (putOnStock != null && putOnStock[i] && uie.getProduct() != null) {
				uie.setDetach(true);
				uie.setReturnToStock(true);
				uie.setReturnReason(rc[i]);
				// Marks the emblem as detached and returned to stock with its reason, then hands
				// it to the detach call. Emblems without a product or not flagged for stock are
				// deleted outright.
				scanService.detachUniqueEmblem(ui, uie, null);
			} else {
				pdUniqueItemEmblem.remove(uie.getID());
			}
			// The index moves forward for every emblem, including removed ones, so positions stay
			// aligned with putOnStock and rc.
			i++;
		}
	}

	@AbsTransactional(doCommit = true)
	public void detachUniqueItemEmblems(UniqueItem ui, ArrayList uiEmblemLines) throws ServerArchipelException {
		// A null or empty list leaves the item unchanged.
		if (uiEmblemLines == null || uiEmblemLines.isEmpty()) {
			return;
		}
		Iterator it = uiEmblemLines.iterator();
		while (it.hasNext()) {
			UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
			scanService.detachUniqueEmblem(ui, uie, null);
		}
	}

	public boolean shouldDetachEmblems(long uniqueItemID, long emblemTemplateID, long workOrderLineID) throws ServerArchipelException {
		ArrayList listToCompare = null;
		// The emblem template takes precedence over the work order line. If both are -1, there is
		// nothing to compare against.
		if (emblemTemplateID != -1) {
			listToCompare = getUniqueIemEmblemsToAttachET(emblemTemplateID, -1, false);
		} else if (workOrderLineID != -1) {
			listToCompare = getUniqueIemEmblemsToAttachWOL(workOrderLineID, -1);
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, uniqueItemID, 9);
		ArrayList uiEmblemLines = pdUniqueItemEmblem.getCollection(sc);
		// An item with no emblems never needs a detach.
		if (uiEmblemLines == null || uiEmblemLines.isEmpty()) {
			return false;
		}
		// Emblems are present but none are expected (no source, or an empty expected list), so all
		// of them must go.
		if (listToCompare == null || listToCompare.isEmpty()) {
			return true;
		}
		Iterator it = uiEmblemLines.iterator();
		while (it.hasNext()) {
			UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
			Iterator it1 = listToCompare.iterator();
			boolean found = false;
			while (it1.hasNext() && found == false) {
				UniqueItemEmblem uie1 = (UniqueItemEmblem) it1.next();
				// When the expected emblem has no template line, the item's own description and
				// type are used, so only product and size have to match.
				if (uie.belongsTo(uie1.getProduct(), uie1.getSizeDefinition(), uie1.getEmblemTemplateLine() == null ? uie.getDescription() : uie1.getDescription(),
						uie1.getEmblemTemplateLine() == null ? uie.getEmblemType() : uie1.getEmblemType())) {
					found = true;
				}
			}
			// A single emblem that matches nothing expected is enough to require a detach;
			// otherwise every emblem matched and the result is false.
			if (found == false) {
				return true;
			}
		}
		return false;
	}

	public long getNoOfAvailableEmblemsOnStock(long productID, long sizeDefinitionID, long requestedQuantity) throws ServerArchipelException {
		ArrayList stockRooms = pdStockRoomServicingBU.loadAllForEmblems(getSession().getCurrentBusinessUnit().getID());

		SelectionCriteria sc = new SelectionCriteria();

		// The stock lookup is limited to the first grade with priority 1. Having no such grade is
		// an error even if no stock rooms exist.
		sc.addCondition("priority", 1, 1L, 9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(sc);
		long qualityGradeID = -1;
		if (qualityGrades != null && !qualityGrades.isEmpty()) {
			qualityGradeID = ((QualityGrade) qualityGrades.get(0)).getID();
		} else {
			throw new ServerArchipelException("No quality grade with priority 1 !!!");
		}

		if (stockRooms == null || stockRooms.isEmpty()) {
			return 0;
		}
		// An empty room list returns 0 above; a request of 0 or less skips the loop and is
		// returned unchanged.
		long rest = requestedQuantity;
		Iterator itSR = stockRooms.iterator();
		// Walks the stock rooms until the requested quantity is covered; once the rooms run out,
		// it returns only what was found. Example: 10 requested with rooms holding 4 and 3 returns
		// 7.
		while (rest > 0) {
			if (itSR.hasNext()) {
				StockRoom stockRoom = (StockRoom) itSR.next();
				StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(stockRoom.getID(), productID, sizeDefinitionID, false,
						-1, qualityGradeID);
				if (srg != null) {
					srg = (StockReservationPerGrade) pdStockQuantity.getAvailableStockQuantity(srg.getID(), true);
				}
				// Only rooms with a positive non-unique ordered quantity at the priority 1 grade
				// reduce the remainder; any other room is passed over.
				if (srg != null && srg.getQtyNonUniqueOrdered() > 0L) {
					long qty = srg.getQtyNonUniqueOrdered();
					// The amount is capped at what is still needed, so the result never exceeds
					// the request.
					if (rest > qty) {
						rest -= qty;
					} else {
						rest = 0;
					}
				}
			} else {
				if (rest > 0) {
					return requestedQuantity - rest;
				}
			}
		}
		return requestedQuantity;
	}

	public ArrayList getUniqueGarmentsPerPLPC(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueGarmentsPerPLPC(customerID, productID, sizeID, finMethID);
	}

	public ArrayList getUniqueGarmentsPerWePLPC(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueGarmentsPerWePLPC(customerID, productID, sizeID, finMethID);
	}

	public boolean existPLPCWearerGarments(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdUniqueItem.existPLPCWearerGarments(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	public long countUniqueItemFlagForQuitMat(long customerID, long ldate, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdUniqueItem.countUniqueItemFlagForQuitMat(customerID, date, productID, sizeID, finishingMethodID);
	}

	@AbsTransactional(doCommit = true)
	public void outscanActiveStockAlternativeProcedure(CallbackObject pl, long routeControlID) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		FileWriter logProcessing = null;
		String NEWLINE = "\r\n";
		String message = "";
		try {
			proxyPL.startProcess();

			// The timestamp is only precise to the minute, so two runs in the same minute use the
			// same log file name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
			logProcessing = new FileEncodingWriter(new File(ABSFolders.getInstance().getLogFolder(), "ActiveStock_AlternativeProcedure_"
					+ sdf.format(ABSCalendar.getInstance().getTime()) + ".log"));

			message = getResourceBundle().getString("titleActiveStockAlternativeProcedure");
			proxyPL.setMessage(message);
			logProcessing.write(message + NEWLINE);

			RouteControl routeControl = new RouteControl(routeControlID);
			pdRouteControl.load(routeControl);

			message = getResourceBundle().getString("msgRoute") + " : " + routeControl.getRoute().getRouteNumber() + " " + getResourceBundle().getString("msgDrivingDate") + " : "
					+ String.valueOf(routeControl.getDrivingDate());
			proxyPL.setMessage(message);
			logProcessing.write(message + NEWLINE);

			// A put-up report setting of 2 reverses the stop order; every other value sorts
			// ascending.
			boolean ascendingOrder = routeControl.getRoute().getPutUpReportPerRouteStop() != 2;
			ArrayList allActiveStockDeliveries = scanService.generateActiveStockDelivery(routeControlID, false);
			if (allActiveStockDeliveries == null || allActiveStockDeliveries.isEmpty()) {
				message = getResourceBundle().getString("NoActiveStockDeliveriesFound");
				proxyPL.setMessage(message);
				logProcessing.write(message + NEWLINE);
				return;
			}
			AlternativeComparator comparator = new AlternativeComparator(ascendingOrder);
			Collections.sort(allActiveStockDeliveries, comparator);
			Iterator it = allActiveStockDeliveries.iterator();

			while (it.hasNext()) {
				message = "  ";
				proxyPL.setMessage(message);
				logProcessing.write(message + NEWLINE);

				ActiveStockDelivery asd = (ActiveStockDelivery) it.next();
				// Only deliveries with deliver-from value 1 and a related customer are processed.
				// Each of these gets a header line, then its matching items are reserved.
				if (asd.getDeliverFrom() == 1 && asd.getRelatedCustomer() != null) {
					message = getResourceBundle().getString("msgStopNumber") + " : " + asd.getStopNumber() + " " + getResourceBundle().getString("Customer") + " : "
							+ asd.getRelatedCustomer().getNumber() + " " + getResourceBundle().getString("msgPackingNote") + " : " + asd.getPackingNoteLine().getPackingNote().getNoteNumber();
					proxyPL.setMessage(message);
					logProcessing.write(message + NEWLINE);

					message = getResourceBundle().getString("Product") + " : " + asd.getProduct().getCode() + " " + getResourceBundle().getString("Size1") + " : "
							+ asd.getSizeDefinition().getCode() + " " + getResourceBundle().getString("msgRequested") + " : " + asd.getQuantityRequested() + " "
							+ getResourceBundle().getString("msgDelivered") + " : " + asd.getQuantityDelivered();
					proxyPL.setMessage(message);
					logProcessing.write(message + NEWLINE);

					// search for matching unique items of the customer
					ArrayList foundUniques = pdUniqueItem.getUniqueItemsForActiveOutscanAlternativeProcedure(asd.getProduct().getID(), asd.getSizeDefinition().getID(), asd.getRelatedCustomer()
							.getID());
					if (foundUniques != null && !foundUniques.isEmpty()) {
						Iterator it2 = foundUniques.iterator();
						// Emergency details already stored for this delivery count toward the open
						// quantity, so a rerun does not reserve the same amount again. Example: 5
						// requested, 2 delivered, 1 existing detail leaves 2 items to reserve.
						int noAsdd = pdActiveStockDeliveryDetail.getNoOfEmergencyDetails(asd.getID());
						while (it2.hasNext() && asd.getQuantityRequested() - asd.getQuantityDelivered() - noAsdd > 0) {
							UniqueItem ui = (UniqueItem) it2.next();
							ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
							asdd.setActiveStockDelivery(asd);
							asdd.setUniqueID(ui.getPrimaryID());
							asdd.setActiveStockLocation(ui.getActiveStockLocation());
							// Detail info 4 marks the reservation as made by this alternative
							// procedure.
							asdd.setDetailInfo(4);
							pdActiveStockDeliveryDetail.create(asdd);

							message = getResourceBundle().getString("msgReserved") + " : " + ABSStringUtils.LeftPad(ui.getPrimaryID(), 24, ' ') + " "
									+ getResourceBundle().getString("msgSection") + " : " + ABSStringUtils.LeftPad(ui.getActiveStockLocation().getSection(), 10, ' ') + " "
									+ getResourceBundle().getString("msgLocation") + " : " + ABSStringUtils.LeftPad(ui.getActiveStockLocation().getLocation(), 10, ' ') + " ";

							proxyPL.setMessage(message);
							logProcessing.write(message + NEWLINE);
							// Counting the new detail here is what stops the loop once the open
							// quantity reaches 0.
							noAsdd++;
						}
					} else {
						message = getResourceBundle().getString("msgNoMatsFound");
						proxyPL.setMessage(message);
						logProcessing.write(message + NEWLINE);
					}
				}
			}
			// The progress bar is advanced once after all deliveries, not once per delivery.
			proxyPL.incrementBar();
		} catch (ProcessCancelledException e) {
			return;
		} catch (Exception ex) {
			// Errors are reported to the listener and written to the log before normal handling. A
			// failure to write the log is only logged, so the original error is not hidden.
			proxyPL.setErrorMessage("Error" + ex.getMessage());
			try {
				if (logProcessing != null) {
					logProcessing.write("Error" + ex.getMessage() + NEWLINE);
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (logProcessing != null) {
					logProcessing.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			}
			proxyPL.endProcess(getSession());
		}

	}

	@AbsTransactional(doCommit = true)
	public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException {
		getScanProcedures().clearActiveStockLocationsAlternativeProcedure(routeControlID);
	}

	public void setScanMode(int scanMode, String batchnumber) throws ServerArchipelException {
		setScanMode(scanMode, batchnumber, null);
	}

	public void setScanMode(int scanMode, String batchnumber, PersistentObject po) throws ServerArchipelException {
		getScanProcedures().setScanMode(scanMode, batchnumber, po);
	}

	public void printBundleLabels(CallbackObject pl, ArrayList idList, long buID) throws ServerArchipelException {
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		// Bundle labels are printed only when the company short name matches the LAV code,
		// ignoring case; in all other cases nothing happens.
		if (CustomerCode.LAV.getCode().equalsIgnoreCase(companyShortName)) {
			Main.getBean(PrintBundleStickersLavantex.class).printStickers(pl, idList, buID);
		}
	}

	public boolean existsItemsLinkedToFlag(long flagID) throws ServerArchipelException {
		return pdAutomaticFlag.existsItemsLinkedToFlag(flagID);
	}

	@AbsTransactional(throwToCaller = { ScanException.class })
	public PersistentObject getUniqueItemForReturnCreditItems(String IDCode, long productID, long sizeID, long workorderID) throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemForReturnCreditItems(IDCode, productID, sizeID, workorderID);
	}

	@AbsTransactional(doCommit = true)
	public void returnCreditItems(UniqueItem uniqueItem, long workorderID, boolean updateStatusToInProgress, boolean updateStatusToCompleted, long workorderLineID, int qtyReturned,
			boolean unique, StockRoomLocation srl, boolean customerRelated, long sizeID, QualityGrade grade, boolean rag, RagReason ragReason) throws ServerArchipelException {
		// Every emblem is detached before the return is booked.
		if (uniqueItem != null && uniqueItem.getAllEmblems() != null && !uniqueItem.getAllEmblems().isEmpty()) {
			// detach all emblems before the item is returned
			Iterator it = uniqueItem.getAllEmblems().iterator();
			while (it.hasNext()) {
				UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
				scanService.detachUniqueEmblem(uniqueItem, uie, null);
			}
		}
		getScanProcedures().returnCreditItems(uniqueItem, workorderID, updateStatusToInProgress, updateStatusToCompleted, workorderLineID, qtyReturned, unique, srl, customerRelated, sizeID, grade, rag,
				ragReason);
	}

	@AbsTransactional(doCommit = true)
	public void importInOutScans(CallbackObject pl, boolean importInscans, boolean importOutscans) throws ServerArchipelException {
		Main.getBean(ImportInOutScans.class).importInOutScans(pl, importInscans, importOutscans);
	}

	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException {
		return pdInternalValueHistory.getLastInternalValueHistory(sc);
	}

	// Batch Jobs Business Logic

	@AbsTransactional(doCommit = true)
	public BatchJob createNewBatchJob(PlantDepartment pd) throws ServerArchipelException {
		BatchJob bj = new BatchJob();
		bj.setPlant(getSession().getCurrentBusinessUnit().getPlant());
		bj.setPlantDepartment(pd);
		bj.setCreationDate(new Date(System.currentTimeMillis()));
		bj.setYear(ABSDateUtils.getYearNumber(bj.getCreationDate()));
		// A new batch job always starts with status 1.
		bj.setStatus(1);
		// The prefix is the week number times 100 plus the department code. Example: week 12 and
		// code 7 give 1207. The code has to be numeric, or parseInt throws.
		int prefix = ABSDateUtils.getWeekNumber(bj.getCreationDate()) * 100 + Integer.parseInt(pd.getCode());
		bj.setBatchNumber(pdBatchJob.getNextFreeBatchNumber(prefix, getSession().getCurrentBusinessUnit().getPlant().getID()));
		bj.setWorkstation(getSession().getWorkstation());
		pdBatchJob.create(bj);
		// The new batch job also becomes the session's current batch job.
		getSession().setCurrentBatchJob(bj);
		return bj;
	}

	// Cleanroom Batches Business Logic

	@AbsTransactional(doCommit = true)
	public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment pd, Workstation creationWorkstation, String remark, TreatmentType treatmentType, long cleanroomBatchNumber)
			throws ServerArchipelException {
		CleanroomBatch cleanroomBatch = null;
		cleanroomBatch = scanService.createNewCleanroomBatchForTreatmentScan(pd, creationWorkstation, remark, treatmentType, cleanroomBatchNumber);
		return cleanroomBatch;
	}

	public long getNextCleanroomBatchNumber() throws ServerArchipelException {
		long batchNumber = -1;
		// If the first call fails, the business unit sequence is created and the number is asked
		// for once more.
		try {
			return scanService.getNextCleanroomBatchNumber();
		} catch (Exception e1) {
			try {
				// The call goes through the proxy so that REQUIRES_NEW applies and the sequence is
				// created in its own transaction.
				runThroughProxy(this).createSequenceBusinessUnit();
				batchNumber = scanService.getNextCleanroomBatchNumber();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// If the retry fails, the error is handled and -1 is returned.
		return batchNumber;
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createSequenceBusinessUnit() throws ServerArchipelException {
		// The sequence runs from 1 to 99999999999999 and is named for the current business unit
		// code.
		pdBusinessUnit.createSequence("SEQ_CLEANROOMBATCHNR", getSession().getCurrentBusinessUnit().getCode(), 1L, 99999999999999L);
	}

	public ArrayList getAllBatchJobContentsForDepartment(long departmentID) throws ServerArchipelException {
		return pdBatchJobContent.getAllBatchJobContentsForDepartment(departmentID);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList getAllBatchJobs(SelectionCriteria sc) throws ServerArchipelException {
		// Batch jobs that are unused and not closed are deleted before every listing, which is why
		// this read commits.
		pdBatchJob.cleanUpNotUsedAndNotClosedBatchJobs();
		return pdBatchJob.getCollection(sc);
	}

	public ArrayList getAllBatchJobsForInscan(SelectionCriteria sc) throws ServerArchipelException {
		return pdBatchJob.loadAllBatchJobs(sc);
	}

	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException {
		return scanService.getAllCleanroomBatches(sc);
	}

	@SuppressWarnings("rawtypes")
	public List getAllBatchJobContents(long parentID) throws ServerArchipelException {
		return pdBatchJobContent.loadAll(parentID);
	}
    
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
                        pdBatchJob.updateColumn("BATCHJOB","STATUS",bjc.getBatchJob().getID(), Integer.valueOf(3), Types.NUMERIC);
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
                pdBatchJob.updateColumn("BATCHJOB","STATUS",bjc.getBatchJob().getID(), Integer.valueOf(3), Types.NUMERIC);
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

    @Override
    public PersistentObject getRouteItemInformation(long uniqueID) throws ServerArchipelException {
        UniqueItemRoute uir = new UniqueItemRoute(uniqueID);

        Route r = null;
        try {
            pdUniqueItemRoute.loadInfo(uir, false);

            // The route object is kept aside and set back after loading, so the item keeps the
            // same Route instance with its route and driving day filled in.
            if (uir.getLastOutRoute() != null) {
                r = uir.getLastOutRoute();
                pdRoute.loadInfo(uir.getLastOutRoute());
                pdDay.loadInfo(uir.getLastOutRoute().getDrivingDay());
                uir.setLastOutRoute(r);
            }

            if (uir.getPlannedOutRoute() != null) {
                r = uir.getPlannedOutRoute();
                pdRoute.loadInfo(uir.getPlannedOutRoute());
                pdDay.loadInfo(uir.getPlannedOutRoute().getDrivingDay());
                uir.setPlannedOutRoute(r);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }


        return uir;
    }

    @AbsTransactional(doCommit = true)
    public void putRagItemBackOnStock(RaggedItem raggedItem, QualityGrade qd, ReasonCode rc,
                                      StockRoomLocation srl) throws ServerArchipelException {

        // Statuses and the stay are looked up from the cache for the session locale. The new pool
        // item is built from the ragged item with these values and the current business unit.
        Status status = new Status(appServerCache.getStatusID("UI", "10", getSession().getLocale()));
        Status prevStatus = new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale()));
        Stay stayInStock = new Stay(appServerCache.getStayID(1, 10, getSession().getLocale()));
        UniqueItemPool uniqueItem = raggedItem.makeUniqueItem(status, prevStatus, stayInStock, getSession().getCurrentBusinessUnit());
        scanService.makeResidualValueForUniqueItem(uniqueItem, raggedItem);

        // The related customer is cleared on the unique item whenever the ragged item has none.
        if (raggedItem.getRelatedCustomer() == null) {
            uniqueItem.setRelatedCustomer(null);
        }


        // When the stock room location belongs to a business unit (ID > 0), that unit replaces the
        // session business unit on the new item. With no location, or a result of 0 or less, the
        // session unit is kept.
        if (srl != null) {
            long buSRL = pdStockRoomLocation.getBUFromStockRoomLocation(srl.getID());
            if (buSRL > 0) {
                uniqueItem.setBusinessUnit(new BusinessUnit(buSRL));
            }
        }

        UniqueItemFixedInfo uniqueItemFixedInfo = raggedItem.makeFixedInfo();
        // A new QualityGrade is built from the ID only, rather than storing the passed object.
        uniqueItemFixedInfo.setQualityGrade(new QualityGrade(qd.getID()));
        uniqueItemFixedInfo.setReasonCode(rc);
        uniqueItemFixedInfo.setStockRoomLocation(srl);

        /*
         *  this is a ui so we must set fixed info
         */
        uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

        // The unique item must be created first, because every step below needs its new id.
        long id = pdUniqueItem.create(uniqueItem);
        scanService.updateCleanroomBatchContentForRaggedItem(id, raggedItem);

        try {
            // The secondary ID is first added under the ragged item's business unit and then moved
            // to the unique item's unit. That unit may differ when the stock room location changed
            // it.
            if (raggedItem.getSecondaryID() != null) {
                pdUniqueItem.addSecondaryID(id, raggedItem.getSecondaryID(), raggedItem.getPrimaryID(), raggedItem.getBusinessUnit().getID());
                pdUniqueItem.updateSecondaryIDBU(id, uniqueItem.getBusinessUnit().getID());
            }

            // The link, the content transfer and the scan all happen before or after the ragged
            // item is removed, in this order. The content is moved to the new id and only then is
            // the rag row deleted.
            pdUniqueItem.updateUniqueItemLinkOnRag(id);
            scanService.transferUniqueORPackRagContentToUniqueContent(raggedItem.getID(), id);
            pdRaggedItem.remove(raggedItem.getID());

            long transactionTypeID = 13;
            Scan scan = uniqueItem.makeScan(getSession().toUserSession(),
                    transactionTypeID);
            scan.setReasonCode(rc);
            scan.setQualityGrade(qd);
            pdScan.create(scan);

            // Passive stock quantities are only updated with the MAG module and for products that
            // record passive stock. The product is loaded first so that this flag can be read.
            boolean hasModuleMag = systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
            if (hasModuleMag) {
                pdProduct.loadInfo(uniqueItem.getProduct());
                if (uniqueItem.getProduct().isRecordPassiveStock()) {
                    pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
                    getScanProcedures().updateStockQuantityForReturnToStock(uniqueItem, transactionTypeID);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        /*
         *  from here on to keep track of the residual value history
         */
        ProductListPerCustomer plpc = null;
        // A product list entry is only looked up when the item has a customer. Otherwise plpc
        // stays null. A missing finishing method is passed as -1.
        if (uniqueItem.getCustomer() != null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new java.sql.Date(System.currentTimeMillis()),
                    uniqueItem.getCustomer().getID(),
                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());
        }

        // The unique item's id is overwritten with the ragged item's id here, so the residual
        // value history is undone against the rag record, not the newly created item.
        uniqueItem.setID(raggedItem.getID());
        scanService.undoRagResidualValueHistory(uniqueItem, plpc, null, 7,
                new ResidualValueAmtPerc(), 0d, raggedItem.getResValueCharged());
    }

    @AbsTransactional(doCommit = true)
    public int outLineFromOutscanSortBatch(String idCode) throws ServerArchipelException {
        int ret = 0;
        try {
            // The undo result is what is returned. The out-line scan that follows does not change
            // it.
            ScanProcedures scanProcedures = getScanProcedures();
            ret = scanProcedures.undoOutscanSortBatch(idCode, scanService.hasModuleNoDeliveryReasons() ? 4 :  0);
            UniqueItem ui = scanProcedures.getUniqueItemForOutLineScan(getSession().getCurrentBusinessUnit().getID(), idCode);
            // The item is added to the procedures before processScan and removed right after it.
            scanProcedures.addUI(ui);
            scanProcedures.processScan(ui.getID(), null, 5, true, null, new Date(System.currentTimeMillis()), -1, -1, -1, -1, null, -1, null, -1, null, null, 0d, -1, -1, -1);
            scanProcedures.removeUI(ui.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

    @Override
    public long getNoOfScansPerCleanroomBatch(long businessUnitID,
                                              String workstationCode, String cleanroomBatchNumber) throws ServerArchipelException {
        return pdScan.getNoOfScansPerCleanroomBatch(businessUnitID, workstationCode, cleanroomBatchNumber);
    }

    @Override
    public long getNoOfItemsForReplacementFlag(long wiID)
            throws ServerArchipelException {
        // The total is non-pool unique items plus non-unique items for the wearer inventory.
        return pdScan.getNoOfUniqueItemNonPoolForReplacementFlag(wiID, true, null, true)
                + pdScan.getNoOfNonUniqueItemForReplacementFlag(wiID);
    }


    @Override
    public long getNoOfUniqueItemNonPool_ChargedForLoss(long wiID)
            throws ServerArchipelException {
        return pdScan.getNoOfUniqueItemNonPool_ChargedForLoss(wiID);
    }

    @Override
    public PersistentObject getUniqueItemForLossCharge(long wiID)
            throws ServerArchipelException {
        return pdUniqueItemFixedInfo.getUniqueItemForLossCharge(wiID);
    }

    @Override
    public String existsCustomerOwnedOrLeaseItemsInCirculation(long wearerInventoryID) throws ServerArchipelException {
        return pdUniqueItem.existsCustomerOwnedOrLeaseItemsInCirculation(wearerInventoryID);
    }

    @Override
    public boolean checkRelatedCustomerForMoveUniqueItems(
            ArrayList uniqueItemsIDs, long destinationCustomerID)
            throws ServerArchipelException {
        return pdUniqueItem.checkRelatedCustomerForMoveUniqueItems(uniqueItemsIDs, destinationCustomerID);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList getAllWorkOrdersForMoveUniqueItems(
            long sourceWearerInventoryID, long destEmploymentID, long destFinMethodID)
            throws ServerArchipelException {

        WearerInventory sourceWearerInventory = new WearerInventory(sourceWearerInventoryID);
        // The source inventory is loaded to obtain its product and size definition for the work
        // order query.
        pdWearerInventory.loadInfo(sourceWearerInventory);

        return pdWorkOrder.getAllWorkOrdersForMoveUniqueItems(destEmploymentID, sourceWearerInventory.getProduct().getID(), sourceWearerInventory.getSizeDefinition().getID(), destFinMethodID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public boolean moveUniqueItems(CallbackObject pl, ArrayList uniqueItems, long sourceWearerInventoryID, long destCustomerID, long destEmploymentID, long destFinMethodID, long destWearerInventoryID, boolean increaseDestMaxInventory,
                                   boolean decreaseSourceMaxInventory, boolean makeSourceInventoryInactive, boolean makeCustomerOwned, long reasonCodeID, long flagID, ArrayList pendingWorkorders) throws ServerArchipelException {
        return scanService.moveUniqueItems(pl, uniqueItems, sourceWearerInventoryID, destCustomerID,
                destEmploymentID, destFinMethodID, destWearerInventoryID, increaseDestMaxInventory,
                decreaseSourceMaxInventory, makeSourceInventoryInactive, makeCustomerOwned, reasonCodeID, flagID, pendingWorkorders);
    }

    @Override
    public ArrayList getAllTreatmentScansForMaintainTreatmentScan(SelectionCriteria sc, int maxNoOfRecords) throws ServerArchipelException {
        return pdTreatmentScan.getCollectionForMaintainTreatmentScan(sc, maxNoOfRecords);
    }

    @Override
    public PersistentObject getTreatmentScanDeatils(long id) throws ServerArchipelException {
        TreatmentScan ts = new TreatmentScan(id);
        pdTreatmentScan.load(ts);
        pdScan.loadInfoForTreatmentScan(ts.getScan());
        return ts;
    }

    @Override
    public List getAllRepairTypesPerBU(long businessUnitID) throws ServerArchipelException {
        return pdRepairTypesPerBU.loadAll(businessUnitID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateRepairTypesPerBU(long businessUnitID, List allRepairTypesPerBU) throws ServerArchipelException {
        pdRepairTypesPerBU.storeAll(businessUnitID, allRepairTypesPerBU);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteRepairTypesPerBU(long businessUnitID, long repairTypeID) throws ServerArchipelException {
        pdRepairTypesPerBU.removeRepairTypesPerBU(businessUnitID, repairTypeID);
    }

    @Override
    public boolean hasUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
        boolean b = false;
        long id = pdUniqueItemNonPool.getOneUniqueItemNonPoolForReplacementWorkOrderLine(workOrderLineID);
        // Any id above 0 means a matching non-pool item exists.
        b = id > 0;
        return b;
    }

    @Override
    @AbsTransactional(doCommit=true)
    public UniqueItemScanInfo validateDeliveryNote_UniqueItem(String IDCode,
                                                              Customer cust, PackingNote pn, int type) throws ServerArchipelException {
        // With no customer, all IDs are sent as -1 and the relation as 0. pn must not be null.
        long customerID = cust != null? cust.getID() : -1;
        long debtorID = cust != null? cust.getDebtor().getID() : -1;
        long masterAccountID = cust !=null ? cust.getMasterAccount().getID() : -1;
        int customerRelatedTo = cust != null ? cust.getCustomerRelated() : 0;
        UniqueItemScanInfo uisi = scanService.validateDeliveryNote_UniqueItemWithinTrans(IDCode, customerID, debtorID, masterAccountID, customerRelatedTo, pn.getID(), type);
        int settingUseTreatmentCheck = 0;
        // If the setting cannot be read, the error is only logged and the value stays 0, which
        // turns the treatment check and flag loading off.
        try {
            settingUseTreatmentCheck = systemSettingsAndModulesMgr.getIntSettingValue("USETREATMENTCHECK");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        // The treatment check and flags are only filled when the setting is exactly 1 and an item
        // was found.
        if(settingUseTreatmentCheck == 1 && uisi!=null){
            uisi.setTreatmentCheckNeeded( treatmentCheckNeeded(type, uisi) );
            uisi.setFlags(getAllUniqueItemFlags(uisi.getId(), false));
        }
        return uisi;
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public int registerScannedTagsForMultiRead(int screenType, int operationOnIDCodes, MultiReadDTO params) throws ServerArchipelException {
        // The id codes from the DTO are copied into a new list before use.
        List<String> idCodes = (List<String>) params.getIdcodes().stream().collect(Collectors.toList());
        long multiReadScanBatchID = params.getBatch().getID();
        int subatch = params.getBatch().getSubatch();
        boolean isContainer = params.isContainer();
        boolean useVirtualBundles = params.isVirtualBundles();
        long uhfConfigurationID = params.getUhfReaderConfigurationID();
        return registerScannedTagsForMultiRead(screenType, idCodes, multiReadScanBatchID, subatch, operationOnIDCodes, params.getParams(), isContainer, useVirtualBundles, uhfConfigurationID);
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public int registerScannedTagsForMultiRead(int screenType, List<String> IDCodes,
                                               long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params, boolean isContainer, long uhfReaderConfigurationId) throws ServerArchipelException {
        // This overload never uses virtual bundles.
        return registerScannedTagsForMultiRead(screenType, IDCodes, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params, isContainer, false, uhfReaderConfigurationId);
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public int registerScannedTagsForMultiRead(int screenType, List<String> IDCodes,
                                               long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params,
                                               boolean isContainer, boolean useVirtualBundles, long uhfReaderConfigurationId) throws ServerArchipelException {
        try {
            serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - screenType: " + screenType
                    + " IDCodes: " + (IDCodes == null || IDCodes.isEmpty() ? "0" : IDCodes.size()) + " multiReadScanBatchID: " + multiReadScanBatchID + " subBatchNumber: " + subBatchNumber +
                    " operationOnIDCodes: " + operationOnIDCodes + " isContainer: " + isContainer + " useVirtualBundles: " + useVirtualBundles + " uhfReaderConfigurationId: " + uhfReaderConfigurationId);

            /**
             * create contents
             */
            boolean batchHasContent = runThroughProxy(this).createMultiReadScanBatchBundles(IDCodes, multiReadScanBatchID, subBatchNumber, isContainer, useVirtualBundles, params);

            serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - batchHasContent: " + batchHasContent);

            /**
             * if no records are found, the stored procedure is not called
             */
            int result = 0;
            // When no idCode produced content, the status update and the procedure are both
            // skipped and the method returns 0.
            if (batchHasContent) {
                // Update the attended UhfReaderConfiguration status
                try {
                    runThroughProxy(this).updateStatusForAttendedUhfReaderConfiguration(uhfReaderConfigurationId, 1);
                } catch (Exception ex) {
                    ExceptionHandlerServer.addToLog("Updating status for attended reader configuration failed on ID: " +
                            uhfReaderConfigurationId + " with exception " + ex.getMessage());
                }

                serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - before doMultiReadProcedure");
                result = runThroughProxy(this).doMultiReadProcedure(screenType,
                        multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
                serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - after doMultiReadProcedure, result: " + result);
            }

            return result;
        } catch (Exception thr) {
            serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - an exception has occurred: " + thr);
            if (thr instanceof SQLException) {
                int sqlErrorCode = ((SQLException) thr).getErrorCode();
                // Oracle error 2291 (parent key not found) gets an extra log line with the batch
                // keys before the general handling.
                if (sqlErrorCode == 2291) {// ORA-02291 parent key not found
                    ExceptionHandlerServer.addToLog("INTEGRITY_CONSTRAINT_PARENT - SCREEN TYPE: " + screenType + " MULTIREADSCANBATCH_ID: " + multiReadScanBatchID +
                            " SUBBATCHNUMBER: " + subBatchNumber + " OPERATION_ON_ID_CODES: " + operationOnIDCodes);
                }
            }
            // Any failure ends with -1, unless the handler itself throws.
            ExceptionHandlerServer.handle(thr);
            return -1;
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber,
                                    int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
        return pdMultiReadScanBatch.doMultiReadProcedure(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean createMultiReadScanBatchBundles(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber,
                                                   boolean isContainer, boolean useVirtualBundles, Map<String, String> params) throws ServerArchipelException {
        boolean batchHasContent = false;
        if (!isContainer) {
            String containerPrimaryId = null;
            if (params != null) {
                // The container primary ID comes from the "PRIMARYID" key. It stays null when
                // params is null or has no such key.
                containerPrimaryId = params.get("PRIMARYID");
            }

            // The service call comes before "|| batchHasContent" on purpose. Once one code yields
            // content, every later code is still processed; swapping the operands would
            // short-circuit and skip them.
            for (String idCode : idCodes) {
                if (useVirtualBundles) {
                    batchHasContent = scanService.createMultiReadScanBatchContentsForVirtualBundles(multiReadScanBatchID, subBatchNumber,
                            idCode) || batchHasContent;
                } else {
                    batchHasContent = scanService.createMultiReadScanBatchContentsForNonVirtualBundles(multiReadScanBatchID, subBatchNumber,
                            idCode, containerPrimaryId) || batchHasContent;
                }
            }
        } else {
            for (String idCode : idCodes) {
                batchHasContent = scanService.createMultiReadScanBatchContentKnt(multiReadScanBatchID, subBatchNumber,
                        idCode) || batchHasContent;
            }
        }

        return batchHasContent;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long doStackCheckProcessing(long multiReadScanBatchID, int stackSize, int result) throws ServerArchipelException{
        return multiReadScanBatchProcessing.doStackCheckProcessing(multiReadScanBatchID, stackSize, result);
    }

    @Override
    public int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException{
        return multiReadScanBatchProcessing.doCompleteBundleOutscan(multiReadScanBatchID);
    }

    @Override
    public int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
        return multiReadScanBatchProcessing.doCompleteBundleReceiveScan(multiReadScanBatchID);
    }

	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException
	{
		return multiReadScanBatchProcessing.doUpPhaseProcessing(multiReadScanBatchID);
	}

	@AbsTransactional(doCommit=true)
	public int doMultiReadProcedure(int screenType,long multiReadScanBatchID,int operationOnIDCodes, Map<String,String> params) throws ServerArchipelException
	{
		serverSessionMgr.logMessage(loggerScanMgr, "doMultiReadProcedure - screenType: " + screenType + " multiReadScanBatchID: " + multiReadScanBatchID + " operationOnIDCodes: " + operationOnIDCodes);
		return pdMultiReadScanBatch.doMultiReadProcedure(screenType,multiReadScanBatchID,0,operationOnIDCodes, params);
	}

	public void clearUniqueItemScanInfoMultiReadCache()
	{
		// Fetches the per-session cache under the key "uismrCache", creating an empty one on first
		// use, so clearing affects only the current session's entries.
		UniqueItemScanInfoMultiReadCache uismrCache = SessionCache.getSessionVariable(ScanMgr.class,"uismrCache",new UniqueItemScanInfoMultiReadCache());
		uismrCache.clear();
	}

	public ArrayList<Boolean> validateDeliveryNote(UniqueItemScanInfo uisi, Customer cust, PackingNote pn, boolean useFM) throws ServerArchipelException
	{
		return scanService.validateDeliveryNote(uisi,cust,pn, useFM);
	}

	public long getFlagID_LinkedToAutomaticFlag(long automatFlagID) throws ServerArchipelException
	{
		return pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(automatFlagID);
	}

	@AbsTransactional(doCommit=true)
	public void unlinkFlag_idFromAutomaticFlags(long flagID) throws ServerArchipelException
	{
		scanService.unlinkFlagIDFromAutomaticFlags(flagID);
	}

	/**
	 * The start date travels as a long and is converted to a Date before it reaches the flag data
	 * layer.
	 */
	public void createOrUpdateUniqueItemFlag(long customerID, long flagStartDate) throws ServerArchipelException
	{
		pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customerID, ABSDateUtils.fromLongToDate(flagStartDate));
	}

	/**
	 * Removes the customer's unique-item flag and then sets the non-unique item flag to null for
	 * the same customer, both in one committed transaction, so the two stay consistent.
	 */
	@AbsTransactional(doCommit=true)
	public void removeUniqueItemFlag(long customerID) throws ServerArchipelException
	{
		pdUniqueItemFlag.removeUniqueItemFlag(customerID);
		pdNonUniqueItem.updateNonUniqueItemFlagForCustomerID(customerID,null);
	}

	/**
	 * Thin committing pass-through for stock issue; every argument is forwarded unchanged in the
	 * same order.
	 */
	@AbsTransactional(doCommit=true)
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue) throws ServerArchipelException
	{
		return scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll,reference,referenceImmediateIssue);
	}

	/**
	 * This overload accepts issueFromBackOrders and issueFromReservations, but only
	 * issueFromBackOrders is forwarded; issueFromReservations has no effect on the call made here.
	 */
	@AbsTransactional(doCommit=true)
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue, boolean issueFromBackOrders, boolean issueFromReservations) throws ServerArchipelException
	{
		return scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll,reference,referenceImmediateIssue,issueFromBackOrders);
	}

	/**
	 * ScanException is passed through to the caller rather than being wrapped, so scan screens can
	 * react to it; the transaction still commits on success.
	 */
	@AbsTransactional(doCommit=true, throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForPickingScan(long businessUnitID,String idCode,long pickListID) throws ServerArchipelException,ScanException
	{
		return getScanProcedures().getUniqueItemForPickingScan(businessUnitID,idCode,pickListID);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderId, String IDCode, boolean accepted) throws ServerArchipelException,ScanException
	{
		return scanService.isCreatedStockTransferUniqueItem(stockTransferHeaderId,IDCode,accepted);
	}

	@AbsTransactional(doCommit=true)
	public String getWOFromStockTransferUniqueItem(String IDCode) throws ServerArchipelException
	{
		return pdStockTransferUniqueItem.getWOFromStockTransferUniqueItem(IDCode);
	}

	@AbsTransactional(doCommit=true)
	public PersistentObject getCustomerForDistributionPoint(long id) throws ServerArchipelException
	{
		return pdCustomer.getCustomerForDistributionPoint(id);
	}

	@AbsTransactional(doCommit=true)
	public ImportShuttleDataDTO parseAndProcessShuttleImportLine(long businessUnitID, String importLine) throws ServerArchipelException
	{
		return Main.getBean(ImportShuttleProcessServer.class).parseAndProcessShuttleImportLine(businessUnitID,importLine);
	}

	/**
	 * A test run calls the non-committing variant directly on this instance. A real run goes
	 * through the proxy so that the REQUIRES_NEW committing transaction of
	 * recalculateEndDateWithCommit takes effect; a plain self-call would bypass the proxy and its
	 * annotation.
	 */
	public void recalculateEndDateForRent(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, long minDate, long maxDate, boolean isTestRun) throws ServerArchipelException
	{
		try
		{
			if( isTestRun )
				this.recalculateEndDateWithoutCommit(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, isTestRun, minDate, maxDate);
			else
				runThroughProxy(this).recalculateEndDateWithCommit(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, isTestRun, minDate, maxDate);
		}
		catch(ProcessCancelledException pce)
		{
			ExceptionHandlerServer.addToLog("Process RecalculateEndDateForRent cancelled by user!");
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Runs in its own new transaction that commits independently of the caller. The date bounds
	 * are boxed Longs converted to Dates, and -1L is always passed as the last argument.
	 */
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void recalculateEndDateWithCommit(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, boolean isTestRun, Long minimumDate, Long maximumDate) throws ServerArchipelException
	{
		RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
		r.doRecalculate(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, ABSDateUtils.fromLongToDate(minimumDate), ABSDateUtils.fromLongToDate(maximumDate), isTestRun, -1L);
	}

	/**
	 * Same recalculation as the committing variant but with no transaction annotation, so a test
	 * run stays inside whatever transaction the caller has.
	 */
	public void recalculateEndDateWithoutCommit(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, boolean isTestRun, Long minimumDate, Long maximumDate) throws ServerArchipelException
	{
		RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
		r.doRecalculate(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, ABSDateUtils.fromLongToDate(minimumDate), ABSDateUtils.fromLongToDate(maximumDate), isTestRun, -1L);
	}

	/**
	 * Uses SUPPORTS so this method does not open a transaction of its own. Each step below goes
	 * through the proxy so that each one commits separately: the workstation flag is set to false,
	 * then the items are received, and the flag is reset to true in the finally block even if
	 * receiving failed.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void receiveItemsFromDismountingOrderUnique(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException
	{
        try
        {
        	runThroughProxy(this).updateIssueAtWorkstation(workOrder);
        	runThroughProxy(this).receiveItemsFromDismountingOrderUniqueInner(uniqueitem,normLifeTime,workOrder,wolID,qualityGradeID,isCustomerRelated);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
        	// Reset step; it runs after either success or failure so the work order is not left
        	// flagged as being at the workstation.
        	runThroughProxy(this).updateIssueAtWkst(workOrder);
        }
	}

	@AbsTransactional(doCommit=true)
	public void updateIssueAtWkst(WorkOrder workOrder) throws ServerArchipelException
	{
		// Passes true, the counterpart of updateIssueAtWorkstation, which passes false.
		pdWorkOrder.updateIssueAtWorkstation(workOrder,true);
	}

	@AbsTransactional(doCommit=true)
	public void receiveItemsFromDismountingOrderUniqueInner(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException
	{
		getScanProcedures().receiveItemsFromDismountingOrderUnique(uniqueitem,normLifeTime,workOrder,wolID,qualityGradeID,isCustomerRelated);
	}

	@AbsTransactional(doCommit=true)
	public void updateIssueAtWorkstation(WorkOrder workOrder) throws ServerArchipelException
	{
		pdWorkOrder.updateIssueAtWorkstation(workOrder,false);
	}

	/**
	 * Unlike the unique variant, this method is itself committing, and its finally block calls the
	 * data layer directly instead of going through the proxy, so the reset joins this method's
	 * transaction rather than committing separately.
	 */
	@AbsTransactional(doCommit=true)
	public void receiveItemsFromDismountingOrderNonUnique(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, ArrayList stockRoomLocations, int quantity) throws ServerArchipelException
	{
        try
        {
        	runThroughProxy(this).updateIssueAtWorkstation(workOrder);
        	runThroughProxy(this).receiveItemsFromDismpountingOrderNonUniqueInner(workOrder,workOrderLine,normLifeTime,customerRelated,reasonCode,qualityGradeID,stockRoomLocations,quantity);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
        	pdWorkOrder.updateIssueAtWorkstation(workOrder,true);
        }
	}

	@AbsTransactional(doCommit=true)
	public void receiveItemsFromDismpountingOrderNonUniqueInner(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, ArrayList stockRoomLocations, int quantity) throws ServerArchipelException
	{
		getScanProcedures().receiveItemsFromDismountingOrderNonUnique(workOrder,workOrderLine,normLifeTime,customerRelated,reasonCode,qualityGradeID,stockRoomLocations,quantity);
	}

	public long getNumberOfChipsToBeAssignedForWorkOrder(long workOrderID) throws ServerArchipelException
	{
		return pdUniqueItem.getNumberOfChipsToBeAssignedForWorkOrder(workOrderID);
	}

	/**
	 * Failures are handled and swallowed here, so the caller sees a normal return even when the
	 * assignment failed.
	 */
	@AbsTransactional(doCommit=true)
	public void assignChipCodeToUniqueItem(long uniqueItemID, String newChipCode, int mode) throws ServerArchipelException
	{
		try
		{
			getScanProcedures().assignChipCodeToUniqueItem(uniqueItemID,newChipCode,mode);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}

	public boolean validateChipCodeForAssignChipCodeScan(String IDCode) throws ServerArchipelException
	{
		// Validation is scoped to the session's current business unit.
		return pdUniqueItem.validateChipCodeForAssignChipCodeScan(getSession().getCurrentBusinessUnit().getID(),IDCode);
	}

	public String getSortAdressForUniqueItem(long uniqueItemId) throws ServerArchipelException
	{
		return pdUniqueItem.getSortAdressForUniqueItem(uniqueItemId);
	}

	public ArrayList getAllDrivenDaysForRouteNoAndPlant(int routeNumber,long plantID) throws ServerArchipelException
	{
		return pdRoute.getAllDrivenDaysForRouteNoAndPlant(routeNumber,plantID);
	}

	public ArrayList getWorkOrderlineReservationsGrade(long workOrderLineID) throws ServerArchipelException
	{
		return pdWorkOrderLineReservation.getWorkOrderlineReservationsGrade(workOrderLineID);
	}

	public ArrayList getUniqueGarmentsFlagsPerWearer(long wearer_id,short emplSeqNr,WearerInventory wi,long id) throws ServerArchipelException
	{
		return pdUniqueItem.getUniqueGarmentsFlagsPerWearer(wearer_id,emplSeqNr,wi,id);
	}

	public PersistentObject getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException
	{
		return pdAutomaticFlag.getAutomaticFlagForFlagID(flagID);
	}

	@AbsTransactional(doCommit=true)
	public void deleteUniqueItemFlag(long parentId,long flagID) throws ServerArchipelException
	{
		pdUniqueItemFlag.removeUniqueItemFlagForFlag(parentId,flagID);
	}

	@AbsTransactional(doCommit=true)
	public int treatmentCheckNeeded(int dialogType,UniqueItemScanInfo uisi) throws ServerArchipelException
	{
		return getScanProcedures().treatmentCheckNeeded(dialogType,uisi);
	}

	public TreatmentScan getTreatmentScanInfo(long scanID) throws ServerArchipelException
	{
		return pdScan.getTreatmentScanInfo(scanID);
	}

	public ArrayList getTreatmentScanCharacteristics(long treatmentScanID) throws ServerArchipelException
	{
		return pdScan.getTreatmentScanCharacteristics(treatmentScanID);
	}

	public Flag getAutoFlag(int type) throws ServerArchipelException
	{
		// ret is never read; the result comes from the application server cache.
		@SuppressWarnings("unused")
		int ret = -1;
		return appServerCache.getAutoFlag(type);
	}

	public ArrayList getScanHistory(long uniqueItemID, int rowCount) throws ServerArchipelException
	{
		return pdScan.getScanHistory(uniqueItemID,rowCount);
	}

	public ArrayList getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException
	{
		return pdUniqueItemFlag.getAllTreatmentTypesForUniqueItem(uniqueItemID);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScanQuickAssembleORS(String IDCode,UniqueItemScanInfo uniqueItemScanInfoFirst,int scanType,boolean sameIDCode) throws ServerArchipelException,ScanException
	{
		return getScanProcedures().getUniqueItemInfoForScanQuickAssembleORS(IDCode,uniqueItemScanInfoFirst,scanType,sameIDCode);
	}

	public ArrayList getRepairTypesForCombo(int categ) throws ServerArchipelException
	{
		return pdRepairType.getCollectionForCombo(categ);
	}

	public ArrayList getModChargesForCombo(int selection) throws ServerArchipelException
	{
		// Always queries repair types for category 3, using the selection as the extra filter.
		return pdRepairType.getCollectionForCombo(3,Integer.valueOf(selection));
	}

	public ArrayList getAllVarServHistoryForUniqueItem(long uID) throws ServerArchipelException
	{
		return pdRepairHistory.getAllVarServHistoryForUniqueItem(uID);
	}

	/**
	 * Looks up the unique item by ID code and eagerly loads its stock-room location (filtered by
	 * location and, when present, product), its currency and its bundle before returning it. Each
	 * of these is loaded only when it is non-null.
	 */
	public PersistentObject getUniqueItemORPackContents(String idCodeStr) throws ServerArchipelException
	{
		long itemID = -1;

		// -1 means no item matched the code; that case ends in the exception below.
		itemID = pdUniqueItem.getUniqueItemID(idCodeStr,false,false,true,true,-1,true);

		if(itemID != -1)
		{
			UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(itemID);
			if(uniqueItem.getUniqueItemFixedInfo() != null)
			{
				if(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
				{
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("stockRoomLocation", 1,Long.valueOf(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID()), 9);
					if(uniqueItem.getProduct() != null)
					{
						sc.addCondition("product", 1,Long.valueOf(uniqueItem.getProduct().getID()), 9);
					}
					pdStockRoomLocation.loadStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation(),sc);
				}
				if(uniqueItem.getUniqueItemFixedInfo().getCurrency() != null)
				{
					pdCurrency.loadInfo(uniqueItem.getUniqueItemFixedInfo().getCurrency());
				}
			}
			if(uniqueItem.getUniqueBundle() != null)
			{
				pdUniqueBundle.loadInfo(uniqueItem.getUniqueBundle());
			}

			return(PersistentObject)uniqueItem;
		}
		else
        	throw new ServerArchipelException(getResourceBundle().getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle().getString("msghas_not_been_found_"),"");
	}

	public ArrayList loadRepairTypes(boolean customerOwned, long customerID) throws ServerArchipelException
	{
		return pdRepairTypesPerBU.loadRepairTypes(customerOwned, customerID);
	}

	@AbsTransactional(doCommit=true)
	public int withdrawalFromOutscanSortBatch(String idCode) throws ServerArchipelException
	{
		// Undo is called with the fixed mode 5; the returned int is passed back unchanged.
		return getScanProcedures().undoOutscanSortBatch(idCode, 5);
	}

	public ArrayList getModificationFlag(ArrayList modifications) throws ServerArchipelException
	{
		return pdModification.getModificationFlag(modifications);
	}

	@AbsTransactional(doCommit=true)
	public void updateNoChargeLoss(long wearerInventoryID) throws ServerArchipelException
	{
		pdUniqueItem.updateNoChargeLoss(wearerInventoryID);
	}

	public long validateChipCodeForIssuebagContentsScan(String idCode) throws ServerArchipelException
	{
		// The result is a long that is passed back to the caller as is, and validation is scoped
		// to the current business unit.
		return pdUniqueItem.validateChipCodeForIssuebagContentsScan(getSession().getCurrentBusinessUnit().getID(),idCode);
	}

	@AbsTransactional(doCommit=true)
	public void processChipCodeForIssuebagContentsScan(long uniqueItemID,String idCode,WearerInventory wi) throws ServerArchipelException
	{
		// uniqueItemID is accepted but not forwarded; only the ID code and the wearer inventory
		// reach the processing.
		getScanProcedures().processChipCodeForIssuebagContentsScan(idCode,wi);
	}
    
    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#getGarmentsPerWearer(obvatia.util.SelectionCriteria, boolean, boolean, boolean)
     */
    public ArrayList getGarmentsPerWearer(SelectionCriteria sc, boolean inCircGarments, boolean unique, boolean nonUnique) throws ServerArchipelException {
    	ArrayList garmentsPerWearer = new ArrayList();
    	// A null criteria yields an empty list rather than an unfiltered query.
    	if (sc == null) {
    		return garmentsPerWearer;
    	}
    	
    	// For in-circulation garments, product and size filters are dropped. Unique and non-unique
    	// items are queried with the wearer condition. Otherwise, rags are queried without the
    	// wearer filter.
    	if (inCircGarments) {
    		// get rid of the productID and sizeID conditions
			SelectionCriteria.ConditionObject co = sc.getConditionForField("productID");
			if (sc != null && co != null) {
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("sizeID");
			if (sc != null && co != null) {
				sc.removeCondition(co);
			}
			
    		// get a copy of the sc conditions, restored into sc after the unique query
    		SelectionCriteria sc1 = new SelectionCriteria();
	    	Iterator it = sc.getConditions().iterator();
			while(it.hasNext()){
				sc1.addCondition((SelectionCriteria.ConditionObject)it.next());
			}
    		
	   		if (unique) {
		    	ArrayList uniqueItems = dynamicGetCollectionUnique(sc); 
		    	if (uniqueItems != null) {
		    		garmentsPerWearer.addAll(uniqueItems);
		    	}
		    	
				it = sc1.getConditions().iterator();
				while(it.hasNext()){
					sc.addCondition((SelectionCriteria.ConditionObject)it.next());
				}
	    	}
	    	if (nonUnique) {
				ArrayList nonUniqueItems = dynamicGetCollectionNonUnique(sc);
				if (nonUniqueItems != null) {
		    		garmentsPerWearer.addAll(nonUniqueItems);
		    	}
	    	}
    	} else {
    		// get rid of the wearerInventoryID condition
    		SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInventoryID");
    		if (sc != null && co != null) {
				sc.removeCondition(co);
			}
			
    		ArrayList ragItems = dynamicGetCollectionRags(sc);
    		if (ragItems != null) {
	    		garmentsPerWearer.addAll(ragItems);
	    	}
    	}
    	
        return garmentsPerWearer;
    }

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#dynamicGetCollectionUnique(obvatia.util.SelectionCriteria)
     */
    public ArrayList dynamicGetCollectionUnique(SelectionCriteria sc) throws ServerArchipelException{
        // Returns null-tolerant results; callers check for null before adding.
        return pdUniqueItem.dynamicGetCollectionUnique(sc);
    }

	/* (non-Javadoc)
	 * @see obvatia.bl.scan.IScanMgr#dynamicGetCollectionNonUnique(obvatia.util.SelectionCriteria)
	 */
	public ArrayList dynamicGetCollectionNonUnique(SelectionCriteria sc) throws ServerArchipelException{
	    return pdUniqueItem.dynamicGetCollectionNonUnique(sc);
	}

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#dynamicGetCollectionRags(obvatia.util.SelectionCriteria)
     */
    public ArrayList dynamicGetCollectionRags(SelectionCriteria sc) throws ServerArchipelException{
        return pdUniqueItem.dynamicGetCollectionRags(sc);
    }

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#getMissingUniqueItemsForFinalInspection(java.util.ArrayList, long, long, long)
     */
    public ArrayList<FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(ArrayList<Long> scannedIds, long wearerId, long outRouteId, long outRouteDateL) throws ServerArchipelException {    
    	Date outRouteDate = ABSDateUtils.fromLongToDate(outRouteDateL);
        return pdUniqueItem.getMissingUniqueItemsForFinalInspection(scannedIds, wearerId, outRouteId, outRouteDate);
    }
    
    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#getUniqueItemInfoForFinalInspection(java.lang.String, long)
     */
    public FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(String idCode, long businessUnitId) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemInfoForFinalInspection(idCode, businessUnitId);
    }

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#getNoOfItemsWithDecreaseAndReplacementFlag(long, java.lang.Boolean)
     */
    public int getNoOfItemsWithDecreaseAndReplacementFlag(long wearerInventoryID, Boolean free) throws ServerArchipelException{
		//The unique items
		int items = pdUniqueItem.getNoOfUniqueItemsWithDecreaseAndReplacementFlag(wearerInventoryID, free);
		//The non unique items
		items +=pdNonUniqueItem.getNoOfNonUniqueItemsWithDecreaseAndReplacementFlag(wearerInventoryID);
		return items;
    } 

    @AbsTransactional(doCommit=true)
    public ArrayList<MultiReadDirectIssuePoolBatchContents> processIDCodes(long customerID, long workOrderID, long workorderLineID, long productID, long sizeID, long finishingMethodID, long reasoncodeID, long wolrGradeID, long issuedGradeID, LabelLayout codeLabelLayout, long endDateRent, boolean isCustomerOwnedStock, boolean isCustomerRelatedStock, boolean itemWillBeSold, ArrayList<String> idCodesList, boolean isDirectIssue, boolean isUniqueStock, boolean validate, boolean process, PurchaseOrderLine purchaseOrderLine, int usageMode, MultiReadDTO params) throws ServerArchipelException {
    	ArrayList<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();

    	List<String> idCodesToBeRagged = new ArrayList<String>();
    	
    	MultiReadDirectIssuePoolBatchContents validatedItem = null;
    	ArrayList<MultiReadScanBatchContents> listItemsNotOkToBeRagged = null;
    	
    	LabelLayout theCodeLabelLayout = codeLabelLayout;
    	WorkOrderLine workOrderLine = null;
    	WorkOrder workOrder = null;
    	workOrderLine = new WorkOrderLine(workorderLineID);
    	workOrder = new WorkOrder(workOrderID);
    	
    	long multiReadScanBatchID  = params.getBatch().getID();
    	int subatch = params.getBatch().getSubatch();
    	boolean isContainer = params.isContainer();
    	boolean useVirtualBundles = params.isVirtualBundles();
    	long uhfConfigurationID = params.getUhfReaderConfigurationID();
    	
    	// The work order line is locked before it is loaded, so concurrent issues against the same
    	// line are serialised within this committing transaction.
    	pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
    	pdWorkOrderLine.loadInfo(workOrderLine);
    	pdWorkOrder.load(workOrder);
    	workOrderLine.setWorkOrder(workOrder);
    	
    	if (workOrder.getDistributionPoint() != null) {
    		pdDistributionPoint.loadInfo(workOrder.getDistributionPoint());
    		pdDepartment.loadInfo(workOrder.getDistributionPoint().getDepartment());
    	}
    	 
    	// Label layout resolution order: the passed layout, then the work order customer's layout,
    	// then default layout 1.
    	if (theCodeLabelLayout == null && workOrder.getCustomer() != null) {
    		pdCustomer.load(workOrder.getCustomer());
    		if (workOrder.getCustomer().getCodeLabelLayout() != null) {
        		theCodeLabelLayout = workOrder.getCustomer().getCodeLabelLayout();
        	}
    	} 

    	if (theCodeLabelLayout == null) {
    		theCodeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
    	}
    	
    	//No code label layout is used when labels for multi-read issue are configured
    	if (theCodeLabelLayout != null) {
    		// A positive LABELSFORMULTIREADISSUE setting disables the code label layout. If the
    		// setting is missing, the exception is only logged and the value stays 0, so the
    		// resolved layout is kept.
    		int labelsForMultiRead = 0;
    		try {
    			labelsForMultiRead = systemSettingsAndModulesMgr.getIntSettingValue("LABELSFORMULTIREADISSUE");
    		} catch (Exception e) {
    			//If system settings property not found, then handle the exception with just log message and keep theCodeLabelLayout as it is, having default value (if any) 
    			ExceptionHandlerServer.handleWithLogOnly(e, "");
    		}
    		if (labelsForMultiRead > 0) {
    			theCodeLabelLayout = null;
    		}
    	}
    	
    	// Usage mode 2 on a direct issue is the ragging path. Existing codes are registered as a
    	// validate-only multi-read batch, and the per-code rag exceptions are read back before the
    	// per-code loop below needs them.
    	if (validate && isDirectIssue && usageMode == 2) {
    		//Check items not ok to be ragged
    		for (String IDCode : idCodesList) {
	        	boolean uniqueItemExists = uniqueItemExists(IDCode, -1);
	        	if (uniqueItemExists) {
		    		idCodesToBeRagged.add(IDCode);
	    		}
    		}
    		// This list is always created non-null above, so registration runs even when no
    		// scanned code exists. In that case the list is empty.
    		if (idCodesToBeRagged != null) {
    			registerScannedTagsForMultiRead(10, idCodesToBeRagged, multiReadScanBatchID, subatch, MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_ONLY.type, params.getParams(), isContainer, useVirtualBundles, uhfConfigurationID);
    			listItemsNotOkToBeRagged = pdMultiReadScanBatchContents.getItemsNotOkToBeRagged(multiReadScanBatchID); 
    		}
    	}
    	
    	if (process && isDirectIssue && usageMode == 2) {    		
    		// Process mode runs the stored procedure over the whole batch already registered under
    		// this ID, then clears its contents; it does not use the current idCodesList at this
    		// point.
    		runThroughProxy(this).doMultiReadProcedure(10, multiReadScanBatchID, 0, MultiReadScanBatch.MultiReadOperationTypeEnum.PROCESS_ONLY.type, params.getParams());
    		//Delete the MultiReadScanBatchContents of the batch
    		runThroughProxy(this).deleteContentsForBatch(multiReadScanBatchID, null);
    	}
    	
    	for (String IDCode : idCodesList) {
    		 
    		long uniqueItemID = -1;
    		uniqueItemID = pdUniqueItem.getUniqueItemID(IDCode);
    		
    		UniqueItem uniqueItem = null;
    		if (uniqueItemID != -1) {
    			if(pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)){
    				uniqueItem = new UniqueItemNonPool(uniqueItemID);
    			} else {
    				uniqueItem = new UniqueItemPool(uniqueItemID);
    			}
    			
    			pdUniqueItem.loadInfo(uniqueItem);
	    		pdUniqueItem.loadInfoForIssue(uniqueItem);
    		}
    		
    		if (validate) {
	        	validatedItem = new MultiReadDirectIssuePoolBatchContents();
	        	validatedItem.setIDCode(IDCode);
	        	
	        	// Only a validated issue from unique stock (not direct) restricts the lookup to
	        	// the session's current business unit; every other mode passes -1 to search
	        	// without that restriction.
	        	boolean uniqueItemExists = uniqueItemExists(IDCode, (isDirectIssue == false && isUniqueStock? getSession().getCurrentBusinessUnit().getID() : -1));
	        	
	        	//Check if item is ok to be ragged
	        	if (usageMode == 2 && uniqueItemExists) {
	        		// listItemsNotOkToBeRagged is only filled when validate, isDirectIssue and
	        		// usageMode == 2 all hold. A validate call with usageMode 2 but no direct
	        		// issue reaches this with a null list.
	        		String ragExceptionMessage = getRagException(listItemsNotOkToBeRagged, IDCode);
	        		if (ragExceptionMessage != null) {
	        			validatedItem.setValidatedOK(Boolean.FALSE);
	        			validatedItem.setToBeRagged(Boolean.FALSE);
	        			validatedItem.setErrorMessage(ragExceptionMessage);
	        		} else {
	        			validatedItem.setValidatedOK(Boolean.TRUE);
	        			validatedItem.setToBeRagged(Boolean.TRUE);
	        		}
	        	} else {
	        		// For unique stock the code must already exist; for new stock it must not. The
	        		// message chosen below follows the same split.
	        		validatedItem.setValidatedOK(isUniqueStock? uniqueItemExists : !uniqueItemExists);
	        		validatedItem.setToBeRagged(Boolean.FALSE);
	        	}
	        	
	        	if (usageMode != 2 && !validatedItem.isValidatedOK()) {
	        		if (isDirectIssue == false && isUniqueStock) {
	        			validatedItem.setErrorMessage("IDCodeDoesNotExist");
	        		} else {
	        			validatedItem.setErrorMessage("IDCodeAlreadyExists");
	        		}
	        	}
	        	
	        	// The status, ownership, size and product checks only apply to existing items
	        	// outside ragging mode, and only while the item is still valid. Each later check
	        	// can overwrite the error message set by an earlier one. For size and product this
	        	// happens even after an earlier failure.
	        	if (usageMode != 2 && uniqueItemExists) {
	        		if (validatedItem.isValidatedOK()) {
		    			// The item must be in the stock status ("UI", "10"). The description is
		    			// looked up first in the session language, then falls back to the factory
		    			// description; lookup failures are ignored and leave it null.
		    			long statusIDStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());
		    			
		    			String statusDescription = null;
		    			try {
		    				statusDescription = (String) HelperService.getObjectByCode("status_desc", "description", 2, new String [] {"status_id", "language_id"}, new Object[] {uniqueItem.getStatus().getID(), getSession().getCurrentLanguage().getID()});
		    			} catch (ServerArchipelException e) {} 
		    			if (statusDescription == null) {
		    				try {
		    					statusDescription = (String) HelperService.getObjectByCode("status", "factorydescription", 1, new String [] {"status_id"}, new Object[] {uniqueItem.getStatus().getID()});
		    				} catch (ServerArchipelException e) {}
		    			}
		    			
		    			
		    			if (uniqueItem.getStatus().getID() != statusIDStock) {
		    				validatedItem.setValidatedOK(Boolean.FALSE);
		    				validatedItem.setErrorMessage("GarmentNOTAcceptedStatusIs");
		    				validatedItem.setStatusDescription(statusDescription);
		    			}
		    			
		    			if (workOrder.getCustomer() == null && uniqueItem.isCustomerOwned() && validatedItem.isValidatedOK()) {
		    				validatedItem.setValidatedOK(Boolean.FALSE);
		        			validatedItem.setErrorMessage("NotAllowedCustOwnedAsGeneralPool");
		    			}
		    			
		    			if (workOrder.getCustomer() != null && validatedItem.isValidatedOK()) {
		    				long woCustomerID = workOrder.getCustomer().getID();
		    				long billToCustomerID = workOrder.getCustomer().getDebtor().getID();
		    				long masterAccountID = workOrder.getCustomer().getMasterAccount().getID();
		    				
		    				// A customer-owned or customer-related item is accepted only if it
		    				// belongs to the work order's customer, its debtor or its master
		    				// account. For example, an item owned by customer 7 fails when those
		    				// IDs are 5, 6 and 8.
		    				if (uniqueItem.isCustomerOwned() && uniqueItem.getCustomer() != null && uniqueItem.getCustomer().getID() != woCustomerID && 
		    						uniqueItem.getCustomer().getID() != billToCustomerID && uniqueItem.getCustomer().getID() != masterAccountID) {
		    					validatedItem.setValidatedOK(Boolean.FALSE);
		    					validatedItem.setErrorMessage("GarmentNOTAcceptedIsOwnedByOtherCust");
		    				} 
		    				if (uniqueItem.getRelatedCustomer() != null && uniqueItem.getRelatedCustomer().getID() != woCustomerID && 
		    						uniqueItem.getRelatedCustomer().getID() != billToCustomerID && uniqueItem.getRelatedCustomer().getID() != masterAccountID
		    						&& validatedItem.isValidatedOK()) {
		    					validatedItem.setValidatedOK(Boolean.FALSE);
		    					validatedItem.setErrorMessage("GarmentNOTRelatedToAnotherCust");
		    				}
		    			} else if (validatedItem.isValidatedOK()) {
		    				if (uniqueItem.getRelatedCustomer() != null) {
		    					validatedItem.setValidatedOK(Boolean.FALSE);
		    					validatedItem.setErrorMessage("GarmentCustRelatedAndWOGeneralPool");
		    				} 
		    				if (uniqueItem.getLeaseWeeks() != null && validatedItem.isValidatedOK()) {
		    					validatedItem.setValidatedOK(Boolean.FALSE);
		    					validatedItem.setErrorMessage("ItemIsLeaseIssueToCustRelatedWO");
		    				}
		    			}
		    			
		    			if (uniqueItem.getSizeDefinition() != null && workOrderLine.getSizeDefinition() != null && uniqueItem.getSizeDefinition().getID() != workOrderLine.getSizeDefinition().getID()) {
		    				validatedItem.setValidatedOK(Boolean.FALSE);
		    				validatedItem.setErrorMessage("GarmentNotAcceptedDifferentSize");
		    			}
		    			if (uniqueItem.getProduct() != null && workOrderLine.getProduct() != null && uniqueItem.getProduct().getID() != workOrderLine.getProduct().getID()) {
		    				validatedItem.setValidatedOK(Boolean.FALSE);
		    				validatedItem.setErrorMessage("GarmentNotAcceptedDifferentProduct");
		    			}
	        		} 
	        	}
	        	
	        	validated.add(validatedItem);
    		}
	        
	        // Without validation every code is processed. With validation, only codes that passed
	        // are processed. validatedItem is rebuilt on every iteration when validate is true, so
	        // it never carries over from a previous code.
	        if (process && (!validate || (validatedItem != null && validatedItem.isValidatedOK())) ) {
	        	scanService.issuePoolItem(false, true, isDirectIssue, false, 1, workOrderID, workorderLineID, customerID, productID, sizeID, finishingMethodID, reasoncodeID, wolrGradeID, issuedGradeID, IDCode, (theCodeLabelLayout != null? theCodeLabelLayout.getID():-1), null, endDateRent, isCustomerOwnedStock, isCustomerRelatedStock, uniqueItemID, (purchaseOrderLine != null && purchaseOrderLine.getID() > 0), false, 0.0, false, -1, null, itemWillBeSold, null, 0, isUniqueStock, workOrder, workOrderLine, -1, -1, false, null, 0, (purchaseOrderLine != null && purchaseOrderLine.getID() > 0)? purchaseOrderLine.getID() : -1, null, null, null);
	        }
    	}
    	return validated;
    }

    /**
     * Returns the factory description of the first batch entry matching the code, or null when the
     * code has no rag exception.
     */
    public String getRagException(ArrayList<MultiReadScanBatchContents> list, String IDCode) {
    	for (MultiReadScanBatchContents item : list) {
    		if (item.getIDCode().equals(IDCode)) {
    			return item.getMultiReadException().getFactoryDescription();
    		}
    	}
    	return null;
    }
	
    /**
     * Same validate/process pattern as processIDCodes, but for issuing from stock. Every existing
     * item is also added to the scan procedures before validation.
     */
    @AbsTransactional(doCommit = true)
	public ArrayList<MultiReadDirectIssuePoolBatchContents> processIDCodesIssueFromStock(ArrayList<String> idCodesList, long workOrderLineID, long workOrderID, long processBusinessUnitID, long reasonCodeID, long reqQualityGradeID, long qualityGradeID, boolean customerRelated, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, Customer customer, int workOrderOrigin, boolean validate, boolean process) throws ServerArchipelException {
        ArrayList<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
        MultiReadDirectIssuePoolBatchContents validatedItem = null;
		UniqueItemNonPool uin = null;
    	for (String IDCode : idCodesList) {
    		 
    		long uniqueItemID = -1;
    		uniqueItemID = pdUniqueItem.getUniqueItemID(IDCode);
    		
    		UniqueItem uniqueItem = null;
    		if (uniqueItemID != -1) {
    			if(pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)){
    				uniqueItem = new UniqueItemNonPool(uniqueItemID);
    			} else {
    				uniqueItem = new UniqueItemPool(uniqueItemID);
    			}
    			
    			pdUniqueItem.loadInfo(uniqueItem);
	    		pdUniqueItem.loadInfoForIssue(uniqueItem);
	    		
	    		//Add in scanProcedures
	    		getScanProcedures().addUI(uniqueItem);
    		}
    		
    		if (validate) {
    			validatedItem = scanService.validateUniqueItemForIssueFromStock(workOrderLineID, workOrderID, IDCode, uniqueItem, customer);
	        	validated.add(validatedItem);
    		}
	        
	        // Validation failure skips the stock delivery for that code only; other codes still
	        // continue.
	        if (process && (!validate || (validatedItem != null && validatedItem.isValidatedOK())) ) {
	        	scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, null);
	        }
    	}
    	return validated;
	}	

	/* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#uniqueItemExists(java.lang.String, long)
     */
    public boolean uniqueItemExists(String idCode, long businessUnitID) throws ServerArchipelException {
        return uniqueItemExists(idCode, businessUnitID, true);
    }

    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#uniqueItemExists(java.lang.String, long, boolean)
     */
    public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
    	return scanService.uniqueItemExists(idCode, businessUnitID, considerOverAllDBSetting);
    }
	
    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#processContainerForContainerShippingScan(obvatia.bl.scan.ContainerScanInfo, java.util.List, long, long, obvatia.dto.delivery.DTOTSRouteExtraInfo, obvatia.dto.delivery.DTOContainerWeightInfo)
     */
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processContainerForContainerShippingScan(ContainerScanInfo containerInfo, List<PackingNote> packingNotes, long delivdate, long employeeID, DTOTSRouteExtraInfo routeInfo, DTOContainerWeightInfo containerWeightInfo) throws ServerArchipelException { 
    	return Main.getBean(ContainerScanProcessing.class).processContainerForContainerShippingScan(containerInfo, packingNotes, delivdate, containerWeightInfo, employeeID, routeInfo);
    }
    
    /* (non-Javadoc)
     * @see obvatia.bl.scan.IScanMgr#issuePushOrder(java.util.List, long, boolean)
     */
	@AbsTransactional(doCommit = true)
	public long issuePushOrder(List scannedItems, long workOrderID, boolean complete) throws ServerArchipelException {
		WorkOrder workOrder = pdWorkOrder.getWorkOrderForPushOrder(workOrderID);
		StockTransferHeader sth = pdStockTransferHeader.createOrUpdateStockTransferHeaderForPushOrder(workOrder);
		scanService.issuePushOrderProcessing(scannedItems, workOrder, sth, complete);
		return -1;
	}
	public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException {
        return pdCustomerActivities.getInternalBUForProduct(customerID, productID, processBUID);
    }

	/*
	 * This method returns the UniqueItem based on the IDCode.
	 * A check is performed to see that this Item is indeed on Stock (10)
	 * and was received with the given purchase order.
	 */
	public UniqueItem getUniqueItemForUndoStockReception(String IDCode, String purchaseOrderNumber,
														 long receiveInStockHistoryIDArgument) throws ServerArchipelException {
		// These sentinels use -1 for "not found", the same convention the lookups below return.
		long managingBU = -1, targetStockroom = -1, workOrderID = -1, itemID = -1;

		// The setting decides which lookup flags are used. With it on, the ID is searched across
		// business units. With it off, only items in the current business unit's context are
		// searched.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			itemID = pdUniqueItem.getUniqueItemID(IDCode, false, false, true, true, getSession().getCurrentBusinessUnit().getID(), false, true);
		}
		else {
			// search only context dependent items without PushOrder filter
			itemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, getSession().getCurrentBusinessUnit().getID(), false, false);

			// give an error if the item is not pushed and not managed by the context BU but by another BU
			long anotherItemID = -1;
			// Another business unit is only checked when the managing unit is known and differs
			// from the session's unit.
			if ((managingBU > 0) && (managingBU != getSession().getCurrentBusinessUnit().getID())) {
				anotherItemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, managingBU, false, false);
			}
			// This throws only when the ID resolves both here and under the managing unit. The
			// message then names the managing unit so the user knows where the item lives.
			if ((itemID > 0) && (managingBU > 0) && (managingBU != getSession().getCurrentBusinessUnit().getID()) && (anotherItemID > 0)) {
				// not pushed item existing in another BU
				BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDesc(managingBU);
				// If the managing unit cannot be loaded, no error is raised and processing
				// continues with the item found in context.
				if (bu != null) {
					String msg = getResourceBundle().getString("msgDuplicateIDPushOrder1") + " " + bu.getDescription() + ". " + getResourceBundle().getString("msgDuplicateIDPushOrder2");
					throw new ServerArchipelException(msg, msg);
				}
			}
		}

		// -1 from the unique item lookup means no active item matched. The ragged lookup only
		// chooses which error message is shown, because both paths throw.
		if (itemID == -1) {
			// No item found: this can be either a non existing ID or a ragged ID
			itemID = pdRaggedItem.getUniqueItemID(IDCode);
			if (itemID != -1) {
				throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgUniqueItemRagged"), getResourceBundle().getString("msgUniqueItemRagged"));
			} else {
				throw new ServerArchipelException(getResourceBundle().getString("msgIDCodeNotFound") + " (" + IDCode + ")", getResourceBundle().getString("msgIDCodeNotFound") + " (" + IDCode + ")");
			}
		}

		// Item found
		long statusStockID = appServerCache.getStatusID("UI", "10", getSession().getLocale());
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemID);

		// Only items currently on stock can have their reception undone. The message includes the
		// item's actual status.
		if (ui.getStatus().getID() != statusStockID) {
			throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " "+
					getResourceBundle().getString("msgNotOnStock") + " " +
					getResourceBundle().getString("msgStatusIs") + " " + ui.getStatus().getFactoryDescription(),
					getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " "+
							getResourceBundle().getString("msgNotOnStock") + " " +
							getResourceBundle().getString("msgStatusIs") + " " + ui.getStatus().getFactoryDescription());
		}
		// get StockRoom_ID for StockRoomLocation_ID
		// check also product & size definition
		SelectionCriteria sc = new SelectionCriteria();
		// The stock room is derived from the item's own stock room location, so the history must
		// match the room the item actually sits in.
		long stockRoomID =  HelperService.getIDByCode("StockRoomLocation", "StockRoomLocation_ID", "StockRoom_ID", ui.getUniqueItemFixedInfo().getStockRoomLocation().getID());
		// All five conditions must match. A reception of the same ID under another purchase order,
		// product, size or room is not accepted.
		sc.addCondition("stockRoom", 1, stockRoomID, 9);
		sc.addCondition("purchaseordernumber", 1, purchaseOrderNumber, 9);
		sc.addCondition("product", 1, ui.getProduct().getID(), 9);
		sc.addCondition("sizeDefinition", 1, ui.getSizeDefinition().getID(), 9);
		sc.addCondition("primaryId", 1, IDCode, 9);

		ArrayList<ReceiveInStockHistory> list = pdReceiveInStockHistory.getCollection(sc);
		// No matching history, whether the result is null or empty, means the item was not
		// received with this purchase order.
		if (list==null||list.isEmpty()){
			throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " "+
					getResourceBundle().getString("msgNotReceivedWithPO"),
					getResourceBundle().getString("msgNotReceivedWithPO"));
		}
		// When several history records match, only the first one returned is used for the row
		// location check.
		long receiveInStockHistoryID=list.get(0).getID();

		// check scanned row location for undo stock reception
		if (receiveInStockHistoryID != -1 && ui.getUniqueItemFixedInfo() != null
				&& ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			// This only runs when the item has a stock room location. Otherwise the row location
			// check is skipped and the item is returned.
			boolean checkRowLoc = pdReceiveInStockHistory.checkRowLocation(ui
					.getUniqueItemFixedInfo().getStockRoomLocation().getID(), receiveInStockHistoryID);
			// The error shows the row location message, while the second text is the
			// purchase-order message.
			if (!checkRowLoc) {
				throw new ServerArchipelException(getResourceBundle().getString("msgRowLocation1"),
						getResourceBundle().getString("msgNotReceivedWithPO"));
			}
		}
		return ui;
	}

	/*
	 * Reverses the stock reception of every given ReceiveInStockHistory record,
	 * unique items and non unique items alike, in one single transaction.
	 */
	@AbsTransactional(doCommit=true)
	public void undoStockReception (long stockRoomID, ArrayList<ReceiveInStockHistory> receiveInStockHistoryList,
									PurchaseOrderLine purchaseOrderLine,
									long stockTransferHeaderID, long stockTransferLineID ) throws ServerArchipelException {
		// A single ScanProcedures instance serves every record in the list.
		ScanProcedures scanProcedures = getScanProcedures ();
		boolean forUnique;
		int quantity;
		UniqueItem uniqueitem;

		// All records run in one committed transaction. An exception on any record stops the loop
		// and propagates, so the remaining records are not processed.
		for(ReceiveInStockHistory receiveInStockHistory:receiveInStockHistoryList ){
			// A record with a primary ID is a unique item. A record without one is treated as a
			// non unique quantity.
			forUnique = receiveInStockHistory.getPrimaryId() != null;

			loggerScanMgr.debug ("---undoStockReception CMU, receiveInStockHistoryID = " + receiveInStockHistory.getID() + ", forUnique = " + forUnique + ", scanProcedures=" + scanProcedures);

			if (forUnique) {
				// The purchase order number is turned into a String by concatenation. The item
				// must still pass every check in getUniqueItemForUndoStockReception before it is
				// reversed.
				uniqueitem = getUniqueItemForUndoStockReception(receiveInStockHistory.getPrimaryId(),"" + receiveInStockHistory.getPurchaseOrderNumber(),-1);
				scanProcedures.undoStockReceptionUnique(uniqueitem, receiveInStockHistory, purchaseOrderLine);
			} else {
				// The history quantity is narrowed to int. Any fractional part, or any value
				// beyond the int range, does not survive the cast.
				quantity = receiveInStockHistory.getQuantity();
				// Non unique reversals also carry the stock transfer header and line IDs, so the
				// transfer they belong to can be adjusted.
				scanProcedures.undoStockReceptionNonUnique(receiveInStockHistory, purchaseOrderLine, stockTransferHeaderID, stockTransferLineID, quantity);
			}
		}
	}

	/*
	 * This method returns the basic info for a bag tag with information from a receive scan
	 * at the given pickup date.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public BagTagScanInfo getBagTagInfoForReceiveScan(String IDCode, long pickUpDateL, Route pickUpRoute) throws ServerArchipelException, ScanException{
		// The pickup date arrives as a long and is converted to a java.sql.Date before the lookup.
		java.sql.Date pickUpDate = ABSDateUtils.fromLongToDate(pickUpDateL);
		return getScanProcedures().getBagTagInfoForScan(IDCode, pickUpDate, pickUpRoute);
	}

	/*
	 * This method will process a bag tag scan for receive.
	 */
	@AbsTransactional(doCommit = true)
	public void processBagTagReceiveScan(BagTagScanInfo bagTag) throws ServerArchipelException{
		getScanProcedures().processReceiveScanBagTag(bagTag);
	}

	/**
	 * ScanException is passed through to the caller unchanged, so the client can react to
	 * scan-specific failures.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForStockInventory(long businessUnitID, String idCode, long stockRoomLocationID) throws ServerArchipelException, ScanException{
		return getScanProcedures().getUniqueItemForStockInventory(businessUnitID, idCode, stockRoomLocationID);
	}

	@AbsTransactional(doCommit = true)
	public void processUniqueItemForStockInventory(UniqueItem ui, long srlID) throws ServerArchipelException{
		// Any exception is routed through the server exception handler instead of being thrown
		// as-is from here.
		try{
			getScanProcedures().processUniqueItemForStockInventory(ui, srlID);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
	}

	public boolean isStockInventoryAlreadyScanned(String IDCode) throws ServerArchipelException{
		return pdScan.isStockInventoryAlreadyScanned(IDCode);
	}

	@AbsTransactional(doCommit=true)
	public void activateReplacementFlagForAllOldItems(long workOrderID, int startRentFrom, long startRentDate) throws ServerArchipelException{
		// If the setting cannot be read, -1 is kept. That is treated the same as any value other
		// than 1.
		int detStartRentNotAtMomentOfGenWO = -1;
		try {
			detStartRentNotAtMomentOfGenWO = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
		} catch (Exception e) {
			// A failure to read the setting is only logged and does not stop the flag update.
			ExceptionHandlerServer.handleWithLogOnly(e,  "");
		}
		// The start-rent argument passed here is true unless DETERMINESTARTRENT is exactly 1.
		pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1,workOrderID,-1,false, startRentFrom, ABSDateUtils.fromLongToDate(startRentDate), detStartRentNotAtMomentOfGenWO != 1, true);
		// Unique item flags are updated first, then non unique item flags, for the same work
		// order.
		pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(-1,workOrderID,-1);
	}

	public BagTagScanInfo getBagTagScanInfo(String IDCode) throws ServerArchipelException {
		BagTagScanInfo bagTagScanInfo = this.pdBagTag.getBagTagScanInfo(IDCode);
		// Everything before index 10 of the date-time string is dropped. For a value like
		// "yyyy-MM-dd HH:mm:ss", only the space and the time part remain.
		String time = ABSDateUtils.getDateTime().substring(10);
		bagTagScanInfo.setScanTime(time);
		return bagTagScanInfo;
	}


	/**
	 * The updated info is returned, so the caller sees the state after processing.
	 */
	@AbsTransactional(doCommit = true)
	public BagTagScanInfo processScanBagTag(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {
		this.pdBagTag.processScanBagTag(bagTagScanInfo);
		// The bag tag is reloaded after processing rather than returning the object that was
		// passed in, so the result reflects the stored data.
		return this.pdBagTag.getBagTagScanInfo(bagTagScanInfo.getBagTagIDCode());
	}


	@AbsTransactional(doCommit = true)
	public void quitScanBagTag(long pickUpDateL, long workstationID) throws ServerArchipelException {
		java.sql.Date pickUpDate = ABSDateUtils.fromLongToDate(pickUpDateL);
		// The pickup date arrives as a long and is converted to a java.sql.Date first.
		pdStop.quitScanBagTag(pickUpDate, workstationID);
	}
	
	public int getNumberOfScannedBags(long workstationID, long lastScanDateL) throws ServerArchipelException {
		// The last scan date arrives as a long and is converted before counting.
		java.sql.Date lastScanDate = ABSDateUtils.fromLongToDate(lastScanDateL);
		return this.pdBagTag.getNumberOfScannedBags(workstationID,lastScanDate);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getAllMultiReadExceptionReasons(SelectionCriteria sc) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getCollection(sc);
	}

	public List<MultiReadInscanBatchContents> getAllContentsForBatch(long multiScanBatchID, boolean groupBySize) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForInscan(multiScanBatchID, groupBySize);
	}


	public List<MultiReadFlagScanBatchContents> getBatchContentsForFlagScan(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForFlagScan(multiScanBatchID);
	}


	public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForOutscanPool(multiScanBatchID);
	}

	@Override
	public List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long packingNoteId)
			throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getPNLForOutscanPool(packingNoteId);
	}

	public List<MultiReadOutscanPoolBatchContents> getContainerBatchContentsForOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getContainerBatchContentsForOutscanPool(multiScanBatchID);
	}

	public DTONumber getNoOfContainersScannedInOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContKnt.getNoOfContainersScannedInOutscanPool(multiScanBatchID);
	}

	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck (long multiScanBatchID, int subBatchNumber, boolean grouped) throws ServerArchipelException {
		return scanService.getBatchContentsForStackCheck(multiScanBatchID,subBatchNumber,grouped);
	}

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForInscanContinuous(multiScanBatchID);
	}

	public List<VariableServiceShortcutDetails> getBatchContentsForVariableCharges(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForVariableCharges(multiScanBatchID);
	}
	
	public boolean existsUHFTagForContainers() throws ServerArchipelException {
		return this.pdUHFTagFilter.existsUHFTagForContainers();
	}

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForRewashContinuous(multiScanBatchID);
	}
	public List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(long multiScanBatchID, boolean scanByRoute) throws ServerArchipelException{
		return pdMultiReadScanBatchContents.getBatchContentsForOutscan(multiScanBatchID, scanByRoute);
	}

	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatch(long multiReadScanBatchID) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getAllRejectReasonsForBatch(multiReadScanBatchID);
	}
  
	// get all rejected items of a specific batch
	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatchWithBundle(long multiReadScanBatchID) throws ServerArchipelException{
		return pdMultiReadExceptionReason.getAllRejectReasonsForBatchWithBundle(multiReadScanBatchID);
	}
	
	public ArrayList<SpecialScan> getAllAvailableTransaction() throws ServerArchipelException {
		return pdWorkstationSpecialScans.getAllAvailableTransaction();
	}

	public ArrayList<SpecialScan> getAllTransactionsForWorkstation(long workstationId) throws ServerArchipelException {
		return pdWorkstationSpecialScans.getAllTransactionsForWorkstation(workstationId);
	}


	public ArrayList<RepairPointerInfo> getAllRepairPointers(SelectionCriteria selections) throws ServerArchipelException {
		return pdUniqueItemFlag.getAllRepairPointers(selections);
	}

	/**
	 * Only stock in the quality grade with priority 1 is counted.
	 */
	public long getNoOfAvailableEmblemsOnStockroomLocation(long productID,long sizeDefinitionID, long stockroomID,long stockRoomLocationID) throws ServerArchipelException{
		long qty = 0;

		SelectionCriteria sc = new SelectionCriteria();
		// The priority is passed as a long so that it matches the type of the stored value.
		sc.addCondition("priority",1,(long)1,9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(sc);

		long qualityGradeID = -1;
		// When several grades have priority 1, only the first one returned is used. When there are
		// none, an exception is thrown instead of returning 0.
		if(qualityGrades != null && !qualityGrades.isEmpty()){
			qualityGradeID = ((QualityGrade)qualityGrades.get(0)).getID();
			StockQuantity sq = pdStockQuantity.getStockQuantityPerFields(stockRoomLocationID,productID,sizeDefinitionID,qualityGradeID,false,-1,stockroomID);
			// A missing stock quantity, or one that is zero or negative, gives 0.
			if (sq != null && sq.getQtyNonUnique() > 0){
				qty = sq.getQtyNonUnique();
			}
		}else{
			throw new ServerArchipelException("No quality grade with priority 1 !!!");
		}
		return qty;
	}
	
	/*
	 * Deletes the multi-read batches connected to the given workstation.
	 */
	@AbsTransactional(doCommit = true)
	public int deleteMultiReadBatchesConnectedTo(long workstationID) throws ServerArchipelException {	
		return pdMultiReadScanBatch.deleteMultiReadBatchesConnectedTo(workstationID);
	}
	
	public boolean areProcessedSoilForBagTag(long distributionPointID, long bagTagPlannedDeliveryDateL) throws ServerArchipelException {
		// The planned delivery date arrives as a long and is converted before the check.
		java.sql.Date bagTagPlannedDeliveryDate = ABSDateUtils.fromLongToDate(bagTagPlannedDeliveryDateL);
		return pdDeliveryVariations.areProcessedSoilForBagTag(distributionPointID, bagTagPlannedDeliveryDate);
	}

	/**
	 * Check if the container is processed in one or more packing notes
	 */
	public boolean existsProcessedPackingNoteContainer(long containerID) throws ServerArchipelException{
		return pdPackingNoteContainer.existsProcessedPackingNoteContainer(containerID);
	}

	/**
	 * Get the packing notes where this container is scanned
	 */
	public ArrayList<PackingNote> getScannedPackingNoteForContainer(long containerID) throws ServerArchipelException{
		return pdPackingNoteContainer.getScannedPackingNoteForContainer(containerID);
	}

	@Override
	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID)
			throws ServerArchipelException {
		return pdRoute.getRouteNumberAndDescriptioForScanDisplay(routeID, stopID);
	}

	@Override
	public int getNumberOfBoxesInBatch(long batchID) throws ServerArchipelException{
		return pdGarmentBatch.getNumberOfBoxesInBatch(batchID);
	}

	@Override
	public long getGarmentBatchNextId() throws ServerArchipelException{
		return pdGarmentBatch.getGarmentBatchNextId();
	}

	@Override
	public ArrayList<GarmentBatch> loadAllActiveGarmentBatches() throws ServerArchipelException{
		return pdGarmentBatch.loadAllActiveGarmentBatches();
	}

	/**
	 * Each garment batch change below commits its own transaction.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void closeGarmentBatch(long batchID) throws ServerArchipelException{
		pdGarmentBatch.closeGarmentBatch(batchID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void releaseWorkstationForGarmentBatch(long batchID) throws ServerArchipelException{
		pdGarmentBatch.releaseWorkstationForGarmentBatch(batchID);
	}

	@Override
	public ArrayList<GarmentBatch> loadAllClosedAndSortedGarmentBatches() throws ServerArchipelException{
		return pdGarmentBatch.loadAllClosedAndSortedGarmentBatches();
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void sortBoxesForBatch(long batchID) throws ServerArchipelException{
		pdGarmentBatch.sortBoxesForBatch(batchID);
	}
	
	public boolean isCustomerScannedInBatch(long batchID, long customerID) throws ServerArchipelException{
		return pdGarmentBatchSort.isCustomerScannedInBatch(batchID, customerID);
	}

	public int getBoxNumberInBatchForId(long batchID, long itemID)
			throws ServerArchipelException {

		return pdGarmentBatchSort.getBoxNumberInBatchForId(batchID, itemID);

	}

	public ArrayList getCollectionForGarmentBatchCompletnessCheck(long batchId, SelectionCriteria sc)  throws ServerArchipelException {
		return pdGarmentBatch.getCollectionForGarmentBatchCompletnessCheck(batchId, sc);
				
	}

	public ArrayList<GarmentBatchCustDep> loadGarmentBatchDetailsForDeliveryNote(
			long batchID) throws ServerArchipelException {
		return pdGarmentBatch.loadGarmentBatchDetailsForDeliveryNote(batchID);
	}

	@AbsTransactional(doCommit = true)
	public void setToCompletedGarmentBatch(long batchID)
			throws ServerArchipelException {
		pdGarmentBatch.setToCompletedGarmentBatch(batchID);
	}

	@AbsTransactional(doCommit = true, throwToCaller = { ScanException.class })
	public long processOutScanOnDeliveryNoteBoxLabels(long uiID,
			ArrayList scanFlags, boolean accept, long customerID,
			PackingNoteLine pnl, boolean statusChanged, long pnID,
			boolean setPutUpType, int boxNumber) throws ServerArchipelException,
			ScanException {
		long pnlID = -1;
		// The map returned by processOutScanOnDeliveryNote is keyed by packing note line ID; with
		// no entries pnlID stays -1 and the box quantity is still updated for pnl.
		HashMap<Long, ArrayList<PrintQueue>> hm = getScanProcedures()
				.processOutScanOnDeliveryNote(uiID, scanFlags, accept,
						customerID, pnl, statusChanged,
						2L, true, null,
						null, null, null, pnID, setPutUpType);
		// the packing note line ID is taken from the last entry of the result
		Iterator iter = hm.entrySet().iterator();
		// Only the key of the last entry survives this loop, so with a HashMap and several keys
		// the chosen ID depends on hash order, not insertion order.
		while (iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<Long, ArrayList> entry = (Map.Entry<Long, ArrayList>) iter.next();
			pnlID = entry.getKey();
		}
		// Boxes are found by packing note ID plus box number; the first scan into a box number
		// creates the box, later scans reuse it.
		PackingNoteBox box = pdPackingNoteBox.loadBoxLabelWithNumber(pnl
				.getPackingNote().getID(), boxNumber);
		if (box == null) {
			box = new PackingNoteBox();
			box.setPackingNote(pnl.getPackingNote());
			box.setBoxNumber(boxNumber);
			box.setID(pdPackingNoteBox.create(box));
		}
		// One quantity row per packing note line and box; each scan counts as exactly one piece,
		// so a first scan creates the row with 1 and each later scan adds 1 (e.g. three scans of
		// the same line into box 2 give quantity 3).
		PackingNoteBoxQuantity boxQuantity = pdPackingNoteBoxQuantity
				.loadBoxLabelWithNumber(pnl.getID(), box.getID());
		if (boxQuantity == null) {
			boxQuantity = new PackingNoteBoxQuantity();
			boxQuantity.setPackingNoteBox(box);
			boxQuantity.setPackingNoteLine(pnl);
			boxQuantity.setDeliveredQuantity(1);
			boxQuantity.setID(pdPackingNoteBoxQuantity.create(boxQuantity));
		} else {
			boxQuantity.setDeliveredQuantity(boxQuantity
					.getDeliveredQuantity() + 1);
			pdPackingNoteBoxQuantity.store(boxQuantity);
		}
		return pnlID;
	}

	@AbsTransactional(doCommit = true)
	public ArrayList processOutScanBundleOnDeliveryNoteBoxLabels(
			long customerID, PackingNoteLine pnl, boolean statusChanged,
			int boxNumber) throws ServerArchipelException, ScanException {
		// The scan is processed before the box rows are touched, so a ScanException thrown here
		// leaves box and quantity unchanged.
		ArrayList list = getScanProcedures()
				.processOutScanBundleOnDeliveryNote(customerID, pnl,
						statusChanged);
		PackingNoteBox box = pdPackingNoteBox.loadBoxLabelWithNumber(pnl
				.getPackingNote().getID(), boxNumber);
		if (box == null) {
			box = new PackingNoteBox();
			box.setPackingNote(pnl.getPackingNote());
			box.setBoxNumber(boxNumber);
			box.setID(pdPackingNoteBox.create(box));
		}
		// A bundle scan adds 1 to the box quantity just like a single item, not the number of
		// items in the bundle.
		PackingNoteBoxQuantity boxQuantity = pdPackingNoteBoxQuantity
				.loadBoxLabelWithNumber(pnl.getID(), box.getID());
		if (boxQuantity == null) {
			boxQuantity = new PackingNoteBoxQuantity();
			boxQuantity.setPackingNoteBox(box);
			boxQuantity.setPackingNoteLine(pnl);
			boxQuantity.setDeliveredQuantity(1);
			boxQuantity.setID(pdPackingNoteBoxQuantity.create(boxQuantity));
		} else {
			boxQuantity.setDeliveredQuantity(boxQuantity
					.getDeliveredQuantity() + 1);
			pdPackingNoteBoxQuantity.store(boxQuantity);
		}
		return list;
	}

	@AbsTransactional(doCommit = true)
	public void saveNewQuantitiesForBoxLabels(List<PackingNoteBoxQuantity> list)
			throws ServerArchipelException {
		scanService.saveNewQuantitiesForBoxLabels(list);

	}

	/**
	 * BULK PUT UP PER ROUTE
	 */
	public ArrayList getAllForOutscanBulkByRoute(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdActiveStockDelivery.getAllForOutscanBulkByRoute(sc);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList<BulkPutUpRouteView> addRoutesInOutscanBulkByRoute(
			ArrayList<Long> routeList) throws ServerArchipelException {
		// Missing active stock delivery rows must exist before loading, otherwise routes without
		// them would not appear in the loaded views.
		pdActiveStockDelivery
				.addMissingActiveStockDeliveryForOutscanBulk(routeList);
		ArrayList<BulkPutUpRouteView> loadedRoutes = pdActiveStockDelivery
				.loadRoutesForOutscanBulkByRoute(routeList);
		// Null or empty results are returned as they are, and no route control counters are
		// changed.
		if (loadedRoutes == null || loadedRoutes.isEmpty()) {
			return loadedRoutes;
		}
		// The loaded routes are counted as taken into bulk put up by increasing their route
		// controls.
		pdRouteControl.updateAllRouteControlsForOutscanBulk(
				loadedRoutes, true);
		return loadedRoutes;
	}

	public ArrayList<BulkPutUpRouteView> loadRoutesForOutscanBulkByRoute(
			ArrayList<Long> routeList) throws ServerArchipelException {
		return pdActiveStockDelivery.loadRoutesForOutscanBulkByRoute(routeList);
	}

	/**
	 * increase chooses whether the route control counters go up or down for the given routes.
	 */
	@AbsTransactional(doCommit = true)
	public void updateAllRouteControlsForOutscanBulk(ArrayList routeList,
			boolean increase) throws ServerArchipelException {
		pdRouteControl.updateAllRouteControlsForOutscanBulk(routeList, increase);
	}

	@AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
	public void completeRouteForOutscanBulk(long routeControlID)
			throws ServerArchipelException, ScanException {
		// The route control is loaded by ID; its route is only loaded when it is needed for the
		// error text.
		RouteControl rc = new RouteControl(routeControlID);
		pdRouteControl.load(rc);
		// Status 2 blocks completion; the caller gets a ScanException whose message names the
		// route number, description and driving date and asks to try again later.
		if (rc.getInvoicesGenStatus() == 2) {
			pdRoute.load(rc.getRoute());
			throw new ScanException(getResourceBundle().getString(
					"errorInvoiceGeneration")
					+ rc.getRoute().getRouteNumber()
					+ " "
					+ rc.getRoute().getDescription()
					+ " - "
					+ rc.getDrivingDate().toString()
					+ ". "
					+ getResourceBundle().getString("errorTryAgainLater"));
		} else {
			pdRouteControl.completeRouteForOutscanBulk(routeControlID);
		}
	}

	// BEGINEN GETUNIQUEIEMINFOFORSCAN
	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode,
			int scanType, long inscanlDate, long pickListID, long customerID,
			ArrayList routeControlID) throws ServerArchipelException,
			ScanException {
		// Delegates with substitute mode switched off.
		return getUniqueItemInfoForScan(idCode, scanType, inscanlDate,
				pickListID, customerID, routeControlID, false);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode,
			int scanType, long inscanlDate, long customerID, long distributionPointID)
			throws ServerArchipelException, ScanException {
		// The inscan date is set on the shared ScanProcedures only for this lookup and reset to
		// the current time afterwards; if the lookup throws, the reset does not run and the given
		// date stays set.
		Date inscanDate = ABSDateUtils.fromLongToDate(inscanlDate);
		ScanProcedures sp = getScanProcedures();
		sp.setInscanDate(inscanDate);
		// Pick list ID, route controls and the last two arguments are passed as -1 or null because
		// this variant looks up by customer and distribution point only.
		UniqueItemScanInfo uisi = sp.getUniqueItemInfoForScan(IDCode, scanType,
				-1, customerID, null, false, distributionPointID, -1, -1);
		sp.setInscanDate(new Date(System.currentTimeMillis()));
		return uisi;
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForFlagScan(String idCode)
			throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemForFlagScan(idCode);
	}

	public ArrayList loadProductsForOutscanBulkByRoute(long routeControlID)
			throws ServerArchipelException {
		return pdActiveStockDelivery.loadProductsForOutscanBulkByRoute(routeControlID);
	}

	@AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
	public void cancelOutscanBulkPutUpByRoute(long activeStockDeliveryID,
			String primaryID, long uniqueItemID) throws ServerArchipelException,
			ScanException {
		getScanProcedures().cancelOutscanBulkPutUpByRoute(
				activeStockDeliveryID, primaryID, uniqueItemID);
	}

	public BulkPutUpRouteView loadRouteForOutscanBulkByRoute(long routeControlID) throws ServerArchipelException 
	{
		return pdActiveStockDelivery.loadRouteForOutscanBulkByRoute(routeControlID);
	}
	// END ROUTE BULK PUTUP

	public ArrayList loadAllRoutesForFullLoadStatusControl(long fromDate,
			long toDate, int status) throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllRoutesForFullLoadStatusControl(
				ABSDateUtils.fromLongToDate(fromDate), ABSDateUtils
						.fromLongToDate(toDate), status);
	}

	public ArrayList loadAllProductGroupsForFullLoadStatusControl(long fromDate,
			long toDate, SelectionCriteria sc) throws ServerArchipelException {
		return pdActiveStockDelivery
				.loadAllProductGroupsForFullLoadStatusControl(ABSDateUtils
						.fromLongToDate(fromDate), ABSDateUtils
						.fromLongToDate(toDate), sc);
	}

	public ArrayList loadAllProductsForFullLoadStatusControl(long fromDate,
			long toDate, SelectionCriteria sc) throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllProductsForFullLoadStatusControl(ABSDateUtils
						.fromLongToDate(fromDate), ABSDateUtils
						.fromLongToDate(toDate), sc);
	}

	public ArrayList loadAllRouteProductsForFullLoadStatusControl(long routeControlID, SelectionCriteria sc) throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllRouteProductsForFullLoadStatusControl(routeControlID, sc);
	}

	public boolean isWorkOrderLineLinkedToPickList(
			long workOrderLineID, ArrayList possibleStatuses) throws ServerArchipelException {
		return pdWorkOrderLine.isWorkOrderLineLinkedToPickList(workOrderLineID, possibleStatuses);
	}

	// //////////////////////
	// Shipment List WO
	// /////////////////////

	@AbsTransactional(doCommit = true)
	public ArrayList processWOScanForShipmentList(String idCode,
			long shipmentListId, long shipToBUId, long supplyingStockRoomId,
			int transportUnitNo) throws ServerArchipelException {
		// Shipment procedures are fetched from the container on each call rather than held as a
		// field.
		ShipmentProcedures shipmentProcedures = Main
				.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanWOForShipmentList(idCode,
				shipmentListId, shipToBUId, supplyingStockRoomId, transportUnitNo);
	}

	// //////////////////////
	// Shipment List OR
	// /////////////////////

	@AbsTransactional(doCommit = true)
	public long processORPackScanForAddToShipmentList(String idCode,
			long shipmentListId, long shipToBUId, long shipByBUId, int transportUnitNo)
			throws ServerArchipelException {
		ShipmentProcedures shipmentProcedures = Main
				.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanORPackForAddToShipmentList(
				idCode, shipmentListId, shipToBUId, shipByBUId, transportUnitNo);
	}

	@AbsTransactional(doCommit = true)
	public boolean processORPackScanForReceiveShipmentList(String idCode, long shipmentListId, long shipByBUId)
			throws ServerArchipelException {
		ShipmentProcedures shipmentProcedures = Main
				.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanORPackForReceiveShipmentList(idCode, shipmentListId, shipByBUId);
	}

	public ArrayList<IssueHistory> getItemsOnShipmentList(ArrayList<DTONumber> sllIds) throws ServerArchipelException {
		return pdIssueHistory.getItemsOnShipmentList(sllIds);
	}

	/**
	 * uniqueItemId is accepted but not passed on; removal goes by issue history and shipment list
	 * line only.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteItemFromShipmentList(long issueHistoryId, long shipmentListLineId, long uniqueItemId) throws ServerArchipelException{
		ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.deleteItemFromShipmentList(issueHistoryId, shipmentListLineId);
	}
	
	@AbsTransactional(doCommit = true)
	public void deleteItemFromShipmentListOR(DTOShipmentListLineORPack shipmentListLineORPack, String shipmentListNoAndTransportUnitNo) throws ServerArchipelException{
		ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.deleteItemFromShipmentListOR(shipmentListLineORPack, shipmentListNoAndTransportUnitNo);
	}
	
	@AbsTransactional(doCommit = true)
	public void cancelItemFromShipmentListOR(List<DTOShipmentListLineORPack> shipmentListLineORPacks) throws ServerArchipelException{
		ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.cancelItemFromShipmentListOR(shipmentListLineORPacks);
	}

	// BEGINEN GETUNIQUEIEMINFOFORSCAN
	@AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode,
			int scanType, long inscanlDate, long pickListID, long customerID,
			ArrayList routeControlID, boolean isSubstituteMode)
			throws ServerArchipelException, ScanException {
		// Same date handling as the distribution point variant: the inscan date is applied for
		// this lookup only and reset to now once it returns normally.
		Date inscanDate = ABSDateUtils.fromLongToDate(inscanlDate);
		ScanProcedures sp = getScanProcedures();
		UniqueItemScanInfo uisi;
		sp.setInscanDate(inscanDate);
		// The distribution point and the last two arguments are -1 here, so the lookup runs by
		// pick list, customer and route controls.
		uisi = sp.getUniqueItemInfoForScan(idCode, scanType, pickListID,
				customerID, routeControlID, isSubstituteMode, -1, -1, -1);
		sp.setInscanDate(new Date(System.currentTimeMillis()));

		return uisi;
	}
	// END getUniqueItemInfoForScan

	@AbsTransactional(doCommit = true)
	public ArrayList generatePackingNoteFromShipmentList(CallbackObject progress, long employeeID,
			List<RouteControl> routeControls, List<CustomerLink> customers,
			List<DepartmentLink> departments,
			List<DistributionPointLink> distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId,
			long internalPlantDepartmentId,
			HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			int deliveryDateSelectionMode, boolean finalizePackingNotes,
			int plantDepartmentSelection, long deliveryScansReferenceDateL,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, 
			ArrayList workOrderIDs, ArrayList shipmentListIDs) 	throws ServerArchipelException {
		
		// Progress and errors of the whole generation are reported through this listener, which is
		// always ended in the finally block.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(progress,"ShipmentList", "GeneratePackingNoteFromShipmentList", getSession());
		try {
			// Items are selected only by work order and shipment list IDs; the other filters are
			// -1 or null.
			ArrayList items = pdUniqueItemNonPool.getUniqueItemsForOutscanWorkOrdersInBatch(-1, -1, -1, -1, -1, workOrderIDs, shipmentListIDs, null, null);

			// Delivery scans are created for these items first, because packing notes below are
			// generated from delivery scans.
			scanService.generateDeliveryScanForOutScanWorkOrdersInBatch(proxyPL, items, ABSDateUtils.fromLongToDate(ldeliveryDate));
			
			proxyPL.setMessage(getResourceBundle().getString("msgPackingNotes"));
			DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
			// The generator is set up with the shipment list status control dialog code, not the
			// dialogCode parameter.
			PropertiesChecked dnpProp = new PropertiesChecked(null);
			dnpProp.setProperty("dialogCode", "ShipmentListStatusControl");
			dnp.initialize(dnpProp);
			DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
			buDto.setProcessingBusinessUnitID(processingBusinessUnitId).setInternalBusinessUnitId(internalBusinessUnitId);
			
			PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
			pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId).setBjc(bjc).setBuDto(buDto);
			DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
			po.setEmployeeID(employeeID).setDeliveryDate(ABSDateUtils.fromLongToDate(ldeliveryDate)).setBuDto(buDto);
			// Generation is limited to the given shipment lists; lines are only marked as delivery
			// note generated after it returns without an exception.
			dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments, distributionPoints, null,
					deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, null, null, -1, shipmentListIDs, null, po, pnlpo);
			pdShipmentListLine.updateShipmentListLineDNGenerated(shipmentListIDs);
		} catch (Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
		// The result is always a new empty list; the outcome is reported only through the progress
		// listener.
		return new ArrayList<Object>();
	}

    @Override
    @AbsTransactional(doCommit = true)
    public PackingNote createPackingNoteForCRBL(UniqueItemScanInfo uisi, long plantDepID) throws ServerArchipelException {

        PackingNote pn = null;
        UniqueItemPool uip = new UniqueItemPool(uisi.getId());
        pdUniqueItem.load(uip);

        //no distribution point set: look one up for the item, else take the customer's first one
        if (uip.getDistributionPoint() == null) {
            DistributionPoint dip = pdDistributionPoint.getDistributionPointForUniqueItemCRBL(uip.getID());

            if (dip != null)
                uip.setDistributionPoint(dip);
            else {
                dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(uisi.getCustomerID());
                uip.setDistributionPoint(dip);
            }
        }

        //check if packing note already exists for uniqueItem -> get the PN information
        //if packing note exists return that packing note
        long pnID = pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, uip.getDistributionPoint().getID());
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            pdPackingNote.load(pn);
        } else {//if packing note doesn't exist -> create new one
            UniqueItemRoute uir = new UniqueItemRoute(uip.getID());
            // If no route row exists, uir stays an unloaded object with only the item ID, and its
            // planned out date, route and stop read as unset, which sends the dates below to their
            // fallbacks.
            if (pdUniqueItemRoute.existsUniqueItemRouteForUI(uisi.getId()))
                pdUniqueItemRoute.load(uir);
            uip.setUniqueItemRoute(uir);
            //fill packing note properties
            pn = new PackingNote();
            //get new number for packing note
            pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
            pn.setEmployee(null);
            pn.setProductionDate(new Date(System.currentTimeMillis()));
            pn.setDeliveryDate(uip.getUniqueItemRoute().getPlannedOutDate() != null ? uip.getUniqueItemRoute().getPlannedOutDate() : new Date(System.currentTimeMillis()));
            pn.setDistributionPoint(uip.getDistributionPoint());
            //get the delivery point for the distribution point
            DeliveryPoint delP = pdDeliveryPoint.getDeliveryPointForDistribPoint(uip.getDistributionPoint().getID());
            pn.setDeliveryPoint(delP);
            pn.setPlantDepartment(new PlantDepartment(plantDepID));
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));
            pn.setRemark(uip.getDistributionPoint().getRemarkOnPackingNote());
            pn.setProcessBU(getSession().getCurrentBusinessUnit());
            // The product is looked up separately when the item row lacks it; if none is found,
            // uip.getProduct() stays null and the business unit lookups right after fail.
            if (uip.getProduct() == null) {
                long prodID = pdUniqueItem.getProductForUniqueItem(uip.getID());
                if (prodID > 0) {
                    Product p = new Product(prodID);
                    pdProduct.load(p);
                    uip.setProduct(p);
                }
            }
            pn.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(uisi.getCustomerID(), uip.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
            pn.setRoute(uip.getUniqueItemRoute().getPlannedOutRoute());
            pn.setStop(uip.getUniqueItemRoute().getPlannedOutStop());
            // The route control comes from the planned out stop, so a note without a planned stop
            // has no route control and the status step below is skipped.
            pn.setRouteControl(uip.getUniqueItemRoute().getPlannedOutStop() != null ? uip.getUniqueItemRoute().getPlannedOutStop().getRouteControl() : null);
            pn.setCleanReturn(false);
            pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
            pn.setSequenceNumber(((byte) 1));
            pn.setInvoiceBU(new BusinessUnit(pdCustomerActivities.getInvoiceBUForProduct(uisi.getCustomerID(), uip.getProduct().getID())));
            //set origin 2 to identify that packingnote is created because of CleanRoomScan
            pn.setOrigin(2);
            // Original date and end date for use are chosen the same way: the item's planned
            // delivery date first, then the route's planned out date, then today.
            if (uip.getPlannedDeliveryDate() != null) {
                pn.setOriginalDate(uip.getPlannedDeliveryDate());
                pn.setEndDateForUse(uip.getPlannedDeliveryDate());
            } else if (uip.getUniqueItemRoute().getPlannedOutDate() != null) {
                pn.setOriginalDate(uip.getUniqueItemRoute().getPlannedOutDate());
                pn.setEndDateForUse(uip.getUniqueItemRoute().getPlannedOutDate());
            } else {
                pn.setOriginalDate(new Date(System.currentTimeMillis()));
                pn.setEndDateForUse(new Date(System.currentTimeMillis()));
            }
            // The department given with the scan determines the customer attached to the
            // distribution point of the new note, not the customer passed as uisi's customer ID.
            Department dep = new Department(uisi.getDepartmentID());
            pdDepartment.load(dep);
            Customer cust = new Customer(dep.getCustomer().getID());
            pdCustomer.load(cust);
            dep.setCustomer(cust);
            pn.getDistributionPoint().setDepartment(dep);
            //store packing note in database
            pn.setID(pdPackingNote.create(pn));
        }

        //check packingstatus of routecontrol, set 3 if it is 2
        RouteControl rc = pn.getRouteControl();
        if (rc != null && rc.getPackingstatus() == 2) {
            rc.setPackingstatus(3);
            pdRouteControl.store(rc);
        }
        return pn;
    }

    @Override
    public PackingNoteLine createPackingNoteLineForCRBL(long uiID, PackingNote pn) throws ServerArchipelException {

        PackingNoteLine pnl = null;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);

        //check if pnl exists for packing note, product, size and finishing method -> get the pnl
        long pnlID = pdPackingNoteLine.existsPackingNoteLineForPNAndUI(pn.getID(), uip.getProduct().getID(), uip.getSizeDefinition().getID(), uip.getFinishingMethod().getID());
        // An existing line for the same product, size and finishing method is reused and counted
        // up by one, so one line accumulates every matching item on this packing note. Neither
        // branch stores the line; the caller must persist it.
        if (pnlID > 0) {//if exist -> return
            pnl = new PackingNoteLine(pnlID);
            pdPackingNoteLine.load(pnl);
            //update new delivered amount  of packing note line
            pnl.setDeliveredAmount(pnl.getDeliveredAmount() + 1);
        } else {//if not exist, create new packing note line
            pnl = new PackingNoteLine();
            pnl.setPackingNote(pn);
            pnl.setPackingSequence(uip.getProduct().getPackingSequence());
            pnl.setProduct(uip.getProduct());
            pnl.setSizeDefinition(uip.getSizeDefinition());
            pnl.setFinishingMethod(uip.getFinishingMethod());
            pnl.setDeliveredAmount(1);
            //to know if packing note line is created during CleanRoomScan
            pnl.setOrigin(2);
        }
        return pnl;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public PackingNote getPackingNoteForORPackCRBL(long plantDepID, long distributionPointID) throws ServerArchipelException {
        PackingNote pn = null;
        long pnID = pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, distributionPointID);
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            pdPackingNote.load(pn);
        }
        return pn;
    }

    @Override
    public ArrayList getSizeAndFinishingMethodCodes(long uniqueItemID) throws ServerArchipelException {
        return pdUniqueItem.getSizeAndFinishingMethodCodes(uniqueItemID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public PackingNote createPackingNoteForORPackCRBL(UniqueItemScanInfo uisi, long plantDepID, Customer customer, DistributionPoint distributionPoint) throws ServerArchipelException {

        PackingNote pn = null;
        UniqueItemPool uip = new UniqueItemPool(uisi.getId());
        pdUniqueItem.load(uip);
        //set selected distribuition point on UniqueItemPool
        uip.setDistributionPoint(distributionPoint);
        //set customer on uniqueitemscaninfo from dialog
        uisi.setCustomerID(customer.getID());
        //check if packing note already exists for uniqueItem -> get the PN information
        //if packing note exists return that packing note
        long pnID = pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, uip.getDistributionPoint().getID());
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            pdPackingNote.load(pn);
        } else {//if packing note doesn't exist -> create new one
            UniqueItemRoute uir = new UniqueItemRoute(uip.getID());
            if (pdUniqueItemRoute.existsUniqueItemRouteForUI(uisi.getId()))
                pdUniqueItemRoute.load(uir);
            uip.setUniqueItemRoute(uir);
            //fill packing note properties
            pn = new PackingNote();
            //get new number for packing note
            pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
            pn.setEmployee(null);
            pn.setProductionDate(new Date(System.currentTimeMillis()));
            pn.setDeliveryDate(uip.getUniqueItemRoute().getPlannedOutDate() != null ? uip.getUniqueItemRoute().getPlannedOutDate() : new Date(System.currentTimeMillis()));
            pn.setDistributionPoint(uip.getDistributionPoint());
            //get the delivery point for the distribution point
            DeliveryPoint delP = pdDeliveryPoint.getDeliveryPointForDistribPoint(uip.getDistributionPoint().getID());
            pn.setDeliveryPoint(delP);
            pn.setPlantDepartment(new PlantDepartment(plantDepID));
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));
            pn.setRemark(uip.getDistributionPoint().getRemarkOnPackingNote());
            pn.setProcessBU(getSession().getCurrentBusinessUnit());
            if (uip.getProduct() == null) {
                long prodID = pdUniqueItem.getProductForUniqueItem(uip.getID());
                if (prodID > 0) {
                    Product p = new Product(prodID);
                    pdProduct.load(p);
                    uip.setProduct(p);
                }
            }
            pn.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(uisi.getCustomerID(), uip.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
            pn.setRoute(uip.getUniqueItemRoute().getPlannedOutRoute());
            pn.setStop(uip.getUniqueItemRoute().getPlannedOutStop());
            pn.setRouteControl(uip.getUniqueItemRoute().getPlannedOutStop() != null ? uip.getUniqueItemRoute().getPlannedOutStop().getRouteControl() : null);
            pn.setCleanReturn(false);
            pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
            pn.setSequenceNumber(((byte) 1));
            pn.setInvoiceBU(new BusinessUnit(pdCustomerActivities.getInvoiceBUForProduct(uisi.getCustomerID(), uip.getProduct().getID())));
            //set origin 0 by ORPack
           pn.setOrigin(0);
            if (uip.getPlannedDeliveryDate() != null) {
                pn.setOriginalDate(uip.getPlannedDeliveryDate());
                pn.setEndDateForUse(uip.getPlannedDeliveryDate());
            } else if (uip.getUniqueItemRoute().getPlannedOutDate() != null) {
                pn.setOriginalDate(uip.getUniqueItemRoute().getPlannedOutDate());
                pn.setEndDateForUse(uip.getUniqueItemRoute().getPlannedOutDate());
            } else {
                pn.setOriginalDate(new Date(System.currentTimeMillis()));
                pn.setEndDateForUse(new Date(System.currentTimeMillis()));
            }
            // The department is resolved from the chosen customer and distribution point instead
            // of the scan's department ID; a null result fails on the next line.
            Department dep = pdDepartment.getDepartmentForCustomerDistributionPoint(customer.getID(), distributionPoint.getID(), true);


            Customer cust = new Customer(dep.getCustomer().getID());
            pdCustomer.load(cust);
            dep.setCustomer(cust);
            pn.getDistributionPoint().setDepartment(dep);
            //store packing note in database
            pn.setID(pdPackingNote.create(pn));
        }

        //check packingstatus of routecontrol, set 3 if it is 2
        RouteControl rc = pn.getRouteControl();
        if (rc != null && rc.getPackingstatus() == 2) {
            rc.setPackingstatus(3);
            pdRouteControl.store(rc);
        }
        return pn;
    }

    @Override
    public long getNoOfExistingModifications(long uniqueItemId) throws ServerArchipelException {
        return pdUniqueItem.getNoOfExistingModifications(uniqueItemId);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void addCleanRoomContainer(CleanRoomBoxLocation crbl) throws ServerArchipelException {

        // A box location is identified by workstation and location; an existing row for that pair
        // is updated, otherwise a new row is inserted.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WORKSTATION_ID", 1, crbl.getWorkstation().getID(), 9);
        sc.addCondition("LOCATION", 1, crbl.getLocation(), 9);
        ArrayList<CleanRoomBoxLocation> crbls = pdCleanRoomBoxLocation.getCollection(sc);
        boolean alreadyExists = !crbls.isEmpty();
        if (alreadyExists)
            pdCleanRoomBoxLocation.store(crbl);
        else
            pdCleanRoomBoxLocation.create(crbl);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public int getProductLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        return pdCleanRoomBoxLocation.getProductLocationForCleanRoom(crbl);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public boolean moveContainerForCleanRoom(CleanRoomBoxLocation fromLocationCRB, int toLocation) throws ServerArchipelException {
        return pdCleanRoomBoxLocation.moveContainer(fromLocationCRB, toLocation);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public boolean releaseLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        return pdCleanRoomBoxLocation.releaseLocation(crbl);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateCleanRoomBoxLocation(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        // The criteria built here are not passed on; the store call updates crbl by its own
        // identity.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WORKSTATION_ID", 1, crbl.getWorkstation().getID(), 9);
        sc.addCondition("LOCATION", 1, crbl.getLocation(), 9);
        pdCleanRoomBoxLocation.store(crbl);
    }

    @Override
    public ArrayList getCRBLsForPackingNoteAndWorkstation(long workstationID, long packingNoteID) throws ServerArchipelException {
        ArrayList crbls = null;
        ArrayList result = null;
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WORKSTATION_ID", 1, workstationID, 9);
        sc.addCondition("PACKINGNOTE_ID", 1, packingNoteID, 9);
        crbls = pdCleanRoomBoxLocation.getCollection(sc);
        // Returns null, not an empty list, when no location matches the workstation and packing
        // note; callers must check for null.
        if (crbls != null && !crbls.isEmpty()) {
            result = new ArrayList();
            //load product and container for every crbl and then add it to result
            Iterator it = crbls.iterator();
            CleanRoomBoxLocation crbl = null;
            while (it.hasNext()) {
                crbl = (CleanRoomBoxLocation) it.next();
                // The product is optional on a location, but the container is always loaded, so
                // every location here needs a container set.
                if (crbl.getProduct() != null) {
                    Product p = crbl.getProduct();
                    pdProduct.load(p);
                    p.setDescription(pdProduct.getProductDescriptionForProduct(p.getID()));
                    crbl.setProduct(p);
                }
                Container c = crbl.getContainer();
                pdContainer.load(c);
                crbl.setContainer(c);


                result.add(crbl);
            }
        }
        return result;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateBoxQuantityForCleanRoom(CleanRoomBoxLocation crbl, UniqueItemScanInfo uisi, long pnID, int dialogType) throws ServerArchipelException {
        // A non-zero result from undoOutscan is the only trigger for the rollback below; when it
        // returns 0 nothing else in this method runs, so item status, packing note line, box
        // quantity and location stay untouched.
        if (undoOutscan(uisi.getPrimaryID()) != 0) {
            //for dialog types 27 and 45 update the item's status
            if (dialogType == 27 || dialogType == 45) {
                UniqueItemPool ui = new UniqueItemPool(uisi.getId());
                pdUniqueItem.load(ui);
                ui.setStatus(new Status(appServerCache.getStatusID("OR", "20", getSession().getLocale())));
                ui.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
                pdUniqueItem.store(ui);
            }
            //get the packingnoteline, load it, update delivered amount and store it
            SelectionCriteria sc1 = new SelectionCriteria();
            sc1.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
            sc1.addCondition("PRODUCT_ID", 1, uisi.getProductID(), 9);
            sc1.addCondition("SIZEDEFINITION_ID", 1, uisi.getSizeID(), 9);
            sc1.addCondition("FINISHINGMETHOD_ID", 1, uisi.getFinishingMethodID(), 9);
            ArrayList pnls = pdPackingNoteLine.getCollection(sc1);
            if (!pnls.isEmpty()) {
                // Only the first matching line is adjusted; the lookup keys on packing note,
                // product, size and finishing method, the same combination used when the line was
                // created.
                PackingNoteLine pnl = (PackingNoteLine) pnls.get(0);
                // Reverses the +1 that createPackingNoteLineForCRBL adds per scanned item. There
                // is no floor here, so undoing more scans than were counted can drive the
                // delivered amount below zero.
                pnl.setDeliveredAmount(pnl.getDeliveredAmount() - 1);
                pdPackingNoteLine.store(pnl);
                //update the box quantity in packingnoteboxquantity
                pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnl.getPackingNote().getID(), pnl.getProduct().getID(), uniqueItemLoadService.getUniqueItem(uisi.getId()).getSizeDefinition().getID(), crbl.getContainer().getID(), true);
                // Keeps the clean room location's count in step with the packing note line: both
                // drop by one for the same undone item.
                crbl.setQuantity(crbl.getQuantity() - 1);
                pdCleanRoomBoxLocation.store(crbl);
            }
        }
    }

    @Override
    public boolean existsCRBLForOtherPN(long containerID) throws ServerArchipelException {
        return pdCleanRoomBoxLocation.existsCRBLForOtherPN(containerID);
    }

    @Override
    public PackingNote getPNForCRBLWorkstationPlantDep(long noteNumber, long wsPlantDepID) throws ServerArchipelException {
        return pdPackingNote.getPNForCRBLWorkstationPlantDep(noteNumber, wsPlantDepID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processPackingNoteForCRBL(String idCode, long wsPlantDepID) throws ServerArchipelException {
        // idCode must be a numeric note number; anything else throws NumberFormatException before
        // any lookup.
        PackingNote pn = pdPackingNote.getPNForCRBLWorkstationPlantDep(Long.parseLong(idCode), wsPlantDepID);
        if (pn != null) {
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));
            // Only a route control that is set, has a positive ID and sits at packing status 2 is
            // moved to 3; the note itself is stored with status PN 20 in any case.
            if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0 && pn.getRouteControl().getPackingstatus() == 2) {
                RouteControl rc = pn.getRouteControl();
                rc.setPackingstatus(3);
                pn.setRouteControl(rc);
                pdRouteControl.store(rc);
            }
            pdPackingNote.store(pn);
        }
    }

    @Override
    public ArrayList<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
        return pdUniqueItemNonPool.getReplacedItemsForWorkOrder(workOrderID);
    }

    @Override
    public ArrayList<IssueHistory> getIssuedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
        return pdIssueHistory.getIssuedItemsForWorkOrder(workOrderID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusType) throws ServerArchipelException {
        pdCart.updateCartStatusForScan(cartID, sterilizationRunID, statusType);
    }

    public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemORPack(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getCollectionUniqueItemORPack(sc);
    }

    public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPool(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getCollectionUniqueItemPoolOrNonPool(sc);
    }

	public int getCountUniqueItemForPackingNote(long packingNoteID, int packType) throws
			ServerArchipelException {
		// pack type 2 counts OR packs, any other type pool or non-pool items
		if (packType == 2) {
			return pdUniqueItem.getCountUniqueItemORPack(packingNoteID);
		}
		return pdUniqueItem.getCountUniqueItemPoolOrNonPool(packingNoteID);
	}

	public boolean existsUIforPoolNonPool(String IDCode, long packingNoteID) throws
			ServerArchipelException {
		return pdUniqueItem.existsUIforPoolNonPool(IDCode, packingNoteID);
	}

	public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteID, String IDCode) throws ServerArchipelException {
		return pdDeliveryScan.existsDeliveryScanOrScanForPackingNoteAndUniqueItem(packingNoteID, IDCode);
	}

	public boolean existsUIforDisconnectORPacks(String IDCode, long businessUnitID) throws
			ServerArchipelException {
		return pdUniqueItem.existsUIforDisconnectORPacks(IDCode, businessUnitID);
	}

	public DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(String idCode, long packingNoteId, boolean forORPack, boolean forCustomerPackingNote)
			throws ServerArchipelException {
		return pdUniqueItem.getDTOUniqueItemForUndoOutScanByIDCode(idCode, packingNoteId, forORPack, forCustomerPackingNote);
	}

	@AbsTransactional(doCommit = true)
	public void updateStayStatus(long uiID) throws ServerArchipelException {
		try {
			// The stay ID comes from the server cache for the fixed pair 1 and 30 in the session
			// locale; handleUniqueItemAtCustomer uses the same pair, so both mark the item the
			// same way.
			long stayID = appServerCache.getStayID(1, 30, this.getSession().getLocale());
			pdUniqueItem.updateStayStatus(uiID, stayID, false);
			// The item is read after its stay status is updated, so the cancelled transaction is
			// built from the new state.
			UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uiID);

			scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public int getAssembledQtyForPNL(long pnlID) throws ServerArchipelException {
		return pdPackingNoteLine.getAssembledQtyForPNL(pnlID);
	}

	@AbsTransactional(doCommit = true)
	public void handleUniqueItemAtCustomer(String IDCode) throws ServerArchipelException {
		UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(this.getSession().getCurrentBusinessUnit().getID(), IDCode, true);

		// Items that are not at the customer are left untouched, so calling this for any scanned
		// code is harmless.
		if (pdUniqueItem.isAtCustomer(ui.getID())) {
			long stayID = appServerCache.getStayID(1, 30, this.getSession().getLocale());

			pdUniqueItem.updateStayStatus(ui.getID(), stayID, false);
			this.scanService.createNewTransactionWithStatusCancelled(ui, null);
		}
	}

	public boolean existsIDCodeRangeMarkedForGenerateCodes(int packageType, long businessUnitID) throws ServerArchipelException {
		UniqueIdConfiguration uniqueIdConfiguration = pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, businessUnitID);
		// A code range counts as marked for generation only when a generate configuration exists
		// for this package type and business unit.
		return (uniqueIdConfiguration != null);
	}

	@AbsTransactional(
			doCommit = true,
			throwToCaller = ScanException.class)
	public void processOutScanFromScansAndCounts(long uiID, long newFmID, long customerID, long refDate, long depID, long dipID, ArrayList scanFlags)
			throws ServerArchipelException, ScanException {
		// The department ID is accepted but not passed on; only the distribution point is used.
		getScanProcedures().processOutScanFromScansAndCounts(uiID, newFmID, customerID, ABSDateUtils.fromLongToDate(refDate), dipID, scanFlags);
	}

	@AbsTransactional(
			doCommit = true,
			throwToCaller = ScanException.class)
	public void processOutScanFromOutscanSortBatch(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo, ArrayList scanFlags) throws ServerArchipelException, ScanException {
		getScanProcedures().processOutScanFromOutscanSortBatch(poolOutScanInfo, scanFlags);
	}


	@AbsTransactional(
			doCommit = true,
			throwToCaller = ScanException.class)
	public void processPoolOutscanFromCleanroomBatch(String cleanRoomBatchNumber, long cleanroomBatchId, long uiID, long customerID, long depID, long dipID, ArrayList scanFlags, String customerContainer, double productWeight, boolean updateCleanroomBatchStatus)
			throws ServerArchipelException, ScanException {
		getScanProcedures().processPoolOutscanFromCleanroomBatch(cleanRoomBatchNumber, cleanroomBatchId, uiID, customerID, depID, dipID, scanFlags, customerContainer, productWeight, updateCleanroomBatchStatus);
	}

	public ArrayList<ResidualValueHistory> getAllResidualValueHistorys(SelectionCriteria sc) throws ServerArchipelException {
		return pdResidualValueHistory.getCollection(sc);
	}

	@AbsTransactional(doCommit = true)
	public void deleteContentsForBatch(long multiReadScanBatchId, ArrayList<String> idCodes) throws ServerArchipelException {
		pdMultiReadScanBatchContents.deleteContentsForBatch(Transaction.getConnection(), multiReadScanBatchId, idCodes);
	}

	public ArrayList<CustomerRagReason> getAllCustomerRagReasons(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomerRagReason.getCollection(sc);
	}

	public ArrayList<DTOCustomerForRagReason> getAllCustomersForRagReason(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomerRagReason.getAllCustomersForRagReason(sc);
	}

	@AbsTransactional(doCommit = true)
	public void updateCustomerRagReasons(ArrayList customerRagReasons) throws ServerArchipelException {
		pdCustomerRagReason.updateCustomerRagReasons(customerRagReasons);
	}

	@AbsTransactional(doCommit = true)
	public void deleteCustomerRagReasons(long customerID, long ragReasonID) throws ServerArchipelException {
		pdCustomerRagReason.deleteCustomerRagReasons(customerID, ragReasonID);
	}

	public String getBusinessUnitInformationForUniqueItem(String idCode) throws ServerArchipelException {
		return scanService.getBusinessUnitInformationForUniqueItem(idCode);
	}

	public UniqueItemScanInfo validateAndReturnDataFromUisi(UniqueItemScanInfo uisi, long custID, long date, int useTreatmentCheck, boolean settingCheckOnSiteInvLimit3) throws ServerArchipelException {
		// The finishing method is replaced with the one from the customer's product list for the
		// given date before any check below uses it.
		uisi.setFinishingMethodID(pdProductListPerCustomer.getPLPCFinishingMethodForUISI(custID, uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), date));

		if (useTreatmentCheck == 1) {
			uisi.setTreatmentCheckNeeded(treatmentCheckNeeded(-1, uisi));
			uisi.setFlags(getAllUniqueItemFlags(uisi.getId(), false));
		}

		// The limit check signals an excess by throwing; its message must be a plain integer, or
		// parseInt throws NumberFormatException out of this method.
		if (settingCheckOnSiteInvLimit3) {
			try {
				deliveryService.checkOnSiteInvLimitCircInventory(custID, uisi.getProductID(),
						uisi.getSizeID(), uisi.getFinishingMethodID(),
						1, ABSDateUtils.fromLongToDate(date));
			} catch (Exception e) {
				// the exception message carries the quantity over the limit
				uisi.setQtyCheckOnSiteInvLimit3(Integer.parseInt(e.getMessage()));
			}
		}

		return uisi;
	}

	public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		return scanService.getProductListPerCustomer(customerID, productID, sizeDefinitionID, finishingMethodID, ldate);
	}

	public ProductListPerCustomer getProductListPerCustomerForCPL(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate)
			throws ServerArchipelException {
		return scanService.getProductListPerCustomerForCPL(customerID, productID, sizeDefinitionID, finishingMethodID, ldate);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList<WebOrder> confirmORPackForWeb(WEBUser webUser, Customer customer) throws ServerArchipelException {
		ArrayList<WebOrder> ordersToProcess = new ArrayList<WebOrder>();

		ABSResourceBundle res = null;

		if (customer.getDefaultBU().getPlant().getLanguage() != null) {
			// The language code is read as a two-letter language, one separator character and a
			// country part, so a code such as "nl_BE" gives locale nl_BE; a code shorter than
			// three characters throws StringIndexOutOfBoundsException here.
			Locale locale = new Locale(customer.getDefaultBU().getPlant().getLanguage().getCode().substring(0, 2).toLowerCase(), customer.getDefaultBU().getPlant().getLanguage().getCode().substring(3).toUpperCase());
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
		} else {
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res");
		}

		// The same file name is rebuilt in sendMailToConfirmORPackForWeb, which attaches this log
		// and then deletes it, so both places must keep the name and folder in step.
		String fileName = "WebOrders_" + webUser.getID() + "_" + customer.getNumber() + ".txt";
		String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		String file = path + File.separatorChar + fileName;

		Session dummySession = serverSessionMgr.createDummySession(null);
		dummySession.setBusinessUnit(customer.getDefaultBU());

		try {
			File dir = new File(path);

			if (!dir.isDirectory()) {
				dir.mkdir();
			}

			// The writer opens with append set to false, so each confirmation replaces any earlier
			// log for the same web user and customer.
			try (FileWriter fw = new FileEncodingWriter(file, false);
					PrintWriter logpw = new PrintWriter(fw)) {

				// Work below runs under a dummy session bound to the customer's default business
				// unit; the finally block ends it, even when opening the log file fails before
				// this line is reached.
				ServerSessionMgr.startNestedSession(dummySession);

				long now = System.currentTimeMillis();
				Date date = new Date(now);
				Format format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

				logpw.println(res.getString("orscanning.mail.title"));
				logpw.println(res.getString("orscanning.mail.by") + " " + webUser.getLoginName());
				logpw.println(res.getString("orscanning.mail.confirmdate") + " " + format.format(date));

				SelectionCriteria sc = new SelectionCriteria();
				// Only packs still at process status 0 are picked up; each is set to 1 at the end
				// of the loop, so running the method again does not order the same pack twice.
				sc.addCondition("PROCESSSTATUS", 1, Integer.valueOf(0), 9);
				sc.addCondition("WEBUSER_ID", 1, Long.valueOf(webUser.getID()), 9);
				sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);

				ArrayList<OrderedUsedORPack> ouorpList = pdOrderedUsedORPack.getCollection(sc);

				for (OrderedUsedORPack ouorp : ouorpList) {
					UniqueItem ui;

					// Every pack is loaded as a pool item whatever its stored kind, and the
					// customer is attached to its department when it has one, otherwise to the
					// item directly.
					ui = new UniqueItemPool(ouorp.getUniqueItemID());
					pdUniqueItem.load(ui);

					if (ui.getDepartment() != null) {
						ui.getDepartment().setCustomer(customer);
					} else {
						ui.setRelatedCustomer(customer);
					}

					// An open web order for this customer and web user is reused, so all packs in
					// one run, and in later runs while the order is still found, land on a single
					// order.
					WebOrder wo = pdWebOrder.getWebOrderForWeb(0L, customer.getID(), webUser.getID());

					if (wo == null) {
						wo = new WebOrder();
						wo.setProcessingBusinessUnit(ui.getBusinessUnit());
						wo.setCustomer(customer);
						wo.setOrderEntryDate(new Date(now));

						// The delivery date is the customer's next delivery day starting from
						// tomorrow, so an order confirmed today is never planned for today.
						java.sql.Date deliveryDate = customerService.getNextDeliveryDateForCustomer(customer.getID(), ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), 1));
						wo.setDeliveryDate(deliveryDate);
						wo.setOverruleDelStd("Y");
						wo.setStatus(0);
						wo.setCreationWebUser(webUser);
						wo.setWebUser(webUser);
						wo.setOrigin(2);
						wo = pdWebOrder.createWebOrder(wo, false);
					}

					// The order list must hold each web order once even though the lookup returns
					// the same order for every pack; IDs are compared because a fresh instance
					// comes back on each lookup.
					boolean alreadyAdded = false;

					for (WebOrder w : ordersToProcess) {
						if (w.getID() == wo.getID()) {
							alreadyAdded = true;
							break;
						}
					}

					if (!alreadyAdded) {
						ordersToProcess.add(wo);
					}

					WebOrderLine wol = pdWebOrderLine.getWebOrderLineForWeb(wo.getID(), ouorp.getDistributionPoint().getID(), ouorp.getProduct().getID(), ouorp.getSizeDefinition().getID(), ouorp.getFinishingMethod().getID(), ouorp.getWebUser().getID());

					// A matching line for the same distribution point, product, size, finishing
					// method and web user gains one unit per pack; for example three such packs
					// give one line with quantity 3.
					if (wol != null) {
						wol.setQuantityOrdered(wol.getQuantityOrdered() + 1);
						pdWebOrderLine.store(wol);
					} else {
						wol = new WebOrderLine();
						wol.setWebOrder(new WebOrder(wo.getID()));
						wol.setDistributionPoint(ouorp.getDistributionPoint());
						wol.setProduct(ouorp.getProduct());
						wol.setSizeDefinition(ouorp.getSizeDefinition());
						wol.setFinishingMethod(ouorp.getFinishingMethod());
						wol.setCreationWebUser(ouorp.getWebUser());
						wol.setWebUser(ouorp.getWebUser());
						wol.setQuantityOrdered(1);
						wol.setID(pdWebOrderLine.create(wol));
					}

					// The in-scan needs the line just stored or created, so it has to come after
					// the line is saved; the login name is cut to 12 characters.
					this.getScanProcedures().registerInscanORPack(ui, 27, wol, webUser.getTruncatedLoginName(12));

					ouorp.setProcessStatus(1);
					pdOrderedUsedORPack.store(ouorp);
				}

				// Orders are processed only after every pack is booked, and the processing writes
				// to the same log that is mailed later.
				stockCountingService.processWebOrders(customer.getID(), webUser.getID(), ordersToProcess, false, logpw, customer.getDefaultBU().getPlant().getLanguage());

				fw.flush();
			}
		} catch (IOException | ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		return ordersToProcess;
	}

	@AbsTransactional(doCommit = true)
	public void sendMailToConfirmORPackForWeb(WEBUser webUser, Customer customer, ArrayList<OrderedUsedORPack> ouorpList) throws ServerArchipelException {

		ABSResourceBundle res = null;

		if (customer.getDefaultBU().getPlant().getLanguage() != null) {
			Locale locale = new Locale(customer.getDefaultBU().getPlant().getLanguage().getCode().substring(0, 2).toLowerCase(), customer.getDefaultBU().getPlant().getLanguage().getCode().substring(3).toUpperCase());
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
		} else {
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res");
		}

		BusinessUnit bu = customer.getDefaultBU();

		try {
			String fileName = "WebOrders_" + webUser.getID() + "_" + customer.getNumber() + ".txt";
			String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
			String file = path + File.separatorChar + fileName;

			// Without a recipient address on the business unit nothing is sent and the pack e-mail
			// status stays unchanged.
			if (bu.getRecipientEmailAddressNoErros() != null) {

				SelectionCriteria sc4 = new SelectionCriteria();
				sc4.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
				sc4.addCondition("documentType", 1, Long.valueOf(21L), 9);

				ArrayList alEmailSettings = pdEmailSetting.getCollection(sc4);

				// Exactly one e-mail setting for document type 21 must exist for the plant; none
				// or several stop the mailing with an error.
				if ((alEmailSettings == null) || (alEmailSettings.size() != 1)) {
					throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " " + bu.getPlant().getCode() + " " + getResourceBundle().getString("msgEmail2"));
				}

				String customerContactPersonEmailAdress = null;

				// A missing contact person address is only logged, and the mail then goes to the
				// business unit address alone.
				try {
					customerContactPersonEmailAdress = pdBusinessUnitOrderingCustomer.getContactPersonEmailforBuOrdering(customer.getID());
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Could not retrieve Contact Person e-mail");
				}

				MailSender mailSender = billingService.getMailSender(bu.getPlant().getID());
				EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);

				int toAddressesSize = customerContactPersonEmailAdress != null ? 2 : 1;

				String[] to = new String[toAddressesSize];
				to[0] = bu.getRecipientEmailAddressNoErros();

				if (customerContactPersonEmailAdress != null) {
					to[1] = customerContactPersonEmailAdress;
				}

				String[] toCC = new String[]{emailSetting.getToCC()};
				String[] toBCC = new String[]{emailSetting.getToBCC()};

				// CC and BCC are passed as null rather than as a one-element array holding null
				// when the setting has no address.
				mailSender.sendEmail(to, toCC[0] == null ? null : toCC, toBCC[0] == null ? null : toBCC, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), file);

				// The attached log is deleted only after sending, so a failed send leaves it in
				// place for a retry.
				File f = new File(file);

				if (f.exists()) {
					try {
						f.delete();
					} catch (Exception eee) {
					}
				}

				// Pack e-mail status is updated only after the mail was sent and the file removed.
				pdOrderedUsedORPack.updateEmailStatus(ouorpList);
			}
		} catch (Exception e) {
			// Every failure inside the block, including the settings check, is logged and thrown
			// again with a message naming the recipient address.
			String userMessage = res.getString("error.send.mail") + " " + bu.getRecipientEmailAddressNoErros() + ". ";
			ExceptionHandlerServer.handleWithLogOnly(e, userMessage);
			throw new ServerArchipelException(userMessage, e);
		}
	}

	@AbsTransactional(
			doCommit = true,
			throwToCaller = ScanException.class)
	public void processRepairScan(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanDate, long qualityTestTypeID, long pickListID, long employeeID, long washingProcessID) throws ServerArchipelException, ScanException {

		ScanProcedures scanProcedures = getScanProcedures();

		UniqueItem ui = scanProcedures.getCurrentUniqueItem(uiID);

		// The item is loaded directly when the scan procedures hold no current item for this ID.
		if (ui == null) {
			ui = uniqueItemLoadService.getUniqueItem(uiID);
		}

		// Distribution points of pool items are completed before the batch undo and scan, which
		// may read their related information.
		if (ui instanceof UniqueItemPool) {

			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui).getDistributionPoint());
			}

			if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui).getLastDistributionPoint());
			}
		}

		// The out-scan sort batch is undone before the repair scan is processed; 4 is used with
		// the no-delivery-reasons module, otherwise 0.
		scanProcedures.undoOutscanSortBatch(ui.getPrimaryID(), scanService.hasModuleNoDeliveryReasons() ? 4 : 0);

		scanProcedures.processScan(uiID, scanFlags, scantype, accept, cleanroomBatchNumber, ABSDateUtils.fromLongToDate(inscanDate), qualityTestTypeID, pickListID, employeeID, washingProcessID, null, -1L, null, -1L, null, null, 0.0, -1L, -1L, -1L);
	}

    /***
     * Validates a scanned used OR pack for the web user and registers it as an ordered used OR pack.
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public OrderedUsedORPack validateOrderedUsedORPack(final Locale locale, final String idCode, final long customerId,
                                                       final BusinessUnit defaultBusinessUnt, final long webUserId, final String webUserLoginName,
                                                       final WebLanguagesDTO webLanguages) throws ServerArchipelException, ScanException {
        final ABSResourceBundle res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
        OrderedUsedORPack ouorp = null;
        try {
            final Session dummySession = serverSessionMgr.createDummySession(null);
            dummySession.setBusinessUnit(defaultBusinessUnt);
            try {
                ServerSessionMgr.startNestedSession(dummySession);
                // The dummy session carries the default business unit and is nested for the lookup
                // and every write below. The finally block always ends it, including when a
                // ScanException is thrown.
                final UniqueItem ui = (UniqueItem) scanService.getUniqueItem(idCode, false, true, false);
                if (ui == null) {
                    throw new ScanException(res.getString("error.errorUINotExists"));
                }

                // The current assignment wins over the last link for both item kinds. When only a
                // link exists, a new DistributionPoint is built from the link's ID alone, and
                // loadDepartmentInfo then fills in its department.
                DistributionPoint distributionPoint = null;
                if (ui instanceof UniqueItemNonPool) {
                    if (((UniqueItemNonPool) ui).getWearerEmployment() != null) {
                        distributionPoint = ((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint();
                    } else if (((UniqueItemNonPool) ui).getLastWearerEmpLink() != null &&
                            ((UniqueItemNonPool) ui).getLastWearerEmpLink().getDistributionPoint() != null) {
                        distributionPoint = new DistributionPoint(((UniqueItemNonPool) ui).getLastWearerEmpLink().getDistributionPoint().getID());
                    }
                }
                if (ui instanceof UniqueItemPool) {
                    if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                        distributionPoint = ((UniqueItemPool) ui).getDistributionPoint();
                    } else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
                        distributionPoint = new DistributionPoint(((UniqueItemPool) ui).getLastDistributionPointLink().getID());
                    }
                }
                // This runs before the null checks below, so it is reached with a null
                // distribution point when neither the item nor its links carry one.
                pdDistributionPoint.loadDepartmentInfo(distributionPoint);

                // Only pool type 3 is accepted here. The check runs after the distribution point
                // is resolved, so a non-OR-pack item is reported as such even when it also has no
                // distribution point.
                if (ui.getPoolItem() != 3) {
                    throw new ScanException(res.getString("error.errorUINotORPack"));
                }
                if (distributionPoint == null) {
                    //the unique item is not delivered to any distribution point
                    throw new ScanException(res.getString("error.errorUniqueItemWithoutDistributionpoint"));
                }
                // After loadDepartmentInfo, a missing department means the distribution point has
                // no department, and that is reported as a pack delivered to another customer.
                if (distributionPoint.getDepartment() == null) {
                    //the unique item was registered on behalf of other customer
                    throw new ScanException(res.getString("error.errorPackDeliveredToOtherCustomer"));
                }

                // The customer is read from the department row instead of being taken from the
                // unique item. The pack must belong to the caller's customer through the
                // department it was delivered to.
                final SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("DEPARTMENT_ID", 1, Long.valueOf(distributionPoint.getDepartment().getID()), 9);
                final long depCustomerId = ((BigDecimal) pdDepartment
                        .selectOneColumnGeneric("SELECT CUSTOMER_ID FROM DEPARTMENT WHERE 0 = 0", sc)).longValue();
                if (depCustomerId != customerId) {
                    //the unique item was registered on behalf of other customer
                    throw new ScanException(res.getString("error.errorPackDeliveredToOtherCustomer"));
                }

                // Status 40 is the only status that lets the scan proceed. Status 50 gets its own
                // "already scanned" message. Any other status is reported with its description.
                if (!ui.getStatus().getCode().equals("40")) {//If pack does not have status 40, report the reason
                    if (ui.getStatus().getCode().equals("50")) {
                        throw new ScanException(res.getString("error.errorPackAlreadyScanned"));
                    }
                    pdStatus.load(ui.getStatus());
                    final Language webUserLanguage = new Language(webLanguages.getWebUserLanguageID());
                    final Language webUserPlantLanguage = new Language(webLanguages.getWebUserPlantLanguageID());
                    // The description is taken in the web user's language first. If it is missing
                    // or empty, the plant language is used. If both are missing, the message ends
                    // with an empty description.
                    String statusDescription = ui.getStatus().getDescription(webUserLanguage) != null ? ui.getStatus()
                            .getDescription(webUserLanguage).getDescription() : "";
                    if (statusDescription == null || statusDescription.isEmpty()) {
                        statusDescription = ui.getStatus().getDescription(webUserPlantLanguage) != null ? ui.getStatus()
                                .getDescription(webUserPlantLanguage).getDescription() : "";
                    }
                    throw new ScanException(res.getString("error.errorStatusOfPackIs") + " " + statusDescription);
                }
                //Check if web user is authorized for the department/unique item department.
                final boolean checkDep1 = pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserId, customerId);
                final boolean checkDep2 = pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserId, customerId, distributionPoint
                        .getDepartment().getID());
                if (checkDep1 && !checkDep2) {
                    throw new ScanException(res.getString("error.errorNotAuthorizedForDep"));
                }
                // One timestamp is shared by the import date and the usage date, so the two always
                // match.
                final Timestamp scanTimestamp = new Timestamp(System.currentTimeMillis());

                ouorp = new OrderedUsedORPack();
                ouorp.setCustomer(ui.getCustomer());
                ouorp.setOrPackIDCode(idCode);
                ouorp.setProduct(ui.getProduct());
                ouorp.setSizeDefinition(ui.getSizeDefinition());
                ouorp.setFinishingMethod(ui.getFinishingMethod());
                ouorp.setImportDate(scanTimestamp);
                // The department is set three times. The item's department is overwritten by the
                // distribution point's department at line 174, and that is set again at line 179
                // to the same value. The customer from line 160 is likewise replaced at line 180
                // by the caller's customer.
                ouorp.setDepartment(ui.getDepartment());
                ouorp.setDistributionPoint(distributionPoint);
                ouorp.setUniqueItemID(ui.getID());
                final WEBUser webuser = new WEBUser(webUserId);
                webuser.setLoginName(webUserLoginName);
                ouorp.setWebUser(webuser);
                // The input string holds the login name cut to 43 characters.
                ouorp.setInputString(webuser.getTruncatedLoginName(43));
                ouorp.setUsageDate(scanTimestamp);
                ouorp.setDepartment(distributionPoint.getDepartment());
                ouorp.setDeliveryPoint(distributionPoint.getDeliveryPoint());
                ouorp.setProcessStatus(0);
                final long buId = pdOrderedUsedORPack.getORServicingBUId(ui.getBusinessUnit().getID());
                ouorp.setOrServicingBu(new BusinessUnit(buId));
                ouorp.setDepartment(ouorp.getDistributionPoint().getDepartment());
                ouorp.setCustomer(new Customer(customerId));

                // The lookup passes webUserId together with process status 0. The other-user
                // branch below fires only when the returned record's web user differs from the
                // caller.
                final OrderedUsedORPack dbOuorpRecord = pdOrderedUsedORPack.getOrderedUsedORPackIdForWebUser(ouorp
                        .getUniqueItemID(), 0, webUserId);
                if (dbOuorpRecord != null) {
                    //OrderedUsedORPack already exists
                    if (dbOuorpRecord.getWebUser().getID() != webUserId) {
                        throw new ScanException(res.getString("error.errorUIScannedForOtherUser"));
                    } else {
                        // Box number -999 marks a duplicate scan by the same user, so callers can
                        // tell it apart from real errors that carry only a message.
                        final ScanException se = new ScanException("OrderedUsedORPack already exists!");
                        se.setBoxNumber(-999);
                        throw se;
                    }
                }

                ouorp.setID(pdOrderedUsedORPack.create(ouorp));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        } catch (ScanException ex) {
            throw ex;
        } catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
        }
        return ouorp;
    }

    public List<TreatmentType> getActiveTreatmentTypesForBatch() throws ServerArchipelException {
        return scanService.getActiveTreatmentTypesForBatch();
    }

    /**
     * Closes the cleanroom batch with the passed status and timestamp.
     */
    @AbsTransactional(doCommit = true)
    public void closeCleanroomBatch(final CleanroomBatch batch, final int status, final long timestamp)
            throws ServerArchipelException {
        scanService.closeCleanroomBatch(batch, status, timestamp);
    }

    @AbsTransactional(doCommit = true)
    public void completeCleanroomBatch(final long batchID, final int status, final long timestamp,
                                       final String washCycleNumber) throws ServerArchipelException {
        // The status and timestamp parameters are not passed on. Only the batch ID and wash cycle
        // number reach the service.
        scanService.completeCleanroomBatch(batchID, washCycleNumber);
    }

    public List<CleanroomBatchContent> getCleanroomBatchContents(final SelectionCriteria sc)
            throws ServerArchipelException {
        return scanService.getCleanroomBatchContents(sc);
    }

    public int countCleanroomBatchContentsForBatch(final CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        return pdCleanroombatchContent.countBatchContent(cleanroomBatch);
    }

    /**
     * Returns the treatment types that can be applied to a UI during inscan for cleanroom
     * The returned is depending on the UI that is provided
     */
    public List<TreatmentType> getTreatmentTypesForUIForInscanInCleanroomBatch(final String primaryID)
            throws ServerArchipelException {
        // PLPC-level treatment types take precedence. The product level is queried only when the
        // PLPC level returns null or an empty list. The result may still be null.
        List<TreatmentType> list = null;
        list = pdTreatmentType.getTreatmentTypesForUIFromPLPCLevel(primaryID);
        if (list == null || list.isEmpty()) {
            list = pdTreatmentType.getTreatmentTypesForUIFromProductLevel(primaryID);
        }
        if (list != null && !list.isEmpty()) {
            for (final TreatmentType tt : list) {
                pdTreatmentType.load(tt);
            }
        }
        return list;
    }

    /**
     * Changes treatmenttype on the cleanroom batch.
     */
    @AbsTransactional(doCommit = true)
    public void changeTreatmentType(final CleanroomBatch batch) throws ServerArchipelException {
        // Only the TREATMENTTYPE_ID column of the batch row is updated. Other batch fields on the
        // passed object are not stored.
        pdCleanroomBatch.updateColumn("CLEANROOMBATCH", "CLEANROOMBATCH_ID", Long.valueOf(batch.getID()),
                "TREATMENTTYPE_ID", Long.valueOf(batch.getTreatmentType().getID()), Types.NUMERIC);
    }

    /**
     * Returns the Cleanroombatch for UI (primaryID) and with the provided status
     *
     * @param batchstatus
     *            status of the Cleanroombatch that has to be searched
     * @param primaryid
     *            PrimaryID of the UI
     * @return List<CleanroomBatch>
     */
    public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(final int batchstatus, final String primaryid)
            throws ServerArchipelException {
        return pdCleanroomBatch.findCleanroomBatchForUIAndStatus(batchstatus, primaryid);
    }

    /**
     * Checks if a wearer inventory is already in a batch.
     *
     * @param strSearchField
     * @param searchIds
     * @return boolean True if it is in a batch.
     * @throws ServerArchipelException
     */
    public boolean isWearerInventoryInBatch(final String strSearchField, final long[] searchIds)
            throws ServerArchipelException {
        return pdCleanroomBatch.isWearerInventoryInBatch(strSearchField, searchIds);
    }

    /**
     * Rejects a cleanroom batch.
     */
    @AbsTransactional(doCommit = true)
    public void rejectCleanroomBatch(final CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        scanService.rejectCleanroomBatch(cleanroomBatch);
    }

    @AbsTransactional(doCommit = true)
    public void executeTreatmentOnCleanroomBatch(final CleanroomBatch cleanroomBatch, final TreatmentType treatmentType)
            throws ServerArchipelException {
        // The batch is loaded before the new treatment type is set, so fields changed on the
        // passed object other than the treatment type are overwritten from storage before the
        // store.
        pdCleanroomBatch.load(cleanroomBatch);
        cleanroomBatch.setTreatmentType(treatmentType);
        pdCleanroomBatch.store(cleanroomBatch);
        final SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CLEANROOMBATCH", 1, Long.valueOf(cleanroomBatch.getID()), 9);
        final List<CleanroomBatchContent> batchContents = pdCleanroombatchContent
                .getCollection(sc);
        if (batchContents != null) {
            for (final CleanroomBatchContent cbc : batchContents) {
                pdUniqueItem.load(cbc.getUniqueItem());
                final UniqueItem ui = cbc.getUniqueItem();
                // Every flag carrying a treatment type is removed, both from the in-memory item
                // through the iterator and in storage, clearing earlier treatment flags for each
                // item in the batch. Removing through the iterator avoids a
                // ConcurrentModificationException.
                Iterator<UniqueItemFlag> it = ui.getAllUniqueItemFlags().iterator();
                while (it.hasNext()) {
                    final UniqueItemFlag uif = it.next();
                    if (uif.getTreatmentType() != null) {
                        it.remove();
                        pdUniqueItemFlag.removeUniqueItemFlag(ui.getID(), uif.getID());
                    }
                }
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public void cloneBatch(final CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        scanService.cloneBatch(cleanroomBatch);
    }

    @AbsTransactional(doCommit = true)
    public void addTreatmentScanAndCharacteristics(final CleanroomBatch cleanroomBatch,
                                                   final ArrayList<TreatmentScan> characteristics, final boolean storeCharacteristics) throws ServerArchipelException {
        scanService.addTreatmentScanAndCharacteristics(cleanroomBatch, characteristics, storeCharacteristics);
    }

    public BundleSortBox getBundleSortBoxWithContents(final long uniqueItemID, final long productID,
                                                      final long sizeID, final long customerID) throws ServerArchipelException {
        return pdBundleSortBox.getBundleSortBoxWithContents(uniqueItemID, productID, sizeID, customerID);
    }

    public boolean existsBundleSortBoxContent(final long uniqueItemID) throws ServerArchipelException {
        return pdBundleSortBox.existsBundleSortBoxContent(uniqueItemID);
    }

    @AbsTransactional(doCommit = true)
    public void clearBox(final long id) throws ServerArchipelException {
        BundleSortBox bsb = null;
        // The unique items are updated before the box row is removed.
        pdBundleSortBox.updateUIWhenRemoveBundleSortBox(id);
        pdBundleSortBox.remove(id);
    }

    public ArrayList<BundleSortBox> getAllBundleSortBoxes(final SelectionCriteria sc) throws ServerArchipelException {
        return pdBundleSortBox.getCollection(sc);
    }

    public TreatmentScan findTreatmentScanForCleanroomBatch(final CleanroomBatch cleanroomBatch)
            throws ServerArchipelException {
        return scanService.findTreatmentScanForCleanroomBatch(cleanroomBatch);
    }

    public boolean hasClone(final CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        return scanService.hasClone(cleanroomBatch);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList processIssueItemsForBundleSortScan(final int qty, final String primaryID,
                                                        final long productID, final long sizeID, final int poolType, final long customerID, final int qualityGradeType,
                                                        final long reasonCodeID, final boolean printLabels, final long bundleSortBoxID, final int bundleQuantity)
            throws ServerArchipelException {
        // The result holds three entries in a fixed order: the issue result, the sort box or null,
        // and the created bundle codes. Callers read them by position.
        final ArrayList result = new ArrayList(3);
        final ScanProcedures scanProcedures = getScanProcedures();
        result.add(scanProcedures.issueItemsForBundleSortScan(qty, primaryID, productID, sizeID, poolType,
                customerID, qualityGradeType, reasonCodeID, printLabels, bundleSortBoxID));
        ArrayList<String> bundles = new ArrayList<>(1);
        // The lookup uses -1 as the unique item ID, so the box is found by product, size and
        // customer.
        BundleSortBox bsb = pdBundleSortBox.getBundleSortBoxWithContents(-1L, productID, sizeID, customerID, true);
        // Once the box holds at least bundleQuantity items, bundles are created from all its
        // contents. The box is then returned as null, signalling that it was turned into bundles.
        // Otherwise the box is returned with an empty bundle list.
        if (bsb != null && bsb.getNumberOfItems() >= bundleQuantity) {
            bundles = getScanProcedures().createBundles("", true, 1, customerID, productID, sizeID, -1L,
                    bsb.getNumberOfItems(), bundleQuantity, bsb.getAllBundleSortBoxContents());
            bsb = null;
        }
        result.add(bsb);
        result.add(bundles);
        return result;
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public ArrayList processBundleSortScan(final long uniqueItemID, final ArrayList scanFlags,
                                           final boolean accept, final int bundleQuantity) throws ServerArchipelException, ScanException {
        // The result holds two entries in a fixed order: the sort box and the bundle codes. Unlike
        // the issue variant, the box is returned even after bundles are created from it.
        final ArrayList result = new ArrayList(2);
        final ScanProcedures scanProcedures = getScanProcedures();
        final UniqueItem uniqueItem = scanProcedures.processBundleSortScan(uniqueItemID);
        ArrayList<String> bundles = new ArrayList<>(1);
        final BundleSortBox bsb = pdBundleSortBox.getBundleSortBoxWithContents(uniqueItem.getID(), -1L, -1L, -1L);
        if (bsb != null && bsb.getNumberOfItems() >= bundleQuantity) {
            bundles = scanProcedures.createBundles("",
                    true,
                    1,
                    uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L,
                    uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L,
                    bsb.getNumberOfItems(),
                    bundleQuantity,
                    bsb.getAllBundleSortBoxContents());
        }

        result.add(bsb);
        result.add(bundles);

        return result;
    }

    public void setCurrentBatchJob(final BatchJob bj) throws ServerArchipelException {
        getSession().setCurrentBatchJob(bj);
    }

    public ArrayList<CustomerReason> getAllCustomerReasonCodes(final SelectionCriteria sc) throws ServerArchipelException {
        return pdCustomerReasonCode.getCollection(sc);
    }

    public ArrayList<Customer> getAllCustomersForReasonCode(final SelectionCriteria sc)
            throws ServerArchipelException {
        return pdCustomerReasonCode.getAllCustomersForReasonCode(sc);
    }

    @AbsTransactional(doCommit = true)
    public void updateCustomerReasonCodes(final ArrayList customerReasonCodes) throws ServerArchipelException {
        pdCustomerReasonCode.updateCustomerReasonCodes(customerReasonCodes);
    }

    @AbsTransactional(doCommit = true)
    public void deleteCustomerReasonCodes(final long customerID, final long reasonCodeID)
            throws ServerArchipelException {
        pdCustomerReasonCode.deleteCustomerReasonCodes(customerID, reasonCodeID);
    }

    public List<PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(
            final long childPackingNoteNumber) throws ServerArchipelException {
        return scanService.findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(childPackingNoteNumber);
    }

    public boolean hasDeliveryScansForPackingNote(final long packingNoteNumber) throws ServerArchipelException {
        return pdPackingNote.hasDeliveryScansForPackingNote(packingNoteNumber);
    }

    public int getVirtualNumberMultiRead(final long multiReadScanBatchID) throws ServerArchipelException {
        return pdMultiReadScanBatch.getVirtualNumber(multiReadScanBatchID);
    }

    public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly(
            final long multiScanBatchID) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolTrackingOnly(multiScanBatchID);
    }

    public List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator(long parentID)
            throws ServerArchipelException {
        return pdUHFConcentrator.getWorkstationsInUseByUHFConcentrator(parentID);
    }

    @AbsTransactional(doCommit = true)
    public void storeWashCycleNumber(long batchID, String washCycleNumber)
            throws ServerArchipelException {
        pdCleanroomBatch.storeWashCycleNumber(batchID, washCycleNumber);
    }

    @AbsTransactional(doCommit = true)
    public void updateStatusForAttendedUhfReaderConfiguration(long uhfReaderConfigurationId, int status)
            throws ServerArchipelException {
        // IDs of zero or less mean no reader configuration, and the call does nothing.
        if (uhfReaderConfigurationId <= 0) return;
        UHFReaderStatus uhfReaderStatus = pdUHFReaderStatus.findUHFReaderStatus(uhfReaderConfigurationId);
        uhfService.updateStatusForUhfReaderConfiguration(uhfReaderStatus, uhfReaderConfigurationId, status);
    }

    public List<Workstation> getScanStationsFeedingThisBuffer(long parentID) throws ServerArchipelException {
        return pdProductionProcessBuffer.getScanStationsFeedingThisBuffer(parentID);
    }


    @Override
    public List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters, CallbackObject progressBar) throws ServerArchipelException {
        return scanService.calculateUniqueItemsForReportMissingItems(parameters, progressBar);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch, CleanroomBatch clonedCleanroomBatch) throws ServerArchipelException {
        return scanService.cloneCleanroomBatchFromRejected(rejectedCleanroomBatch, clonedCleanroomBatch);
    }

    public ArrayList<UniqueItem> getAllUniqueItemsForReceiveInStock(String idCode) throws ServerArchipelException {
        return pdUniqueItem.getAllUniqueItemsForReceiveInStock(idCode);
    }

    @Override
    public boolean existsOverallPrimaryOrSecondary(String IDCode) throws ServerArchipelException {
        return pdUniqueItem.existsOverallPrimaryOrSecondary(IDCode);
    }

    @Override
    public StockTransferHeader getStockTransferHeader(long stockTransferHeaderId) throws ServerArchipelException {
        return pdStockTransferHeader.getStockTransferHeader(stockTransferHeaderId);
    }

    @Override
    public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException {
        return scanService.getDistributionPointForPrimaryOrSecondaryID(idCode);
    }

    @Override
    public List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiScanBatchID) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolScanAndCount(multiScanBatchID);
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(long buID, String IDCode, boolean checkRag, boolean checkForOrBU) throws ServerArchipelException {
        return getScanProcedures().getUniqueItemByIDCode(buID, IDCode, checkRag, checkForOrBU);
    }

    /**
     * Same lookup without the rag check, leaving the business-unit scope to the three-argument
     * overload.
     */
    @Override
    public UniqueItem getUniqueItemByIDCode(long buID, String idCode) throws ServerArchipelException {
        return getScanProcedures().getUniqueItemByIDCode(buID, idCode, false);
    }

    /**
     * The delivery date arrives as a long and is converted to a SQL date before the query.
     */
    @Override
    public int getNumberOfNewBatches(long delDate, long depID) throws ServerArchipelException {
        Date dDelDate = ABSDateUtils.fromLongToDate(delDate);
        return pdBatchJobContent.getNumberOfNewBatches(dDelDate, depID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID) throws ServerArchipelException {
        return scanService.processStockroomShippingScan(uniqueItem, workstation, workOrderID);
    }

    /**
     * Runs the whole outscan-to-packing-note flow in one committed transaction. The steps run in
     * this order: register the outscans for the work order, work out the next delivery date for
     * the work order's customer, generate the delivery notes, then clear this workstation's
     * stockroom shipping scans.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public List<PackingNote> processWOForStockroomShipping(WorkOrder workOrder, long businessUnitID, long employeeID) throws ServerArchipelException {
        try {
            scanService.registerOutscanForStockroomShippingScan(workOrder.getID(), businessUnitID);

            Date deliveryDate = contractService.getNextDeliveryDateWithinTrans(new Date(System.currentTimeMillis()),
                    workOrder.getCustomer().getID(), -1L, 2, true, false, 0L, -2L);

            WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
            wopo.setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setWorkOrder(workOrder).setParcelTracking(workOrder.getAxaptaVKONr());

            List<PackingNote> packingNotes = deliveryService.generateDeliveryNotesFromWorkOrder(null, wopo, true);

            // The workstation's pending scans are removed only after the notes were generated. If
            // generation throws, they are kept for a retry.
            pdStockroomShippingScan.removeStockroomShippingScansForWS(getSession().getWorkstation().getID());

            // Hands back a new list rather than the list returned by the delivery service.
            return packingNotes.stream().collect(Collectors.toList());
        } catch (ScanException e) {
            ExceptionHandlerServer.handle(e);
            return Collections.emptyList();
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException {
        scanService.marryChipCodeToUniqueItem(uniqueItem, newChipCode);
    }

    /**
     * The expected quantity is the number of unique items listed for outscan on this work order.
     * It is 0 when none are listed.
     */
    @Override
    public int getStockroomShippingQtyExpectedForWO(long workOrderID) throws ServerArchipelException {
        return pdUniqueItem.getAllUniqueItemsForOutscanStockroomShipping(workOrderID).size();
    }

    @Override
    public List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException {
        return scanService.getAllWorkOrderLineForIssueSDO(sc);
    }

    /**
     * ScanException is passed to the caller instead of being handled inside the transaction, so
     * the scanning client can react to it.
     */
    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID, long masterAccountID,
                                                          long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin,
                                                          boolean issueForBackOrder)
            throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemFromUniqueStock(idCode, customerID, billToCustomerID, masterAccountID, commonCustomerID,
                otherCustomerID, checkRag, isSales, workOrderOrigin, issueForBackOrder);
    }

    @Override
    public List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long multiReadBatchId) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getMultiReadExchangeCartCleanReturnCollection(multiReadBatchId);
    }

    /**
     * This reads the soil weighing collection of the batch and returns it as the soil inscans
     * collection.
     */
    @Override
    public List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeCartSoilInscansCollection(long multiReadBatchId) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getMultiReadExchangeSoilWeighingCollection(multiReadBatchId);
    }

    @Override
    public int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException {
        return pdWorkOrderLinePreparation.getQuantityPreparedNotIssued(forWOL, id);
    }

    /**
     * The customer record holds two repair flags. The second number applies to items that are COG,
     * and the first number applies to all others. Any non-zero value allows the repair.
     */
    @Override
    public boolean isAllowedToRepair(long uniqueItemID, long custId) throws ServerArchipelException {
        boolean isCOG = pdUniqueItem.isUniqueItemCOG(uniqueItemID);
        DTONumber2 customerChargeRepairs = pdCustomer.getChargeRepairsAndRepairsCOG(custId);
        boolean allowToRepair = false;

        // When no repair settings exist for the customer, repair is not allowed.
        if (customerChargeRepairs != null) {
            allowToRepair = isCOG ? customerChargeRepairs.getNumber2() != 0L : customerChargeRepairs.getNumber() != 0L;
        }
        return allowToRepair;
    }

    /**
     * Receives a batch of scanned primary IDs into stock in its own new transaction, so the commit
     * here is independent of any caller's transaction. It returns one entry per input ID, in input
     * order. Duplicates in primaryIDList are each processed and each get their own entry. When
     * validate is true, each ID is only checked and nothing is received.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public ArrayList<MultiReadDirectIssuePoolBatchContents> receiveItemIntoStockMultiRead(List<String> primaryIDList, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes,
                                                                                          long reasonCodeID, boolean customerOwned, long customerRelatedID,
                                                                                          ArrayList<Long> stockRoomLocations, boolean isTemporaryID,
                                                                                          Modification modification1, Modification modification2, Modification modification3,
                                                                                          LabelLayout labelLayout, long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, boolean undoPickAndReturnToStock,
                                                                                          boolean isOverAllUniqueID, boolean validate, long businessUnitID) throws ServerArchipelException {
        // The quality grade is loaded once, before the loop, because the transaction type depends
        // only on it and on undoPickAndReturnToStock. Every ID in the batch is therefore received
        // with the same transaction type.
        QualityGrade quality = new QualityGrade(qualityGradeID);
        pdQualityGrade.loadInfo(quality);
        long transType = stockRoomService.findTransactionType(undoPickAndReturnToStock, quality);

        ArrayList<MultiReadDirectIssuePoolBatchContents> result = new ArrayList<>();
        // Every item goes to the first stockroom location, with a quantity of 1 per call. Further
        // entries in stockRoomLocations are not used here, and an empty list throws before any ID
        // is processed.
        Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<>();
        stockRoomLocationQuantityMap.put(stockRoomLocations.get(0), 1);

        for (String primaryID : primaryIDList) {
            // The entry is added to the result before validation. A failure for one ID is then
            // recorded on that entry and does not stop the rest of the batch.
            MultiReadDirectIssuePoolBatchContents batchContents = new MultiReadDirectIssuePoolBatchContents();
            batchContents.setIDCode(primaryID);
            batchContents.setValidatedOK(true);
            result.add(batchContents);
            try {
                // With overall-unique IDs, the existence check is not limited to a business unit
                // (-1). Otherwise validation is scoped to this stockroom and business unit and may
                // mark the entry as failed.
                if (isOverAllUniqueID) {
                    if (existsUniqueItem(-1, primaryID, false)) {
                        batchContents.setValidatedOK(false);
                        batchContents.setErrorMessage("msgIDCodeAlreadyExists");
                    }
                } else {
                    scanService.validateIDCodeForReceiveItemsInStock(stockRoomID, businessUnitID, primaryID, batchContents, getAllUniqueItemsForReceiveInStock(primaryID));
                }

                // Only IDs that passed validation are received, so a rejected ID never reaches the
                // stock processing call.
                if(batchContents.isValidatedOK() && !validate) {
                    Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockUniqueWhenNoPO(false, primaryID, -1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, ageInWeeks,
                            noOfWashes, reasonCodeID, customerOwned, customerRelatedID, stockRoomLocationQuantityMap,
                            isTemporaryID, modification1, modification2, modification3,
                            labelLayout, stockTransferHeaderID, transType, lotNumber, -1, null);
                }
            } catch (Exception e) {
                batchContents.setValidatedOK(false);
                batchContents.setErrorMessage("msgCannot_receive_item_s_");
                ExceptionHandlerServer.handleWithLogOnly(e,"");
            }
        }
        return result;
    }

    /**
     * Validates one scanned ID for an existing stock transfer and reports the outcome on cont
     * instead of throwing. With overall-unique IDs, or when the current business unit is the
     * transfer's target, the scan service does the check. Otherwise the item must already exist in
     * the source business unit.
     */
    public void validateIdCodeForExistingStockTransfer(long stockTransferHeaderID, boolean isOverAllUniqueID, String primaryID, MultiReadDirectIssuePoolBatchContents cont)
            throws ServerArchipelException, ScanException {
        if (isOverAllUniqueID) {
            scanService.validateIDCodeForTransferStock(stockTransferHeaderID, primaryID, cont);
        } else {
            StockTransferHeader sth = getStockTransferHeader(stockTransferHeaderID);
            if (sth.getTargetBusinessUnit().getID() == getSession().getCurrentBusinessUnit().getID()){
                scanService.validateIDCodeForTransferStock(stockTransferHeaderID, primaryID, cont);
            } else {
                BusinessUnit sourceBU = sth.getSourceBusinessUnit();
                if (uniqueItemExists(primaryID,sourceBU.getID(),false)) {
                    UniqueItem ui = getUniqueItemByIDCode(sourceBU.getID(), primaryID);
                    Status status = genericLoad(ui.getStatus().getID(), Status.class);

                    // The item in the source business unit is only accepted when its status code
                    // is "35".
                    if (!"35".equals(status.getCode())) {
                        cont.setValidatedOK(false);
                        cont.setErrorMessage("msgUniqueItemNotAccepted");
                    }

                    // Each of these three checks runs independently. A later failing check
                    // overwrites the error message of an earlier one, so the last failure wins.
                    if (isCreatedStockTransferUniqueItem(stockTransferHeaderID, primaryID, true)) {
                        cont.setValidatedOK(false);
                        cont.setErrorMessage("msgUniqueItemNotAccepted");
                    }

                    // The same ID must not already exist in the current business unit, because
                    // receiving it here would create a second item with that code.
                    if (uniqueItemExists(primaryID,getSession().getCurrentBusinessUnit().getID(),false)) {
                        cont.setValidatedOK(false);
                        cont.setErrorMessage("msgUniqueItemsNotAcceptedBU1");
                    }
                } else {
                    // An ID that is unknown in the source business unit cannot be transferred from
                    // it.
                    cont.setValidatedOK(false);
                    cont.setErrorMessage("msgIDCodeAlreadyExists");
                }
            }

        }
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException, ScanException {
        ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
        return shipmentProcedures.getUniqueORPackForDepositQuickScan(idCode);
    }

    @Override
    public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException {
        return pdCleanroombatchContent.existsOutscanRecordForCurrentBatch(cleanroomBatchID, uniqueItemID);
    }

    /**
     * Returns the type of the configuration matched for this ID code, or -1 when no configuration
     * matches.
     */
    @Override
    public int getIDCodeConfigurationTypeForProduct(String IDCode, long businessUnitID) throws ServerArchipelException {
        UniqueIdConfiguration uniqueIdConfiguration = pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(businessUnitID,
                1, IDCode);
        return uniqueIdConfiguration != null ? uniqueIdConfiguration.getType() : -1;
    }

    @Override
    public boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel) throws ServerArchipelException {
        return pdDeliveryScan.existsDeliveryScanForChildCustomerPackingNotes(customerPackingNoteID, scanLevel);
    }

    @Override
    public boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long packingNoteID, String idCode) throws ServerArchipelException {
        return pdDeliveryScan.existsDeliveryScanForPackingNoteAndUniqueItem(packingNoteID, idCode);
    }

    @Override
    public ArrayList<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsPerFabricCharge(fabricChargeID);
    }

    @Override
    public ArrayList<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
        return pdRaggedItem.getRaggedItemsPerFabricCharge(fabricChargeID);
    }

    @Override
    public long[] checkFabricChargesForIssue(long productID, long stockroomID) throws ServerArchipelException {
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        return scanProcedures.checkFabricChargesForIssue(productID, stockroomID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag) throws ServerArchipelException {
        scanService.putOrRemoveFlagForUniqueItemsPerFabricCharge(uniqueItems, flagID, freeText, putFlag);
    }

    @Override
    public boolean hasAutoFlagForRepairWEB(long unqiueID) throws ServerArchipelException {
        return pdAutomaticFlag.hasAutoFlagForRepairWEB(unqiueID);
    }

    @Override
    public boolean existsAutoFlagForRepairWEB() throws ServerArchipelException {
        return pdAutomaticFlag.existsAutoFlagForRepairWEB();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAutoFlagForRepairWEB(long uniqueID, String remark) throws ServerArchipelException {
        pdAutomaticFlag.storeAutoFlagForRepairWEB(uniqueID, remark);
    }

    @Override
    public ArrayList<DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria sc) throws ServerArchipelException {
        return pdDeliveryScan.getAllNotProcessedDeliveryScans(tableType, sc);
    }

    @Override
    public ArrayList<DTODeliveryScan> getAllNotProcessedProducts(int tabNumber, SelectionCriteria sc) throws ServerArchipelException {
        return pdDeliveryScan.getAllNotProcessedProducts(tabNumber, sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processAssignFlag(Flag flag, String freeText, List<UniqueItem> uniqueItemsToBeFlagged, CleanroomBatch cleanroomBatch)
            throws ServerArchipelException {
        scanService.processAssignFlag(flag, freeText, uniqueItemsToBeFlagged, cleanroomBatch);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteDuplicateNotProcessedDeliveryScans(long businessUnitId) throws ServerArchipelException {
        pdDeliveryScan.deleteDuplicateNotProcessedDeliveryScans(businessUnitId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateUniqueItemModifications(UniqueItem ui) throws ServerArchipelException {
        pdUniqueItem.storeAllModifications(ui);
    }

    /**
     * Uses SUPPORTS propagation and routes each update through the proxy. This way every item's
     * update runs under updateUniqueItemModifications' own committing transaction. A plain
     * this-call would skip the proxy and that transaction setting. Earlier items stay committed if
     * a later one fails.
     */
    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void clearUniqueItemModifications(List<UniqueItem> uiList) throws ServerArchipelException {
        for (UniqueItem ui : uiList) {
            // Clearing the list in memory first means the store call that follows persists no
            // modifications for this item.
            ui.setAllUniqueItemModifications(null);
            runThroughProxy(this).updateUniqueItemModifications(ui);
        }
    }

    /**
     * The date arrives as a long and is converted to a SQL date before the lookup.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomer(long dateL, long customerID, long productID, long sizeDefinitionID,
                                                            long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar,
                                                            boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays) throws ServerArchipelException {
        return pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(dateL), customerID,
                productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate,
                checkFutureActive, loadDeliveryDays);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr, boolean returnToStock)
            throws ServerArchipelException, ScanException {
        return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStockInBatch(stockroomID, idCodeStr, returnToStock);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr, long uniqueItemId,
                                                                           boolean returnToStock) throws ServerArchipelException, ScanException {
        return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStockInBatch(stockroomID, idCodeStr, uniqueItemId,
                returnToStock);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public boolean checkIfExistsDuplicateUniqueItemInStock(String primaryId) throws ServerArchipelException, ScanException {
        return Main.getBean(ReturnToStockOrRagProcess.class).existsDuplicateUniqueItemInStock(primaryId);
    }


    // ScanException is passed on to the caller
    @AbsTransactional(throwToCaller={ScanException.class})
    public void validateUIForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock) throws ServerArchipelException,ScanException
    {
    	Main.getBean(ReturnToStockOrRagProcess.class).validateUIForReturnToStockOrRag(uniqueitem, action, returnToStock);
    } // validateUIForReturnToStockOrRag()

    public int getNoScannedBundles(final long multiScanBatchID) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getNoScannedBundles(multiScanBatchID);
    }

	public DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem(final String idCode) throws ServerArchipelException {
        return pdDeliveryScan.getDeliveryScanForUniqueItem(idCode);
    }

    public ProductListPerDistributionPoint getPLPD(final long distributionPointID,
            									   final long productID,
            									   final long sizeDefinitionID,
            									   final long fmID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getPLPD(distributionPointID,productID,sizeDefinitionID,fmID);
    }

    /**
     * doCommit makes the new stack label persist as soon as this call returns.
     */
    @AbsTransactional(doCommit=true)
    public String getNewStackLabel() throws ServerArchipelException {

        return Main.getBean(StackCheckProcesses.class).getNewStackLabel();
    }

    public RouteReturnsPO getAndValidateUniqueItemForRouteReturnsScan(final String idCode,
																	  final long   routeControlId,
																	  final long   routeDate) throws ServerArchipelException{
    	// Route dates arrive as long values and are converted with ABSDateUtils.fromLongToDate
    	// before the procedures are called. The same conversion applies to the other route-return
    	// methods that take a routeDate.
    	return Main.getBean(RouteReturnsProcedures.class).getAndValidateUniqueItemForScan(idCode,routeControlId,ABSDateUtils.fromLongToDate(routeDate));
    }

    public RouteReturnsPO getAndValidateSmartBarcodeForRouteReturnsScan(final String idCode, final long routeControlId,
			final long routeDate) throws ServerArchipelException {
    	return Main.getBean(RouteReturnsProcedures.class).getAndValidateSmartBarcodeForScan(idCode,routeControlId,ABSDateUtils.fromLongToDate(routeDate));    
    }

	public RouteReturnsPO getAndValidateSmartBarcodeForReplaceScan(final String idCode)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).getAndValidateSmartBarcodeForScan(idCode);    
	}
    
    @AbsTransactional(doCommit=true)
    public RouteReturnsPO processUniqueItemForRouteReturnsScan(final RouteReturnsPO rrPO, final long routeControlId, final boolean returnable) throws ServerArchipelException{
    	return Main.getBean(RouteReturnsProcedures.class).processUniqueItemForScan(rrPO, routeControlId, returnable);  
    }

    @AbsTransactional(doCommit=true)
	public RouteReturnsPO processUniqueItemForReplaceSmartBarcodeScan(final RouteReturnsPO rrPO)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).processUniqueItemForScan(rrPO);
	}

	@AbsTransactional(doCommit=true)
	public RouteReturnsPO validateAndBuildUIFromSmartBarcode(final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).validateAndBuildUI(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));

	}
	
	@AbsTransactional(doCommit=true)
	public RouteReturnsPO validateAndBuildUIFromSmartBarcodeForReplace(final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).validateAndBuildUI(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}


	/**
	 * idCode is accepted but not passed on. Only rrPO, routeControlId and the converted date reach
	 * selectWearerInventoryProduct.
	 */
	@AbsTransactional(doCommit=true)
	public RouteReturnsPO  selectWearerInventoryProductAndBuildUIFromSmartBarcode(final String idCode, final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).selectWearerInventoryProduct(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}

	
	/**
	 * As in the route-returns variant, idCode is not forwarded to the replace procedures.
	 */
	@AbsTransactional(doCommit=true)
	public RouteReturnsPO  selectWearerInventoryProductAndBuildUIFromSmartBarcodeForReplace(final String idCode, final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).selectWearerInventoryProduct(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}

	@AbsTransactional(doCommit=true)
	public RouteReturnsPO  selectWearerInventorySizeAndBuildUIFromSmartBarcode(final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).selectWearerInventorySizeAndProcessSmartBarcode(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}

	@AbsTransactional(doCommit=true)
	public RouteReturnsPO  selectWearerInventorySizeAndBuildUIFromSmartBarcodeForReplace(final RouteReturnsPO rrPO, final long routeControlId, final long routeDate)
			throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).selectWearerInventorySizeAndProcessSmartBarcode(rrPO, routeControlId, ABSDateUtils.fromLongToDate(routeDate));
	}

    /**
     * SUPPORTS propagation runs this method inside the caller's transaction when one exists and
     * without one otherwise. Any commit therefore depends on the caller or on the proxied call.
     */
    @AbsTransactional(propagation=AbsPropagation.SUPPORTS)
    public MultiReadStackCheckStackGroupedContents doValidateScanStackCheck(MultiReadDTO multiReadDTO, boolean refreshUponRemovedItems) throws ServerArchipelException {

    	MultiReadStackCheckStackGroupedContents multiReadStackCheckStackGroupedContents = new MultiReadStackCheckStackGroupedContents();
    	// Step 5 with the VALIDATE_AND_PROCESS operation type registers the scanned tags before
    	// any contents are read. The returned code decides whether the stack is handled here at
    	// all.
    	int errorCode = registerScannedTagsForMultiRead(5,
        		MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_AND_PROCESS.type,
        		multiReadDTO);

    	// the stack was already processed by another station
    	if (errorCode == 100) {
    		// No batch contents are loaded in this case. The returned object carries only the
    		// processed-by-other-station flag.
    		multiReadStackCheckStackGroupedContents.setStackProcessedByOtherStation(true);
    		return multiReadStackCheckStackGroupedContents;
    	}

    	// The contents are loaded through runThroughProxy(this) rather than by a direct call, so
    	// the proxy's transactional annotations on getBatchContentsForStackCheck take effect. A
    	// plain this-call would bypass the scoped proxy.
    	multiReadStackCheckStackGroupedContents = runThroughProxy(this).
    			getBatchContentsForStackCheck(multiReadDTO.getBatch().getID(), multiReadDTO.getBatch().getSubatch(), !refreshUponRemovedItems);
        // Any code other than 100 is stored on the result as the packing note error code,
        // including a code that means success. Callers read it from there.
        multiReadStackCheckStackGroupedContents.setPackingNoteErrorCode(errorCode);
        return multiReadStackCheckStackGroupedContents;
    }

	public ArrayList<DeliveryLoad> getDeliveryLoadCodesInProgress(final long deliveryDate) throws ServerArchipelException
	{
		return pdDeliveryLoad.getDeliveryLoadCodesInProgress(deliveryDate);

	} // getDeliveryLoadCodesInProgress()


	public ArrayList<String> getDeliveryLoadSequenceNumberInProgress(final long deliveryDate,final String deliveryLotCode)
      throws ServerArchipelException
	{
		return pdDeliveryLoad.getDeliveryLoadSequenceNumberInProgress(deliveryDate,deliveryLotCode);

	} // getDeliveryLoadSequenceNumberInProgress
    	

    /**
    * checks whether there is an open lot for given deliverypoint and wearer inventory id
    * @param deliverydate
    * @param deliverypointID
	* @param wearerInventoryID
	* @return true if there is an open lot
    * @throws ServerArchipelException
    */
	public boolean existsOpenLot(long deliverydate, long deliverypointID, long wearerInventoryID) throws ServerArchipelException
	{
		return(pdDeliveryLoad.existsOpenLot(deliverydate, deliverypointID, wearerInventoryID));

	} //  existsOpenLot()

	/**
	* 
	* @param uniqueItemID
	* @return WearerTempAssignment 
	* @throws ServerArchipelException
	*/
	public WearerTempAssignment getWearerTempAssignment(final long uniqueItemID) throws ServerArchipelException
	{
		return pdWearerTempAssignment.getWearerTempAssignment(uniqueItemID);

	} // getWearerTempAssignment()
    	
    public WearerTempAssignment getWearerTempAssignmentDetailsForLastUser(final long uniqueItemID) throws ServerArchipelException
	{
		return (pdWearerTempAssignment.getWearerTempAssignmentDetailsForLastUser(uniqueItemID));

	} // getWearerTempAssignmentDetailsForLastUser()


	@AbsTransactional(doCommit = true)
	public void updateRouteControlReturnStatus (long routeControlID) throws ServerArchipelException {
		// Route status 2 and the "NOWAIT" option are fixed here, so this method cannot request any
		// other status.
		Main.getBean(RouteReturnsProcedures.class).updateRouteControlReturnStatus (routeControlID, 2, "NOWAIT");
	}

	public ArrayList<UniqueItem> getPoolGarmentsPerWearer(final SelectionCriteria sc) throws ServerArchipelException {
		return pdUniqueItem.dynamicGetCollectionUniquePool(sc);
	}

	/**
	 * 
	 * @param idCode
	 * @param deliveryDate
	 * @param deliveryLotId
	 * @param sequence
	 * @return List<DeliveryLoadDetail> 
	 * @throws ServerArchipelException
	 */
	public List<DeliveryLoadDetail> getDeliveryLots(final String idCode, long deliveryDate, final String deliveryLotId, final String sequence)
			throws ServerArchipelException {
		return pdDeliveryLoadDetail.getDeliveryLots(idCode, deliveryDate, deliveryLotId, sequence);
	}


	/**
	 * Commits right after closing, so the closed state of the delivery load persists even if the
	 * caller fails later.
	 */
	@AbsTransactional(doCommit = true)
	public void closeLot(final long deliveryLoadID) throws ServerArchipelException {

		 pdDeliveryLoad.closeLot(deliveryLoadID);

	} // closeLot()

	/**
	 * 
	 * @param deliveryLoadID 
	 * @return ArrayList<DeliveryScan> 
	 * @throws ServerArchipelException
	 */
	public ArrayList<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(final long deliveryLoadID)
			throws ServerArchipelException {
		return pdDeliveryScan.getDeliveryScansForUniqueItemDeliveryLoad(deliveryLoadID);

	}//getDeliveryScansForUniqueItemDeliveryLoad();
	
	 /**
	 * Gets the delivery load detail of the given unique item on the given delivery load
	 * for confirming the sort position.
	 * @param deliveryLoadID the id of the delivery load
	 * @param uniqueItemID the id of the unique item
	 * @return the DeliveryLoadDetail PO
	 * @throws ServerArchipelException
	 */
	public DeliveryLoadDetail getDeliveryLoadDetailForConfirmSortPosition(final long deliveryLoadID, final long uniqueItemID) throws ServerArchipelException   {
		return pdDeliveryLoadDetail.getDeliveryLoadDetailForConfirmSortPosition(deliveryLoadID, uniqueItemID);
	}
	
	
	/**
	 * This method has no doCommit override, so any change made by the initialization follows the
	 * class-level transaction default.
	 */
	public void callInitializeDeliveryLoad(final long deliveryLoadID) throws ServerArchipelException {
		pdDeliveryLoad.callInitializeDeliveryLoad(deliveryLoadID);
	}//callInitializeDeliveryLoad()

	/**
	 * 
	 * @param dto
	 * @return List<DeliveryLoad> 
	 * @throws ServerArchipelException
	 */
	public List<DeliveryLoad> getDeliveryLotList(final DTODeliveryLotMonitor dto) throws ServerArchipelException {
		return pdDeliveryLoad.getDeliveryLotList(dto);
	}


	public ArrayList<Customer> getDeliveryLoadCustomers(final long deliverydate) throws ServerArchipelException {

		return pdDeliveryLoad.getDeliveryLoadCustomers(deliverydate);
	}



	public ArrayList<DeliveryPoint> getDeliveryPointsForCustomer(final long deliverydate,final long customerID)
		throws ServerArchipelException{

		return pdDeliveryLoad.getDeliveryPointsForCustomer(deliverydate,customerID);
	}



	public ArrayList<DeliveryLoad> getDeliveryLoadCodes(final long deliverydate, final long customerID, final long deliverypointID)
		throws ServerArchipelException {

		return pdDeliveryLoad.getDeliveryLoadCodes(deliverydate,customerID,deliverypointID);
	}



	public List<DeliveryLoadDetail> getDeliveryLoadDetails(final long deliveryLoadID) throws ServerArchipelException {
		return pdDeliveryLoadDetail.getDeliveryLoadDetails(deliveryLoadID);
        }
    
    public DeliveryLoad getDeliveryLoadForWearerTempAssignment(final long deliveryLoadID) throws ServerArchipelException {
		return pdDeliveryLoad.getDeliveryLoadDetailsForTempGarmentAssignment(deliveryLoadID);
	}

	public Customer getLastScannedCustomer(final long buId, final String scanStation) throws ServerArchipelException 
        {
		return pdScan.getLastScannedCustomer(buId, scanStation);
        }
        
	public DeliveryLoad getDeliveryLoadCustomerDetails(final long deliveryLoadID) throws ServerArchipelException {
		return pdDeliveryLoad.getDeliveryLoadCustomerDetails(deliveryLoadID);
    }
    
	public boolean isAllQuantityDelivered(final long deliveryLoadID, final long uniqueItemID) throws ServerArchipelException {
		return pdDeliveryLoad.isAllQuantityDelivered(deliveryLoadID, uniqueItemID);
	} 
	
	 /**
     *
     * @param uisi
     * @param we
     * @param dl
     * @return the result code of the temporary assignment
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
	public int processUniqueItemForTemporaryAssign(final UniqueItemScanInfo uisi, final WearerEmployment we, final DeliveryLoad dl) throws ServerArchipelException  {
	   
    	return Main.getBean(TemporaryAssignPoolProcess.class).processTemporaryAssignPoolGarments(uisi, we, dl);
	   

    }

	

	public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID,  long languageID, boolean showRouteCodeColumn) throws ServerArchipelException
	{
		  return pdRouteReturns.getItemsReturned(routeControlID, languageID, showRouteCodeColumn);
		
	}
    
    /**
     * Commits the result of the stack check, which runs against the given batch, stack size and
     * packing note.
     */
    @AbsTransactional(doCommit=true)
    public int doStackCheckAfterPackingNoteError(long multiReadScanBatchID, int stackSize, long packingNoteID) throws ServerArchipelException {
    	return scanService.doStackCheckAfterPackingNoteError(multiReadScanBatchID, stackSize, packingNoteID);
    }
    
	/**
	 * Method to check if a dummy exists for a unique item's pool wearer.
	 * 
	 * @param uiID ID of the unique item
	 * @return returns true if a dummy for the given unique item's pool wearer exists
	 * @throws ServerArchipelException
	 */
    public boolean existsDummyForPoolWearer(long uiID) throws ServerArchipelException
    {
            return pdUniqueItem.existsDummyForPoolWearer(uiID);
    } // existsDummyForPoolWearer()
    
    public boolean isDeliveryLoadComplete(long deliveryLoadID) throws ServerArchipelException
    {
    	return pdDeliveryLoad.isDeliveryLoadCompleted(deliveryLoadID);
    }
    
    public long getRouteIDForDeliveryLoadDetail(final long deliveryLoadDetailID) throws ServerArchipelException
    {
            return pdDeliveryLoadDetail.getRouteIDForDeliveryLoadDetail(deliveryLoadDetailID);
    }
    
    public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException
    {
            return pdDeliveryPoint.getDeliveryPointForWearerEmployment(wearerEmploymentID);
    }
    
    @AbsTransactional(doCommit=true)
    public void ragUniqueItem(DTOUniqueItemReturnToStock uniqueitemDTO, RagReason ragReason) throws ServerArchipelException{
            UniqueItem uniqueItem = uniqueitemDTO.getUniqueItem();
            // Emblems are cleared on the UniqueItem held by the DTO, so the change is visible to
            // the caller's object as well.
            uniqueItem.setAllEmblems(null);
            // Return action 1 is set on the DTO before the PO is filled from it. The fill reads
            // the DTO, so this order matters.
            uniqueitemDTO.setReturnAction(1);
            // stack operation 3 for items with status code "20", otherwise 4
            ReturnToStockUIPO po = this.scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1L, uniqueItem.getStatus().getCode().equals("20")  ? 3 : 4, !uniqueItem.isCustomerOwned());
            // This delegates to the ragUniqueItem overload that takes a ReturnToStockUIPO, not to
            // this method.
            ragUniqueItem(po, ragReason);
    }

    @AbsTransactional(doCommit=true)
    public void processRouteComplete (long routeControlId) throws ServerArchipelException {
    	// "NOWAIT" is always passed. Callers cannot choose a waiting variant through this method.
    	Main.getBean(RouteReturnsProcedures.class).processRouteComplete (routeControlId, "NOWAIT");
    }
    
    
    public ActiveStockLocationAdjacnt getActiveStockLocationAdjacent(final long activeStockLocationID, final String section, final String location) throws ServerArchipelException {

        return pdActiveStockLocationAdjacent.getActiveStockLocationAdjacent(activeStockLocationID, section, location);
    }
    
    public List<String> getActiveStockSections() throws ServerArchipelException {
    	
    	 return pdActiveStockLocation.getActiveStockSections();
    }
    
    public List<ActiveStockLocation> getActiveStockLocationsBySection(final String section) throws ServerArchipelException {
    	
    	return pdActiveStockLocation.getActiveStockLocationsBySection(section);
    }
    
    public boolean existsActiveStockLocationContent(ActiveStockLocationContent activeStockLocationContent) throws ServerArchipelException {
    	
    	return pdActiveStockLocationContent.existsActiveStockLocationContent(activeStockLocationContent);
    }

    public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID) throws ServerArchipelException {
    	return pdDeliveryLoad.getDeliveryLoadForCheckPointScan(uniqueItemID);   }

    public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wiID) throws ServerArchipelException {
    	return pdDeliveryLoad.getDeliveryLoadForCheckPointScanWI(wiID);   
    }

    public boolean hasEnoughOnDeliveryLoad(long wiID, long uniqueItemID) throws ServerArchipelException {
    	return pdDeliveryLoad.hasEnoughOnDeliveryLoad(wiID, uniqueItemID);   
    }

    @AbsTransactional(doCommit=true)
	public void updateStayOnShelf(long uiID) throws ServerArchipelException {
    	try {
			// The stay ID is resolved from the application server cache using the fixed arguments
			// 1 and 40 and the session locale. The result therefore depends on the current
			// session's locale.
			long stayID = appServerCache.getStayID(1, 40, getSession().getLocale());
			pdUniqueItem.updateStayStatus(uiID, stayID, false);
		} catch (Exception e) { ExceptionHandlerServer.handle (e); }
	}

    public StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
    	return scanService.getDefaultStockroomBasedOnPriority();
    }

    public LabelLayout getLabelLayoutForCurtains() throws ServerArchipelException {
    	return pdLabelLayout.getLabelLayoutForCurtains(); 
    }

    public String getCurrentBatchNumber() throws ServerArchipelException {

        return getScanProcedures().getCurrentBatchNumber();       
    }

    public List<CleanroomBatch> getInscanCleanroomBatchForUniqueItem(long uiID, long deliveryDate, long distributionPointID) throws ServerArchipelException {
    	
    	// The PD helpers here are looked up per call through Main.getBean and are not held as
    	// fields like the other persistence helpers.
    	CleanroomBatchPDHelper cleanRoompPdHelper = Main.getBean(CleanroomBatchPDHelper.class);

    	List<CleanroomBatch> vecCleanroomBatch = cleanRoompPdHelper.getInscanCleanroomBatchForUniqueItem(uiID, deliveryDate, distributionPointID);
    	
		return vecCleanroomBatch;
    }

    public List<CleanroomBatchCountContent> getCleanroomBatchForProduct(long productID, long distributionPointID) throws ServerArchipelException {
    	
    	CleanroomBatchCountContentPDHelper cleanRoompPdHelper = Main.getBean(CleanroomBatchCountContentPDHelper.class);

    	List<CleanroomBatchCountContent> vecCleanroomBatchCountContent = cleanRoompPdHelper.getCleanroomBatchForProduct(productID, distributionPointID);
    	
		return vecCleanroomBatchCountContent;
    }

    public Collection<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPoolPerCustomer(SelectionCriteria conditions) throws ServerArchipelException {
    	
    	// This pool-or-non-pool query runs through the CleanroomBatchPDHelper, which is the same
    	// helper used for the in-scan cleanroom batch lookup.
    	CleanroomBatchPDHelper cleanRoompPdHelper = Main.getBean(CleanroomBatchPDHelper.class);

    	Collection<DTOUniqueItemForUndoOutScan> collectionUniqueItemPoolOrNonPoolPerCustomer = 
								cleanRoompPdHelper.getCollectionUniqueItemPoolOrNonPoolPerCustomer(conditions);
    	
		return collectionUniqueItemPoolOrNonPoolPerCustomer;
    }


    /**
     * Loads the cleanroom batch by ID and passes its batch number on as a string to the
     * setScanMode overload. If genericLoad returns null, the getter call throws.
     */
    public void setScanMode(int scanMode, long cleanroomBatchID) throws ServerArchipelException {
    	
	    CleanroomBatch cleanroomBatch   = genericLoad(cleanroomBatchID,  CleanroomBatch.class);
    	this.setScanMode(scanMode, String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
    }
	
	/**
	 * Check if a matching IDCodeRangeConfiguration exists for primary ID
	 * @param idCode
	 */
	@Override
	public boolean hasMatchingPrimaryNonGenerateIDCodeRangeConfiguration(String idCode) throws ServerArchipelException {
		return pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true);
	}

	/**
	 * Returns TRUE if there is at least one label printer linked to this Workstation
	 */
	public boolean hasLabelPrinterInWorkstation(long wsID) throws ServerArchipelException {
		return pdWorkstation.hasLabelPrinterInWorkstation(wsID);
	}
	
	/** 
	 *  Return true if there is any variable service charge in the batch
	 * @param list - the batch contents
	 * @param multiScanBatchID
	 * @throws ServerArchipelException
	 */
	public boolean shouldEnableVariableServiceCharge(List<MultiReadInscanContinuousBatchContents> list, long multiScanBatchID) 
			throws ServerArchipelException {
		return pdMultiReadScanBatchContents.hasVariableServiceCharge(list, multiScanBatchID);
	}
	
	/**
	 * Return the list of Services which are applicable for a customer and product
	 */
	@Override
	public List<DTOUniqueItemService> getUniqueItemServiceReferences(long customerID, long productID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemServiceReferences(customerID, productID);
	}

	/*
	 * Count the number of Unique Items with the same customer-product-size-finishing method
	 */
	@Override
	public int countUniqueItemsServicePerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethedID) throws ServerArchipelException {
		return pdUniqueItem.countUniqueItemsServicePerPLPC(customerID, productID, sizeDefinitionID, finishingMethedID);
	}

	/*
	 * Retrieves Customer Info for General Pool Stacks belonging to a different note
	 */
	@Override
	public List<DTOGeneralPoolStacksPerCustomerInfo> getInfoForGeneralPoolStacksBelongingToDifferentNote(
			long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getInfoForGeneralPoolStacksBelongingToDifferentNote(multiScanBatchID);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void forgiveResValCharge(List<OutOfCirculationHistoryPerCustomer> selectedLines) {
		scanService.forgiveResValCharge(selectedLines);
	}
	
	/**
	 * Returns the Unique Item for the tubsorting process
	 * @param idCodeStr Scanned IDCode
	 * @throws ServerArchipelException
	 */
	public PersistentObject getUniqueItemForTS(String idCodeStr, boolean loadAll, boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
		return scanService.getUniqueItemForTS(idCodeStr, loadAll, forBatchJobAndInternalCalc);
				
	}
	
	/**
	 * Determine whether usage sequence number is already in use for other Repair Types.
	 */
	public boolean isUsageSequenceNumberAlreadyUsed(SelectionCriteria sc) throws ServerArchipelException {
		return pdRepairType.isUsageSequenceNumberAlreadyUsed(sc);
	}
	
	/**
	 * Returns a list of RepairTypes for the given repairs usage
	 */
	@Override
	public List<RepairType> getRepairTypesForComboByRepairUsage(int repairsUsage) throws ServerArchipelException {
		return pdRepairType.getRepairTypesForComboByRepairUsage(repairsUsage);
	}
	
	public int countItemsForRagInBatch(SelectionCriteria sc, ArrayList<Stay> stays) throws ServerArchipelException{
		RagInBatchSelectionDTO selection=new RagInBatchSelectionDTO(sc,stays);
		int total=0;
		
		if (selection.isRagNonPoolItems() && selection.isRagUnique()) total+=pdUniqueItem.getCountOfUniqueItemsToRagInCirculation(selection);
		if (selection.isRagNonPoolItems() && selection.isRagNonUnique()) total+=pdNonUniqueItem.getCountOfNonUniqueItemsToRag(selection);
		if (selection.isRagStockItems()) total+=pdUniqueItem.getCountOfUniqueItemsToRagStock(selection);
		if (selection.isRagPoolItems()) total+=pdUniqueItem.getCountOfUniqueItemsToRagPool(selection);
		
		return total;
	}
	
	/**
	 * Does whatever is needed to process a Stockroom Action performed on a Unique Item.
	 * @throws ServerArchipelException 
	 */ 
	@Override
	@AbsTransactional(doCommit = true)
	public void processStockroomActionForUniqueItem(long uniqueItemScanInfoID, long stayID, long statusID) throws ServerArchipelException {
		scanService.processStockroomActionForUniqueItem(uniqueItemScanInfoID, stayID, statusID);
	}

	// returns systemUser and Timestamp of last state of a unique item
	@Override
	public UniqueItemDTO getSystemUserAndTimestampUniqueItem(long uniqueItemId) throws ServerArchipelException	{
		return pdUniqueItem.getSystemUserAndTimestampUniqueItem(uniqueItemId);
	}
	
	public RouteStop getRouteStopForCustomerForRouteAndSetOutgoingRoute(long uiID, long customerID, long routeID, long activeStopDateLong ) throws ServerArchipelException {
		// set the curr route as the outGoingPlannedRoute in the uniqueItem
		getScanProcedures().setOutgoingRouteAsPlannedOutRoute(uiID);

		Date activeStopDate = null;
		if(activeStopDateLong != -999){
			activeStopDate = ABSDateUtils.fromLongToDate(activeStopDateLong);
		}
		
		if(routeID <= 0){
			return null;
		}
		
		return pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, activeStopDate);
	}

	// returns the status of a unique item
	@Override
	public String getStatusForUniqueItem(long uniqueItemId)	throws ServerArchipelException{
		return pdUniqueItem.getStatusForUniqueItem(uniqueItemId);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void toStockFromRouteReturns(UniqueItemNonPool ui, RaggedItem raggedItem, long routeTransactionID) throws ServerArchipelException {
		scanService.toStockFromRouteReturns(ui, raggedItem, routeTransactionID);
	}

	/** Gets the last relevant scan for a uniqueItem in a cleanroom batch
	 * @param uniqueItemId
	 * @param batchNumber
	 */
	@Override
	public Scan getlastScanForUniqueItemInCleanroomBatch(long uniqueItemId, String batchNumber) throws ServerArchipelException {
		return pdScan.getlastScanForUniqueItemInCleanroomBatch(uniqueItemId, batchNumber);
	}

	/** Removes a scan record
	 * @param scanID
	 * @throws ServerArchipelException
	 */
	public void removeScanRecord(long scanID) throws ServerArchipelException {
		pdScan.remove(scanID);
	}
	
	@Override
	public boolean existConfigurationForPrimaryIdChipCode(long businessUnitID, int packageType, int type, boolean primaryId)
			throws ServerArchipelException {
		return pdUniqueIdConfiguration.existConfigurationForPrimaryIdChipCode(businessUnitID, packageType, type, primaryId);
	}
	
	/**
	 * Check if a matching IDCodeRangeConfiguration exists for primary or secondary ID
	 * @param idCode
	 */
	public boolean hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(String idCode, boolean isUniqueItem) throws ServerArchipelException {
		return pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(idCode, isUniqueItem);
	}
	
	public UniqueItemDTO getUniqueIdConfigurationReceiveItemsPO(String idCode) throws ServerArchipelException{
		UniqueItemDTO uniqueItemDTO = new UniqueItemDTO();
		uniqueItemDTO.setHasMatchInPrimaryId(pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true));
		uniqueItemDTO.setHasMatchInSecondaryId(pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, false));
		
		uniqueItemDTO.setExistsUniqueItem(getUniqueItemForIssue(idCode, true) != null);
		
		return uniqueItemDTO;
	}

	/**
	 *  creates delivery scan for enhanced cleanroom packing
	 * @throws ServerArchipelException
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public void createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNo, UniqueItem uniqueItem, long customerID) throws ServerArchipelException {
		scanService.createEnhancedCleanroomPackingDeliveryScan(packingNote, batchNo, uniqueItem, customerID);
	}

	/**
	 * delete delivery scan for enhanced cleanroom packing
	 * @throws ServerArchipelException
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public void deleteEnhancedCleanroomBatchDeliveryScan(long uniqueItemId, String batchNo) throws ServerArchipelException {
		pdDeliveryScan.deleteEnhancedCleanroomBatchDeliveryScan(uniqueItemId, batchNo);
	}

	/**
	 * Find all the tubs which are available for content move depending on
	 * moveContents mode
	 * 
	 * @param currentWorkstationID
	 * @param forMerge
	 *            Is for merge or is for move
	 */
	@Override
	public List<SortTub> getAvailableTubsForContentsMove(long currentWorkstationID, boolean forMerge) throws ServerArchipelException {
		return pdSortTub.getAvailableTubsForContentsMove(currentWorkstationID, forMerge);
	}

	/**
	 * Copy all sorting rules from the plant belonging to sourcePlantID
	 * 
	 * @param sourcePlantID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void copySortingRulesFromPlant(long sourcePlantID) throws ServerArchipelException {
		scanService.copySortingRulesFromPlant(sourcePlantID);
	}

	/**
	 * Get the list of sort tubs that are in use for the current workstation
	 * 
	 * @param currentWorkStationID
	 * @return List of sort tubs that are in use for the current workstation
	 * @throws ServerArchipelException
	 */
	@Override
	public List<SortTub> getExistingSortTubsForCurrentWorkstation(long currentWorkStationID) throws ServerArchipelException {
		return pdSortTub.getExistingSortTubsForCurrentWorkstation(currentWorkStationID);
	}

	/**
	 * Load all details of SortTub
	 * 
	 * @param sortTubID
	 * @return SortTubDetailsDTO the sort Tub DTO
	 * @throws ServerArchipelException 
	 */
	@Override
	public SortTubDetailsDTO loadSortTubDetails(long sortTubID) throws ServerArchipelException
	{
		return pdSortTub.loadSortTubDetails(sortTubID);
	}
	
	
	/**
	 * Load all details of SortTubReleased
	 * 
	 * @param sortTubReleasedID
	 * @return SortTubReleasedDetailsDTO the sort Tub Released DTO
	 * @throws ServerArchipelException 
	 */
	@Override
	public SortTubReleasedDetailsDTO loadSortTubReleasedDetails(long sortTubReleasedID) throws ServerArchipelException
	{
		return pdSortTubReleased.loadSortTubReleasedDetails(sortTubReleasedID);
	}

	/**
	 * Swap the sort rule priority of sourceSortingRule and destinationSortingRule
	 * 
	 * @param sourceSortingRule
	 *            first sort rule
	 * @param destinationSortingRule
	 *            second sort rule
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void swapSortingRulePriority(SortingRule sourceSortingRule, SortingRule destinationSortingRule) throws ServerArchipelException {
		scanService.swapSortingRulePriority(sourceSortingRule, destinationSortingRule);
	}

	/*
	 * Returns true if an open tub with current tub number and current workstation
	 * exists
	 */
	@Override
	public boolean existsOpenSortTubForWorkstationAndTubNumber(long workstationID, int tubNumber) throws ServerArchipelException
	{
		return pdSortTub.existsOpenSortTubForWorkstationAndTubNumber(workstationID, tubNumber);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void moveSortTubContentsToNewTub(SortTubDetailsDTO originalSortTub, int newSortTubNumber) throws ServerArchipelException
	{
		getBean(SortTubContentsMover.class).moveSortTubContentsToNewTub(originalSortTub, newSortTubNumber);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void moveSortTubContentsToExistingTub(SortTubDetailsDTO originalSortTub, SortTub newSortTub) throws ServerArchipelException
	{
		getBean(SortTubContentsMover.class).moveSortTubContentsToExistingTub(originalSortTub, newSortTub);
	}
	
	@Override
	@AbsTransactional(doCommit=true)
	public void mergeSortTubContents(long originalSortTubID, long newSortTubID) throws ServerArchipelException{
		getBean(SortTubContentsMover.class).mergeSortTubContents(originalSortTubID, newSortTubID);
	}
	
	/**
	 * clear tub contents
	 * @param sortTubID
	 * @throws ServerArchipelException
	 * 
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void clearSortTubContents(long sortTubID) throws ServerArchipelException{
		getBean(SortTubContentsMover.class).clearSortTubContents(sortTubID);
	}
	
	
	/**
	 * load the contents of an existing sort tub
	 * 
	 * @param sortTubID the existing sort tub ID
	 * @throws ServerArchipelException
	 */
	@Override
	public SortTubContentDetailsDTO loadSortTubContentDetails(long sortTubID) throws ServerArchipelException {
		return pdSortTubContents.loadSortTubContentDetails(sortTubID);
	}	

	/**
	 * Determine the sort tub to be used for the specified unique item
	 * 
	 * @param uiTubSortingInfo
	 *            instance that contains the info of the unique item in
	 *            question
	 * @throws ServerArchipelException
	 */	
	@Override
	public SortTubResponseDTO determineSortingTubInUseForUniqueItem(UniqueItemTubSortingInfo uiTubSortingInfo, long plantID) throws ServerArchipelException
	{
		return Main.getBean(SortingTubCalculator.class).determineTubInUseForUniqueItem(uiTubSortingInfo, plantID);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void updateStatusAndRuleForSortTub(long sortTubID, int status, long sortingRuleID) throws ServerArchipelException
	{
		pdSortTub.updateStatusAndRuleForSortTub(sortTubID, status, sortingRuleID);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void updateSortingRuleComponent(int oldSortField, SortingRuleComponent sortingRuleComponent) throws ServerArchipelException
	{
		SortingRuleComponent oldSortingRuleComponent = null;
		/* load oldSortingRuleComponent when sort fields are the same and we have a field which could have referenceID different than zero */
		if(oldSortField == sortingRuleComponent.getSortField() && (sortingRuleComponent.getSortField() == 4 || sortingRuleComponent.getSortField() == 5))
		{
			// load old SortingRuleComponent for retrieving the referenceID
			oldSortingRuleComponent = new SortingRuleComponent(sortingRuleComponent.getID());
			oldSortingRuleComponent.setSortField(oldSortField);
			pdSortingRuleComponent.load(oldSortingRuleComponent);
		}
		
		/* if the sort field is changed OR the sort fields are the same but the referenceID has changed, we need to delete the old sort rule component and add a new one */
		if(((oldSortField != sortingRuleComponent.getSortField()) || 
				(oldSortingRuleComponent != null && 
				(sortingRuleComponent.getSortField() == 4 || sortingRuleComponent.getSortField() == 5) &&
				sortingRuleComponent.getReferenceID() != oldSortingRuleComponent.getReferenceID())))
		{
			removeSortingRuleComponent(oldSortField, sortingRuleComponent);
			pdSortingRuleComponent.create(sortingRuleComponent);
		}
		else
		{
			pdSortingRuleComponent.store(sortingRuleComponent);
		}
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void removeSortingRuleComponent(int oldSortField,SortingRuleComponent sortingRuleComponent) throws ServerArchipelException {
		// remove the Sorting Rule Components for the old sort field and the sort fields depending on it
		List<Integer> sortFieldsList = new ArrayList<Integer>();
		sortFieldsList.add(oldSortField);
		if(oldSortField == 4)
		{
			sortFieldsList.add(5);
			sortFieldsList.add(6);
		}
		else if(oldSortField == 5){
			sortFieldsList.add(6);
		}
		
		pdSortingRuleComponent.deleteForSortRuleIDAndSortFieldsList(sortingRuleComponent.getID(), sortFieldsList);
	}
	
	/**
	 * Get all active Tubs of a current workstation
	 * @param currentWorkStationID
	 * @return List of all active tubs
	 * @throws ServerArchipelException 
	 */
	@Override
	public List<SortTub> getAllActiveSortTubsForWorkstation(long currentWorkStationID) throws ServerArchipelException{
		return pdSortTub.getAllActiveSortTubsForWorkstation(currentWorkStationID);
	}
	
	@Override
	public boolean existsSortTubLinkedToSortingRule(long sortingRuleID) throws ServerArchipelException {
		return pdSortTub.existsSortTubLinkedToSortingRule(sortingRuleID);
	}
	
	@Override
	public SortTub getSortTubForIDCode(String primaryIDCode) throws ServerArchipelException
	{
		long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
		return pdSortTub.getSortTubForIDCodeAndBusinessUnit(primaryIDCode, currentBusinessUnitID);
	}
	
	@Override
	public List<SortTub> getLatestInfoOnTubsReleasedWithNumbersNotIn(List<Integer> tubsToBeExcluded, long workstationID) throws ServerArchipelException
	{
		return pdSortTubReleased.getLatestInfoForTubsNotIn(tubsToBeExcluded, workstationID);
	}
	
	@Override
	public List<SortTubContentUniqueItemInfoDTO> getSortTubContentUniqueItemInfoDTOListForSortTubID(long sortTubID) throws ServerArchipelException {
		return scanService.getSortTubContentUniqueItemInfoDTOListForSortTubID(sortTubID);
	}	
	
	@AbsTransactional(doCommit = true)
	@Override
	public void processReleaseSortTubWithSterilizationDate(List<SortTubContentUniqueItemInfoDTO> sortTubContentUniqueItemInfoDTOs, long sortTubID, String remark,
			long machineCompartmentID, long washingProcessID) throws ServerArchipelException 
	{
		scanService.processReleaseSortTubWithSterilizationDate(sortTubContentUniqueItemInfoDTOs, sortTubID, remark, machineCompartmentID, washingProcessID);
	}

	/**
	 * Method that returns the number of Items per flag type
	 */
	@Override
	public Map<DTOItemWithFlag.ItemFlagType, Integer> getNoOfItemsWithFlags(long wearerInventoryID) throws ServerArchipelException {
		return scanService.countItemsWithFlags(wearerInventoryID);
	}

	/**
	 * 
	 * Changes the IDCode of a unique item if it exists as a duplicate
	 * @param currentUniqueItem 
	 * @param newIDCode
	 * @param isGenerate
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public String changeIDCodeForDuplicate(UniqueItem currentUniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
		return Main.getBean(ChangeIDCodeProcess.class).changeIDCodeForDuplicate(currentUniqueItem, newIDCode, isGenerate);
	}
	
	public boolean existsInProgressPackingNoteContainer(long containerID) throws ServerArchipelException {
		return pdPackingNoteContainer.existsInProgressPackingNoteContainer(containerID);
	}

	/**
	 * Gets the scanned unique item for doing the Return to Stock action along with the list of duplicates. 
	 */
	@AbsTransactional(throwToCaller=ScanException.class)
	@Override
	public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListForReturnToStock(String idCodeStr)
			throws ServerArchipelException, ScanException {
		return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemAndDuplicatesList(idCodeStr);
	}

	/**
	 * Gets the scanned unique item for doing the Return to Stock action in batch along with the list of duplicates.
	 */
	@AbsTransactional(throwToCaller=ScanException.class)
	@Override
	public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListForReturnToStockInBatch(long stockroomID, String idCodeStr, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemAndDuplicatesListInBatch(stockroomID, idCodeStr, returnToStock);
	}
	
	@Override
	public List<LinkedWorkstationDTO> getWorkstationsInUseByPeripheralAgent(long peripheralAgentID) throws ServerArchipelException{ 
		return pdPeripheralAgent.getWorkstationsInUseByPeripheralAgent(peripheralAgentID);
	}
	
	public CleanroomBatchCustomer getCleanroomBatchCustomer(long distribPointId, long cleanroomBatchId, long routeId, long stopDate) throws ServerArchipelException{
		return pdCleanroomBatchCust.getCleanroomBatchCustomer(distribPointId, cleanroomBatchId, routeId, stopDate);
	}
	
	public CleanroomBatchCustomer getCleanroomBatchCustomerByUiId(long uniqueItemId, long cleanroomBatchId) throws ServerArchipelException {
		return pdCleanroomBatchCust.getCleanroomBatchCustomerByUiId(uniqueItemId, cleanroomBatchId);
	}
	
	public boolean hasExcessScannedContent(long packingNoteID, long productID, long sizeDefinitionID) throws ServerArchipelException{
		return pdMultiReadScanBatchContents.hasExcessScannedContent(packingNoteID, productID, sizeDefinitionID);
	}
}
