package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr
{
    private PDPackingNote            pdPackingNote;
    private PDPackingNoteLine        pdPackingNoteLine;
    private PDDeliveryVariations     pdDeliveryVariations;
    private PDProduct                pdProduct;
    private PDBusinessUnit           pdBusinessUnit;
    private PDRoute                  pdRoute;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDStraightEvenReturn     pdStraightEvenReturn;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDReasonCode             pdReasonCode;
    private PDPackingNoteContainer   pdPackingNoteContainer;
    private PDDeliveryScan           pdDeliveryScan;
    private PDUniqueItemRoute        pdUniqueItemRoute;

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
     pdStraightEvenReturn.updateColumn("STRAIGHTEVENRETURN", "STOP_ID", straightEvenReturnID, null, 2);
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
}
