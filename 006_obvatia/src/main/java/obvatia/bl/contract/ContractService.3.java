package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.DTORouteVisitDate;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerCostReportPrice;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomer pdCustomer;
    private PDProduct pdProduct;
    private PDDistributionPoint pdDistributionPoint;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDWearer pdWearer;
    private PDUniqueItem pdUniqueItem;
    private PDWearerInventory pdWearerInventory;
    private PDRouteStop pdRouteStop;
    private PDRoute pdRoute;
    private PDClientProdFinishingMethod pdClientProdFinishingMethod;
    private PDCustomerCostReportPrice pdCustomerReportPrice;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public String updateProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice) throws ServerArchipelException {
        boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);

        int noCP = pdDistributionPoint.getNoDistrPointsPerCustomer(productListPerCustomer.getCustomerID());
        // Loads the stored state before saving so that every later change check compares against
        // the old values.
        ProductListPerCustomer oldPLPC = new ProductListPerCustomer(productListPerCustomer.getID());
        pdProductListPerCustomer.loadInfo(oldPLPC);

        // Switching the client filter from 0 to 1 removes the linked standard product and all
        // client finishing methods for this customer, product and finishing method, using the
        // stored old record's IDs.
        if (oldPLPC.getClientFilterStandardProductFm() == 0 && productListPerCustomer.getClientFilterStandardProductFm() == 1) {
            long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID());
            if (standardPLPCID > 0) {  //delete standard product that is associated to the nonStandard PLPC
                pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
            }

            pdClientProdFinishingMethod.removeAllForPLPC(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID(), oldPLPC.getFinishingMethod().getID());
        }

        // Only runs when the active date moves later or the inactive date moves earlier, that is
        // when the lifespan shrinks.
        if (ABSDateUtils.compareSQLDates(oldPLPC.getDateActive(), productListPerCustomer.getDateActive()) < 0
                || ABSDateUtils.compareSQLDates(oldPLPC.getDateInactive(), productListPerCustomer.getDateInactive()) > 0) {
            Date today = Date.valueOf(LocalDate.now());
            //inactivated case
            if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 5 && (ABSDateUtils.compareSQLDates(today, productListPerCustomer.getDateActive()) < 0 || ABSDateUtils.compareSQLDates(productListPerCustomer.getDateInactive(), today) < 0)) {
                processDeletingOrInactivatingResidentialPLPC(oldPLPC, false);
            }
        }

        if (updateActualCostReportPrice) {
            productListPerCustomer.setActualCostReportPrice((CustomerCostReportPrice) pdCustomerReportPrice.getActualPrice(productListPerCustomer.getID(), Date.valueOf(LocalDate.now())));
        }

        // Stored before the SDL, garment, quit and location updates, which all read the new
        // values.
        pdProductListPerCustomer.store(productListPerCustomer);

        pdProductListPerCustomer.updatePLPCForChargeRentOnStock(productListPerCustomer);

        addCustomerSpecialChargePerDelDaysForBM6(productListPerCustomer, productListPerCustomer.getCustomer().getLinenDeliveryDays());

        // Billing method 6 lines keep their SDL dates unchanged.
        if (productListPerCustomer.getBillingMethod() != 6) {
            updateSDLLifespan(productListPerCustomer, updateUnderlyingSDLEndDate, noCP);
        }

        //check if the customer uses a garment dispenser and the PLPC description has changed, then create GARMENT TRANSACTION
        pdCustomer.loadInfo(productListPerCustomer.getCustomer());
        if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
            pdProduct.loadInfo(productListPerCustomer.getProduct());
            if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2 &&
                    ((oldPLPC.getCustomDescription() == null && productListPerCustomer.getCustomDescription() != null) ||
                            (oldPLPC.getCustomDescription() != null && productListPerCustomer.getCustomDescription() == null) ||
                            (oldPLPC.getCustomDescription() != null && !oldPLPC.getCustomDescription().equals(productListPerCustomer.getCustomDescription())))) {
                //DESCRIPTION CHANGE garment transactions are created only if the description really changed
                createGDTransaction(31, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, -1, null,
                        "" + productListPerCustomer.getProduct().getDescription(getSession().getCurrentLanguage()), productListPerCustomer.getDateActive(), productListPerCustomer.getProduct().getID());
            }
        }

        if (quitMat)
            pdUniqueItem.putFlagForQuitMat(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getDateInactive(),
                    productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID());

        if (productListPerCustomer.isReactivate()) {
            long sizeStarID = pdProductListPerCustomer.getSpecialSizeID();
            pdWearerInventory.updateWearerInventoryReturnedQty(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(),
                    (productListPerCustomer.getSizeDefinition().getID() == sizeStarID ? -1 : productListPerCustomer.getSizeDefinition().getID()), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID());
        }
        // Null-aware location comparison, done in both directions, so that setting or clearing a
        // location also updates the SDL lines.
        if (hasBDE && ((productListPerCustomer.getLocation() != null && !productListPerCustomer.getLocation().equals(oldPLPC.getLocation())) || ((oldPLPC.getLocation() != null && !oldPLPC.getLocation().equals(productListPerCustomer.getLocation()))))) {
            pdStandardDeliveryLine.updateStandardDeliveryLineLocation(productListPerCustomer.getID(), productListPerCustomer.getLocation(), oldPLPC.getLocation());
        }

        // Applies only to the company whose short name matches the VEN code (case ignored) and
        // only when the residual value scheme was set, cleared or replaced.
        if (CustomerCode.VEN.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()) &&
                ((productListPerCustomer.getResidualValueScheme() != null && !productListPerCustomer.getResidualValueScheme().equals(oldPLPC.getResidualValueScheme())) ||
                        (oldPLPC.getResidualValueScheme() != null && !oldPLPC.getResidualValueScheme().equals(productListPerCustomer.getResidualValueScheme())))) {
            // A "*" size is sent as null; the same customer, product and size are used as both the
            // lower and upper bound, so only this line's range is recalculated.
            String sizeDef = "*".equals(productListPerCustomer.getSizeDefinition().getCode()) ? null : productListPerCustomer.getSizeDefinition().getCode();
            // A cleared scheme is sent as -1.
            long residualValueSchemeId = productListPerCustomer.getResidualValueScheme() == null ? -1 : productListPerCustomer.getResidualValueScheme().getID();
            RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
            r.doRecalculate(null, productListPerCustomer.getCustomer().getNumber(), productListPerCustomer.getCustomer().getNumber(),
                    productListPerCustomer.getProduct().getCode(), productListPerCustomer.getProduct().getCode(),
                    sizeDef, sizeDef,
                    null, null, false, residualValueSchemeId);
        }

        // Returns the BM6 message only when that module is on and BM6 data is attached; otherwise
        // null.
        if (hasModuleBillingMethod6() && productListPerCustomer.getPlpcBM6() != null) {
            return productListPerCustomer.getPlpcBM6().getMessageQMG();
        }
        return null;
    }

    private void updateSDLLifespan(ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, int noCP) throws ServerArchipelException {
        // With exactly one distribution point, both the SDL dates follow the line; with any other
        // count only the end date is copied, and only when the caller asks for it, since null
        // leaves the start date as is.
        if (noCP == 1) {
            pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), productListPerCustomer.getDateActive(), productListPerCustomer.getDateInactive());
        } else {
            if (updateUnderlyingSDLEndDate)
                pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), null, productListPerCustomer.getDateInactive());
        }
    }

    public Date getNextDeliveryDate(Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
    }

    public ArrayList getNextDeliveryDateAndRouteWithRouteStop(Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        // The result always has two entries: index 0 is the date and index 1 is the route or null.
        ArrayList list = new ArrayList(2);
        RouteStop rs;

        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);

        //check first if customer has at least one route stop or not
        if (pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant().getID()) <= 0) {
            list.add(firstDeliveryDate);
            list.add(null);
            return list;
        }

        rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID);
        if (rs != null) {
            list.add(firstDeliveryDate);
            list.add(rs.getRoute());
            // Returns the date of the first delivery, not the later date on which the route stop
            // was found; the route is the only part that comes from the search.
            return list;
        }

        date = firstDeliveryDate;
        // Searches day by day for at most 199 days after the first delivery date; if none of those
        // dates has a route stop, the first delivery date is still returned with a null route.
        for (int contor = 1; contor < 200; contor++) {
            date = ABSDateUtils.getDatePlusDays(date, 1);
            Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
            rs = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
            if (rs != null) {
                list.add(firstDeliveryDate);
                list.add(rs.getRoute());
                return list;
            }
        }
        list.add(firstDeliveryDate);
        list.add(null);
        return list;
    }

    public Date getNextDeliveryDateWithRouteStop(Date date, long customerID, long departmentID,
                                                 int typeOfMerchandise,
                                                 boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            DTORouteVisitDate nextRouteVisitDate = deliverySchemeProcedures.getFirstVisitDateForCustomer(customerID, getSession().getCurrentBusinessUnit().getPlant().getID(), deliveryPointID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            if (nextRouteVisitDate == null) {
                return deliverySchemeProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
            } else {
                return nextRouteVisitDate.getVisitDate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(Date startDate, long processingPlantID, long customerID,
                                                                    int typeOfMerchandise,
                                                                    boolean checkNonBusinessDays,
                                                                    long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Plant processingPlant = new Plant(processingPlantID);

        //load first delivery date
        Date firstDeliveryDate = getNextDeliveryDateWithinTrans(startDate, customerID, -1, typeOfMerchandise, true, true, 1, deliveryPointID);

        // Type 3 is passed as given; a moved stop found here replaces the scheme date with the
        // driving date of its route control, and later its route stop and route are used instead
        // of the scheme lookup.
        Stop s = pdRoute.getNextDateFromMovedStops(startDate, firstDeliveryDate, customerID, 3, deliveryPointID);
        if (s != null)
            firstDeliveryDate = s.getRouteControl().getDrivingDate();

        DTORouteDeliveryDateInfo dto = null;
        //first check if the customer has at least one route stop, otherwise do not look for route stop
        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, processingPlantID);
        if (noOfRouteStops <= 0) {
            dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
            return dto;
        }

        //first check to see if on the delivery date there is a route visit to customer
        RouteStop routeStop = null;
        if (s != null)
            routeStop = s.getRouteStop();
        else
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID, processingPlant, 0L);

        if (routeStop != null) {//if there is, then return that route and that delivery date
            // A route stop found by scheme without a moved stop only counts when its route is
            // actually visited on that date; otherwise the date is returned with a null route.
            if (s == null && (routeStop.getRoute() == null || !pdRoute.isRouteStopVisited(firstDeliveryDate, customerID, routeStop.getRoute().getID()))) {
                dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
                return dto;
            }
            dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(), firstDeliveryDate);
            return dto;
        }

        //else search for dates from 1 to 200, whatever comes first
        Date deliveryDate = null;
        startDate = firstDeliveryDate;
        // Unlike the search in getNextDeliveryDateAndRouteWithRouteStop, a hit here returns the
        // later delivery date together with its route, and if no day within 199 days matches, the
        // result is null rather than a DTO.
        for (int contor = 1; contor < 200; contor++) {
            startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
            deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, -1, typeOfMerchandise, checkNonBusinessDays, -1, false);
            s = pdRoute.getNextDateFromMovedStops(startDate, deliveryDate, customerID, 3, deliveryPointID);
            if (s != null) {
                deliveryDate = s.getRouteControl().getDrivingDate();
                routeStop = s.getRouteStop();
            } else
                routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID, processingPlant, 0L);

            if (routeStop != null) {
                dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(), deliveryDate);
                return dto;
            }
        }
        return dto;
    }

    public Date getNextDeliveryDate(DeliverySchemeProcedures deliverySchemesProcedures, long wearerID, Date startDate, long customerID, long departmentID,
                                    int typeOfMerchandise,
                                    boolean checkNonBusinessDays) throws ServerArchipelException {
        long deliveryPointID = -1;
        Date nextDeliveryDate = null;

        // With a wearer, the delivery point comes from the wearer's employment and route visit
        // dates are preferred; without one, only the scheme date is used.
        if (wearerID > 0) {
            deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
            nextDeliveryDate = getNextDeliveryDateWithRouteStop(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);

        } else {
            nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
        }

        return nextDeliveryDate;
    }

    public Date getNextDeliveryDateWithinTrans(Date date, long customerID,
                                               long departmentID,
                                               int typeOfMerchandise,
                                               boolean checkNonBusinessDays, boolean lookForStopMovedin,
                                               long addNrDays, long deliveryPointID)
            throws ServerArchipelException {

        Date nextDeliveryDate = null;
        try {
            nextDeliveryDate = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            if (lookForStopMovedin) {
                Stop s = null;
                Stop sMovedOutForDate = null;
                boolean existsMovedOutStopForDate = false;
                // Moved-out stops are only checked when addNrDays is positive; with zero or less
                // the moved-in search always ends at the scheme delivery date.
                if (addNrDays > 0) { //look for a stop moved out on the given date
                    sMovedOutForDate = pdRoute.getNextDateFromMovedStops(date, null, customerID, 2, deliveryPointID);
                    existsMovedOutStopForDate = sMovedOutForDate != null;
                }
                //if the stop was moved out of today's delivery, look for moved-in stops up to the delivery after addNrDays
                if (addNrDays > 0 && existsMovedOutStopForDate
                        && ABSDateUtils.getDaysBetween(date, nextDeliveryDate) == 0) {
                    Date nextDeliveryDatePlusNr = getNextDeliveryDate(ABSDateUtils.getDatePlusDays(date, (int) addNrDays), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDatePlusNr, customerID, deliveryPointID);
                } else
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDate, customerID, deliveryPointID);
                if (s != null) {
                    nextDeliveryDate = s.getRouteControl().getDrivingDate();
                }
            }

        } catch (Exception ex) {
            nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
        }
        return nextDeliveryDate;
    }
}
