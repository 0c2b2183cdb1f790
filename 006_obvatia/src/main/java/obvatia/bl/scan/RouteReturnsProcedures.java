/*
 * Validates route-returns scans of garments against a route control and books them, then, when the
 * route completes, turns items that were not handled back into inventory records.
 * getAndValidateUniqueItemForScan and getAndValidateSmartBarcodeForScan build a RouteReturnsPO
 * holding the item or ragged item, a flag, a stop id and any route transaction id.
 * processUniqueItemForScan then takes that PO, updates the stay, writes a scan and adds a route
 * transaction when a stop id is set. processRouteComplete sets the route control return status
 * under a row lock, then converts length-10 smart barcode items into NonUniqueItem rows or reverts
 * other items' status with a cancelling scan.
 */
package obvatia.bl.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.scan.DTORouteTransactionInfoRouteReturns;
import obvatia.dto.scan.DTOUniqueItemToBeProcessedRouteReturns;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SmartBarcodeUtils;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring prototype scope gives every lookup of this bean its own instance, so the res bundle below
 * is built from the session language current when the instance is created.
 */
@Service
@Scope("prototype")
public class RouteReturnsProcedures extends SmartBarcodesProcedures {

    
    /**
     * Procedure selectors for generateScanForCancellingUniqueItems: PROCEDURE_ROUTERETURN reads
     * items by route control id through pdRouteReturns, PROCEDURE_INVOICELOSSCHARGE reads them
     * through pdUniqueItem by the given loading id.
     */
    public static final int PROCEDURE_ROUTERETURN = 1;
    public static final int PROCEDURE_INVOICELOSSCHARGE = 2;
    
    /**
     * Field initialisers run after the superclass constructor, so the inherited session must
     * already be set when this bundle is resolved.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle("WebClient_RouteReturns_Res", obvatia.util.ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
    
    /**
     * Persistence helpers for each table this class reads or writes; every database access below
     * goes through one of them.
     */
    private PDUniqueItem pdUniqueItem;
    private PDRouteReturns pdRouteReturns;
    private PDRouteTransaction pdRouteTransaction;
    private PDRouteControl pdRouteControl;
    private PDStop pdStop;
    private PDRoute pdRoute;
    private PDWearerInventory pdWearerInventory;
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDScan pdScan;
    private PDNonUniqueItem pdNonUniqueItem;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDRaggedItem pdRaggedItem;
    private PDBusinessUnit pdBusinessUnit;

