package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SettlementNeedRefreshPageException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {

    private PDRouteControl pdRouteControl;
    private PDRoute pdRoute;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDARTransaction pdARTransaction;
    private PDDepartment pdDepartment;
    private PDReasonCode pdReasonCode;
    private PDRemitBatch pdRemitBatch;
    private PDTaxGroup pdTaxGroup;
    private PDProductListPerDistributionPoint pdPLPDP;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDNonUniqueItem pdNonUniqueItem;
    private PDCurrency pdCurrency;
    private PDBusinessUnit pdBusinessUnit;
    private PDWearerInventory pdWearerInventory;
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDContractPurchaseOrder pdContractPurchaseOrder;
    private PDRouteTransaction pdRouteTransaction;

    private UniqueItemProcessor uniqueItemProcessor;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * Settles one invoice and returns a two-element list: a Boolean telling whether it was
     * settled, then the remit batch, which may have been created or updated here. The caller
     * should pass that batch into the next call so that cash from several invoices goes into one
     * batch. A false result means a contract purchase order check failed. In that case the
     * invoiced amounts on the linked purchase orders are put back, and no AR transaction or status
     * change is written.
     */
    private List<Object> completeSetlementForOneInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl, BusinessUnit theOnlyBU,
                                                        RemitBatch remitbatch, TurnoverGroup[] turnoverGroupsPerSubtypesRepair, HashMap turnoverGroupsPerSubtypesEmblem,
                                                        TurnoverGroup[] turnoverGroups, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
                                                        ABSResourceBundle res, ABSResourceBundle resSettlement, ArrayList<InvoiceLineType> invoiceLineTypes ) throws Exception {
        ARTransaction arTrans = new ARTransaction();
        ARTransactionShadow arTransShadow = new ARTransactionShadow();
        boolean settingARTransForZeroInvoice = getBooleanSettingValue("ARTRANSFORZEROINVOICE");
        List<InvoiceLine> invoiceLinesAdj = null;
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_3") + " " + invoice.getInvoiceNumber());
        ReasonCode reasonCode = null;
        boolean generateARTransaction = true;
        List<Long> wiLinesForRagInBatchOrMakeCOG = new ArrayList<>();
        List<Long> wiLinesForMakeCOGGracePeriod = new ArrayList<>();
        boolean moveInvoice = false;
        List<TaxGroup> taxGroups = null;
        TaxAuthoritiesDTO taxAuthoritiesUS = null;
        int weeksWarnLossCharge = getIntSettingValue("WEEKSWARNLOSSCHARGE");
        int processLossInSettlement = getIntSettingValue("PROCESSLOSSINSETTLEMENT");
        int weeksLossGracePeriod = getIntSettingValue("WEEKSLOSSGRACEPERIOD");
        int fillARTransactionDateSysSetting = getIntSettingValue("FILLARTRANSDATESETTLEMENT");
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
        boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
        boolean settingSettlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
        int prepAndEmbChargeOn1stInv = getIntSettingValue("PREPANDEMBCHARGEON1STINV");
        int ssSimpleInvoicePO = getIntSettingValue("SIMPLEINVOICEPO");
        boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
        InvoiceUtilityBean invoiceUtilityBean = Main.getBean(InvoiceUtilityBean.class);
        invoiceUtilityBean.setInvoiceLineTypes(invoiceLineTypes);
        Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = invoiceUtilityBean.retrieveTurnoverGroupPerInvoiceLineType();
        ArrayList<ContractPurchaseOrderLine> contractPOLineList = new ArrayList<>();
        long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getCurrentLocale());
        long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getCurrentLocale());
        Status statusCancelledInvoice = new Status(statusCancelledInvoiceID);
        Flag lossFlag = appServerCache.getAutoFlag(14);
        Status statusSettledInvoice = new Status(statusSettledInvoiceID);
        boolean hasCreditCardInterface = hasModule(ABSModules.CREDITCARDINTERFACE);
        boolean hasModuleUnfCustom = hasModule(ABSModules.UNFCUSTOM);
        DistributionPoint dip;
        boolean skip = false;
        long arTransID = 0;
        long arTransIDForInvoiceD1 = 0;
        CustomerLink billToCustomer = new CustomerLink();
        CustomerLink delToCustomer = new CustomerLink();
        dip = new DistributionPoint();
        ReasonCode reasonCodeProcessLostItems = getProcessLossItemsReasonCode();
        RagReason ragReasonProcessLostItems = getRagReasonCodeForProcessLostItems();
        ArrayList<ReasonCode> allReasonCodes = pdReasonCode.getCollection(null);
        List<Object>result = new ArrayList<>();

        long arTypeD1ID = Main.getBean(SettlementUtilityBean.class).getArType1();
        long arTypeC5ID = Main.getBean(SettlementUtilityBean.class).getArType5();

        pdInvoiceHeader.loadInfo(invoice);	// fill status

        pdInvoiceHeader.getInvoiceExtraInfo(invoice);

        // No debit AR transaction is made for a zero-pay invoice unless ARTRANSFORZEROINVOICE is
        // on, and none is made for an invoice already in settled status. This keeps an invoice
        // that is settled twice from being debited twice. Cash collected can still start the
        // payment branch further down.
        if ((invoice.getPayThisAmount() == 0 && !settingARTransForZeroInvoice) ||
                (invoice.getStatus().getID() == statusSettledInvoiceID)) {
            generateARTransaction = false;
        }

        if (invoice.getAdjustmentReason() != null) {
            reasonCode = getReasonCode(allReasonCodes, invoice.getAdjustmentReason().getID());
            if (reasonCode != null) {
                // The cancel codes work this way: 3 and 4 move the invoice to another route, and 1
                // and 2 cancel without an AR debit. A value that matches neither group leaves
                // generateARTransaction unchanged. Such an invoice still goes through the
                // disconnect branch, because moveInvoice stays false.
                if (reasonCode.getCancelInvoice()== 3 || reasonCode.getCancelInvoice()== 4)
                    moveInvoice = true;
                if (reasonCode.getCancelInvoice()== 1 || reasonCode.getCancelInvoice()== 2)
                    generateARTransaction = false;
            }
        }

        loadCustomersOnInvoice(invoice);

        // Determine if Invoice is related to Special Order & retrieve PackingNoteID
        long packingNoteIDForSpecialOrder = getPackingNoteIDForSpecialOrder(invoice);

        if (invoice.getAdjustmentReason() != null) {

            // Every branch below runs only for invoices that carry an adjustment reason. They
            // never reach line processing, the tax lookup or AR creation. reasonCode is not null
            // here because moveInvoice can only be set when it was found.
            if (moveInvoice) {
                if (reasonCode.getCancelInvoice() == 3) {
                    // Move invoice (to another valid route), disconnect if no valid new route found
                    pdBusinessUnit.loadInfo(invoice.getInvoiceBusinessUnit());
                    RouteControl newRouteControl = pdRouteControl.getRouteForMoveInvoice(invoice.getInvoiceBusinessUnit().getPlant().getID(),
                            invoice.getRouteControl().getDrivingDate(), invoice.getRouteStop().getRoute().getRouteNumber());

                    // If no route is found for the same plant, driving date and route number, the
                    // invoice is cancelled and detached from both route control and stop. It is
                    // not left on its old route.
                    if (newRouteControl == null) {
                        // No target route found --> disconnect
                        disconnectInvoiceFromRouteControl(invoice, reasonCode, statusCancelledInvoice);
                        pdInvoiceHeader.disconnectListOfIHFromRCAndStop(List.of(invoice.getInvoiceNumber()), true);
                        proxyPL.setWarningMessage(resSettlement.getString("msgCompleteSettlement_31"));
                    } else {
                        Stop stop = determineStop(invoice, newRouteControl);
                        updateSoilTicketAndInvoice(invoice, newRouteControl, stop);
                        // Update Packing Note with new Route/Stop Linked with Special Order
                        updatePackingNoteSpecialOrder(proxyPL, packingNoteIDForSpecialOrder, newRouteControl, stop);
                    } // end Else : new route exists
                } else if (reasonCode.getCancelInvoice() == 4) {

                    // Find route driver which carry the action
                    long routeControlFromRouteTransactionID = pdRouteTransaction.getRouteControlFromRouteTransaction(invoice.getStop().getID(), 202L);
                    // Code 4 moves the invoice to the route control taken from route transaction
                    // 202 of the stop. If none exists, the invoice is left as it is and nothing is
                    // moved.
                    if (routeControlFromRouteTransactionID > 0L) {
                        RouteControl newRouteControl = new RouteControl(routeControlFromRouteTransactionID);
                        pdRouteControl.loadInfo(newRouteControl);
                        // The stale-transfer check only runs when the target route has a pocket PC
                        // status. The exception stops settlement so the page is reloaded before
                        // the invoice is moved onto a route that is already out of date.
                        if(newRouteControl.getPocketPCStatus() != 0) {
                            // Check for undeliverable route stops with a wrong new route
                            List<DTOUndeliverableInfo> undeliverableStopsWithWrongNewRoute = checkAndUpdateUndeliverableStopsWithWrongNewRoute(invoice.getRouteControl().getID());
                            if (ABSCollectionsUtils.isNotEmpty(undeliverableStopsWithWrongNewRoute)) {
                                String errorMsg = MessageFormat.format(res.getString("msgRoute_already_transferred"), DTOUndeliverableInfo.getUndeliverableStopNbForErrorMsg(undeliverableStopsWithWrongNewRoute));
                                throw new SettlementNeedRefreshPageException(errorMsg);
                            }
                        }
                        Stop stop = determineStop(invoice, newRouteControl);
                        updateSoilTicketAndInvoice(invoice, newRouteControl, stop);
                        // Update Packing Note with New Route/Stop Linked with Special Order
                        updatePackingNoteSpecialOrder(proxyPL, packingNoteIDForSpecialOrder, newRouteControl, stop);
                    }
                }
            } else {
                // Disconnect invoice from soil ORDER/route transaction (no move, but only disconnect)
                disconnectInvoiceFromRouteControl(invoice, reasonCode, statusCancelledInvoice);
            }

        } else {

            // Tax data is needed only for turnover group assignment, and Vertex tax skips it.
            // Outside the US, an empty tax group list for the customer's country is fatal. This
            // stops the turnover group step from running with no groups.
            if (isUseTurnoverGroup && !hasVertexTax()) {
                if (isTaxDefinitionUS)
                    taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(invoice);
                else {
                    // Load the tax groups of the customer's country
                    taxGroups = pdTaxGroup.loadTaxGroupsForCountry(invoice.getCustomer().getCountry().getID());
                    if (taxGroups == null || taxGroups.isEmpty())
                        throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
                }
            }

            pdCurrency.loadInfo(invoice.getCurrency());
            getFirstDistributionPointAndLoadInfo(dip, pdDepartment.getFirstDepartmentOfCustomer(invoice.getCustomer().getID()));
            //get debtor
            boolean exportToPDF = invoice.getCustomer().getDebtor().getCustomerBillingInfo()!=null&&invoice.getCustomer().getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail();
            // Email status 3 is set only for direct email billing with a non-zero amount. A
            // customer whose send-to value is 3 then overrides this, because the reset to 0 with
            // no address runs afterwards.
            if (exportToPDF && invoice.getPayThisAmount() != 0)
                invoice.setEmailStatus(3);
            if(invoice.getCustomer().getSendInvoiceTo() == 3){
                invoice.setEmailStatus(0);
                invoice.setEmailAddress(null);
            }

            // Possible-loss lines are only looked at for customers who are not charged a loss
            // charge. The items found are first marked as charged for loss. With
            // PROCESSLOSSINSETTLEMENT at 0 the marking is the only effect.
            if (!invoice.getCustomer().isChargeLossCharge()) {
                ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(invoice.getCustomer().getID(), invoice.getInvoiceDate(), invoice.getCustomer().getGarmentInsurance(), weeksWarnLossCharge, processLossInSettlement > 0);
                if (al != null && !al.isEmpty()) {
                    pdUniqueItemNonPool.updateChargedForLoss(al, null, null, false);
                    pdNonUniqueItem.updateChargedForLoss(al, null, null);

                    if (processLossInSettlement > 0) {
                        Iterator itt = al.iterator();
                        while (itt.hasNext()) {
                            WearerInventory wi = (WearerInventory) itt.next();
                            // A negative max inventory means the item is handled at once, by
                            // ragging when the setting is 1 or by making it COG when it is 2. Any
                            // other item is saved and processed after the invoice is stored.
                            if (wi.getMaxInventory() < 0) {
                                // process loss items in settlement
                                List<Long> wiList = new ArrayList<>();
                                wiList.add(wi.getID());
                                // Mode 1 needs the rag reason for lost items. Without one the
                                // whole settlement fails before any ragging is done.
                                if (processLossInSettlement == 1) {
                                    if (ragReasonProcessLostItems != null)
                                        // rag the line items, dated WEEKSWARNLOSSCHARGE weeks before the invoice date
                                        uniqueItemProcessor.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7), true, -1);
                                    else
                                        throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));

                                    pdNonUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7), true);
                                } else if (processLossInSettlement == 2) {
                                    uniqueItemProcessor.makeCOGFromCompleteSettlement(wiList, reasonCodeProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7));
                                }
                            } else {
                                wiLinesForRagInBatchOrMakeCOG.add(wi.getID());
                            }
                        }
                    }
                }
            }

            ragInBatchForMBYO(proxyPL, invoice, resSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems);

            boolean invoiceSettled = true ;
            Map<Long, Double> contractPOLinkedToInvoice = new HashMap<>();

            ArrayList<InvoiceLine> invoiceLines = getInvoiceLines(invoice);
            if (invoiceLines != null && !invoiceLines.isEmpty()) {

                if (isUseTurnoverGroup && !hasVertexTax()) {
                    Iterator<InvoiceLine> itLines = invoiceLines.iterator();
                    while (itLines.hasNext()) {
                        InvoiceLine line = itLines.next();
                        // Each line gets the header's US tax data before the turnover groups are
                        // worked out, so the update step sees the same tax context as the invoice.
                        line.getInvoiceHeader().setInvoiceHeaderUS(invoice.getInvoiceHeaderUS());
                    }

                    updateTurnoverGroupForInvoiceLines(proxyPL, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups, taxAuthoritiesUS, turnoverGroupForInvoiceLineProcessing, invoiceLines, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
                }

                // The pay amount is added up again from the lines and replaces the header value
                // after the loop. Only lines with isExtend count.
                double invoicePayThisAmount = 0;
                List<WearerInventory> lossChargeInvoiceLineWearerInventoryAllList = new ArrayList<>();
                for (InvoiceLine line : invoiceLines) {
                    skip = false;
                    proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_4") + " " + line.getCode() + "/" + line.getDescription());
                    if (line instanceof InvoiceLineProduct) {


                        InvoiceLineProduct invoiceline = (InvoiceLineProduct) line;
                        // start processing loss invoice lines
                        processLossInvoiceLine(invoice, resSettlement, wiLinesForRagInBatchOrMakeCOG, wiLinesForMakeCOGGracePeriod, weeksWarnLossCharge, processLossInSettlement, weeksLossGracePeriod, statusCancelledInvoice, lossFlag, reasonCodeProcessLostItems, ragReasonProcessLostItems, invoiceline, lossChargeInvoiceLineWearerInventoryAllList);

                        // A line with a non-zero adjusted delivered quantity is reloaded and
                        // gathered for the correction delivery note. That only happens when it has
                        // a product, a size and a finishing method. Otherwise a message is logged
                        // and the note skips the line.
                        if (invoiceline.getAdjustmentDeliveredQty() != 0) {
                            if (invoiceline.getProduct() != null && invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {
                                if (invoiceLinesAdj == null)
                                    invoiceLinesAdj = new ArrayList<>();
                                // reload the invoice line for the correction delivery note
                                InvoiceLine il = new InvoiceLineProduct(invoiceline.getID());
                                pdInvoiceLine.loadInfo(il);
                                invoiceLinesAdj.add((InvoiceLine) il);
                            } else {
                                proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_27"));
                            }
                        }

                        List invoiceLineAdj = invoiceline.getAllAdjustments();

                        // The arrays hold the header-level adjustment at index 0, when there is
                        // one, followed by the stored adjustments. For example, a reason and 2
                        // adjustments give a size of 3, with the stored ones at indexes 1 and 2.
                        int sizevector = invoiceline.getAdjustmentReason() != null ? 1 : 0;
                        sizevector += (invoiceLineAdj != null ? invoiceLineAdj.size() : 0);
                        long[] adjID = new long[sizevector];
                        int[] qty = new int[sizevector];
                        Date[] dtStart = new Date[sizevector];
                        Date[] dtEnd = new Date[sizevector];
                        int startIndex = 0;

                        invoicePayThisAmount += (invoiceline.isExtend() ? invoiceline.getAmount() : 0);
                        if (invoiceline.getAdjustmentReason() != null) {
                            adjID[startIndex] = invoiceline.getAdjustmentReason().getID();
                            qty[startIndex] = (int) invoiceline.getAdjustmentBilledQty();
                            // The header-level adjustment is dated 7 days after the invoice date
                            // at both ends. For example, an invoice dated on the 3rd gives the
                            // 10th.
                            dtStart[startIndex] = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
                            dtEnd[startIndex] = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
                            // With an adjustment, the line adds its adjusted amount in place of
                            // its base amount. For example, a base of 10 and an adjusted amount of
                            // 8 add 10 and then -2, so 8 in all.
                            invoicePayThisAmount += (invoiceline.isExtend() ? invoiceline.getAdjustmentAmount() - invoiceline.getAmount() : 0);
                            startIndex++;
                        }

                        for (int i = startIndex; i < sizevector; i++) {
                            adjID[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getReasonCode().getID();
                            qty[i] = (int) ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getQuantity();
                            dtStart[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getStartDate();
                            dtEnd[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getEndDate();
                        }

                        Product product = new Product();
                        SizeDefinition size = new SizeDefinition();
                        FinishingMethod finMethod = new FinishingMethod();
                        ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
                        RentalQuantityAdjustment rentQty = new RentalQuantityAdjustment();
                        DeliveryVariations delVar = new DeliveryVariations();

                        createDelVarAndRentalQTY(dip, product, size, finMethod, plpdp, rentQty, delVar);

                        // The product-list lookup runs only when there are adjustments and the
                        // line is complete. Debit lines of type 1 with related product 1 or 2 skip
                        // it.
                        if (sizevector > 0 && !skip && invoiceline.getProduct() != null && invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {

                            product.setID(invoiceline.getProduct().getID());
                            size.setID(invoiceline.getSizeDefinition().getID());
                            finMethod.setID(invoiceline.getFinishingMethod().getID());
                            if ((invoiceline.getRelatedProduct() != 1 || (invoiceline.getInvoiceLineType().getID() != 1L)) && (invoiceline.getRelatedProduct() != 2 || (invoiceline.getInvoiceLineType().getID() != 1L))) {
                                plpdp.setID(pdPLPDP.getPLPDPID(dip.getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID()));
                                // If the product has no entry at the first distribution point, the
                                // line is skipped with a message. The continue also skips the
                                // purchase order update and the purchase order checks for this
                                // line.
                                if (plpdp.getID() < 0) {
                                    skip = true;
                                    proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_5") + " " + dip.getDistributionPointNumber() + "/" + invoiceline.getProduct().getCode() + "/" + invoiceline.getSizeDefinition().getCode() + "/" + invoiceline.getFinishingMethod().getCode());
                                    continue;
                                }
                            }
                        }

                        if (!skip) {
                            for (int i = 0; i < sizevector; i++) {
                                reasonCode = getReasonCode(allReasonCodes, adjID[i]);
                                rentQty.setReasonCode(reasonCode);
                                rentQty.setQuantity(qty[i]);
                                // The same rentQty and delVar objects are reused for every
                                // adjustment. Fields set in an earlier pass, such as origin 7 or
                                // updateRentQty false, carry over unless they are set again here.
                                rentQty.setAdjustmentDate(Date.valueOf(LocalDate.now()));
                                delVar.setAdjustmentReason(reasonCode);
                                delVar.setAmount(qty[i]);
                                delVar.setDeliveryDate(dtStart[i]);
                                delVar.setOrigin(8);
                                delVar.setUpdateRentQty(true);

                                if (invoiceline.getProduct() != null && invoiceline.getProduct().getTypeOfMerchandise() == 1) {

                                    if (reasonCode.getInventoryTrigger() == 1) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_6"));
                                        if (invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null)
                                            pdInvoiceHeader.updateDeliveredAmountForInvoice(invoice.getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID(), invoiceline.getAdjustmentBilledQty());
                                        updateRentalQtyAdjustment(rentQty);

                                    }
                                    if (reasonCode.getInventoryTrigger() == 2) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_7"));
                                        updateDeliveryVariations(delVar);
                                    }
                                    // Trigger 3 is a temporary change. It adds the quantity on the
                                    // start date and takes it off on the end date. For a special
                                    // order line of type 1 the add is left out but the removal
                                    // still runs. Debit-replace lines (type 1, related product 2)
                                    // are skipped entirely.
                                    if (reasonCode.getInventoryTrigger() == 3) {
                                        // don't add back to route if debit replace
                                        if (!(invoiceline.getInvoiceLineType().getID() == 1L && invoiceline.getRelatedProduct() == 2)) {
                                            if (packingNoteIDForSpecialOrder > 0 && invoiceline.getInvoiceLineType().getID() == 1L) {
                                                proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8bis"));
                                            } else {
                                                proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8"));
                                                updateDeliveryVariations(delVar);
                                            }
                                            // This sets the amount negative on the shared object.
                                            // The next adjustment resets it from qty, so the sign
                                            // does not carry over.
                                            delVar.setDeliveryDate(dtEnd[i]);
                                            delVar.setAmount(-delVar.getAmount());
                                            updateDeliveryVariations(delVar);
                                        }
                                    }
                                    if (reasonCode.getInventoryTrigger() == 4) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_9"));
                                        updateDeliveryVariations(delVar);
                                        //adjust also the min qty
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_10"));
                                        if (invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null)
                                            pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(invoice.getCustomer().getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID(), qty[i], dtStart[i]);
                                    }
                                    // Trigger 6 records the variation for today with origin 7 and
                                    // without touching the rental quantity.
                                    if (reasonCode.getInventoryTrigger() == 6) {
                                        delVar.setUpdateRentQty(false);
                                        delVar.setOrigin(7);
                                        delVar.setDeliveryDate(Date.valueOf(LocalDate.now()));
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_11"));
                                        updateDeliveryVariations(delVar);
                                    }

                                }

                                // Delivery variation only for merchandise types 1 and 3
                                if (invoiceline.getProduct() != null && (invoiceline.getProduct().getTypeOfMerchandise() == 1 || invoiceline.getProduct().getTypeOfMerchandise() == 3)) {
                                    if (reasonCode.getInventoryTrigger() == 10) {
                                        delVar.setUpdateRentQty(false);
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_28"));
                                        updateDeliveryVariations(delVar);
                                    }
                                }
                            }
                        }
                    } else {
                        if (line.getAdjustmentReason() != null) {
                            invoicePayThisAmount += (line.isExtend() ? line.getAmount() : 0);
                            invoicePayThisAmount += (line.isExtend() ? line.getAdjustmentAmount() - line.getAmount() : 0);
                        } else {
                            invoicePayThisAmount += (line.isExtend() ? line.getAmount() : 0);
                        }

                    }
                    // The purchase order invoiced amount is updated for every line that is not
                    // skipped. contractPOLinkedToInvoice keeps the amount each order had first, so
                    // it can be put back if the checks fail.
                    updateInvoicedAmountOnPurchaseOrder(line, contractPOLinkedToInvoice);
                    // One failed check sets invoiceSettled to false. It is passed into each later
                    // check, so a failure carries through the rest of the lines.
                    if (hasModule(ABSModules.CONTRACTPO) && (ssSimpleInvoicePO == 0) && line.isExtend() && line.getInvoiceLineType().isIncludePOCheck()) {
                        String iltDescription = "";
                        if (invoiceLineTypes != null && invoiceLineTypes.indexOf(line.getInvoiceLineType()) > -1) {
                            iltDescription = invoiceLineTypes.get(invoiceLineTypes.indexOf(line.getInvoiceLineType())).getFactoryDescription();
                        }
                        invoiceSettled = contractPOChecks(invoice, proxyPL, invoiceSettled, line, iltDescription, resSettlement, contractPOLineList);
                    }
                }
                // This is set only when there are lines. An invoice with no lines keeps its loaded
                // pay amount.
                invoice.setPayThisAmount(invoicePayThisAmount);

                pdWearerInventory.updateLossInvoiceLine(lossChargeInvoiceLineWearerInventoryAllList, true);
            }
            // check to see if all purchaseorders have enough money left.
            if (!invoiceSettled) {
                if (hasModule(ABSModules.CONTRACTPO) && (ssSimpleInvoicePO == 0))
                    contractPOLinkedToInvoice.forEach((cpoID,cpoInitialInvoicedAmount) -> {
                        try {
                            pdContractPurchaseOrder.updateColumn("CONTRACTPURCHASEORDER", "INVOICEDAMOUNT", cpoID, cpoInitialInvoicedAmount);
                        } catch (ServerArchipelException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    });
                result.add(false);
                result.add(remitbatch);
                return result;
            } else {
                // This block runs when a debit is due or when cash was collected, because cash
                // alone still needs a payment transaction.
                if (generateARTransaction || invoice.getCashCollected() != 0) {
                    String companyName = getCompanyShortName();
                    Route route = null;
                    if (routeControl != null) {
                        route = routeControl.getRoute();
                    } else {
                        route = invoice.getRouteStop().getRoute();
                        pdRoute.loadInfo(route);
                    }
                    proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_12"));
                    arTrans.setBusinessUnit(invoice.getInvoiceBusinessUnit());
                    billToCustomer.setID(invoice.getDebtor().getID());
                    delToCustomer.setID(invoice.getCustomer().getID());
                    arTrans.setBillToCustomerLinK(billToCustomer);
                    arTrans.setDelToCustomerLink(delToCustomer);
                    // FILLARTRANSDATESETTLEMENT at 1 dates the transaction on the route's driving
                    // date. This works only when a route control was passed in. Otherwise the
                    // invoice date is used.
                    arTrans.setArtransactionDate(fillARTransactionDateSysSetting == 1 && routeControl != null ? routeControl.getDrivingDate() : invoice.getInvoiceDate());
                    arTrans.setCurrency(invoice.getCurrency());
                    arTrans.setRoute(route);
                    arTrans.setInvoiceHeader(invoice);
                    arTrans.setInvoiceNumber(invoice.getInvoiceNumber());
                    arTrans.setRemitBatch(null);
                    arTrans.setExportStatus(0);
                    arTrans.setProcessBusinessUnit(getCurrentBusinessUnit());
                    // The processing business unit is taken from the single BU given, then from
                    // the invoice lookup, and last from the session's business unit.
                    BusinessUnit processingBusinessUnit = theOnlyBU != null ? theOnlyBU :
                            pdInvoiceHeader.getProcessBUForARTransaction(invoice.getID(), true, invoice.getCustomer().getDefaultBU().getID());
                    if (processingBusinessUnit == null)
                        processingBusinessUnit = getCurrentBusinessUnit();
                    ARTransactionType arType = new ARTransactionType();
                    boolean hasBlueMartiniModule = systemSettingsAndModulesMgr.hasModuleForPlant(getCurrentPlant().getCode(), ABSModules.BLUEMARTINI);
                    if (generateARTransaction) {
                        if (invoice.getRealCollectionType() == 1) {
                            arTrans.setPaymenttype(0);
                            if (invoice.getCheckNumber() == null)
                                arTrans.setRemitIdentification("Settlement");
                            else
                                arTrans.setRemitIdentification(invoice.getCheckNumber());
                            // Blue Martini invoices on route 1000 with layout BM use the accept
                            // giro reference as the remark.
                            if (hasBlueMartiniModule && route.getRouteNumber() == 1000 && invoice.getFormLayoutCode().equals("BM"))
                                arTrans.setRemark(invoice.getAcceptGiroReference());
                            else
                                arTrans.setRemark("Payment by route");
                        } else {
                            arTrans.setPaymenttype(1);
                        }
                        arTrans.setDebitCredit("D");
                        arType.setID(arTypeD1ID);
                        arTrans.setARTransactionType(arType);
                        arTrans.setAmount(invoice.getPayThisAmount());
                        arTrans.setTotalAppliedAmount(0);
                        // A zero-amount debit is written as closed.
                        arTrans.setIsOpen_YN(invoice.getPayThisAmount() != 0);
                        List<ARTransactionDetail> arDetails = null;
                        // Under Vertex, AR details are built only for credit notes, and the
                        // balance check is skipped.
                        if (!hasVertexTax() || invoice.getCreditedInvoiceHeader() != null) {
                            arDetails = createARDetails(invoice.getID(), invoiceLines, (BusinessUnit) arTrans.getBusinessUnit(), false);
                        }
                        arTrans.setAllARTransactionDetails(arDetails);
                        arTrans.setProcessBusinessUnit(processingBusinessUnit);
                        arTransID = createArTransactionWithExtraLog(arTrans, invoice);
                        if (!hasVertexTax())
                            checkARDetailsBalance(proxyPL, arTransID, invoice, resSettlement);
                        // This ID is kept so the payment branch below can apply cash to this
                        // invoice's debit. It stays 0 when no debit was made.
                        arTransIDForInvoiceD1 = arTransID;
                        processApplyOpenPaymentToInvoice(proxyPL, invoice, arTransID, resSettlement);
                    } // end IF generateARTransaction
                    // For this company code, shadow payment transactions take the place of the
                    // normal payment handling for cash below.
                    if (CustomerCode.CUS.getCode().equalsIgnoreCase(companyName)) {
                        ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow = Main.getBean(ProcessPaymentTransForArTransShadow.class);
                        processPaymentTransForArTransShadow.createPaymentTransForArTransShadow(
                                hasBlueMartiniModule, arTransIDForInvoiceD1, billToCustomer, delToCustomer,
                                arType, arTypeC5ID, routeControl, arTransShadow, invoice);
                    } else if (invoice.getCashCollected() != 0) {
                        if (hasModuleUnfCustom && routeControl != null) {
                            // With the custom module, an existing payment from route transaction
                            // 752 is used again instead of creating a second one.
                            ARTransaction arTransPayment = pdARTransaction.getPaymentARTransactionfromRouteTransaction(752, routeControl.getID(), delToCustomer.getID(), invoice.getID());
                            if (arTransPayment == null) {
                                createPaymentArTransaction(hasBlueMartiniModule, arType, arTypeC5ID, routeControl, arTrans, invoice);
                            } else {
                                arTrans = arTransPayment;
                            }
                        } else {
                            createPaymentArTransaction(hasBlueMartiniModule, arType, arTypeC5ID, routeControl, arTrans, invoice);
                        }
                        // Collection type 2 sends the payment to a remit batch, made once and then
                        // shared. Its total grows with each payment, and the payment stays open.
                        if (invoice.getRealCollectionType() == 2 && !hasModuleUnfCustom) {
                            if (remitbatch == null) {
                                remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
                                pdRemitBatch.loadInfo(remitbatch);
                            }
                            arTrans.setRemitBatch(remitbatch);
                            remitbatch.setTotalAmount(remitbatch.getTotalAmount() + arTrans.getAmount());
                            arTrans.setIsOpen_YN(true);
                            pdARTransaction.storeInfo(arTrans);

                        } else {
                            // Cash is applied only when a debit was created for this invoice.
                            if (arTransIDForInvoiceD1 > 0) {
                                CashApplication ca = new CashApplication();
                                if (getInvoiceTotalAmountToPay(invoice) != 0 && arTransIDForInvoiceD1 > 0) {
                                    createCashApplicationAndReloadArTransactionForPaymentAfterTriggers(arTransIDForInvoiceD1, arTrans, invoice, hasModuleUnfCustom, ca);
                                }

                                remitbatch = processCashDelays(invoice, remitbatch , arTrans, hasModuleUnfCustom, arTransIDForInvoiceD1, arTypeD1ID);
                            }
                        }
                    }
                }// if generateArtransaction
                updateContractCustomerInstallDateAndContractDates(settingSettlementActive, invoice, arTrans);
                updateWearerInstallDate(settingSettlementActive, prepAndEmbChargeOn1stInv, invoice);
                updateFirstServiceDate(settingSettlementActive, invoice);
                // Status is set to settled only on this path. Adjusted invoices keep the status
                // they were given by disconnecting or moving.
                invoice.setStatus(statusSettledInvoice);
                invoice.setSettlementRejectReason(-999);
            }
        }
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_13"));
        // A moved invoice is not written here, because the move has already updated its route,
        // stop and soil ticket.
        if (!moveInvoice) {
            pdInvoiceHeader.updateInvoiceForCompleteSettlement(invoice);
            if (systemSettingsAndModulesMgr.getIntSettingValue("CREATEPDFINVOICE") == 1) {
                if (invoice.getEmailStatus() == 0) {
                    // no email --> generate PDF
                    pdInvoiceHeader.updatePdfCreatedStatus(invoice.getID() , 0, 1);
                }
            }
        }

        // create AR transaction for the authorized amount
        if (hasCreditCardInterface && invoice.getCustomer().getDebtor() != null && invoice.getCustomer().getDebtor().getPaymentType() == 2 &&
                invoice.getCustomer().getDebtor().getCustomerBillingInfo().getGeneratePayment() == 1 && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendStatement() != 1 && invoice.getPreBilledAmount() > 0 && generateARTransaction) {
            // A credit card payment is made only for an authorised pre-billed amount, for debtors
            // with payment type 2 who generate payments and get no statements, and only when a
            // debit was created.
            ARTransaction ar = createARTransactionForPaymentWhenPaymentIsNotClosed(invoice);
            createCreditCardTransaction(invoice, ar);
        }

        // Credit notes never produce a correction delivery note.
        if (invoice.getCreditedInvoiceHeader() == null && invoiceLinesAdj != null && !invoiceLinesAdj.isEmpty()) {
            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_25"));
            createCorrectionDeliveryNote(invoice, (ArrayList) invoiceLinesAdj, resSettlement, dip);
            invoiceLinesAdj = null;
        }

        // Deferred losses run after the invoice is stored, whichever branch was taken. For
        // adjusted invoices the lists are empty.
        processWiLinesForRagInBatchOrMakeCOG(invoice, resSettlement, wiLinesForRagInBatchOrMakeCOG, processLossInSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems);
        processWiLinesForMakeCOGGracePeriod(invoice, resSettlement, wiLinesForMakeCOGGracePeriod, weeksLossGracePeriod, lossFlag, reasonCodeProcessLostItems);

        createEdiRecordsForUSPS(invoice);
        generateContactForReBillInvoice(invoice, proxyPL);
        proxyPL.incrementBar();
        result.add(true);
        result.add(remitbatch);
        return result;
    }
}
