package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDVertexBatchControl;
import obvatia.dal.contract.PDContractPurchaseOrderLine;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWashingProcessAlternative;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {


    private PDRouteControl pdRouteControl;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDARTransaction pdARTransaction;
    private PDCustomer pdCustomer;
    private PDDistributionPoint pdDistributionPoint;
    private PDUnrelatedLoan pdUnrelatedLoan;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDSoilCountLine pdSoilCountLine;
    private PDContractPurchaseOrderLine pdContractPurchaseOrderLine;
    private PDWashingProcessAlternative pdWashingProcessAlternative;
    private PDVertexBatchControl pdVertexBatchControl;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDSizeDefinition pdSizeDefinition;

    private List<SoilCountLine> getSoilCountLinesFromUnrelatedLoans(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<UnrelatedLoan> allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(), soilCountDTO.isFromCleanroomBatch());
        List<SoilCountLine> soilCountLines = new ArrayList<SoilCountLine>();
        for (UnrelatedLoan unrelatedLoan : allUnrelatedLoans) {
            SoilCountLine scl = new SoilCountLine();
            scl.setSoilCount(soilCountDTO.getSoilCount());
            scl.setProduct(unrelatedLoan.getProduct());
            scl.setSizeDefinition(unrelatedLoan.getSizeDefinition());

            // This check runs after product and size are set and may read or fill other fields of
            // the line, so the finishing method is used further down only for loans that pass it.
            if (shouldSkipUnrelatedLoan(unrelatedLoan, scl)) {
                continue;
            }

            // -999 marks the converted, keypad and light-frame counts as not yet entered, unlike
            // 0, which is a real count; abused starts at 0.
            scl.setCountConverted(-999);
            scl.setCountKeyPad(-999);
            scl.setCountLightFrame(-999);
            scl.setCountAbused(0);
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(soilCountDTO.getCountDate(), soilCountDTO.getCustomerID(),
                    scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID());
            scl.setPlpc(plpc);
            if (soilCountDTO.isFromCleanroomBatch()) {
                if (scl.getPlpc() == null) {
                    scl.setPlpc(new ProductListPerCustomer());
                }
                // For cleanroom batches a missing PLPC is replaced by an empty one, and a soil
                // weight of 0 or less falls back to the product's theoretical weight, so later
                // weight math always has a value.
                scl.getPlpc().setSoilWeight(scl.getPlpc().getSoilWeight() > 0.0 ? scl.getPlpc().getSoilWeight() : scl.getProduct().getTheoreticalWeight());
            }
            // 'I' flags the line for insert when it is stored.
            scl.setDbFlag('I');

            long washingProcessToCheck = -1;

            if (soilCountDTO.isFromCleanroomBatch() && scl.getPlpc() != null) {                
                // The PLPC's own wash process takes precedence; the product's washing process is
                // used only when the PLPC has none.
                washingProcessToCheck = scl.getPlpc().getWashProcess() != null ? scl.getPlpc().getWashProcess().getID() : scl.getProduct().getWashingProcess().getID();
            }

            // A line is dropped only when a washing process was resolved (cleanroom batch with a
            // PLPC) and it does not match the requested one or its alternatives; -1 means no
            // check, so every non-cleanroom line is kept.
            if (!(washingProcessToCheck != -1 && !pdWashingProcessAlternative.washingProcessMatchesAlternative(washingProcessToCheck, soilCountDTO.getWashingProcessID()))) {
                soilCountLines.add(scl);
            }
        }
        return soilCountLines;
    }

    /**
     * Builds one new, unsaved line per PLPC entry; entries from this source are never unrelated
     * loans.
     */
    private List<SoilCountLine> getSoilCountLinesFromPLPC(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<ProductListPerCustomer> allPLPC = getPLPCForSoil(soilCountDTO);
        List<SoilCountLine> soilCountLines = new ArrayList<SoilCountLine>();
        for (ProductListPerCustomer plpc : allPLPC) {
            SoilCountLine scl = new SoilCountLine();
            scl.setSoilCount(soilCountDTO.getSoilCount());
            scl.setProduct(plpc.getProduct());
            scl.setSizeDefinition(plpc.getSizeDefinition());
            scl.setFinishingMethod(plpc.getFinishingMethod());
            scl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            scl.setUnrelatedLoan(false);
            scl.setCountConverted(-999);
            scl.setCountKeyPad(-999);
            scl.setCountLightFrame(-999);
            scl.setCountAbused(0);
            scl.setPlpc(plpc);
            scl.setDbFlag('I');
            soilCountLines.add(scl);
        }
        return soilCountLines;
    }

    /**
     * With INTERNALCALC the full soil count is passed and the batch-job flag applies only to
     * inscan calls; otherwise only IDs are passed, so the soil count must have a process business
     * unit.
     */
    private List<ProductListPerCustomer> getPLPCForSoil(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
        boolean internalCalcAndBatchJob = hasInternalCalc && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
        List<ProductListPerCustomer> allPLPC = hasInternalCalc ? pdProductListPerCustomer.getCollectionForSoilCountInternalCalc(soilCountDTO.getDistributionPointID(), soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(),
                soilCountDTO.getSoilCount(), soilCountDTO.isAlsoLoanProducts(),
                soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(), internalCalcAndBatchJob)
                : pdProductListPerCustomer.getCollectionForSoilCount(soilCountDTO.getDistributionPointID(), soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(),
                        soilCountDTO.getSoilCount().getID(), soilCountDTO.isAlsoLoanProducts(), soilCountDTO.getSoilCount().getProcessBusinessUnit().getID(),
                        soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID());
        //CHECK AGAINST THE DELIVERY SCHEME
        int soilCountCheckDelScheme = getIntSettingValue("SOILCOUNTCHECKDELSCHEME");
        // Only a setting value of exactly 1 turns on delivery-scheme filtering; any other value
        // keeps the unfiltered list.
        if (soilCountCheckDelScheme == 1) {
            allPLPC = pdProductListPerCustomer.getSoilCountFilteredOnDeliveryScheme(allPLPC, soilCountDTO.getDistributionPointID(), soilCountDTO.getCountDate());
        }
        return allPLPC;
    }

    /**
     * Aligns each stored line's delayed even exchange with the customer's current PLPC value,
     * writing only the lines whose value changed.
     */
    private void storeDelayEvenExchangeForInitialSCL(long customerID, List<SoilCountLine> initialLines) throws ServerArchipelException {
        for (SoilCountLine soilCountLine : initialLines) {
            int delayEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID, soilCountLine.getProduct().getID(), soilCountLine.getSizeDefinition().getID(), soilCountLine.getFinishingMethod().getID());
            if (soilCountLine.getDelayedEvenExchange() != delayEvenExchange) {
                soilCountLine.setDelayedEvenExchange(delayEvenExchange);
                pdSoilCountLine.store(soilCountLine);
            }
        }
    }

    private List<SoilCountLine> loadInitialSoilCountLines(DTOSoilCountProcessing soilCountDTO, List<SoilCount> soilCountList) throws ServerArchipelException {
    boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
    boolean internalCalcAndBatchJob = hasInternalCalc && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
    // The date narrows the load only for cleanroom batches; null leaves the date open.
    Date countDate = soilCountDTO.isFromCleanroomBatch() ? soilCountDTO.getCountDate() : null;
    List<SoilCountLine> initialLines = new ArrayList<SoilCountLine>();
    // With INTERNALCALC lines are gathered across every soil count in the list; otherwise only the
    // DTO's own soil count is loaded and the list argument is ignored.
    if (hasInternalCalc) {
        for (SoilCount soilCountTemp : soilCountList) {
            initialLines.addAll(pdSoilCountLine.loadAll(soilCountTemp.getID(), false,
                    soilCountDTO.getCustomerID(), soilCountDTO.getDistributionPointID(), countDate,
                    true, soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(),
                    soilCountDTO.getCleanroomBatchID(), soilCountDTO.isFromSoilCountEntryPerConsPoint(), internalCalcAndBatchJob));
        }
    } else {
        initialLines = pdSoilCountLine.loadAll(soilCountDTO.getSoilCount().getID(), soilCountDTO.getDistributionPointID(), soilCountDTO.isFromSoilCountEntryPerConsPoint());
    }
    return initialLines;
}

    /**
     * Creates the AR transaction; on failure logs extra information about the
     * invoice and any other existing AR transaction.
     *
     * @param arTrans An object of ARTransaction type
     * @param invoice the invoice the transaction belongs to, used for logging
     * @return the ID of the created AR transaction, or -1 on failure
     */
    public long createArTransactionWithExtraLog(ARTransaction arTrans, InvoiceHeader invoice) {
    long otherArTransactionID = -1;
    try {
        // Origin 3 is set before the invoice header update and the create, so the stored
        // transaction carries it.
        arTrans.setOrigin(3);
        arTrans.updateInvoiceHeader();
        long artransactionId = pdARTransaction.create(arTrans);
        return artransactionId;
    } catch (Exception e) {
        Date date = Date.valueOf(LocalDate.now());
        // A fresh exception is used only so the handler has something to log the context messages
        // against; the real cause is logged last.
        Exception exe = new Exception();
        if (invoice != null) {
        ExceptionHandlerServer.handleWithLogOnly(exe, "Error in creating artransaction in complete settlement : " + date
                + " BusinessUnit_id : " + (getCurrentBusinessUnit() != null ? getCurrentBusinessUnit().getID() : -1) + " For invoice nr : "
                + invoice.getInvoiceNumber() + " invoice_id" + invoice.getID() + " invoice status" + (invoice.getStatus() != null ? invoice.getStatus().getID() : -1));
        }
        // Looking up an already existing matching transaction is wrapped separately so that a
        // failure here cannot stop the remaining logging or the -1 return.
        try {
            otherArTransactionID = pdARTransaction.verifyIfAnyOtherTransactionExist(arTrans.getBusinessUnit().getID(), arTrans.getARTransactionType().getID(), arTrans.getDebitCredit(), arTrans.getOriginalArtransaction());
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error in finding the other artransaction that exists !");
        }
        ExceptionHandlerServer.handleWithLogOnly(exe, "ARTransaction_id for the existing one is : " + otherArTransactionID);
        ExceptionHandlerServer.handleWithLogOnly(e, "");
        return -1;
    }
}

    /**
     * Gets the soil count for INTERNALCALC.
     */
    public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate,
            boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {

        Date date = ABSDateUtils.fromLongToDate(ldate);

        try {
            // Any failure is handled and turned into null, so callers must check for null rather
            // than catch.
            return getSoilCount(dipID, customerID, date, true, false, false, null, false, true, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromInscan);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Same lookup as the internal-calc variant with no cleanroom batch, no washing process or
     * batch ID (-1) and not from inscan.
     */
    public SoilCount getOrCreateSoilCountAndSoilCountLinesForInfinity(long distributionPointID, long customerID, Date date) throws ServerArchipelException {

        return getSoilCount(distributionPointID, customerID, date, true, false, false, null, false, true, false, -1, -1, false);
    }

    /**
     * Copies each invoice sum into the matching route control total; a null route control is
     * ignored.
     */
    public void updateRouteControlTotals(RouteControl routeControl) {
        if (routeControl != null) {
            routeControl.setTotalChargeMinusAdj(routeControl.getSumInvoicesTotalChargeMinusAdj());
            routeControl.setTotalChargePlusAdj(routeControl.getSumInvoicesTotalChargePlusAdj());
            routeControl.setTotalCodMinusAdj(routeControl.getSumInvoicesTotalCODMinusAdj());
            routeControl.setTotalCodPlusAdj(routeControl.getSumInvoicesTotalCODPlusAdj());
            routeControl.setTotalChargePayThisAmnt(routeControl.getSumInvoicesChargePayThisAmnt());
            routeControl.setTotalCodPayThisAmnt(routeControl.getSumInvoicesCODPayThisAmnt());
            routeControl.setTotalChargeUndelivered(routeControl.getSumInvoicesTotalChargeUndelivered());
            routeControl.setTotalCodUndelivered(routeControl.getSumInvoicesTotalCODUndelivered());
            routeControl.setTotalCodDelayed(routeControl.getSumInvoicesTotalCODDelayed());
            routeControl.setTotalChargeCollections(routeControl.getSumInvoicesTotalChargeCollections());
        }
    }

    /**
     * Fills quantity and price of a purchase order line. This method takes them
     * from an equal CPO line in the list, or loads the line and adds it to the list.
     */
    protected void loadContractPOLineFromList(ContractPurchaseOrderLine contractPOLine,
            ArrayList<ContractPurchaseOrderLine> contractPOLineList) throws ServerArchipelException {
        ContractPurchaseOrderLine cpoLine;
        // Relies on equals of ContractPurchaseOrderLine to find an already loaded equal line,
        // which saves a database load per repeated line.
        int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);

        if (contractPOLineIndex >= 0) {
            cpoLine = contractPOLineList.get(contractPOLineIndex);
            contractPOLine.setPrice(cpoLine.getPrice());
            contractPOLine.setQuantity(cpoLine.getQuantity());
        } else {
            pdContractPurchaseOrderLine.loadInfo(contractPOLine);
            // The loaded line itself is cached, so later equal lines copy its price and quantity.
            contractPOLineList.add(contractPOLine);
        }
    }

    /**
     * Generates the tax posting data for the invoices of this route control
     * and updates the tax status.
     */
    public void generateTaxPostingData(long routeControlID, ProxyCallbackProgressListenerWithLogger proxyPL, ABSResourceBundle resSettlement) throws ServerArchipelException {

        RouteControl routeControl = pdRouteControl.getRouteControlMinimalInfoForVertexTax(routeControlID);

        InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);

        long batchID = utility.createVertexBatchAndLines(routeControl, 0, false, proxyPL);

        // -2 always means tax posting failed. A batch ID of 0 or less is still accepted when the
        // route has no route-only delivery invoices; for example, batch 0 with none present goes
        // on to tax status 4 with the warning and invoice status 6.
        if (batchID != -2 && (batchID > 0 || !pdInvoiceHeader.hasRouteOnlyDeliveryInvoices(routeControlID))) {
            pdInvoiceHeader.updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(routeControlID);
            // Route control tax status becomes 4 before the batch result is checked, in both
            // branches.
            pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "TAXSTATUS", 4, 1);
            if (batchID <= 0) {
                proxyPL.setWarningMessage(resSettlement.getString("msgWarningVertexTagGenerateTaxPostingData1") + routeControlID);
                pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControlID, 6, false);
            } else {
                // The batch ID is recorded on the route control before the batch is marked with
                // status 1.
                pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "VERTEXPOSTINGBATCHID", batchID, 1);
                pdVertexBatchControl.updateVertexBatchControlStatus(batchID, 1);
                proxyPL.setMessage("Created batch ID: " + batchID);
            }

        } else {
            // Status 5 is written both on the route control and on its invoices.
            pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "TAXSTATUS", 5, 1);
            pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControlID, 5, true);
        }
    }

    private DataForProcessSoilDTO getDataInfoForProcessSoilDTOForSoilTicket(SoilTicket soilTicket) throws ServerArchipelException {
        long customerID = soilTicket.getCustomer().getID();
        // A soil ticket carries only the customer, so the distribution point is taken from the
        // customer's last department and the department from that point; there is no delivery
        // point (-1).
        long dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
        long deptID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
        DataForProcessSoilDTO dataInfo = new DataForProcessSoilDTO(customerID, deptID, dipID, -1);
        InvoiceHeader ih = pdInvoiceHeader.getInvoiceHeaderByNumber(soilTicket.getInvoiceNumber());
        // An invoice that cannot be found by number leaves the unrelated-loan reference null.
        dataInfo.setReferenceNumberUnrelatedLoan(ih != null ? ih.getSplitUpDesc() : null);
        dataInfo.setReferenceNumber(String.valueOf(soilTicket.getSoilTicketNumber()));
        dataInfo.setSizeStarID(pdSizeDefinition.getSizeStarID());

        return dataInfo;
    }

    private DataForProcessSoilDTO getDataInfoForProcessSoilDTOForSoilCount(SoilCount soilCount) throws ServerArchipelException {
        long dipID = soilCount.getDistributionPoint().getID();
        long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dipID);
        long deptID = -1L;
        // The department already on the distribution point is used; a database lookup happens only
        // when it is missing.
        if (soilCount.getDistributionPoint().getDepartment() != null) {
            deptID = soilCount.getDistributionPoint().getDepartment().getID();
        } else {
            deptID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
        }

        long deliveryPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DELIVERYPOINT_ID", dipID);
        DataForProcessSoilDTO dataInfo = new DataForProcessSoilDTO(customerID, deptID, dipID, deliveryPointID);
        dataInfo.setSizeStarID(pdSizeDefinition.getSizeStarID());

        return dataInfo;
    }
}