    /**
     * appServerCache supplies stay, status and auto flag ids by key; databaseSettingsCache decides
     * whether garment id codes are looked up per business unit.
     */
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    
    /**
     * A ragged item with this code in the current business unit takes precedence; only when none
     * is found is the code resolved as a unique item and run through the full validateUniqueItem
     * checks.
     */
    public RouteReturnsPO getAndValidateUniqueItemForScan(String idCode, long routeControlId, Date routeDate) throws ServerArchipelException {
        
        checkUniqueIdConfiguration(idCode);
        // Get RaggedItemID
        long raggedItemId = pdUniqueItem.getRagItemId(idCode, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
        // Any id from 0 upward counts as a found ragged item; only -1 falls through to the unique
        // item lookup.
        if (raggedItemId > -1) {
           return validateRaggedItem(raggedItemId, routeControlId);
        }
        
        UniqueItem ui = getUniqueItemForScan(idCode);
        return validateUniqueItem(ui, idCode, routeControlId, routeDate);
    }
    
    /**
     * Ragged items skip the status, plant, packing note and customer-owned checks that unique
     * items get; with a route control they only go through the route transaction checks.
     */
    private RouteReturnsPO validateRaggedItem(long raggedItemId, long routeControlId) throws ServerArchipelException {
    
        RouteReturnsPO routeReturnsPO = null;
        RaggedItem raggedItem = new RaggedItem(raggedItemId);
        pdRaggedItem.load(raggedItem);
        
        // A positive routeControlId means the office scenario; zero or negative means the lot
        // scenario, where the ragged item is wrapped without any route check.
        if (routeControlId > 0) {
            // application scenario: Route Returns at Office
            routeReturnsPO = checksOnRouteTransactionForUniqueItem(raggedItem, routeControlId);
        } else {
            routeReturnsPO = new RouteReturnsPO(raggedItem);
        }

        return routeReturnsPO;
    }
    
    /**
     * The item with the lowest id code sequence is used; when none exists the code is treated as a
     * new smart barcode (flag 1). Both branches then share the not-scanned-on-route check below.
     */
    public RouteReturnsPO getAndValidateSmartBarcodeForScan(String idCode, long routeControlId, Date routeDate) throws ServerArchipelException {
        checkUniqueIdConfiguration(idCode);
        UniqueItem ui = getUniqueItemForSmartBarcodeScan(idCode);
        
        RouteReturnsPO routeReturnsPO = null;
        if (ui == null) {
            routeReturnsPO = validateNonExistingSmartBarcode(idCode, routeControlId);
        } else {
            routeReturnsPO = validateExistingSmartBarcode(ui, idCode, routeControlId, routeDate);
        }
        
        // isNotScannedOnRoute is true for flag 1, so with ssROUTERETURNSUNEXPECTED equal to 1
        // every smart barcode that has no unique item yet is rejected here; a PO with flag 3 and
        // no stop id passes.
        routeReturnsPO.setGarmentNotScannedOnRoute(isNotScannedOnRoute(routeReturnsPO));
        if (ssROUTERETURNSUNEXPECTED == 1 && routeReturnsPO.isGarmentNotScannedOnRoute()) {
            throw new ServerArchipelException(res.getString("msgErrorGarmentNotScannedOnRoute"));
        }
         
        return routeReturnsPO;
    }
    
    public RouteReturnsProcedures() throws ServerArchipelException {
        
    }
    
    private UniqueItem getUniqueItemForScan(String idCode) throws ServerArchipelException {
        long itemID = -1L;
        // The check is not on BU if the distinct is not on BU
        boolean checkOnBU = (!databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
        itemID = pdUniqueItem.getUniqueItemID(idCode, checkOnBU);

        // -1 means the first lookup found nothing, so a second lookup by id code is tried and its
        // id is used.
        if (itemID == -1L) {
            UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(-1L, idCode, true, false, false, false);
            itemID = ui.getID();
        }
        
        return loadUniqueItemForScan(itemID);
    }
    
    /**
     * If we have idcodes pointing to multiple uniqueitems 
     * the one with least idcodesequencenr will be chosen
     */
    private UniqueItem getUniqueItemForSmartBarcodeScan(String idCode) throws ServerArchipelException {
        
        // The caller treats a null result as a barcode that has no unique item yet.
        long itemID = pdUniqueItem.getUniqueItemIdWithMinimumSequence(idCode);
        return loadUniqueItemForScan(itemID);
    }
    
    /**
     * used in Route Returns at Office
     */
    public RouteReturnsPO validateUniqueItem(UniqueItem ui, String idCode, long routeControlId, Date routeDate) throws ServerArchipelException {
        
        // The id code is put into the message so the user sees which scan failed.
        if (ui == null) {
            throw new ServerArchipelException(MessageFormat.format(res.getString("msgIdCodeNotFound"), idCode));
        }
        
        long stayIDGarmentRouteReturned = appServerCache.getStayID(1, 45, session.getLocale());
        // Non pool items always pass this check; any other item is rejected.
        if (!(ui instanceof UniqueItemNonPool)) {
            // Every later cast to UniqueItemNonPool in this class's validation path relies on this
            // rejection.
            throw new ServerArchipelException(res.getString("msgNotAGarment"));
        }

        // The plant id, code and name compared and reported below come from this load of the
        // item's business unit; the item must belong to the same plant as the session's current
        // business unit.
        pdBusinessUnit.loadBuCodeAndPlant(ui.getBusinessUnit());
        if (ui.getBusinessUnit().getPlant().getID() != session.getCurrentBusinessUnit().getPlant().getID()) {
            String plantCode = ui.getBusinessUnit().getPlant().getCode();
            String plantName = ui.getBusinessUnit().getPlant().getName();
            throw new ServerArchipelException(MessageFormat.format(res.getString("msgItemBelongsToPlant"), idCode, plantCode, plantName));
        }
        // This check is performed after the one about the businessUnit 
        // consistency cause the ui may belong to another BU
        checkForStatus(ui);
        
        // Any non-zero id of an in-progress packing note linked to the item blocks the return, and
        // that id is shown in the message.
        long inProgressPNLinked = pdUniqueItem.getPackingNoteInProgressForUniqueItem(ui.getID());
        if (inProgressPNLinked != 0) {
            throw new ServerArchipelException(MessageFormat.format(res.getString("msgItemStillConnected"), inProgressPNLinked));
        }
        
        // If the unique item is owned by a customer 
        // we cannot process it and the user is warned
        if (ui.isCustomerOwned()) {
            throw new ServerArchipelException(res.getString("msgItemCustomerOwned"));
        }
        
        RouteReturnsPO routeReturnsPO = null;            
        if (routeControlId > 0) {
            // application scenario: Route Returns at Office
            routeReturnsPO = checksOnRouteTransactionForUniqueItem(ui, routeControlId);
        } else {
            // application scenario: Route Returns on Lot
            routeReturnsPO = new RouteReturnsPO((UniqueItemNonPool)ui);
        }
        
        checkForMBYO(routeReturnsPO);
        
        /* If the routeControlId is greater than zero, 
        it means that this is not done on lot
        */
        if(routeControlId > 0) {
            // Only the office scenario checks the wearer inventory, and that check is skipped for
            // items already scanned in RA.
            checkItemsExpectedForReturnOnWearerInventory(ui, routeDate, routeReturnsPO);
        }
        
        return routeReturnsPO;
    }
    
    /**
     * Items already marked as scanned in RA are accepted as they are; otherwise the wearer
     * inventory of the item must report items expected for return on routeDate. The cast assumes a
     * non-pool item, which validateUniqueItem and validateExistingSmartBarcode guarantee before
     * calling.
     */
    private void checkItemsExpectedForReturnOnWearerInventory(UniqueItem ui, Date routeDate, RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
        if (!(routeReturnsPO.isScannedInRA())) {
            boolean  exist = pdWearerInventory.checkItemsExpectedForReturnOnWearerInventory((((UniqueItemNonPool)ui).getWearerInventory().getID()), routeDate);
            if (!exist){
                throw new ServerArchipelException(res.getString("msgItemNotExpectedForReturn"));
            }
        }
    }
    
    /**
     * Only status codes "20", "30" and "70" are accepted. Any other code, including a null code,
     * raises msgGarmentNotAccepted with the status description in the session language, or the
     * factory description when no translation exists; for example code "40" fails with that
     * description.
     */
    public void checkForStatus(UniqueItem ui) throws ServerArchipelException {
        if (ui.getStatus() != null && ui.getStatus().getCode() != null  && 
            (ui.getStatus().getCode().equals("20") || ui.getStatus().getCode().equals("30") || ui.getStatus().getCode().equals("70"))) {
            return;
        }
        
        String statusDesc = ui.getStatus().getDescription(session.getCurrentLanguage()) == null 
            ? ui.getStatus().getFactoryDescription() 
            : ui.getStatus().getDescription(session.getCurrentLanguage()).getDescription();
        throw new ServerArchipelException(MessageFormat.format(res.getString("msgGarmentNotAccepted"), statusDesc));
    }
    
    /**
     * First looks for this item's return transaction on the given route control: a positive
     * numberValue3 rejects it as already processed, otherwise its id and RA state are kept.
     * Without one, an unprocessed transaction on another route control rejects the scan, and the
     * item's customer must have a stop on this route.
     */
    private RouteReturnsPO checksOnRouteTransactionForUniqueItem(IUniqueItem ui, long routeControlId) throws ServerArchipelException {

        RouteReturnsPO routeReturnsPO = new RouteReturnsPO(ui);
        long itemID = ui.getID();

        DTORouteTransactionInfoRouteReturns routeTransactionInfo = pdRouteReturns.getRouteReturnTransactionInfoForCurrentRouteControl(itemID, routeControlId);
        if (routeTransactionInfo != null) {
            if (routeTransactionInfo.getNumberValue3() > 0) {
                throw new ServerArchipelException(prepareErrorMessageWhenProcessedOnCurrentRoute(routeTransactionInfo.getNumberValue3())); 
            } 

            routeReturnsPO.setRouteTransactionId(routeTransactionInfo.getRouteTransactionId());
            // numberValue2 of 0 marks the item as scanned in RA; for example a value of 1 gives
            // false, so the wearer inventory check still runs later.
            routeReturnsPO.setScannedInRA(0 == routeTransactionInfo.getNumberValue2());
        } else {
            routeTransactionInfo = pdRouteReturns.getRouteReturnTransactionInfoForNotYetProcessedOnOtherRouteControl(itemID);
            if (routeTransactionInfo != null && routeTransactionInfo.getNumberValue3() == 0) {
                 throw new ServerArchipelException(prepareErrorMessageWhenScannedOnAnotherRoute(routeTransactionInfo.getRouteControlId()));
            }
            if (!checksAndPreparationsWhenNotScannedOnThisRoute(ui, routeControlId, routeReturnsPO)) {
               throw new ServerArchipelException(res.getString("msgCustomerNotFoundOnRoute"));
            }
            // A stop id was just stored, so this value is always true on this path, and with
            // ssROUTERETURNSUNEXPECTED equal to 1 this branch always ends in the error below.
            routeReturnsPO.setGarmentNotScannedOnRoute(isNotScannedOnRoute(routeReturnsPO));
            if (ssROUTERETURNSUNEXPECTED == 1 && routeReturnsPO.isGarmentNotScannedOnRoute()) {
                throw new ServerArchipelException(res.getString("msgErrorGarmentNotScannedOnRoute"));
            }
        }

        return routeReturnsPO;
    }
    
    /**
     * return if item is not planned to be scanned on this route
     */
    private static boolean isNotScannedOnRoute(RouteReturnsPO routeReturnsPO) {
        // Flags 1 and 2 come from the smart barcode validators; flag 3 alone does not count as not
        // scanned on route.
        return (routeReturnsPO.getStopIdForAddingItemToRoute() > 0 
                || routeReturnsPO.getFlag() == 1 
                || routeReturnsPO.getFlag() == 2);
    }
    
    /**
     * Message depends on whether this is a ragged item or a uniqueItem
     */
    private String prepareErrorMessageWhenProcessedOnCurrentRoute(int numberValue3) {
        // Callers pass only positive values: 1 selects the ragged message, any other value the
        // stock message.
        return (numberValue3 == 1) ? res.getString("msgItemAlreadyProcessedRagged") 
                                   : res.getString("msgItemAlreadyProcessedStock");
    }
    
    /**
     * The PO is changed only when a stop is found; the first stop of the customer's stops in this
     * route control becomes the stop used to add the item to the route.
     */
    private boolean checksAndPreparationsWhenNotScannedOnThisRoute(IUniqueItem ui, long routeControlId, RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
        List<Stop> stopsForCustomerInRouteControl = pdStop.getStopsForCustomerInRouteControl(ui.getCustomer().getID(), routeControlId, true, true);
        if (!ABSCollectionsUtils.isEmpty(stopsForCustomerInRouteControl)) {
            // Customer found in route, so we can add a scan
            routeReturnsPO.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
            return true;
        }
        return false;  
    }
    
    /**
     * used in Route Returns on Lot
     */
    public RouteReturnsPO validateExistingSmartBarcode(UniqueItem ui, String idCode, long routeControlId, Date routeDate) throws ServerArchipelException {
        
        // Only non-pool items can be returned on a smart barcode; the cast on the next line
        // depends on this.
        if (!(ui instanceof UniqueItemNonPool)) {
            throw new ServerArchipelException(res.getString("msgNotAGarment"));
        }
        
        RouteReturnsPO routeReturnsPO = new RouteReturnsPO((UniqueItemNonPool)ui);
        
        // Looks up a transaction already registered on this route for the scanned code; it may
        // belong to another unique item that shares the code.
        DTORouteTransactionInfoRouteReturns uiDtoForCurrentRouteControl = pdRouteReturns.getFirstUniqueItemIdForRoute(idCode, routeControlId);
        if (uiDtoForCurrentRouteControl != null) {
            /* transaction has already been registered for this route and smartBarcode
            it can be registered already to the current route or to another id code
             */

            if (uiDtoForCurrentRouteControl.getNumberValue3() > 0) {  
                /* garment has already been scanned on the current route.
                Mark it and return.
                 */
                routeReturnsPO.getUniqueItemNonPool().setID(-1L);
                // The id of -1 makes processUniqueItemForScan take its new-item path and create a
                // fresh unique item for this code. The early return skips the duplicate-setup
                // check, and flag 2 makes the caller reject the scan when ssROUTERETURNSUNEXPECTED
                // is 1.
                routeReturnsPO.setFlag(2);
                return routeReturnsPO;
            } else {
                // garment has not been scanned on the current route

                if (ui.getID() != uiDtoForCurrentRouteControl.getUniqueItemId()) {
                    // garment exist in route on another IdCode
                    // load the correct uniqueItem
                    ui = loadUniqueItemForScan(uiDtoForCurrentRouteControl.getUniqueItemId());
                    // The PO now carries the item that owns the transaction on this route, so the
                    // scan and stay update are booked on that item instead of the one found by
                    // lowest sequence.
                    routeReturnsPO.setUniqueItemNonPool((UniqueItemNonPool)ui);
                }
                routeReturnsPO.setRouteTransactionId(uiDtoForCurrentRouteControl.getRouteTransactionId());
                routeReturnsPO.setScannedInRA(0 == uiDtoForCurrentRouteControl.getNumberValue2());
            }
        } else {
            /* transaction not registered in current route for this id code
            Scan to return smartBarcode or new smartBarcode (MBYO)
            */
            DTORouteTransactionInfoRouteReturns routeTransactionInfo = pdRouteReturns.getRouteTransactionInfoForReturnForPrimaryID(idCode);
            // A processed transaction for this primary id means the previous return is finished:
            // if the customer is on this route the scan becomes a new item (flag 2, id -1),
            // otherwise the message names the route of that transaction.
            if (routeTransactionInfo != null && routeTransactionInfo.getNumberValue3() > 0) {
                /* The routeTransaction for that garment is already processed.
                
                is the customer of this item now present on the current route?
                 */
                if (checksAndPreparationsWhenNotScannedOnThisRoute(ui, routeControlId, routeReturnsPO)) {
                    routeReturnsPO.getUniqueItemNonPool().setID(-1L);
                    routeReturnsPO.setFlag(2);
                    return routeReturnsPO;
                } else {
                    throw new ServerArchipelException(prepareErrorMessageWhenScannedOnAnotherRoute(routeTransactionInfo.getRouteControlId()));
                }                
            } else {
                /* no processed transaction for this id code: load the unique item
                the transaction belongs to if it differs, then check that its
                customer is on the current route
                 */
                if (routeTransactionInfo != null && ui.getID() != routeTransactionInfo.getUniqueItemId()) {
                    // The unprocessed transaction points to another unique item with the same
                    // code, so that item is used for the checks below.
                    ui = loadUniqueItemForScan(routeTransactionInfo.getUniqueItemId());
                    routeReturnsPO.setUniqueItemNonPool((UniqueItemNonPool)ui);
                }
                if (ui != null) {
                    // Garment exist : Check if Customer of Garment is on the current Route
                    if(!(checksAndPreparationsWhenNotScannedOnThisRoute(ui, routeControlId, routeReturnsPO))){
                        throw new ServerArchipelException(res.getString("msgCustomerNotFoundOnRoute"));
                    }
                }
                
                // The wearer inventory check runs only when no transaction exists at all for this
                // primary id.
                if(routeTransactionInfo == null) {
                     checkItemsExpectedForReturnOnWearerInventory(ui, routeDate, routeReturnsPO);
                }
            }
        }
        // Reached by every path that did not return early; duplicates with a different setup
        // override any earlier flag with flag 3.
        checkForDuplicateSmartBarcodesWithDifferentSetup(routeReturnsPO, idCode);
        return routeReturnsPO;
    }
    
    
    /**
     * Checks if any item with the given smartBarcode has a different barcode setup,
     * and stores the selection list in the routeReturnsPO if so.
     */
    private void checkForDuplicateSmartBarcodesWithDifferentSetup(RouteReturnsPO routeReturnsPO, String idCode) throws ServerArchipelException {
        List<Long> duplicateUniqueItemsIDs = pdRouteReturns.getDuplicateSmartBarcodesWithDifferentSetup(idCode);
        // An empty list leaves the PO as built. Otherwise the id is reset to -1; if the PO reaches
        // processUniqueItemForScan with that id unchanged, the new-item path runs instead of the
        // flag-3 reload.
        if (!duplicateUniqueItemsIDs.isEmpty()) {
            routeReturnsPO.getUniqueItemNonPool().setID(-1L);
            routeReturnsPO.setFlag(3);
            routeReturnsPO.setSmartBarcodeSelectionList(pdRouteReturns.getInfoForDuplicateSmartBarcodesWithDifferentSetup(duplicateUniqueItemsIDs));  
        }
    }
    
    public RouteReturnsPO validateNonExistingSmartBarcode(String idCode, long routeControlId) throws ServerArchipelException {
        // The placeholder item carries only the scanned code; processNewSmartBarcodeForScan
        // creates the real row later.
        UniqueItemNonPool ui = new UniqueItemNonPool();
        ui.setPrimaryID(idCode);
        
        RouteReturnsPO routeReturnsPO = new RouteReturnsPO(ui);
        routeReturnsPO.setFlag(1);
        int routeNumberFromSmartBarcode = SmartBarcodeUtils.getRouteNumber(idCode);
        // The DTO id holds the route number and its number holds the route day, as used in the
        // comparison below.
        DTONumber routeNumberAndDay = pdRoute.getRouteNumberAndDay(routeControlId);
        if (routeNumberAndDay == null) {
            throw new ServerArchipelException(res.getString("msgRouteInfoNotFound"));
        }
        // The code must match both route number and day. For example a code for route 12 scanned
        // on route 15 falls back to resolving the customer from the code's character sequence, and
        // that customer must have a stop on this route.
        if (routeNumberAndDay.getID() != routeNumberFromSmartBarcode || !SmartBarcodeUtils.validateRouteDay(idCode, routeNumberAndDay.getNumber())) {
            long customerId = getCustomerForSmartBarcodeCharSeq(idCode);
            // A customer id of zero or less means no customer could be derived from the code.
            if (customerId <= 0) {
                throw new ServerArchipelException(res.getString("msgNotScannedForRouteAndDay"));
            }
            List<Stop> stopsForCustomerInRouteControl = pdStop.getStopsForCustomerInRouteControl(customerId, routeControlId, true);
            if (ABSCollectionsUtils.isEmpty(stopsForCustomerInRouteControl)) {
                throw new ServerArchipelException(res.getString("msgNotScannedForRouteAndDay"));
            } else {
                // Customer found in route, so we can add a scan
                routeReturnsPO.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
                // The customer id is cached on the PO so validateAndBuildUI can reuse it without
                // another lookup.
                routeReturnsPO.setCustomerIdForSmartBarcode(customerId);
            }
        }
        
        return routeReturnsPO;
        
    }
    
    /**
     * Reuses the customer id stored by validateNonExistingSmartBarcode; otherwise resolves it by
     * sort sequence and stores it on the PO, so a later call on the same PO skips the lookup. The
     * wearer employment is then chosen for that customer.
     */
    public RouteReturnsPO validateAndBuildUI(RouteReturnsPO routeReturnsPO, long routeControlId, Date routeDate) throws ServerArchipelException {
        
        long customerId = -1;
        if (routeReturnsPO.getCustomerIdForSmartBarcode() > 0) {
            customerId = routeReturnsPO.getCustomerIdForSmartBarcode();
        } else {
            customerId = getCustomerForSmartBarcodeAndRouteControl(routeReturnsPO.getUniqueItemNonPool().getPrimaryID(), routeControlId);
            routeReturnsPO.setCustomerIdForSmartBarcode(customerId);
        }
        
        return selectWearerEmployment(routeReturnsPO, customerId, routeControlId, routeDate);
    }
    
    private long getCustomerForSmartBarcodeAndRouteControl(String idCode, long routeControlId) throws ServerArchipelException {
        // The sort sequence encoded in the code is matched as a string against this route
        // control's stops; exactly one customer must match, so zero gives msgCustomerNotFound and
        // two or more give msgMultipleCustomersFound.
        List<Long> foundCustomers = pdStop.getCustomerBySortSequence(routeControlId, String.valueOf(SmartBarcodeUtils.getSortSequence(idCode)));
        if (foundCustomers.isEmpty()) {
            throw new ServerArchipelException(res.getString("msgCustomerNotFound"));
        }
        if (foundCustomers.size() > 1) {
            throw new ServerArchipelException(res.getString("msgMultipleCustomersFound"));
        }
        
        return foundCustomers.get(0);
    }
    
    @Override
    public void processNewSmartBarcodeForScan(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException {
        // Creates the unique item for a new smart barcode, takes over one non-unique item of the
        // same wearer inventory together with its flag, and finds a stop for the customer when
        // none is known yet.
        UniqueItemNonPool uinp = routeReturnsPO.getUniqueItemNonPool();

        fillUniqueItemNonPool(uinp);
        
        UniqueItemFixedInfo uifi = createUniqueItemFixedInfo(uinp);
        uinp.setUniqueItemFixedInfo(uifi);        
        // The business unit is derived from the product and customer, so fillUniqueItemNonPool
        // must already have set both.
        uinp.setBusinessUnit(pdBusinessUnit.getBusinessUnitByProductAndCustomer(uinp.getProduct().getID(), uinp.getCustomer().getID()));
        // The id returned by create must be set before the two loads, which read the item back by
        // this id.
        uinp.setID(pdUniqueItem.create(uinp));
        pdUniqueItem.load(uinp);
        pdUniqueItemNonPool.load(uinp);
        
        // A positive flag id means the removed non-unique item carried a flag, which is copied to
        // the new unique item starting today.
        long flagID = deleteOneNonUniqueItemForWearerInventory(uinp.getWearerInventory().getID(), uinp.getID());
        if (flagID > 0) {
            UniqueItemFlag uif = new UniqueItemFlag(flagID);
            uif.setStartDate(Date.valueOf(LocalDate.now()));
            try {
                pdUniqueItemFlag.createUniqueItemFlag(uinp.getID(), uif);
            } catch (SQLException sqle) {
                // The SQL error is rethrown with its message and cause kept.
                throw new ServerArchipelException(sqle.getMessage(), sqle);
            }
        }
       
        // if no stop is known yet, look for the customer on the route
        if (routeReturnsPO.getStopIdForAddingItemToRoute() <= 0) {
            // The stop set during validation is kept; only a PO without one gets the first stop of
            // the customer in this route control.
            List<Stop> stopsForCustomerInRouteControl = pdStop.getStopsForCustomerInRouteControl(uinp.getCustomer().getID(), routeControlId, true);
            if (!ABSCollectionsUtils.isEmpty(stopsForCustomerInRouteControl)) {
                // Customer found in route, so we can add a scan
                routeReturnsPO.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
            }
        }
    }
    
    /**
     * Deletes one non unique item for the wearerInventory and updates the replacement 
     * work order. Also returns the flag ID if one was deleted.
     */
    public long deleteOneNonUniqueItemForWearerInventory(long wearerInventoryId, long uniqueItemID) throws ServerArchipelException {
        /* choose one nonscanneditem for this wearerInventory and delete it
           and use its replacementWorkOrder if it has any
        */
        long workOrderID = -1;
        long nonUniqueID = -1;
        long flagID = -1;
        // The map is read as one entry: its key is the chosen non-unique item id, or a value of
        // zero or less when none exists, and its value is that item's flag id.
        Map<Long, Long> nonUniqueAndFlagID = pdNonUniqueItem.getOneNonUniqueItemForWearerInventory(wearerInventoryId);
        nonUniqueID = nonUniqueAndFlagID.keySet().iterator().next();
        // When an item exists, its flag and replacement work order are read before it is removed;
        // otherwise CIRCINVENTORY of the WEARERINVENTORY row is raised by 1 and flagID stays -1.
        if(nonUniqueID > 0) { // some nonuniqueitem  exist
            flagID = nonUniqueAndFlagID.get(nonUniqueID);
            workOrderID = pdNonUniqueItem.getReplacementWorkOrder(nonUniqueID);
            pdNonUniqueItem.remove(nonUniqueID);
        } else {
            // if there are no nonuniqueitem existing just increment circinventory of wiRec
            pdNonUniqueItem.updateByAddingToColumn(
                    "WEARERINVENTORY", "WEARERINVENTORY_ID", wearerInventoryId, "CIRCINVENTORY", 1);
        }
        // A work order is found only when a non-unique item was removed; it is then moved onto the
        // new unique item's REPLACEMENTWORKORDER_ID.
        if (workOrderID > 0) {
            // use the workorder it had and update.
            pdNonUniqueItem.updateColumn("UNIQUEITEM", 
                    "REPLACEMENTWORKORDER_ID", uniqueItemID, workOrderID);
        }
        
        return flagID;
    }
    
    private String prepareErrorMessageWhenScannedOnAnotherRoute(long routeControlId) throws ServerArchipelException {
        // Builds msgScannedForRoute from the other route control's route number, description and
        // delivery date, formatted in the session locale.
        DTORouteDeliveryDateInfo dtoRouteInfo = pdRouteControl.getRouteInfoForRouteControl(routeControlId);
        String formattedDate = ABSStringUtils.getABSDateFormatted(session.getLocale(), dtoRouteInfo.getDeliveryDate());
        
        return MessageFormat.format(res.getString("msgScannedForRoute"), dtoRouteInfo.getRouteNumber(), dtoRouteInfo.getRouteDescription(), formattedDate);

    }
    
    /**
     * Books a validated PO: a null PO returns null, a PO without a unique item goes to the ragged
     * path, a negative id creates the item, and otherwise the item's stay is updated. A scan with
     * code 18 follows, then a route transaction when a stop id is set, then optionally the route
     * control return status.
     */
    public RouteReturnsPO processUniqueItemForScan(RouteReturnsPO routeReturnsPO, long routeControlId, boolean updateRouteControl) throws ServerArchipelException {
    
        if (routeReturnsPO == null) {
            return null;
        }
        UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
        
        if (ui == null) { // Ragged item
            return processRaggedItemForScan(routeReturnsPO);
        }
        if (ui.getID() < 0) {
            checkForMBYO(routeReturnsPO);
            processNewSmartBarcodeForScan(routeReturnsPO, routeControlId);
            // A newly created item was never scanned in RA.
            routeReturnsPO.setScannedInRA(false);
        } else {
            // For flag 3 the selected item is reloaded, and the stay update below uses the
            // reloaded item.
            if (routeReturnsPO.getFlag() == 3) {
                // load the real uniqueItem info
                routeReturnsPO.setUniqueItemNonPool((UniqueItemNonPool) loadUniqueItemForScan(routeReturnsPO.getUniqueItemNonPool().getID()));      
                // The local reference must follow the reloaded item, or the stay update and scan
                // below would use the stale PO item.
                ui = routeReturnsPO.getUniqueItemNonPool();
                routeReturnsPO.setScannedInRA(true);
                checkForMBYO(routeReturnsPO);
            }
            
            // The same cached stay (keys 1 and 45) is used for ragged items in
            // processRaggedItemForScan.
            long stayID = appServerCache.getStayID(1, 45, session.getLocale());
            ui.setStay(new Stay(stayID));
            
            // The timestamp returned by the stay update is set on the item before the scan is
            // built from it.
            Timestamp timestamp = pdUniqueItem.updateStayStatus(ui.getID(), ui.getStay().getID(), true);
            ui.setTimestamp(timestamp);
        }
        
        // The scan is built in both branches; for a new item it uses the item created and loaded
        // in processNewSmartBarcodeForScan.
        Scan scan = ui.makeScan(session.toUserSession(), 18L);
        
        pdScan.create(scan);
        
        // A stop id exists only for items added to this route during validation or creation, so
        // only those get a new route transaction; its id replaces any earlier one and RA is
        // cleared.
        if (routeReturnsPO.getStopIdForAddingItemToRoute() > 0) {
            routeReturnsPO.setRouteTransactionId(createRouteTransaction(routeReturnsPO, routeControlId));
            routeReturnsPO.setScannedInRA(false);
        }
        
        if (updateRouteControl) {
            // "NOWAIT" is passed as the lock mode, so a route control locked elsewhere is reported
            // through msgRouteBlockedTryLater after the scan was already written.
            updateRouteControlReturnStatus(routeControlId, 2, "NOWAIT");  
        }
        
        return routeReturnsPO;
    }
    
    /**
     * Ragged items get a scan with code 18, the cached status ("UI", "40") and the same stay as
     * unique items; no route transaction is created for them.
     */
    public RouteReturnsPO processRaggedItemForScan(RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
        
        if (routeReturnsPO.getRaggedItem() == null) {
            return null;
        }
        
        RaggedItem raggedItem = routeReturnsPO.getRaggedItem();
        
        long statusID = appServerCache.getStatusID("UI", "40", session.getLocale());
        long stayID = appServerCache.getStayID(1, 45, session.getLocale());
        Scan scan = raggedItem.makeScan(session.toUserSession(), 18L, statusID, stayID);        
        pdScan.create(scan);
        
        return routeReturnsPO;
    }
    
    /**
     * Builds a type 804 route transaction on the given route control and the PO's stop, carrying
     * the item's primary id in stringValue1 and its id in numberValue1; it is created already
     * approved by the current user and returns the new id from create.
     */
    private long createRouteTransaction(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException {
        
        UniqueItemNonPool uinp = routeReturnsPO.getUniqueItemNonPool();
        LocalDateTime nowTS = LocalDateTime.now(); 
        
        RouteTransaction rt = new RouteTransaction();
        rt.setDeviceTransaction_ID(0);
        rt.setRouteControl(new RouteControl(routeControlId));
        rt.setStop(new Stop(routeReturnsPO.getStopIdForAddingItemToRoute()));
        rt.setRouteTransactionType(new RouteTransactionType(804L));
        rt.setWearer(uinp.getWearerEmployment().getWearer());
        rt.setWearerInventory(uinp.getWearerInventory());
        rt.setReasonCode(null);
        rt.setStringValue1(uinp.getPrimaryID());
        // dateValue1 takes its own now() call, so it can differ slightly from nowTS used for the
        // three timestamps below.
        rt.setDateValue1(LocalDateTime.now());
        rt.setNumberValue1(uinp.getID());
        rt.setNumberValue2(1);
        rt.setApprovalStatus(1);
        rt.setCreationSystemUserID(ServerSessionMgr.getCurrentSysUserID());
        rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
        rt.setImportedTimestamp(nowTS);
        rt.setPdaCreationTimestamp(nowTS);
        rt.setApprovalTimestamp(nowTS);
        rt.setMobileDevice(null);
        rt.setProcessStatus(0);
        rt.setProcessErrorMessage(null);
        return pdRouteTransaction.create(rt);
    }
    
    /**
     * Annotated to commit in a new transaction (REQUIRES_NEW propagation) and passes an empty lock
     * mode to processRouteComplete.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void processRouteCompleteForRCInvoicing(long routeControlId) throws ServerArchipelException {
        processRouteComplete(routeControlId, "");
    }
    
    /**
     * The return status is set to 3 first, so a busy route control fails with
     * msgRouteBlockedTryLater before any item is changed.
     */
    public void processRouteComplete(long routeControlId, String waitForLock) throws ServerArchipelException {
        
        updateRouteControlReturnStatus(routeControlId, 3, waitForLock);
        generateScanForCancellingUniqueItems(PROCEDURE_ROUTERETURN, routeControlId);
    }
    
    /**
     * Returns how many items had their status reverted. With smart barcodes, route returns also
     * fetch grade change transactions for the loaded codes; invoice loss charges leave that list
     * empty, so no replacement flag comes from grade changes. An unknown procedure value leaves
     * every list empty and returns 0.
     */
    public int generateScanForCancellingUniqueItems(int procedure, long uniqueItemsLoadingID) throws ServerArchipelException {
        List<Long> uniqueItemsForStatusUpdate = new ArrayList<>();

        if (hasSmartBarcodes) {
            List<DTOUniqueItemToBeProcessedRouteReturns> uniqueItemsToBeProcessed = new ArrayList<>();
            List<DTOUniqueItemToBeProcessedRouteReturns> scannedItemsWithGradeChange = new ArrayList<>();

            switch (procedure) {
                case PROCEDURE_ROUTERETURN:
                    uniqueItemsToBeProcessed = pdRouteReturns.getUniqueItemsToBeProcessed(uniqueItemsLoadingID);
                    List<String> smartBarCodes = uniqueItemsToBeProcessed.stream()
                                                 .map(ui -> ui.getUniqueItemPrimaryID())
                                                 .collect(Collectors.toList());
                    scannedItemsWithGradeChange = pdRouteReturns.getSmartBarCodesHavingGradeChangeTransaction(smartBarCodes, uniqueItemsLoadingID);
                    break;
                case PROCEDURE_INVOICELOSSCHARGE:
                    uniqueItemsToBeProcessed = pdUniqueItem.getUniqueItemsDTOForStatusUpdate(uniqueItemsLoadingID);
                    break;
            }

            // items whose idcode is not ten characters long only get their status reset
            uniqueItemsForStatusUpdate = uniqueItemsToBeProcessed.stream().filter(d->d.getUniqueItemPrimaryID().length() != 10).map(v-> v.getID()).collect(Collectors.toList());
            // get only the ones with idcodes length of 10 characters
            uniqueItemsToBeProcessed.removeIf(x->x.getUniqueItemPrimaryID().length() != 10);
            
            processSmartBarcodes(uniqueItemsToBeProcessed, scannedItemsWithGradeChange);
         } else {
            switch (procedure) {
                case PROCEDURE_ROUTERETURN:
                    uniqueItemsForStatusUpdate = pdRouteReturns.getUniqueItemsForStatusUpdate(uniqueItemsLoadingID);
                    break;
                case PROCEDURE_INVOICELOSSCHARGE:
                    uniqueItemsForStatusUpdate = pdUniqueItem.getUniqueItemsForStatusUpdate(uniqueItemsLoadingID);
                    break;
            }
         }
         
         // items with either uniqueItems or ragged items (idcode not having ten-character length)
         return createScanForCancellingStatusRouteReturn(uniqueItemsForStatusUpdate);

    }
    
    /**
     * Each item goes through the circulating inventory update of its wearer inventory; when that
     * call returns 0 a NonUniqueItem is created for the item. The unique item is removed in every
     * case.
     */
    public void processSmartBarcodes(List<DTOUniqueItemToBeProcessedRouteReturns> uniqueItemsToBeProcessed, List<DTOUniqueItemToBeProcessedRouteReturns> scannedItemsWithGradeChange) throws ServerArchipelException {

        for (DTOUniqueItemToBeProcessedRouteReturns dto : uniqueItemsToBeProcessed) {
            
           if (pdWearerInventory.updateWearerInventoryCircInventory(dto.getWearerInventoryID()) == 0) { 

             boolean isReplacementFlagAllowed = scannedItemsWithGradeChange.stream()
              .anyMatch(item -> 
                 item.getUniqueItemPrimaryID().equals(dto.getUniqueItemPrimaryID()) && item.getWearerInventoryID() == dto.getWearerInventoryID()
              );
            
            dto.setReplacementFlagAllowed(isReplacementFlagAllowed);
            
            createNonUniqueItem(dto);
          }
            
            pdUniqueItem.remove(dto.getID());
        }
    }
    
    private void createNonUniqueItem(DTOUniqueItemToBeProcessedRouteReturns dto) throws ServerArchipelException {
        NonUniqueItem nonUniqueItem = new NonUniqueItem();
        
        // A missing issue date becomes today.
        nonUniqueItem.setIssueDate(dto.getIssueDate() != null ? dto.getIssueDate() : Date.valueOf(LocalDate.now()));
        // decide the sequenceNr
        int sequenceNr = pdNonUniqueItem.getMaxSequenceForWearerInventory(dto.getWearerInventoryID());
        // The new item gets the next sequence in its wearer inventory; for example a current
        // maximum of 4 gives 5.
        nonUniqueItem.setSequenceNumber(sequenceNr + 1);
        nonUniqueItem.setReasonCode(new ReasonCode(dto.getReasonCodeID()));
        nonUniqueItem.setWearerInventory(new WearerInventory(dto.getWearerInventoryID()));
        setFlag(dto, nonUniqueItem);
        nonUniqueItem.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
        nonUniqueItem.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        nonUniqueItem.setStartRentDate(Date.valueOf(LocalDate.now()));
        pdNonUniqueItem.create(nonUniqueItem);
    }
    
    /**
     * Picks the first matching auto flag: 8 when the wearer end date is set and not after the
     * wearer inventory end date, 24 when only the wearer inventory end date is set, 4 for a
     * replacement, 7 when both dates are the ABS max date. For example a set wearer end date, an
     * open wearer inventory and no replacement match none, so the flag stays null.
     */
    private void setFlag(DTOUniqueItemToBeProcessedRouteReturns dto, NonUniqueItem nonUniqueItem) {
        Flag flag = null;
        Date flagStartDate = null;
        // Check Wearer end date
        if (!ABSServerUtils.isABSMaxDate(dto.getWearerEndDate()) && 
                ABSDateUtils.compareSQLDates(dto.getWearerEndDate(), dto.getWearerInventoryEndDate()) <= 0) {
                flag = appServerCache.getAutoFlag(8);
                flagStartDate = dto.getWearerEndDate();
        } else if ( !ABSServerUtils.isABSMaxDate(dto.getWearerInventoryEndDate())){
            // Check Wear Inventory end date
            flag = appServerCache.getAutoFlag(24);
            flagStartDate = dto.getWearerInventoryEndDate();
        } else if (dto.getReplacementWorkOrderID() > 0 || dto.isReplacementFlagAllowed()) { 
            /* replacement: the item has a replacement work order
            or the garment was returned after a grade change
            */
            flag = appServerCache.getAutoFlag(4);
            // Replacement and open-ended flags start today; end-date flags start on the end date.
            flagStartDate = Date.valueOf(LocalDate.now());
        } else if (ABSServerUtils.isABSMaxDate(dto.getWearerEndDate()) && ABSServerUtils.isABSMaxDate(dto.getWearerInventoryEndDate())) {
            flag = appServerCache.getAutoFlag(7);
            flagStartDate = Date.valueOf(LocalDate.now());
        }
        nonUniqueItem.setFlag(flag);
        nonUniqueItem.setFlagStartDate(flagStartDate);
    }
    
    /**
     * For each id the status is reverted, the item reloaded from both tables and a scan with code
     * 0 written. For a length-10 smart barcode the scan time is the stay change date plus the id
     * code sequence in seconds; for example a stay change at 10:00:00 and sequence 3 give
     * 10:00:03.
     */
    public int createScanForCancellingStatusRouteReturn(List<Long> uniqueItemsForStatusUpdate) throws ServerArchipelException {
        for (Long uniqueItemId : uniqueItemsForStatusUpdate) {
            pdUniqueItem.updateStatusToPreviousStatus(uniqueItemId);
            
            UniqueItemNonPool ui = new UniqueItemNonPool(uniqueItemId);
            pdUniqueItem.load(ui);
            pdUniqueItemNonPool.load(ui);
            
            Scan scan = ui.makeScan(session.toUserSession(), 0);
            if (hasSmartBarcodes && ui.getPrimaryID().length() == 10) {                    
                scan.setScanTimestamp(ui.getStayChangeDate() != null
                    ? Timestamp.from(ui.getStayChangeDate().toInstant().plusSeconds(ui.getIdCodeSequenceNumber()))
                    : Timestamp.valueOf(LocalDateTime.now().plusSeconds(ui.getIdCodeSequenceNumber())));
            }
            pdScan.create(scan);
        }
        return (uniqueItemsForStatusUpdate != null ? uniqueItemsForStatusUpdate.size() : 0);
    }

    public void updateRouteControlReturnStatus(long routeControlID, int returnStatus, String waitForLock) throws ServerArchipelException {
        try {
            // The row lock is taken in the given wait mode before the update; only
            // ResourceBusyException becomes the user message, and any other error propagates
            // unchanged.
            pdRouteControl.lockRouteControl(routeControlID, waitForLock);
            pdRouteControl.updateRouteControlReturnStatus(routeControlID, returnStatus);
        } catch (ResourceBusyException e) {
            throw new ServerArchipelException(res.getString("msgRouteBlockedTryLater"), e);
        }
    }
}
