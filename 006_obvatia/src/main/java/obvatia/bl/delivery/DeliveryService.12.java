package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDContainer pdContainer;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDCustomerActivities pdCustomerActivities;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDWorkOrder pdWorkOrder;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDQualityGrade pdQualityGrade;
    private ContainerBillPerCustomerProcessing containerBillPerCustomerProcessing;

    /**
     * Builds the log line for a created note. The delivery date is always formatted as dd-MM-yyyy,
     * whatever the session locale.
     */
    private static String createAssignNotLinkedMessageLine(ABSResourceBundle res, PackingNote packingNote) {
        return res.getString("msgCreated_packing_or_delivery_note") + " " + packingNote.getNoteNumber() + " " +
               res.getString("Customer") + " " + packingNote.getDeliveryPoint().getCustomer().getNumber() + " " +
               res.getString("Delivery_date") + " " +
               new SimpleDateFormat("dd-MM-yyyy").format(packingNote.getDeliveryDate()) + ".";
    }

    /**
     * Logging is optional. A null logger makes both helpers do nothing.
     */
    private static void writeMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
        if (invoiceLogger != null) {
            invoiceLogger.writeMessage(message, true);
        }
    }

    private static void writeErrorMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
        if (invoiceLogger != null) {
            invoiceLogger.setErrorMessage(true, message);
        }
    }

    public ArrayList getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDep, String maxPlantDep, boolean showOnlyFromInternalBU) throws ServerArchipelException {
        return pdPackingNote.getPackingNotesForRouteControl(routeControl, minPlantDep, maxPlantDep, showOnlyFromInternalBU);
    }

    public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException {
        return pdPackingNote.hasAnyLinesNotBulk(packingNotesID);        
    }

    public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
        return pdPackingNote.getPackingNotesForPrintingPackers(packingNotes);
    }

    public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote) throws ServerArchipelException {
        // The DTO arrives with dates as longs. They are converted here before the generator reads
        // them.
        dtoGeneratePackingNote.setDeliveryDate(ABSDateUtils.fromLongToDate(dtoGeneratePackingNote.getLdeliveryDate()));
        dtoGeneratePackingNote.setProductionDate(ABSDateUtils.fromLongToDate(dtoGeneratePackingNote.getLproductionDate()));
        dtoGeneratePackingNote.setPackDeadlineDate(ABSDateUtils.fromLongToTime(dtoGeneratePackingNote.getLpackDeadlineDate()));
        PackingNoteGenerationRSC packingNoteGenerator = Main.getBean(PackingNoteGenerationRSC.class);
        packingNoteGenerator.setGeneratePrePackingNotes(dtoGeneratePackingNote.isGeneratePrePackingNotes());
        List<BusinessUnit> processingBusinessUnitList = new ArrayList<>();
        // With the internal business unit filter, notes are generated once per processing business
        // unit for the serviced plant. Otherwise only the session's current unit is used. An empty
        // list generates nothing.
        if (dtoGeneratePackingNote.isFilterForInternalBU()) {
            processingBusinessUnitList = pdCustomerActivities.getProcessingBUForInternalCalcAndPlant(getSession().getCurrentBusinessUnit().getID(),
                dtoGeneratePackingNote.getServicedPlantID());
        } else {
            processingBusinessUnitList.add(getSession().getCurrentBusinessUnit());
        }
        for (BusinessUnit processingBusinessUnit : processingBusinessUnitList) {
            try {
                // The same DTO and generator are reused for every business unit, with only the
                // processing unit swapped in between runs.
                dtoGeneratePackingNote.setProcessingBusinessUnit(processingBusinessUnit);
                packingNoteGenerator.generatePackingNotes(pl, dtoGeneratePackingNote);
            } catch (ProcessCancelledException pce) {
                ExceptionHandlerServer.addToLogOnly("Generate packing notes was cancelled by the user!");
                throw pce;
            }
        }
    }

    public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            // The setting is read once per run. Value 4 keeps each stop and sets its status to 1.
            // Any other value deletes the stop.
            int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
            proxyPL.setNoOfUnitsBar(notVisitedStops.size());
            StopVO stopVO;
            Stop stop;
            for (Iterator it = notVisitedStops.iterator(); it.hasNext();) {
                stopVO = null;
                stop = null;
                Object obj = it.next();
                // The list may mix StopVO and Stop objects. Anything that is not a StopVO is cast
                // to Stop.
                if (obj instanceof StopVO)
                    stopVO = (StopVO) obj;
                else
                    stop = (Stop) obj;
                proxyPL.setMessage((stopVO != null ? stopVO.getStopNo() : stop.getStopNumber()) + "\t\t" +
                                   (stopVO != null ? stopVO.getCustomerNo() : stop.getCustomer().getNumber()) + " " +
                                   (stopVO != null ? stopVO.getCustomerName() : stop.getCustomer().getName()));

                // Packing notes, cancelled work orders, soil tickets, proof-of-visit history and
                // contacts are unlinked before the stop is deleted or re-statused.
                pdPackingNote.unlinkPNFromStop(stopVO != null ? stopVO.getID() : stop.getID());
                pdWorkOrder.unlinkCancelledWOFromStop(stopVO != null ? stopVO.getID() : stop.getID());
                pdStop.unlinkFromStop(stopVO != null ? stopVO.getID() : stop.getID(), "SOILTICKET");
                pdStop.unlinkFromStop(stopVO != null ? stopVO.getID() : stop.getID(), "PROOFOFVISITHISTORY");
                pdStop.unlinkFromStop(stopVO != null ? stopVO.getID() : stop.getID(), "CONTACT");
                if (deleteNotVisitedStopsValue == 4)
                    pdStop.updateColumn("STOP", "STATUS", stopVO != null ? stopVO.getID() : stop.getID(), 1);
                else
                    pdStop.remove(stopVO != null ? stopVO.getID() : stop.getID());

                proxyPL.incrementBar();
            }
        } catch (ProcessCancelledException pce) {
            return;
        } catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex, "");
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    public void cancelPackingNotes(CallbackObject pl, List<DTOPackingNote> selectedPackingNotes, boolean restoreDV, String dialogCode) throws ServerArchipelException {
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CancelPackingNotes", getSession(), true);
        try {
            proxyPL.startProcess();
            List<PackingNote> packingNotes = getPackingNotesToCancel(selectedPackingNotes, proxyPL);
            proxyPL.setNoOfUnitsBar(packingNotes.size());
            proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle().getString("Note"), 20, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("Customer"), 25, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') +
                               ABSStringUtils.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));

            Status statusCancelled = new Status(appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            int cancelled = 0;
            int errors = 0;
            List<RouteControl> routeControls = new ArrayList<>();
            String packingNoteMessageText = getResourceBundle().getString("Packingnote1");
            // The column text is cut to 20 characters so it fits the fixed 20-wide columns of the
            // header written above; the shorter of the text length and 20 keeps substring from
            // throwing on short translations.
            String packingNoteMessageTextForOutPut = packingNoteMessageText.substring(0, Math.min(packingNoteMessageText.length(), 20));
            // Bulk note IDs are collected before the loop, from every linked note selected. The
            // duplicates are dropped, so each bulk note is re-evaluated once after all its linked
            // notes have been processed.
            List<Long> customerPNs = packingNotes.stream().filter(pn -> pn.isLinkedNote()).map(pn -> pn.getBulkPackingNoteID()).distinct().collect(Collectors.toList());
            for (PackingNote pn : packingNotes) {
                List pnlines = pdPackingNoteLine.loadAll(pn.getID());
                boolean isPNAlreadyInvoiced = false;
                if (pnlines != null && !pnlines.isEmpty()) {
                    isPNAlreadyInvoiced = Main.getBean(DeliveryNoteCancelLinesProcessing.class).existsAnyPackingNoteLineInvoiced(pnlines);
                }
                // A note with any invoiced line is reported and skipped before cancellation. It
                // does not count as cancelled or as an error, and its route control is not
                // refreshed.
                if (isPNAlreadyInvoiced) {
                    proxyPL.setErrorMessage(packingNoteMessageText + " " + pn.getNoteNumber() + " " + getResourceBundle().getString("msgPackingnote_already_invoiced"));
                    continue;
                }
                try {
                    Main.getBean(DeliveryNoteCanceller.class).cancel(proxyPL, pn, statusCancelled.getID(), restoreDV);
                    pn.setStatus(statusCancelled);
                    proxyPL.addProcessedObject(pn);
                    // The quantity update runs only after the cancel call has returned without
                    // throwing. A failed cancel leaves the lines untouched.
                    if (pnlines != null) {
                        Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pnlines);
                    }
                    Main.getBean(PackingNoteGenerator.class).outputMsg(proxyPL, pn, packingNoteMessageTextForOutPut, getResourceBundle().getString("msgCancelled"));
                    cancelled++;
                    // Route controls are gathered without duplicates and refreshed once after the
                    // loop. Refreshing per note would repeat the packing-status update for every
                    // note on the same route.
                    if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
                        routeControls.add(pn.getRouteControl());
                    }
                } catch (ServerArchipelException | ProcessCancelledException e) {
                    // Exact class comparison is used, so subclasses of ServerArchipelException
                    // other than RecordChangedException get no first line here. Only the padded
                    // summary line is written for them. A ProcessCancelledException is logged and
                    // counted as an error, and the loop moves on to the next note.
                    if (e.getClass() == RecordChangedException.class) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("Packingnote_is_locked"));
                    } else if (e.getClass() == ServerArchipelException.class) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + e.getMessage() + " " + ((ServerArchipelException) e).getOriginalMessage());
                    }
                    proxyPL.setErrorMessage(ABSStringUtils.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') +
                                            ABSStringUtils.rightPad((pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName()), 25, ' ') +
                                            ABSStringUtils.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') +
                                            ABSStringUtils.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ') +
                                            ABSStringUtils.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') +
                                            ABSStringUtils.rightPad(packingNoteMessageTextForOutPut, 20, ' ') +
                                            ABSStringUtils.rightPad(packingNoteMessageTextForOutPut, 20, ' '));
                    errors++;
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancelled"));
                }
                proxyPL.incrementBar();
            }
            // This step runs after every note has been attempted, including the ones that failed,
            // so routes with partial cancellations are still updated.
            for (RouteControl rc : routeControls) {
                pdRouteControl.updateRouteControlPackingStatus(rc);
            }
            // This runs after all cancellations, so a bulk note is judged only once every linked
            // note in this batch has been handled.
            if (customerPNs != null && !customerPNs.isEmpty()) {
                pdPackingNote.updateStatusCustomerPackingNoteWhenAllLinkedCancelled(customerPNs);
            }
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("notes_cancelled") + "," + errors + " " + getResourceBundle().getString("errors") + ".");
        } catch (Exception e) {
            proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancelled") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }
    }

    private List<PackingNote> getPackingNotesToCancel(List<DTOPackingNote> selectedPackingNotes, ProxyCallbackProgressListenerWithLogger proxyPL) {
        List<PackingNote> packingNotes = new ArrayList<>();
        for (DTOPackingNote dtoPN : selectedPackingNotes) {
            PackingNote pn = new PackingNote();
            try {
                pn.setID(dtoPN.getID());
                pdPackingNote.load(pn);
                // The client timestamp and user are only copied when the DTO carries a timestamp.
                // Otherwise the freshly loaded values stay, and concurrent-change detection relies
                // on them.
                if (dtoPN.getTimestamp() != null) {
                    pn.setTimestamp(dtoPN.getTimestamp());
                    pn.setSystemUserID(dtoPN.getSystemUserID());
                }
                // A note held by another workstation is reported and skipped. The check applies
                // only when both the note and the session have a workstation. A note that is free,
                // or a session without one, passes.
                if (pn.getInProcessAtWorkStation() != null && getSession().getWorkstation() != null &&
                    pn.getInProcessAtWorkStation().getID() != getSession().getWorkstationID()) {
                    proxyPL.setErrorMessage(getResourceBundle().getString("Packingnote1") + " " + pn.getNoteNumber() + " " + getResourceBundle().getString("msgPNProcessByAnotherWS"));
                } else {
                    // the linked notes of such a note are cancelled together with it
                    if (pn.getOrigin() == 16) {
                        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(dtoPN.getID());
                        for (PackingNote linkedNote : allLinkedNotes) {
                            pdPackingNote.load(linkedNote);
                            if (!packingNotes.contains(linkedNote)) {
                                packingNotes.add(linkedNote);
                            }
                        }
                    }
                    if (!packingNotes.contains(pn)) {
                        packingNotes.add(pn);
                    }
                }
            } catch (ServerArchipelException e) {
                proxyPL.setErrorMessage(getResourceBundle().getString("Error") + e.getMessage() + " " + e.getOriginalMessage());
            }
        }
        return packingNotes;
    }

    public long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        long packingNoteContainerID = pdPackingNoteContainer.create(packingNoteContainer);
        PackingNote pn = pdPackingNote.getPackingNoteMinimalInfo(packingNoteContainer.getPackingNoteID());
        // Stay-outscan and container billing apply only while the note has status code 30. For any
        // other status the container is stored and nothing further happens.
        if (pn.getStatus().getID() != appServerCache.getStatusID("PN", "30", getSession().getLocale())) {
            return packingNoteContainerID;
        }
        pdContainer.updateContainerStayOutscanForPackingNote(pn);

        // Rent and charge are booked only when the container billing module is licensed.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
            handleContainerChargeAndRent(pn.getDistributionPoint().getID(), pn.getDeliveryDate(), packingNoteContainer);
        }
        return packingNoteContainerID;
    }

    private void handleContainerChargeAndRent(long distributionPointID, java.sql.Date deliveryDate, PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        // Rent is created or updated before charge, each for just this one container on the note's
        // delivery point and date.
        containerBillPerCustomerProcessing.createOrUpdateContainerRentAtDelivery(distributionPointID, deliveryDate, List.of(packingNoteContainer));
        containerBillPerCustomerProcessing.createOrUpdateContainerChargeAtDelivery(distributionPointID, deliveryDate, List.of(packingNoteContainer));
    }

    public List<WorkOrderLine> getWOLForAddZeroLines(WorkOrder wo) {

        ArrayList<WorkOrderLine> wolZeroLine = new ArrayList<>();
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        boolean hasZipSalesEmployee = systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);

        // A work order number of 0 is passed as ID -1 to the line query. An order with a number
        // passes its own ID.
        long woID = -1;
        if (wo.getWorkOrderNumber() != 0) {
            woID = wo.getID();
        }
        try {
            List<WorkOrderLine> data = pdWorkOrderLine.getWOLForAddZeroLines(wo.getCustomer().getID(), woID);
            if (data != null) {
                Iterator<WorkOrderLine> it = data.iterator();
                while (it.hasNext()) {
                    WorkOrderLine wol = it.next();
                    // Lines without a requested grade get the high-priority quality grade, so
                    // every returned line has a grade.
                    if (wol.getRequestedGrade() == null) {
                        wol.setRequestedGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
                    }
                    // Each candidate line becomes a zero-quantity sales line on this order.
                    // Mounting, replace option and availability are reset to 0 or false, whatever
                    // the line held before.
                    wol.setQuantityOrdered(0);
                    wol.setWorkOrder(wo);
                    wol.setReasonCode(wo.getReasonCode());
                    wol.setSalesItem(true);
                    wol.setToBeMounted(false);
                    wol.setReplaceOption(0);
                    wol.setAvailability(0);
                    GenericPrice price = null;
                    ProductListPerCustomer plpc = new ProductListPerCustomer();
                    plpc.setCustomer(wo.getCustomer());
                    plpc.setProduct(wol.getProduct());
                    plpc.setSizeDefinition(wol.getSizeDefinition());
                    plpc.setFinishingMethod(wol.getFinishingMethod());
                    int salesPriceOrigin = 0;
                    double salesPrice = 0;
                    // Price and discount are looked up with type 4 for this customer, product,
                    // size and finishing at today's date. When none is found, price and discount
                    // stay 0 and the origin stays 0.
                    price = pdPrices.findPrice(4, plpc, java.sql.Date.valueOf(LocalDate.now()), false);
                    if (price != null) {
                        // A price of priority 1 gives origin 2. Any other priority gives origin 1.
                        salesPriceOrigin = price.getPriority() == 1 ? 2 : 1;
                        salesPrice = price.getPrice();
                    }
                    wol.setSalesPrice(salesPrice);
                    wol.setSalesPriceOrigin(salesPriceOrigin);
                    GenericDiscount discount = null;
                    double discountPercentage = 0;
                    discount = pdPrices.findDiscount(4, plpc, java.sql.Date.valueOf(LocalDate.now()));
                    if (discount != null) {
                        discountPercentage = discount.getDiscount();
                    }
                    wol.setDiscount(discountPercentage);
                    // Sales employees 1 and 2 are filled only with the zip sales employee module.
                    // Without it they are left as loaded.
                    if (hasZipSalesEmployee) {
                        wol.setSalesEmployee1(pdWorkOrderLine.findSalesEmployee(-1, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 1));
                        wol.setSalesEmployee2(pdWorkOrderLine.findSalesEmployee(-1, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 2));
                    }
                    wolZeroLine.add(wol);
                }
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }

        return wolZeroLine;
    }
}
