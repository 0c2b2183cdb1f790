package obvatia.bl.delivery;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.applicationaccess.PDWorkstationPLCConfig;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

  private PDPackingNote pdPackingNote;
  private PDPackingNoteLine pdPackingNoteLine;
  private PDProduct pdProduct;
  private PDCustomer pdCustomer;
  private PDDepartment pdDepartment;
  private PDDistributionPoint pdDistributionPoint;
  private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
  private PDRouteControl pdRouteControl;
  private PDDeliveryScan pdDeliveryScan;
  private PDCleanroomBatchCustomer pdCleanroomBatchCustomer;
  private PDCleanCountDelivery pdCleanCountDelivery;
  private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
  private PDPackingNoteBox pdPackingNoteBox;
  private PDWorkstationPLCConfig pdWorkstationPLCConfig;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Creates or updates packing notes for one cleanroom batch customer and delivery date: first
   * from unassigned delivery scans, then from clean count data, storing each note and marking its
   * route control as packed.
   */
  private void createPackingNoteForDeliveryDateAndRouteControl(ProxyCallbackProgressListener proxyPL, long cleanroomBatchID, long cleanroomBatchNumber, Status status, TransportArticle ta, long employeeID, BatchJobContent dummyBatchJobContent, ArrayList<PackingNote> deliveryNotes,
      ArrayList errors, DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch, int crbDeliveryNotePerBatchSS, ScanProcedures scanProcedures, long cleanroomBatchCustomerID) throws ServerArchipelException {

    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()));

    proxyPL.setMessage("\n" + res.getString("msgBusinessUnit") + ": " + getSession().getCurrentBusinessUnit().getDescription() + ", " + res.getString("msgCleanRoomBatchNo") + ": " + cleanroomBatchNumber + ", " + res.getString("msgCleanRoomBatchCustomerID") + ": " + cleanroomBatchCustomerID);

    // find and process all delivery scans for the route control
    long routeID = -1;
    // Without a route for the delivery date the route ID stays -1 and the route control lookup
    // below uses that value.
    if (deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate() != null) {
      routeID = deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate().getID();
    }
    Date deliveryDate = deliveryAndRouteForCleanroomBatch.getDeliveryDate();

    ArrayList<DeliveryScan> deliveryScans = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchCustomerID);

    if (deliveryScans != null && !deliveryScans.isEmpty()) {
      Iterator it = deliveryScans.iterator();
      proxyPL.setMessage(res.getString("msgNoDeliveryScansToProcess") + ": " + deliveryScans.size());
      while (it.hasNext()) {
        DeliveryScan ds = (DeliveryScan) it.next();
        // Scans already tied to a packing note are dropped from the list so the processor never
        // assigns them twice; the iterator removal is needed because the list is changed while
        // walking it.
        if (ds.getPackingNote() != null) {
          // remove DeliveryScans which are already linked to another packingnote
          it.remove();
          continue;
        }

        // Each remaining scan gets its distribution point, department and customer numbers filled
        // in from the database, since the processor works on these link objects.
        DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
        pdDistributionPoint.load(dp);

        DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
        dpl.setDistributionPointNumber(dp.getDistributionPointNumber());

        DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
        Department dept = new Department(depLink.getID());
        pdDepartment.loadInfo(dept);
        depLink.setDepartmentNumber(dept.getNumber());

        CustomerLink custLink = ds.getCustomerLink();
        Customer cust = new Customer(custLink.getID());
        pdCustomer.loadInfo(cust);
        custLink.setCustomerNumber(cust.getNumber());
        depLink.setCustomerLink(custLink);

        dpl.setDepartmentLink(depLink);
        ds.setDistributionPointLink(dpl);
      }
    } else {
      proxyPL.setMessage(res.getString("msgNoDeliveryScans") + ", " + res.getString("msgDistributionPoint") + ": " + deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID());
    }
    RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate);
    PlantDepartment plantDepartment = getSession().getWorkstation().getPlantDepartment();
    long plantDepartmentID = plantDepartment.getID();
    long processBU = getSession().getCurrentBusinessUnit().getID();
    DeliveryScansToPNProcessor delScansToPnProcessor = Main.getBean(DeliveryScansToPNProcessor.class);
    
    DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
    buDto.setProcessingBusinessUnitID(processBU);
    PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
    pnlpo
      .setBjc(dummyBatchJobContent)
      .setProcessingPlantDepartmentID(plantDepartmentID)
      .setCleanroomBatchID(cleanroomBatchID)
      .setCleanroomBatchCustomerID(cleanroomBatchCustomerID)
      .setBuDto(buDto);
    DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
    po.setEmployeeID(employeeID)
      .setDeliveryDate(deliveryDate)
      .setPlantDepartment(plantDepartment)
      .setBuDto(buDto);
    List<PackingNote> notes = delScansToPnProcessor.doProcess(deliveryScans, proxyPL, rc, errors, false, scanProcedures, po, pnlpo);
    if (notes != null && !notes.isEmpty()) {
      for (PackingNote pn : notes) {
        List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
        if (packingNoteLines == null) {
          packingNoteLines = new ArrayList<PackingNoteLine>();
        }
        // Lines produced from delivery scans are flagged 'X', which keeps them out of the debug
        // listing in printPackingNoteLines; the note itself is still collected and gets clean
        // count lines added.
        packingNoteLines.forEach(pnl -> pnl.setDbFlag('X'));
        deliveryNotes.add(pn);
        createPackingNoteForLinesForCleanCounts(proxyPL, res, cleanroomBatchID, deliveryDate, pn, dummyBatchJobContent, cleanroomBatchCustomerID);
      }
    }

    List<DTOCleanCountsForPackingNote> cleanCountsForPackingNote = pdCleanCountDelivery.getCleanCountsForPackingNotes(deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchID, deliveryDate);
    for (DTOCleanCountsForPackingNote cleanCountToPack : cleanCountsForPackingNote) {

      PackingNote pn = null;
      PackingNote existingPN = null;
      // Reuse of an existing packing note for the distribution point, delivery point and date is
      // only attempted when the per-batch setting is 0; any other value always creates a fresh
      // note per clean count entry.
      if (crbDeliveryNotePerBatchSS == 0) {
        existingPN = pdPackingNote.existsPackingNoteForDistributionPoint(cleanCountToPack.getDistributionPoint().getID(), cleanCountToPack.getDeliveryPoint().getID(), deliveryDate);
      }

      if (crbDeliveryNotePerBatchSS == 0 && existingPN != null) {
        pn = existingPN;
      } else {
        // no existing packing note to reuse, create a new one for the clean counts
        DeliveryNoteForDeliveryNoteGeneration delNote = new DeliveryNoteForDeliveryNoteGeneration();

        boolean settlementActive = ABSServerUtils.getBooleanSetting(getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");

        delNote
          .setEmployeeID(employeeID)
          .setDeliveryDate(deliveryDate)
          .setDipDescr(cleanCountToPack.getDistributionPoint().getRemarkOnDeliveryNote())
          .setPnRemark(cleanCountToPack.getDistributionPoint().getRemarkOnPackingNote())
          .setDipID(cleanCountToPack.getDistributionPoint().getID())
          .setCustNo(cleanCountToPack.getCustomer().getNumber())
          .setDelPointID(cleanCountToPack.getDeliveryPoint().getID())
          .setPlantDepartment(plantDepartment)
          .setTa(ta)
          .setCustomerID(cleanCountToPack.getCustomer().getID())
          .setStatus(status)
          .setExcludeInvoicedRouteControls(settlementActive);
        
        pn = Main.getBean(PackingNoteCreator.class).create(proxyPL, delNote);
      }

      proxyPL.setMessage(res.getString("msgCreate_delivery_notes"));

      String createUpdatePN = "";
      // An ID above zero means the note was reused or already persisted, so it is only reported as
      // updated; otherwise it is inserted here and gets its ID before lines and the batch customer
      // row refer to it.
      if (pn.getID() > 0) {
        createUpdatePN = res.getString("msgUpdated_delivery_note");
      } else {
        pn.setID(pdPackingNote.create(pn));
        createUpdatePN = res.getString("msgCreated_delivery_note");
      }

      proxyPL.setMessage(createUpdatePN + " " + pn.getNoteNumber() + " " + res.getString("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("distribution_point") + " "
          + pn.getDistributionPoint().getDistributionPointNumber() + " " + res.getString("Delivery_date") + " " + new SimpleDateFormat("dd-MM-yyyy").format(pn.getDeliveryDate()) + ".");

      deliveryNotes.add(pn);
      createPackingNoteForLinesForCleanCounts(proxyPL, res, cleanroomBatchID, deliveryDate, pn, dummyBatchJobContent, cleanroomBatchCustomerID);
    }

    // Failing to read the debug level is only logged and treated as 0, so debugging problems never
    // abort note creation; at level 6 the count of processed scans is reported.
    int debugLevel = 0;
    try {
      debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError_getting_system") + " DEBUG_LEVEL");
      debugLevel = 0;
    }
    if (debugLevel == 6) {
      // The scan list is reloaded from the database here because the in-memory list was filtered
      // earlier and would not reflect what processing stored.
      if (deliveryScans != null && !deliveryScans.isEmpty()) {
        ArrayList<DeliveryScan> deliveryScansProcessed = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchCustomerID, false);
        proxyPL.setMessage(res.getString("msgNoDeliveryScansProcessed") + ": " + deliveryScansProcessed.size());
      }
    }
  }

  /**
   * Adds or updates clean count lines on the note, stores it, links it to the batch customer and
   * sets the route control status.
   */
  private void createPackingNoteForLinesForCleanCounts(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, long cleanroomBatchID, Date deliveryDate, PackingNote pn, BatchJobContent bjc, long cleanroomBatchCustomerID) throws ServerArchipelException {
    PackingNoteLineCreator pnlCreator = Main.getBean(PackingNoteLineCreator.class);

    // A note without a distribution point queries with -1.
    List<CleanCountDelivery> cleanCountDeliveryList = pdCleanCountDelivery.getCleanCountDeliveriesForCleanroomBatch(pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1, cleanroomBatchID, deliveryDate);
    List<PackingNoteLine> newPackingNoteLines = pnlCreator.createOrUpdateLinesForCCD(pn, cleanCountDeliveryList, bjc);
    if (newPackingNoteLines != null) {
      boolean firstPNL = true;
      // The invoice business unit is taken from the first new line only when the note had no lines
      // before; a note that already has lines keeps its invoice business unit.
      if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()) {
        firstPNL = false;
      }
      for (PackingNoteLine pnl : newPackingNoteLines) {
        if (firstPNL) {
          pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(), pnl.getProduct().getID(), false, true, true));
        }
        // Only lines flagged 'I' are attached to the note and only 'U' lines are updated; lines
        // with any other flag are left untouched.
        if (pnl.getDbFlag() == 'I') {
          pn.addPackingNoteLine(pnl);
        } else if (pnl.getDbFlag() == 'U') {
          pnlCreator.updateLine(pn, pnl);
        }
        firstPNL = false;
      }
    }

    pn.setCleanroomBatch(true);
    pn.setOrigin(0);

    pdPackingNote.store(pn);

    // The batch customer row is pointed at this note after it is stored, so the note must already
    // have its final ID here.
    pdCleanroomBatchCustomer.updateColumn("CLEANROOMBATCHCUSTOMER", "CLEANROOMBATCHCUSTOMER_ID", cleanroomBatchCustomerID, "PACKINGNOTE_ID", pn.getID(), 1);

    updatePackingNoteStatusForRouteControl(pn);

    // Unlike the caller, a failure reading the debug level here is not caught and propagates.
    int debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
    if (debugLevel == 6) {
      printPackingNoteLines(proxyPL, res, pn);
    }
  }

  private void updatePackingNoteStatusForRouteControl(PackingNote pn) throws ServerArchipelException {
    RouteControl rc = pn.getRouteControl();
    // Packing status 3 is written only when it differs, which avoids a redundant column update for
    // a route control already at that status.
    if (rc != null && rc.getPackingstatus() != 3) {
      rc.setPackingstatus(3);
      pdRouteControl.updateColumn("ROUTECONTROL", "ROUTECONTROL_ID", rc.getID(), "PACKINGSTATUS", rc.getPackingstatus(), 1);
    }
  }

  private void printPackingNoteLines(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, PackingNote pn) {
    for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
      if (pnl.getDbFlag() != 'X') {
        proxyPL.setMessage(res.getString("PackingNoteLineID") + pnl.getID() + " " + res.getString("Product") + " " + pnl.getProduct().getCode() + " " + res.getString("Size1") + " " + pnl.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + pnl.getFinishingMethod().getCode() + " " + res.getString("msgQuantity") + " " + pnl.getDeliveredAmount());
      }
    }
  }

  public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException {
    ArrayList<PackingNoteBoxQuantity> data = pdPackingNoteBoxQuantity.loadAllDeliveryBoxesForDeliveryNote(packingNoteID, boxNumber, conditions, getSSBoxlabelsUsage());

    return data;
  }

  private int getSSBoxlabelsUsage() throws ServerArchipelException {
    return systemSettingsAndModulesMgr.getIntSettingValue("BOXLABELSUSAGE");
  }

  /**
   * Returns the next box label number for the note; with box label usage 1, the box is flagged
   * completed when delivered amounts minus already boxed quantities sum to zero over all lines.
   */
  public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException {
    boolean completed = false;
    int boxNumber = -1;

    if (getSSBoxlabelsUsage() == 1) {
      // the box is marked completed if nothing remains to be labelled from the packing note
      double totalBalance = 0;
      List<PackingNoteLine> pnlList = pdPackingNoteLine.loadAll(packingNoteID);
      for (PackingNoteLine pnl : pnlList) {
        double sum = pdPackingNoteBoxQuantity.getPackingNoteBoxQuantitySum(pnl.getID());
        double balance = pnl.getDeliveredAmount() - sum;
        totalBalance += balance;
      }
      // Exact comparison on doubles: a tiny rounding remainder such as 0.0000001 leaves the box
      // not completed.
      if (totalBalance == 0) {
        completed = true;
      }
    }

    boxNumber = pdPackingNoteBox.getNextBoxLabelNumber(packingNoteID, completed);
    return boxNumber;
  }

  /**
   * Copies the stored no-charge pool values onto the given lines in place; a null or empty list
   * does nothing.
   */
  public void loadNoChargeGDDeliveryForPool(List<PackingNoteLine> pnLines) throws ServerArchipelException {

    if (pnLines == null || pnLines.isEmpty()) {
      return;
    }

    for (PackingNoteLine pnl : pnLines) {
      PackingNoteLine storedPNL = pdPackingNoteLine.getNoChargeGDDeliveryForPool(pnl.getID());
      pnl.setNoChargeGDDeliveryForPool(storedPNL.getNoChargeGDDeliveryForPool());
      pnl.setNoChargeGDDeliveryForPoolCOG(storedPNL.getNoChargeGDDeliveryForPoolCOG());
    }
  }
  
  /**
   * Gets the PLC config for the workorder, trying priority 1, then 2, then 3.
   */
  public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
    WorkstationPLCConfig workstationPLCConfig = null;

    workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio1(workstationID, workorderID);

    if (workstationPLCConfig == null) {
      workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio2(workstationID, workorderID);
    }

    if (workstationPLCConfig == null) {
      workstationPLCConfig = pdWorkstationPLCConfig.getPLCConfigForWorkorderPrio3(workstationID, workorderID);
    }

    return workstationPLCConfig;
  }

  /**
   * A missing distribution point is passed as -1.
   */
  public boolean checkRentAmount(ProductListPerDistributionPoint plpd, Date deliveryDate) throws ServerArchipelException {
    return checkRentAmount(deliveryDate, plpd.getProduct().getTypeOfMerchandise(), plpd.getID(), plpd.getDistributionPoint() == null ? -1 : plpd.getDistributionPoint().getID(), plpd.getProduct().getID(), plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID());
  }

  public boolean checkRentAmount(Date deliveryDate, int typeOfMerchandise, long plpdID, long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
    int rentAmountPLPD = getRentAmountPLPD(deliveryDate, plpdID, distributionPointID, productID, sizeID, finishingMethodID);
    // type 1 always applies; type 2 only when rental quantity adjustment lines exist
    return (typeOfMerchandise == 1 || (typeOfMerchandise == 2 && getRQALineCountPLPD(plpdID, distributionPointID, productID, sizeID, finishingMethodID) > 0)) && rentAmountPLPD <= 0;
  }

  public int getRentAmountPLPD(Date deliveryDate, long plpdID, long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
    int rentAmountPLPD = 0;

    // A positive PLPD ID selects by that record; otherwise the amount is looked up by distribution
    // point, product, size and finishing method.
    if (plpdID > 0) {
      rentAmountPLPD = pdRentalQuantityAdjustment.getRentAmountPerPLPDip(plpdID, deliveryDate);
    } else {
      rentAmountPLPD = pdRentalQuantityAdjustment.getRentAmountForProduct(distributionPointID, productID, sizeID, finishingMethodID, deliveryDate);
    }

    return rentAmountPLPD;
  }

  public int getRQALineCountPLPD(long plpdID, long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
    int rqaLineCountPLPD = 0;

    // Same selection rule as getRentAmountPLPD: positive PLPD ID first, otherwise the product
    // combination.
    if (plpdID > 0) {
      rqaLineCountPLPD = pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdID);
    } else {
      rqaLineCountPLPD = pdRentalQuantityAdjustment.getLineCountPerPLPDP(distributionPointID, productID, sizeID, finishingMethodID);
    }

    return rqaLineCountPLPD;
  }

}
