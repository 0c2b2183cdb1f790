package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.enhancedcleanroom.EnhancedCleanroomService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.applicationaccess.PDOptimaNorm;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlAD;
import obvatia.dal.billing.PDRouteControlBPPackDept;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.customer.containerbilling.PDContainerRent;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDContainersPerStop;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDDeliveryNoteRemark;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryTerm;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartCycle;
import obvatia.dal.delivery.PDExchangeCartDeliveryStop;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.dal.delivery.PDExchangeCartSchedule;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatSortPositionContents;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDOrderDeadLine;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteExchangeCart;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPackingNoteLineDetails;
import obvatia.dal.delivery.PDPickedUpContainers;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDShipmentType;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.delivery.PDUniqueCurtain;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearerAccountabilityHist;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.time.LocalDate;
import java.util.stream.Collectors;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import java.sql.Timestamp;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dto.DTOArrayList2;
import obvatia.dto.DTONumberBoolean;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.Session;
import java.sql.Time;
import java.time.LocalDateTime;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.product.Product;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSResourceBundle;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.CleanCountDeliveryProcessing;
import obvatia.bl.scan.PoolOutScanInfoForOutscanSortBatch;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.scan.ScanProcedures;
import java.util.Hashtable;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.dto.DTONumber;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.plant.Employee;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.customer.Department;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dto.DTODouble;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.delivery.WeighingTicketPDHelper;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import java.time.LocalTime;
import obvatia.bl.garment.WorkOrder;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.delivery.DTODeliveryScansForGarmentDeliveryNotes;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import java.util.SortedSet;
import java.util.TreeSet;
import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.dto.unf.StartMyDayDTO;
import obvatia.util.ExceptionHandler;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

  public static final String SEPARATOR = "--------------------------------------------------";

  private PDStatus pdStatus;
  private PDConsignmentNote pdConsignmentNote;
  private PDPackingNote pdPackingNote;
  private PDPackingNoteLine pdPackingNoteLine;
  private PDDeliveryVariations pdDeliveryVariations;
  private PDDeliveryHistory pdDeliveryHistory;
  private PDStandardDelivery pdStandardDelivery;
  private PDStandardDeliveryLine pdStandardDeliveryLine;
  private PDDeliveryScheme pdDeliveryScheme;
  private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
  private PDWeighingTicket pdWeighingTicket;
  private PDWeighingTicketLine pdWeighingTicketLine;
  private PDWeighingHistory pdWeighingHistory;
  private PDProduct pdProduct;
  private PDBusinessUnit pdBusinessUnit;
  private PDWeighingCategory pdWeighingCategory;
  private PDCustomer pdCustomer;
  private PDDepartment pdDepartment;
  private PDDistributionPoint pdDistributionPoint;
  private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;
  private PDUnrelatedLoan pdUnrelatedLoan;
  private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
  private PDRoute pdRoute;
  private PDRouteStop pdRouteStop;
  private PDStop pdStop;
  private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
  private PDStraightEvenReturn pdStraightEvenReturn;
  private PDRouteControl pdRouteControl;
  private PDProductListPerCustomer pdProductListPerCustomer;
  private PDReasonCode pdReasonCode;
  private PDContainer pdContainer;
  private PDPackingNoteContainer pdPackingNoteContainer;
  private PDContainerScan pdContainerScan;
  private PDDeliveryScan pdDeliveryScan;
  private PDSortBatchDefinition pdSortBatchDefinition;
  private PDSortBatch pdSortBatch;
  private PDSortBatchContents pdSortBatchContents;
  private PDCustomerActivities pdCustomerActivities;
  private PDCleanCountDelivery pdCleanCountDelivery;
  private PDBatchJobContent pdBatchJobContent;
  private PDOptimaHistory pdOptimaHistory;
  private PDOptimaNorm pdOptimaNorm;
  private PDWorkOrder pdWorkOrder;
  private PDContainersPerStop pdContainersPerStop;
  private PDPackContents pdPackContent;
  private PDPlantDepartment pdPlantDepartment;
  private PDPackingNoteLineDetails pdPackingNoteLineDetails;
  private PDRouteAssistantTransaction pdRouteAssistantTransaction;
  private PDUniqueItem pdUniqueItem;
  private PDUniqueItemRoute pdUniqueItemRoute;
  private PDCustomerWashPrice pdCustomerWashPrice;
  private PDShipmentType pdShipmentType;
  private PDDeliveryTerm pdDeliveryTerm;
  private PDBagTag pdBagTag;
  private PDUniqueBundle pdUniqueBundle;
  private PDCommunicationMethod pdCommunicationMethod;
  private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
  private PDUniqueResidentialItem pdUniqueResidentialItem;
  private PDResidentialItemScan pdResidentialItemScan;
  private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
  private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
  private PDClientDeliveryNote pdClientDeliveryNote;
  private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
  private PDOrderDeadLine pdOrderDeadLine;
  private PDGarmentSalesHistory pdGarmentSalesHistory;
  private PDPlantProcess pdPlantProcess;
  private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
  private PDPickedUpContainers pdPickedUpContainers;
  private PDDeliveryNoteRemark pdDeliveryNoteRemark;
  private PDExchangeCart pdExchangeCart;
  private PDExchangeCartDeliveryStop pdExchangeCartDeliveryStop;
  private PDExchangeCartSchedule pdExchangeCartSchedule;
  private PDExchangeCartCycle pdExchangeCartCycle;
  private PDUniqueIdConfiguration pdUniqueIdConfiguration;
  private PDExchangeCartReplacement pdExchangeCartReplacement;
  private PDWearerAccountabilityHist pdWearerAccountabilityHist;
  private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
  private PDPackingNoteExchangeCart pdPackingNoteExchangeCart;
  private PDPackingNoteBox pdPackingNoteBox;
  private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
  private PDCleanroomBatch pdCleanroomBatch;
  private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
  private PDDeliveryPoint pdDeliveryPoint;
  private PDTruck pdTruck;
  private PDUniqueCurtain pdUniqueCurtain;
  private PDProductGroupBM6 pdProductGroupBM6;
  private ManualDeliveryVariationsService manualDeliveryVariationsService;
  private PDMatSortPositionContents pdMatSortPositionContents;
  private PDMatCarryUnit pdMatCarryUnit;
  private PDRouteControlContainer pdRouteControlContainer;
  private PDContainerRent pdContainerRent;
  private PDRouteControlExtraInfo pdRouteControlExtraInfo;
  private PDInvoiceHeader pdInvoiceHeader;
  private PDContainerCharge pdContainerCharge;
  private PDRouteControlBPPackDept pdRouteControlBPPackDept;
  private AppServerCache appServerCache;
  private DatabaseSettingsCache databaseSettingsCache;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  private PDRouteControlAD pdRouteControlAD;
  private EnhancedCleanroomService enhancedCleanroomService;
  private PDWorkOrderLine pdWorkOrderLine;
  private PDCustomerResidentialSettings pdCustomerResidentialSettings;

  /**
   * Gets the status with the given type and code.
   * @throws ServerArchipelException
   */
  @Override
  public PersistentObject getStatus(final String type, final String code) throws ServerArchipelException {
    return deliveryService.getStatusWithinTrans(type, code);
  }

  @Override
  public PersistentObject getPNWithCacheAndRemovePrevPNFromCache(final long idToBeLoaded, final long idToBeRemovedFromCache, final boolean fillInvoiceHeader, final boolean loadMaxCutoffDate) throws ServerArchipelException {
    if (idToBeRemovedFromCache > 0) {
      //remove again from cache
      scanService.getScanProcedures().removePN(idToBeRemovedFromCache);
    }
    // Always loads the full note with its lines and caches it for scanning, whatever the invoice
    // header flag says about which branch of getPackingNote runs.
    return getPackingNote(idToBeLoaded, fillInvoiceHeader, loadMaxCutoffDate, true);
  }

  @Override
  public ArrayList<PackingNote> getAllPackingDeliveryNotesForProcess(
      final ArrayList<Long> pnIds, final boolean fillInvoiceHeader, final boolean loadMaxCutoffDate,
      final boolean cachePNForScanning) throws ServerArchipelException {
    PackingNote packingNote;
    ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
    // Object caching is switched on for the transaction before any loads, so related objects read
    // again across the notes in the loop can come from the cache.
    Transaction.startCaching(CacheManager.OBJECTS);

    if (pnIds != null) {
      for (final Iterator<Long> it = pnIds.iterator(); it.hasNext();) {
        packingNote = new PackingNote(-1L);
        packingNote.setID(it.next());
        // When fillInvoiceHeader is false the note is loaded and, if requested, cached here. It is
        // then loaded again and cached a second time further down, so addPN may see the same note
        // twice.
        if (!fillInvoiceHeader) {
          this.pdPackingNote.load(packingNote);
          if (cachePNForScanning) {
            scanService.getScanProcedures().addPN(packingNote);
          }
        }
        this.pdPackingNote.load(packingNote);
        // Needs a distribution point with department and customer on the loaded note; a note
        // without them fails here with a NullPointerException.
        if (loadMaxCutoffDate) {
          packingNote.getDistributionPoint()
              .getDepartment()
              .getCustomer()
              .setAddFlagStartDate(this.pdCustomerActivities.getMaxCutOffDate(packingNote.getCustomer().getID()));
        }

        List pnlLines = this.pdPackingNoteLine.loadAll(packingNote.getID());
        packingNote.setAllPackingNoteLines(pnlLines);

        // With invoice status 2, only the first line's invoice header is copied onto the note as a
        // shortcut, so all lines are taken to share one invoice. With no lines, or no header on
        // the first line, the shortcut stays unset.
        if (packingNote.getInvoiceStatus() == 2 && pnlLines != null && !pnlLines.isEmpty()) {
          PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);

          if (pnLine.getInvoiceHeader() != null) {
            final InvoiceHeader invoiceHeader = pnLine.getInvoiceHeader();
            packingNote.setInvoiceHeaderShortCut(invoiceHeader);
          }
        }
        if (cachePNForScanning) {
          scanService.getScanProcedures().addPN(packingNote);
        }
        notes.add(packingNote);
      }
    }
    return notes;
  }

  @Override
  public HashMap<Long, Status> getActualStatus(final List<Long> pnIds) throws ServerArchipelException {
    return this.pdPackingNote.getActualStatusForPN(pnIds);
  }

  /**
   * With fillInvoiceHeader false only the note itself is loaded, without lines, max cutoff date or
   * invoice header shortcut, and loadMaxCutoffDate is ignored. With it true the lines are always
   * loaded as well.
   */
  public PackingNote getPackingNote(final long id, final boolean fillInvoiceHeader, final boolean loadMaxCutoffDate,
      final boolean cachePNForScanning) throws ServerArchipelException {
    PackingNote packingNote = new PackingNote();
    // Switches on the transaction object cache before loading, as in the list variant above.
    Transaction.startCaching(CacheManager.OBJECTS);
    packingNote.setID(id);

    if (!fillInvoiceHeader) {
      this.pdPackingNote.load(packingNote);
      if (cachePNForScanning) {
        scanService.getScanProcedures().addPN(packingNote);
      }
      return packingNote;
    }
    else {
      this.pdPackingNote.load(packingNote);
      // The max cutoff date of the note's customer is stored as the add flag start date on the
      // customer reached through the distribution point and department. This chain must be present
      // on the loaded note.
      if (loadMaxCutoffDate) {
        packingNote.getDistributionPoint()
            .getDepartment()
            .getCustomer()
            .setAddFlagStartDate(this.pdCustomerActivities.getMaxCutOffDate(packingNote.getCustomer().getID()));
      }

      List pnlLines = this.pdPackingNoteLine.loadAll(packingNote.getID());
      packingNote.setAllPackingNoteLines(pnlLines);

      // Same rule as the list variant: with invoice status 2 and at least one line, the first
      // line's invoice header becomes the note's shortcut.
      if (packingNote.getInvoiceStatus() == 2 && pnlLines != null && !pnlLines.isEmpty()) {
        PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);

        if (pnLine.getInvoiceHeader() != null) {
          final InvoiceHeader invoiceHeader = pnLine.getInvoiceHeader();
          packingNote.setInvoiceHeaderShortCut(invoiceHeader);
        }
      }

      if (cachePNForScanning) {
        scanService.getScanProcedures().addPN(packingNote);
      }
    }

    return packingNote;
  }

  public PackingNote getLastPackingNote(final long distributionPointID) throws ServerArchipelException {
    // Returns the last packing note of the given distribution point.
    return this.pdPackingNote.getLastNote(distributionPointID);
  }

  @AbsTransactional(doCommit = true)
  @Override
  public PersistentObject addPackingNote(final PersistentObject obj, final boolean returnPO)
      throws ServerArchipelException {
    // Returns the same object that was passed in when the create call gives an id greater than
    // zero, and null otherwise.
    if (addPackingNote(obj) > 0) {
      return obj;
    }
    return null;
  }

  @AbsTransactional(doCommit = true)
  @Override
  public long addPackingNote(final PersistentObject obj) throws ServerArchipelException {
    final PackingNote pn = (PackingNote) obj;

    if (pn.getRoute() != null) {
      RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
      if (rc != null) {
        // Runs before create, so the stop filled in here is saved with the new note.
        this.deliveryService.determineAndFillStop(null, pn, rc, true);
      }
    }

    return this.pdPackingNote.create(pn);
  }

  @Override
  public Stop calculateStopForCDN(final long routeID, final long deliveryDate, final long custID, final long plantID,
      final long deliveryPointID) throws ServerArchipelException {
    Stop stop = new Stop();
    ClientDeliveryNote cdn = new ClientDeliveryNote();
    Customer cust = new Customer(custID);
    cdn.setCustomer(cust);
    BusinessUnit processBU = new BusinessUnit();
    Plant plant = new Plant(plantID);
    processBU.setPlant(plant);
    cdn.setProcessBU(processBU);
    DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointID);
    cdn.setDeliveryPoint(deliveryPoint);

    // The delivery date arrives as a long and is turned into a date here and again for the route
    // control lookup below. Both use the same conversion, so they match.
    cdn.setDeliveryDate(ABSDateUtils.fromLongToDate(deliveryDate));

    // This new RouteControl is overwritten straight away by the lookup result.
    RouteControl rc = new RouteControl();
    rc = pdRouteControl.getRouteControlForRouteAndDate(routeID, ABSDateUtils.fromLongToDate(deliveryDate));
    if (rc == null) {
      return null;
    }

    //calculate next stop number for CDN(initialize)
    stop = this.deliveryService.determineStop(cdn, rc, false);
    pdStop.load(stop);
    return stop;
  }

  @AbsTransactional(doCommit = true)
  @Override
  public PackingNote updateStopAndRouteControl(PackingNote pn, final long customerID, final long ldeliveryDate)
      throws ServerArchipelException {
    this.deliveryService.updateStopAndRouteControl(pn);
    this.pdPackingNote.store(pn);
    Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    //-- Reload the productlines
    final String LOAD_ALL = "select packingnoteline_id " +
    "   from packingnoteline " +
        " where packingnote_id = ?";
    pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID(), LOAD_ALL, true, customerID, deliveryDate));
    return pn;
  }
	
	@AbsTransactional(doCommit = true)
	public long updatePackingNote(PersistentObject obj, boolean updateRouteControl) throws ServerArchipelException {
		// Convert to business object
		PackingNote pn = (PackingNote) obj;
		// The stored delivery date, route and delivery point are read before anything is written,
		// because later steps compare them with the incoming values and the container update needs
		// the old date.
		Date prevDeliveryDate = pdPackingNote.getDeliveryDate(pn.getID());
		long prevRouteID = pdPackingNote.getRouteID(pn.getID());
		long prevDeliveryPointID = pdPackingNote.getDeliveryPointID(pn.getID());
		long routeID = pn.getRoute() == null? 0: pn.getRoute().getID();
		
		// Stop and route control are recalculated only when the delivery date, route or delivery
		// point has changed; routeID is 0 when the note has no route.
		if (ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0 
				|| prevRouteID != routeID
				|| prevDeliveryPointID !=pn.getDeliveryPoint().getID()) {
			deliveryService.updateStopAndRouteControl(pn);

			// For an existing note that was on a route, the packing status of the old route
			// control for the old date is refreshed after this note's processing, since the note
			// may have left it.
			if ((prevRouteID > 0) && (pn.getID() > 0)) {
				RouteControl rcPrev = pdRouteControl.getRouteControlForRouteAndDate(prevRouteID, prevDeliveryDate);
				if (rcPrev != null) {
					ArrayList<Long> rcForUpd = new ArrayList<Long>();
					rcForUpd.add(rcPrev.getID());
					pdRouteControl.updatePackingStatusAfterPNProcessing(rcForUpd, pn.getID());
				}
			}
		}
		// A note number of zero or less means no number has been assigned yet. The bag tag was
		// keyed on the old number plus "00", so it is looked up before the number changes and
		// re-keyed afterwards. For example, a note numbered 0 that receives 1234 moves from tag
		// "000" to "123400".
		if (pn.getNoteNumber() <= 0) {
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC))
				deliveryService.updateStopAndRouteControl(pn);
			// Assign a New Number
			long noteNumber = (pdPackingNote.getNoteNumber(pn.getProcessBU().getCode()));
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)) {
				// Update BagTagID
				BagTag bagTag = (BagTag) getBagTag((pn.getNoteNumber()
						+ "00"));
				pdBagTag.loadInfo(bagTag);
				bagTag.setPrimaryID((noteNumber + "00"));
				pdBagTag.store(bagTag);
			}
			// Unique bundles still carry the old note number, so they are moved to the new number
			// before the note itself is updated.
			pdUniqueBundle.updateDeliveryNoteNumberOnUniqueBundles(pn.getNoteNumber(),noteNumber);
			
			pn.setNoteNumber(noteNumber);
		} else {
			// Notes that already have a number keep their bag tag ID; only the tag delivery date
			// follows a changed delivery date.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS) && ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0)
				// Update BagTags
				pdBagTag.updateBagTagsDeliveryDate(pn);
		}
		if (pn.getProcessBU() == null) {
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		}


		// Origin 16 notes update their linked notes here and are excluded from the bulk-copy step
		// below.
		if(pn.getOrigin() == 16)
		{
			pdPackingNote.updateLinkedNotes(pn);
		}

		deliveryService.loadNoChargeGDDeliveryForPool(pn.getAllPackingNoteLines());
		// The note is stored before the bulk customer note and route control are updated, so those
		// updates see the saved state.
		pdPackingNote.store(pn);


		// Lines are copied into the bulk packing note only when the customer packing note module
		// is active, a bulk note is linked and the origin is not 16.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE) && pn.getBulkPackingNoteID() > 0 && pn.getOrigin() != 16) {
			List<PackingNoteLine> lines = pn.getAllPackingNoteLines();
			for (PackingNoteLine pnl : lines) {
				PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
				pnlCopy.setPackingNote(new PackingNote(pn.getBulkPackingNoteID()));
				

				// Looks up whether the bulk note already has a line for this product and size; a
				// result below 1 means none exists, so a copy is created, and existing bulk lines
				// are left unchanged.
				long pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getBulkPackingNoteID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID());
				if (pnlID < 1) {
					pdPackingNoteLine.create(pnlCopy);
				}
			}
			pdPackingNote.updateCustomerPN(pn);
		}
			
		// Business logic to change the status of the route!

		if (updateRouteControl && pn.getRouteControl() != null) {
			// The route control packing status is recalculated only when the caller asks for it
			// and the note status code is "40" or "20".
			if (pn.getStatus() != null
					&& ("40".equals(pn.getStatus().getCode()) || "20"
					                    		.equals(pn.getStatus().getCode()))) {

				pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl());
			}
		}
		
		// Container rent and delivery charge dates are moved from the old delivery date to the new
		// one, for containers on this note only. Entries without a container are skipped, and
		// nothing is done if no container IDs remain.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING) &&
				ABSDateUtils.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0) {
			if (pn.getAllPNContainers() != null && !pn.getAllPNContainers().isEmpty()) {
				
				List<PackingNoteContainer> packingNoteContainer =
				(pn.getAllPNContainers().stream().filter(p -> p.getContainer() != null).collect(Collectors.toList()));
				
				List<Long> packingNoteContainerIDList = packingNoteContainer.stream().map(PackingNoteContainer::getContainer)
																			.map(PersistentObject::getID)
																			.collect(Collectors.toList());
				if (!packingNoteContainerIDList.isEmpty()) {
					pdContainerRent.updateContainerRentDeliveryDate(packingNoteContainerIDList, pn.getDeliveryDate(), prevDeliveryDate, pn.getDistributionPoint().getID());
					pdContainerCharge.updateContainerDeliveryChargeCreatedDate(packingNoteContainerIDList, pn.getDeliveryDate(), prevDeliveryDate, pn.getDistributionPoint().getID());
				}
			}
		}

		// Returns the note number, which may have been newly assigned above.
		return pn.getNoteNumber();
	}

	/**
	 * Cancels the packing notes matching the given selection criteria.
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void cancelPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate,
			String minDepotCode, String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo,
			long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean bStandardPN, boolean bCleanReturnNotes,
			boolean bDeliveryNotesInPrg, boolean restoreDV, long businessunitID)
	throws ServerArchipelException{

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		ArrayList packingNotes = null;
		int nrRecords = 0;
		try {				

				proxyPL.startProcess();
				proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " "
						+ getResourceBundle().getString(" proxyPL_Message1") + " "
						+ getSession().getSysUserProfile().getName() + " " 
						+ getResourceBundle().getString("started_Canceling"));
				proxyPL.setMessage(" ");
				// Selection Criteria
				ArrayList routeControls = new ArrayList();
				// This block and the ones below only write the chosen criteria to the progress
				// log; the actual filter is built further down.
				if (selectionOn == 1) { // All Customers
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
					if (maxDeliveryDate == null) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " "
								+ deliveryDate);
					} else {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " "
								+ deliveryDate + " " 
								+ getResourceBundle().getString("proxyPL_Message5") + " "
								+ maxDeliveryDate.toString());
					}
		
				}
		
				if (selectionOn == 2) { // By Route
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
					if (maxDeliveryDate == null) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " "
								+ deliveryDate);
					} else {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " "
								+ deliveryDate + " " 
								+ getResourceBundle().getString("proxyPL_Message5") + " "
								+ maxDeliveryDate.toString());
					}
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
					if (minRouteNo != -1) {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " "
								+ String.valueOf(minRouteNo));
					}
					if (maxRouteNo != -1) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " "
								+ String.valueOf(maxRouteNo));
					}
		
				}
		
				if (selectionOn == 3) { // By Customer
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
					if (maxDeliveryDate == null) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " "
								+ deliveryDate);
					} else {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " "
								+ deliveryDate + " " 
								+ getResourceBundle().getString("proxyPL_Message5") + " " 
								+ maxDeliveryDate.toString());
					}
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " "
							+ String.valueOf(minCustomerNo));
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " "
							+ String.valueOf(maxCustomerNo));
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
					if (minDistributionPointNo != -1) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " "
								+ String.valueOf(minDistributionPointNo));
					}
					if (maxDistributionPointNo != -1) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " "
								+ String.valueOf(maxDistributionPointNo));
					}
		
				}
		
				if (selectionOn == 4) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
					if (maxDeliveryDate == null) {
						proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " "
								+ deliveryDate);
					} else {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " "
								+ deliveryDate + " " 
								+ getResourceBundle().getString("proxyPL_Message5") + " "
								+ maxDeliveryDate.toString());
					}
				}
		
				if (minNoteNo != 0) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " "
							+ String.valueOf(minNoteNo));
				}
				if (maxNoteNo != 0) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " "
							+ String.valueOf(maxNoteNo));
				}
		
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
		
				if (bStandardPN) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message23"));
				}
				if (bCleanReturnNotes) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message24"));
				}
				if (bDeliveryNotesInPrg) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message25_1"));
				}
				if (!restoreDV) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message26"));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message27"));
				}
				
				proxyPL.setMessage(" ");
				SelectionCriteria sc = new SelectionCriteria();
				// With no maximum date the condition is an exact date match; otherwise the start
				// and end bounds are added as separate conditions.
				if (maxDeliveryDate == null) {
					sc.addCondition("deliverydate", 1, deliveryDate, 9);
				} else {
					sc.addCondition("deliverydate", 4, deliveryDate, 9);
					sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
				}
		
				if (minNoteNo != 0) {
					sc.addCondition("notenumber", 4, minNoteNo, 9);
				}
				if (maxNoteNo != 0) {
					sc.addCondition("notenumber", 5, maxNoteNo, 9);
				}
		
				// Delivery notes in program: status code 20; otherwise status code 10
				if (bDeliveryNotesInPrg && !bStandardPN && !bCleanReturnNotes) {
					sc.addCondition("statuscode", 1, "20", 9);
				}
				if ((bStandardPN || bCleanReturnNotes) && !bDeliveryNotesInPrg) {
					sc.addCondition("statuscode", 1, "10", 9);
				}
				if (bDeliveryNotesInPrg && (bStandardPN || bCleanReturnNotes)) {
					sc.addCondition("statuscode", 4, "10", 9);
					
					sc.addCondition("statuscode", 5, "20", 9);
				}
		
				// The clean-return flag is filtered only when exactly one of standard or
				// clean-return notes is selected; selecting both leaves it open.
				if (!bCleanReturnNotes && bStandardPN) {
					sc.addCondition("cleanreturn", 1, "N", 9);
				}
				if (bCleanReturnNotes && !bStandardPN) {
					sc.addCondition("cleanreturn", 1, "Y", 9);
				}
		
				sc.addCondition("statustype", 1, "PN", 9);
		
				if (selectionOn == 2) {
					if (minRouteNo != -1) {
						sc.addCondition("routenumber", 4, minRouteNo, 9);
					}
					if (maxRouteNo != -1) {
						sc.addCondition("routenumber", 5, maxRouteNo, 9);
					}
				}
		
				if (selectionOn == 3) {
					if (minCustomerNo != -1) {
						sc.addCondition("customernumber", 4, minCustomerNo, 9);
					}
					if (maxCustomerNo != -1) {
						sc.addCondition("customernumber", 5, maxCustomerNo, 9);
					}
					if (minDistributionPointNo != -1) {
						sc.addCondition("distributionpointnumber", 4, minDistributionPointNo, 9);
					}
					if (maxDistributionPointNo != -1) {
						sc.addCondition("distributionpointnumber", 5, maxDistributionPointNo, 9);
					}
				}
		
				try {
					// A failure to load notes or to resolve the target status ID ends the run
					// before anything is cancelled.
					packingNotes = pdPackingNote.getCollectionForCancel(sc, true);
				} catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return;
				}
		
		
				long statusId = 0;
				try {
					// This is the ID of packing note status "40", which the canceller receives for
					// each cancelled note.
					statusId = HelperService.getIDByCode("STATUS","STATUS_ID", "STATUSTYPE", "PN", "CODE", "40");
				}
				catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message101"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return;
				}
		
				if ((packingNotes == null) || packingNotes.isEmpty()) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
					proxyPL.endProcess(getSession());
					return;
				} else {
					// Builds a separator line of 90 dashes.
					StringBuilder result = new StringBuilder("-");
					while(result.length()<90) {
							 
							ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {"-"});
						}
					String line = result.toString();	
					proxyPL.setMessage(line);		
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message103"));
					proxyPL.setMessage(line);
					for (Iterator it = packingNotes.iterator(); it.hasNext();) {
								
								PackingNote pn = (PackingNote) it.next();
								List pnlArray = pdPackingNoteLine.loadAll(pn.getID());
								try {
									boolean isPNAlreadyInvoiced = false;
									if (pnlArray != null && !pnlArray.isEmpty()) {
										isPNAlreadyInvoiced =  Main.getBean(DeliveryNoteCancelLinesProcessing.class).existsAnyPackingNoteLineInvoiced(pnlArray);
									}
									
									// Invoiced notes are reported and skipped. Notes that fail
									// checkPackingNote are skipped silently, as are notes being
									// processed at another workstation.
									if (isPNAlreadyInvoiced ){
										proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber() + " " + getResourceBundle().getString("msgPackingnote_already_invoiced"));
									}
									
									if(!isPNAlreadyInvoiced && deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,
											minDepartmentCode, maxDepartmentCode, minPackDepCode, maxPackDepCode,businessunitID)) {
										
										if(pn.getInProcessAtWorkStation() != null && getSession().getWorkstation() != null && pn.getInProcessAtWorkStation().getID() != getSession().getWorkstationID())
										{
											proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber() + " "
														+getResourceBundle().getString("msgPNProcessByAnotherWS"));
											continue;
										}
								
										
									}
									else
									{
										continue;
									}
								}
								catch (Exception e) {
									ExceptionHandlerServer.handle(e);
									continue;
								}
					
								
								
								try {
									// A failed cancel is logged and the loop continues, but that
									// note still counts in nrRecords.
									Main.getBean(DeliveryNoteCanceller.class).cancel(proxyPL, pn, statusId, restoreDV);
									
									if (pnlArray != null) 
										Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pnlArray);
									
									// Route controls are collected without duplicates and
									// refreshed once each after all notes have been processed.
									if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
										routeControls.add(pn.getRouteControl());
									}
								} catch (Exception e) {
									proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancell") + " "
											+ pn.getNoteNumber());
									ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancell"));
								}
				
								nrRecords++;
							}
				
				for (Iterator it = routeControls.iterator(); it.hasNext();) {
								RouteControl rc = (RouteControl) it.next();
								pdRouteControl.updateRouteControlPackingStatus(rc);
							}
				proxyPL.setMessage(line);
				proxyPL.setMessage(
						nrRecords + " " + 
						getResourceBundle().getString("proxyPL_Message111") + 
						"");
				}
				
		} catch (ProcessCancelledException pce) {
			proxyPL.setCancelledMessage(
					nrRecords + " " +
					getResourceBundle()
					.getString("proxyPL_CancelledMessage"));
			return;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			proxyPL.endProcess(getSession());
		}
		
	}
	
	/**
	 * Collects packing notes with status type "PN" for reprinting, logging the selection to the
	 * progress listener first. selectionOn picks the filter: 1 uses dates only, 2 routes, 3
	 * customers and distribution points, 4 dates only. Status code "10" is always read, and "20"
	 * is added when alsoReprintInProgress is set. mentionReprint is not read here.
	 */
	@Override
	public ArrayList reprintPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, 
			long minRouteNo, long maxRouteNo , long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean alsoReprintInProgress, boolean mentionReprint, long businessunitID) throws ServerArchipelException {
		
		// An absent upper bound comes back as null, and every later branch uses that null to
		// switch between an exact-date match and a date range.
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);
		
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		
		ArrayList packingNotes = null;
		
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Reprint"));
			proxyPL.setMessage(" ");
			
			if(selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if(selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				
				// A value of -1 marks an unset route or distribution-point bound, so no message
				// and no condition is added for it.
				if(minRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}
				
				if(maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}
			if(selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				
				if(minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " " + String.valueOf(minDistributionPointNo));
				}
				
				if(maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " " + String.valueOf(maxDistributionPointNo));
				}
			}
			if(selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			
			// For note numbers the unset marker is 0, not -1.
			if(minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}
			
			if(maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}
			
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			
			SelectionCriteria sc = new SelectionCriteria();
			
			if(maxDeliveryDate == null ) {
				// Condition code 1 is used for an exact date match; codes 4 and 5 give the lower
				// and upper bounds of the range.
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
		    	sc.addCondition("deliverydate", 4, deliveryDate, 9);
		    	sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
	    	if(minNoteNo != 0) {
	    		sc.addCondition("notenumber", 4, new Long(minNoteNo), 9);
	    	}
	    	if(maxNoteNo != 0) {
	    		sc.addCondition("notenumber", 5, new Long(maxNoteNo), 9);
	    	}
	    	sc.addCondition("statustype", 1, "PN", 9);
	    	sc.addCondition("statuscode", 1, "10", 9);
	    	
			if (selectionOn == 2) {
		    	if(minRouteNo != -1) {
		    		sc.addCondition("routenumber", 4, new Long(minRouteNo), 9);
		    	}
		    	if(maxRouteNo != -1) {
		    		sc.addCondition("routenumber", 5, new Long(maxRouteNo), 9);
		    	}
			}
			
			if (selectionOn == 3) {
		    	if(minCustomerNo != -1) {
		    		sc.addCondition("customernumber", 4, new Long(minCustomerNo), 9);
		    	}
		    	if(maxCustomerNo != -1) {
		    		sc.addCondition("customernumber", 5, new Long(maxCustomerNo), 9);
		    	}
		    	if(minDistributionPointNo != -1) {
		    		sc.addCondition("distributionpointnumber", 4, new Long(minDistributionPointNo), 9);
		    	}
		    	if(maxDistributionPointNo != -1) {
		    		sc.addCondition("distributionpointnumber", 5, new Long(maxDistributionPointNo), 9);
		    	}
			}
	        
			if (progress.isProcessCancelled()) throw new ProcessCancelledException();
			
			try {
	        	// A failed lookup reports on the progress listener, closes it with the session and
	        	// returns null, so callers must treat null as "nothing to reprint" as well as
	        	// "failed".
	        	packingNotes = pdPackingNote.getCollectionForCancel(sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
	        
			if (progress.isProcessCancelled()) throw new ProcessCancelledException();
			
			// also collect the notes with status code "20"
			if (alsoReprintInProgress) {
				ArrayList additPackingNotes = null;
				// The same criteria object is reused, so the status "10" condition has to be
				// removed before "20" is added; otherwise both would apply to one query.
				sc.removeCondition("statuscode", 1, "10", 9);
				sc.addCondition("statuscode", 1, "20", 9);
		    	try {
		        	additPackingNotes = pdPackingNote.getCollectionForCancel(sc, false);
		        	if (additPackingNotes != null && !additPackingNotes.isEmpty()) {
		        		// If the first query returned null, this addAll would throw; the outer
		        		// catch then ends the process and the method returns the still-empty
		        		// result list.
		        		packingNotes.addAll(additPackingNotes);
		        	}
				} catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message113"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return null;
				}
			}
			
			if (progress.isProcessCancelled()) throw new ProcessCancelledException();
			
	        if(packingNotes != null && ! packingNotes.isEmpty()) {
	        	Iterator it = packingNotes.iterator();
	        	while(it.hasNext()) {
	        		if (progress.isProcessCancelled()) throw new ProcessCancelledException();
	        		
	        		PackingNote pn = (PackingNote)it.next();
	        		
	        		try {
		        		// The selection criteria only narrow notes by date, note number, status,
		        		// route, customer and distribution point; depot, department and
		        		// packing-department ranges are checked per note by the delivery service.
		        		if (deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,  minDepartmentCode, maxDepartmentCode, minPackDepCode, maxPackDepCode, businessunitID)) {
		        			returnPackingNotes.add(pn);
		        		}
	        		} catch (Exception e) {
	    				// A note that fails the check is handled and skipped, so one bad note does
	    				// not stop the rest of the reprint.
	    				ExceptionHandlerServer.handle(e);
	    				continue;
					}
	        	} // while
	        } else {
	        	// An empty or null query result gives null, not an empty list, while a run where
	        	// no note passes the check gives an empty list.
	        	return null;
	        }
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}
		
		return returnPackingNotes;
	}

	/**
	 * Same flow as reprintPackingNotes, but for notes with status code "30". It also accepts
	 * selectionOn 5, which filters by route without logging depot bounds, and it adds
	 * business-unit and origin conditions to the query. There is no in-progress pass here.
	 */
	@Override
	public ArrayList reprintDeliveryNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, 
			long minRouteNo, long maxRouteNo , long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean mentionReprint, long businessunitID) throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);

		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		ArrayList packingNotes = null;

		try {
			proxyPL.startProcess();
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Reprint1"));
			proxyPL.setMessage(" ");

			if(selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// Selection 5 shares the route logging with 2 but uses its own heading and leaves out
			// the depot range.
			if(selectionOn == 2 || selectionOn == 5) {
				proxyPL.setMessage(selectionOn == 2 ? getResourceBundle().getString("proxyPL_Message6") : getResourceBundle().getString("proxyPL_ReprintDeliveryNoteSelectionRoute"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}

				if(selectionOn == 2) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				}

				if(minRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}

				if(maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}
			if(selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);

				if(minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " " + String.valueOf(minDistributionPointNo));
				}

				if(maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " " + String.valueOf(maxDistributionPointNo));
				}
			}
			if(selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}

			if(minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}

			if(maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}

			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");

			SelectionCriteria sc = new SelectionCriteria();

			if(maxDeliveryDate == null ) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			if(minNoteNo != 0) {
				sc.addCondition("notenumber", 4, new Long(minNoteNo), 9);
			}
			if(maxNoteNo != 0) {
				sc.addCondition("notenumber", 5, new Long(maxNoteNo), 9);
			}
			sc.addCondition("statustype", 1, "PN", 9);
			sc.addCondition("statuscode", 1, "30", 9);

			if (selectionOn == 2 || selectionOn == 5) {
				if(minRouteNo != -1) {
					sc.addCondition("routenumber", 4, new Long(minRouteNo), 9);
				}
				if(maxRouteNo != -1) {
					sc.addCondition("routenumber", 5, new Long(maxRouteNo), 9);
				}
			}

			if (selectionOn == 3) {
				if(minCustomerNo != -1) {
					sc.addCondition("customernumber", 4, new Long(minCustomerNo), 9);
				}
				if(maxCustomerNo != -1) {
					sc.addCondition("customernumber", 5, new Long(maxCustomerNo), 9);
				}
				if(minDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 4, new Long(minDistributionPointNo), 9);
				}
				if(maxDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 5, new Long(maxDistributionPointNo), 9);
				}
			}

			// restrict to the given business unit
			sc.addCondition("processBU", 1, new Long(businessunitID), 9);
			// leave out notes with origin 3
			sc.addCondition("origin", 2, new Long(3), 9);

			if (progress.isProcessCancelled()) throw new ProcessCancelledException();

			try {
				packingNotes = pdPackingNote.getCollectionForCancel(sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}

			if (progress.isProcessCancelled()) throw new ProcessCancelledException();

			if(packingNotes != null && ! packingNotes.isEmpty()) {
				Iterator it = packingNotes.iterator();
				while(it.hasNext()) {
					if (progress.isProcessCancelled()) throw new ProcessCancelledException();

					PackingNote pn = (PackingNote)it.next();

					try {
						if (deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,  minDepartmentCode, maxDepartmentCode, minPackDepCode, maxPackDepCode, businessunitID)) {
							returnPackingNotes.add(pn);
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
						continue;
					}
				} // while
			} else {
				// As in reprintPackingNotes, no matching note gives null, while notes that all
				// fail the check give an empty list.
				return null;
			}
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}

		return returnPackingNotes;
	}

	/**
	 * Converts the delivery date the same way as the reprint methods and hands every flag to the
	 * packing-note data layer unchanged.
	 */
	@Override
	public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled,
			long ldeliveryDate) throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdPackingNote.isAnyBulkOrBinForCleanUp(origin,processed,inProgress,cancelled,deliveryDate);
	}

    @AbsTransactional(doCommit = true)
    public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled,
                                     long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        ArrayList<PackingNote> packingNotes = null;
        SelectionCriteria sc = new SelectionCriteria();
        // The second number carries the bulk id for which cancelling was requested (-999 for none)
        // and the third carries the running count of deleted notes, passed from note to note.
        DTONumber2 information = new DTONumber2(-1, -999, 0, "");
        try {
            proxyPL.startProcess();
            proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1")
                    + " " + getSession().getSysUserProfile().getName() + " "
                    + getResourceBundle().getString("started_Clean_Up"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message31") + " "
                    + (processed ? getResourceBundle().getString(" proxyPL_Message32") : "") + " "
                    + (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " "
                    + (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message35") + " " + deliveryDate);
            proxyPL.setMessage(" ");
            try {
                packingNotes = pdPackingNote.getCollectionForCleanUp(processed, inProgress, cancelled, deliveryDate, deleteBulk,
                        deleteBin);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }
            if (packingNotes == null || packingNotes.isEmpty()) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
                proxyPL.endProcess(getSession());
                return;
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message115"));
            proxyPL.setMessage("--------------------------------------------------");
            Iterator<PackingNote> it = packingNotes.iterator();
            PackingNote pn;
            long prevBulkID = -999;
            boolean commit = false;
            while (it.hasNext()) {
                pn = it.next();
                // A note commits on its own when it has no bulk (-999); a bulk note commits only
                // when its bulk id differs from the previous non-bulk-free one, so notes of the
                // same bulk run in one transaction with the commit falling on the first note of
                // each new bulk. Example: bulk ids 5,5,7 commit on the third note only; ids -999,5
                // commit on the first only.
                commit = (pn.getBulkPackingNoteID() == -999) || (pn.getBulkPackingNoteID() != -999 && prevBulkID != -999
                        && prevBulkID != pn.getBulkPackingNoteID());
                prevBulkID = pn.getBulkPackingNoteID();
                if (commit) {
                    // The call goes through the proxy so the doCommit transaction of
                    // cleanUpDeliveryNoteWithCommit applies; a direct this-call would bypass it.
                    information = runThroughProxy(this).cleanUpDeliveryNoteWithCommit(pn, information, proxyPL, sc);
                } else {
                    information = cleanUpDeliveryNote(pn, information, proxyPL, sc);
                }
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(information.getNumber2() + " " + getResourceBundle().getString(" proxyPL_Message36"));
        } catch (ProcessCancelledException pce) {
            proxyPL.setCancelledMessage(information.getNumber2() + " "
                    + getResourceBundle().getString("proxyPL_CancelledMessage1"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    @AbsTransactional(doCommit = true)
    public DTONumber2 cleanUpDeliveryNoteWithCommit(PackingNote pn, DTONumber2 information,
                                                    ProxyCallbackProgressListener proxyPL, SelectionCriteria sc) throws ServerArchipelException {
        return cleanUpDeliveryNote(pn, information, proxyPL, sc);
    }

    public DTONumber2 cleanUpDeliveryNote(PackingNote pn, DTONumber2 information, ProxyCallbackProgressListener proxyPL,
                                          SelectionCriteria sc) throws ServerArchipelException {
        // Cancelling inside a bulk is deferred: the bulk id is remembered and the process only
        // stops when the next note belongs to a different bulk, so a bulk is never left half
        // deleted.
        long processCancelledForBulkID = information.getNumber();
        int deleted = (int) information.getNumber2();
        // Throwing here ends the loop in cleanUpDeliveryNotes, which reports the deleted count as
        // cancelled.
        if (processCancelledForBulkID != -999 && pn.getBulkPackingNoteID() != processCancelledForBulkID) {
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message153"));
            throw new ProcessCancelledException();
        }
        // Notes with outstanding straight even return records are skipped without counting them as
        // deleted.
        if (pdStraightEvenReturn.checkForOutstandingRecords(pn.getID())) {
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber() + " "
                    + getResourceBundle().getString("proxyPL_Message144"));
            // Skipped notes return the unchanged cancel marker and count so the caller's state
            // carries on.
            return new DTONumber2(-1, processCancelledForBulkID, deleted, "");
        }
        // A note being loaded into a truck is left untouched.
        if (pdPackingNote.isPackingNoteBeingLoadedInTruck(pn.getID())) {
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber() + " "
                    + getResourceBundle().getString("proxyPL_Message160"));
            return new DTONumber2(-1, processCancelledForBulkID, deleted, "");
        }
        // delete connected DVs which are set to be delivered on this noteline
        sc.resetConditions();
        sc.addCondition("causenote_id", 1, Long.valueOf(pn.getID()), 9);
        ArrayList<DeliveryVariations> deliveryVariations = null;
        try {
            deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
        } catch (Exception e) {
            try {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message116") + " " + pn.getNoteNumber());
            } catch (ProcessCancelledException pce) {
                // A cancel during a note without bulk is raised at once; within a bulk it is only
                // recorded so the rest of the bulk is still cleaned.
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
            ExceptionHandlerServer.handle(e);
        }
        if (deliveryVariations != null) {
            Iterator<DeliveryVariations> it = deliveryVariations.iterator();
            DeliveryVariations dv;
            while (it.hasNext()) {
                dv = it.next();
                // The cause note is cleared before the update so the variation no longer points at
                // the note being deleted.
                dv.setCauseNote(null);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dv, true);
            }
        }
        // delete connected DVs which are relevant to this noteline
        sc.resetConditions();
        sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
        deliveryVariations = null;
        try {
            deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(sc);
        } catch (Exception e) {
            try {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message117") + " " + pn.getNoteNumber());
            } catch (ProcessCancelledException pce) {
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
            ExceptionHandlerServer.handle(e);
        }
        if (deliveryVariations != null) {
            Iterator<DeliveryVariations> it = deliveryVariations.iterator();
            DeliveryVariations dv;
            while (it.hasNext()) {
                dv = it.next();
                // RQA is updated before the variation is removed, while the variation id still
                // exists.
                deliveryService.updateRQA(dv.getID());
                pdDeliveryVariations.remove(dv.getID());
            }
        }
        // Straight even return records are updated before the note itself is removed.
        pdStraightEvenReturn.updateRecordsForDeletedPackingNote(pn.getID());

        if (pn.getBulkPackingNoteID() != -999) {
            try {
                // The bulk link is cleared before removing the note; a failure here is handled and
                // the clean up of the note goes on.
                pdPackingNote.setToNullBulkPackingNote(pn);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        try {
            // Scans of the note are removed before the note; a failure is reported and handled but
            // does not stop the delete attempt.
            pdDeliveryScan.removeAllForPackingNote(pn.getID());
        } catch (Exception e) {
            try {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message150") + " " + pn.getNoteNumber());
            } catch (ProcessCancelledException pce) {
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
            ExceptionHandlerServer.handle(e);
        }
        try {
            pdPackingNote.remove(pn.getID(), false);
            // Only counted when remove succeeds; a NoDataFoundException leaves the count and
            // prints nothing.
            deleted++;
            try {
                proxyPL.setMessage("  " + pn.getNoteNumber() + "    " + String.valueOf(pn.getDeliveryDate()));
            } catch (ProcessCancelledException pce) {
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
        } catch (NoDataFoundException e1) {
            // No Print Wanted when no records found for deletion
        } catch (Exception e) {
            try {
                proxyPL.setErrorMessage(getResourceBundle().getString("proxyPL_Message142") + " " + pn.getNoteNumber()
                        + " " + e.getMessage());
            } catch (ProcessCancelledException pce) {
                if (pn.getBulkPackingNoteID() == -999) {
                    throw pce;
                }
                processCancelledForBulkID = pn.getBulkPackingNoteID();
            }
            ExceptionHandlerServer.handle(e);
        }
        // The first number is always -1; only the cancel marker and count are meaningful to the
        // caller.
        return new DTONumber2(-1, processCancelledForBulkID, deleted, "");
    }

    public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException {
        return pdPackingNote.getNextNoteNumber(noteNumber, plantDepartmentID);
    }

    public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException {
        Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);
        return ABSDateUtils.fromDateToLong(date);
    }

    public long calculateDeliveryDateForOutscanSortBatch(long batchID, long customerID, long departmentID)
            throws ServerArchipelException {
        Date date = pdBatchJobContent.getPlannedDeliveryDate(batchID, departmentID, customerID);
        // Without a planned date from batch contents, the next contract delivery date with a route
        // stop from today is used.
        if (date == null) {
            date = contractService.getNextDeliveryDateWithRouteStop(Date.valueOf(LocalDate.now()), customerID, -1L, 0, true,
                    -1L);
        }
        return ABSDateUtils.fromDateToLong(date);
    }

    public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
        Date date = pdUniqueItem.getPlannedDeliveryDate(uniqueItemID);
        return ABSDateUtils.fromDateToLong(date);
    }

    public ArrayList getDynamicCollectionForSearchField(SelectionCriteria sc, ArrayList possibleStatuses,
                                                        ArrayList possibleOrigins) throws ServerArchipelException {
        return pdPackingNote.getDynamicCollectionForSearchField(sc, possibleStatuses, possibleOrigins);
    }

    public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException {
        return pdPackingNote.hasLines(idPackingNote);
    }

    @AbsTransactional(doCommit = true)
    public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException {
        long id = 0;
        PackingNoteLine pnl;
        try {
            // The parent note timestamp is checked first so a concurrently changed note is
            // reported as locked before any line is written.
            pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
        }
        pnl = (PackingNoteLine) obj;
        // New lines are always stored with put up type 1.
        pnl.setPutUpType(1);
        pdProduct.loadInfo(pnl.getProduct());
        // add delivery schemes lines
        deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
        deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(pnl, pnl.getPackingNote());
        // add addition noteline
        id = pdPackingNoteLine.create(pnl);
        // extras customer delivery note
        if (pdPackingNote.isLinkedToCustomerPackingNote(pnl.getPackingNote().getID())) {
            // The copy is taken before re-parenting so the original line keeps its own note.
            PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
            pnlCopy.setPackingNote(new PackingNote(pnl.getPackingNote().getBulkPackingNoteID()));
            long pnlID = pdPackingNoteLine.getPackingNoteLine(pnl.getPackingNote().getBulkPackingNoteID(),
                    pnl.getProduct().getID(), pnl.getSizeDefinition().getID());
            if (pnlID > 0) {
                pdPackingNoteLine.updateDeliveredQty(pnl.getDeliveredCogQty() <= 0, pnl.getDeliveredAmount(), pnlID, true);
            } else {
                pdPackingNoteLine.create(pnlCopy);
            }
        }
        // Only the id of the line on the original note is returned.
        return id;
    }

    @AbsTransactional(doCommit = true)
    public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException {
        try {
            pdPackingNote.checkTimestamp((obj).getPackingNote());
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
        }
        pdPackingNoteLine.store(obj);
    }

    @AbsTransactional(doCommit = true)
    public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException {
        try {
            pdPackingNote.checkTimestamp(((PackingNoteLine) obj).getPackingNote());
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
        }
        PackingNoteLine pnl = (PackingNoteLine) obj;
        PackingNote pn = pnl.getPackingNote();
        // For a customer note that belongs to another bulk note, the line is reloaded before
        // deletion so its full data is still available to update the bulk note's line afterwards.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE) && (pn.getBulkPackingNoteID() > 0
                && pn.getBulkPackingNoteID() != pn.getID())) {
            pdPackingNoteLine.loadInfo(pnl);
            // The in-memory note is put back after loading, keeping the caller's note object on
            // the line.
            pnl.setPackingNote(pn);
        }
        pdPackingNoteLine.remove(obj.getID());
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE) && (pn.getBulkPackingNoteID() > 0
                && pn.getBulkPackingNoteID() != pn.getID())) {
            pdPackingNoteLine.updateCustomerPNline(pnl);
        }
    }

    @AbsTransactional(doCommit = true)
    public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID,
                                                                 long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts,
                                                                 long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU,
                                                                 boolean addRQA, long correctionReasonCodeID) throws ServerArchipelException {
        boolean hasInternalCalcAndOverallUniqueID = false;
        // Internal calculation applies only when the module is active and garment ids are unique
        // across the database.
        hasInternalCalcAndOverallUniqueID = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)
                && databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        return deliveryService.addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID,
                sequenceNumber, invoiceBusinessUnitID, fromContract, ts, ABSDateUtils.fromLongToDate(deliveryDate), origin,
                processBusinessUnitID, internalProcBusinessUnitID, checkInvoiceBU, addRQA, correctionReasonCodeID,
                hasInternalCalcAndOverallUniqueID);
    }

    public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {
        return pdPackingNoteLine.hasPackingNoteLineUniqueItemsForDeliveryNote(packingNoteLineID);
    }

    public boolean existOtherPNNotCompleted(long packingNoteID, String pnReferenceNumber) throws ServerArchipelException {
        return pdPackingNote.existOtherPNNotCompleted(packingNoteID, null, pnReferenceNumber);
    }

    public int getAllDeliveryVariationsProductSum(long date, long customerId, long departmentId, long routeId,
                                                  long productId) throws ServerArchipelException {
        return pdDeliveryVariations.getAllDeliveryVariationsProductSum(ABSDateUtils.fromLongToDate(date), customerId,
                departmentId, routeId, productId);
    }

    @AbsTransactional(doCommit = true)
    public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customerId, boolean checkLoan)
            throws ServerArchipelException {
        // Without a customer product list entry for the product, size and finishing method on the
        // delivery date, an unrelated loan is recorded for the delivered amount with nothing
        // returned or billed yet.
        if (checkLoan) {
            DeliveryVariations dv = obj;
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dv.getDeliveryDate(), customerId,
                    dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
            if (plpc == null) {
                // add unrelated loan
                UnrelatedLoan ul = new UnrelatedLoan();
                ul.setCustomer(new Customer(customerId));
                ul.setProduct(dv.getProduct());
                ul.setSizeDefinition(dv.getSizeDefinition());
                ul.setStartDate(dv.getDeliveryDate());
                ul.setReferenceNumber(dv.getReference());
                ul.setDeliveredQty(dv.getAmount());
                ul.setExpectedReturnDate(dv.getEndDate());
                ul.setReturnedQty(0);
                ul.setCorrectedReturnedQty(0);
                ul.setBilledForLossQty(0);
                ul.setPackingNoteLineID(null);
                pdUnrelatedLoan.create(ul);
            }
        }
        // The delivery variation is created whether or not a loan was added.
        return pdDeliveryVariations.create(obj);
    }

    public List<DeliveryVariations> addZeroLines(CallbackObject progressBar, DTOStandardDelivery dtoStandardDelivery,
                                                 boolean isCalledFromDashboard) throws ServerArchipelException {
        return manualDeliveryVariationsService.addZeroLines(progressBar, dtoStandardDelivery, isCalledFromDashboard);
    }

    public List<DeliveryVariations> copyDeliveryStandard(CallbackObject progress,
                                                         DTOStandardDelivery dtoStandardDelivery, boolean isCalledFromDashboard) throws ServerArchipelException {
        return manualDeliveryVariationsService.copyDeliveryStandards(progress, dtoStandardDelivery, isCalledFromDashboard);
    }

    public List<DeliveryVariations> addAverageOrders(CallbackObject progress, ManualDeliveryVariation dtoManualDV)
            throws ServerArchipelException {
        return manualDeliveryVariationsService.addAverageOrders(progress, dtoManualDV);
    }


    /**
     * Logs a summary of the selection criteria to the progress log, then hands the whole cleanup
     * to deliveryService. Cancellation is caught and reported, and endProcess always runs.
     */
    @AbsTransactional(doCommit = true)
    public void cleanUpDeliveryVariations(CallbackObject progress, long lfromDeliveryDate,
            long ltoDeliveryDate, long lfromCreationDate, long ltoCreationDate, long minCustomerNo, long maxCustomerNo,
            long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
            int status, int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4,
            boolean origin5, boolean origin6, boolean origin7, boolean origin8, boolean origin9, boolean origin10,
            boolean origin14, int action, boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer,
            boolean excludeRental) throws ServerArchipelException {
        int nrRecords = 0;
        Date fromDeliveryDate = ABSDateUtils.fromLongToDate(lfromDeliveryDate);
        Date toDeliveryDate = ABSDateUtils.fromLongToDate(ltoDeliveryDate);
        Date fromCreationDate = ABSDateUtils.fromLongToDate(lfromCreationDate);
        Date toCreationDate = ABSDateUtils.fromLongToDate(ltoCreationDate);
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "CleanUpDeliveryVariations",
                "CleanUpDeliveryVariations", getSession(), true);

        try {

            proxyPL.startProcess();
            proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + (getResourceBundle().getString(" proxyPL_Message1")) + " "
                    + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up1"));

            proxyPL.setMessage(" ");

            if (onlyCurrentBUForDataHistory) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message154"));
            }

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message118") + " " + fromDeliveryDate.toString() + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " " + toDeliveryDate.toString());

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message119") + " " + fromCreationDate.toString() + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " " + toCreationDate.toString());

            // A -1 bound means the range is open. For the log it is shown as 0 to 999999999 for
            // customers and 0 to 999999 for distribution points, but the raw -1 values are what is
            // passed to the service.
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message120") + " "
                    + String.valueOf(minCustomerNo == -1 ? 0 : minCustomerNo) + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " "
                    + String.valueOf(maxCustomerNo == -1 ? 999999999 : maxCustomerNo)
                    + (onlyCurrentBUForCustomer ? (" " + getResourceBundle().getString("proxyPL_Message155")) : ""));

            // Department bounds are logged as given, with no -1 substitution.
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message121") + " " + String.valueOf(minDepartmentCode) + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " " + String.valueOf(maxDepartmentCode));

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message122") + " "
                    + String.valueOf(minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + " "
                    + (getResourceBundle().getString("proxyPL_Message5")) + " "
                    + String.valueOf(maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));

            // status, quantity and type each log a message for 1, for 2, and a third message for
            // any other value.
            if (status == 1) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message123"));
            } else if (status == 2) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message124"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message125"));
            }

            if (quantity == 1) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message126"));
            } else if (quantity == 2) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message127"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message128"));
            }

            if (type == 1) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message129"));
            } else if (type == 2) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message130"));
            } else {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message131"));
            }

            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message132") + " "
                    + (origin1 ? getResourceBundle().getString("proxyPL_Message133") : "") + " "
                    + (origin2 ? getResourceBundle().getString("proxyPL_Message134") : "") + " "
                    + (origin3 ? getResourceBundle().getString("proxyPL_Message135") : "")
                    + (origin4 ? getResourceBundle().getString("packingnote") : "") + " "
                    + (origin5 ? getResourceBundle().getString("deliverynote") : "") + " "
                    + (origin6 ? getResourceBundle().getString("electronic_order") : "") + " "
                    + (origin7 ? getResourceBundle().getString("replacement") : "") + " "
                    + (origin8 ? getResourceBundle().getString("settlement") : "") + " "
                    + (origin9 ? getResourceBundle().getString("lblShortage") : "") + " "
                    + (origin10 ? getResourceBundle().getString("lblRejected") : "")
                    + (origin14 ? getResourceBundle().getString("lblInscan") : ""));

            // Builds a separator of 110 dashes, starting from one dash and adding one dash per
            // pass.
            StringBuilder result = new StringBuilder("-");
            while (result.length() < 110)
                ABSStringUtils.concatenateStringsToStringBuilder(result, "-");
            String line = result.toString();
            proxyPL.setMessage(line);
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message136"));
            proxyPL.setMessage(line);

            nrRecords = deliveryService.cleanUpDeliveryVariationsProcess(proxyPL, lfromDeliveryDate, ltoDeliveryDate, lfromCreationDate,
                    ltoCreationDate, minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode, minDistributionPointNo,
                    maxDistributionPointNo, status, quantity, type, origin1, origin2, origin3, origin4, origin5, origin6, origin7, origin8,
                    origin9, origin10, origin14, action, onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer, excludeRental);

        } catch (ProcessCancelledException pce) {
            // nrRecords stays 0 if the service is cancelled, because it is assigned only when the
            // service returns normally. So the cancel message always reports 0.
            proxyPL.setCancelledMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_CancelledMessage100"));
        } finally {
            proxyPL.endProcess(getSession());
        }
    }


    @AbsTransactional(doCommit = true)
    public void processDeliveryNote(PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory)
            throws ServerArchipelException {

        // A null progress listener is passed, so processing a delivery note reports no progress.
        deliveryService.processDeliveryNote(null, pn, plant, correctionTicket, onSiteInventory);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress,
            long employeeID, List<RouteControl> routeControls,
            List<CustomerLink> customers, List<DepartmentLink> departments,
            List<DistributionPointLink> distributionPoints, long ldeliveryDate,
            long plantDepartmentID, ArrayList deliveryScans,
            BatchJobContent bjc, String dialogCode,
            long processingBusinessUnitId,
            long internalBusinessUnitId,
            long internalPlantDepartmentId,
            HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            int deliveryDateSelectionMode, boolean finalizePackingNotes,
            int plantDepartmentSelection, long deliveryScansReferenceDateL,
            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli,
            long cleanroomBatchID)
            throws ServerArchipelException {

        // fromBatchDeliveryNote is true only when dialogCode equals "GarmentDeliveryNote",
        // ignoring case; a null dialogCode leaves it false, and showAllInOutscanSort is always
        // passed as false from here.
        boolean fromBatchDeliveryNote = false;
        if (dialogCode != null) {
            fromBatchDeliveryNote = "GarmentDeliveryNote".equalsIgnoreCase(dialogCode);
        }

        // The call goes through runThroughProxy(this) rather than a plain this-call, so the
        // @AbsTransactional(doCommit = true) on the target overload takes effect; a direct
        // self-call would skip the proxy and its transaction settings.
        return runThroughProxy(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
                distributionPoints, ldeliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, false,
                processingBusinessUnitId, dialogCode, internalBusinessUnitId, internalPlantDepartmentId,
                customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,
                deliveryScansReferenceDateL, deliveryPointsPerCustomerId, noOfColli, cleanroomBatchID);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress,
            long employeeID,
            ArrayList routeControls,
            List<CustomerLink> customers,
            List<DepartmentLink> departments,
            ArrayList distributionPoints, long ldeliveryDate,
            long plantDepartmentID, ArrayList deliveryScans,
            BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort,
            String dialogCode, long processBU,
            boolean finalizePackingNotes,
            long cleanroomBatchID,
            long internalBusinessUnitId,
            long internalPlantDepartmentId) throws ServerArchipelException {

        // Goes through the proxy for the same reason as the other overload, so the committing
        // overload runs with its own transaction settings.
        return runThroughProxy(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
                distributionPoints, ldeliveryDate, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort,
                processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId,
                null, 1, finalizePackingNotes, 0, ABSDateUtils.fromDateToLong(null), null, 1,
                cleanroomBatchID);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID,
            List<RouteControl> routeControls, List<CustomerLink> customers, List<DepartmentLink> departments,
            List<DistributionPointLink> distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans,
            BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode,
            long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDateL,
            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, long cleanroomBatchID)
            throws ServerArchipelException {

        // Both dates are converted here, and the service receives Date objects instead of the
        // longs.
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        Date deliveryScansReferenceDate = ABSDateUtils.fromLongToDate(deliveryScansReferenceDateL);

        // Start caching
        Transaction.startCaching(new ArrayList(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);

        return deliveryService.generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
                distributionPoints, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU,
                dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed,
                deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryPointsPerCustomerId, noOfColli,
                deliveryDate, deliveryScansReferenceDate);

    }


    @AbsTransactional(doCommit = true)
    public DTOArrayList2 generateDeliveryNotesFromDeliveryScansForGarmentBatch(CallbackObject progress, long employeeID,
            ArrayList routeControls, ArrayList<GarmentBatchCustDep> customerDepartments,
            long plantDepartmentID, BatchJobContent bjc,
            boolean showAllInOutscanSort, long processBU,
            long internalBusinessUnitID,
            long internalPlantDepartmentID)
            throws ServerArchipelException {

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        ArrayList errors = null;
        ArrayList errorsPerBatch = null;
        List<CustomerLink> customers = null;
        List<DistributionPointLink> distributionPoints = null;
        List<DepartmentLink> departments = null;
        distributionPoints = new ArrayList<DistributionPointLink>();
        // Every batch uses the single distribution point link -1, while customers and departments
        // are refilled per batch.
        distributionPoints.add(new DistributionPointLink(-1));
        customers = new ArrayList<CustomerLink>();
        departments = new ArrayList<DepartmentLink>();

        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GarmentBatch", "DeliveryNotesFromDeliveryScansForGarmentBatch",
                    getSession());
        }

        try {
            if (progress != null) {
                proxyPL.startProcess();
            }

            DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
            dnp.initialize(new PropertiesChecked(null));

            for (int i = 0; i < customerDepartments.size(); i++) {

                GarmentBatchCustDep batch = customerDepartments.get(i);
                // The same list instances are reused for each batch, so they must be cleared
                // before that batch's customer and department are added.
                customers.clear();
                departments.clear();
                errorsPerBatch = new ArrayList<Object>();

                customers.add(new CustomerLink(batch.getCustomerID()));
                // a given department is only added when it is delivered on the batch delivery date
                if (batch.getDepartmentID() <= 0 || pdDepartment.isDepartmentDeliveredOnDate(batch.getDepartmentID(), batch.getDeliveryDate())) {
                    departments.add(new DepartmentLink(batch.getDepartmentID()));
                }

                // The list is created lazily inside the loop, so an empty customerDepartments
                // leaves errors null until the catch block or the result DTO.
                if (errors == null) {
                    errors = new ArrayList();
                }

                DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
                buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitID);

                PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
                pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentID)
                        .setBjc(bjc).setShowallOutscanSort(showAllInOutscanSort).setBuDto(buDto);

                DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
                po.setEmployeeID(employeeID).setDeliveryDate(batch.getDeliveryDate()).setBuDto(buDto);

                // packing notes are not finalized for the workstation modes 3, 4 and 7
                int delNotePrintAndProcessing = ServerSessionMgr.getCurrentSession().getWorkstation().getDelNotePrintAndProcessing();
                boolean finalizePackingNotes = delNotePrintAndProcessing != 3 && delNotePrintAndProcessing != 4
                        && delNotePrintAndProcessing != 7;

                // The generator returns a mixed list: created PackingNote objects and error
                // entries share one list, and the first element is checked below.
                errorsPerBatch = dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments, distributionPoints, null, 1,
                        finalizePackingNotes, 0, null, null, batch.getID(), null, null, po, pnlpo);

                // The packing note number is written back onto the batch only when the first
                // returned element is a PackingNote, so callers can see it in customerDepartments
                // through the returned DTO.
                if (!errorsPerBatch.isEmpty() && errorsPerBatch.get(0) instanceof PackingNote) {
                    batch.setPackingNoteNumber(new DTONumberBoolean(-1L, ((PackingNote) errorsPerBatch.get(0)).getNoteNumber(), false));
                }

                errors.addAll(errorsPerBatch);

            }
            // nrDN counts only the PackingNote entries across all batches; error strings and other
            // objects are skipped.
            Iterator it = errors.iterator();
            int nrDN = 0;
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj instanceof PackingNote) {
                    nrDN += 1;
                }
            }

            if (proxyPL != null) {
                proxyPL.setMessage("   ");
                proxyPL.setMessage(
                        getResourceBundle().getString("msgTotalOf") + " " + nrDN + " " + getResourceBundle().getString("msgDeliverynotesCreated"));
            }

        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setMessage("Error: " + e.getMessage());
            }
            if (errors == null) {
                errors = new ArrayList();
            }
            errors.add("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);

        } finally {
            // Guarded by progress rather than proxyPL, which matches because proxyPL is created
            // only when progress is non-null.
            if (progress != null) {
                proxyPL.endProcess(getSession());
            }
        }

        // The returned DTO carries the collected errors and notes, which can be null when there
        // are no batches, together with the batches that were updated in place.
        DTOArrayList2 returnResultsList = new DTOArrayList2(-1, errors, customerDepartments);

        return returnResultsList;

    }

    @AbsTransactional(doCommit = true)
    public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(
            long processingBusinessUnitId,
            long routeId,
            long customerId, long dateL,
            long deliverypointId) throws ServerArchipelException {

        Date date = ABSDateUtils.fromLongToDate(dateL);
        // The stop list is looked up by plant, so the business unit is first mapped to its plant
        // ID.
        long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitId);
        return pdStop.getStopListOfCustomerAndDeliveryPoint(processingPlantID, routeId, customerId, date, deliverypointId);
    }
    
    /**
     * One entry is added per route control, customer and distribution point. The same point can
     * appear once for each route control it is returned for.
     */
    public ArrayList<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL, ArrayList routeControls, List<CustomerLink> customers, List<DepartmentLink> departments, ArrayList distributionPoints, long processingBusinessUnitId, long internalBusinessUnitId, PlantDepartment processingPlantDepartment, HashMap<Long,ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws ServerArchipelException {
        ArrayList<PackingNote> data = null;
        Session dummySession = getSession();
        // With a processing business unit, a dummy session for that unit replaces the caller's
        // session. With zero or less, the current session is kept.
        if (processingBusinessUnitId > 0) {
            dummySession = deliveryService.createDummySessionForDeliveryNoteProcessing(processingBusinessUnitId);
        }
        DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
        PropertiesChecked dnpProp = new PropertiesChecked(null);
        dnpProp.setProperty("dialogCode", "ComplenenessCheckScansAndCounts");
        dnp.initialize(dnpProp);
        Date deliveryDate =  ABSDateUtils.fromLongToDate(deliveryDateL);
        CustomerLink cust = null;
        RouteControl rcOrig = null;
        ArrayList<DistributionPoint> distributionPointsList = null;
        PackingNote pn = null;
        long distributionPointID = -1;
        long delPointID = -1;
        DistributionPoint distribPoint = null; 
        long packingNoteId = -1;
        Iterator itCust = null;
        Iterator<DistributionPoint> itDip2 = null;
        Customer customer = null;
        Iterator itRC = routeControls.iterator();
        while (itRC.hasNext()) {
            rcOrig = (RouteControl)itRC.next();
            long routeControlID = rcOrig.getID();
            itCust = customers.iterator();
            while( itCust.hasNext() ) {
                cust = ((CustomerLink) itCust.next());
                distributionPointsList = dnp.getDistinctDistributionPoints(
                cust.getID(), deliveryDate, routeControlID,
                customerDeliverypointsToBeProcessed,departments,distributionPoints,processingBusinessUnitId);
                // Customers without distinct distribution points for this route control and date
                // add nothing to the result.
                if (distributionPointsList != null && !distributionPointsList.isEmpty()) {
                    customer = new Customer(cust.getID());
                    customer.setNumber(cust.getCustomerNumber());
                    customer.setName(cust.getName());
                    itDip2 = distributionPointsList.iterator();
                    while (itDip2.hasNext()) {
                        distribPoint = itDip2.next();
                        distributionPointID = distribPoint.getID();
                        distributionPointID = distribPoint.getID();
                        // A distribution point without a delivery point is looked up with -1 as
                        // its delivery point ID.
                        delPointID = (distribPoint.getDeliveryPoint() != null ? distribPoint.getDeliveryPoint().getID() : -1);
                        packingNoteId = pdPackingNote.getPackingNoteInProgress(distributionPointID, delPointID, processingBusinessUnitId, deliveryDate, processingPlantDepartment.getID(), internalBusinessUnitId, true);
                        // An existing in-progress packing note is loaded for display. Otherwise a
                        // placeholder with ID -1 carries the distribution point and customer, so
                        // the entry can still be shown as having no note.
                        if (packingNoteId > 0) {
                            pn = pdPackingNote.loadInfoForErrorMessage(packingNoteId);
                        } else {
                            pn = new PackingNote(-1);
                            // This writes the customer onto the department of the distribution
                            // point that was returned, which changes that object in place.
                            distribPoint.getDepartment().setCustomer(customer);
                            pn.setDistributionPoint(distribPoint);
                        }

                        // The result stays null, not empty, when nothing was found for any route
                        // control or customer.
                        if (data==null) data = new ArrayList<PackingNote>();
                        data.add(pn);
                    }
                }
            }
        }
        return data;
    }
        
    @AbsTransactional(doCommit = true)
    public List addScansToDeliveryNote(long packingNoteID,long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID,long internalBUID, long invoiceBUID) throws ServerArchipelException {
        return Main.getBean(DeliveryScansToPNProcessor.class).addScansToDeliveryNote(packingNoteID,businessUnitID,distributionPointID,deliveryPointID,routeControlID,plantDepartmentID,internalBUID,invoiceBUID);
    }

    @AbsTransactional(doCommit = true)      
    public void generatePackingNotesForCustomerOrders(CallbackObject pl, ArrayList<DistributionPoint> distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress,
        String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException {

        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);      
        Date productionDate =  ABSDateUtils.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSDateUtils.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        // Only the first generation path is used here, with the fixed argument 1 and no route or
        // customer filters. The form variant below passes its full selection range.
        packingNoteGenerator.generatePackingNotes(pl, distributionPoints, deliveryDate, productionDate, packDeadlineDate, null, 1, null, 
            ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null, null, minPackingDepartmentCode, maxPackingDepartmentCode, isSplitByReference);
    }

    @AbsTransactional(doCommit = true)      
    public void generatePackingNotesFromGeneratePNForm(CallbackObject pl, int selectionType, int sortingType, 
        long plantID, long businessUnitID, long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly, 
        String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, 
        long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, 
        long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
        String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, 
        long lpackDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes, boolean isSplitByReference)
        throws ServerArchipelException {          
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        Date productionDate =  ABSDateUtils.fromLongToDate(lproductionDate);
        // A deadline of zero or NULL_DATE means no pack deadline and passes null. A time before
        // the epoch in UTC is negative and is kept.
        Time packDeadlineDate = (lpackDeadlineDate != 0 ? ABSDateUtils.fromLongToTime(lpackDeadlineDate) : null); 
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);    
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        try {
            packingNoteGenerator.generatePackingNotesFromGeneratePNForm(pl, selectionType, sortingType, 
            plantID, businessUnitID, deliveryDate, skipDepartments, stdDelOnly, 
            minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, 
            minCustomerNumber, maxCustomerNumber, minDepartmentCode, 
            maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo,
            minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate, includeHolidayUsageFactor, dialogCode, ssRestrictGeneratePN, false, isSplitByReference);
        } catch (ProcessCancelledException pce) {
            // The cancel is logged and then rethrown, so the committing transaction sees the
            // exception instead of a normal return.
            ExceptionHandlerServer.addToLogOnly("Generate packing notes was cancelled by the user!");
            throw pce;
        }
    }

    @AbsTransactional(doCommit = true)  
    public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote) throws ServerArchipelException {
        deliveryService.generatePackingNotes(pl, dtoGeneratePackingNote);
    }
    
    @AbsTransactional(doCommit = true)      
    public List<ConsignmentNote> generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, String externalOrderNumber, boolean onDeliveryDateOnly, String pnReference) throws ServerArchipelException {
        
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        List<ConsignmentNote> consNotes = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {    
            proxyPL.startProcess();    
            proxyPL.setNoOfUnitsBar(1);            
            Customer customer = new Customer(customerID);
            pdCustomer.loadInfo(customer);
            if(customer.getCommunicationMethod() != null) {
                    pdCommunicationMethod.loadInfo(customer.getCommunicationMethod());
            }
            consNotes = deliveryService.generateConsignmentNoteForCustomer(proxyPL, deliveryDate, customer, null, null, minDepartmentNr, maxDepartmentNr, minDelPoint, maxDelPoint, externalOrderNumber, onDeliveryDateOnly, pnReference, null);
            proxyPL.incrementBar();
        } catch(ServerArchipelException e) {
          	proxyPL.setErrorMessage(e.getMessage());
          	ExceptionHandlerServer.handle(e, "", "", false, true);
            return consNotes;
        } finally {
          	proxyPL.endProcess(getSession());
        }
        return consNotes;
}
    
    public List<ConsignmentNote> generateConsignmentNoteForRoute(CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        ArrayList<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();
        // The progress listener is optional here. Every call on it is guarded because pl may be
        // null.
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        try {    
            if(proxyPL != null) proxyPL.startProcess();   

            ArrayList<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(routeID, deliveryDate));
            
            if(routeStopList == null || routeStopList.isEmpty()) {
                if(proxyPL != null) proxyPL.setMessage(getResourceBundle().getString("msgNoRouteControlForDate"));
                return notes;
            }
            if(proxyPL != null) proxyPL.setNoOfUnitsBar(routeStopList.size());            
            for(RouteStop routeStop : routeStopList) {  
                // The stop is given the requested route before generation, because the stops
                // loaded for one route carry no route of their own here. The range variant below
                // does not set it.
                routeStop.setRoute(new Route(routeID));
                // A direct this-call would skip the proxy and its transaction annotation, so every
                // stop would run inside the caller's context.
                DeliveryMgr transactionalMirror = runThroughProxy(this);
                // Each stop goes through the proxy so its REQUIRES_NEW transaction commits on its
                // own. Stops that finished before a failure stay committed, and their notes stay
                // in the returned list.
                transactionalMirror.innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(), routeStop , externalOrderNumber);                 
                if(proxyPL != null) proxyPL.incrementBar(); 
            }
        } catch(Exception e) {            
            // Every exception, including a cancel, is reported on the listener and handled here,
            // so the caller gets the partial list instead of an exception.
            if(proxyPL != null) proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e, "", "", false, true);
            return notes;
        } finally {
            if(proxyPL != null) proxyPL.endProcess(getSession());
        }    
        return notes;
    }    
    
    // Called through the proxy so that each route stop is committed in its own transaction
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void innerGenerateConsignmentNoteForCustomer(List<ConsignmentNote> notes, ProxyCallbackProgressListener proxyPL, long ldeliveryDate, Customer customer,
        RouteStop routeStop, String externalOrderNumber) throws ServerArchipelException {       
        // The customer is taken from the route stop; the customer parameter is not used. Null
        // results add nothing to the shared list.
        List<ConsignmentNote> notesGenCons = deliveryService.generateConsignmentNoteForCustomer(proxyPL, ABSDateUtils.fromLongToDate(ldeliveryDate),routeStop.getCustomer(), null, routeStop, -1, -1, null, null, externalOrderNumber, false, null, null);                 
        if (notesGenCons != null) notes.addAll(notesGenCons);
    }
    
    public List<ConsignmentNote> generateConsignmentNoteForRoutes(CallbackObject pl, long ldeliveryDate, int fromRoute, int toRoute, String externalOrderNumber) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>(); 
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {    
            proxyPL.startProcess();   
            
            ArrayList<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(fromRoute, toRoute, deliveryDate));
            
            if(routeStopList == null || routeStopList.isEmpty()) {
                proxyPL.setMessage(getResourceBundle().getString("msgNoRouteControlForDate"));
                // Returns null when no stops are found, while the single-route variant returns an
                // empty list. Callers need to handle both.
                return null;
            }
            proxyPL.setNoOfUnitsBar(routeStopList.size());          
            for(RouteStop routeStop : routeStopList) {       
                DeliveryMgr transactionalMirror = runThroughProxy(this);                                
                transactionalMirror.innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(), routeStop, externalOrderNumber);              
                proxyPL.incrementBar();
            }
        } catch(Exception e) {  
            // On any failure the caller gets null, not the partial list, even though stops already
            // processed have committed. The single-route variant returns the partial list instead.
            notes = null;
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }    
        return notes;
    }  
        
    public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, routeID, minBU, maxBU);
    }
    
    public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, int fromRoute, int toRoute, String minBU, String maxBU) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, fromRoute, toRoute, minBU, maxBU);
    }
    
    public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU, String cnReference) throws ServerArchipelException {
        Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
        return pdConsignmentNote.getConsignmentNotesForCustomerAndDate(deliveryDate, customerID, minBU, maxBU, cnReference);
    }
    
    @AbsTransactional(doCommit = true)
    public long addWeighingTicket(WeighingTicket obj) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);   
        
        WeighingTicket wt = obj;
        boolean chargeSoilWeightOnDeliveryDate = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGESOILWGHTONDELDATE");
        // A soil ticket with no delivery date gets the next delivery date for its customer,
        // starting the day after weighing. For example, weighing on the 10th starts the search on
        // the 11th. Tickets that already have a date are left unchanged.
        if (chargeSoilWeightOnDeliveryDate && wt.isSoilTicket() && wt.getDeliveryDate() == null) {
            wt.setDeliveryDate(deliverySchemesProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(wt.getWeighingDate(),1), wt.getCustomer().getID(),-1L,1,true,false));
        }
        return pdWeighingTicket.create(obj);          
    }  
    
    public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException {
        return pdWeighingTicket.isTransferTicket(weighingTicketID);
    }
    
    public ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException {
        return pdWeighingTicket.getCollectionForTSSearchField(sc, possibleStatuses);
    }
    /**
     * Lists and deletes the weighing tickets that match the status flags and date. Each deletion
     * commits on its own, and progress is reported line by line.
     */
    public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException {                
        Date date = ABSDateUtils.fromLongToDate(ldate);                
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        List <WeighingTicket> weighingTickets = null;
        int deleted = 0;
        try { 
        	proxyPL.startProcess();       
        	proxyPL.setMessage(LocalDateTime.now()+ " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up2"));
        	proxyPL.setMessage(" ");
        	proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message38") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : "") + " " + (clean ? getResourceBundle().getString(" proxyPL_Message40") : "") +  (processed ? getResourceBundle().getString(" proxyPL_Message32") : "") + " " + (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " " + (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));
        	proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message41") + " " + date); 
        	proxyPL.setMessage(" ");
        	// A failing lookup is logged and reported, but the method does not return here.
        	// weighingTickets stays null, so the empty check below ends the run.
        	try {
                weighingTickets = pdWeighingTicket.getWeighingTicketsForCleanUp(soil, clean, processed, inProgress, cancelled, date);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
            }
        	// The run also stops here when no ticket matches the flags and date, or when the
        	// lookup above failed. endProcess is called here and again in finally.
        	if(weighingTickets == null || weighingTickets.isEmpty()) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                proxyPL.endProcess(getSession());
                return;        		
        	}
        	proxyPL.setMessage("--------------------------------------------------");
        	proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
        	proxyPL.setMessage("--------------------------------------------------");
        	for (WeighingTicket wt : weighingTickets) {
        		// Going through the proxy gives each removal its own REQUIRES_NEW transaction.
        		// Tickets deleted before a cancel or failure stay deleted, and deleted counts
        		// exactly those.
        		DeliveryMgr transactionalMirror = runThroughProxy(this);
        		transactionalMirror.removeWeighingTicket(wt);
        		deleted++;
        		proxyPL.setMessage("  " + ABSStringUtils.LeftPad(String.valueOf(wt.getTicketNumber()),10) + "     " + String.valueOf(wt.getWeighingDate()));
        	}    
            proxyPL.setMessage("--------------------------------------------------");
        	proxyPL.setMessage(deleted + " " + getResourceBundle().getString(" proxyPL_Message42"));
        } catch (ProcessCancelledException pce) {
            // Reports how many tickets were removed before the cancel. Those removals are already
            // committed, so nothing is rolled back here.
            proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage2"));
            return;
        } catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    		return;
    	} finally {
            proxyPL.endProcess(getSession());
    	}   
    }

    /**
     * REQUIRES_NEW takes effect only when this is called through the proxy, as the clean-up loop
     * does. A plain this-call would run in the current transaction.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void removeWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
        pdWeighingTicket.remove(wt.getID());     
    }

    @AbsTransactional(doCommit = true)
    public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr,
                                      long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException {
        java.sql.Date minDate = ABSDateUtils.fromLongToDate(lminDate);
        java.sql.Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        int cancelled = 0;
        try {
            proxyPL.startProcess();
            // These progress lines echo the user and every selection bound before any ticket is
            // touched, so the log shows what a run was asked to do.
            proxyPL.setMessage(LocalDateTime.now() + " " + getResourceBundle().getString(" proxyPL_Message1") + " "
                    + getSession().getSysUserProfile().getName() + " "
                    + getResourceBundle().getString("started_Cancel"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + minDate + " " + getResourceBundle().getString("proxyPL_Message5")
                    + maxDate);
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message46") + " "
                    + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40"))
                    + (onlyZeroWeights ? getResourceBundle().getString(" proxyPL_Message47") : ""));
            proxyPL.setMessage(" ");
            SelectionCriteria sc = new SelectionCriteria();
            // The soil flag matches either "Y" or "N", so each run touches only one kind of
            // ticket. Codes 4 and 5 are paired as the min and max bound of each range.
            sc.addCondition("soilTicket", 1, soil ? "Y" : "N", 9);
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, minTicketNr, 9);
            sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
            sc.addCondition("customernumber", 4, minCustomerNr, 9);
            sc.addCondition("customernumber", 5, maxCustomerNr, 9);

            long statusId = 0l;
            try {
                statusId = HelperService.getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE", "WN", "CODE", "40");
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message140"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
            }
            List<WeighingTicket> weighingTickets = null;
            try {
                // With onlyZeroWeights set, the data layer restricts the selection further. The
                // range conditions below apply in both cases.
                weighingTickets = pdWeighingTicket.getCollectionForCancel(sc, onlyZeroWeights);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }

            // A null or empty result ends the run early, so nothing is stored and no ticket header
            // is written.
            if ((weighingTickets == null) || (weighingTickets.isEmpty())) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                proxyPL.endProcess(getSession());
                return;
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");

            for (WeighingTicket wt : weighingTickets) {
                // Every selected ticket gets the status looked up above. The status lookup runs
                // once per run, not once per ticket.
                wt.setStatus(new Status(statusId));
                wt.setCancelSystemUserID(getSession().getSysUserProfile().getID());
                // Each ticket gets its own cancel time, taken as it is stored, so times within one
                // run can differ.
                wt.setCancelTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                pdWeighingTicket.store(wt);
                // The counter goes up only after store returns. If the run is cancelled, the
                // reported count covers just the tickets stored so far.
                cancelled++;
                proxyPL.setMessage("  " + ABSStringUtils.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + String.valueOf(wt.getWeighingDate()));
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString(" proxyPL_Message48"));
        } catch (ProcessCancelledException pce) {
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("proxyPL_Message141"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * Same selection as cancelWeighingTickets, but read-only and without the zero-weight option.
     * Returns null if the fetch fails or the run is cancelled before the fetch completes.
     */
    public ArrayList reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr,
                                            long minTicketNr, long maxTicketNr) throws ServerArchipelException {
        java.sql.Date minDate = ABSDateUtils.fromLongToDate(lminDate);
        java.sql.Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

        ArrayList weighingTickets = null;
        try {
            proxyPL.startProcess();
            proxyPL.setMessage(LocalDateTime.now() + " " + getResourceBundle().getString(" proxyPL_Message1") + " "
                    + getSession().getSysUserProfile().getName() + " "
                    + getResourceBundle().getString("started_reprint"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + minDate + " " + getResourceBundle().getString("proxyPL_Message5")
                    + maxDate);
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " "
                    + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message49") + " "
                    + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")));
            proxyPL.setMessage(" ");
            SelectionCriteria sc = new SelectionCriteria();
            if (soil) {
                sc.addCondition("soilTicket", 1, "Y", 9);
            } else {
                sc.addCondition("soilTicket", 1, "N", 9);
            }
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, minTicketNr, 9);
            sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
            sc.addCondition("customernumber", 4, minCustomerNr, 9);
            sc.addCondition("customernumber", 5, maxCustomerNr, 9);

            try {
                weighingTickets = pdWeighingTicket.getCollectionForReprint(sc);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                ExceptionHandlerServer.handle(e);
                // Returns null rather than an empty list, so callers must check for null.
                return null;
            }
        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        return weighingTickets;
    }

    @AbsTransactional(doCommit = true)
    public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
        deliveryService.processWeighingTicketWithinTrans(wt);
    }

    @AbsTransactional(doCommit = true)
    public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException {
        // A null or empty id array does nothing.
        if (weighingTicketIds == null || weighingTicketIds.length == 0)
            return;

        WeighingTicket wt = null;
        for (int i = 0; i < weighingTicketIds.length; i++) {
            // Each ticket is built from its id alone. All of them are processed inside the one
            // committing transaction of this method.
            wt = new WeighingTicket(weighingTicketIds[i]);

            deliveryService.processWeighingTicketWithinTrans(wt);
        }
    }

    public List getAllWeighingTicketLines(long weighingTicketID) throws ServerArchipelException {
        return pdWeighingTicketLine.loadAll(weighingTicketID);
    }


    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine wtl, String exportPath) throws ServerArchipelException {
        // The line is created through the proxy so that createWeighingTicketLine commits in its
        // own call before it is reloaded. This method only joins an existing transaction
        // (SUPPORTS), so a direct this-call would not commit.
        runThroughProxy(DeliveryMgr.this).createWeighingTicketLine(wtl);

        // Reloads through the proxy so the returned object carries the stored state. The CSV
        // export line is written only after the create has committed.
        runThroughProxy(DeliveryMgr.this).loadWeighingTicketLine(wtl, exportPath);
        return wtl;
    }


    @AbsTransactional(doCommit = true)
    public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
        deliveryService.createWeighingTicketLine(wtl);
    }

    public void loadWeighingTicketLine(WeighingTicketLine obj, String exportPath) throws ServerArchipelException {
        pdWeighingTicketLine.loadInfo(obj);
        // Exporting happens only for a non-null, non-empty path. "+" marks an added line, matching
        // "*" for updates and "-" for deletes elsewhere in this class.
        if (!(exportPath == null || "".equals(exportPath)))
            Main.getBean(obvatia.bl.delivery.ExportWeighingLinesToCSV.class).addLine(exportPath, "+", obj.getID());
    }


    @AbsTransactional(doCommit = true)
    public Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException {
        // The line is stored, then reloaded so that the returned timestamp is the one just
        // written.
        pdWeighingTicketLine.store(obj);
        pdWeighingTicketLine.loadInfo(obj);
        if (!(exportPath == null || "".equals(exportPath)))
            Main.getBean(obvatia.bl.delivery.ExportWeighingLinesToCSV.class).addLine(exportPath, "*", obj.getID());
        return obj.getTimestamp();
    }


    @AbsTransactional(doCommit = true)
    public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException {
        // The export records only the id with the "-" marker. The line is not loaded first, so a
        // missing id still produces an export entry.
        if (!(exportPath == null || "".equals(exportPath)))
            Main.getBean(obvatia.bl.delivery.ExportWeighingLinesToCSV.class).addLine(exportPath, "-", id);
        // This plain this-call skips the proxy, so the removal runs in the transaction already
        // opened for this method. The export line above is therefore written before the row is
        // removed.
        this.deleteWeighingTicketLine(id);
    }

    @AbsTransactional(doCommit = true)
    public void deleteWeighingTicketLine(long id) throws ServerArchipelException {
        pdWeighingTicketLine.remove(id);
    }

    public ArrayList getFutureAdjustments(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int populateShowOption) throws ServerArchipelException {
        return pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID, finishingMethodID, populateShowOption);
    }

    public ArrayList getAllUnrelatedLoans(long customerID, boolean outstandingOnly, long lfromDate, String reference) throws ServerArchipelException {
        // The long date is converted once here, and the other filters pass through unchanged.
        Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
        return pdUnrelatedLoan.getCollection(customerID, outstandingOnly, fromDate, reference);
    }


    @AbsTransactional(doCommit = true)
    public void saveAllUnrelatedLoans(ArrayList unrelatedLoans) throws ServerArchipelException {
        // A null list does nothing. Every element must be an UnrelatedLoan, or the cast fails
        // partway through the list.
        if (unrelatedLoans == null)
            return;
        Iterator it = unrelatedLoans.iterator();
        while (it.hasNext()) {
            UnrelatedLoan ul = (UnrelatedLoan) it.next();
            pdUnrelatedLoan.storeInfo(ul);
        }
    }

    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException {
        return pdRoute.getAllRoutesFromRouteControls(sc);
    }

    public List<Route> getAllRoutesFromRouteControlsAndCheckIsCustomerVisited(SelectionCriteria sc, long customerId) throws ServerArchipelException {
        Date delDate = null;
        // A null criteria object or a missing drivingDate condition gives a null delivery date.
        // The condition value must be a java.sql.Date for the cast to succeed.
        SelectionCriteria.ConditionObject cond = sc != null ? sc.getConditionForField("drivingDate") : null;
        if (cond != null) {
            delDate = (Date) cond.getValue();
        }

        return deliveryService.getAllRoutesFromRCAndCheckIsCustomerVisited(sc, customerId, delDate);
    }

    public ArrayList getAllRoutesForSchemes(SelectionCriteria sc, ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException {
        return pdRoute.getAllRoutesForSchemes(sc, dSchemes);
    }

    public List<Route> getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate)
            throws ServerArchipelException {
        return pdRoute.getAllRoutesForCustomerForDay(customerID, dayID, plantID, deliveryPointID, isOrderByDayNo, ABSDateUtils.fromLongToDate(pnDrivingDate));
    }

    public List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo,
                                                                       long pnDrivingDate) throws ServerArchipelException {
        return pdRoute.getRoutesForCustomerAndDayAndNotClosedTruckLoad(customerID, dayID, plantID, deliveryPointID, isOrderByDayNo,
                ABSDateUtils.fromLongToDate(pnDrivingDate));
    }

    public ArrayList getAllRoutesForDayAndScheme(long dayID, DeliveryScheme dScheme, boolean isCallFromDashBoard, long customerID) throws ServerArchipelException {
        // A null scheme gives a new empty list instead of a query.
        if (dScheme == null)
            return new ArrayList();
        return pdDeliveryScheme.getDeliverySchemesAndRoutesForCustomerScreen(dayID, dScheme, isCallFromDashBoard, customerID);
    }

    public ArrayList getAllRoutesForDay(long dayID, String activeRoute) throws ServerArchipelException {
        return pdRoute.getAllRoutesForDay(dayID, activeRoute);
    }

    public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, long onlyDrivenRoutesAtDateL) throws ServerArchipelException {
        java.sql.Date onlyDrivenRoutesAtDate = ABSDateUtils.fromLongToDate(onlyDrivenRoutesAtDateL);
        return pdRoute.getAllRoutesForDay(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate);
    }

    public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay) throws ServerArchipelException {
        return pdRoute.getAllRoutesForDay(dayID, plantID, activeRoute, isPackingDay);
    }

    public ArrayList getAllRoutesForDayAndSystemUser(long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
        return pdRoute.getAllRoutesForDayAndSystemUser(dayID, sysUserID, activeRoute);
    }

    public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
        return deliveryService.getAllActiveRoutesForTSPWB(dayID, customerID, date);
    }

    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
        return deliveryService.getAllActiveRoutesForTS(plantID, dayID, customerID, date);
    }

    public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, long onlyDrivenRoutesAtDate, String minDistrictCode,
                                                            String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
        return pdRoute.getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, ABSDateUtils.fromLongToDate(onlyDrivenRoutesAtDate), minDistrictCode,
                maxDistrictCode, minRouteMgrNo, maxRouteMgrNo);
    }

    public ArrayList<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, long ldrivingDay) throws ServerArchipelException {
        Date drivingDay = ABSDateUtils.fromLongToDate(ldrivingDay);
        return pdRoute.getAllRoutesValidForDay(dayID, plantID, activeRoute, drivingDay);
    }

    public ArrayList getAllRoutesForCombo(long plantID, String activeRoute, boolean distinctRouteNumbers) throws ServerArchipelException {
        // distinctRouteNumbers switches to the query that returns each route number only once.
        if (!distinctRouteNumbers) {
            return pdRoute.getAllRoutesForCombo(plantID, activeRoute);
        }
        return pdRoute.getAllUniqueRoutesForCombo(plantID, activeRoute);
    }


    public ArrayList<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException {
        return pdRoute.getAllActiveRoutesForPlant(plantID);
    }

    /**
     * The list must not be null. Results are concatenated per plant, so a route number shared by
     * two plants appears once for each plant.
     */
    public ArrayList getAllDistinctRouteNumbersForCombo(List<Long> plantIDs) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Long p : plantIDs) {
            // Only active routes ("Y") are listed here.
            result.addAll(pdRoute.getAllUniqueRoutesForCombo(p.longValue(), "Y"));
        }
        return result;
    }

    public RouteStop getRouteStopForCustomerForDateBU(long customerID, long ldate, long deliveryPointID, long processBuID) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        return deliveryService.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, processBuID);
    }

    public RouteStop getRouteStopForCustomerForDate(long customerID, long ldate, long deliveryPointID) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        // -1L is passed as the business unit, which the BU variant receives as its processBuID.
        return deliveryService.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, -1L);
    }

    public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID, long activeStop) throws ServerArchipelException {
        // -999L means no date, and a null date is passed on to the query in that case.
        Date activeStopDate = activeStop != -999L ? ABSDateUtils.fromLongToDate(activeStop) : null;
        return pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, activeStopDate);
    }
		
	/**
	 * deletes a RouteStop and possibly its corresponding DeliverySchemesPerStop
	 * and CustomerDeliverySchemes
	 * 
	 * @param id
	 *          the ID of the RouteStop to be deleted
	 * @throws ServerArchipelException
	 *           if a Route or Stop, which has this RouteStop, is active
	 *           otherwise it delete the RouteStop and possibly its corresponding
	 *           DeliverySchemesPerStop that has no other RouteStops with a
	 *           driving day equal to this RouteStop.
	 */
	@AbsTransactional(doCommit=true)
	public void deleteRouteStop(long id)throws ServerArchipelException{
		// check if there are active Stops for this RouteStop
		// if there are, then the RouteStop cannot be deleted
		if (pdStop.existsActiveStop(id))
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_routes_in")+
																								getResourceBundle().getString("msgfor_a_future_date"));

		// Whether routes are obligated decides the whole flow: with the setting on, delivery
		// schemes are cleaned up around the stop; with it off, only the RouteStop row itself is
		// removed.
		boolean routeObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("ROUTEOBLIGATED");
		// The RouteStop and its Route must both be loaded before anything else, because the
		// customer, driving day and delivery point read below come from them.
		RouteStop rs = new RouteStop(id);
		pdRouteStop.loadInfo(rs);
		pdRoute.loadInfo(rs.getRoute());
		// Counts the customer's other RouteStops on the same driving day, excluding this one; true
		// means the schemes of that day are still served by another stop and must be kept.
		boolean otherStops = pdRouteStop.getNoOfRouteStopsForCustomerAndDay(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID(), id) >= 1;    
		// Starts with "-1" so the list passed to the scheme cleanup is never empty; scheme IDs are
		// appended as ",id", e.g. schemes 7 and 9 give "-1,7,9".
		StringBuilder result = new StringBuilder("-1");
		if (routeObligated){
			// Only when this is the last stop for the customer on this driving day can it leave
			// the customer without garment deliveries, so the guard is checked just in that case.
			if( !otherStops ){
				// Applies only if the customer has delivery days of kind 2; then at least one
				// other stop with garment delivery days must remain or the deletion is refused.
				if (!pdCustomer.getAllDeliveryDays(rs.getCustomer().getID(),2).isEmpty())
					if (!pdRouteStop.existsOtherStopsWithGarmentDeliveryDays(rs.getCustomer().getID(), id)) 
						throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other"));					
			}			 
			// Each DeliverySchemesPerStop of this stop contributes its scheme ID to the list,
			// whether or not the scheme itself is deleted.
			List <DeliverySchemesPerStop> deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(rs.getID());
			for (DeliverySchemesPerStop dsps: deliverySchemesPerStop){
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {",",""+ dsps.getDeliveryscheme().getID()});					
				// Schemes are deleted only when no other stop of the same driving day remains; the
				// delivery point is passed as -1 when the stop has none.
				if( !otherStops )
					deliveryService.deleteDeliveryScheme(rs.getCustomer().getID(),dsps.getDeliveryscheme().getID(),dsps.getDay().getID(), 
							(rs.getDeliveryPoint() == null) ? -1 : rs.getDeliveryPoint().getID());
			}					    			
			// With routes obligated, the RouteStop row is removed here only when other stops
			// exist; otherwise it is left to the scheme deletion above.
			if( otherStops ) // there are more RouteStops with the same Driving Day
				removeRouteStop(id);

		}else
			removeRouteStop(id);	    
		
		// Runs after the RouteStop is gone so the cleanup sees no stop for the listed schemes on
		// this driving day.
		if (routeObligated){			
			String delSchemes = result.toString();
			pdCustomerDeliveryScheme.deleteCustomerDeliverySchemesWithoutRouteStop(rs.getCustomer().getID(), rs.getRoute().getDrivingDay().getID(), delSchemes);			
		}
		// Always runs last, in both branches, so customer and department delivery days reflect the
		// schemes that remain.
		pdCustomerDeliveryScheme.cleanCustomerAndDepartmentDeliveryDays(rs.getCustomer().getID());		      
	}

	/**
	 * removes the RouteStop with the given ID; if it no longer exists this is only logged
	 * 
	 * @param id
	 *          the ID of the RouteStop to be removed
	 */
	public void removeRouteStop(long id) throws ServerArchipelException{
		// A RouteStop already removed, for instance by the scheme deletion in deleteRouteStop, is
		// not an error here; it is only logged and the caller carries on.
		try{
			pdRouteStop.remove(id);
		}catch(NoDataFoundException ndfe){
			ExceptionHandlerServer.handleWithLogOnly(ndfe,getResourceBundle().getString("proxyPL_Message19"));
		}
	}  
	
	/**
	 * loads all RouteStops for a given Route
	 * 
	 * @param routeID
	 *          The routeID for which the RouteStops will be loaded
	 * @return List, loaded with all RouteStops for the given routeID
	 */
	public List getAllRouteStops(long routeID) throws ServerArchipelException{
		return pdRouteStop.loadAll(routeID);
	}

	public ArrayList getAllRouteStops(long routeID,boolean onlyActive) throws ServerArchipelException{
		return pdRouteStop.loadAll(routeID, onlyActive);
	}

	public ArrayList getFutureRouteStops(RouteStop routeStop) throws ServerArchipelException{
		return pdRouteStop.getFutureStops(routeStop);
	}

	@AbsTransactional(doCommit=true)
	public void updateAllRouteStops(long routeID, List routeStops) throws ServerArchipelException{
		pdRouteStop.storeAll(routeID,routeStops);    
	}

	/**
	 * Dates arrive as longs and are converted to java.sql.Date before the check.
	 */
	public boolean isAllowedStopNumber(RouteStop routeStop, long ldateActive, long ldateInactive, boolean checkCustomer) throws ServerArchipelException{
		Date dateActive = ABSDateUtils.fromLongToDate(ldateActive);
      Date dateInactive = ABSDateUtils.fromLongToDate(ldateInactive);
		return pdRouteStop.isAllowedStopNumber(routeStop, dateActive, dateInactive, checkCustomer);
	}

	public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException{
		return pdRouteStop.hasRouteStopsForCustomerAndRoute(customerID, routeID);
	}

	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException{
		return pdRouteStop.getAllSortBatchDefinitionsContents(batchID);
	}  

	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException{
		return pdRouteStop.getContentsPerSortBatch(batchID);
	}

	/* Soil count methods */
	
	public ArrayList getAllSoilCountRoutesFromRouteControls(long ldate, long plantID, String routeActive) throws ServerArchipelException{
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdRoute.getAllSoilCountRoutesFromRouteControls(date, plantID, routeActive);
	}
 

	/** includes in packingnote the objects: transportArticle, status, deliveryPoint, plantDepartment, origin 
	 */
	@AbsTransactional(doCommit=true)
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException{
		// pn and obj are the same object, so every change made to pn below is what gets stored by
		// create(obj).
		PackingNote pn = obj;
		// handle Status
		pn.setStatus(deliveryService.getStatus("PN","20"));
		// handle process BusinesUnit
		if (pn.getProcessBU() == null)
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		// The plant is needed further on to pick a plant department, so when it is missing it is
		// looked up from the business unit record.
		if (pn.getProcessBU().getPlant() == null){
			long idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(pn.getProcessBU().getID()));
			pn.getProcessBU().setPlant(new Plant(idPlant));
		}      
		
		// An internal processing unit is filled in only when the internal-calculation flag is set,
		// and then only if none is present yet.
		if (hasInternalCalcAndOverallUniqueID)
         if (pn.getInternalProcessingBU() == null)
            pn.setInternalProcessingBU(getSession().getCurrentBusinessUnit());

		// now try to handle plantDepartmentID;
		pn.setPlantDepartment(getPlantDepartment(pn));
		// handle invoiceBusUnit;				
		if (pn.getCorrectedNoteNumber() <= 0 || pn.getInvoiceBU() == null){
			//check if pn has at least one PNL, retrieves the invoiceBusinessUnit on the ProductListPerCustomer
			if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()){
				// The invoice business unit is taken from the first line's product only; all lines
				// are assumed to share it.
				PackingNoteLine pnl = pn.getAllPackingNoteLines().get(0);
				Product product = pnl.getProduct();				
				pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(), product.getID(),hasInternalCalcAndOverallUniqueID));
				// Every line's product gets its aggregate pack contents for the delivery date and
				// is marked as a pack; a failure for one line is handled and the loop goes on to
				// the next.
				Iterator it = pn.getAllPackingNoteLines().iterator();
				while (it.hasNext()){
					pnl = (PackingNoteLine)it.next();
					try{
						ArrayList contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
						if (contents != null){
							pnl.getProduct().setAllPackContents(contents);
							pnl.getProduct().setPack(true);
						}
					}catch(Exception ex){
						ExceptionHandlerServer.handle(ex, "", "", false, true);
					}
				}
			}
			else
				pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
		}

		// handle transportArticle
		pn.setTransportArticle(new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", getSession().getLocale())));
		// Requires a distribution point on the note; its delivery point becomes the note's
		// delivery point.
		pn.setDeliveryPoint(pn.getDistributionPoint().getDeliveryPoint());
		// These fixed values mark the note as a correction: sequence 1, full occupancy, no clean
		// return and origin 3, with all dates equal to the delivery date.
		pn.setSequenceNumber((byte)1);
		pn.setOccupancy((short)100);
		pn.setCleanReturn(false);
		pn.setOrigin(3);
		pn.setOriginalDate(pn.getDeliveryDate());
		pn.setEndDateForUse(pn.getDeliveryDate());
		pn.setProductionDate(pn.getDeliveryDate());

		// The route control is computed before the insert, and its packing status is updated only
		// after the note exists in the database.
		RouteControl rc = deliveryService.calculateRouteOnPackingNote(pn);
		// first insert object into DB
		long id = pdPackingNote.create(obj);
		// update the packing status of the routeControl
		pdRouteControl.updateRouteControlPackingStatus(rc);

		return id;
	} 

	/**
	 * Prefers the workstation's department if it belongs to the plant of the process business
	 * unit; otherwise the first department of that plant is returned.
	 */
	public PlantDepartment getPlantDepartment(PackingNote pn) throws ServerArchipelException{
		PlantDepartment workstationPlantDept = getSession().getWorkstation().getPlantDepartment();
		List<PlantDepartment> processBUPlantDept = pn.getProcessBU().getPlant().getAllPlantDepartments();
		// first try to set the Dept of the workstation, if it exists and it's between the plant departments
		if (workstationPlantDept != null && processBUPlantDept != null && !processBUPlantDept.isEmpty() && processBUPlantDept.indexOf(workstationPlantDept) >= 0)
			return workstationPlantDept;
		else{	
			//load all the plantDepartments for the plantID of the processBusinessUnit
			if (processBUPlantDept == null || processBUPlantDept.isEmpty()){
				// When the plant has no departments attached, they are loaded from the database;
				// the first one is taken, so the plant must have at least one.
				long plantID = pn.getProcessBU().getPlant().getID();
				processBUPlantDept = pdPlantDepartment.loadAll(plantID);
			}
			return processBUPlantDept.get(0);
		}
	}
	                   
	@AbsTransactional(doCommit=true)
	public void cancelCorrectionTicket(PackingNote pn) throws ServerArchipelException{
		// Status code 40 of kind PN is the cancelled state passed to the canceller.
		Status status = deliveryService.getStatus("PN","40");      
      Main.getBean(DeliveryNoteCanceller.class).cancel(null, pn, status.getID(), false);
      // The quantity update runs only when the note carries lines.
      if (pn.getAllPackingNoteLines() != null)
         Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pn.getAllPackingNoteLines());
	}
	
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routeStopID) throws ServerArchipelException{
		return pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(customerID, dayID, routeStopID);
	}	
	
   public ArrayList getPackingNotesForRouteControls(List<RouteControl> routes, String minPlantDep, String maxPlantDep, boolean showOnlyFromInternalBU) throws ServerArchipelException{
		return pdPackingNote.getPackingNotesForRouteControls(routes, minPlantDep, maxPlantDep, showOnlyFromInternalBU);      
   }
	public ArrayList getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDep, String maxPlantDep, boolean showOnlyFromInternalBU) throws ServerArchipelException{
		return deliveryService.getPackingNotesForRouteControl(routeControl, minPlantDep, maxPlantDep, showOnlyFromInternalBU);      		
   }

	public Stop getStopMinInfoForSR(long stopID) throws ServerArchipelException{
		return pdStraightEvenReturn.getStopMinInfo(stopID);
	}
	
	//***************** Methods for the new Deliveries screen **********************
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted,long stopId,long distributionPointId ) throws ServerArchipelException{
		return deliveryService.getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopId, distributionPointId);
	}  

	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted,long stopId,long distributionPointId, boolean checkOnPLPCEndDate ) throws ServerArchipelException{
		return deliveryService.getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopId, distributionPointId, checkOnPLPCEndDate);
	}

	/**
	 * Updates Deliveries and PickUps for the Stops in the list.
	 */
	@AbsTransactional(doCommit=true)
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) throws ServerArchipelException{
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
	}  
	
	/**@param allDeliveriesAndPickUps
	 *        list of deliveries and pick-ups to process
	 * @param routeControls
	 *        list of all RouteControls for the operation Delivery screen
	 */
	@AbsTransactional(doCommit=true)
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls,List allDeliveriesAndPickUps) throws ServerArchipelException{
		// A RecordChangedException is rethrown with the update info kept and a message saying the
		// packing note is locked.
		try{
			deliveryService.processDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
		}catch(RecordChangedException ex){
			throw new RecordChangedException(
					ex.getPOUpdateInfo(),getResourceBundle().getString("Packingnote_is_locked"),ex);
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateStraightEvenReturnRecordsForAllRoutes(List<RouteControl> routeControls)throws ServerArchipelException{
		Main.getBean(StraightEvenReturnProcessing.class).updateStraightEvenReturnRecordsForAllRoutes(routeControls);
	}

	/* method to check whether PackingNoteLine for delivery variation given, is greater than the quantity entered;
	 *  the purpose of this is for cases when the customer has a free of charge quantity defined, and if the quantity ordered
	 *  on the delivery variation line added/updated is > X, then raise a warning 
	 *  step 1: get free of charge quantity for the given customer/product/size/finish on the given delivery date
	 *  step 2: define the week
	 *  step 3: get sum of all PNL for the given customer/product/size/finish(ignoring price) between first and last day of week in which
	 *  the delivery date defined on the delivery variation falls; return warning value
	 * */	
	public int checkQuantityOfDeliveryVariation(long customerID, long distributionPointID, long productID, long sizeID, long finishingID, long ldeliveryDate, int orderedQty, long id) throws ServerArchipelException{
		// The week of the delivery date bounds the quantities summed below, from its first to its
		// last day.
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date startDate = ABSDateUtils.getDateFirstDayOfWeek(deliveryDate);
		Date endDate = ABSDateUtils.getDateLastDayOfWeek(deliveryDate);
		int splitinvoices = pdCustomer.getCustomerSplitInvoices(customerID);
		int qtyFreeOfCharge = 0;
		int freeFrequency = 0;
		// A split-invoice value of 2 means the free quantity comes from the standard delivery line
		// of the distribution point; otherwise from the customer's product list.
		if (splitinvoices == 2){
			StandardDeliveryLine sdl = pdStandardDeliveryLine.getStandardDeliveryLine(distributionPointID, productID, sizeID, finishingID, deliveryDate);
			if (sdl != null){
				qtyFreeOfCharge = sdl.getQtyFreeOfCharge();
				freeFrequency = sdl.getFreeQtyFrequency(); 
			}
		}
		else{
			ProductListPerCustomer plpc= pdProductListPerCustomer.getProductListPerCustomer(deliveryDate, customerID, productID, sizeID, finishingID);
			if (plpc != null){
				qtyFreeOfCharge = plpc.getQtyFreeOfCharge();
				freeFrequency = plpc.getFreeQtyFrequency();
			}
		}
		// Only a free quantity with no frequency is checked against the week; with a frequency set
		// or no free quantity the result is 0.
		if (qtyFreeOfCharge != 0 && freeFrequency == 0){
			// The delivery variation with the given id is excluded so an edited line is not
			// counted twice.
			int amDV = pdDeliveryVariations.getQuantityOutstandingDeliveryVariations(customerID, productID, sizeID, finishingID, startDate, endDate, id);
			int amPNL = pdPackingNoteLine.getQuantityPackingNoteLines(customerID, productID, sizeID, finishingID, startDate, endDate);
			// Returns the excess over the free quantity, e.g. 4 outstanding + 3 on notes + 5
			// ordered against 10 free gives 2.
			if ((amDV + amPNL + orderedQty) > qtyFreeOfCharge)
				return amDV + amPNL + orderedQty - qtyFreeOfCharge;
			else
				return 0;
		}
		return 0;				
	}

	/**
	 *  cleans up all data created by the pickup functionality
	 */
	@AbsTransactional(doCommit=true)
	public void cleanUpPickUpQuantities(CallbackObject progress,long lfromPickUpDate, long ltoPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo,long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String statusCode, int action) throws ServerArchipelException{
		// use straightEvenReturnProcessing
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);		
		straightEvenReturnProcessing.cleanUpPickUpQuantities(progress,lfromPickUpDate, ltoPickUpDate,  minCustomerNo,  maxCustomerNo,  minDepartmentNo, maxDepartmentNo,  minDistributionPointNo,  maxDistributionPointNo,  statusCode, action);
	}

	public ArrayList<DeliverySchemesPerStop> geAllDeliverySchemesPerStop(long customerID, boolean activeTodayAndFuture, boolean isCallFromDashBoard) throws ServerArchipelException{
		return pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(customerID, activeTodayAndFuture, isCallFromDashBoard);		
	}
	
	/**
	 * To verify whether a RouteStop is defined for a given 
	 * customerID, routeID, sequenceNumber and a firstVisitDate.
	 * A Routestop may be completely Active, may be only defined for the indicated routeID but not for the indicated customerID, 
	 * defined completely as active, defined but inactive for the given customerID, routeID and sequenceNumber.
	 * 
	 * It returns one of 6 different codes: 
	 * 1 if defined for another customer
	 * 2 if defined for the correct customer 
	 * 3 if defined but for another deliveryPoint 
	 * 4 if defined for the correct deliveryPoint but the stop is inactive 
	 * 5 if the routeStop is inactive/expired 
	 * 0 if not defined. 
	 *
	 * @param customerID to check with 
	 * @param routeID to check with
	 * @param stopNumber to check with
	 * @param deliveryPointID to check with (-1 if doesn't belong to a distributionPoint)
	 * @param firstVisitDateL
	 */
	public int isRouteStopDefined(long customerID, long routeID, int stopNumber, long deliveryPointID, long firstVisitDateL) throws ServerArchipelException{
		Date firstVisitDate = ABSDateUtils.fromLongToDate(firstVisitDateL);
		
	   // Returns -1 when no RouteStop matches this customer, route and stop number.
	   long id = pdRouteStop.isRouteStopDefinedForCustomer(customerID, routeID, stopNumber);
	   if (id != -1L){
	   	RouteStop rs = new RouteStop(id);
	   	pdRouteStop.loadInfo(rs);
	   	// An inactive RouteStop gives 5 before any date or delivery point check.
	   	if (!rs.isActive())
	   		return 5;
	   	// Active means active date on or before the first visit and the first visit before the
	   	// inactive date, so the inactive date itself counts as inactive.
	   	boolean isActiveAtEndDate = (ABSDateUtils.compareSQLDates(rs.getActiveDate(), firstVisitDate) <= 0) 
	   	&& (ABSDateUtils.compareSQLDates(firstVisitDate, rs.getInactiveDate()) < 0);
	   	// The delivery point must match exactly: both absent, or both present with the same ID;
	   	// any other combination gives 3.
	   	if (deliveryPointID == -1 && rs.getDeliveryPoint() == null)
	   		return (isActiveAtEndDate)? 2 : 4;
	   	else
	   	if (deliveryPointID != -1 && rs.getDeliveryPoint() != null && rs.getDeliveryPoint().getID() == deliveryPointID)
	   		return (isActiveAtEndDate)? 2 : 4;
	   	else
	   		return 3;
	   }
	   
	   // Checked only when the customer has no matching RouteStop.
	   if (pdRouteStop.isRouteStopDefinedForAnotherCustomer(customerID, routeID, stopNumber))
	   	return 1;

	   return 0;	   
	}

	/**
	 * To verify whether a RouteStop is defined for a given 
	 * routeID.
	 * @param routeID to check with
	 */
	public boolean	isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException{
		return pdRouteStop.isRouteStopDefinedForRoute(routeID);
	}

	/**
	 * Checks whether the given delivery scheme of the customer can be deleted;
	 * throws an exception if it is the only scheme of a required kind.
	 * @param customerID to check with
	 * @param deliverySchemeID to check with
	 * @return 1 if standard delivery lines exist for this delivery scheme, otherwise 0
	 */
	public int canDeleteDeliveryScheme(long customerID, long deliverySchemeID) throws ServerArchipelException{
		// Kind 2 deliveries are checked only when the DELIVERYDAYS_US setting is on.
		boolean deliveryDaysUS = systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US");
		ArrayList activePLPC = pdProductListPerCustomer.getActivePLPCForCustomer(customerID);
		// The only-scheme checks for kinds 1 and 5 apply only while the customer has active
		// product lists.
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 1) && (activePLPC != null && !activePLPC.isEmpty())) 
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only")); 
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 5) && (activePLPC != null && !activePLPC.isEmpty())) 
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only5"));
		if (deliveryDaysUS){
			if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 2) && (activePLPC != null && !activePLPC.isEmpty())) 
				throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only1"));
			//check if there are activePLPCs without other valid delivery days on the other active schemes
			ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDays(customerID, deliverySchemeID);
			// The first product list that would lose all billing days is named in the message.
			if (al != null && !al.isEmpty()){
				ProductListPerCustomer plpc = (ProductListPerCustomer)al.get(0);
				 throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other1")+ " "+ 
						 plpc.getProduct().getCode() + " "  + String.valueOf(plpc.getProduct().getDescription(getSession().getCurrentLanguage()))); 
			}
		}
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		// Standard delivery lines matter only for customers whose standard quantity definition is
		// 1.
		if (customer.getStandardQtyDefinition() == 1){
			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliveryScheme(customerID, deliverySchemeID, -1)){
				return 1;
			}
		}
		return 0;
	}

  @Override
  public int canDeleteRouteStop(long customerID, long routeStopID, long dayID) throws ServerArchipelException {

    int result = 0;
    RouteStop rs = new RouteStop(routeStopID);
    pdRouteStop.loadInfo(rs);

    List<DeliverySchemesPerStop> deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(routeStopID);

    for (DeliverySchemesPerStop dsps : deliverySchemesPerStop) {

      // Delivery days are only checked when the customer has no other stop on the same day
      if (pdRouteStop.getNoOfRouteStopsForCustomerAndDay(customerID, dayID, routeStopID) == 0) {

        // Adds the deletion result of every scheme at this stop, so any non-zero code from any
        // scheme makes the sum positive. The stop-count check is re-run on every iteration with
        // the same arguments.
        result += canDeleteDeliveryDay(customerID, dsps.getDeliveryscheme().getID(), dayID);
      }
    }

    // The individual codes (1, 100, 101) are collapsed here: the caller only learns 1 when at
    // least one scheme blocks or warns, and 0 otherwise.
    if (result > 0) {
      return 1;
    }

    return 0;
  }

  @Override
  public int canDeleteDeliveryDay(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {

    // The first check takes kind-2 delivery days but kind-1 schemes, while the second uses kind 5
    // for both. Because contains() treats an empty scheme list as a match, a day without schemes
    // of that kind never yields 100 or 101.
    if (!pdCustomer.getAllDeliveryDays(customerID, 2).isEmpty()
        && !(contains(pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 1), deliverySchemeID))) {

      return 100;
    }

    if (!pdCustomer.getAllDeliveryDays(customerID, 5).isEmpty()
        && !(contains(pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 5), deliverySchemeID))) {

      return 101;
    }
    Customer customer = new Customer(customerID);
    pdCustomer.loadInfo(customer);
    if (systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US")) {

      List<Long> deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 2);

      // Throws only for an active customer whose kind-2 schemes for the day, when not empty, lack
      // this scheme. For an inactive customer the else branch still runs.
      if (!contains(deliverySchemes, deliverySchemeID) && customer.isActive()) {
        throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only3"));
      } else {
        // Removes by value: Long.valueOf picks remove(Object). A bare long would pick remove(int
        // index) and drop the wrong element or throw.
        deliverySchemes.remove(Long.valueOf(deliverySchemeID));
        // Once no other kind-2 scheme is left for the day, deleting is refused if some product
        // list entry has no other billing day. The message names the product code and its
        // description in the session language.
        if (deliverySchemes.isEmpty()) {

          ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCWithoutOtherBillingDay(customerID, dayID);
          if (plpc != null) {

            throw new ServerArchipelException(getResourceBundle().getString("msgThere_is_no_other") + " "
                + plpc.getProduct().getCode() + " " + String.valueOf(plpc.getProduct().getDescription(getSession().getCurrentLanguage())));
          }
        }

      }

    }
    if (customer.getStandardQtyDefinition() == 1) {

      // The -1 is passed as is to the existence query.
      if (pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDay(customerID, deliverySchemeID, dayID, -1)) {

        return 1;
      }
    }
    return 0;

  }

  // An empty list is treated as containing every delivery scheme
  public boolean contains(List<Long> deliverySchemes, long deliverySchemeID) {

    if (!deliverySchemes.isEmpty()) {
      return deliverySchemes.contains(deliverySchemeID);
    }

    return true;
  }

  @Override
  public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID)
      throws ServerArchipelException {

    // Standard delivery lines that are active today (strictly after their start and strictly
    // before their end) are closed off as of yesterday rather than deleted, so their history
    // stays. A line starting today, or with no end after today, is left alone. For example, run on
    // the 10th, a line active 1st to 31st gets an inactive date of the 9th.
    Date currentDate = Date.valueOf(LocalDate.now());
    Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);

    try {

      ArrayList standardDeliveries =
          pdStandardDeliveryLine.getStandardDeliveriesForDeliveryScheme(customerID, deliverySchemeID, deliveryPointID);
      if (standardDeliveries != null && !standardDeliveries.isEmpty()) {

        Iterator it = standardDeliveries.iterator();
        while (it.hasNext()) {
          StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
          if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) > 0
              && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
            sdl.setDateInactive(yesterday);
            pdStandardDeliveryLine.store(sdl);
          }
        }

      }
      // Schemes, delivery days and route stops are removed in this order and committed before the
      // outstanding-items check. That way the warning below does not undo the deletion.
      pdCustomerDeliveryScheme.deleteCustomerDeliverySchemes(customerID, deliverySchemeID);
      pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(customerID, deliverySchemeID);
      pdCustomerDeliveryScheme.deleteRouteStops(customerID, deliverySchemeID);
      Transaction.commit();

      // warn about outstanding delivery variations, pick up quantities and unrelated loans

      boolean bdv = pdDeliveryVariations.existsOutstandingDeliveryVariations(customerID);
      boolean bStraight = pdStraightEvenReturn.existsOutstandingStraightEvenReturns(customerID);
      boolean bUnrelated = pdUnrelatedLoan.existsOutstandingUnrelatedLoans(customerID);

      if (bdv || bStraight || bUnrelated) {

        // The message lists whichever of the three kinds are outstanding, separated by ", " with
        // two spaces. For example, when only variations and loans are outstanding: "<outstanding>
        // <variations>,  <loans> <for this customer>".
        String msg = getResourceBundle().getString("msgThere_are_outstanding") + " ";
        String strDelim = "";
        boolean first = true;

        if (bdv) {

          msg = msg + getResourceBundle().getString("msgdelivery_variations1");
          first = false;
        }

        if (bStraight) {
          if (!first) {

            strDelim = ",  ";
          }
          msg = msg + strDelim + getResourceBundle().getString("msgpick_up_quantities");
          first = false;
        }

        if (bUnrelated) {
          strDelim = "";
          if (!first) {

            strDelim = ",  ";
          }
          msg = msg + strDelim + getResourceBundle().getString("msgunrelated_loans");
          first = false;
        }

        msg = msg + " " + getResourceBundle().getString("msgfor_this_Customer");

        // WarningException is thrown on purpose after a successful commit to show the notice to
        // the user. It is caught below, which also appends the "for this customer" text a second
        // time.
        throw new WarningException(msg, msg);
      }

    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLog(ex.getMessage());
      // The rollback here only covers work after the commit above. When the warning path is taken,
      // the deletes are already stored.
      Transaction.rollback();
      throw new WarningException(ex.getMessage(), ex.getMessage() + " " + getResourceBundle().getString("msgfor_this_Customer"), ex);
    }
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID)
      throws ServerArchipelException {

    try {
      // Any failure is logged and rolled back but not rethrown, so the caller gets no signal that
      // the deletion failed.
      deliveryService.deleteDeliveryScheme(customerID, deliverySchemeID, dayID, deliveryPointID);
    } catch (Exception ex) {
      ExceptionHandlerServer.addToLog(ex.getMessage());
      Transaction.rollback();
    }
  }

  @Override
  public void moveRouteStopProcedure(CallbackObject pl, long startDateL, long oldStartDateL, long customerNumber, String deliveryPointCode,
      int drivingDay, long routeNumber, String depotCode, int stopNumber, String delScheme, int newDrivingDay, long newRouteNumber,
      int newStopNumber, String newDelScheme, int sortSequence) throws ServerArchipelException {

    ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
    Date oldStartDate = ABSDateUtils.fromLongToDate(oldStartDateL);
    Date startDate = ABSDateUtils.fromLongToDate(startDateL);
    ProxyCallbackProgressListener proxyPL = null;
    if (pl != null) {

      proxyPL = new ProxyCallbackProgressListener(pl);
    }

    try {
      // Every progress call is guarded because the callback object is optional. Without a listener
      // the stop is still moved, but no messages are produced.
      if (proxyPL != null) {

        proxyPL.startProcess();
      }
      if (proxyPL != null) {

        proxyPL.setNoOfUnitsBar(1);
      }

      // Log warning messages for moved out/in stops into the processing log
      int deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
      if (deliveryDetermination == 1) {

        ArrayList logMessagesForMIStopsFound = new ArrayList();

        ArrayList stopsForLogging1 = pdStop.getStopsForMoveStopLogging(startDate, customerNumber, deliveryPointCode, 3, false);
        int i;
        long mostopid;
        String logMessage;
        for (i = 0; i < stopsForLogging1.size(); i++) {
          // The list elements are cast to Long, so the query must return boxed Long ids.
          mostopid = pdStop.getOriginalMovedOutStop((Long) stopsForLogging1.get(i));
          logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(mostopid) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop((Long) stopsForLogging1.get(i));

          logMessagesForMIStopsFound.add(logMessage);
        }

        ArrayList stopsForLogging2 = pdStop.getStopsForMoveStopLogging(oldStartDate, customerNumber, deliveryPointCode, 2, true);
        for (i = 0; i < stopsForLogging2.size(); i++) {
          mostopid = pdStop.getFinalMovedInStop((Long) stopsForLogging2.get(i));
          logMessage = pdStop.getRouteDescAndRCDrivingDateForStop((Long) stopsForLogging2.get(i)) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop(mostopid);
          logMessagesForMIStopsFound.add(logMessage);
        }

        if (proxyPL != null) {
          proxyPL.setMessage(
              res.getString("msgOldDelivDate") + " " + oldStartDate + " / " + res.getString("lblRoute_Text") + " " + routeNumber + " / " + res.getString("lblStop_Text")
                  + " " + stopNumber + " / " + res.getString("lblCustomer") + " & " + res.getString("lblDeliveryPoint_Text") + " " + customerNumber + " & " + deliveryPointCode);

          Iterator it = logMessagesForMIStopsFound.iterator();
          // The heading is written only when at least one moved pair was found.
          if (it.hasNext()) {
            proxyPL.setMessage(res.getString("msgMovedOutIn"));
          }

          for (i = 0; i < logMessagesForMIStopsFound.size(); i++) {
            proxyPL.setMessage((String) logMessagesForMIStopsFound.get(i));
          }
        }
      }

      Map map = pdRouteStop.callOnlineRouteChange(startDate, oldStartDate, customerNumber, deliveryPointCode, drivingDay, routeNumber, depotCode, stopNumber,
          delScheme, newDrivingDay, newRouteNumber, newStopNumber, newDelScheme, sortSequence);

      // key 17 holds the result code, key 16 the message
      int result = (Integer) map.get(17);
      if (result == 1) {
        if (proxyPL != null) {

          proxyPL.setMessage(getResourceBundle().getString("proxyPL_MessageMoveStop"));
          // An empty RouteStop is registered only to count one processed object for the progress
          // listener.
          RouteStop rs = new RouteStop();
          proxyPL.addProcessedObject(rs);
        }
      } else {
        if (proxyPL != null) {

          proxyPL.setMessage((String) map.get(16));
        }
      }

      if (proxyPL != null) {

        proxyPL.incrementBar();
      }
    } catch (SQLException e) {
      // Only SQLException is handled here; other server exceptions reach the caller. The finally
      // block always closes the progress process, even on failure.
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (proxyPL != null) {

          proxyPL.endProcess(getSession());
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public List<String> getUnsettledInvoices(long routeStopID, long firstVisitedDate) throws ServerArchipelException {

    return pdInvoiceHeader.getUnsettledInvoices(routeStopID, ABSDateUtils.fromLongToDate(firstVisitedDate));

  }

  @Override
  @AbsTransactional(doCommit = true)
  public void printBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode) throws ServerArchipelException {

    // Both print methods read the caller's plant range. The garment variant does not pass it on.
    Main.getBean(PrintBundleTagsToTextFile.class).printBundleTags(pl, routes, minPlantCode, maxPlantCode, dialogCode);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void printGarmentBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode)
      throws ServerArchipelException {
    Main.getBean(PrintBundleTagsToTextFile.class).printGarmentBundleTags(pl, routes, dialogCode);
  }

  @Override
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void updateEmpWhenRequiredAtProcessDn(List<?> packingNotes, long employeeID) throws ServerArchipelException {

    deliveryService.updateEmpWhenRequiredAtProcessDn(packingNotes, employeeID);
  }

  @Override
  public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode,
      long employeeID) throws ServerArchipelException {

    // The trailing -1 is passed through unchanged to the generator.
    return Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(pl, packingNotes, plant, correctOnSiteInventory, dialogCode, employeeID, -1);
  }

  @Override
  public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException {

    Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    return deliveryService.hasPackingnoteSoilCountProducts(packingNoteID, customerID, deliveryDate);
  }

  @Override
  public boolean havePackingnotesSoilCountProducts(List<PackingNote> packingnotes) throws ServerArchipelException {

    // The list may hold DTOPackingNote objects as well as PackingNote objects despite its declared
    // type, so each element is checked. The method stops at the first note with soil-count
    // products; an empty list gives false.
    for (Iterator it = packingnotes.iterator(); it.hasNext();) {

      Object pn = it.next();

      long id;
      long custID;
      Date pnDate;

      if (pn instanceof DTOPackingNote) {
        id = ((DTOPackingNote) pn).getID();
        custID = ((DTOPackingNote) pn).getCustomerID();
        pnDate = ((DTOPackingNote) pn).getDeliveryDate();
      } else {
        id = ((PackingNote) pn).getID();
        custID = ((PackingNote) pn).getCustomer().getID();
        pnDate = ((PackingNote) pn).getDeliveryDate();
      }
      boolean ret = deliveryService.hasPackingnoteSoilCountProducts(id, custID, pnDate);
      if (ret) {

        return true;
      }
    }
    return false;
  }

  @Override
  public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException {

    Date date = ABSDateUtils.fromLongToDate(ldate);
    return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(plpdpID, date);
  }

  @Override
  public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException {

    Date date = ABSDateUtils.fromLongToDate(ldate);
    return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpcID, date);
  }

  @Override
  public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException {

    // More than one standard delivery line for this entry allows deleting regardless of on-site
    // inventory. Otherwise, any on-site inventory adjustment line blocks the delete.
    if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) {
      return true;
    }
    if (pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) > 0) {
      return false;
    }
    return true;
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void cancelPackingNotes(CallbackObject pl, List<DTOPackingNote> selectedPackingNotes, boolean restoreDV, String dialogCode)
      throws ServerArchipelException {
    deliveryService.cancelPackingNotes(pl, selectedPackingNotes, restoreDV, dialogCode);
  }

  @Override
  public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID) throws ServerArchipelException {

    Date date = ABSDateUtils.fromLongToDate(ldate);
    return pdOnSiteInventoryAdjustment.getAllOnSiteInventoryAdjustmentsPerDP(date, distribPointID);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException {
    try {
      pdOnSiteInventoryAdjustment.updateOnSiteInventories(lines);
    } catch (RecordChangedException ex) {
      // Rethrown with the same update info so the caller can show the conflicting record, with the
      // original exception kept as the cause.
      throw new RecordChangedException(ex.getPOUpdateInfo(), ex);
    }

  }

  @Override
  public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException {
    return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(routeStopID, customerID);
  }

  @Override
  public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long dipID, long productID, long sizeID, long finMethID, long deliverySchemeID)
      throws ServerArchipelException {
    return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(businessUnitID, dipID, productID, sizeID, finMethID, deliverySchemeID);
  }

  @Override
  public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {
    return pdStraightEvenReturn.existsStraightEvenReturnsForRouteControl(routeControlID);
  }

  @Override
  public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {
    return pdStop.existsMovedStopsForRouteControl(routeControlID);
  }

  @Override
  public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber) throws ServerArchipelException {
    return pdPackingNote.getNotAssignedDelNotes(routeControl, tabNumber);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void assignPackingNotesToRC(RouteControl routeControl, List packingNotes) throws ServerArchipelException {
    deliveryService.assignPackingNotesToRC(routeControl, packingNotes, null);
  }

  @Override
  public List<ReportParam> getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep, String minWCat, String maxWCat, long lminDate, long lmaxDate,
      boolean showDepartments) throws ServerArchipelException {

    Date minDate = ABSDateUtils.fromLongToDate(lminDate);
    Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
    return pdWeighingHistory.getWeightsForReport(minCust, maxCust, minDep, maxDep, minWCat, maxWCat, minDate, maxDate, showDepartments);
  }

  @Override
  public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {

    return pdRouteStop.getRouteListInstructions(routeStopID);

  }

  @Override
  public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {
    return pdPackingNote.existsBulkPackingNotes(customerID, departmentID);
  }

  @Override
  public void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
    Date date = ABSDateUtils.fromLongToDate(ldate);
    deliveryService.checkOnSiteInvLimit(customerID, productID, sizeID, finishingMethodID, qty, date);
  }

  @Override
  public ArrayList getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException {

    return pdPackingNote.getCollectionForCombo(sc);
  }

    @Override
    @AbsTransactional(doCommit = true)
    public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException {
        PackingNote bulkNote = new PackingNote(bulkNoteID);
        pdPackingNote.loadInfo(bulkNote);
        pdStatus.loadInfo(bulkNote.getStatus());
        // The bulk note and its status are loaded first so that the copy carries the bulk note's
        // data.
        PackingNote binNote = (PackingNote) bulkNote.makeCopy();
        binNote.setBulkPackingNoteID(bulkNote.getID());
        binNote.setOrigin(7);
        binNote.setStatus(deliveryService.getStatus("PN", "20"));
        binNote.setNoteNumber(0);
        binNote.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        binNote.setEmailMayBeSent(false);
        // The lines are loaded again from the bulk note rather than taken from the copy. Every one
        // is zeroed and flagged 'I', so create() inserts them as new lines of the bin note. A null
        // result leaves the bin note with no lines.
        List<PackingNoteLine> packingNoteLines = pdPackingNoteLine.loadAll(bulkNoteID);
        if(packingNoteLines != null) {
            for(PackingNoteLine pnl : packingNoteLines) {
                pnl.setToBeDeliveredAmount(0);
                pnl.setDeliveredAmount(0);
                pnl.setStandardAmount(0);
                pnl.setVariationAmount(0);
                pnl.setDbFlag('I');
            }
        }
        binNote.setAllPackingNoteLines(packingNoteLines);
        binNote.setID(pdPackingNote.create(binNote));
        // Reads back the timestamp stored for the new row, so later updates of the returned object
        // match the database version.
        POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo("PACKINGNOTE", binNote.getID());
        binNote.setTimestamp(po.getTimestamp());

        // The bulk note follows the bin note's status only while its own code is "10"; bulk notes
        // in any other status keep theirs.
        if(bulkNote.getStatus().getCode().equals("10")) {
            bulkNote.setStatus(binNote.getStatus());
            pdPackingNote.store(bulkNote);
        }
        return binNote;
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException {
        Status status = deliveryService.getStatus("PN", "40");

        PackingNote pn = new PackingNote(packingnoteID);
        pdPackingNote.loadInfo(pn);

        // The bulk note ID is read before cancelling, because it is needed afterwards to
        // synchronise the bulk note's lines.
        long bulkNoteID = pn.getBulkPackingNoteID();

        DeliveryNoteCanceller processor = Main.getBean(DeliveryNoteCanceller.class);
        processor.cancel(null, pn, status.getID(), false);

        List lines = pdPackingNoteLine.loadAll(packingnoteID);
        if (lines != null) {
            DeliveryNoteCancelLinesProcessing cancelledNoteLineProcessing = Main.getBean(DeliveryNoteCancelLinesProcessing.class);
            cancelledNoteLineProcessing.tryUpdateQuantityForPNLinesForORS(lines);
            cancelledNoteLineProcessing.synchronizeBulkPackingNoteLineRemove(bulkNoteID, lines);
        }
    }

    @Override
	@AbsTransactional(doCommit = true)
    public List<Container> addContainersInBatch(List<String> lstContainerIds, ContainerType containerType, Stay stay) throws ServerArchipelException{
        List<Container> lstContainers = pdContainer.addContainersInBatch(lstContainerIds, containerType, stay);
        pdContainerScan.addContainersScanInBatch(lstContainers, containerType, stay);
        return lstContainers;
    }

	@Override
	@AbsTransactional(doCommit = true)
	public long addContainer(Container obj) throws ServerArchipelException {
        Container container = obj;
		container.setID(pdContainer.create(obj));
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 550L);
        pdContainerScan.create(containerScan);
        return container.getID();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateContainer(Container container) throws ServerArchipelException {
        pdContainer.store(container);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 580L);
        pdContainerScan.create(containerScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void inactivateContainer(PersistentObject obj) throws ServerArchipelException {
        Container container = (Container) obj;
        pdContainer.store(container);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 560L);
        pdContainerScan.create(containerScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException {
        return Main.getBean(PackingNoteProcessor.class).processBulk(packingnoteID, consignmentNote);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote) throws ServerArchipelException {
        List<ConsignmentNote> consignmentNotes = new ArrayList<>(packingNoteIDs.size());
        for(Long id : packingNoteIDs) {
            consignmentNotes.add(Main.getBean(PackingNoteProcessor.class).processBulk(id, consignmentNote));
        }
        return consignmentNotes;
    }

    @Override
	public PersistentObject getContainer(String idCode) throws ServerArchipelException {
        return pdContainer.getContainer(idCode);
    }

    @Override
	public long getContainerID(SelectionCriteria sc) throws ServerArchipelException {
        return pdContainer.getContainerID(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addPackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        return pdPackingNoteContainer.create(packingNoteContainer);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        return deliveryService.addPackingNoteContainerAfterGenerateDeliveryNote(packingNoteContainer);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updatePackingNoteContainer(PackingNoteContainer packingNoteContainer, long deliveryDate, long distributionPointID) throws ServerArchipelException {
        pdPackingNoteContainer.store(packingNoteContainer);
    }

    @Override
    public PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException {
        PackingNoteContainer pnc = new PackingNoteContainer(id);
        pdPackingNoteContainer.load(pnc);
        return pnc;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deletePackingNoteContainer(long id) throws ServerArchipelException {
        pdPackingNoteContainer.remove(id);
    }

    @Override
    public List getAllPackingNoteContainerForPN(long id) throws ServerArchipelException {
        return pdPackingNoteContainer.loadAll(id);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void changeContainerIDCode(Container container, String newIDCode, boolean isPrimary) throws ServerArchipelException {
        // The container is locked before its id changes, so concurrent edits of the same container
        // are serialised within this transaction.
        pdContainer.lockAndGetUpdateInfo(container);
        pdContainer.changeIDCode(container.getID(), newIDCode, isPrimary);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 590L);
        pdContainerScan.create(containerScan);
        // The in-memory container only gets the new id after the 590 scan is built. That ordering
        // makes the first scan carry the old id and the second the new one.
        if(isPrimary)
            container.setPrimaryID(newIDCode);
        else
            container.setSecondaryID(newIDCode);
        // After the id field has been set, this second scan records the container under its new
        // id. It is created with code 591, next to the change scan with code 590.
        ContainerScan newContainerScan = container.makeScan(getSession().toUserSession(), 591L);
        // stamp the scan of the new id one second after the change scan
        newContainerScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
        pdContainerScan.create(newContainerScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addContainerSecondaryID(Container container, String newIDCode) throws ServerArchipelException {
        // Locks the container before adding a secondary ID and records a scan with code 580, as
        // updateContainer does.
        pdContainer.lockAndGetUpdateInfo(container);
        pdContainer.addSecondaryID(container.getID(), newIDCode);
        container.setSecondaryID(newIDCode);
        ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 580L);
        pdContainerScan.create(containerScan);
    }

    @Override
    public String getContainerPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
        if(primary)
            return pdContainer.getPrimaryID(id);
        else
            return pdContainer.getSecondaryID(id);
    }

    /**
     * The delivery date arrives as a long and is converted to a SQL date for the query.
     */
    public ArrayList getDeliveriesToAllocatePerDepartment(long custID, WebLanguagesDTO languages, long date, long fromDipID, long toDipID, long replenishmentScheduleID) throws ServerArchipelException {
        return pdDeliveryHistory.getDeliveriesToAllocateNew(custID, languages, Date.valueOf(ABSDateUtils.fromLongToLocalDate(date)), fromDipID, toDipID, replenishmentScheduleID);
    }

    public ArrayList getAllPackingDeliveryNotes(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
        return pdPackingNote.getDetailsCollection(sc, bulk);
    }

    public int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException {
        return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(packingnoteID);
    }

    public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
        return pdRoute.getAllDistinctRouteNumbersForCombo(plantID);
    }

    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean size) throws ServerArchipelException {
        return pdPackingNote.getTheoreticalWeightOfPackingNote(packingnoteID, size);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllPackingNotesLines(long packingNoteID, List lines) throws ServerArchipelException {
        pdPackingNoteLine.storeAll(packingNoteID, lines);
    }

    @Override
    public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException {
        return pdPackingNote.hasShortagesForReport(bulkPackingnoteID);  
    }

    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, long ldate, int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID);
        ArrayList al = new ArrayList();
        al.add(dateRouteAndRouteStopDTO.getRoute());
        al.add(ABSDateUtils.fromDateToLong(dateRouteAndRouteStopDTO.getDate()));
        return al;
    }

	@Override
    public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
		deliveryService.checkOnSiteInvLimitCircInventory(customerID, productID, sizeID, finishingMethodID, qty, date);
	}

//-------------------------SortBatch-----------------------------------//
	@Override
    @AbsTransactional(doCommit = true)
    public void exportSortBatches(ArrayList batches, SortBatch sortbatch, boolean alternatesorting) throws ServerArchipelException {
        int settingSortBatchInterface = systemSettingsAndModulesMgr.getIntSettingValue("SORTBATCHINTERFACE");
        switch (settingSortBatchInterface) {
            case 0:
                deliveryService.exportSortBatches_StandardInterface(batches, sortbatch, alternatesorting);
                break;
            default:
        }
    }
    
    @Override
    public ArrayList getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException {
        ArrayList result = null;
        Date cDate = Date.valueOf(LocalDate.now());

        result = pdSortBatchContents.getSortBatcheContentsForExportToLuumaki(sortBatchID, cDate);

        if (result != null && !result.isEmpty()) {
            SortBatchContents sbc = null;
            List<UniqueItemFlag> flags = null;

            String sortAddress = null;

            Iterator it2 = null;
            Flag f = null;

            String hlp = "";

            for (Iterator i = result.iterator(); i.hasNext();) {
                sbc = (SortBatchContents) i.next();
                
                flags = sbc.getUniqueItemNonPool().getAllUniqueItemFlags();

                sortAddress = null;

                if (flags != null && !flags.isEmpty()) {
                    it2 = flags.iterator();

                    // Stops at the first flag with a sort address that is not blank. Blank
                    // addresses are reset to null so the search continues.
                    while (sortAddress == null && it2.hasNext()) {
                        f = (Flag) it2.next();
                        sortAddress = f.getSortAddress();

                        if (sortAddress != null && "".equalsIgnoreCase(sortAddress.trim())) {
                            sortAddress = null;
                        }
                    }
                }

                // This handles the case where the loop never ran, so that only a non-blank address
                // or null goes on from here.
                if (sortAddress != null && "".equalsIgnoreCase(sortAddress.trim())) {
                    sortAddress = null;
                }

                if (sortAddress == null) {
                    // -1 stands for "no finishing method" in the product list lookup.
                    long finMethID = -1;

                    if (sbc.getUniqueItemNonPool().getFinishingMethod() != null) {
                        finMethID = sbc.getUniqueItemNonPool().getFinishingMethod().getID();
                    }
                    
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), finMethID, -1, false);

                    if (plpc != null) {
                        sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(), sbc.getSortBatch().getPlant().getID());
                    } else if (finMethID > 0) {
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), -1L, -1, false);
                       
                        if (plpc != null) {
                            sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(), sbc.getSortBatch().getPlant().getID());
                        }
                    }
                }

                // This may set null when neither the flags nor the product list give an address.
                sbc.setSortString(sortAddress);

                // The transport article is written into the wearer employment's card number field.
                // It is looked up only when both the employment and the finishing method exist,
                // otherwise the field is left unchanged.
                if (sbc.getUniqueItemNonPool().getWearerEmployment() != null && sbc.getUniqueItemNonPool().getFinishingMethod() != null) {
                    hlp = pdStandardDelivery.getTransportArticleForLuumakiExport(sbc.getUniqueItemNonPool().getWearerEmployment().getDistributionPoint().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), sbc.getUniqueItemNonPool().getFinishingMethod().getID());

                    sbc.getUniqueItemNonPool().getWearerEmployment().setCardNumber(hlp);
                }
                
            }
        }
        return result;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void resetSortBatchExportData(ArrayList batches) throws ServerArchipelException {
        // A null or empty list is ignored, so the reset call is never made without batches.
        if (batches != null && !batches.isEmpty()) {
            pdSortBatch.resetSortBatchExportFlag(batches);
        }
    }

    @Override
    public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
        return pdSortBatch.isSortBatchSorted(routeStopID, sortBatchDefinitionID);
    }

    @Override
    public void exportDeliveryInfoToPassePartout(CallbackObject pl, long minDate, long maxDate) throws ServerArchipelException {
        Main.getBean(ExportDeliveryInfoToPassePartout.class).exportDeliveryInfoToPassePartout(pl, ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
    }

    @Override
    public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException {
        return pdWeighingCategory.getNoOfCustGDefTaxChangedForWeighingCategory(weighingCategoryID, newTaxID);
    }

    @Override
    public long getInvoiceBUForSalesNote(long customerID, long productID) throws ServerArchipelException {
        return pdCustomerActivities.getInvoiceBUForProduct(customerID, productID);
    }

    @Override
    public void printASCIIDeliveryNote(CallbackObject pl, ArrayList ids, int noOfCopies, boolean passNumbers) throws ServerArchipelException {
        Main.getBean(PrintDeliveryNoteLavantex.class).printDeliveryNotes(ids, passNumbers);
    }

    @Override
    public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID, long deliveryPointID, long routeControlID, long stopID, long plantDepartmentID, long deliveryDate, long invoiceBUID) throws ServerArchipelException {
        // The delivery date is converted from a long to a date before the check is delegated.
        DeliveryScansToPNProcessor dnp = Main.getBean(DeliveryScansToPNProcessor.class);
        return dnp.areDeliveryScansAvailable(packingNoteID, businessUnitID, customerID, distributionPointID, deliveryPointID, routeControlID, stopID, plantDepartmentID, ABSDateUtils.fromLongToDate(deliveryDate), invoiceBUID);
    }

    @Override
    public List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).getAllDeliveryVariationsAndCleanCounts(distributionPointID, deliveryDateL, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
    }

    @Override
    public List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck, long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).getAllRecordsForCleanCountTable(fromCompletenessCheck, distributionPointID, deliveryDateLong, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo) throws ServerArchipelException {
        Main.getBean(CleanCountDeliveryProcessing.class).createBatchJobContentAndCPLFromMultiReadOutScanPool(poolOutScanInfo);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addCleanCountDelivery(PersistentObject obj) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).addCleanCountDelivery(obj);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public SortingColor updateCleanCountDeliveries(long deliveryDate, List<CleanCountDelivery> cleanCounts, boolean manualDeliveryDate) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).updateCleanCountDeliveries(deliveryDate, cleanCounts, manualDeliveryDate);
    }


    /**
     * @param plantID      ID for the plant.
     * @param ldateSelected the date selected in long format.
     * @return the OPTIMA HISTORY lines for the given plant and date.
     */
    public ArrayList getAllOptimaHistoryPerDate(long plantID, long ldateSelected) throws ServerArchipelException {
        // The long value is turned into a SQL date before the query; the other long date
        // parameters in this class are converted the same way.
        Date dateSelected = ABSDateUtils.fromLongToDate(ldateSelected);
        return pdOptimaHistory.getAllOptimaHistoryPerDate(plantID, dateSelected);
    }



    /**
     * @return all OPTIMA NORM lines for the given plant and day.
     */
    public ArrayList getAllOptimaNormOnDay(long plantID, long dayID)
            throws ServerArchipelException {
        return pdOptimaNorm.getAllOptimaNormOnDay(plantID, dayID);
    }

    /**
     * @return all RouteStops for the given CustomerID and day.
     */
    public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID,
                                                       long plantID, long deliveryPointID, long drivingDate)
            throws ServerArchipelException {
        Date ddrivingDate = ABSDateUtils.fromLongToDate(drivingDate);
        return pdRouteStop.getAllRouteStopsForCustomerForDay(customerID, dayID, plantID, deliveryPointID, ddrivingDate);
    }

    /**
     * @return all containers for a given customer which have been delivered but are missing in the customer stockroom
     */
    public ArrayList getContainersDifferenceForDeliveryNote(long customerID, ArrayList excludeContainers)
            throws ServerArchipelException {
        return pdContainer.getContainersDifferenceForDeliveryNote(customerID, excludeContainers);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean newShowOnInvoiceAppendix)
            throws ServerArchipelException {
        return pdPackingNote.updatePackingNoteForShowOnInvoiceAppendix(packingNoteID, newShowOnInvoiceAppendix);
    }

    /**
     * @return the delivery notes generated from the given work order, reporting to the given progress indication
     */
    @AbsTransactional(doCommit = true)
    public List<PackingNote> generateDeliveryNotesFromWorkOrder(CallbackObject progress,
                                                                WorkOrderForDeliveryNoteGeneration wopo)
            throws ServerArchipelException {
        // The listener wraps the client callback so the delivery service can report progress
        // through it.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        try {
            proxyPL.startProcess();
            // The false flag is passed to the service unchanged; its meaning lies in the service.
            return deliveryService.generateDeliveryNotesFromWorkOrder(proxyPL, wopo, false);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * @param workOrderID The id of the workorder
     * @return true if delivery scans exist for the selected workorder, false otherwise
     */
    public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException {
        // Checks only the current business unit of the session; the trailing true is passed to the
        // scan query unchanged.
        return !pdDeliveryScan.getDeliveryScansForWorkOrder(
                getSession().getCurrentBusinessUnit().getID(), workOrderID, true).isEmpty();
    }

    public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID,
                                                      long finMethID, long pnID) throws ServerArchipelException {
        return pdDeliveryScan.existsDeliveryScanforProduct(productID, sizeDefID, finMethID, pnID);
    }

    /**
     * A scan record already exist for a combination product; sizedef: YES or NO.
     */
    public boolean existsScanRecordProduct(long deliveryNoteNumber, long productLinkId, long sizeDefinitionLinkId) throws ServerArchipelException {
        return pdDeliveryScan.existsScanRecordProduct(deliveryNoteNumber, productLinkId, sizeDefinitionLinkId);
    }


    /**
     * Returns true if the packing note has at least one wiperbox-productline.
     */
    public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException {
        // A missing company short name becomes an empty string, so the BDE check below simply
        // reads false instead of failing on null.
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        if (companyShortName == null) {
            companyShortName = "";
        }
        // The comparison ignores case, so any capitalisation of the BDE code selects the BDE
        // variant.
        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
        return pdPackingNote.containsWiperBox(packingNoteID, isBDE);
    }

    /**
     * Returns the packing notes for the given packing note ids for printing wiper stickers,
     * using the BDE variant when the company is BDE.
     */
    public ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException {
        // As in packingNoteContainsWiperBox, a null short name is taken as not BDE.
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        if (companyShortName == null) {
            companyShortName = "";
        }
        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
        // BDE companies get the BDE query; every other company, including one with no short name,
        // gets the BNL query.
        if(isBDE) {
            return pdPackingNote.getPackingNotesForWiperStickerBDE(packingNoteIDs);
        } else {
            return pdPackingNote.getPackingNotesForWiperStickerBNL(packingNoteIDs);
        }
    }



    /**
     * @param routeID ID of the Route
     * @return the businessUnit that is linked to the route table
     */
    public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
        return pdRoute.getBusinessUnitForRoute(routeID);
    }

    public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID, long drivingDate) throws ServerArchipelException {
        // The driving date is converted from its long form before the route control lookup.
        return pdRouteControl.getBusinessUnitIDForRouteControl(routeID, customerID, ABSDateUtils.fromLongToDate(drivingDate));
    }

    /**
     * @return the invoicing business Unit for route.
     */
    public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
        return pdRoute.getInvoiceBusinessUnitForRoute(routeID);
    }


    @AbsTransactional(doCommit = true)
    public void relinkOutStandingDelScansForAllRoutes(List<RouteControl> routeControls) throws ServerArchipelException {
        // The list is walked in the given order, and each route control is relinked by the same
        // ScanProcedures bean.
        Iterator it = routeControls.iterator();
        ScanProcedures scan = Main.getBean(ScanProcedures.class);
        // The bean is initialised once before the loop with a null argument, not once per route
        // control.
        scan.initialize(null);
        while (it.hasNext()) {
            RouteControl rc = (RouteControl) it.next();
            scan.relinkOutStandingDelScans(rc);
        }
    }

    /**
     * The converted date is discarded; the call only makes a bad driving date fail here, before
     * any transaction is opened.
     */
    public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException {
        ABSDateUtils.fromLongToDate(lDrivingDate);
        // A real run goes through the proxy so the committing variant gets its own new
        // transaction; a test run calls the plain export directly and commits nothing of its own.
        if(!testRun) {
            // Calling the annotated method on this would bypass the proxy, so its transaction
            // settings would not apply.
            this.runThroughProxy(this).exportToExternalRouteOptimizationWithCommit(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes, testRun);
        } else {
            exportToExternalRouteOptimization(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes);
        }
    }

    /**
     * REQUIRES_NEW commits the export on its own, apart from any transaction the caller holds; the
     * testRun flag is not used here.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void exportToExternalRouteOptimizationWithCommit(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException {
        exportToExternalRouteOptimization(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes);
    }

    public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws ServerArchipelException {
        Date drivingDate = ABSDateUtils.fromLongToDate(lDrivingDate);
        Main.getBean(ExternalRouteOptimizingProcedures.class).doExport(pl, drivingDate, minRouteNumber, maxRouteNumber, allRoutes);
    }

    public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun) throws ServerArchipelException {
        // Same split as the export: only a non-test run is routed through the proxy into a
        // separate committing transaction.
        if(!testRun) {
            // The call must go through runThroughProxy, because a direct self-call would skip the
            // REQUIRES_NEW transaction.
            this.runThroughProxy(this).importRouteStopChangesFromExternalRouteOptimizationWithCommit(pl, testRun);
        } else {
            importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(pl, testRun);
        }
    }

    /**
     * Commits the import in its own new transaction; testRun is still passed on to the import
     * itself.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void importRouteStopChangesFromExternalRouteOptimizationWithCommit(CallbackObject pl, boolean testRun) throws ServerArchipelException {
        importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(pl, testRun);
    }

    /**
     * Does the import inside whatever transaction is current, so this method commits nothing by
     * itself.
     */
    public void importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(CallbackObject pl, boolean testRun) throws ServerArchipelException {
        Main.getBean(ExternalRouteOptimizingProcedures.class).doImportRouteStopChanges(pl, testRun);
    }

    public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode,
                                                long distribPointID, int year) throws ServerArchipelException {

        // The procedures bean is fetched once and then reused for every line in the loop.
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        ArrayList listSDL = pdStandardDeliveryLine.getStandardDeliveriesLines(customerID,
                deptID, prodCode, sizeCode, distribPointID);

        // The table starts empty and is handed to each call, which returns the table to use next,
        // so totals build up over every standard delivery line.
        Hashtable weekAmounts = new Hashtable();
        // With no matching lines, a null result or an empty list, an empty table is returned and
        // never null.
        if (listSDL != null && !listSDL.isEmpty()) {
            Iterator itList = listSDL.iterator();
            while (itList.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) itList.next();
                // Both true flags are passed unchanged to the scheme procedures for every line.
                weekAmounts = deliverySchemesProcedures.getDeliveredAmountsPerWeek(year, sdl, true,
                        customerID, true, weekAmounts);
            }
        }
        return weekAmounts;
    }


    public boolean hasLinesWithPutup(long packingNotesID)
            throws ServerArchipelException {

        return pdPackingNote.hasLinesWithPutup(packingNotesID);
    }

    @AbsTransactional(doCommit = true)
    public void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException {

        pdPackingNote.automaticReplacementUnitex(rcList);
    }

    public ArrayList getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {

        return pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
    }

    public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {

        return pdPackingNote.packingNoteHasDeliverableLine(packingNoteID);
    }

    public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException {
        return deliveryService.hasAnyLinesNotBulk(packingNotesID);
    }

    public boolean hasMoreBU() throws ServerArchipelException {
        return pdContainer.hasMoreBU();
    }

    @AbsTransactional(doCommit = true)
    public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops)
            throws ServerArchipelException {
        deliveryService.deleteNotVisitedStops(pl, notVisitedStops);
    }

    /**
     * Does the same work as deleteNotVisitedStops; both hand the stops to the same service call.
     */
    @AbsTransactional(doCommit = true)
    public void deleteNotVisitedStopsRO(CallbackObject pl, ArrayList notVisitedStops)
            throws ServerArchipelException {
        deliveryService.deleteNotVisitedStops(pl, notVisitedStops);
    }

    @AbsTransactional(doCommit = true)
    public void linkOrdersToRouteStatusControl(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode)
            throws ServerArchipelException {
        Main.getBean(LinkOrdersToRouteStatusControlProcess.class).startProcess(pl, routeStatusControlIDs, dialogCode);
    }

    public ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
        return pdContainersPerStop.getAllContainersPerStopForGrid(distributionPointID);
    }

    public ArrayList getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty) throws ServerArchipelException {
        // The two true flags are always passed to the collection query; only the average quantity
        // flag comes from the caller.
        return pdDeliveryVariations.getCollection(sc, bIntcalculateAvgQty, true, true);
    }

    /**
     * Adds/Subtracts Delivery Variations (amounts) and creates/updates DeliveryNotes.
     *
     * @param pn      the packing note to which amounts are to be added/subtracted
     * @param delVarID a collection of Id's for which the delivery variations should be added
     */
    @AbsTransactional(doCommit = true)
    public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID) throws ServerArchipelException {
        // Both false flags are always passed to the generator; callers cannot change them here.
        return Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, delVarID, false, false);
    }

    public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek)
            throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(drivingDate);
        return pdRoute.getAllRoutesForCustomerAndDrivingDate(customerID, date, checkOnlyWeek);
    }


    @AbsTransactional(doCommit = true)
    public void printAllContainersPerStop(List<ContainersPerStop> ar)
            throws ServerArchipelException {

        this.deliveryService.printAllContainersPerStop(ar);
    }

    public ArrayList getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
        return pdRoute.getAllScansByRoute(sc);
    }

    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active)
            throws ServerArchipelException {
        return pdRouteStop.getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, active);
    }

    public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate,
                                                                 long customerID, long delpID) throws ServerArchipelException {
        // The shorter overload always passes active as false.
        return getStopNumberAndRouteForDelDateCustDelPoint(deliveryDate, customerID, delpID, false);
    }

    public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate,
                                                                 long customerID, long delpID, boolean active) throws ServerArchipelException {
        return pdStop.getStopNumberAndRouteForDelDateCustDelPoint(ABSDateUtils.fromLongToDate(deliveryDate),
                customerID, delpID, active);
    }

    @AbsTransactional(doCommit = true)
    public void exportPDS(CallbackObject pl, ArrayList routeControlList) throws ServerArchipelException {

        ExportPDSProcedure exportPDSProcedure = Main.getBean(ExportPDSProcedure.class);
        // The procedure is initialised before each export, because the bean is fetched fresh on
        // every call.
        exportPDSProcedure.initialize();
        exportPDSProcedure.export(pl, routeControlList);
    }

    public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException {
        return pdStandardDelivery.getNoOfTransportArticlesForPrintingStickers(distributionPointID);
    }

    public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
        return deliveryService.getPackingNotesForPrintingPackers(packingNotes);
    }

    public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long custId, long routeId)
            throws ServerArchipelException {
        return pdRouteControl.getAllRouteControlsForSpecialOrders(sc, custId, routeId);
    }

    public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(
            long plantId, long customerId, long date, boolean spareRoute)
            throws ServerArchipelException {
        return pdRouteControl.getAllRouteControlsForCreditInvoiceAutomatic(plantId, customerId,
                ABSDateUtils.fromLongToDate(date), spareRoute);
    }

    public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate)
            throws ServerArchipelException {

        Date date = ABSDateUtils.fromLongToDate(deliveryDate);
        return pdRouteControl.getRouteFromVStockRoomPerRoute(routeID, date);
    }



    public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc)
            throws ServerArchipelException {
        return pdPackingNote.getDeliveryNotesPerRouteControl(routeControlID, sortAsc);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted)
            throws ServerArchipelException {

        // The flag is stored as the text Y or N in the DELIVERYNOTESPRINTED column of the
        // ROUTECONTROL row with the given id.
        pdRouteControl.updateColumn("ROUTECONTROL", "DELIVERYNOTESPRINTED",
                routeControlID, (delNotesPrinted) ? "Y" : "N", Types.CHAR);
    }

    public int getStandardDeliveryProductAmountSum(long customerId, long departmentId,
                                                   long routeId, long productId, long date) throws ServerArchipelException {
        return pdStandardDelivery.getStandardDelProductAmountSum(customerId, departmentId, routeId,
                productId, ABSDateUtils.fromLongToDate(date));
    }

    public int getAllCleanCountSumForMakeDeliveryNote(long date, long departmentId) throws ServerArchipelException {
        return pdCleanCountDelivery.getAllCleanCountSumForMakeDeliveryNote(
                ABSDateUtils.fromLongToDate(date), departmentId);
    }

    public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distributionId)
            throws ServerArchipelException {
        return pdCleanCountDelivery.existsCleanCountAndDeliveryNoteForDeliveryVar(
                ABSDateUtils.fromLongToDate(date), distributionId);
    }

    public ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc)
            throws ServerArchipelException {
        // The false flag is fixed for this lookup and is not up to the caller.
        return pdPackingNote.dynamicGetCollection(sc, false);
    }


    public List<RouteControl> getImportedRouteControls(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdRouteControl.getImportedRouteControls(sc);
    }

    public RouteControl getImportedRouteControlInfo(long routecontrolId)
            throws ServerArchipelException {
        return pdRouteControl.getImportedRouteControlInfo(routecontrolId);
    }


    @AbsTransactional(doCommit = true)
    public void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException {
        pdRouteAssistantTransaction.cancelRouteAssistantTransactions(ratIDs);
    }

    @AbsTransactional(doCommit = true)
    public void changeStatusOfRouteAssistantTransaction(long routeAssistantTransId, int newRatStatus)
            throws ServerArchipelException {
        pdRouteAssistantTransaction.changeStatusOfRouteAssistantTransaction(
                routeAssistantTransId, newRatStatus);

    }

    public int getQuantity(long packingNoteLineID) throws ServerArchipelException {
        return pdPackingNoteLineDetails.getQuantity(packingNoteLineID);
    }

    public ArrayList getDeliverySchemesThroughPLPDP(long distribPointID,
                                                    long prodID, long sizeID, long fmID) throws ServerArchipelException {
        return pdDeliveryScheme.getDeliverySchemesThroughPLPDP(distribPointID, prodID,
                sizeID, fmID);
    }

    public boolean existsSortBatchDefinitions() throws ServerArchipelException {
        return pdSortBatchDefinition.existsSortBatchDefinitions();
    }

    public int getDelayedEvenExchangeFromPLPC(long customerID, long productID,
                                              long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(
                customerID, productID, sizeDefinitionID, finishingMethodID);
    }

    public boolean isWashPriceType(long plpcID, int priceType, long productID,
                                   long sizeID, long finishingMethodID) throws ServerArchipelException {

        return pdCustomerWashPrice.isWashPriceType(plpcID, priceType, productID, sizeID, finishingMethodID);
    }

    public void exportDeliveryNotesToCSV(CallbackObject co, List<Long> notes) throws ServerArchipelException {
        ExportDeliveryNoteToCSV exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
        // The notes and callback are handed to the exporter through initialize before startExport
        // runs.
        exporter.initialize(notes, co);
        exporter.startExport();
    }

	@AbsTransactional(doCommit = true)
	@Override
	public void exportLCTTransactions(long packingNoteID) throws ServerArchipelException {
		ExportLCTTransactions exporter = Main.getBean(ExportLCTTransactions.class);
		exporter.setPackingNoteIDToExport(packingNoteID);
		exporter.export();
	}

	@Override
	public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID)
			throws ServerArchipelException {

		return pdStandardDeliveryLine.existsActiveSDLForDepartmentDistributionPoint(departmentID, distributionPointID);
	}

	@Override
	public void closeSortBatch(CallbackObject progress, ArrayList sortbatches) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;

		long noOfWearers = 0;
		long noOfGarments = 0;
		long prevCustomerID = -1;

		int batchseq = 1;
		long nextAvailableBatchNumber = -1;
		int maxWearers = systemSettingsAndModulesMgr.getIntSettingValue("MAXMANUALSORTBATCHSIZE");

		try {

			if (progress != null) {

				proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "SortBatchControl", "CloseSortBatch",
						getSession(), true);

				proxyPL.startProcess();
			}

			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(sortbatches.size());
				proxyPL.setMessage(getResourceBundle().getString("msgCloseSortBatch"));
			}

			Iterator it = sortbatches.iterator();

			while (it.hasNext()) {

				SortBatch sortbatch = (SortBatch) it.next();

				// Counters are reset per sort batch so that splitting and positions never carry
				// over from the previous batch in the list.
				noOfWearers = 0;
				noOfGarments = 0;
				prevCustomerID = -1;

				batchseq = 1;

				if (proxyPL != null) {

					proxyPL.setMessage(getResourceBundle().getString("BatchNo") + sortbatch.getBatchNumber());
					proxyPL.setMessage(
							getResourceBundle().getString("BatchDate") + String.valueOf(sortbatch.getBatchDate()));
					proxyPL.setMessage(getResourceBundle().getString("ClosedBy")
							+ getSession().getSysUserProfile().getName());

					proxyPL.setMessage("");
					proxyPL.setMessage(getResourceBundle().getString("BatchNo") + "\t"
							+ getResourceBundle().getString("Position") + "\t"
							+ getResourceBundle().getString("Customer") + "\t" + getResourceBundle().getString("Bank")
							+ "\t" + getResourceBundle().getString("Locker") + "\t"
							+ getResourceBundle().getString("Wearer"));
					proxyPL.setMessage(
							"-------------------------------------------------------------------------------");

				}

				long originalBatchNo = sortbatch.getBatchNumber();
				// Closed batch numbers are the original number times 100 plus a sequence starting
				// at 1, so batch 4711 becomes 471101, then 471102 and so on for each split. An
				// original number above about 9.2e16 would overflow the long.
				nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;

				sortbatch.setBatchNumber(nextAvailableBatchNumber);
				sortbatch.setStatus(2);
				sortbatch.setExportTime(Timestamp.valueOf(LocalDateTime.now()));

				pdSortBatch.store(sortbatch);

				SelectionCriteria sc = new SelectionCriteria();
				// Both conditions carry the batch ID; the second is passed to the selection
				// criteria alongside the filter, and the splitting below relies on contents
				// arriving grouped by customer and wearer.
				sc.addCondition("sortBatch", 1, sortbatch.getID(), 9);
				sc.addCondition("changeOrderByCustomerWearer", 1, sortbatch.getID(), 9);

				ArrayList contents = pdSortBatchContents.getCollection(sc);

				Iterator ite = contents.iterator();

				boolean firstIteration = true;

				ArrayList wearersList = new ArrayList();

				while (ite.hasNext()) {

					SortBatchContents sbc = (SortBatchContents) ite.next();

					// Only the first garment of a wearer in this batch raises the wearer count, so
					// every garment of one wearer gets the same position and is never split from
					// its wearer.
					if (!wearersList.contains(sbc.getWearer().getID())) {
						wearersList.add(sbc.getWearer().getID());
						noOfWearers++;

						if (!firstIteration) {
							// A new batch header starts when the wearer count passes
							// MAXMANUALSORTBATCHSIZE or the customer changes; with a maximum of
							// 10, the 11th wearer opens sequence 02 at position 1. The first row
							// never splits, even if the maximum is zero.
							if (noOfWearers > maxWearers || sbc.getCustomer().getID() != prevCustomerID) {

								// The current header is finished with its garment count before the
								// same object is reused for the next sequence.
								sortbatch.setNumberOfGarmentsInscan(noOfGarments);
								pdSortBatch.storeInfo(sortbatch);

								batchseq++;

								nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
								sortbatch.setBatchNumber(nextAvailableBatchNumber);
								sortbatch.setStatus(2);
								sortbatch.setExportTime(Timestamp.valueOf(LocalDateTime.now()));

								// The same SortBatch object gets the ID of the newly created
								// header, so the rows after this point attach to the new header
								// while the earlier rows keep the previous ID.
								sortbatch.setID(pdSortBatch.create(sortbatch)); // Create
																				// a
																				// new
																				// sortbatch
																				// header

								noOfWearers = 1;
								// The wearer that triggered the split is the first of the new
								// batch, hence 1 and not 0; garments restart from zero.
								noOfGarments = 0;
							}
						}
					}

					firstIteration = false;

					// Every row is reassigned to the current header and given its wearer position,
					// even when no split happens.
					sbc.setSortBatch(sortbatch);
					sbc.setPosition(noOfWearers);
					pdSortBatchContents.storeInfo(sbc);

					noOfGarments++;

					if (proxyPL != null) {
						proxyPL.setMessage("\t" + sortbatch.getBatchNumber() + "\t" + sbc.getPosition() + "\t"
						+ sbc.getCustomer().getNumber() + "\t"
								+ (sbc.getWearer().getSearchName() != null ? sbc.getWearer().getSearchName() : "")
								+ "\t"
								+ (sbc.getWearer().getEmblemName() != null ? sbc.getWearer().getEmblemName() : "")
								+ "\t" + sbc.getWearer().getWearerNumber());
					}

					prevCustomerID = sbc.getCustomer().getID();

				}

				// The last header of the batch gets its garment count here, because the loop only
				// stores a header when it splits.
				sortbatch.setNumberOfGarmentsInscan(noOfGarments);
				pdSortBatch.storeInfo(sortbatch);

				if (proxyPL != null)
					proxyPL.incrementBar();
			}

			// Commit happens once after all batches; a cancel or any other exception skips it, so
			// partly closed batches are not committed here.
			Transaction.commit();

		} catch (ProcessCancelledException pce) {

			// Cancellation is only raised through the progress listener, which exists only when a
			// callback was passed.
			proxyPL.setCancelledMessage(getResourceBundle().getString("proxyPL_CancelledMessage"));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			if (proxyPL != null)
				proxyPL.endProcess(getSession());
		}

	}
	
	@Override
	public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
		return pdConsignmentNote.getConsignmentStateFroNoteNumber(noteNumber);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public int cancelConsignmentNote(long id) throws ServerArchipelException {

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ENHANCEDCLEANROOM)) {

			// Index 0 holds a cleanroom batch ID and index 1 an invoice reference, each -1 when
			// absent.
			long[] cleanroomBatchIdAndInvoice = pdConsignmentNote.hasCleanrommBatchPNAndInvoice(id);
			// A cleanroom batch that is already invoiced blocks cancellation, signalled by -1 and
			// no changes.
			if ((cleanroomBatchIdAndInvoice[0] > -1 && cleanroomBatchIdAndInvoice[1] > -1)) {
				return -1;
			}
			else if (cleanroomBatchIdAndInvoice[0] > 0 && cleanroomBatchIdAndInvoice[1] == -1) {
				enhancedCleanroomService.shippingUpdateCleanroomBatchStatus(cleanroomBatchIdAndInvoice[0], 6);

				// delete PN from delivery/shipping
				HashMap<String, Object> updateColumns = new HashMap<>();
				// Clearing the route and route control removes the consignment's packing notes
				// from delivery and shipping, after the cleanroom batch status is set back to 6.
				updateColumns.put("ROUTE_ID", null);
				updateColumns.put("ROUTECONTROL_ID", null);
				updateColumns.put("SYSTEMUSER_ID", ServerSessionMgr.getCurrentSysUserID());
				updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));

				helperService.updateColumns("PACKINGNOTE", "CONSIGNMENTNOTE_ID", id, updateColumns);
			}
		}

		pdConsignmentNote.cancelConsignmentNote(id);

		// add status 'cancelled' for delivery note
		pdConsignmentNote.updateColumn("CONSIGNMENTNOTE", "STATUS_ID", id,
				appServerCache.getStatusID("CN", "40", getSession().getLocale()), Types.NUMERIC);

		return 0;
	}

	@Override
	public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException {

		return pdPackingNoteLine.loadAdditionalInfoPackingNoteLine(pnlID);
	}

	/**
	 * wearer count in a sort batch
	 */
	@Override
	public ArrayList getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {

		return pdSortBatch.getWearerCountPerSortBatch(sortBatchID);
	}

	/**
	 * Check if new packing note exists for a selected distribution point and a selected delivery date
	 */
	@Override
	public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate) throws ServerArchipelException {

		return pdPackingNote.existsNewPackingNoteforDistribPoint(distributionID, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException {
		
		 // The stock room ID parameter is accepted but not passed on.
		 return ABSDateUtils.fromDateToLong(deliveryService.getNeededDateForWOrkOrderGeneration(
		 		lfutureDate, 
		 		customerID, 
		 		departmentID, 
		 		typeOfMerchandise,
		 		checkNonBusinessDays,
		 		wearerID,
		 		addNrDays));

	}

	@AbsTransactional(doCommit = true)
	@Override	
	public void sendDeliveryNotesByMail(CallbackObject pl, ArrayList deliveryNotes) throws ServerArchipelException {		
		
		try {
			SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
			// Sends the given delivery notes for the plant of the session's current business unit.
			sendReportsByEmail.sendReportsByEmail(null, getSession().getCurrentBusinessUnit().getPlant(), null, deliveryNotes, null, true, true);
		} catch (ProcessCancelledException ex) {
			ExceptionHandlerServer.addToLog("Process SendDeliveryNotesByMail cancelled by user!");
			// A user cancel is logged and rethrown, unlike other errors, which are shown on the
			// callback and handled here. The callback must not be null, because endProcess is
			// always called on it.
			throw ex;
		} catch (Exception e) {
			pl.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			pl.endProcess();
		}	
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException {

		PackingNote pn = null;

		// The column is updated first and the note is then reloaded, so the returned object
		// reflects the stored value.
		pdPackingNote.updateColumn("PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", id, invBuID);
		pn = new PackingNote(id);
		pdPackingNote.load(pn);
		return pn;
	}

	/**
	 * Price for a delivery variation (ProductListPerCustomer) on the packing note line.
	 * 
	 * @return price or -1
	 */

	@Override
	public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID,
			boolean shouldUseBM6OrderPrice) throws ServerArchipelException {

		// Without a matching customer product list entry the price stays 0.
		double price = 0;
		Date today = Date.valueOf(LocalDate.now());

		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
				Date.valueOf(LocalDate.now()), customerID, productID, sizeID, finishingMethodID);

		if (plpc != null) {

			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)
					&& plpc.getBillingMethod() == 6) {

				FactorsBM6 factorsBM6 = null;

				if (shouldUseBM6OrderPrice) {

					// The entry's own BM6 factors are used when it has them; otherwise the product
					// group level factors for the product are used.
					if (plpc.getPlpcBM6() != null)
						factorsBM6 = pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());
					else
						factorsBM6 = pdProductGroupBM6.getFactorsBM6Levels(FactorsBM6.BM6Levels.PLPCBM6, -1L,
								plpc.getProduct().getID(), -1L);

					// A missing one-off multiplier counts as 1, so the order price is then the
					// plain current price of type 2, for example 1.5 times 4.00 gives 6.00.
					double oneOffMultiplier = factorsBM6.getLevelBM6().getOneOffPriceMultiplier() != null
							? factorsBM6.getLevelBM6().getOneOffPriceMultiplier().doubleValue() : 1;

					price = oneOffMultiplier
					        * ((plpc.getCurrentPrice(2) != null)
					                ? plpc.getCurrentPrice(2).getPrice() : 0);

				} else {
					price = ((plpc.getCurrentPrice(2) != null)
							? plpc.getCurrentPrice(2).getPrice() : 0);
				}

			} else {

				// The first two entries of the returned list are prices, with -1 meaning none.
				// chargeWashes selects which of them is used.
				ArrayList prices = pdProductListPerCustomer.getPrices(plpc.getID(), productID, sizeID, finishingMethodID,
						today);

				int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(plpc.getID());

				// When both prices are missing, the price is 0.
				if (((Double) prices.get(0)).doubleValue() == -1.0 && ((Double) prices.get(1)).doubleValue() == -1.0) {

					price = 0;

				} else {

					if (chargeWashes == 1) {

						// For mode 1, having both prices is ambiguous and yields -1, as the doc
						// comment allows; otherwise whichever price exists is used.
						if (((Double) prices.get(0)).doubleValue() != -1.0
								&& ((Double) prices.get(1)).doubleValue() != -1.0)
							price = -1;
						else if (((Double) prices.get(0)).doubleValue() != -1.0)
							price = ((Double) prices.get(0)).doubleValue();
						else
							price = ((Double) prices.get(1)).doubleValue();

					} else if (chargeWashes == 3) {
						// Mode 3 takes the first price, which may itself be -1 when that price is
						// missing.
						price = ((Double) prices.get(0)).doubleValue();
					} else if (chargeWashes == 2) {
						// Modes 2, 0 and 4 take the second price; any other mode leaves the price
						// at 0.
						price = ((Double) prices.get(1)).doubleValue();
					} else if (chargeWashes == 0) {
						price = ((Double) prices.get(1)).doubleValue();
					}
					else if (chargeWashes == 4) {
						price = ((Double) prices.get(1)).doubleValue();
					}

				}
			}
		}

		return price;
	}

	/**
	 * Returns all available prices for a delivery variation
	 */
	@Override
	public ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date)
			throws ServerArchipelException {

		return pdProductListPerCustomer.getPrices(plpcID, productID, sizeID, finishingMethodID,
				ABSDateUtils.fromLongToDate(date));
	}

	@Override
	public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {

		return pdRouteStop.getRouteStopForReturnRoute(routeStop);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException {

		// The copy is created before the original stop is inactivated, both in one committed
		// transaction.
		pdRouteStop.create(rs);
		pdRouteStop.inactivateRouteStop(routeStopID);
	}

	@Override
	public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {

		return pdPackingNote.loadPackingNoteForContainerShipping(packingNoteNumber);
	}

	/**
	 * check if a weighing category exists for every packing note.
	 */
	@Override
	public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes)
			throws ServerArchipelException {

		return pdPackingNoteLine.existsWeighingCategoryForPackingNoteLines(packingNotes);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl)
			throws ServerArchipelException {

		Container container = wtl.getContainer();
		// The container is loaded from storage into the object held by the line before the
		// weighing ticket is looked up or created.
		pdContainer.load(container);

		// Check if there is an open weighing ticket and create new one if not
		return pdWeighingTicket.existOrCreateWeighingTicketAndLine(wtl);
	}

	@Override
	public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, ArrayList stockRoomLocations,
			PackingNoteLine pnl) throws ServerArchipelException {

		IssueNonUniqueSalesItemsJob issueNonUniqueSalesItemsJob = Main.getBean(IssueNonUniqueSalesItemsJob.class);
		issueNonUniqueSalesItemsJob.initialize(co, srpg, stockRoomLocations, pnl);
		issueNonUniqueSalesItemsJob.issueItems();

	}

	@Override
	public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(dateL);
		return deliveryService.existsTemporaryDeliveryStop(date, customerID, distributionPointId, productID, sizeDefinitionID, finishingMethodID, true);
	}

	@Override
	public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {

		return ABSDateUtils.fromDateToLong(pdPackingNote.getOldestCutoffDate(packingNoteID));
	}
    
	@Override
	public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		return pdDeliveryHistory.findLastDelivery(customerID, departmentID, dipID, productID, sizeDefinitionID,
				finishingMethodID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {

		pdPackingNote.setPackingNotesForRouteToSigned(routeControlID, signed);
	}

	@Override
	public ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate, List<Long> customers) throws ServerArchipelException {

		return pdPackingNote.getRouteControlForSelectedDeliveryDate(ABSDateUtils.fromLongToDate(deliveryDate), customers);
	}

	@Override
	public Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException {

		return pdStop.getStopForCustomerForRoute(customerID, routeID, ABSDateUtils.fromLongToDate(drivingDate));
	}

	@Override
	public ArrayList getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {

		return pdPackingNote.getCollectionForSalesOrders(sc);
	}

	@Override
	public ArrayList getAllShipmentTypes(SelectionCriteria sc) throws ServerArchipelException {

		return pdShipmentType.getCollection(sc);
	}

	@Override
	public ArrayList getAllDeliveryTerms(SelectionCriteria sc) throws ServerArchipelException {

		return pdDeliveryTerm.getCollection(sc);
	}

	@Override
	public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID,
			long dayId, int stopNr) throws ServerArchipelException {

		return pdDeliverySchemesPerStop.getDeliverySchemeRouteStopForCustomerRouteStopNr(customerID, routeID, dayId,
				stopNr);
	}

	@Override
	public long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {

		Date date = pdRouteControl.getLastVisitedOnDate(routeStopID);
		return ABSDateUtils.fromDateToLong(date);
	}

	@Override
	public PersistentObject getBagTag(String primaryId) throws ServerArchipelException {
		return pdBagTag.getBagTag(primaryId);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException {
		return pdBagTag.moveBagTags(fromCustomerId, toDistributionPointId);
	}

	/**
     * @see obvatia.bl.delivery.IDeliveryMgr#getAllForBagTagStatusControl(SelectionCriteria)
     */
    public ArrayList getAllForBagTagStatusControl(final SelectionCriteria sc) throws ServerArchipelException{
        return pdBagTag.getAllForBagTagStatusControl(sc);
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getBagTagDetail(long)
     */
    public PersistentObject getBagTagDetail(final long bagTagId) throws ServerArchipelException {
        return pdBagTag.getBagTagDetail(bagTagId);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getCollectionForPrint(SelectionCriteria)
     */
    public ArrayList getCollectionForPrint(final SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getCollectionForPrint(sc);
    }
    
    
    /** @see obvatia.bl.delivery.IDeliveryMgr#getBundleSize(long, long, long, long)*/ 
    public int getBundleSize(final long customerID, final long productID, final long sizeID, final long finMethID) throws ServerArchipelException  {
        return pdProductListPerCustomer.getBundleSize(customerID, productID, sizeID, finMethID);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getBagTagsForRouteControls(List, String, String)
     */
    public ArrayList getBagTagsForRouteControls(final List<RouteControl> routes, final String minPlantDep, final String maxPlantDep) 
        throws ServerArchipelException {
        return pdPackingNote.getBagTagsForRouteControls(routes, minPlantDep, maxPlantDep);
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getBagTagsForPackingNotes(ArrayList, boolean)
     */
    public ArrayList getBagTagsForPackingNotes(final ArrayList packingNoteIDs, final boolean fromGeneration) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForPackingNotes(packingNoteIDs, fromGeneration);
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getLastBagTagForPrint(SelectionCriteria)
     */
    public DTOBagTag getLastBagTagForPrint(final SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getLastBagTagForPrint(sc);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#verifyCorrectedTicket(long, long, boolean)
     */
    public int verifyCorrectedTicket(final long correctionTicketId, final long correctedTicketId, final boolean isCorrectionForDeliveryNote) throws ServerArchipelException {
        //1.check if note is already invoiced
        final boolean isInvoiced = isCorrectionForDeliveryNote ? pdPackingNote.isNoteInvoiced(correctedTicketId) 
                                                               : pdWeighingTicket.isTicketInvoiced(correctedTicketId);
        if (isInvoiced) {
            return -1;
        }
        
        //2. check if weighing ticket is already corrected 
        final boolean isAlreadyCorrected = pdWeighingTicket.isTicketAlreadyCorrected(correctedTicketId, correctionTicketId, isCorrectionForDeliveryNote);
        if (isAlreadyCorrected) {
            return -2;
        }
        
        return 0;
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#verifyCorrectedNote(long, long)
     */
    public int verifyCorrectedNote(final long correctionNoteId, final long correctedNoteId) throws ServerArchipelException {
        //1.check if note is already invoiced
        final boolean isInvoiced = pdPackingNote.isNoteInvoiced(correctedNoteId);
        if (isInvoiced) {
            return -1;
        }
        
        //2. check if note is already corrected
        final boolean isAlreadyCorrected = pdPackingNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);
        if (isAlreadyCorrected) {
            return -2;
        }
        
        return 0;
    }
 
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getAllStatusesNotIncluded(SelectionCriteria) 
     */
    public ArrayList<Long> getAllStatusesNotIncluded(final SelectionCriteria sc) throws ServerArchipelException {
        return pdStatus.getAllStatusesNotIncluded(sc);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getAllDeliveryVariationssLoadOpt(SelectionCriteria , boolean, boolean, boolean)
     */
    public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, final boolean bIntcalculateAvgQty, final boolean filterPNnull, final boolean filterProcessed)
        throws ServerArchipelException {
        return pdDeliveryVariations.getAllDeliveryVariationssLoadOpt(sc, bIntcalculateAvgQty, filterPNnull, filterProcessed);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getOrderDeadLine(long, long)
     */
    public long getOrderDeadLine(final long plantID, final long ldeliveryDate) throws ServerArchipelException {
    	
    	final Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    	return ABSDateUtils.fromTimestampToLong(pdOrderDeadLine.getOrderDeadLine(plantID, deliveryDate));
        
    }
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getRouteForCustomerAndDistributionPoint(long, long, long)
     */
    public RouteStop getRouteForCustomerAndDistributionPoint(final long lDeliveryDate, final long customerID, final long deliveryPointID) throws ServerArchipelException {
    	
        final DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        
    	final Date deliveryDate = ABSDateUtils.fromLongToDate(lDeliveryDate);
    	return deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
    	
    }
    
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#existsDeliveryStandardLinesStartDate(long, long, long, long, long) 
     */ 
    public boolean existsDeliveryStandardLinesStartDate(final long customerID, final long routeStopID, 
            final long drivingDayID, final long newActiveDate, final long prevDateActive) throws ServerArchipelException {
             
        return pdStandardDeliveryLine.existsDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, 
                ABSDateUtils.fromLongToDate(newActiveDate), ABSDateUtils.fromLongToDate(prevDateActive));    
    }
    
    @AbsTransactional(doCommit = true)
    public void updateAllDeliveryStandardLinesStartDate(final long customerID, final long routeStopID, final long drivingDayID, 
            final long newActiveDate, final long prevDateActive) throws ServerArchipelException {
        
        pdStandardDeliveryLine.updateAllDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID,
                ABSDateUtils.fromLongToDate(newActiveDate), ABSDateUtils.fromLongToDate(prevDateActive));
        
    }

    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(final SelectionCriteria conditions) throws ServerArchipelException {
        return getRouteControlForBagTransferStatusControl(conditions, -1, -1);
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getRouteControlForBagTransferStatusControl(SelectionCriteria, int, int)
     */
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(final SelectionCriteria conditions, 
            final int daysBefore, final int daysAfter) throws ServerArchipelException {
        
        return pdRouteControl.getRouteControlForBagTransferStatusControl(conditions, daysBefore, daysAfter);
        
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#confirmBagTagTransfer(BagTagScanInfo)
     */
    
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> confirmBagTagTransfer(final BagTagScanInfo bagTagInfo) throws ServerArchipelException {
        List<ConsignmentNote> consNote = null;
        
        //generate delivery note for package if "delivery note generation and processing" is set for workstation 
        PackingNote pn = null;
        if (bagTagInfo.getPackingNoteID() > 0 && 
                (getSession().getWorkstation().getDelNotePrintAndProcessing() == 1 || 
                 getSession().getWorkstation().getDelNotePrintAndProcessing() == 2 )){
            pn = new PackingNote(bagTagInfo.getPackingNoteID());
            pdPackingNote.loadPackingNoteStatus(pn);
            if (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")){
                pn = deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                //generate consignment note for customer if it is configured in  "consignment note level" and all packing notes of scheme of customer are processed
                if (pn.getCustomer().getConsignmentNoteLevel() > 0 && !pdPackingNote.existOtherPNNotCompleted(pn.getID(), null, null)) {
                    consNote = deliveryService.generateConsignmentNoteForCustomer(null, pn.getDeliveryDate(), pn.getCustomer(), null, null, 
                            -1, -1, null, null, null, true, null, null);
                }
            }
        }
        
        pdBagTag.processScanConfirmBagTag(bagTagInfo);
        
        return consNote;
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#approveScrutiny(DistributionPoint, long, boolean, String)
     */
    @AbsTransactional(doCommit = true)
    public void approveScrutiny(final DistributionPoint dp, final long deliveryDate, final boolean onlyWithReference, final String reference) 
        throws ServerArchipelException {
        
        pdDeliveryVariations.approveScrutiny(dp, ABSDateUtils.fromLongToDate(deliveryDate), onlyWithReference, reference);
        
    }
    
    /** @see obvatia.bl.delivery.IDeliveryMgr#processScrutiny(long[], long, long, boolean) */
    public long processScrutiny(long[] stopIds, long plantProcessId, long dialogId, final boolean fromProcess) throws ServerArchipelException {
        return pdPlantProcess.processScrutiny(stopIds, plantProcessId, dialogId, fromProcess);
    }
    
    /**
     *@see obvatia.bl.delivery.IDeliveryMgr#checkCirculatingInvLimit(long, long, long, long, int, long, long, boolean, DTONumber, int, Boolean) 
     */
    public long checkCirculatingInvLimit(final long distributionPointID, final long productID, final long sizeDefinitionID, final long finishingMethodID,
            int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA, final DTONumber typeOfActionDTO, final int typeOfFieldChecked, final Boolean sampleItem) throws ServerArchipelException {

        final Date adjustmentDate = ABSDateUtils.fromLongToDate(lAdjustmentDate);
        final Date deliveryDate   = ABSDateUtils.fromLongToDate(lDeliveryDate);
        
    	boolean qtyNegativeForPreviousDate = false;
        long wrongDate = -999;

        //1. Get all future DV records in the system and all related Rental Quantity Adjustment Records that might influence the check
        final ArrayList deliveryVars = pdDeliveryVariations.getFutureAdjustments(distributionPointID, 
                productID, sizeDefinitionID, finishingMethodID, typeOfFieldChecked);

        final ArrayList rqaList = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(distributionPointID, 
                productID, sizeDefinitionID, finishingMethodID, null, typeOfFieldChecked);
        
        final ArrayList circInv = new ArrayList();
        circInv.addAll(rqaList);
        circInv.addAll(deliveryVars);

        //2. Include the current record in the list:
        //   * for action type 2 the matching RQA record already in the list gets the new quantity and date
        //   * otherwise the record is added as a new RQA or DV
        if(typeOfActionDTO != null && typeOfActionDTO.getNumber() == 2L
        		&& !rqaList.isEmpty()){

            for (final Object rqaCRT:circInv){
                if(rqaCRT instanceof RentalQuantityAdjustment && ((RentalQuantityAdjustment) rqaCRT).getID() == typeOfActionDTO.getID()){
                    ((RentalQuantityAdjustment) rqaCRT).setQuantity(qty);
                	((RentalQuantityAdjustment) rqaCRT).setAdjustmentDate(adjustmentDate);
                }
            }
        } else if(isRQA){
        	final RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(); 
        	rqa.setAdjustmentDate(adjustmentDate);
        	rqa.setQuantity(qty);
        	rqa.setSampleItem(sampleItem);
        	circInv.add(rqa);
        } else {
        	final DeliveryVariations dv = new DeliveryVariations();
            dv.setChargeStartDate(adjustmentDate);
            dv.setDeliveryDate(deliveryDate);
            dv.setReasonCode(new ReasonCode());
            dv.getReasonCode().setSampleIssue(sampleItem != null ? sampleItem.booleanValue() : false); 
            dv.setAmount(qty);
            circInv.add(dv);
        }
        
        //3. Sort ascending the result 
        Collections.sort(circInv, new MyCircInvDateComparator());
        
        //4. check if DV or RQA is allowed to generate a negative quantity for one of the following dates
        Date date = null;
        Date previousDate = null;
        Iterator it = circInv.iterator();
        //total qty
        long sumAmount = 0;
        //total qty sample
        long sumAmountFree = 0;
        
        //get circulating qty for current date
        int circQty = 0;
        //total qty sample
        int circQtyFree = 0;
        
        while (it.hasNext() && !qtyNegativeForPreviousDate) {
        	final Object obj = it.next();
        	circQty = 0;
        	circQtyFree = 0;
            if(obj instanceof RentalQuantityAdjustment){
                final RentalQuantityAdjustment rqa = (RentalQuantityAdjustment)obj;
                date = rqa.getAdjustmentDate();
                if(!rqa.isSampleItem()){
                	circQty = rqa.getQuantity();
                } else {
                	circQtyFree = rqa.getQuantity();
                }
            } else {
                final DeliveryVariations dv = (DeliveryVariations)obj;
                date = dv.getChargeStartDate() != null ? dv.getChargeStartDate() : dv.getDeliveryDate();
                
                if(dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue() && sampleItem != null){
                    if(dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue()){
                	    circQtyFree = dv.getAmount();
                    }
                } else {
                    circQty = dv.getAmount();
                }
            }
        	qtyNegativeForPreviousDate = (sumAmount < 0 && previousDate != null && 
        			                      ABSDateUtils.compareSQLDates(previousDate, date) != 0);
        	
        	qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || 
        	                            (((sumAmountFree + sumAmount) < 0) && previousDate != null && 
        	                                    ABSDateUtils.compareSQLDates(previousDate, date) != 0);

        	if(!qtyNegativeForPreviousDate) {
                previousDate = (ABSDateUtils.compareSQLDates(isRQA ? adjustmentDate : deliveryDate, date) <= 0) ? date : null;
                sumAmount += circQty;
                sumAmountFree += circQtyFree;
                qtyNegativeForPreviousDate = previousDate != null  && sumAmount < 0;
                qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || 
                                            (previousDate != null && (sumAmountFree + sumAmount) < 0);
        	}
        }
        
        if(qtyNegativeForPreviousDate && previousDate != null){
            wrongDate = ABSDateUtils.fromDateToLong(previousDate);
        }
        return wrongDate;
    }
    
    /**
     * Orders rental quantity adjustments and delivery variations by date, then by quantity descending.
     */
    private static class MyCircInvDateComparator implements Comparator, java.io.Serializable {

        /**
         * Compares first by date and second by amount of elements
         */
        @Override
        public int compare(Object o1, Object o2) {

            Date date1;
            int qty1;
            Date date2;
            int qty2;
            
            if(o1 instanceof RentalQuantityAdjustment){
            	RentalQuantityAdjustment rqa1 = (RentalQuantityAdjustment)o1;
                date1 = rqa1.getAdjustmentDate();
                qty1  = rqa1.getQuantity();
            } else {
                DeliveryVariations dv1 = (DeliveryVariations)o1;
                date1 = dv1.getChargeStartDate() != null ? dv1.getChargeStartDate() : dv1.getDeliveryDate();
                qty1  = dv1.getAmount();
            }
            if(o2 instanceof RentalQuantityAdjustment){
            	RentalQuantityAdjustment rqa2 = (RentalQuantityAdjustment)o2;
                date2 = rqa2.getAdjustmentDate();
                qty2  = rqa2.getQuantity();
            } else {
                DeliveryVariations dv2 = (DeliveryVariations)o2;
                date2 = dv2.getChargeStartDate() != null ? dv2.getChargeStartDate() : dv2.getDeliveryDate();
            	qty2  = dv2.getAmount();
            }
            if (date1.before(date2)) {
            	return -1;
            } else if (date2.before(date1)) {
            	return 1;
            } else { //both dates are equal
            	return (int)Math.signum(qty2 - qty1);
            }            
        }        
    }
    
    /**
     * Methods adds delivery variations to Packing Notes and the return of these methods is
     * displayed on the screen
     * @param pl : progress callback
     * @param dvList : list of selected delivery variation IDs
     * @param customerNumber : customer number
     * @param workstationID : workstation of the log process job
     * @exception ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void addDeliveryVariationsToExistingPackingNote(final CallbackObject pl, 
                                                           final ArrayList dvList, 
                                                           final long customerNumber,
                                                           final long workstationID) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
    	
        try {
            proxyPL.startProcess();
        	ABSResourceBundle resDV = ABSResourceBundle.getBundle("DeliveryVariations_Res", getSession().getLocale());
            long absLogProcessJobID = (long) -1;
            int settingLogDestination = -1;
            ScheduledProcessLogFile logProcessing = null;
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess= new ContextAbsLogProcessJobCreation("AddDeliveryVariationsToExistingPackingNote");
            contextAbsLogprocess.setWorkstationID(workstationID);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)  absLogProcessJobID = absLogProcessJob.getID(); 
            try{
                logProcessing = new ScheduledProcessLogFile("AddDeliveryVariationsToExistingPN", "", null, 0,
                                                            absLogProcessJobID, settingLogDestination, null);  
            }catch(ServerArchipelException e){
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            proxyPL.setNoOfUnitsBar(dvList.size());
             
            for (final Iterator it = dvList.iterator(); it.hasNext();){
                final DeliveryVariations dv = new DeliveryVariations(((Long)it.next()).longValue());
                long noteNumber = 0;
                String message="";
                pdDeliveryVariations.load(dv);
                final long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
                BusinessUnit processingBU = pdProduct.getProcessBusinessUnit(customerID, dv.getProduct().getID());
                boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
                long internalBUID = 0;
                if(hasInternalCalc){
                    BusinessUnit internalProcessingBU = pdProduct.getInternalProcessingBusinessUnitForProduct(processingBU.getID(), 
                        customerID, dv.getProduct().getID());
                    internalBUID = internalProcessingBU.getID();
                }

                // no active standard delivery line: the variation is not added
                if(!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(
                        customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), 
                        dv.getFinishingMethod().getID(), dv.getDistributionPoint().getID(), dv.getDeliveryDate())){
                    dv.setAddToExistingPN(false);
                    pdDeliveryVariations.store(dv);
                    message = getResourceBundle().getString("msgNotAdded");
                }
                else{
	                final long pnID = pdDeliveryVariations.getPNForAddToExisting(dv.getDistributionPoint().getID(),
	                                                                         processingBU.getID(),
	                                                                         internalBUID,
	                                                                         dv.getDeliveryDate());
	                if(pnID == 0 ){
	                    dv.setAddToExistingPN(false);
	                    pdDeliveryVariations.store(dv);
	                    message = resDV.getString("msgNoPackingNoteFound");
	                }else {
	                    final PackingNote pn = new PackingNote(pnID);
	                    pdPackingNote.load(pn);
	                    final List pnlLines = pdPackingNoteLine.loadAll(pn.getID());
	                    pn.setAllPackingNoteLines(pnlLines);
	                    final ArrayList dvToAdd = new ArrayList();
	                    dvToAdd.add(Long.valueOf(dv.getID()));
	                    Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, dvToAdd, true, false);
	                    noteNumber=pn.getNoteNumber();
	                    message=(resDV.getString("msgNoteNumber")+" - "+noteNumber);
	                }
                }
    
                deliveryService.showMessage(proxyPL, logProcessing, resDV.getString("msgCustomerNumber")+ " - "+customerNumber+"/"+
            		resDV.getString("msgProductCode")+ " - "+dv.getProduct().getCode()+"/"+
            		resDV.getString("msgSizeDefinition")+ " - "+dv.getSizeDefinition().getCode()+"/"+
            		resDV.getString("msgDeliveryDate1")+ " - "+dv.getDeliveryDate()+"/"+
            		(dv.getReference() != null ? resDV.getString("msgReference")+ " - "+dv.getReference() : "")+ "/"+
            		message+"\r\n");
                
                proxyPL.incrementBar();
            }
        } finally {
            proxyPL.endProcess(getSession());
            
        }
        
    }
    
    /**
     * Method searched for Not delivered Department on particular day
     * 
     * @param dayNo - searched day
     * @param customerID the customer
     * @param deliveryPointID the delivery point
     * @return String with Not delivered Departments
     * @throws ServerArchipelException - Server Exceptions
     */
     
     public String findNotDeliveredDepartmentsOnDay(final long dayNo, final long customerID, final long deliveryPointID) throws ServerArchipelException{
    	 return pdDepartment.findNotDeliveredDepartmentsOnDay(dayNo, customerID, deliveryPointID);
     }
     
     /**
      * Verifies if a delivery day exists for a customer moved in a route on the given delivery date
      */
     public boolean existsDeliveryDayForMovedInRoute(final long customerID, final long ldeliveryDate, final boolean other) throws ServerArchipelException{
  		final Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
 		return  pdCustomerDeliveryScheme.existsDeliveryDayForMovedInRoute(customerID, deliveryDate, other);
     }

    /**
     * Two steps run in one committed transaction. First the variation is updated for the scheme
     * and date. Then its amount is reloaded and raised by amountToAdd.
     */
    @AbsTransactional(doCommit = true)
    public void updateDeliveryVariationsForLoadOptimizer (int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID)
        throws ServerArchipelException
    {
      Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
      pdDeliveryVariations.updateDeliveryVariationsForLoadOptimizer(deliveryDate, deliverySchemeID, deliveryVariationsID);

      // The amount is read after the update above, so the addition works on the stored value. A
      // negative amountToAdd lowers it.
      DeliveryVariations dv = new DeliveryVariations(deliveryVariationsID);
      pdDeliveryVariations.load(dv);
      dv.setAmount(dv.getAmount() + amountToAdd);
      pdDeliveryVariations.store(dv);
    }

    @Override
    public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException
    {
        return pdBusinessUnit.checkBUForUserGroup(processBU, internalBU);
    }

    @Override
    public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException
    {
      return pdRoute.getRouteByRouteStop(routeStopID);
    }

    @Override
    public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions)
            throws ServerArchipelException
      {
        return deliveryService.loadAllDeliveryBoxesForDeliveryNote(packingNoteID, boxNumber, conditions);
      }

    @Override
    public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException
    {
      return deliveryService.getNextBoxLabelNumber(packingNoteID);
    }

    /**
     * Creates coli new containers for the packing note, all of the given container type. Each gets
     * a fresh bag label code and empty weights. With coli zero or below, nothing is created.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void createPackingNoteContainersBasedOnBagLabelID(int coli, long packingNoteID, long idPackingNoteContainer)
            throws ServerArchipelException
    {
        for (int i = 0; i < coli; i++)
        {
            PackingNoteContainer pnc = new PackingNoteContainer();
            pnc.setPackingNoteID(packingNoteID);
            // The next sequence number is fetched again on every pass. This relies on the create
            // call below being visible to the next lookup, so numbers do not repeat.
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(packingNoteID));
            pnc.setContainerType(new ContainerType(idPackingNoteContainer));
            pnc.setContainer(null);
            pnc.setWeighingCategory(null);
            pnc.setTareWeight(0.0);
            pnc.setGrossWeight(0.0);
            pnc.setSoilPortion(0.0);
            pnc.setWeightDecimals(0);

            // Generate a new bag label ID code
            String newBagLabelIDCode = this.scanService.generateIdCodeDatabase(3);
            pnc.setBagLabelIDCode(newBagLabelIDCode);
            pnc.setDeliveryScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            pnc.setDeliveryScanTimestamp(null);
            pdPackingNoteContainer.create(pnc);
       }
    }


     @Override
   public List getAllPackingNoteLinesCRBL(PackingNote pn)
     throws ServerArchipelException
   {
     return pdPackingNoteLine.loadAll(pn.getID());
   }

    @Override
   public int getNrOfBaglabelsColiForPackingNote(long packingNoteID)
     throws ServerArchipelException
   {
     return pdPackingNoteContainer.getNrOfBaglabelsColiForPackingNote(packingNoteID);
   }

  @Override
  public PackingNote getPackingNoteByNumber(long noteNumber)
    throws ServerArchipelException
  {
    // The flag true is passed on to the lookup by note number.
    return this.pdPackingNote.getPackingNoteByNumber(noteNumber, true);
  }

  @Override
  public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID)
    throws ServerArchipelException
  {
    // Uses today's date as the reference date for the rent amount.
    return deliveryService.getRentAmountPerPLPDip(dipID, productID, sizeDefinitionID, finishingMethodID, Date.valueOf(LocalDate.now()));
  }


  @Override
  public int getRentAmountForProduct(long dipID,long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate)
    throws ServerArchipelException
  {
    // The delivery date arrives as a long and is converted before the lookup.
    return pdRentalQuantityAdjustment.getRentAmountForProduct(dipID, productID, sizeDefinitionID, finishingMethodID, ABSDateUtils.fromLongToDate(deliveryDate));
  }

  @Override
  public boolean checkRentAmount(long dipID,long productID, long sizeDefinitionID, long finishingMethodID, int typeOfMerchandise, long lDeliveryDate)
    throws ServerArchipelException
  {
    Date deliveryDate = ABSDateUtils.fromLongToDate(lDeliveryDate);
    // The result is inverted. True here means the delivery service reported no hit for this
    // product, size and finishing method on the delivery date. The -1 is passed as the service's
    // third ID argument.
    if (deliveryService.checkRentAmount(deliveryDate, typeOfMerchandise, -1L, 
        dipID, productID, sizeDefinitionID, finishingMethodID))
    {
      return false;
    }
    return true;
  }

    @Override
   public void exportConsignmentNoteOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU, String maxBU, long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode)
     throws ServerArchipelException
   {
     // A bean is fetched from the context on every call and initialised with the export path
     // before exporting.
     SendReportsFromServer srfr = Main.getBean(SendReportsFromServer.class);
         srfr.initialize(pdfExportPath, 0);
         srfr.exportConsignmentNote(reportRunID, noteNumber, customerNumber, corrections, minBU, maxBU, minDep, maxDep, minDp, maxDp, externalOrderNr, languageCode, pdfExportPath);
    }

    @Override
   public void exportOrderFormOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep, String languageCode)
         throws ServerArchipelException
   {
     SendReportsFromServer srfr = Main.getBean(SendReportsFromServer.class);
         srfr.initialize(pdfExportPath, 0);

         // The order form is exported for the plant of the session's current business unit.
         srfr.exportOrderForm(getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber, customerNumber, minBU, maxBU, minDep, maxDep, languageCode, pdfExportPath);

    }

   @Override
   public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException
   {
      return pdPackingNote.getLatestPNForPackingTS(workstationCode, buID);
   }

   @Override
   public ArrayList getPNLforPackingTS(long pnID, long languageID)
	   throws ServerArchipelException
   {
       return pdPackingNoteLine.getPNLforPackingTS(pnID, languageID);
   }

   /**
    * Finds the oldest delivery scan at this workstation that is not yet on a packing note, puts it
    * on a packing note and returns that note with its lines loaded. Returns null if no such scan
    * exists or no note could be generated. When currentPN is given, its delivery date limits the
    * scan search.
    */
   @Override
   @AbsTransactional(doCommit=true)
   public PackingNote getPNForOldestDSnotOnPN(PackingNote currentPN, int sysSetting_TsPackingUsage, int sysSetting_ProcessDelNoteSortSystem) throws ServerArchipelException
   {
    boolean dnCreated = false;
    long currentPNid = -1;
    ArrayList routeControls =  new ArrayList();
    ArrayList customers =  new ArrayList();
    List<DepartmentLink> departments =  new ArrayList();
    ArrayList distributionPoints =  new ArrayList();

    DeliveryScan ds = pdDeliveryScan.getOldestDSnotOnDN(getSession().getWorkstationCode(), getSession().getWorkstation().getBusinessUnit().getID(), currentPN != null ? currentPN.getDeliveryDate(): null);
    if (ds == null)
    {
      return null;
    }

    pdDeliveryScan.loadInfo(ds);
    // no route control on the scan: use a placeholder with ID -1
    if (ds.getRouteControl() ==null)
    {
      routeControls.add(new RouteControl(-1));
    }
    else
    {
      routeControls.add(ds.getRouteControl());
    }
    customers.add(ds.getCustomerLink());
    departments.add(ds.getDepartmentLink());
    distributionPoints.add(ds.getDistributionPointLink());
    // The distribution point is linked to the scan's department before the links are used for note
    // generation.
    if (ds.getDistributionPointLink() != null)
    {
      ds.getDistributionPointLink().setDepartmentLink(ds.getDepartmentLink());
    }

    DeliveryScansToPNProcessor delScansToPnProcessor = Main.getBean(DeliveryScansToPNProcessor.class);
    delScansToPnProcessor.setDialogCode("TSPacking");

    Date deliveryDate = ds.getPlannedDeliveryDate();
    // The current note is reused only when it serves the same distribution point as the scan.
    // Otherwise the scan goes to an existing matching note or to a newly generated one.
    if (currentPN != null && currentPN.getDistributionPoint().getID() == ds.getDistributionPointLink().getID())
    {
      currentPNid = currentPN.getID();
      // existing PN
      delScansToPnProcessor.addScansToDeliveryNote(currentPNid, ds.getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(), getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID(), -1, -1, true);
    } 
    else 
    {
      // new PN
      if (sysSetting_TsPackingUsage != 2) 
      {
        // look for an existing packing note for the planned delivery date and add the scans to it
        long paramPlantId = getSession().getCurrentBusinessUnit().getPlant().getID();
        // The product list is looked up for tomorrow, today plus one day. If the route lookup
        // gives no planned out date, the scan's own planned delivery date is kept.
        Date paramDate = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()),1);
        long paramCustomerId = ds.getCustomerLink().getID();
        long paramDelpointId = ds.getDeliveryPointLink().getID();
        long paramDepartmentId = ds.getDepartmentLink().getID();
        int paramTypeofmerch = pdProduct.getTypeOfMerchandise(ds.getProductLink().getID());
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(paramDate, paramCustomerId, ds.getProductLink().getID(), ds.getSizeDefinitionLink().getID(), ds.getFinishingMethod().getID(), -1, false, true);
        // A missing product list entry is passed on as -1.
        long paramPlpcId = plpc != null ? plpc.getID() : -1;
        long paramDistributionpointId = ds.getDistributionPointLink().getID();
        String paramLog = "N";

        UniqueItemRoute uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteClean( paramPlantId, paramCustomerId, paramDelpointId, paramDepartmentId,  paramTypeofmerch, paramDate, paramPlpcId, paramDistributionpointId, paramLog, false);

        if (uniqueItemRoute != null && uniqueItemRoute.getPlannedOutDate() != null)
        {
          deliveryDate = uniqueItemRoute.getPlannedOutDate();
        }

        currentPNid = pdPackingNote.getExistingPackingNoteforPackingTS(getSession().getWorkstation().getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(), deliveryDate);
        // Only a positive ID counts as a found note. Otherwise currentPNid stays at -1 and the
        // generation step below runs.
        if (currentPNid > 0)
        {
          delScansToPnProcessor.addScansToDeliveryNote(currentPNid, ds.getBusinessUnit().getID(),
                                                       ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(),
                                                       ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(),
                                                       getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID(),
                                                       -1, -1, true);
        }
      }

      // This runs both when no existing note matched and when the lookup was skipped.
      if (currentPNid < 0)
      {
        dnCreated = deliveryService.generateDeliveryNotesForPackingTS(false, ds, routeControls, customers, departments, distributionPoints, deliveryDate);
        if (!dnCreated)
        {
          return null;
        }
        // Generation does not return the new note's ID. It is read back from the scan row, found
        // by business unit, unique item and scan timestamp.
        currentPNid = HelperService.getIDByCode("deliveryscan", "packingnote_id", 3, new String[]{"businessunit_id", "uniqueitem_link_id", "scantimestamp"},
                                     new Object[]{ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp()});
      }
    }

    // If the read-back gives no positive ID, currentPN is returned as it was passed in, without
    // reloading.
    if (currentPNid > 0)
    {
      currentPN = new PackingNote(currentPNid);
      pdPackingNote.load(currentPN);              
      // Get PNL depending on packing system
      if (sysSetting_TsPackingUsage == 1)
      {
        currentPN.setAllPackingNoteLines(pdPackingNoteLine.getPNLforPackingTS(currentPNid, getSession().getCurrentLanguage().getID()));
      }
      else
      {
        currentPN.setAllPackingNoteLines(pdPackingNoteLine.loadAll(currentPNid));
      }
    }
    return currentPN;
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void disconnectSERfromStop(long straightEvenReturnID)
    throws ServerArchipelException
   {
     // Clears STOP_ID on this straight-even-return row, which unlinks it from its stop. The final
     // 2 is passed to updateColumn as given.
     pdStraightEvenReturn.updateColumn("STRAIGHTEVENRETURN", "STOP_ID", straightEvenReturnID, null, Types.NUMERIC);
   }

  @Override
  public PackingNoteLine getPackingNoteLineFromDeliveryNoteDialog(long pnlID)
    throws ServerArchipelException
  {
    // Info from the delivery note dialog is loaded first, then the line details, onto the same
    // object.
    PackingNoteLine pnl = new PackingNoteLine(pnlID);
    pdPackingNoteLine.loadInfoFromDeliveryNoteDialog(pnl);
    pdPackingNoteLine.loadDetails(pnl);

    return pnl;

  }

  /**
   * Builds a packing note line holding only its ID and a note built from the DTO number, then
   * hands it to the delivery service in a committed transaction.
   */
  @AbsTransactional(doCommit = true)
  public void disconnectORPack(DTONumber packingNoteLine, Long uniqueItemID, int undoMode, String chargeNumber) throws ServerArchipelException
  {
    // only the ID of the packing note line and the number of its packing note are passed on
    PackingNoteLine packingNoteLineObject = new PackingNoteLine(packingNoteLine.getID());
    packingNoteLineObject.setPackingNote(new PackingNote(packingNoteLine.getNumber()));

    deliveryService.disconnectORPack(packingNoteLineObject, uniqueItemID, undoMode, chargeNumber);
  }
  
  /**
   * Runs in a committed transaction. The work itself is done by the delivery service.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID, long packingNoteID, boolean pnHasCustomerPNOrigin) throws ServerArchipelException
  {
	  deliveryService.undoOutscan(packingNoteLine, uniqueItemID, packingNoteID, pnHasCustomerPNOrigin);
  }

  @Override
  public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo)
    throws ServerArchipelException
  {
    return pdReasonCode.getReasonCodeForCancelORPacksForDN(loadInfo);
  }

  @Override
  public long getRouteIDByDateAndPlant(int routeNumber, long drivingDate, long plantID)
		throws ServerArchipelException
  {
	     return pdRoute.getRouteIDByDateAndPlant(routeNumber, ABSDateUtils.fromLongToDate(drivingDate), plantID);
  }

  /**
   * Marks or unmarks the packing note as in process at the workstation, committed. Returns the
   * workstation that the lookup gives back.
   */
  @AbsTransactional(doCommit = true)
  public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess)
          throws ServerArchipelException
  {
      return pdPackingNote.updateInProcessAtWorkstation(pnID, workstationID, inProcess);
  }
	
	/**
	 * <p>Moves CDN to different client. All RIs inside this CDN will be moved to the specified client
	 * and an option to put a flag on those RIs is available.
	 * 
	 * @param clientDeliveryNote
	 * @param toClientID
	 * @param flagID could be -1 if flag is not used
	 * @param workstationCode
	 * @throws ServerArchipelException
	 */

	@AbsTransactional(doCommit = true)
	public void moveClientDeliveryNote(ClientDeliveryNote clientDeliveryNote, long toClientID, long flagID, String workstationCode) throws ServerArchipelException{
		Timestamp today;
		Date curretDate;
		// Both the scan timestamp and the moved date are taken once, so every scan and history
		// written by this call carries the same moment.
		today = Timestamp.valueOf(LocalDateTime.now());
		curretDate = Date.valueOf(LocalDate.now());
		
		SelectionCriteria sc = new SelectionCriteria();
		// Loads every line scan belonging to this CDN; each one yields a residential item to move.
		sc.addCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE", 1, clientDeliveryNote.getID(), 9);
		ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(sc);
		Client fromClient = null;
		if(scans != null) {
		    Iterator scanIterator = scans.iterator();
			while(scanIterator.hasNext()) {

				ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan)scanIterator.next();
				UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();
				pdUniqueResidentialItem.loadInfo(uri);
				// Overwritten on each pass, so the source client ends up as that of the last
				// scanned item.
				fromClient = uri.getClient();
				
				uri.setClient(new Client(toClientID));
				pdUniqueResidentialItem.store(uri);
				
				//scan of this RI
                ResidentialItemScan ris = new ResidentialItemScan();
                ris.setScanTimestamp(today);
                ris.setUniqueResidentialItem(uri);
                
                ris.setBusinessUnit(uri.getBusinessunit());
                ris.setPrimaryID(uri.getPrimaryid());
                ris.setCustomer(clientDeliveryNote.getCustomer());
                
                ris.setClient(new Client(toClientID));
                ris.setDepartmentRoom(ris.getDepartmentRoom());
                UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
                // An item without a product record is still moved; the scan then gets whatever
                // product, size and finishing method the empty object holds.
                try {
				    pdUniqueResidentialItemProduct.loadInfo(urip);
				}
				catch(NoDataFoundException e) {
				}
                ris.setProduct(urip.getProduct());
                ris.setSizeDefinition(urip.getSizeDefinition());
                ris.setFinishingMethod(urip.getFinishingMethod());
                
                ris.setStatus(uri.getStatus());
                ris.setStay(uri.getStay());
                ris.setScanStation(workstationCode);
                ris.setRoute(clientDeliveryNote.getRoute());
                ris.setYear(ABSDateUtils.getYearNumber(today));
                ris.setWeek(ABSDateUtils.getWeekNumber(today));
                ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
                
                ris.setEmployeeNumber(0L);
                // Every scan written here uses transaction type 83 and employee number 0.
                ris.setTransactionType(new TransactionType(83L));
                ris.setBatch(clientDeliveryNote.getBatch());
                // The batch number is null when the note has no batch.
                ris.setBatchNumber(clientDeliveryNote.getBatch() != null ? clientDeliveryNote.getBatch().getBatchNumber() : null);
                ris.setClientDeliveryNoteNumber(clientDeliveryNote.getNoteNumber());
                
                ClientDeliveryNoteLine cdl;
                // The outscan line is taken only when it belongs to this same CDN; otherwise the
                // scan is attributed to the inscan line. A copy is stored on the scan so the scan
                // record does not share the line object.
                if( cdnls.getOutscanClientDeliveryNoteLine() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID() == clientDeliveryNote.getID() ) {
                	cdl = (ClientDeliveryNoteLine)cdnls.getOutscanClientDeliveryNoteLine().makeCopy();
                }
                else {
                	cdl = (ClientDeliveryNoteLine)cdnls.getInscanClientDeliveryNoteLine().makeCopy();
                }
                ris.setClientDeliveryNoteLine(cdl);
                
				pdResidentialItemScan.create(ris);
				
				//if flag is defined then put it on residential item
				if(flagID > -1) {
					
					UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
					urif.setStartDate(Date.valueOf(LocalDate.now()));
					urif.setFreeText(null);
					urif.setDbFlag('I');
					
					@SuppressWarnings({ "rawtypes", "unchecked" })
					ArrayList list = new ArrayList();
					list.add(urif);
					// A failed flag is only logged, so the move and its scan still go through.
					try {
					    pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
					}
					catch(Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
					}
				}
			}
			// When the CDN has no scans, or the loop never set a client, the current client of the
			// note is treated as the source client for the rules below.
			if(fromClient == null) {
				fromClient = clientDeliveryNote.getClient();
			}
			
			//If 'fromClient' is of type 1 and the CDN has no invoice line, check if any of its lines is linked to an invoice line
			boolean exists = false;
			// A type 1 source client with no invoice line on the note can still be blocked by any
			// single line linked to an invoice line; the loop stops at the first one found.
			if(fromClient.getClientType() == 1
				&& clientDeliveryNote.getInvoiceLine() == null) {
				
				ArrayList<ClientDeliveryNoteLine> cdlList = pdClientDeliveryNoteLine.loadAll(clientDeliveryNote.getID(), false);
				for (ClientDeliveryNoteLine cdl: cdlList) {
					if( cdl.getInvoiceLine() != null ) {
						exists = true;
						break;
					}
				}
			}
			
			String clientName = "";
			// If the name lookup fails the error is handled and the name stays empty; it is only
			// used when the note already has a name.
			try {
				Object obj = HelperService.getObjectByCode("CLIENT","NAME", 1, new String[]{"CLIENT_ID"}, new Long[]{toClientID});
				clientName = obj.toString();
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
			
			//if 'fromClient' is not of type 1 and CDN is open, then just move CDN to new client
			if(fromClient.getClientType() != 1 &&  clientDeliveryNote.getClosingDate() == null) {
				clientDeliveryNote.setMovedFromClient(new ClientLink(clientDeliveryNote.getClient().getID()));
				// Only a note that already has a name is renamed after the target client.
				if(clientDeliveryNote.getName() != null)
					clientDeliveryNote.setName(clientName);
				clientDeliveryNote.setClient(new Client(toClientID));
				clientDeliveryNote.setMovedDate(curretDate);
				pdClientDeliveryNote.store(clientDeliveryNote);
			} 
			else if(fromClient.getClientType() == 1 && clientDeliveryNote.getInvoiceLine() == null && !exists) {
				
				// For a closed note, histories are first written against the old client (last
				// argument true) before the client is changed, then written again for the new
				// client after the store (last argument false). The store must stay between the
				// two passes so each pass sees the right client.
				if(clientDeliveryNote.getClosingDate() != null) {
					ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
				    long idCust = clientDeliveryNote.getCustomer().getID();
					DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(clientDeliveryNote.getID());
				    long idDept = dp.getDepartment().getID();
					long idDP = dp.getID();
					
					ClientDeliveryNoteLine cdnl;
					List lines = pdClientDeliveryNoteLine.loadAll(clientDeliveryNote.getID());
					//create histories before moving to another client
					if(lines != null && !lines.isEmpty()) {
						pdCustomer.loadInfo(clientDeliveryNote.getCustomer());
						Iterator lineIterator = lines.iterator();
						while(lineIterator.hasNext()) {
							cdnl = (ClientDeliveryNoteLine)lineIterator.next();
							cdnp.createDeliveryHistory(clientDeliveryNote, null, clientDeliveryNote.getBatch(), cdnl, idCust, idDept, idDP,ABSDateUtils.fromTimestampToDate(today), true);
						}
					}
					cdnp.createWeighigHistory(clientDeliveryNote, clientDeliveryNote.getBatch(), idCust, idDept, idDP );
				}
				
				clientDeliveryNote.setMovedFromClient(new ClientLink(clientDeliveryNote.getClient().getID()));
				if(clientDeliveryNote.getName() != null)
					clientDeliveryNote.setName(clientName);
				clientDeliveryNote.setClient(new Client(toClientID));
				clientDeliveryNote.setMovedDate(curretDate);
				pdClientDeliveryNote.store(clientDeliveryNote);

				
				//now create histories on new client
				if(clientDeliveryNote.getClosingDate() != null) {
					ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
				    long idCust = clientDeliveryNote.getCustomer().getID();
					DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(clientDeliveryNote.getID());
				    long idDept = dp.getDepartment().getID();
					long idDP = dp.getID();

					ClientDeliveryNoteLine cdnl;
					List lines = pdClientDeliveryNoteLine.loadAll(clientDeliveryNote.getID());
					if(lines != null && !lines.isEmpty()) {
						pdCustomer.loadInfo(clientDeliveryNote.getCustomer());
						Iterator lineIterator = lines.iterator();
						while(lineIterator.hasNext()) {
							cdnl = (ClientDeliveryNoteLine)lineIterator.next();
							cdnp.createDeliveryHistory(clientDeliveryNote, null, clientDeliveryNote.getBatch(), cdnl, idCust, idDept, idDP,ABSDateUtils.fromTimestampToDate(today), false);
						}
					}
					cdnp.createWeighigHistory(clientDeliveryNote, clientDeliveryNote.getBatch(), idCust, idDept, idDP );
				}
			}
			else {
				clientDeliveryNote.setMovedDate(curretDate);
				pdClientDeliveryNote.store(clientDeliveryNote);
			}
		}
	}

	public boolean isNegativeDeliveryVariationLinkedToPN(long packingNoteID) throws ServerArchipelException {
		return pdDeliveryVariations.isNegativeDeliveryVariationLinkedToPN(packingNoteID);
	}

	@AbsTransactional(doCommit = true)
	public void updateRouteControlWorkstationLock(long rcID, boolean unlock) throws ServerArchipelException {
		pdRouteControl.updateRouteControlWorkstationLock(rcID, unlock);
	}
	
	/**
	 * <p>Returns CDNs not assigned to the given route control.
	 * 
	 * @param rc - RouteControl to which not assigned CDNs are searched for
	 * @return ArrayList<ClientDeliveryNote>
	 */
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
		return this.pdClientDeliveryNote.getNotAssignedCDNs(rc);
	}

	@AbsTransactional(doCommit = true)
	public void assignClientDeliveryNotesToRC(RouteControl rc, List<ClientDeliveryNote> allCDNs) throws ServerArchipelException {
		// Each CDN is linked to the route control together with the stop found for it on that
		// route control.
		Iterator<ClientDeliveryNote> it = allCDNs.iterator();
		ClientDeliveryNote cdn;
		Stop stop;
		while (it.hasNext()) {
			cdn = it.next();
			stop = pdStop.getStopForCDN(rc, cdn);
			pdClientDeliveryNote.linkCNDToRC(rc, cdn, stop);
		}
	}

	public boolean existsGarmentSalesHistory(long woId) throws ServerArchipelException {
		return pdGarmentSalesHistory.existsGarmentSalesHistory(woId);
	}
	
	public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException {
		return pdProductListPerCustomer.existsPLPCWithDeeSchemeDelivery(customerID, deliverySchemeID);
	}
	
	@AbsTransactional(doCommit = true)
	public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitID, long woID) throws ServerArchipelException {
		pdWorkOrder.updateWorkOrderInvoiceBusinessUnit(invoiceBusinessUnitID, woID);
		return pdWorkOrder.getPOUpdateInfo(woID);
	}
	/**
	 * <p> Checks whether delivery history exists for the given finishing method.
	 * @param finMethodID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException {
		return pdDeliveryHistory.existsDHForFinMethod(finMethodID);
	}
	
	public ArrayList<PackingNote> getAllLinkedNotes(long noteID) throws ServerArchipelException {
        return pdPackingNote.getAllLinkedNotes(noteID);
    }


	/**
	 * <p> Call to server "end processing" workflow for customer delivery notes.
	 * @param packingNote
	 * @param plant 
	 * @param correctionTicket True if correction ticket is selected 
	 * @param onSiteInventory True if processed inventory transaction is selected 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void processCustomerDeliveryNote(PackingNote packingNote, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
		this.deliveryService.processCustomerDeliveryNote(packingNote, plant, correctionTicket, onSiteInventory);
	}
	
	public List getAllPackingNoteContainers(long packingnoteID) throws ServerArchipelException {
		return pdPackingNoteContainer.loadAll(packingnoteID);
	}


	/**
	 * <p>Returns the PackingNote referenced in DeliveryVariations for the given keys.
	 * 
	 * @param distributionPointID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @param deliveryDate
	 * @param processed
	 * @return PackingNote loaded by the found ID.
	 */
	public PackingNote getPackingNoteFromDeliveryVariations(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate, String processed) throws ServerArchipelException{
		// Field names and values are matched by position, so both arrays must keep the same order
		// and length of six.
		String[] fields = {"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "DELIVERYDATE", "PROCESSED" };
		Object[]  values = {distributionPointID, productID, sizeDefinitionID, finishingMethodID, ABSDateUtils.fromLongToDate(deliveryDate), processed};
		PackingNote packingNote = new PackingNote();
		long id = -1;
		// The packing note ID is read from the delivery variation row matching all six keys.
		id = HelperService.getIDByCode("DELIVERYVARIATIONS", "PACKINGNOTE_ID", 6, fields, values);
		
		packingNote.setID(id);
		pdPackingNote.load(packingNote);
		
		return packingNote;
	}
	
	/**
	 * <p>Returns pre packing notes for the linen smoothener matching the selection criteria.
	 * 
	 * @param sc - Selection criteria
	 * @return Collection of packing notes
	 * @throws ServerArchipelException
	 */
	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getPrePackingNotesForLinenSmoothener(sc);
	}
	
	/**
	 * This method retrieves reduce quantities for passed packing notes
	 * 
	 * @param packingNotesIDs
	 * @param sc
	 * @return collection of reduce quantities 
	 */
	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener( ArrayList<Long> packingNotesIDs, SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getReduceQuantitiesForLinenSmoothener(packingNotesIDs,sc);
	}


	public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver, int sortOrder, boolean exportToFolder) throws ServerArchipelException {
		// Stays -1 if no log job object is created; that value is still passed on and returned.
		long absLogProcessJobID = -1;
		LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
		ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("SendIncidentalInventory");
		AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		if (absLogProcessJob != null) {  
			absLogProcessJobID = absLogProcessJob.getID();
		}
		// SQL errors are passed to the server exception handler; the log job ID is returned either
		// way.
		try {
			pdPackingNoteLine.sendIncidentalInventory(fromCustomerNo, toCustomerNo, emailReceiver.getID(), sortOrder, absLogProcessJobID, exportToFolder);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} 
		return absLogProcessJobID;
	}
	
	@AbsTransactional(doCommit = true)
	public List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject callback, List<Long> packingNotesIDs,
			List<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException {
		LinenSmoothenerProcessing linenSmoothener = Main.getBean(LinenSmoothenerProcessing.class);
		return linenSmoothener.reduceQuantitiesForLinenSmoothener(callback, packingNotesIDs, enteredQuantities, dialogCode);
	}

	@AbsTransactional(doCommit = true)
	public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException {
		// Copy of the given IDs so bulk note IDs can be added without changing the caller's list.
		ArrayList<Long> pnIDs = new ArrayList<>();
		pnIDs.addAll(packingNotesIDs);
		
		pdPackingNote.updatePrePackingNotes(packingNotesIDs);
		List<DTONumber> bulkNotes = pdPackingNote.getBulkPackingNotes(packingNotesIDs);
		// Bulk notes linked to the given notes get the same pre packing note update, and their IDs
		// join the list used to refresh packing status.
		if( !bulkNotes.isEmpty() ) {
			//update all packing notes if there are bulk packing notes
			ArrayList<Long> bulkNotesIDs = new ArrayList<>(bulkNotes.size());
			for(DTONumber bulkPN: bulkNotes) {
				bulkNotesIDs.add(bulkPN.getID());
			}
			pdPackingNote.updatePrePackingNotes(bulkNotesIDs);
			pnIDs.addAll(bulkNotesIDs);
		}
		// Packing status is refreshed for the original notes plus any bulk notes found above.
		pdRouteControl.updatePackingStatusAfterPNReduce(pnIDs);
	}
	
	public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate, int factor, int testRun) throws ServerArchipelException {
		long absLogProcessJobID = -1;
		// The inventory date arrives as a long and is converted once before use.
		Date inventoryDate = ABSDateUtils.fromLongToDate(lInventoryDate);
		LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
		ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReceiveIncidentalInventory");
		AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		if (absLogProcessJob != null) {  
			absLogProcessJobID = absLogProcessJob.getID();
		}
		// The import runs under the current session's business unit and is tied to the log job ID,
		// which may be -1.
		pdTemporaryDeliveryStop.processReceiveIncidentalInventory(fileContents, customerID, inventoryDate, factor, testRun, absLogProcessJobID, this.getSession().getCurrentBusinessUnit().getID());
		return absLogProcessJobID;
	}

	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException {
		return pdPackingNote.getChildNotesForBulkPackingNotes(bulkNotesForSelectedRows);
	}

	@AbsTransactional(doCommit = true)
	public PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> selectedNotes) throws ServerArchipelException {
		return this.deliveryService.createBulkPackingNoteForMultiReadOutscanShipment(selectedNotes);
	}

	@AbsTransactional(doCommit = true)
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
		this.deliveryService.processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, copyContainer);
	}

	@AbsTransactional(doCommit = true)
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> linkedNotes) throws ServerArchipelException {
		this.deliveryService.refreshLinesOnBulkPackingNote(bulkPackingNote, linkedNotes);
	}

    @AbsTransactional(doCommit = true)
    public void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException {
        pdPackingNote.loadInfo(packingNote);
        // Only when the company short name matches CustomerCode.ELI (case-insensitive) are
        // delivered quantities set equal to ordered quantities on every line. This runs before the
        // delivery note is processed, so processing sees the adjusted quantities.
        if (CustomerCode.ELI.getCode().equalsIgnoreCase(this.databaseSettingsCache.getCompanyShortName())) {
            pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(packingNote);
        }
        // The plant comes from the current session's business unit, so a session with a business
        // unit is required here.
        deliveryService.processDeliveryNote(null, packingNote, getSession().getCurrentBusinessUnit().getPlant(), false, false);
    }

    @Override
    public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
        return deliveryService.getPackingSequenceForDeliveryVariations(productID);
    }

    @Override
    public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
        return deliveryService.findPackingNoteLinesFromMultiplePackingNotes(packingNotes);
    }

    @AbsTransactional(doCommit = true)
    public void storeAllPackingNoteLines(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        for (PackingNoteLine pnl : packingNoteLines) {
            pdPackingNoteLine.store(pnl);
        }
    }

    @AbsTransactional(doCommit = true)
    public void updateContainersForMultiReadPackingNotes(long container, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        deliveryService.updateContainersForMultiReadPackingNotes(container, bulkPackingNote, packingNotes);
    }

    @Override
    public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
        return deliveryService.hasScanProductsOnPackingNoteLines(packingNote);
    }

    @AbsTransactional(doCommit = true)
    public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
        deliveryService.updateAllPakingNotesWithBulkPackingNoteNull(packingNotes);
    }

    @AbsTransactional(doCommit = true)
    public void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote, List<PackingNoteLine> packingNoteLines, boolean packingNoteLinesUpdated) throws ServerArchipelException {
        for (PackingNoteLine pnl : packingNoteLines) {
            // Only when the lines were changed elsewhere is each line given the system user and
            // timestamp recorded for its PACKINGNOTELINE row before it is stored.
            if (packingNoteLinesUpdated) {
                pnl.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("PACKINGNOTELINE", pnl.getID()));
            }
            // All lines are stored before the packing note is processed, so either processing path
            // below reads the updated lines.
            pdPackingNoteLine.store(pnl);
        }
        // Packing notes with origin 14 are processed through their bulk delivery note. Every other
        // origin is processed as a single outscan packing note.
        if (packingNote.getOrigin() == 14) {
            deliveryService.processPackingNotesLinkedToBulkDeliveryNote(packingNote);
        } else {
            // This call is made on this instance rather than through the Spring proxy. It
            // therefore runs inside the current transaction instead of getting its own.
            this.processSinglePackingNoteFromMultiReadOutscan(packingNote);
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
        // The status is looked up once and reused for every packing note. Each note's status is
        // updated by ID, so the PackingNote objects in the list are not modified.
        Status statusInProgress = deliveryService.getStatus("PN", "20");
        PackingNote pn;
        for (Iterator<PackingNote> it = packingNotes.iterator(); it.hasNext();) {
            pn = it.next();
            pdPackingNote.updatePackingNoteStatus(pn.getID(), statusInProgress.getID());
        }
    }

    @AbsTransactional(doCommit = true)
    public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException {
        pdPackingNoteLine.updateOrderedQuantitiesOnPNL(quantity, pnlID);
    }

    /**
     * Checks if the standard delivery line can be deleted.
     * @param plpdpID The ID of the PLPD permission.
     * @return True, if there is more than one STDL linked to this PLPD permission or no rental quantity adjustment
     *         is linked to it; false, otherwise.
     */
    public boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long plpdpID) throws ServerArchipelException {
        // More than one standard delivery line on the permission means deleting one still leaves
        // another, so it is always allowed.
        if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) {
            return true;
        }

        // For the last line on the permission, deletion is refused as soon as any rental quantity
        // adjustment references it.
        if (pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) > 0) {
            return false;
        }
        return true;
    }

    /**
     * Finds all the customers for the given route control.
     * @param routeControl The route control for which customers should be found.
     * @return A list of customers
     * @throws ServerArchipelException If anything fails.
     */
    public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
        return deliveryService.findAllCustomersForRouteControl(routeControl);
    }

    /**
     * Finds container pickups (taken from customer) for a given customer for the given route control.
     */
    public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException {
        return deliveryService.findPickedUpContainersForCustomer(routeControl, customer);
    }

    /**
     * Finds container pickups (taken from customer) for the given route control.
     */
    public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
        return deliveryService.findPickedUpContainersForRouteControl(routeControl);
    }

    /**
     * Adds container pickup entries for the given route control if needed.
     * @param routeControl The route control from which the list of stops and containers will be found.
     * @throws ServerArchipelException If anything fails.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
        deliveryService.addContainerPickedUpsIfNeededAtInitialization(routeControl);
    }

    public Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl, Customer customer) throws ServerArchipelException {
        List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(customer.getID(), routeControl.getID(), true);
        // Returns null when the customer has no stop in the route control. Callers must handle
        // that case.
        if (stops.isEmpty()) {
            return null;
        }
        // Only the first stop returned is fully loaded. Its position in the list depends on the
        // order pdStop returns.
        Stop stop = stops.get(0);
        pdStop.load(stop);
        return stop;
    }

    /**
     * Updates an existing picked up containers entry.
     * @param pickedUpContainers
     *            The picked up containers entry that needs updating.
     * @param quantity
     *            The quantity used for the update.
     * @throws ServerArchipelException
     *             If anything fails.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
        pdPickedUpContainers.updatePickedUpContainersQuantity(pickedUpContainers, quantity);
    }

    @Override
    public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
        return pdPackingNote.canPrintPackingNote(packingNoteID);
    }

    public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
        return pdDeliveryNoteRemark.existsPackingNoteLinkedToDeliveryNoteRemark(deliveryNoteRemarkID);
    }

    @AbsTransactional(doCommit = true)
    public void inactivateAllOtherDeliveryNoteRemarks(long plantID, long newDateInactive, long dnrID) throws ServerArchipelException {
        // The date arrives as a long and is converted to a SQL date. The remark with dnrID is
        // passed so it can be told apart from the others.
        pdDeliveryNoteRemark.inactivateAllOtherDeliveryNoteRemarks(plantID, ABSDateUtils.fromLongToDate(newDateInactive), dnrID);
    }

    public boolean existsOverlappingDeliveryNoteRemark(long plantID, long dateActive, long dateInactive, long dnrID) throws ServerArchipelException {
        // A dateInactive of -1 means the remark has no end date and is passed as null, making the
        // checked period open-ended.
        return pdDeliveryNoteRemark.existsOverlappingDeliveryNoteRemark(plantID, ABSDateUtils.fromLongToDate(dateActive), (dateInactive != -1) ? ABSDateUtils.fromLongToDate(dateInactive) : null, dnrID);
    }

    public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
        return deliveryService.arePrePackingNotes(packingNoteIDs);
    }

    public List<DistributionPoint> getCollectionForDistributionPointSearchField(SelectionCriteria sc) throws ServerArchipelException {
        return pdDistributionPoint.getCollectionForSearchField(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<PackingNote> generateDeliveryNoteForCleanroomBatch(CallbackObject progress, DTOCleanroomInfo dto) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        // The progress callback is wrapped in a listener that also logs under the given process
        // names, using the current session.
        proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GeneratePackingNote", "GenerateDeliveryNotesForCleanRoomBatch", getSession());
        proxyPL.startProcess();
        List<PackingNote> packingNotes = deliveryService.generateDeliveryNoteForCleanroomBatch(proxyPL, dto);
        proxyPL.endProcess(getSession());
        return packingNotes;
    }
    
	@Override
	public int getPLPCChargeWashOnlyForCog(long date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(ABSDateUtils.fromLongToDate(date), customerID, productID, sizeDefinitionID, finishingMethodID);
	}

    @Override
    public List<ExchangeCartCycle> getProductsLinkedToExchangeCart(long containerId) throws ServerArchipelException {
        return pdExchangeCartCycle.getProductsLinkedToExchangeCart(containerId);
    }

    @Override
    public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long containerId, long customerId) throws ServerArchipelException {
        // The bean is looked up on every call rather than injected.
        ExchangeCartCleanCountProcedures exchangeCartsProcedures = Main.getBean(ExchangeCartCleanCountProcedures.class);
        return exchangeCartsProcedures.getProductsForExchangeCartCleanReturn(containerId, customerId);
    }

    @Override
    public List<ExchangeCart> getExchangeCartsForCustomer(long customerId) throws ServerArchipelException {
        return pdExchangeCart.getExchangeCartsForCustomer(customerId);
    }

    @Override
    public boolean existsConfigurationForContainers() throws ServerArchipelException {
        return pdUniqueIdConfiguration.existsConfigurationForContainers();
    }

    @Override
    public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria sc) throws ServerArchipelException {
        return pdExchangeCart.getCollectionForExchangeCart(sc);
    }

    @Override
    public boolean existDeliveryStopsForExchangeCart(long exchangeCartID, long dateL) throws ServerArchipelException {
        // The long date is converted to a SQL date before the query.
        Date date = ABSDateUtils.fromLongToDate(dateL);        
        return pdExchangeCartDeliveryStop.existDeliveryStopsForExchangeCart(exchangeCartID, date);
    }
    
    @Override
    public List<ExchangeCartSchedule> getSchedulesForExchangeCart(long exchangeCartID) throws ServerArchipelException {
        return pdExchangeCartSchedule.getSchedulesForExchangeCart(exchangeCartID);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void scanExchangeCart(PersistentObject obj) throws ServerArchipelException {
    	ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        exchangeCartsProcessing.scanExchangeCart(obj);
    }

    @Override
    public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException {
        return pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID);
    }

    @Override
    public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException {
        return pdExchangeCartSchedule.getDeliverySchemesForExchangeCartDay(dayID, customerID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createDeliveryVariationFromCPL(PersistentObject deliveryVariation) throws ServerArchipelException {
        // The argument must be a DeliveryVariations, otherwise the cast fails with a
        // ClassCastException. An existing variation is matched using the argument together with
        // its origin.
        long existingDVID = pdDeliveryVariations.getDeliveryVariationID(deliveryVariation, ((DeliveryVariations) deliveryVariation).getOrigin());
        // When a matching variation exists, the new amount is added to it. For example, an
        // existing amount of 5 plus an incoming 3 stores 8, and no second record is created.
        if (existingDVID > 0) {
            DeliveryVariations dv = new DeliveryVariations(existingDVID);
            pdDeliveryVariations.loadInfo(dv);
            dv.setAmount(dv.getAmount() + ((DeliveryVariations) deliveryVariation).getAmount());
            pdDeliveryVariations.store(dv);
        } else {
            // An ID of 0 or below means no match was found, so the incoming object is created as a
            // new record.
            pdDeliveryVariations.create((DeliveryVariations) deliveryVariation);
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void generateAverageDeliveryVariations(CallbackObject pl, long ldeliveryDate,
            long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo,
            String minActivityCode, String maxActivityCode, String minProductGroupCode, String maxProductGroupCode,
            String minProductCode, String maxProductCode, boolean garments, boolean nonGarments, boolean sales, ReasonCode reasonCode,
            int multiply, String reference, boolean fixedQuantity)
            throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);


        ProxyCallbackProgressListener proxyPL = null;

        try {
            // pl may be null. In that case the generation runs with a null listener and no
            // progress is reported.
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
            }
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            Main.getBean(GenerateAverageDeliveryVariations.class).generateAverageDeliveryVariations(proxyPL, deliveryDate,
                    minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo,
                    minActivityCode, maxActivityCode, minProductGroupCode, maxProductGroupCode,
                    minProductCode, maxProductCode, garments, nonGarments, sales, reasonCode,
                    multiply, reference, fixedQuantity);
        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            // Any other failure is only logged. No exception reaches the caller, so the caller
            // cannot tell success from failure by exceptions.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        } finally {
            // The progress process is ended on every path, including cancellation and errors, but
            // only when it was started.
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    @Override
    public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
        return deliveryService.getPLCConfigForWorkorder(workstationID, workorderID);
    }

    @Override
    public DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException {
        return pdWeighingTicketLine.getCleanReturnWeight(containerID);
    }

    @Override
    public long isContainerUsedAsReplacement(long containerID) throws ServerArchipelException {
        // This and getContainerReplacement query the same replacement table and differ only in the
        // second argument, 0 here and 2 there.
        return pdExchangeCartReplacement.getExchangeCartReplacement(containerID, 0);
    }

    @Override
    public void validateExchangeCart(long containerID, long dateLong, String dialogName) throws ServerArchipelException {
        // The long date is converted to a SQL date before validation. Validation outcomes are left
        // to ValidateExchangeCart and are not handled here.
        Date date = ABSDateUtils.fromLongToDate(dateLong);
        ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
        validateExchangeCart.validateExchangeCart(containerID, date, dialogName);
    }

    @Override
    public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria sc, long exchangeCartAction) throws ServerArchipelException {
        return pdExchangeCart.getExchangeCartsForCustomerAndDay(sc, exchangeCartAction);
    }

    @Override
    public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria sc, long exchangeCartAction, String dialogName) throws ServerArchipelException {
        return deliveryService.getCustomersForDateExchangeCartDetails(sc, exchangeCartAction, dialogName);
    }

    @Override
    public long getContainerReplacement(long containerID) throws ServerArchipelException {
        // Same lookup as isContainerUsedAsReplacement, but with 2 as the second argument.
        return pdExchangeCartReplacement.getExchangeCartReplacement(containerID, 2);
    }

    @Override
    public DTODouble getCalculatedWeightForExchangeCart(long containerID) throws ServerArchipelException {
        return deliveryService.getCalculatedWeight(containerID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public PackingNote processExchangeCartAndGeneratePackingNote(long containerId, ExchangeCart exchangeCart) throws ServerArchipelException {
        // Exchange cart processing is done by a bean looked up per call, inside this method's
        // committing transaction.
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        return exchangeCartsProcessing.processExchangeCart(containerId, exchangeCart);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public WeighingTicket processExchangeCartFromCleanReturn(List<MultiReadExchangeCartCleanReturn> products,
            long containerId, ExchangeCart exchangeCart, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
        // The clean return weight, decimals and weighing sequence number are passed through
        // unchanged. Any rounding happens in ExchangeCartsProcessing.
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        return exchangeCartsProcessing.processExchangeCartFromCleanReturn(products, containerId, exchangeCart, cleanReturnWeight, weightDecimals, weighingSequenceNo);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public WeighingTicket createWeighingTicketAndWTLForSoilWeighing(Customer customer, Department department, long weighingCategoryId,
            double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
        // The soil weighing ticket and its line are created together in this one committing call.
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        return exchangeCartsProcessing.createWeighingTicketAndWTLForSoilWeighing(customer, department, weighingCategoryId, cleanReturnWeight, weightDecimals, weighingSequenceNo);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processExchangeCartFromCleanReturnSubstitute(long containerId, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);        
        exchangeCartsProcessing.processExchangeCartFromCleanReturnSubstitute(containerId, exchangeCart);
    }

    @Override
    public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long distrPointId, long pickupDate, int exchangeCartStay) throws ServerArchipelException {
        // The pickup date arrives as a long and is converted to a SQL date. exchangeCartStay is
        // passed through unchanged.
        return pdExchangeCart.getCountedInAndScannedInExchangeCartsForDistrPoint(distrPointId,
                ABSDateUtils.fromLongToDate(pickupDate), exchangeCartStay);
    }

    @Override
    public DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID) throws ServerArchipelException {
        return deliveryService.getDeliveryPointGeneralWithAddress(deliveryPointID);
    }
    
    @Override
    public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException {
        return pdPackingNoteLine.getLinesForExchangeCartPacking(packingNoteID);
    }
    
    @Override
    public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException {
        return pdExchangeCartSchedule.getExchangeCartSchedulesCollection(exchangeCartID, customerID);
    }

    /**
     * Refills wearer accountability history per route control: quantities in over the span from
     * the previous driving date to this driving date, then quantities out for the same route
     * control.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void fillWearerAccountabilityHist(CallbackObject pl, ArrayList<RouteControl> routeControls)
                throws ServerArchipelException {
        // Any exception is caught, reported to the listener and passed to ExceptionHandlerServer,
        // so a failure on one route control stops the remaining ones in the list without reaching
        // the caller directly.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            // One bar unit per route control; an empty list sets a zero-length bar and goes
            // straight to endProcess.
            proxyPL.setNoOfUnitsBar(routeControls.size());
            for (RouteControl rc : routeControls) {
                proxyPL.setMessage(getResourceBundle().getString("msgProcessingRoute") + " " + rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription()+ " " + rc.getDrivingDate());
                Date previousDrivingDate = pdRoute.getPreviousDrivingDateOfCurrentRouteID(rc.getID());
                // without an earlier driving date, fall back to one week before
                if(previousDrivingDate == null){
                    // Example: a driving date of the 15th with no earlier one gives an inscan span
                    // starting on the 8th.
                    previousDrivingDate = ABSDateUtils.getDatePlusDays(rc.getDrivingDate(),-7);
                }
                proxyPL.setMessage(getResourceBundle().getString("msgRetrievingWearerAccountabilityDateInscans"));
                // Must run before the outscan fill so both halves of a route control's history are
                // written in the same pass, inscans first.
                pdWearerAccountabilityHist.fillWearerAccountabilityQtyInForRouteControlID(rc.getID(), previousDrivingDate, rc.getDrivingDate());                
                proxyPL.setMessage(getResourceBundle().getString("msgDone"));
                proxyPL.setMessage(getResourceBundle().getString("msgRetrievingWearerAccountabilityDateOutscans"));
                pdWearerAccountabilityHist.fillWearerAccountabilityQtyOutForRouteControlID(rc.getID());
                proxyPL.setMessage(getResourceBundle().getString("msgDone"));
                proxyPL.setMessage("--------------------------------------------------");
                proxyPL.incrementBar();
            }
        } catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex, "");
        } finally {
            // Runs on success and failure alike, so the client's progress dialog always ends.
            proxyPL.endProcess(getSession());
        }        
    }
    
    /**
     * Each exchange cart action fetches a fresh ExchangeCartsProcessing bean per call rather than
     * keeping one in a field.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateContainerForReplacement(long oldContainerId, long newContainerId, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        exchangeCartsProcessing.updateContainerForReplacement(oldContainerId, newContainerId, exchangeCart);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void processSubstituteContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        exchangeCartsProcessing.processSubstituteContainer(substituteId, exchangeCart);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void processSubstituteBackContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        exchangeCartsProcessing.processSubstituteBackContainer(substituteId, exchangeCart);
    }
    
    /**
     * Validation calls carry no doCommit flag, unlike the processing calls around them.
     */
    @Override
    public void validateExchangeCartForCleanReturn(long containerID) throws ServerArchipelException {
        ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
        validateExchangeCart.validateExchangeCartForCleanReturn(containerID);
    }
    
    @Override
    public void validateExchangeCartReplacement(long containerID, long exchangeCartID) throws ServerArchipelException {
        ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
        validateExchangeCart.validateExchangeCartForReplacement(containerID, exchangeCartID);
    }    
    
    @Override
    public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForCleanWeigh(long customerId) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomerForWeightClean(customerId);
    }
    
    @Override
    public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID) throws ServerArchipelException {
        ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
        validateExchangeCart.validateExchangeCartForSwapBack(containerID, exchangeCartID);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        exchangeCartsProcessing.updateContainerPackingStatus(exchangeCart, status);
    }    
    
    @AbsTransactional(doCommit = true)
    @Override
    public PackingNote processExchangeCartForPacking(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        return exchangeCartsProcessing.processExchangeCartForPacking(containerID, exchangeCart);
    }
    
    @Override
    public List<WeighingCategory> getWeighingCategoryForExchangeCart(long customerId) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getWeighingCategorySoilForExchangeCart(customerId);
    }
    
    @Override
    public List<WeightInfo> getWeightsForExchangeCart(long customerId) throws ServerArchipelException {
        return pdWeighingTicket.getWeightsForExchangeCart(customerId);
    }
    
    @Override
    public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException {
        return deliveryService.getExchangeCartOrReplacement(containerID);
    }
    
    @Override
    public String getContainerReplacingExchangeCart(long exchangeCartID) throws ServerArchipelException {
        return pdExchangeCartReplacement.getContainerReplacingExchangeCart(exchangeCartID);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public void disconnectExchangeCart(long exchangeCartID) throws ServerArchipelException {
        pdExchangeCart.remove(exchangeCartID);
    }
    
    @Override
    public Container getContainer(long containerID) throws ServerArchipelException {
        return deliveryService.getContainer(containerID);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public void withdrawExchangeCart(ExchangeCartDeliveryStop exchangeCartDeliveryStop) throws ServerArchipelException {
        pdExchangeCartDeliveryStop.create(exchangeCartDeliveryStop);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public long addExchangeCart(ExchangeCart obj) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        return exchangeCartsProcessing.addExchangeCart(obj);
    }
    
    @Override
    public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException {
        ValidateExchangeCart validateExchangeCart= Main.getBean(ValidateExchangeCart.class);
        return validateExchangeCart.validateExchangeCartFromDeliveryNote(packingNote, container);
    }
    
    @Override
    public long getExchangeCartFromPackingNoteExchangeCart(PackingNote packingNote) throws ServerArchipelException{
       // Throws on a null packingNote, since its ID is read directly.
       return pdPackingNoteExchangeCart.getExchangeCartIdFromPackingNoteExchangeCart(packingNote.getID());
        }

    @Override
    public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeId, long customerID) throws ServerArchipelException {
        return pdExchangeCartSchedule.isDeliverySchemeInUseForExchangeCart(deliverySchemeId, customerID);
    }
    
    @Override
    public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria sc) throws ServerArchipelException {
        return pdExchangeCart.getExchangeCartsForCustomerAndDayCleanReturn(sc);
    }
    
    @Override
    public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
        return pdRouteControl.getRouteControlExportedToPDAStatus(stopID);
    }

    @Override
    public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException {
        return pdPackingNoteBox.existsPackingNoteBox(packingNoteID);
    }

    @Override
    public PackingNote existsPackingnoteForPLPC(long customerID, long deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException {
        Date delDate = ABSDateUtils.fromLongToDate(deliveryDate);
        return pdPackingNote.existsPackingnoteForPLPC(customerID, delDate, productID, sizeID, fmID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cancelWeighingTickets(long[] weighingTickets) throws ServerArchipelException {
        pdWeighingTicket.cancelWeighingTickets(weighingTickets);
    }

    @Override
    public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException {
        return pdDeliveryVariations.doPackingNotesHaveDeliveryVariations(pnIDs);
    }

    @Override
    public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException {
        return deliveryService.getWeighingTicketExtraInfo(wtID);
    }
    
    @Override
    public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, long lastInDateLong, long distributionPointID) throws ServerArchipelException{
        Date lastInDate = ABSDateUtils.fromLongToDate(lastInDateLong);
        return pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(plantID, lastInDate, distributionPointID);
    }
    
    
    @Override
    public boolean existsNotInvoicedWeighingTicket(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
        Date endDate = ABSDateUtils.fromLongToDate(endDateLong);
        return pdWeighingTicket.existsNotInvoicedWeighingTicket(customerId, wcId, endDate, invoiceMethod);
    }

    @Override
    public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
        Date endDate = ABSDateUtils.fromLongToDate(endDateLong);
        return pdPackingNote.existsNotInvoicedDeliveryNote(customerId, wcId, endDate, invoiceMethod);
    }

    /**
     * Checks every line of the note against circulating inventory on its delivery date; a null or
     * empty line list checks nothing.
     */
    @Override
    public void checkForNegativeCircInventory(boolean isAllowDNLinesWithoutRQA, PackingNote pn) throws ServerArchipelException{
        if (((pn.getAllPackingNoteLines() != null) && (!pn.getAllPackingNoteLines().isEmpty()))) {
            for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
                // Reads pn.getDistributionPoint() for every line, so a note with lines must have a
                // distribution point.
                deliveryService.checkForNegativeCircInventory(pn.getDeliveryDate(), isAllowDNLinesWithoutRQA, pnl, pnl.getProductListPerCustomer(),
                                            pn.getDistributionPoint().getID());
            }
        }
    }    
    
    @Override
    public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
        return pdDeliveryScheme.getActiveDeliverySchemesForRouteStop(routeStopID);
    }

    /**
     * Sums quantities delivered from the date of the most recent free-of-charge adjustment up to
     * today; with no adjustment the start date is passed as null.
     */
    @Override
    public int getTotalDelivered(long plpdID, long dipID, long productID, long sizeDefintionID, long finishingMethodID) throws ServerArchipelException {
        // "Today" is taken from the server clock at call time, both as the cut-off for the
        // adjustment lookup and as the end of the delivered span.
        Date currentDate = Date.valueOf(LocalDate.now());
        FreeOfChargeAdjustment foca = pdFreeOfChargeAdjustment.getMostRecentFOCA(currentDate, plpdID);
        Date startDate = (foca == null) ? null : foca.getAdjustmentDate();
        // Only packing note lines with the status found for type "PN" and code "30" are counted.
        long statusID = deliveryService.getStatus("PN", "30").getID();
        return pdPackingNoteLine.getTotalDelivered(dipID, productID, sizeDefintionID, finishingMethodID, startDate, currentDate, statusID);
    }

    @Override
    public String getOpenCRBforPN(long pnID) throws ServerArchipelException {
        return pdCleanroomBatch.getOpenCRBforPN(pnID);
    }

    @Override
    public ArrayList getAllWeighingTicketsSearchFieldTable(SelectionCriteria sc, ArrayList possibleStatusCodes) throws ServerArchipelException {
        return Main.getBean(WeighingTicketPDHelper.class, getSession().getCurrentLanguage()).dynamicGetCollectionForSearchField(sc, possibleStatusCodes);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void restoreDeliveryVariationsForCancelledPackingNote(PackingNote packingNote) throws ServerArchipelException {
        // The first argument to restoreDeliveryVariations is passed as null.
        Main.getBean(DeliveryNoteCanceller.class).restoreDeliveryVariations(null, packingNote);
    }

    @Override
    public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
        return pdRouteStop.getFirstUniqueSequence(routeID, ssDeliverySortSequenceUsage);
    }

    @Override
    public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException {
        return pdRoute.getRouteCodeMasterList();
    }

    @Override
    public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
        return pdRouteStop.getRouteStopsForRouteControlCreation(routeID);
    }
    
    @Override
    public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException {
        return pdPackingNoteLine.existOutstandingLines(packingNoteID);
    }

    @Override
    public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
        return deliveryService.getPnReferencesForCN(customerID, deliveryDate, printCNAction);
    }
    
    /**
     * Reads one EXTERNALORDERNUMBER column from CONSIGNMENTNOTE for the row whose
     * CONSIGNMENTNOTENUMBER matches the argument.
     */
    @Override
    public String getCNExternalOrderNumber(long consignmentNoteNumber) throws ServerArchipelException {
        return HelperService.getObjectByCode("CONSIGNMENTNOTE", "EXTERNALORDERNUMBER", 1, new String[]{"CONSIGNMENTNOTENUMBER"},
            new Object[]{consignmentNoteNumber}, String.class);
    }

    @Override
    public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(SelectionCriteria sc, String searchName,
            long customerId, long productID, long selectedSizeId) throws ServerArchipelException {
        return pdPackingNote.getPackingNotesForStackCheck(sc, searchName, customerId, productID, selectedSizeId);
    }

    @Override
    public List<DTOTSRouteInfo> getRoutesForSelection(long date, boolean pendingNotes) throws ServerArchipelException {
        return pdRoute.getRoutesForSelection(ABSDateUtils.fromLongToDate(date), pendingNotes);
    }

    @Override
    public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException {
        return pdPackingNote.getPackingNoteListForOverview(sc);
    }
    
    @AbsTransactional(doCommit = true)
    @Override
    public void generatePackingNotesFromInscan(CallbackObject pl, long customerID, long noOfContainers, long lproductionDate) throws ServerArchipelException {
        Date productionDate = ABSDateUtils.fromLongToDate(lproductionDate);
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        packingNoteGenerator.generatePackingNotesFromInscan(pl,customerID, noOfContainers, productionDate);
    }

    @Override
    public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException {
        return pdCustomer.getCustomerListForGeneratePNAtInscan();
    }

    @Override
    public long getNrOfScannedContainersByCustomer(long customerId) throws ServerArchipelException {
        return pdContainerScan.getNrOfInscannedContainersByCustomer(customerId);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void processDeliveryNotePackingNoteOverview(long packingNoteID, long deliveryDate, long noOfContainers, long employeeID) throws ServerArchipelException {
        Main.getBean(PackingNoteProcessor.class).processOverview(packingNoteID, ABSDateUtils.fromLongToDate(deliveryDate), noOfContainers, employeeID);
    }
    
    /**
     * Generates packing notes for the given distribution points from the delivery variations form,
     * using the current date and time as generation stamp.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void generatePackingNotesFromDeliveryVariationsForm(CallbackObject pl, ArrayList<DistributionPoint> distributionPoints,
                                                                long ldeliveryDate, int deliveriesType, String reference,
                                                                String pnRemark, String dnRemark, boolean generatePrePackingNotes,
                                                                boolean isSplitByReference, long nrOfContainers, boolean isCalledFromDashBoard)
                                                                throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        // These flags are set on the bean before generatePackingNotes so that the generation run
        // uses them.
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        packingNoteGenerator.setCalledFromDashBoard(isCalledFromDashBoard);
        // Fixed arguments for this entry point: source "DeliveryVariations", -1 and 0, an empty
        // string and "ZZZZZZZZZZ" as passed to the generator.
        ArrayList<PackingNote> packingNoteList = packingNoteGenerator.generatePackingNotes(pl, distributionPoints, deliveryDate, Date.valueOf(LocalDate.now()),
                                                                                                Time.valueOf(LocalTime.now()), "DeliveryVariations", deliveriesType,
                                                                                                reference, -1, 0, pnRemark, dnRemark, "", "ZZZZZZZZZZ",
                                                                                                isSplitByReference);
        // the number of containers is stored on the first generated packing note
        if (!packingNoteList.isEmpty() && nrOfContainers > 0) {
            PackingNote pn = packingNoteList.get(0);
            pn.setNumberOfColli(nrOfContainers);
            // The count is written back explicitly, since setNumberOfColli alone only changes the
            // object in memory.
            pdPackingNote.updateNumberOfColli(pn);
        }
    }

    @Override
    public ArrayList<Route> getRoutesForReportMatBulkPutUpList(long plantId, long drivingDate) throws ServerArchipelException {
        return pdRoute.getRoutesForReportMatBulkPutUpList(plantId, ABSDateUtils.fromLongToDate(drivingDate));
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateAmountPerDay(StandardDeliveryLine po) throws ServerArchipelException {
        pdStandardDeliveryLine.updateAmountPerDay(po);
    }

  @Override
  public List<DTOProductForConsNote> getProductsForConsignmentNote(long distrPoint) throws ServerArchipelException {
    return pdProductListPerDistributionPoint.getProductsForConsignmentNote(distrPoint);
  }

  @Override
  public List<DeliveryPoint> getActiveDeliveryPointForDepartment(long departmentID) throws ServerArchipelException {
    return pdDeliveryPoint.getActiveDeliveryPointForDepartment(departmentID);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public ConsignmentNote createAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException {
    ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
    return cnp.createAndGetConsignmentNote(consNote);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public ConsignmentNote storeAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException {
    ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
    return cnp.storeAndGetConsignmentNote(consNote);
  }

  @Override
  public TransportArticle getTransportArticleForConsNote(long distribPoint) throws ServerArchipelException {
    return pdStandardDelivery.getTransportArticleForConsNote(distribPoint);
  }

  @Override
  public List<DTOProductForConsNote> getAllProductsOnConsignmentNote(long consNoteId) throws ServerArchipelException {
    return pdConsignmentNote.getAllProductsOnConsignmentNote(consNoteId);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void addPackingNoteForConsignmentNote(ConsignmentNote consignmentNote, Container container, DistributionPoint distributionPoint, long deliveryPointID, List<DTOProductForConsNote> products) throws ServerArchipelException {
    ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
    cnp.addPackingNoteForConsignmentNote(consignmentNote, container, distributionPoint, deliveryPointID, products);
  }

  @Override
  public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId, long deliveryPointId, long deliveryDate) throws ServerArchipelException {
    return pdRouteControl.getRoutesForAssignToRoute(customerId, deliveryPointId, ABSDateUtils.fromLongToDate(deliveryDate));
  }

  /**
   * Prints and processes every packing note linked to the consignment note for the current
   * business unit's plant, then marks the note as CN status 30.
   */
  @Override
  public void printAndProcessConsignmentNote(CallbackObject callbackObject, long consignmentNoteId, long employeeId) throws ServerArchipelException {
    ConsignmentNoteProcessing consignmentNoteProcessing = Main.getBean(ConsignmentNoteProcessing.class);
    List<PackingNote> linkedPackingNotes = consignmentNoteProcessing.getPackingNotesLinkedToConsignmentNote(consignmentNoteId);
    processDeliveryNotes(callbackObject, linkedPackingNotes, getSession().getCurrentBusinessUnit().getPlant(), false, "ConsignmentNotes", employeeId);
    // Status update runs through the proxy so its REQUIRES_NEW transaction applies and commits on
    // its own, independent of the printing work done just before.
    runThroughProxy(this).updateConsignmentNoteStatus(consignmentNoteId);
  }

  /**
   * Runs in a fresh transaction that commits on return, so the consignment note status is
   * persisted even when the caller's transaction does not commit.
   */
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  @Override
  public void updateConsignmentNoteStatus(long consignmentNoteId) throws ServerArchipelException {
    pdConsignmentNote.updateStatus("CONSIGNMENTNOTE", consignmentNoteId, appServerCache.getStatusID("CN", "30", getSession().getLocale()));
  }

  @Override
  public Stop getStopForCustomerDeliveryPointDate(long deliveryDate, long customerID, long deliveryPointID, long processBuID) throws ServerArchipelException {
    return pdStop.getStopForCustomerForDate(customerID, ABSDateUtils.fromLongToDate(deliveryDate), false, deliveryPointID, processBuID);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void storeNumberOfColli(PackingNote pn) throws ServerArchipelException {
    pdPackingNote.updateNumberOfColli(pn);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void storeNumberOfColli(List<Long> pnIdList, long numberOfColli) throws ServerArchipelException {
    pdPackingNote.updateNumberOfColli(pnIdList, numberOfColli);
  }

  @Override
  public RouteControl getRouteControlByDeliveryDateAndWorkOrder(long ldeliveryDate, WorkOrder workOrder) throws ServerArchipelException {
    java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    return deliveryService.findRouteControl(deliveryDate, workOrder.getCustomer().getID(), workOrder.getDistributionPoint().getDeliveryPoint().getID());
  }

  @Override
  public Truck getTruckByBarcode(String idCode) throws ServerArchipelException {
    return pdTruck.getTruckByIdCode(idCode, true);
  }

  @Override
  public long getCurtainIdByPrimaryID(String idCode) throws ServerArchipelException {
    return pdUniqueCurtain.getCurtainIDByPrimaryID(idCode);
  }

  /**
   * Registers the curtain scan and unlinks the curtain from the packing note. When no curtains
   * remain on the note, its status moves to PN 40. It then returns the curtain, freshly loaded.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public UniqueCurtain curtainScanned(long packingNoteID, long uniqueCurtainId) throws ServerArchipelException {
    pdUniqueCurtain.registerUniqueCurtainScan(uniqueCurtainId);

    // The unlink has to come before the existence check; if the order were swapped, the last
    // curtain would still be counted and the status would not change.
    pdPackingNoteContainer.deletePackingNoteContainerForPackingNoteAndCurtain(packingNoteID, uniqueCurtainId);
    if (!pdPackingNoteContainer.existsCurtainsOnPackingnote(packingNoteID)) {
      // The status ID is resolved through the cache for the session locale and boxed, because
      // updateColumn takes an object value.
      pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", packingNoteID, Long.valueOf(appServerCache.getStatusID("PN", "40", getSession().getLocale())));
    }
    UniqueCurtain uniqueCurtain = new UniqueCurtain(uniqueCurtainId);
    pdUniqueCurtain.load(uniqueCurtain);
    return uniqueCurtain;
  }

  @Override
  public List<WeighingCategory> getWeighingCategoriesForCurtains(long customerID, long businessUnitID) throws ServerArchipelException {
    return pdWeighingCategory.getWeighingCategoriesForCurtains(customerID, businessUnitID);
  }

  @Override
  public List<CurtainOutscanInfo> getCurtainOutscans(long uniqueCurtainID) throws ServerArchipelException {
    return pdPackingNoteContainer.getCurtainOutscans(uniqueCurtainID);
  }

  /**
   * Uses the same unlink-then-check order as curtainScanned. After that, the curtain is outscanned
   * to the stay chosen by the rewash flag: 40 for rewash, 30 for repair.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public void processRewashRepair(UniqueCurtain uniqueCurtain, long packingNoteID, boolean rewash) throws ServerArchipelException {
    pdPackingNoteContainer.deletePackingNoteContainerForPackingNoteAndCurtain(packingNoteID, uniqueCurtain.getID());
    pdUniqueCurtain.processRewashRepair(uniqueCurtain.getID(), rewash);
    if (!pdPackingNoteContainer.existsCurtainsOnPackingnote(packingNoteID)) {
      pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", packingNoteID, Long.valueOf(appServerCache.getStatusID("PN", "40", getSession().getLocale())));
    }
    pdUniqueCurtain.processOutscan(uniqueCurtain.getID(), appServerCache.getStayID(7, rewash ? 40 : 30, getSession().getLocale()));
  }

  @Override
  public UniqueCurtain getCurtain(String idCode) throws ServerArchipelException {
    return pdUniqueCurtain.getCurtain(idCode);
  }

  @Override
  public int getNumberOfScannedCurtainsPerCustomer(long customerID) throws ServerArchipelException {
    return pdUniqueCurtain.getNumberOfScannedCurtainsPerCustomer(customerID);
  }

  /**
   * Returns null when no curtain matches the code. Otherwise it returns the curtain together with
   * its packing note info.
   */
  @Override
  public UniqueCurtainDTO getUniqueCurtainAndPNInfo(String idCode) throws ServerArchipelException {
    UniqueCurtain curtain = pdUniqueCurtain.getCurtain(idCode);
    if (curtain == null) {
      return null;
    }
    UniqueCurtainDTO uniqueCurtainDTO = new UniqueCurtainDTO();
    uniqueCurtainDTO.setUniqueCurtain(curtain);
    uniqueCurtainDTO.setPackingNoteInfo(pdPackingNote.getPackingNoteForRegisterUniqueCurtainScan(curtain));
    return uniqueCurtainDTO;
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
    deliveryService.undoOutscanPerCust(dto);
  }

  @Override
  public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, long routeDate) throws ServerArchipelException {
    return pdStop.getNewRoutesForMovingInvoiceInRouteCheckIn(stopID, ABSDateUtils.fromLongToDate(routeDate));
  }

  @Override
  public int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException {
    return pdContainer.getNumberOfContainersForRouteControl(routeControlID);
  }

  @Override
  public boolean isDeliverySchemeActive(DeliveryScheme ds, long date) {
    return getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, ABSDateUtils.fromLongToDate(date));
  }

  public ArrayList<PackingNote> checkConsignmentNotesForPrinting(ArrayList<PackingNote> pnList) throws ServerArchipelException {
    return (ArrayList) deliveryService.checkConsignmentNotesForPrinting(pnList);
  }

  @Override
  public Map<String, BusinessUnit> getBusinessUnitsForDV(long customerID, long productID) throws ServerArchipelException {
    return manualDeliveryVariationsService.getBusinessUnitsForDV(customerID, productID);
  }

  @Override
  public boolean existsContentForMatSortPosition(long matSortPositionID) throws ServerArchipelException {
    return pdMatSortPositionContents.existsContentForMatSortPosition(matSortPositionID);
  }

  @Override
  public boolean isPalletLoaded(long containerID) throws ServerArchipelException {
    return pdMatCarryUnit.isPalletLoaded(containerID);
  }

  /**
   * Removes the scans first, then the carry unit, then the container, so the dependent rows are
   * gone before the container row is removed.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public void deleteContainerRelatedRecordsForPallet(long containerID) throws ServerArchipelException {
    pdContainerScan.removeContainerScansForContainerID(containerID);
    pdMatCarryUnit.removeMatCarryUnitForContainerID(containerID);
    pdContainer.remove(containerID);
  }

  /**
   * Makes delivery notes from delivery scans, one date at a time, in a single committing
   * transaction. It returns the combined error list; the created notes are reported through the
   * progress object.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public ArrayList generateDeliveryNotesFromDeliveryScansForGarmentDeliveryNotes(DTODeliveryScansForGarmentDeliveryNotes dtoDeliveryScansForGarmentDeliveryNotes) throws ServerArchipelException {
    // Enables batch caching for the whole generation run before any delivery dates are processed.
    Transaction.startCaching(new ArrayList(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);

    ProxyCallbackProgressListenerWithLogger proxyPL = null;
    proxyPL = new ProxyCallbackProgressListenerWithLogger(dtoDeliveryScansForGarmentDeliveryNotes.getProgress(), "GarmentDeliveryNote", "GenerateDeliveryNotes", getSession());
    // The progress listener spans every delivery date. It is started before the loop and ended
    // after it.
    proxyPL.startProcess();
    ArrayList allErrors = new ArrayList();
    // Copying the keys into a TreeSet processes delivery dates in ascending order, whatever order
    // the incoming map returns them in.
    SortedSet<Long> dsKeys = new java.util.TreeSet<>(dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryScansByDeliveryDate().keySet());
    for (Long dsDate : dsKeys) {
      // The long key is turned into a LocalDate first and then into java.sql.Date, so the date
      // passed on carries no time-of-day part.
      java.sql.Date deliveryDate = java.sql.Date.valueOf(ABSDateUtils.fromLongToLocalDate(dsDate));
      List<DTODeliveryScan> deliverScansPerDate = (List) dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryScansByDeliveryDate().get(dsDate);
      HashMap<Long, HashMap<Long, java.util.ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap();
      ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();
      ArrayList<RouteControl> routeControls = new ArrayList<>();
      // Each list holds distinct values for this date only; when a date has no scans, a single
      // placeholder with ID -1 stands in so the list passed on is never empty.
      ArrayList customers = deliverScansPerDate.stream().map(DTODeliveryScan::getCustomer).distinct().collect(Collectors.toCollection(ArrayList::new));
      if (customers.isEmpty()) {
        customers.add(new Customer(-1));
      }
      ArrayList departments = deliverScansPerDate.stream().map(DTODeliveryScan::getDepartment).distinct().collect(Collectors.toCollection(ArrayList::new));
      if (departments.isEmpty()) {
        departments.add(new Department(-1));
      }
      ArrayList distributionPoints = deliverScansPerDate.stream().map(DTODeliveryScan::getDistributionPoint).distinct().collect(Collectors.toCollection(ArrayList::new));
      if (distributionPoints.isEmpty()) {
        distributionPoints.add(new DistributionPoint(-1));
      }
      // Scans without a route control are skipped entirely: they add no delivery points and no
      // dispatch-card entries.
      for (DTODeliveryScan ds : deliverScansPerDate) {
        RouteControl rcKey = ds.getRouteControl();
        if (rcKey == null) {
          continue;
        }
        // Route controls without an ID of their own are keyed by the negated route ID
        if (rcKey.getID() < 0 && rcKey.getRoute() != null && rcKey.getRoute().getID() > 0) {
          rcKey.setID(-1 * rcKey.getRoute().getID());
        }
        // The list keeps each route control once, using the contains check, while the map below
        // collects delivery points for every scan.
        if (!routeControls.contains(rcKey)) {
          routeControls.add(rcKey);
        }
        // Nested lookup: route control ID, then customer ID, then delivery point IDs. Inner
        // containers are created on first use and stored back with put.
        HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(rcKey.getID());
        if (deliveryPointsPerCustomerId == null) {
          deliveryPointsPerCustomerId = new HashMap<>();
        }
        ArrayList<Long> delPointsOfCustomer = deliveryPointsPerCustomerId.get(ds.getCustomer().getID());
        if (delPointsOfCustomer == null) {
          delPointsOfCustomer = new ArrayList<Long>();
        }
        // Delivery point IDs are appended once per scan with no duplicate check, so a point
        // scanned twice under the same route control and customer appears twice.
        delPointsOfCustomer.add(ds.getDeliveryPoint().getID());
        deliveryPointsPerCustomerId.put(ds.getCustomer().getID(), delPointsOfCustomer);
        deliveryPointsPerCustomerAndRouteControlId.put(rcKey.getID(), deliveryPointsPerCustomerId);
        // Only scans that have dispatch cards produce a DeliveryScan entry; it gets a placeholder
        // ID of -1 and carries the customer and the card count.
        if (ds.getNumberDispatchCards() > 0) {
          DeliveryScan delS = new DeliveryScan(-1);
          delS.setCustomerLink(ds.getCustomer());
          delS.setNumberOfDispatchCards(ds.getNumberDispatchCards());
          deliveryScans.add(delS);
        }
      }
      // Called once per delivery date. Errors from every date are gathered into one list instead
      // of stopping at the first date that fails.
      allErrors.addAll(deliveryService.generateDeliveryNotesFromDeliveryScans(proxyPL, dtoDeliveryScansForGarmentDeliveryNotes.getEmployeeID(), routeControls, customers, departments, distributionPoints, deliveryDate, dtoDeliveryScansForGarmentDeliveryNotes.getProcessingPlantDepartmentId(), deliveryScans, null, true, false, dtoDeliveryScansForGarmentDeliveryNotes.getProcessingBusinessUnitId(), "GarmentDeliveryNote", dtoDeliveryScansForGarmentDeliveryNotes.getInternalBusinessUnitId(), dtoDeliveryScansForGarmentDeliveryNotes.getInternalPlantDepartmentId(), null, dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryDateSelectionMode(), dtoDeliveryScansForGarmentDeliveryNotes.isFinalizePackingNotes(), dtoDeliveryScansForGarmentDeliveryNotes.getPlantDepartmentSelection(), null, deliveryPointsPerCustomerAndRouteControlId, dtoDeliveryScansForGarmentDeliveryNotes.getNoOfColli()));
    }
    proxyPL.endProcess(getSession());
    // Processed packing notes gathered by the progress object are swapped for printing DTOs. The
    // list is reset before the DTOs are added back, so raw entities and DTOs are never mixed in
    // it.
    List<PackingNote> retList = (List<PackingNote>) dtoDeliveryScansForGarmentDeliveryNotes.getProgress().getProcessedObjects();
    if (retList != null && !retList.isEmpty()) {
      dtoDeliveryScansForGarmentDeliveryNotes.getProgress().resetProcessedObjects();
      retList.stream().map(pn -> DTOPackingNoteAssembler.createDTOPackingNoteInfoForPrinting(pn)).forEach(pn -> dtoDeliveryScansForGarmentDeliveryNotes.getProgress().addProcessedObject(pn));
    }
    return allErrors;
  }

  @Override
  public int getNumberOfContainersPerDeliveryNoteWithDefault1(long packingnoteID) throws ServerArchipelException {
    return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNoteWithDefault_1(packingnoteID);
  }

  @Override
  public List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long routeControlID) throws ServerArchipelException {
    return pdRouteControlContainer.getMatCarryUnitsForRouteControl(routeControlID);
  }

  @Override
  public int getRentAmountPerPLPDip(long plpdId) throws ServerArchipelException {
    // The rent amount is looked up for today's date on the server clock.
    return deliveryService.getRentAmountPerPLPDip(plpdId, Date.valueOf(LocalDate.now()));
  }

  @Override
  public int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException {
    return pdStandardDeliveryLine.getNoOfDeliverySchemes(plpcID);
  }

  @Override
  public boolean isPLPCDeliverySchemeSameAsCPL(long plpcID, long deliverySchemeID) throws ServerArchipelException {
    return pdStandardDeliveryLine.isPLPCDeliverySchemeSameAsCPL(plpcID, deliverySchemeID);
  }

  @Override
  public boolean isCPLDeliverySchemeSameAsPLPC(long cplID, long deliverSchemeID) throws ServerArchipelException {
    return pdStandardDeliveryLine.isCPLDeliverySchemeSameAsPLPC(cplID, deliverSchemeID);
  }

  @Override
  public List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID) throws ServerArchipelException {
    return pdRoute.getRoutesForLinkToPlant(plantID, drivingDayID, currentRouteID);
  }

    public boolean isMainRoute(long routeControlID) {
        // Any failure is logged and reported as "not a main route" rather than thrown, so callers
        // cannot tell an error apart from a genuine false.
        try {
            return pdRouteControlExtraInfo.isMainRoute(routeControlID);
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Could not determine if route control" + routeControlID + " is main route!");
        }
        return false;
    }

    public List<RouteControl> getNotFinishedVirtualRoutes(List<Long> selectedRouteControlIDs) throws ServerArchipelException {

        return pdRouteControlExtraInfo.getNotFinishedVirtualRoutes(selectedRouteControlIDs);
    }

    public Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException {
        return pdRouteControl.getNumberZeroStopsForCombinedRoute(mainRouteControlID);
    }

    public RouteControl getMainRouteControlForRouteList(long routeControlID) throws ServerArchipelException {
        return pdRouteControl.getMainRouteControlForRouteList(routeControlID);
    }

    public Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException {
        return pdRouteControl.getNumberZeroStopsRoute(routeControlIDs);
    }

    public String getLocationFromSDLForPLPC(long plpcID) throws ServerArchipelException {
        return pdStandardDeliveryLine.getLocationFromSDLForPLPC(plpcID);
    }

    public List validatePNL(long noteID, PackingNoteLine pnl) throws ServerArchipelException {
        return deliveryService.validatePNL(noteID, pnl);
    }

    /**
     * Each check is skipped when any of the product, size, finishing method or note IDs is -1 or
     * lower; both flags then stay false. The unique-item count runs regardless. The list is
     * positional (delivery scans exist, linked scan record exists, unique-item count), so callers
     * must read it by index in that order.
     */
    public List validatePNL(long noteNumber, long noteID, long pnlID, long prodID, long sizeDefID, long fmID) throws ServerArchipelException {
        boolean existsDS = false, existsScanRecordLinked = false;

        if (prodID > -1 && sizeDefID > -1 && fmID > -1 && noteID > -1) {
            existsDS = existsDeliveryScansForProdSizeFmPN(prodID, sizeDefID, fmID, noteID);
            existsScanRecordLinked = existsScanRecordProduct(noteNumber, prodID, sizeDefID);
        }
        int n = hasPackingNoteLineUniqueItemsForDeliveryNote(pnlID);
        return List.of(existsDS, existsScanRecordLinked, n);
    }

    @AbsTransactional(doCommit = true)
    public void autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(long sortBatchDefinitionID) throws ServerArchipelException {
        pdSortBatchDefinition.autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(sortBatchDefinitionID);
    }

    @AbsTransactional(doCommit = true)
    public void generatePackingNotesFromSalesOrders(CallbackObject callbackObject,
                                                    List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) throws ServerArchipelException {
        deliveryService.generatePackingNotesFromSalesOrder(callbackObject, selectedSalesOrdersDtoList);
    }

    public PackingNote getTruckReplenishmentPackingNote(long routeControlID) throws ServerArchipelException {
        return pdPackingNote.getTruckReplenishmentPackingNote(routeControlID);
    }

    public boolean canDeletePLPDPcheckOnSiteInvOrRentalQuantity(long plpdpID) throws ServerArchipelException {
        // All three counts must be exactly zero. The checks short-circuit left to right, so a
        // later table is not queried once an earlier one has dependents.
        return pdProductListPerDistributionPoint.getNoOfDependentSDL(plpdpID) == 0 &&
                pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) == 0 &&
                pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) == 0;
    }

    @AbsTransactional(doCommit = true)
    public List<Long> processStandardDeliveryLinesWithoutDeliveryDays(long sdID, List<StandardDeliveryLine> sdlList) throws ServerArchipelException {
        List<Long> removedIDs = new ArrayList<Long>();
        for (StandardDeliveryLine sdl : sdlList) {
            pdStandardDeliveryLine.remove(sdl.getID());
            removedIDs.add(sdl.getID());
            long pldpID = sdl.getProductListPerDistrPoint().getID();
            // The parent is dropped only when no standard delivery line, on-site inventory
            // adjustment or rental quantity adjustment still refers to it. If two lines share a
            // parent, the first line's check still sees the second line, so the parent is removed
            // after the last of them.
            if (canDeletePLPDPcheckOnSiteInvOrRentalQuantity(pldpID)) {
                //remove PLPDP if has no dependent data on other tables
                pdProductListPerDistributionPoint.remove(pldpID);
            }
        }
        return removedIDs;
    }

    @AbsTransactional(doCommit = true)
    public POUpdateInfo updatePackingNoteStatusAndRetrieveUpdateInfo(long packingNoteID, String statusCode) throws ServerArchipelException {
        // The status ID is resolved from the "PN" status group by code, in the session's locale,
        // before the note is updated.
        long statusID = appServerCache.getStatusID("PN", statusCode, getSession().getLocale());
        return pdPackingNote.updatePackingNoteStatus(packingNoteID, statusID);
    }

    @AbsTransactional(doCommit = true)
    public POUpdateInfo updatePackingNoteAndRouteControlStatusAndRetrieveUpdateInfo(long packingNoteID, String packingNoteStatusCode, RouteControl rc) throws ServerArchipelException {
        // The packing note status is written before the route control is touched, so the route
        // control's packing status is recalculated against the new note status.
        POUpdateInfo poUpdateInfo = updatePackingNoteStatusAndRetrieveUpdateInfo(packingNoteID, packingNoteStatusCode);
        // Without a route control from the caller, the one linked to the packing note is looked
        // up, so callers may pass null.
        if (rc == null) {
            rc = pdPackingNote.getRouteControlWithInvoicesGeneratedStatus(packingNoteID);
        }
        pdRouteControl.updateRouteControlPackingStatus(rc);
        return poUpdateInfo;
    }

    public Workstation getWorkstationWhereWOIsInProcess(long woID) throws ServerArchipelException {
        return pdWorkOrder.getWorkstationWhereWOIsInProcess(woID);
    }

    public boolean existWOProcessedByOtherWorkstation(List<Long> woIDList) throws ServerArchipelException {
        return pdWorkOrder.existWOProcessedByOtherWorkstation(woIDList);
    }

    @Override
    public StartMyDayDTO getRouteControlForStartMyDay(String plantCode, int routeNumber, long drivingDate) throws ServerArchipelException {
        // The driving date comes in as a long and is converted to a LocalDate before the lookup.
        return pdRouteControlAD.getRouteControlForStartMyDay(plantCode, routeNumber, ABSDateUtils.fromLongToLocalDate(drivingDate));
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void writeStartMyDayData(long routeControlId, String username, long timestamp) throws ServerArchipelException {
    	// The timestamp comes in as a long and is stored as a timestamp value.
    	pdRouteControlAD.writeStartMyDayData(routeControlId, username, ABSDateUtils.fromLongToTimestamp(timestamp));
    }
    
    public RouteControlAD getStartMyDayInfo(long routeControlId) throws ServerArchipelException {
        return pdRouteControlAD.getStartMyDayInfo(routeControlId);
    }

    @AbsTransactional(doCommit = true)
    public void saveStartMyDayNotes(long routeControlId, String notes, boolean resetReview) throws ServerArchipelException {
        pdRouteControlAD.saveStartMyDayNotes(routeControlId, notes, resetReview);
    }

    @AbsTransactional(doCommit = true)
    public void markStartMyDayReviewed(long routeControlId, boolean reviewed) throws ServerArchipelException {
        pdRouteControlAD.markStartMyDayReviewed(routeControlId, reviewed);
    }

    public List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointsForCustomer(customerID);
    }

    public boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlID, long customerID,
                                                                 long deliveryPointID) throws ServerArchipelException {
        return pdRouteControl.existsCustomerAndDeliveryPointForRouteControl(routeControlID, customerID, deliveryPointID);
    }

    public List getAllBulkPackingStatusForRouteControl(long routeControlID) throws ServerArchipelException {
        return pdRouteControlBPPackDept.getAllBulkPackingStatusForRouteControl(routeControlID);
    }

    public boolean bulkPackingStarted(long routeControlID) throws ServerArchipelException {
        return pdRouteControlBPPackDept.bulkPackingStarted(routeControlID);
    }

    @AbsTransactional(doCommit = true)
    public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
        return deliveryService.outscanUniqueCurtain(idCode);
    }

    public boolean existsCleanReturnWeighingTicket(ExchangeCart exchangeCart) throws ServerArchipelException {
        return pdWeighingTicket.existsCleanReturnWeighingTicket(exchangeCart);
    }

    public ArrayList<RouteControl> getRouteControlForDeliveryDateAndCustomers(long deliveryDate,
                                                                              List<Long> customers) throws ServerArchipelException {
        return pdRouteControl.getRouteControlForDeliveryDateAndCustomers(ABSDateUtils.fromLongToDate(deliveryDate), customers);
    }

    public DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(long deliveryDate, long customerID) throws ServerArchipelException {
        return pdRouteControl.getBulkPackingStatusDTOForRouteControl(ABSDateUtils.fromLongToDate(deliveryDate), customerID);
    }

    @AbsTransactional(doCommit = true)
    public DTONumber checkOrLockPnOnWorkstation(long exchangeCartId) throws ServerArchipelException {
        // The exchange-cart processor is fetched from the application context on each call rather
        // than held as a field.
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        return exchangeCartsProcessing.lockOrGetPNInProcessAtOtherWS(exchangeCartId);
    }

    @AbsTransactional(doCommit = true)
    public void unlockPNInProcessAtCurrentWS(long packingNoteId) throws ServerArchipelException {
        pdPackingNote.updateInProcessAtCurrentWorkstation(packingNoteId, false);
    }

    @AbsTransactional(doCommit = true)
    public void unlockPNsInProcessAtCurrentWS(List<Long> packingNoteIds) throws ServerArchipelException {
        pdPackingNote.unlockPNsInProcessAtWorkstation(packingNoteIds);
    }

    public List<DTOTSRouteExtraInfo> getRoutesForSelection(long date, long customerId) throws ServerArchipelException {
        return pdRoute.getRoutesForSelection(ABSDateUtils.fromLongToDate(date), customerId);
    }

    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> generateAllConsignmentNotesForCustomer(long customerID, long routeID,
                                                                        long ldeliveryDate) throws ServerArchipelException {
        // A positive customer ID takes precedence, and the route ID is then ignored. A route is
        // used only when the customer ID is zero or negative. With neither positive, nothing is
        // generated and an immutable empty list is returned.
        if (customerID > 0) {
            Customer customer = new Customer(customerID);
            // The customer is built from its ID alone and filled with only the minimal data needed
            // for consignment-note generation before being passed on.
            pdCustomer.loadCustomerMinInfoForConsNoteGeneration(customer);
            return deliveryService.generateConsignmentNoteForCustomer(null, ABSDateUtils.fromLongToDate(ldeliveryDate), customer,
                    null, null, -1, -1, null, null, null, false, null, null);
        } else if (routeID > 0) {
            return generateConsignmentNoteForRoute(null, ldeliveryDate, routeID, null);
        }
        return Collections.emptyList();
    }

    public PackingNote loadPackingNoteDeliveryDate(PackingNote pn) throws ServerArchipelException {
        pn.setDeliveryDate(pdPackingNote.getDeliveryDate(pn.getID()));
        return pn;
    }

    public List<Long> getStopsForCustomerRoute(long customerID, long routeID, long lMinDate,
                                               long lMaxDate, int status) throws ServerArchipelException {
        return pdRouteStop.getStopsForCustomerRoute(customerID, routeID, ABSDateUtils.fromLongToDate(lMinDate),
                ABSDateUtils.fromLongToDate(lMaxDate), status);
    }

    public Map<Long, Boolean> getPackingNoteLinesWithDeliveryScans(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        Map<Long, Boolean> pnlWithDeliveryScans = new HashMap<Long, Boolean>();
        for (PackingNoteLine pnl : packingNoteLines) {
            boolean existsDS = false;
            // A failure for one line is logged and recorded as false for that line, so one bad
            // line does not stop the others from being checked. The map is keyed by line ID, so
            // duplicate lines collapse to one entry.
            try {
                existsDS = pdDeliveryScan.existsDeliveryScanforProduct(pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(),
                        pnl.getPackingNote().getID());
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
            pnlWithDeliveryScans.put(pnl.getID(), existsDS);
        }
        return pnlWithDeliveryScans;
    }

    public boolean isCorrectionForCleanWeighingTicket(long ticketNumber, long customerId) throws ServerArchipelException {
        return pdWeighingTicket.isCorrectionForCleanWeighingTicket(ticketNumber, customerId);
    }

    public List<WorkOrderLine> getWOLForAddZeroLines(WorkOrder wo) throws ServerArchipelException {
        return deliveryService.getWOLForAddZeroLines(wo);
    }

    public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointWithDeliveryAddressDetails(deliveryPointID);
    }

    public int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException {
        return pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControlID);
    }

    public boolean isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(long routeControlID, long customerID) throws ServerArchipelException {
        return pdPackingNoteLine.isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(routeControlID, customerID);
    }

    public boolean shouldBlockUndeliverable(Stop stop, long drivingDateLong, long plantId) throws ServerArchipelException {
        LocalDate drivingDate = ABSDateUtils.fromLongToDate(drivingDateLong).toLocalDate();
        String routeCode = stop.getRouteControl().getRoute().getRouteCode();
        LocalDate maxDate = pdStop.getMaxDateToMoveInvoice(stop, routeCode, plantId);
        // The test is inclusive: a driving date equal to the maximum date already blocks. For
        // example, with a maximum of the 10th, driving dates on the 10th and the 11th block and
        // the 9th does not. The driving date is compared as a date only, with any time part
        // dropped.
        return drivingDate.isEqual(maxDate) || drivingDate.isAfter(maxDate);
    }

    @AbsTransactional(doCommit = true)
    public void updateBulkPackingStatus(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, bulkPackingStatus);
    }

    @AbsTransactional(doCommit = true)
    public void updateBulkPackingStatusRO(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, bulkPackingStatus);
    }

    public boolean isProductPutUpTypeBulk(List<Long> workOrderLines) throws ServerArchipelException {
        return pdProduct.isProductPutUpTypeBulk(workOrderLines);
    }

    public boolean isPNLQtyALreadyScanned(long id) throws ServerArchipelException {
        return pdPackingNoteLine.isPNLQtyALreadyScanned(id);
    }

    public boolean isPNLLinkedToVirtualBundle(long id) throws ServerArchipelException {
        return pdPackingNoteLine.isPNLLinkedToVirtualBundle(id);
    }

    public int outscanForVirtualBundles(CallbackObject progress, long pnID, long buID, long systemUserID, long wsID, boolean hasInternalCalc) throws ServerArchipelException {
        return pdPackingNoteLine.outscanForVirtualBundles(progress, pnID, buID, systemUserID, wsID, hasInternalCalc);
    }

    @AbsTransactional(doCommit = true)
    public boolean existLinenPerClientRoom(long customerID) throws ServerArchipelException {
        return pdCustomerResidentialSettings.existLinenPerClientRoom(customerID);
    }

    @AbsTransactional(doCommit = true)
    public boolean existUniqueItemClientPool(long id) throws ServerArchipelException {
        return pdUniqueItem.existUniqueItemClientPool(id);
    }

    @AbsTransactional(doCommit = true)
    public void unassignDeliveryNotes(List<Long> delNotesIds) throws ServerArchipelException {
        pdPackingNote.unlinkPackingNoteFromRouteAndStop(delNotesIds);
    }

    public List<Byte> getStandardDeliveryDayList(long plpcID) throws ServerArchipelException {
        // No second filter is passed, so all standard delivery days for the list are returned.
        return pdStandardDeliveryLine.getStandardDeliveryDayList(plpcID, null);
    }

    public List<DeliveryDay> getProductListPerCustomerDeliveryDays(long plpcID) throws ServerArchipelException {
        // Delivery days are loaded with the flag set to false.
        return pdProductListPerCustomer.loadDeliveryDays(plpcID, false);
    }

}
