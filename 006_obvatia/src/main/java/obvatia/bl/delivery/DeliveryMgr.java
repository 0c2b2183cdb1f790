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

}
