package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStop;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

    private PDRouteControl pdRouteControl;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDRouteTransaction pdRouteTransaction;
    private PDSoilTicket pdSoilTicket;
    private PDStop pdStop;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> rcIds) throws ServerArchipelException {
        List<StopVO> ret = new ArrayList<>();
        int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
        for (Long id : rcIds) {
            // Each route control gets its own copy so the condition added here does not accumulate
            // on the caller's criteria.
            SelectionCriteria localSC = (SelectionCriteria) sc.makeCopy();
            localSC.addCondition("routeControl", 1, id, 9);
            // When the setting is 4 the selection criteria are not used and only not-visited stops
            // are returned for each route control.
            if(deleteNotVisitedStopsValue == 4) {
                ret.addAll(pdStop.getNotVisitedStops(id));
            } else {
                ret.addAll(pdStop.getCollection(localSC, true, id, false));
            }
        }
        return ret;
    }

    public List<ReportParam> paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, int noOfCopies, boolean sampleInvoice) throws ServerArchipelException {
        List<ReportParam> parameters = new ArrayList<ReportParam>();
        Iterator it = invoices.iterator();
        InvoiceHeader invoiceHeader = null;
        HashMap custListAR = new HashMap();
        ReportParam rp = null;
        boolean isBillingTabEU = systemSettingsAndModulesMgr.getIntSettingValue("BILLINGTAB") == 1;
        String companyName = databaseSettingsCache.getCompanyShortName();
        while (it.hasNext()) {
            // Reset each pass so a null invoice number in number mode skips the entry instead of
            // reusing the previous header.
            invoiceHeader = null;
            if (!passNumbers) {
                invoiceHeader = (InvoiceHeader) it.next();

            } else {
                Long invNr = (Long) it.next();
                if (invNr != null) {
                    invoiceHeader = new InvoiceHeader();
                    invoiceHeader.setInvoiceNumber(invNr);
                }
            }
            if(invoiceHeader != null) {
                int invoiceCopies = 0;
                // The report parameter is keyed on the number before the header is reloaded from
                // the database below.
                rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);
                // get invoice header
                if (sampleInvoice) {
                    invoiceHeader = pdInvoiceHeader.getDocumentHeaderByNumber(invoiceHeader.getInvoiceNumber(), 8);
                } else {
                    invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());
                }
                //get customer
                Customer cust = (Customer) pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader.getID());
                CustomerBillingInfo customerBillingInfo = cust.getCustomerBillingInfo();
                // Copies are emitted for sample invoices, for customers with no billing info, or
                // when the customer has a non-zero copy count and is not excluded by the EU
                // billing tab with print-invoice set to 0.
                if (sampleInvoice || customerBillingInfo == null || ((!(isBillingTabEU && customerBillingInfo.getPrintInvoice() == 0)) && cust.getInvoiceCopies() != 0)) {
                    // Copy count: zero when useInvoiceCopies is false, otherwise noOfCopies if
                    // positive, else the customer's own count; e.g. noOfCopies 0 and customer
                    // copies 3 gives 3.
                    invoiceCopies = useInvoiceCopies ? ((noOfCopies > 0) ? noOfCopies : cust.getInvoiceCopies()) : 0;
                    boolean aplCompanies = CustomerCode.HUE.getCode().equalsIgnoreCase(companyName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyName) || CustomerCode.AMM.getCode().equalsIgnoreCase(companyName);
                    if (aplCompanies) {
                        //get the financial amounts, cached per customer
                        Long key = cust.getID();
                        ArrayList amnts;
                        // Financial amounts are fetched once per customer ID and reused for
                        // further invoices of the same customer within this call.
                        if (!custListAR.containsKey(key)) {
                            amnts = billingService.getFinancialAmounts(cust.getID());
                            custListAR.put(key, amnts);
                        } else
                            amnts = (ArrayList) custListAR.get(key);
                        // The list is read by position: index 0 goes to number7, 1 to number3, 2
                        // to number5 and 3 to number6 on the report parameter.
                        double amt00 = (Double) amnts.get(0);
                        double amt30 = (Double) amnts.get(1);
                        double amt60 = (Double) amnts.get(2);
                        double amt90 = (Double) amnts.get(3);
                        rp.setNumber3Value(amt30);
                        rp.setNumber5Value(amt60);
                        rp.setNumber6Value(amt90);
                        rp.setNumber7Value(amt00);
                    }
                    // The original parameter is always added once; the loop below adds only the
                    // extra copies, numbered from 1.
                    parameters.add(rp);
                    // With invoiceCopies of 0 or 1 only the original is printed; e.g. 3 gives the
                    // original plus copies 1 and 2.
                    if (invoiceCopies > 1) {
                        for (int k = 1; k < invoiceCopies; k++) {
                            ReportParam rpCopy = (ReportParam) rp.makeCopy();
                            rpCopy.setCopyNumber(k);
                            parameters.add(rpCopy);
                        }
                    }
                }
            }
        }

        return parameters;
    }

    public ArrayList getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceNumbersForRouteControls(routeControls);
    }

    public InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceHeaderByNumber(nr);
    }

    public ArrayList getSoilTicketIDsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
        return pdSoilTicket.getSoilTicketNumbersForRouteControls(routeControls, true);
    }

    public void markReadyForTransferToPDA(RouteControl routeControl) throws ServerArchipelException {
        if (isRouteEligible(routeControl)) {
            try {
                pdRouteControl.updateMarkReadyForTransfer(routeControl.getID());
            } catch (Exception e) {
                // Failures are handed to the server exception handler with the route number rather
                // than propagated directly.
                ExceptionHandlerServer.handle(e, "Error in marking route control as ready to transfer with number = " + routeControl.getRoute().getRouteNumber());
            }
        }
    }

    public boolean isRouteEligible(RouteControl routeControl) {
        // Eligible only when the pocket PC status is 0, invoice generation status is 3 and the
        // route's driver has a mobile device; the null checks stop the chained getters from
        // failing.
        return routeControl.getPocketPCStatus() == 0 && (routeControl.getInvoicesGenStatus() == 3)
                && routeControl.getRoute().getDriver() != null
                && routeControl.getRoute().getDriver().getMobileDevice() != null;
    }

    private void putAllAdjustmentsToRejectForVisitUndeliver(long invoiceHeaderID, List<RouteTransaction> lstRtPerStop) throws ServerArchipelException {
        if(ABSCollectionsUtils.isEmpty(lstRtPerStop)) {
            return;
        }

        // Only transactions belonging to this invoice are touched; the stop list can span several
        // invoices.
        List<RouteTransaction> lstRTOnInv = lstRtPerStop.stream()
                .filter(rt -> rt.getInvoiceHeader().getID() == invoiceHeaderID)
                .collect(Collectors.toList());

        lstRTOnInv.forEach(rt -> {
            // Transactions without an invoice line, or with line types 16, 17 or 18, keep their
            // approval status.
            if ((rt.getInvoiceLine() != null) &&
                    (rt.getInvoiceLine().getInvoiceLineType().getID() != 18L) &&
                    (rt.getInvoiceLine().getInvoiceLineType().getID() != 16L) &&
                    (rt.getInvoiceLine().getInvoiceLineType().getID() != 17L)) {
                rt.setApprovalStatus(2);
            }
        });

        // The whole filtered list is sent with status 2, including the entries skipped by the
        // check above.
        pdRouteTransaction.updateRouteTransactionsApprovalStatus(lstRTOnInv, 2);
        updateRouteTransactionAdditionalFromWebX(lstRTOnInv, true);
    }

    private void putAllAdjustmentsToApproveForVisitDeliver(long invoiceHeaderID, List<RouteTransaction> lstRtPerStop) throws ServerArchipelException {
        if(ABSCollectionsUtils.isEmpty(lstRtPerStop)) {
            return;
        }

        List<RouteTransaction> lstRTOnInv = lstRtPerStop.stream()
                .filter(rt -> rt.getInvoiceHeader().getID() == invoiceHeaderID)
                .collect(Collectors.toList());

        lstRTOnInv.forEach(rt -> {
            // Only rejected transactions (status 2) are switched to approved; others keep their
            // status in memory.
            if (rt.getApprovalStatus() == 2) {
                rt.setApprovalStatus(1);
            }
        });

        pdRouteTransaction.updateRouteTransactionsApprovalStatus(lstRTOnInv, 1);
        updateRouteTransactionAdditionalFromWebX(lstRTOnInv, true);
    }

    private void calculateTotalAmtExclVatForVisit(long invoiceHeaderID, double payThisAmount) throws ServerArchipelException {
        // Only lines of type 18 are summed; their amount plus adjustment is taken away from the
        // pay-this amount.
        List<DTOInvoiceLineForInvoiceAdj> invoiceLinesAndAdjWebXList = pdInvoiceHeader.getInvoiceLinesForInvoiceAdjustmentsFromWebX(invoiceHeaderID, false, true)
                .stream()
                .filter(dto -> dto.getInvoiceLineTypeId() == 18L)
                .collect(Collectors.toList());

        double amountAndAdjForTaxes = 0.0;
        for(DTOInvoiceLineForInvoiceAdj dtoElem : invoiceLinesAndAdjWebXList) {
            amountAndAdjForTaxes += (dtoElem.getAmount() + dtoElem.getAdjValue());
       }

        // e.g. pay-this 120.0 with type-18 lines totalling 20.0 stores 100.0 as the total
        // excluding VAT.
        double totalAmtExclVat = payThisAmount - amountAndAdjForTaxes;

        HashMap<String, Object> updateFields = new HashMap<>();
        updateFields.put("TOTALAMOUNTEXCLVAT", totalAmtExclVat);
        helperService.updateColumns("INVOICEHEADER", "INVOICEHEADER_ID", invoiceHeaderID, updateFields);
    }

    public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance) throws ServerArchipelException {
        if(stop == null) {
            return;
        }

        SelectionCriteria conditions = new SelectionCriteria();
        conditions.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControlID), 9);
        conditions.addCondition("stop", 1, Long.valueOf(stop.getID()), 9);
        conditions.addCondition("showAdjustedSpecialChargeLines", 1, Boolean.TRUE, 9);
        conditions.addCondition("showAdjustedTaxLines", 1, Boolean.TRUE, 9);

        // Transactions are read before the stop's reason code is changed, and the same list is
        // shared by every invoice of the stop.
        List<RouteTransaction> lstRtPerStop = pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);

        // Marking a stop deliverable clears any previous reason code.
        stop.setReasonCode(unableToDeliver ? reasonCode : null);

        // -1 means no reason; a reason ID of 0 or below is also treated as delivered when updating
        // the arrival time.
        long stopReasonId = -1;
        if(stop.getReasonCode() !=  null) {
            stopReasonId = stop.getReasonCode().getID();
        }

        pdStop.updateStopReasonAndArrivalTime(stop.getID(), stopReasonId, stopReasonId <= 0);
        pdSoilTicket.cleanRouteStopInfo(stop.getID());

        //skip invoices that are locked and auto-settled on RA
       List<InvoiceHeader> lstIh = stop.getInvoiceHeaders()
               .stream()
               .filter(ih -> !ih.isLockAndAutoSettleOnRA())
               .collect(Collectors.toList());
       for(InvoiceHeader invoiceHeader : lstIh) {
            if(unableToDeliver) {
                changeVisitStatusToUndeliverable(stop, lstRtPerStop, invoiceHeader, rejectRTWearerMaintenance);
            } else {
                changeVisitStatusToDeliverable(stop, lstRtPerStop, invoiceHeader);
            }
       }

       // The route control is updated only when at least one invoice was processed.
       if(ABSCollectionsUtils.isNotEmpty(lstIh)) {
           pdInvoiceHeader.updateRouteControlAfterChangeVisitStatusForStop(routeControlID);
       }

        // The undeliverable transaction is created after all invoices are updated and only when
        // the custom module is on.
        if(unableToDeliver && systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)){
            createUndeliverableRouteTransaction(stop, routeControlID);
        }
    }

    private void createUndeliverableRouteTransaction(Stop stop, long routeControlID) throws ServerArchipelException {
        RouteTransaction routeTransaction = new RouteTransaction();
        // Created already processed and approved by the current user, with the stop's reason code.
        routeTransaction.setRouteTransactionType(new RouteTransactionType(202L));
        routeTransaction.setStop(stop);
        routeTransaction.setRouteControl(new RouteControl(routeControlID));

        routeTransaction.setProcessStatus(2);
        routeTransaction.setReasonCode(stop.getReasonCode());
        routeTransaction.setApprovalStatus(1);

        long currentSysUserID = getSession().getSysUserProfile().getID();
        routeTransaction.setCreationSystemUserID(currentSysUserID);
        routeTransaction.setApprovedBySystemUserID(currentSysUserID);
        routeTransaction.setApprovalTimestamp(LocalDateTime.now());
        routeTransaction.setProcessedBySystemUserID(currentSysUserID);
        routeTransaction.setProcessedTimestamp(LocalDateTime.now());

        pdRouteTransaction.create(routeTransaction);
    }

    private void changeVisitStatusToDeliverable(Stop stop, List<RouteTransaction> lstRtPerStop, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // put pre-billed amount as Pay This amount
        invoiceHeader.setPayThisAmount(invoiceHeader.getPreBilledAmount());
        pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader.getPayThisAmount(),
                invoiceHeader.getTotalAmountExclVAT(), invoiceHeader.getTotalMinusAdjustment(), invoiceHeader.getTotalPlusAdjustment(),
                invoiceHeader.getID(), stop.getReasonCode() != null ? Long.toString(stop.getReasonCode().getID()) : "-1", invoiceHeader.getCashCollected());

        if (stop.getReasonCode() == null){
            pdInvoiceHeader.updateInvoiceExtraInfoNoSignatureRA(invoiceHeader.getID());
        }

        // approve all adjustments
        putAllAdjustmentsToApproveForVisitDeliver(invoiceHeader.getID(), lstRtPerStop);
        // The pay-this amount is reread from the database after adjustments are approved, so the
        // VAT-exclusive total uses the stored value.
        double payThisAmount = getInvoiceHeaderPayThisAmount(invoiceHeader.getID());
        calculateTotalAmtExclVatForVisit(invoiceHeader.getID(), payThisAmount);
    }

    private void changeVisitStatusToUndeliverable(Stop stop, List<RouteTransaction> lstRtPerStop, InvoiceHeader invoiceHeader, boolean rejectRTWearerMaintenance) throws ServerArchipelException {
        // reject all invoice adjustments
        putAllAdjustmentsToRejectForVisitUndeliver(invoiceHeader.getID(), lstRtPerStop);
        // put zero as payThisAmount
        double payThisAmount = getInvoiceHeaderPayThisAmount(invoiceHeader.getID());

        invoiceHeader.setCashCollected(0.0);
        invoiceHeader.setPayThisAmount(0.0);
        invoiceHeader.setTotalMinusAdjustment(0.0);
        invoiceHeader.setTotalPlusAdjustment(0.0);
        pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader.getPayThisAmount(),
                invoiceHeader.getTotalAmountExclVAT(), invoiceHeader.getTotalMinusAdjustment(), invoiceHeader.getTotalPlusAdjustment(),
                invoiceHeader.getID(), stop.getReasonCode() != null ? Long.toString(stop.getReasonCode().getID()) : "-1", invoiceHeader.getCashCollected());

        // Line adjustments are rejected after the header amounts are written and before the
        // VAT-exclusive total is recalculated.
        pdInvoiceLine.rejectAllInvoiceLineAdjustments(invoiceHeader.getID());

        // recalculate amt excl vat field
        calculateTotalAmtExclVatForVisit(invoiceHeader.getID(), payThisAmount);

        // Wearer maintenance transactions are rejected only with the custom module and when the
        // caller asks for it.
        if(systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) && rejectRTWearerMaintenance) {
            pdRouteTransaction.rejectRTWearerMaintenance(stop.getID());
        }
    }

    public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
        // Throws if the stored value is not a parsable number.
        return Double.parseDouble(HelperService.getObjectByCode("INVOICEHEADER",
                "PAYTHISAMOUNT", 1, new String[]{"INVOICEHEADER_ID"}, new Long[]{Long.valueOf(invoiceHeaderId)}).toString());
    }

    /**
     * Removes the percentage special charge linked to the invoice line of the route transaction, if there is one.
     * @param routeTransaction route transaction whose invoice line is checked
     */
    public void processAdjustmentOnPercentageSpecialCharge(RouteTransaction routeTransaction) throws ServerArchipelException {
        // Requires the transaction to have an invoice line.
        long invoiceLineID = routeTransaction.getInvoiceLine().getID();
        boolean isPercentageSpecialCharge = pdInvoiceLine.hasSpecialChargePerInvoiceLine(invoiceLineID);
        if(!isPercentageSpecialCharge) {
            return;
        }

        InvoiceLine invoiceLine = new InvoiceLineVarious(invoiceLineID);
        // The line is loaded first because its invoice header and code are needed to delete the
        // special charge.
        pdInvoiceLine.loadInfo(invoiceLine);
        pdInvoiceLine.deleteSpecialChargePerInvoiceLine(invoiceLine.getInvoiceHeader().getID(), invoiceLine.getCode());
        pdInvoiceLine.removePercentageOnInvoiceVariousLine(invoiceLineID);
    }

    public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
        pdRouteTransaction.updateNewRouteForUndeliverableStop(rtIds);
    }

    public void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated) throws ServerArchipelException {
        List<Long> routeControlIDList = routes.stream().map(rc -> rc.getID()).collect(Collectors.toList());
        // All route controls are locked before any of them is marked for transfer.
        pdRouteControl.lockRouteControls(routeControlIDList);

        for(Iterator it = routes.iterator(); it.hasNext();) {
            RouteControl rc = (RouteControl)it.next();
            pdRouteControl.updateMarkTransfer(rc.getID(),
                    option, packingNoteObligated, rc.hasOnlyPickStops());
        }
    }

   }
