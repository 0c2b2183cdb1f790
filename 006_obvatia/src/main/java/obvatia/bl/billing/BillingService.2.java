package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineExtraInfo;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStates;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

    private PDStates pdStates;
    private PDCityCounty pdCityCounty;
    private PDTaxGroup pdTaxGroup;
    private PDInvoiceLineType pdInvoiceLineType;
    private PDRouteControl pdRouteControl;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDARTransaction pdARTransaction;
    private PDCustomer pdCustomer;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDSoilTicket pdSoilTicket;
    private PDCountry pdCountry;
    private PDUnrelatedLoan pdUnrelatedLoan;
    private PDPackingNote pdPackingNote;
    private PDProduct pdProduct;
    private PDWearerInventory pdWearerInventory;
    private PDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private void setArAgingControlAmountsMethodLinear(long age, double amount,
            ARAgingControlDTO arAgingControlDTO, ARTransaction at) {

        // Only debit transactions are aged here; any other debit/credit flag leaves the DTO
        // unchanged.
        if ("D".equals(at.getDebitCredit())) {

            // Age buckets are half-open in days: below 30, 30-59, 60-89, 90-119, and 120 or more.
            // Each debit amount lands in exactly one bucket. Credits are never added by this
            // method.
            arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() + (age < 30 ? amount : 0));
            arAgingControlDTO.setAmount30(arAgingControlDTO.getAmount30() + ((age >= 30 && age < 60) ? amount : 0));
            arAgingControlDTO.setAmount60(arAgingControlDTO.getAmount60() + ((age >= 60 && age < 90) ? amount : 0));
            arAgingControlDTO.setAmount90(arAgingControlDTO.getAmount90() + ((age >= 90 && age < 120) ? amount : 0));
            arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + (age >= 120 ? amount : 0));
        }
    }

    public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        try {
            data = pdARTransaction.getARTransForAragingControl(sc);
        } catch (ServerArchipelException e) {
            // The error goes to the server handler and the caller gets null rather than an
            // exception, so callers must check for null.
            data = null;
            ExceptionHandlerServer.handle(e);
        }
        return data;
    }

    public List<ARTransaction> getARTransForAragingControlForWebRCI(SelectionCriteria sc) throws ServerArchipelException {
        List<ARTransaction> data = null;
        try {
            data = pdARTransaction.getARTransForAragingControlForWebRCI(sc);
        } catch (ServerArchipelException e) {
            // As above, a data access failure yields null instead of a list.
            data = null;
            ExceptionHandlerServer.handle(e);
        }
        return data;
    }

    public int getARAggingMethod() throws ServerArchipelException {
        try {
            return (systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD"));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Error getting ARAGINGMETHOD System setting");
            // If the setting cannot be read, the error is reported and aging method 1 is used.
            return 1;
        }

    }

    public Date getStartDate(int minus, int currentMonth, int currentYear) {

        // A minus that reaches back past January wraps into the previous year: current month 2,
        // minus 3 gives month 11 of last year. Only one year is rolled back, so minus must stay
        // below currentMonth + 12.
        int month = currentMonth - minus;
        int year = currentYear;
        if (month <= 0) {
            month = 12 + month;
            year = currentYear - 1;
        }

        // The month is passed zero-based, so month 11 here becomes index 10; the day is always the
        // first of the month.
        return ABSDateUtils.getDateFromYearMonthDay(year, month - 1, 1);
    }

    public void writeInLog(RALogFile log, String msg, int priority) {
        if (log != null) {
            log.write(msg, priority);
        }
    }

    public RouteControl getRouteControlForRouteAndDate(long routeID,
            Date deliveryDate) throws ServerArchipelException {
        RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID,
                deliveryDate);
        // With no route control for that route and date, null is returned and no totals are
        // filled.
        if (routecontrol != null) {
            try {
                // A missing extra info row is ignored. The route control then keeps no extra info
                // object, and totals are still filled from the invoice headers.
                int truckLoadStatus = (int) HelperService.getIDByCode(
                        "ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID",
                        "TRUCKLOADSTATUS", routecontrol.getID());

                routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo());
                routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);

            } catch (Exception e) {
            }
            // fill with invoice header totals
            routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routecontrol);
        }

        return routecontrol;
    }

    public PersistentObject getInvoiceLine(long id) throws ServerArchipelException {
        InvoiceLine obj = pdInvoiceLine.getInvoiceLine(id);
        if (obj == null) {
            // A missing line is reported as no data found instead of returning null.
            throw new NoDataFoundException("Invoice line does not exist!", "Invoice line does not exist!");
        }
        if (obj.getInvoicelineSubTypeDescription() == null) {
            obj.setInvoicelineSubTypeDescription(pdInvoiceLine.getInvoiceLineSubTypeDescription(obj.getID()));
        }
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        // The manual maintenance bean is refreshed from the database before its settlement flag is
        // read.
        invoiceManualMaintenance.refreshDBInfoForManualIH();
        // The cost center is loaded only when settlement is not active.
        if (!invoiceManualMaintenance.isSettlementActive()) {
            obj.setCostCenter(pdInvoiceLine.getCostCenter(obj.getID()));
        }

        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        // Outside the US tax definition, the stored tax group is replaced by the one with the same
        // code for the taxable country, if both exist.
        if (obj.getTaxGroup() != null && !isTaxDefinitionUS) {
            Country country = pdCountry.getTaxableCountry();
            if (country != null) {
                TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(obj.getTaxGroup().getCode(),
                        country.getID());
                if (taxGroup != null) {
                    obj.setTaxGroup(taxGroup);
                }
            }
        }

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
            obj.setTotalTaxInvoiceLineExtraInfo(pdInvoiceLineExtraInfo.getTotalTax(id));
        }
        return obj;
    }

    public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {
        return isInvoiceLineTypeDefinedForPlant(type, true);
    }

    public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        if (refresh) {
            invoiceManualMaintenance.refreshDBInfoForManualIH();
        }

        // Only line types 16, 17 and 18 are accepted; any other type throws.
        if (type == 17) {
            return invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
        } else if (type == 16) {
            return invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant();
        } else if (type == 18) {
            return invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
        } else {
            throw new ServerArchipelException("Wrong parameter: invoice line type " + type + "!", "Wrong parameter: invoice line type " + type + "!");
        }
    }

    public void fillInfoForInvoiceLineProduct(InvoiceLineProduct invLine,
            InvoiceLineProduct newInvoiceLine) throws ServerArchipelException {
        newInvoiceLine.setInvoiceHeader(invLine.getInvoiceHeader());
        newInvoiceLine.setInvoiceLineType(pdInvoiceLineType.getInvoiceLineTypeForType(8));
        newInvoiceLine.setInvoiceLineSubType(0);
        // A custom code or description on the customer product list overrides the product's own.
        // The product is loaded only when its description in the session language is missing.
        newInvoiceLine.setCode(invLine.getPLPC().getCustomCode() != null
                ? invLine.getPLPC().getCustomCode() : invLine.getPLPC().getProduct().getCode());
        if (invLine.getPLPC().getCustomDescription() != null) {
            newInvoiceLine.setDescription(invLine.getPLPC().getCustomDescription());
        } else {
            if (invLine.getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()) == null) {
                pdProduct.load(invLine.getPLPC().getProduct());
            }
            newInvoiceLine.setDescription(invLine.getPLPC().getProduct().getDescription(
                    getSession().getCurrentLanguage()).getDescription());
        }
        newInvoiceLine.setExtend(true);
        newInvoiceLine.setDiscountPercentage(0.0);

        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        // The price is looked up for today's date. When none is found, the new line keeps whatever
        // price it already had.
        GenericPrice genericPrice = pdPrices.findPrice(3,
                invLine.getPLPC(), Date.valueOf(LocalDate.now()), false);

        if (genericPrice != null) {
            newInvoiceLine.setPrice(genericPrice.getPrice());
        }

        pdCustomer.load(newInvoiceLine.getInvoiceHeader().getCustomer());

        // The state and tax authorities are reloaded only when they are present but their code is
        // still empty, which shows they have not been loaded yet.
        if ((newInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) && ("".equals(
                newInvoiceLine.getInvoiceHeader().getCustomer().getStates().getCode()))) {
            pdStates.load(newInvoiceLine.getInvoiceHeader().getCustomer().getStates());
        }

        if ((newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority() != null) && ("".equals(
                newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))) {
            pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority());
        }

        if ((newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority() != null) && ("".equals(
                newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority().getTaxAuthorityCode()))) {
            pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority());
        }

        // The customer just loaded is set on the product list entry before its factors and tax
        // lookups are used.
        invLine.getPLPC().setCustomer(newInvoiceLine.getInvoiceHeader().getCustomer());//make sure customer is set correctly on plpc

        double billedQty;
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)
                && (invLine.getBillingMethod() == 6)) {
            FactorsBM6 factorsBM6PLPCLevel = pdProductListPerCustomer.getBM6CurrentFactors(invLine.getPLPC().getID());
            // For billing method 6, the inventory maintenance percentage is used. A missing
            // factor, level or percentage counts as 0, so the quantity becomes 0. For example, 40
            // billed at 25% gives 10.
            double srcPercentageInventory =
                    (factorsBM6PLPCLevel != null
                    && factorsBM6PLPCLevel.getLevelBM6() != null
                    && factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc()
                    != null) ? factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc().doubleValue() : 0.0;
            billedQty = invLine.getBilledQty() * srcPercentageInventory / 100.0;
        } else {
            // Otherwise the product list percentage applies: 40 billed at 50% gives 20 before
            // rounding up.
            billedQty = invLine.getBilledQty() * invLine.getPLPC().getSrcPercentageBilledQty() / 100.0;
        }
        newInvoiceLine.setBilledQty(ABSNumberUtils.roundUpAutoReplQty(billedQty));

        // Amounts are rounded to the invoice decimals of the customer's currency.
        newInvoiceLine.setAmount(ABSNumberUtils.round(newInvoiceLine.getBilledQty() * newInvoiceLine.getPrice(),
                newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));
        newInvoiceLine.setAdjustmentReason(invLine.getAdjustmentReason());
        if (invLine.getAdjustmentReason() != null) {
            // With an adjustment reason, the adjusted total is scaled by the same percentage and
            // rounded up. The line then stores the difference from the billed quantity. Note this
            // branch always uses the product list percentage, even for billing method 6.
            double noRemainingItems = invLine.getBilledQty() + invLine.getAdjustmentBilledQty();
            long noSrcItems = ABSNumberUtils.roundUpAutoReplQty(noRemainingItems * invLine.getPLPC().getSrcPercentageBilledQty() / 100.0);
            newInvoiceLine.setAdjustmentBilledQty(noSrcItems - newInvoiceLine.getBilledQty());
            newInvoiceLine.setAdjustmentAmount(ABSNumberUtils.round((newInvoiceLine.getBilledQty() + newInvoiceLine.getAdjustmentBilledQty())
                    * newInvoiceLine.getPrice(),
                    newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));
        } else {
            newInvoiceLine.setAdjustmentBilledQty(0.0);
            newInvoiceLine.setAdjustmentAmount(0.0);
        }

        if (newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable()) {
            newInvoiceLine.setTaxGroup(
                    pdTaxGroup.getRelatedTaxGroupForAutoReplacementInvoiceLineType(
                            newInvoiceLine.getInvoiceHeader().getCustomer().getID(),
                            invLine.getPLPC().getProduct().getID(),
                            newInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID(),
                            newInvoiceLine.getInvoiceLineType().getID()));

        }

        String taxDefinition = "";
        taxDefinition = systemSettingsAndModulesMgr.getStringSettingValue("TAXDEFINITION");

        // A tax type of 0 is used for every line under the EU definition, and for non-taxable
        // customers under the US definition. Otherwise the line type's tax type is copied.
        if ("EU".equals(taxDefinition) || ("US".equals(taxDefinition)
                && !newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable())) {
            newInvoiceLine.setTaxType(0);
        } else {
            newInvoiceLine.setTaxType(newInvoiceLine.getInvoiceLineType().getTaxType());
        }

        newInvoiceLine.setSubjectToMinimum(newInvoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
        newInvoiceLine.setRemark(null);
        newInvoiceLine.setProcessingBusinessUnit(invLine.getProcessingBusinessUnit());
        newInvoiceLine.setTurnoverGroup(invLine.getProduct().getReplacementTurnoverGroup());

        // Special charges are computed after price, quantities and tax are set on the new line.
        newInvoiceLine.setAllSpecialCharges(getSpecialChargeCollection(newInvoiceLine));

        newInvoiceLine.setPLPC(invLine.getPLPC());
        newInvoiceLine.setProduct(invLine.getPLPC().getProduct());
        newInvoiceLine.setFinishingMethod(invLine.getPLPC().getFinishingMethod());
        newInvoiceLine.setSizeDefinition(invLine.getPLPC().getSizeDefinition());
        newInvoiceLine.setProductListPerCustomer(new ProductListPerCustomer(invLine.getPLPC().getID()));

        newInvoiceLine.setWeighingCategory(null);
        newInvoiceLine.setWearerEmployment(null);
        newInvoiceLine.setInventoryQty(0.0);
        newInvoiceLine.setInvoiceQtyColumn(0);
        newInvoiceLine.setDeliveredQty(0.0);
        newInvoiceLine.setProductGroup(invLine.getProductGroup());
        newInvoiceLine.setAbusedQuantity(0);
        newInvoiceLine.setSoilQuantity(0);
        newInvoiceLine.setSoilCountMethod(0);
        newInvoiceLine.setDelayedEvenExchange(0);
        newInvoiceLine.setReplacementPrice(0.0);
        newInvoiceLine.setQtyOverUnderUse(0.0);
        newInvoiceLine.setPriceFactor(invLine.getPriceFactor());
        newInvoiceLine.setBillingMethod(invLine.getBillingMethod());
        newInvoiceLine.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        newInvoiceLine.setSystemUserID(getSession().getSysUserProfile().getID());
    }

    public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
        return getSpecialChargeCollection(invoiceLine, true);
    }

    public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        if (refresh) {
            invoiceManualMaintenance.refreshDBInfoForManualIH();
        }
        return invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine);
    }

    public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
        ArrayList routeControls = new ArrayList();
        ArrayList<InvoiceHeader> addInvoices = null;

        // Split-up sibling invoices are cancelled together with this one. The header itself is
        // always added last.
        if (invoiceHeaderToCancel.getSplitUpCode() != null && invoiceHeaderToCancel.getCustomer() != null) {
            addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(invoiceHeaderToCancel.getID(),
                    invoiceHeaderToCancel.getCustomer().getID(),
                    invoiceHeaderToCancel.getInvoiceDate(),
                    invoiceHeaderToCancel.getInvoiceFrequency().getID(),
                    invoiceHeaderToCancel.getInvoiceBusinessUnit().getID());
        }

        if (addInvoices == null) {
            addInvoices = new ArrayList<>();
        }
        addInvoices.add(invoiceHeaderToCancel);

        for (InvoiceHeader invoiceHeader : addInvoices) {
            // Each route control is collected once, even when several invoices share it.
            if (invoiceHeader.getRouteControl() != null && !routeControls.contains(invoiceHeader.getRouteControl())) {
                routeControls.add(invoiceHeader.getRouteControl());
            }

            //check if one pack note exists for this invoice. If yes, delete unrelated loans
            long packingNoteID = -1;
            // No packing note of origin 5 leaves the ID at -1, so the loan cleanup is skipped.
            try {
                packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(),
                        5);
            } catch (ExhaustedResultSetException e) {
            }

            if (packingNoteID > 0) {
                PackingNote packingNote = new PackingNote(packingNoteID);
                pdPackingNote.loadInfo(packingNote);

                //delete unrelated loans
                String referenceNumber = packingNote.getReferenceNumber();
                // A blank reference number falls back to the invoice number when matching
                // unrelated loans.
                if (referenceNumber == null || "".equals(referenceNumber.trim())) {
                    referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
                }
                if (invoiceHeader.getCustomer() != null) {
                    pdUnrelatedLoan.deleteUnrelatedLoans(packingNote.getDeliveryDate(),
                            referenceNumber, invoiceHeader.getCustomer().getID());
                }
            }

        }

        // Additional info is cleaned before the headers are cancelled. The later steps use the
        // original header's ID and invoice number only, not the split-up siblings'.
        pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);

        pdInvoiceHeader.cancelInvoiceHeader(addInvoices);

        pdInvoiceLine.removeCreditInvoiceLineIDFromOriginalLines(invoiceHeaderToCancel.getID());

        pdInvoiceLine.resetReBillAdjustmentLinesForCancelInvoice(invoiceHeaderToCancel.getID());

        //update logic over Routecontrol object
        pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);
        pdSoilTicket.deleteSoilTickets(invoiceHeaderToCancel.getInvoiceNumber());
        // Finance charges are updated only when the invoice has finance charge lines.
        if (pdInvoiceHeader.existsInvoiceLinesFinanceCharge(invoiceHeaderToCancel.getID())) {
            pdInvoiceHeader.updateFinanceChargeForCancel(invoiceHeaderToCancel);
        }

        pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);

        pdWearerInventory.updateWearerInventoryForSwingSuitInvoicing(invoiceHeaderToCancel.getID());
    }

}
