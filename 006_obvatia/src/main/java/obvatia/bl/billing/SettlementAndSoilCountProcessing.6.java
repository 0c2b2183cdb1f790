package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.contract.RouteContractTransactionProcessing;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.RouteUniqueItemServiceTransactionProcessing;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.webservices.ra.RAMobileInvoicing;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.scan.PDRagReason;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {

    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDARTransaction pdARTransaction;
    private PDReasonCode pdReasonCode;
    private PDPackingNote pdPackingNote;
    private PDRagReason pdRagReason;
    private PDCashApplication pdCashApplication;
    private PDContractPurchaseOrder pdContractPurchaseOrder;
    private PDRouteTransaction pdRouteTransaction;
    private AppServerCache appServerCache;

    /**
     * A failure here is logged only, so settlement goes on even if the turnover group of these
     * lines stays unchanged.
     */
    private void updateTurnoverGroupForInvoiceLines(Map.Entry<Long, List<Long>> entry) {
        try {
            pdInvoiceLine.updateTurnoverGroupForInvoiceLines(entry.getKey(), entry.getValue());
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Could not update turnover group " + String.valueOf(entry.getKey()) + " for lines: " + Arrays.toString(entry.getValue().toArray()));
        }
    }

    /**
     * Creates the list on first use so it can serve as a lazily filled map value; returns the list
     * to store back.
     */
    private List<Long> addInvoiceLineToList(List<Long> invoiceLineIDs, long invoiceLineID) {
        if (invoiceLineIDs == null) {
            invoiceLineIDs = new ArrayList<>();
        }
        invoiceLineIDs.add(invoiceLineID);
        return invoiceLineIDs;
    }

    /**
     * Reports the failure message to the progress listener when there is one and rethrows, so the
     * caller still decides how to handle the failure.
     */
    private void updateTurnoverGroupForInvoiceLine(ProxyCallbackProgressListenerWithLogger proxyPL,
            TurnoverGroup[] turnoverGroupsPerSubtypesRepair, HashMap turnoverGroupsPerSubtypesEmblem,
            obvatia.bl.billing.TurnoverGroup[] turnoverGroups, List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS,
            InvoiceLine line, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
            Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes,
            boolean isTaxDefinitionUS, boolean hasVariableService)
            throws Exception {
        try {
            TurnoverGroupForInvoiceLineProcessingDTO data = extractTurnoverGroupForInvoiceLineProcessing(turnoverGroupsPerSubtypesRepair,
                    turnoverGroupsPerSubtypesEmblem, turnoverGroups,
                    taxGroups, taxAuthoritiesUS,
                    line, turnoverGroupsPerLineTypes,
                    isTaxDefinitionUS, hasVariableService);
            turnoverGroupForInvoiceLineProcessing.updateTurnoverGroupForInvoiceLine(data);
        } catch (Exception ex) {
            if (proxyPL != null) {
                proxyPL.setMessage("\t\t" + ex.getMessage());
            }
            throw ex;
        }

    }

    private TurnoverGroupForInvoiceLineProcessingDTO extractTurnoverGroupForInvoiceLineProcessing(TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
            HashMap turnoverGroupsPerSubtypesEmblem, obvatia.bl.billing.TurnoverGroup[] turnoverGroups,
            List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceLine line,
            Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes,
            boolean isTaxDefinitionUS, boolean hasVariableServices) {
        InvoiceHeader invoice = line.getInvoiceHeader();

        TurnoverGroupForInvoiceLineProcessingDTO data = new TurnoverGroupForInvoiceLineProcessingDTO();
        data.setInvoiceline(line);
        data.setTaxes(taxGroups);
        data.setTaxDefinitionUS(isTaxDefinitionUS);
        data.setTurnoverGroups(turnoverGroups);
        data.setCustomer(invoice.getCustomer());
        data.setCurrency(invoice.getCurrency());
        // A turnover group is required and is resolved per line, not per customer, and the line is
        // updated with the result.
        data.setTurnoverGroupObligated(true);
        data.setShouldDetermineTurnoverGroupOnCustomerLevel(false);
        data.setUpdateInvoiceLine(true);
        data.setTaxAuthoritiesUS(taxAuthoritiesUS);
        data.setTurnoverGroupsPerLineTypes(turnoverGroupsPerLineTypes);

        // Repair subtypes are passed only for line type 6 when variable services exist; emblem
        // subtypes only for line type 12.
        if (hasVariableServices && (int) line.getInvoiceLineType().getID() == 6) {
            data.setTurnoverGroupsPerSubtypesRepair(turnoverGroupsPerSubtypesRepair);
        } else if ((int) line.getInvoiceLineType().getID() == 12) {
            data.setTurnoverGroupsPerSubtypesEmblem(turnoverGroupsPerSubtypesEmblem);
        }
        return data;
    }

    /**
     * Runs the purchase-order checks for one invoice line and returns invoiceSettled, forced to
     * false on any rejection and otherwise passed through unchanged, so a caller can fold several
     * lines into one result.
     */
    private boolean contractPOChecks(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL,
            boolean invoiceSettled, InvoiceLine line, String iltDescription,
            ABSResourceBundle resSettlement,
            ArrayList<ContractPurchaseOrderLine> contractPOLineList)
            throws ServerArchipelException {

        String message = resSettlement.getString("msgCompleteSettlement_42") + " " + resSettlement.getString("msgCompleteSettlement_34") + " " + invoice.getInvoiceNumber() + " " + resSettlement.getString("msgCompleteSettlement_35") + " " + invoice.getCustomer().getNumber() + " " + resSettlement.getString("msgCompleteSettlement_36") + " " + iltDescription + " " + line.getCode();
        ArrayList<InvoiceHeader> invHeaders;
        // A PO is demanded only when the customer has poRequired 1, and lines of type 18 are
        // exempt; the reject reason 1 is set on the object and persisted before the error is
        // reported.
        if (invoice.getCustomer().getPoRequired() == 1 && line.getContractPO() == null && line.getInvoiceLineType().getID() != 18L)
        {
            invoice.setSettlementRejectReason(1);
            invHeaders = new ArrayList<>();
            invHeaders.add(invoice);
            pdInvoiceHeader.updateInvoicesForSettlementRejectReason(invHeaders, 1);
            proxyPL.setErrorMessage(message + " " + resSettlement.getString("msgCompleteSettlement_38"));
        invoiceSettled = false;
        }
        else if (line.getContractPO() != null) {
            pdContractPurchaseOrder.loadMinimalInfo(line.getContractPO());
            // The PO line price is compared only for contracts whose purchase order type is
            // neither 0 nor 3, and only when the line carries a PO line.
            if(line.getContractPOLine() != null && (line.getContractPO().getContract().getPurchaseOrderType() != 0 && line.getContractPO().getContract().getPurchaseOrderType() != 3)) {
            loadContractPOLineFromList(line.getContractPOLine(), contractPOLineList);
            //the price has to match the price on the PO line
            if (line.getContractPOLine().getPrice() != line.getPrice()) {
                invoice.setSettlementRejectReason(2);
                invHeaders = new ArrayList<>();
                invHeaders.add(invoice);
                pdInvoiceHeader.updateInvoicesForSettlementRejectReason(invHeaders, 2);
                proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_39"));
                invoiceSettled = false;
            }
            }
            // Exceeding the PO value blocks settlement only for close action 0; close action 1
            // with a positive value only warns, and any other close action passes silently.
            if (line.getContractPO().getInvoicedAmount() > line.getContractPO().getValue()) {
                if (line.getContractPO().getCloseAction() == 0) {
                    proxyPL.setErrorMessage(message + " " + resSettlement.getString("msgCompleteSettlement_37") + " " + line.getContractPO().getPurchaseOrderNumber() + " " + resSettlement.getString("msgCompleteSettlement_41"));
                    invoiceSettled = false;
                } else if (line.getContractPO().getCloseAction() == 1 && line.getContractPO().getValue() > 0) {
                    proxyPL.setWarningMessage(message + " " + resSettlement.getString("msgCompleteSettlement_37") + " " + line.getContractPO().getPurchaseOrderNumber());
                }
            }
        }

        return invoiceSettled;
    }

    /**
     * Fills the given adjustment objects in place; nothing is saved here.
     */
    private void createDelVarAndRentalQTY(DistributionPoint dip, Product product, SizeDefinition size,
            FinishingMethod finMethod, ProductListPerDistributionPoint plpdp,
            RentalQuantityAdjustment rentQty, DeliveryVariations delVar) {
        //rent qty
        rentQty.setProductListPerDistributionPoint(plpdp);
        rentQty.setRemark(null);
        //delvar
        delVar.setDistributionPoint(dip);
        delVar.setProduct(product);
        delVar.setSizeDefinition(size);
        delVar.setFinishingMethod(finMethod);
        delVar.setFixedAmount(false);
        delVar.setReference(null);
        delVar.setProcessed(false);
        delVar.setPackingNote(null);
        delVar.setCauseNote(null);
    }

    private ArrayList<InvoiceLine> getInvoiceLines(InvoiceHeader invoice)
            throws ServerArchipelException {
        SelectionCriteria sc;
        sc = new SelectionCriteria();
        sc.addEqualCondition("invoiceHeader",
                invoice.getID());
        // The boolean flags select which related data the collection loads for each line.
        return pdInvoiceLine.getCollection(sc, false, false, false, false, true,
                false, false, false);
    }

    private void setProcessStatusForDuplicatesTransaction(long routeControlId) throws ServerArchipelException {
        //if asset has been counted more times on multiple stops, set the status of the duplicate on processed
        pdRouteTransaction.setProcessStatusForDuplicatesTransaction(routeControlId);
    }

    private void processAllInvoicesAdjustments(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl, ABSResourceBundle resSettlement) throws ServerArchipelException {
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_48"));
        Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM = pdRouteTransaction.getRouteTransactionsForInvoiceAdjust(routeControl.getID());
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_49"));
        RAMobileInvoicing raMobileInvoicing = Main.getBean(RAMobileInvoicing.class);
        raMobileInvoicing.processAllInvoicesAdjDuringSettlement(proxyPL, allInvoiceAdjTransHM);
    }
    
    private void routeTransactionProcessingAndApproval(ProxyCallbackProgressListenerWithLogger proxyPL, boolean useRouteCheckInScreen, RouteControl routeControl, ABSResourceBundle resSettlement)
             throws ServerArchipelException {
        // Invoice adjustments from route transactions are processed first, and only when this
        // setting is 1.
        if (getIntSettingValue("INVOICELINEADJAPPROVERULE") == 1) {
            processAllInvoicesAdjustments(proxyPL, routeControl, resSettlement);
        }
        // When the check-in screen is not used, all transactions are approved here because no one
        // approves them there.
        if (!useRouteCheckInScreen) {
            pdRouteTransaction.approveAllTransForRouteControl(routeControl.getID(), "");
        }
        // Marks duplicate counts of the same asset on several stops as processed before the
        // contract, order and unique-item processing below read the transactions.
        setProcessStatusForDuplicatesTransaction(routeControl.getID());
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_45"));
        RouteContractTransactionProcessing routeContractTransactionProcessing = Main.getBean(RouteContractTransactionProcessing.class);
        routeContractTransactionProcessing.processRouteContractTransactions(proxyPL, routeControl);
        proxyPL.incrementBar();

        // process route order transactions
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_32"));
        RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
        routeOrderTransProcessing.processRouteOrderTransactions(proxyPL, routeControl, this, routeControl.getDrivingDate());
        proxyPL.incrementBar();

        // UniqueItems transactions
        if (hasUNIQUEITEMSERVICE()) {
            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_46"));
            RouteUniqueItemServiceTransactionProcessing routeUIServiceTransProcessing = Main.getBean(RouteUniqueItemServiceTransactionProcessing.class);
            routeUIServiceTransProcessing.processUIServiceTransactions(proxyPL, routeControl);
            proxyPL.incrementBar();
        }

        // One-off order transactions
        if (hasROUTEASSISTANTONEOFFORDER()) {
            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_47"));
            RouteOneOffOrderTransactionProcessing routeOneOffOrderTransProcessing = Main.getBean(RouteOneOffOrderTransactionProcessing.class);
            routeOneOffOrderTransProcessing.processOneOffOrderTransactions(proxyPL, routeControl);
            proxyPL.incrementBar();
        }
    }


    private ArrayList<InvoiceHeader> getAllInvoiceHeadersForTheRouteControl(boolean hasContractPO, long currentRouteControlID) throws ServerArchipelException {
        SelectionCriteria sc2 = new SelectionCriteria();
        // Always restricts to this route control; the status condition is added only when contract
        // POs are in use.
        sc2.addCondition("routeControl", 1, Long.valueOf(currentRouteControlID), 9);
        long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getCurrentLocale());
        if (hasContractPO) {
            sc2.addCondition("status", 2, Long.valueOf(statusSettledInvoiceID), 9);
        }
        return pdInvoiceHeader.getCollection(sc2, true);
    }

    private boolean hasVertexTax() {
        return hasModule(ABSModules.VERTEXTAX);
    }

    private boolean hasUNIQUEITEMSERVICE() {
        return hasModule(ABSModules.UNIQUEITEMSERVICE);
    }

    private boolean hasROUTEASSISTANTONEOFFORDER() {
        return hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
    }

    /**
     * Returns the first rag reason marked for processing lost items, or null when none exists.
     */
    public RagReason getRagReasonCodeForProcessLostItems() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
        ArrayList list = pdRagReason.getCollection(sc);
        RagReason ragReasonProcessLostItems = null;
        if (list != null && !list.isEmpty()) {
            ragReasonProcessLostItems = (RagReason) list.get(0);
        }
        return ragReasonProcessLostItems;
    }

    /**
     * Returns the first reason code marked for processing lost items, or null when none exists.
     */
    public ReasonCode getProcessLossItemsReasonCode() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("processlostitems", 1, "Y", 9);
        ArrayList list = pdReasonCode.getCollection(sc);
        ReasonCode reasonCodeProcessLostItems = null;
        if (list != null && !list.isEmpty()) {
            reasonCodeProcessLostItems = (ReasonCode) list.get(0);
        }
        return reasonCodeProcessLostItems;
    }

  private void checkARDetailsBalance(ProxyCallbackProgressListenerWithLogger proxyPL, long arTransID, InvoiceHeader invoice, ABSResourceBundle resSettlement) throws Exception {
        double amountNotInBalance = pdARTransaction.getNotInBalanceAmount(arTransID);
        // Any nonzero difference, however small, aborts settlement of this invoice by throwing
        // after the error is logged.
        if (amountNotInBalance != 0) {
            proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_22") + " " + invoice.getInvoiceNumber() + " " + resSettlement.getString("msgCompleteSettlement_23") + " " + amountNotInBalance + invoice.getCurrency().getCode() + ".");
            throw new Exception(resSettlement.getString("msgCompleteSettlement_43"));
        }
    }

    /**
     * Links the payment (credit) to the invoice's debit transaction and records a cash application
     * for the amount that can be applied now.
     */
    private void createCashApplicationAndReloadArTransactionForPaymentAfterTriggers(long arTransIDForInvoiceD1, ARTransaction arTrans, InvoiceHeader invoice, boolean hasModuleUnfCustom, CashApplication ca)
            throws ServerArchipelException {
        ca.setCreditARTransaction(arTrans);
        ca.setDebitARTransaction(new ARTransaction(arTransIDForInvoiceD1));
        // Applies the smaller of what is still due and the cash collected; for example 120 due, of
        // which 20 was already covered by open payments, with 150 collected, applies 100.
        double amount = getInvoiceTotalAmountToPay(invoice) < invoice.getCashCollected() ? getInvoiceTotalAmountToPay(invoice) : invoice.getCashCollected();
        // With this module the cap is the payment's own unapplied remainder instead of the
        // collected cash; for example amount 150 with 60 applied leaves 90.
        if (hasModuleUnfCustom) {
          double openPaymentAmount = arTrans.getAmount() - arTrans.getTotalAppliedAmount();
          amount = getInvoiceTotalAmountToPay(invoice) < openPaymentAmount ? getInvoiceTotalAmountToPay(invoice) : openPaymentAmount;
        }
        // Nothing is created for a zero amount, so the AR transaction is not reloaded in that case
        // either.
        if (amount != 0) {
            ca.setAmount(amount);
            ca.setApplyDate(Date.valueOf(LocalDate.now()));
            ca.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            ca.setApplySystemUserID(getCurrentSystemUser().getID());
            ca.setUnapplied_YN(false);
            ca.setUnapplyDate(null);
            ca.setUnapplySystemUserID(-1L);
            ca.setUnapplyTimestamp(null);
            ca.setOrigin((byte) 2);

            pdCashApplication.create(ca);

            //get cashApplications after triggers
            pdARTransaction.loadInfo(arTrans);
        }
    }

     /**
      * Amount still payable on the invoice after open payment value already used against it.
      */
     private double getInvoiceTotalAmountToPay(InvoiceHeader invoice) {
        return invoice.getPayThisAmount() - invoice.getOpenPaymentValueUsed();
    }

    /**
     * Fills arTrans as a credit payment of the collected cash and stores it; the generated ID is
     * written back so later cash application can reference it.
     */
    private void createPaymentArTransaction(boolean hasBlueMartiniModule, ARTransactionType arType, long arTypeC5ID, RouteControl routeControl, ARTransaction arTrans, InvoiceHeader invoice) {
        //set header for C5 Payment
        arTrans.setDebitCredit("C");
        arType.setID(arTypeC5ID);
        arTrans.setARTransactionType(arType);
        arTrans.setAmount(invoice.getCashCollected());
        //remove the link to ar transaction details
        arTrans.setAllARTransactionDetails(null);
        arTrans.setIsOpen_YN(true);
        if (invoice.getCheckNumber() == null) {
            arTrans.setRemitIdentification("Settlement");
        } else {
            arTrans.setRemitIdentification(invoice.getCheckNumber());
        }
        // Payment type 2 with the giro reference is used only for route number 1000 with the "BM"
        // layout when the module is active; otherwise cash (0) or check (1) depends on whether a
        // check number exists.
        if (hasBlueMartiniModule && routeControl.getRoute().getRouteNumber() == 1000 && invoice.getFormLayoutCode().equals("BM")) {
            arTrans.setPaymenttype(2);
            arTrans.setRemark(invoice.getAcceptGiroReference());
        } else {
            arTrans.setRemark("Payment by route");
            if (invoice.getCheckNumber() == null) {
                arTrans.setPaymenttype(0);
            } else {
                arTrans.setPaymenttype(1);
            }
        }
        long arTransID = createArTransactionWithExtraLog(arTrans, invoice);
        arTrans.setID(arTransID);
    }

    private void updatePackingNoteSpecialOrder(ProxyCallbackProgressListenerWithLogger proxyPL,
            long packingNoteIDForSpecialOrder, RouteControl newRouteControl, Stop stop) {
        try {
            // Only a positive packing note ID is updated; failures are reported as messages and do
            // not stop settlement.
            if (packingNoteIDForSpecialOrder > 0) {
                // Moves the stop's route control to the new route before saving so the packing
                // note points to that route.
                stop.getRouteControl().setRoute(newRouteControl.getRoute());
                pdPackingNote.updatePackingNoteWithStop(packingNoteIDForSpecialOrder, stop);
            }
        } catch (Exception erse) {
            proxyPL.setMessage("\t\t" + erse.getMessage());
        }
    }

}
