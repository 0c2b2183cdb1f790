package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.ors.PDCart;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDCleanRoomBoxLocation;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    private PDUniqueItem pdUniqueItem;
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDDistributionPoint pdDistributionPoint;
    private PDCustomer pdCustomer;
    private PDIssueHistory pdIssueHistory;
    private PDProduct pdProduct;
    private PDDepartment pdDepartment;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDPackingNote pdPackingNote;
    private PDRouteControl pdRouteControl;
    private PDTransportArticle pdTransportArticle;
    private PDUniqueItemRoute pdUniqueItemRoute;
    private PDCart pdCart;
    private PDCustomerActivities pdCustomerActivities;
    private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
    private PDCleanRoomBoxLocation pdCleanRoomBoxLocation;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDContainer pdContainer;
    private UniqueItemLoadService uniqueItemLoadService;
    private AppServerCache appServerCache;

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
}
