package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDTaxDefinition;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {

    private PDTaxGroup pdTaxGroup;
    private PDInvoiceLineType pdInvoiceLineType;
    private PDPlantInvoiceLineType pdPlantInvoiceLineType;
    private PDCountry pdCountry;
    protected PDTaxDefinition pdTaxDefinition;
    protected PDPurchaseOrderHeader pdPurchaseOrderHeader;

    /**
     * The session is captured when this prototype bean is created, not when a method is called.
     */
    private Session session = ServerSessionMgr.getCurrentSession();

    /**
     * Cached lookups filled lazily on first use and kept for the life of this instance.
     */
    private InvoiceLineType invoiceLineTypeSC = null;
    private InvoiceLineType invoiceLineTypeTAX = null;
    private InvoiceLineType invoiceLineTypeMIN = null;
    /**
     * The separate Read flags exist because the sequence lookup may return null; without them a
     * null result would be fetched again on every call.
     */
    private Integer seqSpecialCharges = null;
    private boolean seqSpecialChargesRead = false;
    private Integer seqMinimumAmount = null;
    private boolean seqMinimumAmountRead = false;
    private Integer seqTaxes = null;
    private boolean seqTaxesRead = false;
    private Country taxCountry = null;
    private boolean taxCountryRead = false;
    private List suppressPerTaxGroup;

    protected void updateVirtualSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, GenericSpecialChargePrice currentPrice) {

        InvoiceHeader invoiceHeader = invoiceLineSpecialCharge.getInvoiceHeader();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        double overAmount = 0;
        double overAdjustmentAmount = 0;
        ReasonCode lastAdjReasonCode = null;
        // Sums the amounts of all extended lines that carry this special charge code. A line with
        // an adjustment reason adds its adjustment amount to the adjusted total; a line without
        // one adds its plain amount. For example lines of 100 and 200 (adjusted to 180) give an
        // over amount of 300 and an adjusted over amount of 280.
        Iterator itAllInvoiceLines = invoiceHeader.getInvoiceLines().iterator();
        while (itAllInvoiceLines.hasNext()) {
            InvoiceLine invLine = (InvoiceLine) itAllInvoiceLines.next();
            List<SpecialCharge> allSpecialChargesOfInvLine = invLine.getAllSpecialCharges();
            if (!invLine.isExtend()) {
                continue;
            }
            if (allSpecialChargesOfInvLine == null || allSpecialChargesOfInvLine.isEmpty()) {
                continue;
            }
            boolean foundCode = false;
            Iterator itSpecialChargeCodes = allSpecialChargesOfInvLine.iterator();
            while (!foundCode && itSpecialChargeCodes.hasNext()) {
                SpecialCharge crtSpecialCharge = (SpecialCharge) itSpecialChargeCodes.next();
                if (crtSpecialCharge.getCode().equals(specialCharge.getCode())) {
                    foundCode = true;
                }
            }
            if (foundCode) {
                overAmount += invLine.getAmount();
                if (invLine.getAdjustmentReason() != null) {
                    // When several lines are adjusted, the reason of the last one in iteration
                    // order is used for the special charge line.
                    lastAdjReasonCode = invLine.getAdjustmentReason();
                    overAdjustmentAmount += invLine.getAdjustmentAmount();
                } else {
                    overAdjustmentAmount += invLine.getAmount();
                }
            }
        }
        // A percentage on the current price overrides the special charge's percentage active on
        // the invoice date.
        double percentage = currentPrice != null ? currentPrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
        double amountOfSCLine = ABSNumberUtils.round(overAmount * percentage / 100.0, decimals);
        double amountAndAdjOfSCLine = ABSNumberUtils.round(overAdjustmentAmount * percentage / 100.0, decimals);
        // The stored over amount is the adjusted total, even though the line amount is computed
        // from the unadjusted total.
        invoiceLineSpecialCharge.setOverAmount(overAdjustmentAmount);
        // -999.0 marks a minimum or maximum amount that is not set
        if (amountOfSCLine != 0) {
            // Each bound is taken from the current price when it sets one, else from the special
            // charge when it has one, else -999.0 (unset). Both bounds apply only when the source
            // amount is positive.
            double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount() != -999.0 ? currentPrice.getMinimumAmount() : specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999.0;
            double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount() != -999.0 ? currentPrice.getMaximumAmount() : specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999.0;
            if (amountOfSCLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999.0) {
                amountOfSCLine = spcMinAmount;
            }
            // The maximum is applied only when it is above the minimum, so with minimum 50 and
            // maximum 40 only the minimum is enforced.
            if (amountOfSCLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999.0) {
                amountOfSCLine = spcMaxAmount;
            }
            invoiceLineSpecialCharge.setAmount(ABSNumberUtils.round(amountOfSCLine, decimals));
        } else {
            invoiceLineSpecialCharge.setAmount(0);
        }
        // The adjusted amount is clamped to the same bounds, but only when at least one source
        // line was adjusted. Otherwise the adjustment is cleared.
        if (lastAdjReasonCode != null) {
            double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount() != -999.0 ? currentPrice.getMinimumAmount() : specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999.0;
            double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount() != -999.0 ? currentPrice.getMaximumAmount() : specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999.0;
            if (amountAndAdjOfSCLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999.0) {
                amountAndAdjOfSCLine = spcMinAmount;
            }
            if (amountAndAdjOfSCLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999.0) {
                amountAndAdjOfSCLine = spcMaxAmount;
            }
            invoiceLineSpecialCharge.setAdjustmentAmount(ABSNumberUtils.round(amountAndAdjOfSCLine, decimals));
            invoiceLineSpecialCharge.setAdjustmentReason(lastAdjReasonCode);
        } else {
            invoiceLineSpecialCharge.setAdjustmentAmount(0);
            invoiceLineSpecialCharge.setAdjustmentReason(null);
        }
        // A line still flagged for insert keeps 'I' so that it is inserted rather than updated.
        if (invoiceLineSpecialCharge.getDbFlag() != 'I') {
            invoiceLineSpecialCharge.setDbFlag('U');
        }
    }

    protected InvoiceLineVarious createVirtualSpecialChargeInvoiceLine(InvoiceHeader invoiceHeader, SpecialCharge specialCharge, InvoiceLine changedInvoiceLine, GenericSpecialChargePrice currentPrice) throws ServerArchipelException {
        InvoiceLineVarious invoiceLineSpecialCharge = new InvoiceLineVarious();
        fillManualSpecialChargeInvoiceLineInfo(invoiceLineSpecialCharge, specialCharge, invoiceHeader, changedInvoiceLine.getAmount(), changedInvoiceLine.getAdjustmentAmount(), changedInvoiceLine.getAdjustmentReason(), currentPrice, false);
        // The amount is reset to 0 after the fill. Callers are expected to compute it later
        // through the update method.
        invoiceLineSpecialCharge.setAmount(0);
        fillRelatedTaxGroup(invoiceLineSpecialCharge, specialCharge.getID());
        invoiceLineSpecialCharge.setDbFlag('I');
        return invoiceLineSpecialCharge;
    }

    public InvoiceLineVarious createVirtualTaxInvoiceLine(InvoiceHeader invoiceHeader,
                                                          String code,
                                                          String description,
                                                          double overAmount,
                                                          double overAdjustmentAmount,
                                                          ReasonCode adjReasonCode,
                                                          double percentage,
                                                          int taxType) throws ServerArchipelException {
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        InvoiceLineVarious invoiceLineTax = new InvoiceLineVarious();
        invoiceLineTax.fillDefaultValuesTaxGroup();
        invoiceLineTax.setInvoiceHeader(invoiceHeader);
        invoiceLineTax.setInvoiceLineType(getInvoiceLineTypeTAX());
        invoiceLineTax.setCode(code);
        invoiceLineTax.setDescription(description);
        invoiceLineTax.setOverAmount(overAmount);
        invoiceLineTax.setAmount(0);
        // Without an adjustment reason the over amount keeps the unadjusted value and no
        // adjustment is set.
        if (adjReasonCode != null) {
            invoiceLineTax.setOverAmount(overAdjustmentAmount);
            invoiceLineTax.setAdjustmentAmount(ABSNumberUtils.round(overAdjustmentAmount * percentage / 100.0, decimals));
            invoiceLineTax.setAdjustmentReason(adjReasonCode);
        }
        invoiceLineTax.setTurnoverGroup(null);
        invoiceLineTax.setPercentage(percentage);
        invoiceLineTax.setTaxType(taxType);
        invoiceLineTax.setDbFlag('I');
        invoiceLineTax.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        return invoiceLineTax;
    }

    protected void updateVirtualTaxInvoiceLine(InvoiceLineVarious invoiceLineTax, double overAmount, double overAdjustmentAmount, ReasonCode adjReasonCode, double percentage) {
        int decimals = invoiceLineTax.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
        invoiceLineTax.setAmount(ABSNumberUtils.round(overAmount * percentage / 100.0, decimals));
        invoiceLineTax.setPercentage(percentage);
        if (adjReasonCode != null) {
            invoiceLineTax.setOverAmount(overAdjustmentAmount);
            invoiceLineTax.setAdjustmentAmount(ABSNumberUtils.round(overAdjustmentAmount * percentage / 100.0, decimals));
            invoiceLineTax.setAdjustmentReason(adjReasonCode);
        } else {
            invoiceLineTax.setOverAmount(overAmount);
            invoiceLineTax.setAdjustmentAmount(0);
            invoiceLineTax.setAdjustmentReason(null);
        }
        if (invoiceLineTax.getDbFlag() != 'I') {
            invoiceLineTax.setDbFlag('U');
        }
    }

    private InvoiceLineVarious createVirtualMinAmountInvoiceLine(InvoiceHeader invoiceHeader, double minInvoiceAmountPerCustomer, double invoiceAmountsAndAdjSubjectToMinimum, ReasonCode adjReason) throws ServerArchipelException {
        InvoiceLineVarious invoiceLineSubjectToMinimum = new InvoiceLineVarious();
        invoiceLineSubjectToMinimum.fillDefaultValuesMinInvoiceAmount();
        invoiceLineSubjectToMinimum.setInvoiceHeader(invoiceHeader);
        invoiceLineSubjectToMinimum.setAmount(0);
        if (adjReason != null) {
            invoiceLineSubjectToMinimum.setAdjustmentReason(adjReason);
            // The adjustment tops the invoice up to the customer minimum and is never negative.
            // For example a minimum of 50 against 35 subject to it gives 15.
            invoiceLineSubjectToMinimum.setAdjustmentAmount(Math.max(minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum, 0));
        }
        invoiceLineSubjectToMinimum.setInvoiceLineType(getInvoiceLineTypeMIN());
        invoiceLineSubjectToMinimum.setDbFlag('I');
        return invoiceLineSubjectToMinimum;
    }

    private void updateVirtualMinAmountInvoiceLine(InvoiceLineVarious invoiceLineSubjectToMinimum, double minInvoiceAmountPerCustomer, double invoiceAmountsAndAdjSubjectToMinimum, ReasonCode adjReason) {
        double difference = minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum;
        if (difference < 0) {
            difference = 0;
        }
        // Nothing changes when no top-up is needed and the line already holds neither an amount
        // nor an adjustment, so an untouched line does not get marked 'U'.
        if (difference == 0 && invoiceLineSubjectToMinimum.getAdjustmentAmount() == 0 && invoiceLineSubjectToMinimum.getAmount() == 0) {
            return;
        }
        if (adjReason != null) {
            invoiceLineSubjectToMinimum.setAdjustmentReason(adjReason);
            invoiceLineSubjectToMinimum.setAdjustmentAmount(Math.max(minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum, 0));
        } else {
            invoiceLineSubjectToMinimum.setAdjustmentReason(null);
            invoiceLineSubjectToMinimum.setAdjustmentAmount(0);
        }
        if (invoiceLineSubjectToMinimum.getDbFlag() != 'I') {
            invoiceLineSubjectToMinimum.setDbFlag('U');
        }
    }

    public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invLine) throws ServerArchipelException {
        int type = invLine.getInvoiceLineType().getType();

        if (invLine instanceof InvoiceLineProduct) {
            // Product line types 1, 2, 5, 7, 9 and 11 get PSFM info and types 3 and 4 get weight
            // info. Any other product type gets neither, but special charges are still attached.
            if (type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11) {
                fillManualPSFMInvoiceLineInfo((InvoiceLineProduct) invLine);
            } else if (type == 3 || type == 4) {
                fillManualWEIGHTInvoiceLineInfo((InvoiceLineProduct) invLine);
            }
        } else {
            // Every non-product line is cast to InvoiceLineVarious. Type 16 keeps its code; all
            // other types have it blanked to a single space.
            if (type != 16) {
                ((InvoiceLineVarious) invLine).setCode(" ");
            }
            ((InvoiceLineVarious) invLine).setSubjectToMinimum(false);
            ((InvoiceLineVarious) invLine).setExtend(true);
            // The invoice's business unit is preferred; the session's current unit is used only
            // when the header or its unit is null.
            if (invLine.getInvoiceHeader() != null && invLine.getInvoiceHeader().getInvoiceBusinessUnit() != null) {
                invLine.setProcessingBusinessUnit(invLine.getInvoiceHeader().getInvoiceBusinessUnit());
            } else {
                invLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
            }
        }
        invLine.setAllSpecialCharges(getSpecialChargeCollection(invLine));
        return invLine;
    }

    /**
     * Pairs an invoice line with its position in a list. getInvLineVarious throws
     * ClassCastException for lines that are not InvoiceLineVarious.
     */
    protected static class InvLineAndIndex {

        InvoiceLine invLine;
        int indexOf;

        public InvLineAndIndex(InvoiceLine invLine, int indexOf) {
            this.invLine = invLine;
            this.indexOf = indexOf;
        }

        public InvoiceLine getInvLine() {
            return invLine;
        }

        public InvoiceLineVarious getInvLineVarious() {
            return (InvoiceLineVarious) invLine;
        }

        public int getIndexOf() {
            return indexOf;
        }
    }

    protected TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate) throws ServerArchipelException {
        return getApplicableTaxGroup(type, parentID, taxableCountryID, customerID, taxType, endDate, false);
    }

    /**
     * With onlyCustomerTax set, a missing customer tax group returns null instead of falling back
     * to the country group. In a US tax definition, or when customerID is not positive, the
     * customer lookup is skipped entirely.
     */
    protected TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate, boolean onlyCustomerTax) throws ServerArchipelException {
        //Outside a US tax definition, look first for a tax group of the customer, tax type and date
        if (!isTaxDefinitionUS() && customerID > 0) {
            TaxGroup custTaxGroup = pdTaxGroup.getRelatedTaxGroupPerCustomer(type, parentID, customerID, taxType, endDate);
            if (custTaxGroup != null || onlyCustomerTax) {
                return custTaxGroup;
            }
        }
        //otherwise use the tax group of the taxable country
        return pdTaxGroup.getRelatedTaxGroup(type, parentID, taxableCountryID);
    }

    /**
     * Replaces the tax groups to suppress with those of the given states.
     */
    public void loadStatesTaxGroup(States states) throws ServerArchipelException {
        suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
    }

    public int getPurchaseOrder(InvoiceLine il) throws ServerArchipelException {
        return pdPurchaseOrderHeader.getPurchaseOrder(il);
    }

    public String changePaymentTermsDescValues(String paymentTermsDescription, InvoiceHeader ih) {
        paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]", String.valueOf(ih.getCustomer().getNumber()));

        paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]", String.valueOf(ih.getDebtor().getNumber()));
        paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]", String.valueOf(ih.getInvoiceDate()));

        //INVOICEDATE+?
        String noOfDays = "";
        int differenceOfDays = 0;
        if (paymentTermsDescription.contains("INVOICEDATE+")) {
            // Takes the text after the first '+' in the whole description, up to the next ']'. If
            // an earlier '+' appears or the number is not an integer, parseInt throws
            // NumberFormatException. For example "[INVOICEDATE+30]" yields 30.
            noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf('+') + 1);
            noOfDays = noOfDays.substring(0, noOfDays.indexOf(']'));
            differenceOfDays = Integer.parseInt(noOfDays);
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+" + noOfDays + "]", String.valueOf(String.valueOf(ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays)) + " (" + String.valueOf(ih.getInvoiceDate()) + " + " + noOfDays + ")"));
        }

        //DUEDATE
        paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]", String.valueOf(ih.getPaymentTermsDueDate()));

        //INVOICENR
        paymentTermsDescription = paymentTermsDescription.replace("]", "");
        if (ih.getInvoiceNumber() > 0) {
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[" + ih.getInvoiceNumber() + "]"));
        } else {
            paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[INV-NO]"));
        }
        // print "-" instead of "null" for missing values
        paymentTermsDescription = paymentTermsDescription.replace("null", "-");
        return paymentTermsDescription;
    }

    /**
     * Line type 16 is the special charge type used here. Type 17 is the minimum amount type and
     * type 18 is the tax type.
     */
    public InvoiceLineType getInvoiceLineTypeSC() throws ServerArchipelException {
        if (invoiceLineTypeSC == null) {
            invoiceLineTypeSC = pdInvoiceLineType.getInvoiceLineTypeForType(16);
        }
        return invoiceLineTypeSC;
    }

    public InvoiceLineType getInvoiceLineTypeTAX() throws ServerArchipelException {
        if (invoiceLineTypeTAX == null) {
            invoiceLineTypeTAX = pdInvoiceLineType.getInvoiceLineTypeForType(18);
        }
        return invoiceLineTypeTAX;
    }

    public InvoiceLineType getInvoiceLineTypeMIN() throws ServerArchipelException {
        if (invoiceLineTypeMIN == null) {
            invoiceLineTypeMIN = pdInvoiceLineType.getInvoiceLineTypeForType(17);
        }
        return invoiceLineTypeMIN;
    }

    public Integer getSeqSpecialCharges() throws ServerArchipelException {
        if (!seqSpecialChargesRead) {
            seqSpecialCharges = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(16);
            seqSpecialChargesRead = true;
        }
        return seqSpecialCharges;
    }

    public Integer getSeqMinimumAmount() throws ServerArchipelException {
        if (!seqMinimumAmountRead) {
            seqMinimumAmount = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(17);
            seqMinimumAmountRead = true;
        }
        return seqMinimumAmount;
    }

    public Integer getSeqTaxes() throws ServerArchipelException {
        if (!seqTaxesRead) {
            seqTaxes = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(18);
            seqTaxesRead = true;
        }
        return seqTaxes;
    }

    /**
     * In a US tax definition this stays null, and it is never looked up again for this instance.
     */
    public Country getTaxCountry() throws ServerArchipelException {
        if (!taxCountryRead) {
            if (!isTaxDefinitionUS()) {
                taxCountry = pdCountry.getTaxableCountry();
            }
            taxCountryRead = true;
        }
        return taxCountry;
    }

}
