package obvatia.bl.delivery;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

    private ABSResourceBundle res;
    private Session session = ServerSessionMgr.getCurrentSession();
    private PDDistributionPoint pdDistributionPoint;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDStandardDelivery pdStandardDelivery;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDRouteStop pdRouteStop;
    private PDRouteControl pdRouteControl;
    private PDStockCountScheduleDist pdStockCountScheduleDist;
    private boolean hasAutoReplDiff;
    private int srcNoDelivery;

    public static class HelperDay {
        private Date date;
        private int closeStatus;

        HelperDay(Date date, int closeStatus) {
            this.date = date;
            this.closeStatus = closeStatus;
        }

        public Date getDate() {
            return date;
        }

        public int getCloseStatus() {
            return closeStatus;
        }
    }

    public RouteControl createNewRouteControl(Route route, Date deliveryDate, Plant plant, int packingstatus) throws ServerArchipelException {
        // The ID -1 marks a route control that is not stored yet. The already-created check below
        // may load an existing record and replace it.
        RouteControl routeControl = new RouteControl(-1);

        // A null plant falls back to the plant of the session's current business unit.
        if (plant != null) {
            routeControl.setPlant(plant);
        } else {
            routeControl.setPlant(session.getCurrentBusinessUnit().getPlant());
        }
        routeControl.setDrivingDate(deliveryDate);
        routeControl.setRoute(route);
        routeControl.setOriginalDrivingDate(deliveryDate);

        routeControl.setPackingstatus(packingstatus);
        routeControl.setSettlementstatus(1);
        routeControl.setSoilcountstatus(1);
        routeControl.setInvoicesGenStatus(1);
        routeControl.setSoilTicketPrinted(false);
        routeControl.setRouteListPrinted(false);
        routeControl.setDriver(route.getDriver());
        // Only a packing day with a positive ID is copied. Otherwise the packing day is cleared to
        // null.
        if(route.getPackingDay() != null && route.getPackingDay().getID() > 0){
            routeControl.setPackingDay(route.getPackingDay());
        } else {
            routeControl.setPackingDay(null);
        }
        routeControl.setPackingDeadline(route.getPackingDeadLine());
        routeControl.setLoadingDock(route.getLoadingDock());

        routeControl.setStartTime(null);
        routeControl.setReturnDate(null);
        routeControl.setReturnTime(null);

        // A new route control starts with all charge, cash-on-delivery and collection totals at
        // zero.
        routeControl.setTotalChargePreBilled(0);
        routeControl.setTotalChargeMinusAdj(0);
        routeControl.setTotalChargePlusAdj(0);
        routeControl.setTotalChargeUndelivered(0);
        routeControl.setTotalChargePayThisAmnt(0);

        routeControl.setTotalCodPreBilled(0);
        routeControl.setTotalCodMinusAdj(0);
        routeControl.setTotalCodPlusAdj(0);
        routeControl.setTotalCodUndelivered(0);
        routeControl.setTotalCodPayThisAmnt(0);
        routeControl.setTotalCodDelayed(0);

        routeControl.setTotalCashCollected(0);
        routeControl.setVoucherAmount(0);
        routeControl.setOverageAmount(0);
        routeControl.setTotalChargeCollections(0);

        routeControl.setTruck(route.getTruck());

        routeControl.setScrutinyStatus(10);
        routeControl.setPackingNoteGeneration(1);

        // Looking up an existing control for the same route and date must come first. If one is
        // found, its ID is positive and no duplicate is created.
        pdRouteControl.checkRouteControlAlreadyCreatedAndLoadInfo(routeControl);

        if (routeControl.getID() <= 0) {
            routeControl.setID(pdRouteControl.create(routeControl));
        }
        return routeControl;
    }


    /**
     * Runs in its own transaction that is committed on return, so each customer's notes are stored
     * independently of the calling loop.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void processCustomer(ProxyCallbackProgressListener proxyPL, DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally) throws Exception {
        try {
            ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();

            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

            DTOProcessRouteStop dtoProcessRouteStop = dtoProcessCustomerTransactionally.getDtoProcessRouteStop();
            Customer customer = dtoProcessCustomerTransactionally.getCustomer();
            Date deliveryDate = dtoProcessCustomerTransactionally.getDeliveryDate();

            // Throws when the customer has no visit on the delivery date. This check applies only
            // when the route stop is absent or already stored, and no stored stop is given. A
            // stored stop bypasses the visit check.
            if (((dtoProcessCustomerTransactionally.getRouteStop() == null) || (dtoProcessCustomerTransactionally.getRouteStop().getID() > 0))
                    && ((dtoProcessCustomerTransactionally.getStop() == null) || (dtoProcessCustomerTransactionally.getStop().getID() <= 0))
                    && (!deliverySchemeProcedures.isCustomerVisited(deliveryDate, customer.getID(), false))) {
                throw (new ServerArchipelException("Customer is not visited on this date !", ""));
            }

            // Only a route stop with a positive ID exists in storage, so only that one is reloaded
            // before its delivery point is read.
            if ((dtoProcessCustomerTransactionally.getRouteStop() != null) && (dtoProcessCustomerTransactionally.getRouteStop().getID() > 0)) {
                pdRouteStop.loadInfo(dtoProcessCustomerTransactionally.getRouteStop());
            }

            long deliveryPointID = getStopDeliveryPoint(dtoProcessCustomerTransactionally.getRouteStop(), dtoProcessCustomerTransactionally.getStop(), dtoProcessCustomerTransactionally.isCheckDeliveryPoint());

            PackingNote bulkPackingNote = null;
            if (customer.isBulkDelivery()) {
                bulkPackingNote = createBulkPackingNote(proxyPL, customer, dtoProcessRouteStop.getProcessBU(),
                        dtoProcessCustomerTransactionally.getBulkDeliveryDate(), dtoProcessCustomerTransactionally.getPackDeadlineDate(),
                        dtoProcessRouteStop.getProductionDate(), dtoProcessCustomerTransactionally.getStop());
            }


            DTOGetStandardDelivery dtoGetStandardDelivery = new DTOGetStandardDelivery();
            dtoGetStandardDelivery.setCustomerID(customer.getID());
            dtoGetStandardDelivery.setDeliveryDate(deliveryDate);
            dtoGetStandardDelivery.setCleanReturn(false);
            dtoGetStandardDelivery.setMinPackingDepartmentCode(dtoProcessRouteStop.getMinPackingDepartmentCode());
            dtoGetStandardDelivery.setMaxPackingDepartmentCode(dtoProcessRouteStop.getMaxPackingDepartmentCode());
            dtoGetStandardDelivery.setMinDepartmentNo(dtoProcessCustomerTransactionally.getMinDepartmentCode());
            dtoGetStandardDelivery.setMaxDepartmentNo(dtoProcessCustomerTransactionally.getMaxDepartmentCode());
            dtoGetStandardDelivery.setMinDipNo(dtoProcessCustomerTransactionally.getMinDistributionPointNo());
            dtoGetStandardDelivery.setMaxDipNo(dtoProcessCustomerTransactionally.getMaxDistributionPointNo());
            dtoGetStandardDelivery.setTruckLoadSort(dtoProcessCustomerTransactionally.isTruckPosSort());
            dtoGetStandardDelivery.setDeliveryPointID(deliveryPointID);
            dtoGetStandardDelivery.setProcessingPlantID(dtoProcessCustomerTransactionally.getDtoProcessRouteStop().getProcessBU().getPlant().getID());

            ArrayList<StandardDelivery> standardDeliveries = pdStandardDelivery.getStandardDeliveries(dtoGetStandardDelivery);

            // With no standard deliveries, the method returns after a warning. The no-delivery
            // product list pass is then skipped as well.
            if (standardDeliveries.isEmpty()) {
                proxyPL.setWarningMessage("\t" + res.getString("No_data_found_1"));
                return;
            }

            proxyPL.setNoOfSubunitsBar(standardDeliveries.size());

            // One DTO object is shared by all standard deliveries. Per-department fields are
            // overwritten on each pass before processing.
            DTOProcessStandardDelivery dtoProcessStandardDelivery = buildDTOProcessStandardDelivery(dtoProcessCustomerTransactionally, dtoProcessRouteStop, deliveryDate, bulkPackingNote);
            Department lastDepartment = null;
            for (StandardDelivery stdDelivery : standardDeliveries) {
                // The customer is attached to each department here, because checkNonBusinessDays
                // reads the quantity definition through the department's customer.
                stdDelivery.getDistributionPoint().getDepartment().setCustomer(customer);
                // A delayed standard delivery is only processed when it belongs to the last processed department
                if (!hasDaysPriorToDeltoGenPacN() || !isStandardDeliveryDaysPriorDelayed(proxyPL, deliveryDate, stdDelivery)
                        || (lastDepartment != null && lastDepartment.equals(stdDelivery.getDistributionPoint().getDepartment()))) {
                    lastDepartment = stdDelivery.getDistributionPoint().getDepartment();

                    NonBusinessDay nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery.getDistributionPoint().getDepartment(), deliveryDate);

                    if (isDepartmentOK(proxyPL, dtoProcessRouteStop, stdDelivery, nbd)) {
                        prepareDTOProcessStandardDeliveryForDepartmentOK(customer, deliveryDate, dtoProcessStandardDelivery, stdDelivery,
                                nbd);

                        generatePackNotes.addAll(processStandardDelivery(proxyPL, dtoProcessStandardDelivery));
                    }
                }
                proxyPL.incrementSubUnitsBar();
            }

            // Product lists are only walked when the customer has exactly one distribution point.
            // With more than one, no single point owns the customer-level product lists.
            if (srcNoDelivery == 1 && !hasAutoReplDiff && pdDistributionPoint.getNoDistrPointsPerCustomer(customer.getID(), true) == 1) {
                generatePackingNoteForPLPCList(proxyPL, generatePackNotes, dtoProcessRouteStop, customer, deliveryDate, dtoProcessStandardDelivery);
            }


        } catch (ProcessCancelledException pce) {
            throw (pce);
        } catch (SeqNextValFailure snvfe) {
            throw (snvfe);
        }

    }

    private boolean isDepartmentOK(ProxyCallbackProgressListener proxyPL, DTOProcessRouteStop dtoProcessRouteStop, StandardDelivery stdDelivery,
            NonBusinessDay nbd) throws ServerArchipelException {
        boolean departmentOK = checkNonBusinessDays(stdDelivery, nbd);
        if (!departmentOK) {
            proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": " + getNonBusinessDayStatus(nbd));
        } else if (dtoProcessRouteStop.isSkipDepartments()) {
            departmentOK = checkDepartment(proxyPL, dtoProcessRouteStop, stdDelivery);
        }
        return departmentOK;
    }

    private void prepareDTOProcessStandardDeliveryForDepartmentOK(Customer customer, Date deliveryDate,
            DTOProcessStandardDelivery dtoProcessStandardDelivery, StandardDelivery stdDelivery, NonBusinessDay nbd)
            throws ServerArchipelException {
        ArrayList<HelperDay> helperDates = null;
        // Helper dates are built only for standard quantity definition 2; for all other
        // definitions they stay null.
        if (customer.getStandardQtyDefinition() == 2) {
            helperDates = buildHelperDatesPerDepartment(deliveryDate, stdDelivery.getDistributionPoint().getDepartment(), nbd, pdNonBusinessDay);
        }

        boolean firstDeliveryOfWeek = isFirstDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint().getDepartment());
        boolean lastDeliveryOfWeek = isLastDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint().getDepartment());

        dtoProcessStandardDelivery.setFirstDeliveryOfWeek(firstDeliveryOfWeek);
        dtoProcessStandardDelivery.setLastDeliveryOfWeek(lastDeliveryOfWeek);
        dtoProcessStandardDelivery.setHelperDates(helperDates);
        dtoProcessStandardDelivery.setStdDelivery(stdDelivery);
    }

    private void generatePackingNoteForPLPCList(ProxyCallbackProgressListener proxyPL, ArrayList<PackingNote> generatePackNotes,
            DTOProcessRouteStop dtoProcessRouteStop, Customer customer, Date deliveryDate,
            DTOProcessStandardDelivery dtoProcessStandardDelivery) throws Exception {
        proxyPL.setMessage(res.getString("Processing_SRC_NO_Delivery"));

        DTOGetActivePLPCListPerDate dtoPlpc = new DTOGetActivePLPCListPerDate();
        dtoPlpc.setCustomerID(customer.getID());
        dtoPlpc.setDateActive(deliveryDate);
        dtoPlpc.setBusinessUnitID(dtoProcessRouteStop.getProcessBU().getID());
        dtoPlpc.setDistributionPointID(-1);
        dtoPlpc.setExcludeTOM(Collections.emptyList());
        dtoPlpc.setPlpcToBeSkipped(0);
        dtoPlpc.setAddRQA(false);

        ArrayList<ProductListPerCustomer> plpcList = pdProductListPerCustomer
                .getAllActiveProductListPerCustomerPerDate(dtoPlpc, false);

        // Lines already taken by generated notes are removed from the product list first, so the
        // no-delivery pass does not process them a second time.
        if (!plpcList.isEmpty() && (generatePackNotes != null) && (!generatePackNotes.isEmpty())) {
            deleteAlreadyProcessedPLPC(plpcList, generatePackNotes);
        }

        // Only source methods 2 and 3 take part in the no-delivery pass; all other methods are
        // dropped here.
        List<ProductListPerCustomer> filteredPLPCList =
                plpcList.stream()
                        .filter((plpc) -> (plpc.getSrcMethod() == 3
                                || plpc.getSrcMethod() == 2))
                        .collect(Collectors.toList());

        boolean invoiceWhenNoSoilCount = true;

        for (ProductListPerCustomer plpc : filteredPLPCList) {
            plpc.setCustomer(customer);
            // The flag is reset for each product list entry, because one entry's skip must not
            // carry over to the next.
            invoiceWhenNoSoilCount = true;
            proxyPL.setMessage("\t" + res.getString("Product_Code") + " " + plpc.getProduct().getCode() + ", " + res.getString(
                    "Size") + " " + plpc.getSizeDefinition().getCode() + ", " + res.getString("Finishing_Method") + " " + plpc.getFinishingMethod().getCode() + ", " + res.getString("SrcMethod") + " " + plpc.getSrcMethod());
            if (generatePackNotes != null && !generatePackNotes.isEmpty()) {

                // Every generated note is checked. Matching lines with a delivered or
                // auto-replacement quantity are removed from that note, and the entry is not
                // processed.
                for (PackingNote pn : generatePackNotes) {
                    invoiceWhenNoSoilCount =
                            skipAlreadyDeliveredProduct(proxyPL, invoiceWhenNoSoilCount, plpc, pn);
                }
            }

            if (invoiceWhenNoSoilCount) {
                // The restriction is set to -1 and the standard delivery is cleared, so processing
                // works from the product list entry and not from a department delivery.
                dtoProcessStandardDelivery.setSsRestrictGeneratePN(-1);
                dtoProcessStandardDelivery.setPlpc(plpc);
                dtoProcessStandardDelivery.setStdDelivery(null);

                // The list is normally non-null here. The null branch assigns to the local
                // parameter only, so the caller's list is not updated.
                if (generatePackNotes == null) {
                    generatePackNotes = processStandardDelivery(proxyPL, dtoProcessStandardDelivery);
                } else {
                    generatePackNotes.addAll(processStandardDelivery(proxyPL, dtoProcessStandardDelivery));
                }
            }
        }

        if (generatePackNotes == null || generatePackNotes.isEmpty()) {
            proxyPL.setMessage(res.getString("_No_products_to_be"));
        }
    }

    private boolean skipAlreadyDeliveredProduct(ProxyCallbackProgressListener proxyPL, boolean invoiceWhenNoSoilCount,
            ProductListPerCustomer plpc, PackingNote pn) {
        List<PackingNoteLine> pnLines = pn.getAllPackingNoteLines();
        if (pnLines != null && !pnLines.isEmpty()) {
            Iterator<PackingNoteLine> itPnLine = pnLines.iterator();
            while (itPnLine.hasNext()) {
                PackingNoteLine pnl = itPnLine.next();

                if (isPNLForPLPC(plpc, pnl)) {
                    // Only lines with a nonzero delivered or auto-replacement quantity count as
                    // already delivered. Lines where both are zero stay and do not block the
                    // entry.
                    if (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0) {
                        // The line is removed through the iterator, which avoids a
                        // ConcurrentModificationException on the note's line list. This changes
                        // the list returned by the note.
                        itPnLine.remove();
                        invoiceWhenNoSoilCount = false;
                        proxyPL.setMessage("\t" + res.getString("product_skipped") + res.getString("because_a_packing") + " : " + pn.getNoteNumber());
                    }
                }
            }
        }
        return invoiceWhenNoSoilCount;
    }

    private DTOProcessStandardDelivery buildDTOProcessStandardDelivery(
            DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally, DTOProcessRouteStop dtoProcessRouteStop,
            Date deliveryDate, PackingNote bulkPackingNote) {
        //Build DTOProcessStandardDelivery
        DTOProcessStandardDelivery dtoProcessStandardDelivery = new DTOProcessStandardDelivery();
        dtoProcessStandardDelivery.setRouteControl(dtoProcessRouteStop.getRouteControl());
        // The route is taken from the route control when there is one, and is null otherwise.
        dtoProcessStandardDelivery.setRoute(
                (dtoProcessRouteStop.getRouteControl() != null ? dtoProcessRouteStop.getRouteControl().getRoute() : null));
        dtoProcessStandardDelivery.setRouteStop(dtoProcessCustomerTransactionally.getRouteStop());
        dtoProcessStandardDelivery.setStop(dtoProcessCustomerTransactionally.getStop());
        dtoProcessStandardDelivery.setProcessBU(dtoProcessRouteStop.getProcessBU());
        dtoProcessStandardDelivery.setDeliveryDate(deliveryDate);
        dtoProcessStandardDelivery.setPackDeadlineDate(dtoProcessCustomerTransactionally.getPackDeadlineDate());
        dtoProcessStandardDelivery.setProductionDate(dtoProcessRouteStop.getProductionDate());
        dtoProcessStandardDelivery.setStdDelOnly(dtoProcessCustomerTransactionally.isStdDelOnly());
        dtoProcessStandardDelivery.setMinPackingDepartmentCode(dtoProcessRouteStop.getMinPackingDepartmentCode());
        dtoProcessStandardDelivery.setMaxPackingDepartmentCode(dtoProcessRouteStop.getMaxPackingDepartmentCode());
        dtoProcessStandardDelivery.setBulkPackingNote(bulkPackingNote);
        dtoProcessStandardDelivery.setIncludeHolidayUsageFactor(dtoProcessCustomerTransactionally.isIncludeHolidayUsageFactor());
        dtoProcessStandardDelivery.setSsRestrictGeneratePN(dtoProcessRouteStop.getSsRestrictGeneratePN());
        dtoProcessStandardDelivery.setFromExchangeCart(dtoProcessRouteStop.isFromExchangeCart());
        dtoProcessStandardDelivery.setSplitByReference(dtoProcessRouteStop.isSplitByReference());

        // The deliveries type is always 1 for this path.
        dtoProcessStandardDelivery.setDeliveriesType(1);
        dtoProcessStandardDelivery.setFilterForInternalBU(dtoProcessRouteStop.isFilterForInternalBU());

        return dtoProcessStandardDelivery;
    }

    private boolean checkDepartment(ProxyCallbackProgressListener proxyPL,
            DTOProcessRouteStop dtoProcessRouteStop, StandardDelivery stdDelivery)
            throws ServerArchipelException {
        ArrayList<Boolean> resultTwoElem = pdStockCountScheduleDist.isDepartmentPackedOnDay_IsStockCountFound(
                        stdDelivery.getDistributionPoint().getID(),
                        ABSDateUtils.getABSDayOfWeek(dtoProcessRouteStop.getProductionDate()),
                        dtoProcessRouteStop.getProductionDate());

        boolean departmentOK = true;
        // The first element tells whether the department is packed on the production day. Only
        // then does the second element, stock count found, decide the result. A missing second
        // element counts as not OK.
        if (Boolean.TRUE.equals(resultTwoElem.get(0))) {
            departmentOK = (resultTwoElem.size() == 2) && (resultTwoElem.get(1).booleanValue());
            if (!departmentOK) {
                proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": " + res.getString("Stock_Count_not"));
            }
        }
        return departmentOK;
    }

    private boolean checkNonBusinessDays(StandardDelivery stdDelivery, NonBusinessDay nbd) throws ServerArchipelException {
        // A department is usable when it has no non-business day, or when that day has close
        // status 3. Any other status blocks it unless the fallback below applies.
        boolean departmentOK = (nbd == null) || (nbd.getCloseStatus() == 3);
        // Only customers with standard quantity definition 2 may use a moved date. For them the
        // department is also OK when the date the closure moves to is open, or has status 3.
        if (!departmentOK && stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2) {
            // A zero move means the closure is not moved, so the department stays blocked.
            if ((nbd.getMoveDays()) != 0) {
                NonBusinessDay nonBusinessDaysForMovedDate = pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery.getDistributionPoint().getDepartment(),
                        nbd.getMovedDate());
                departmentOK = (nonBusinessDaysForMovedDate == null) || (nonBusinessDaysForMovedDate.getCloseStatus() == 3);
            }
        }
        return departmentOK;
    }

    /**
     * Status 1 is reported as closed. Any other status gets its message from
     * getCloseStatusErrorMessage.
     */
    private String getNonBusinessDayStatus(NonBusinessDay nbd) {
        return (nbd.getCloseStatus() == 1 ? res.getString("Closed") : getCloseStatusErrorMessage(
                nbd));
    }
}
