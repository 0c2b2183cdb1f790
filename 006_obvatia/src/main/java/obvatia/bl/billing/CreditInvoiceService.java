/*
 * Builds a credit invoice that mirrors an existing invoice, marks the original as credited, and
 * rolls back settlement dates that the original had set. The entry point,
 * addManualCreditInvoiceHeader, may call createCreditInvoice. That method loads the original's
 * line details, copies the header, and stores each extended ordinary line. In a second pass it
 * stores the special-charge lines (line type ID 16), using the amounts summed in the first pass,
 * and then adds Vertex tax lines and header totals where needed. The original's credited flag is
 * then stored, and contract, wearer and first-service dates are adjusted from it. Enabled modules
 * (invoice currency, line tax, Vertex) and system settings decide which steps run.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.InvoiceHeaderCreator;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineCurrency;
import obvatia.dal.billing.PDInvoiceLineExtraInfo;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.dal.billing.PDInvoiceLineVariousCurrency;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Spring service. Its fields are only data-access objects, so all state for one credit run travels
 * in the parameters, the InvoiceHeader objects and a per-call InvoiceManualMaintenance bean.
 */
@Service
public class CreditInvoiceService implements MethodObject {

    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    private PDInvoiceLine pdInvoiceLine;
    private PDCurrency pdCurrency;
    private PDCustomer pdCustomer;
    private PDAddress pdAddress;
    private PDCostCenter pdCostCenter;
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDInvoiceLineCurrency pdInvoiceLineCurrency;
    private PDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
    private PDInvoiceLineTax pdInvoiceLineTax;
    private PDStatus pdStatus;
    private PDCustomerSpecialCharge pdCustomerSpecialCharge;
    private PDTaxGroup pdTaxGroup;
    private PDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
    private PDSpecialCharge pdSpecialCharge;
    private PDContractCustomer pdContractCustomer;
    private PDContract pdContract;
    private PDWearer pdWearer;

    /**
     * Convenience overload for a full (not partial) credit; it delegates with isPartlyCredited set
     * to false.
     */
    public long addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff,
                                                                                         boolean createCreditInvoice,
                                                                                         List<String> childComments,
                                                                                         ReasonCode creditReasonCode)
            throws ServerArchipelException {
        return addManualCreditInvoiceHeader(originalInvoiceHeader, restoreCutOff, createCreditInvoice, childComments,
                false, creditReasonCode);
    }

    /**
     * Returns the new credit header's ID, or -1 when createCreditInvoice is false. In that case no
     * credit invoice exists, but the original is still flagged and its dates are still adjusted.
     */
    public long addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff,
                                             boolean createCreditInvoice, List<String> childComments,
                                             boolean isPartlyCredited, ReasonCode creditReasonCode)
            throws ServerArchipelException {
        // Stays -1 and creditInvoiceHeader stays null when no credit invoice is made;
        // updateWearerInstallDate relies on that null to skip its work.
        long creditInvoiceHeaderID = -1L;
        InvoiceHeader creditInvoiceHeader = null;
        if (createCreditInvoice) {
            creditInvoiceHeader = createCreditInvoice(originalInvoiceHeader, childComments, isPartlyCredited,
                    creditReasonCode);
            creditInvoiceHeaderID = creditInvoiceHeader.getID();
        }

        // The credited flag is 1 for a plain credit and 2 when the cut-off is restored; a partial
        // credit overrides both with 3. For example, restoreCutOff=true with isPartlyCredited=true
        // stores 3.
        if (restoreCutOff) {
            originalInvoiceHeader.setCredited(2);
        } else {
            originalInvoiceHeader.setCredited(1);
        }
        if (isPartlyCredited) {
            originalInvoiceHeader.setCredited(3);
        }
        // The flag must be set on the in-memory header before updateWearerInstallDate runs,
        // because that method reads getCredited() from this object and acts only on 1.
        pdInvoiceHeader.updateCredited(originalInvoiceHeader.getID(), originalInvoiceHeader.getCredited());

        // A full credit always counts as fully credited. A partial credit counts only when the
        // original has no non-credited line left, i.e. when the partial credits together have now
        // covered the whole invoice.
        final boolean invoiceIsFullyCredited = !isPartlyCredited ||
                !pdInvoiceHeader.existNonCreditedInvoiceLine(originalInvoiceHeader.getID());
        if(invoiceIsFullyCredited) {
            updateContractDates(originalInvoiceHeader);
        }
        // Not gated by invoiceIsFullyCredited. It has its own conditions, including credited == 1,
        // so it never acts on partial or cut-off-restoring credits.
        updateWearerInstallDate(creditInvoiceHeader, originalInvoiceHeader);
        if(invoiceIsFullyCredited) {
            updateFirstServiceDate(originalInvoiceHeader);
        }

        return creditInvoiceHeaderID;
    }

    /**
     * Only with the SETTLEMENTACTIVE setting on. If the original invoice set the contract
     * customer's install date, that date is moved back to the oldest remaining settled invoice
     * date, or cleared when none is left; contract start and end dates are then handled by
     * updateContractStartEndDates.
     */
    public void updateContractDates(final InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
        final boolean settlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
        if(settlementActive) {
            final Map<Long, Date> contractAndInstallDate = pdContractCustomer.getContractCustomerInstallDate(
                    originalInvoiceHeader.getID(), originalInvoiceHeader.getInvoiceDate());

            // The map is expected to hold the contract customer to use as its first key; when the
            // lookup returns null, the ID becomes 0 and the install date stays null.
            final long contractCustomerID = contractAndInstallDate != null ? contractAndInstallDate.keySet().iterator().next() : 0;
            final Date installDate = contractCustomerID > 0 ? contractAndInstallDate.get(contractCustomerID) : null;
            // The install date is touched only when it equals the credited invoice's date, meaning
            // this invoice is the one that set it.
            if (ABSDateUtils.compareSQLDates(originalInvoiceHeader.getInvoiceDate(), installDate) == 0) {
                final Date foundInvoiceDate = pdInvoiceHeader.getOldestSettledInvoiceDate(originalInvoiceHeader);
                if (foundInvoiceDate == null) {
                    // No other settled invoice remains, so the install date is written as SQL
                    // NULL; the explicit Types.DATE gives the column type for the null value.
                    pdContractCustomer.updateColumn("CONTRACTCUSTOMER", "INSTALLDATE", contractCustomerID,
                            null, Types.DATE);
                } else if (ABSDateUtils.compareSQLDates(originalInvoiceHeader.getInvoiceDate(), foundInvoiceDate) != 0) {
                    pdContractCustomer.updateColumn("CONTRACTCUSTOMER", "INSTALLDATE", contractCustomerID,
                            foundInvoiceDate);
                }
            }
            updateContractStartEndDates(originalInvoiceHeader);
        }
    }

    private void updateContractStartEndDates(final InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
        final int ssContractStartDateControl = getIntSettingValue("CONTRACTSTARTDATECONTROL");
        final int ssContractEndDateControl = getIntSettingValue("CONTRACTENDDATECONTROL");
        if(ssContractStartDateControl == 1 || ssContractEndDateControl == 1) {
            final long contractID = pdContract.getPrimaryContractForCustomerID(
                    originalInvoiceHeader.getCustomer().getID(), originalInvoiceHeader.getInvoiceDate());
            ContractDTO contractDTO = pdContract.getContractMinimalInfo(contractID);
            // A null DTO (no primary contract found) ends the method; so does a contract whose
            // start date differs from the invoice date, since this invoice did not set it.
            if (contractDTO != null && ABSDateUtils.compareSQLDates(originalInvoiceHeader.getInvoiceDate(), contractDTO.getStartDate()) == 0) {
                // The search covers every contract customer on the contract, not only this
                // customer, because the start date belongs to the whole contract; the credited
                // invoice's ID and date go to the lookup with it.
                final Date foundInvoiceDate = pdInvoiceHeader.getOldestInvoiceDateForAllContractCustomers(contractID,
                        originalInvoiceHeader.getID(), originalInvoiceHeader.getInvoiceDate());
                if (foundInvoiceDate != null && ABSDateUtils.compareSQLDates(foundInvoiceDate,
                        originalInvoiceHeader.getInvoiceDate()) != 0) {
                    // The found date is passed as a long through ABSDateUtils.fromDateToLong; the
                    // two booleans limit the change to the dates whose control setting is 1.
                    pdContract.updateContractDates(contractDTO, ABSDateUtils.fromDateToLong(foundInvoiceDate), ssContractStartDateControl == 1, ssContractEndDateControl == 1);
                }
            }
        }
    }

    /**
     * Moves wearer install dates back for wearer employments whose charges were reversed. This
     * runs only when settlement is active, PREPANDEMBCHARGEON1STINV is 1 or 2, the original is a
     * plain full credit (credited 1) and a credit header exists.
     */
    private void updateWearerInstallDate(InvoiceHeader creditInvoiceHeader, InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
        int credited = originalInvoiceHeader.getCredited();
        if(getBooleanSettingValue("SETTLEMENTACTIVE")
                && (getIntSettingValue("PREPANDEMBCHARGEON1STINV") == 1
                    || getIntSettingValue("PREPANDEMBCHARGEON1STINV") == 2)
                    && credited == 1 && creditInvoiceHeader != null) {
            try {
                // Errors while collecting IDs or updating wearers go to
                // ExceptionHandlerServer.handle instead of straight out of this method.
                List<Long> wearerEmploymentIDs = getWearerEmploymentIdsFromCreditInvoiceLines(creditInvoiceHeader);
                if(!wearerEmploymentIDs.isEmpty()) {
                    pdWearer.updateWearerInstallDateForCreditedWearerEmployments(originalInvoiceHeader, wearerEmploymentIDs);
                }
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Collects the wearer employment IDs from the credit invoice's product lines that are of type
     * 1 or 2, are extended, carry a negative amount and have a wearer employment. The list may
     * hold an ID more than once when several lines share a wearer employment.
     */
    private static List<Long> getWearerEmploymentIdsFromCreditInvoiceLines(InvoiceHeader creditInvoiceHeader) {
        List<Long> wearerEmploymentIds = new ArrayList<>();
        for(Object ilObject : creditInvoiceHeader.getInvoiceLines()) {
            // The amount tested is the adjustment amount when an adjustment reason is set,
            // otherwise the line amount. For example, a line with amount -20 and no reason
            // qualifies, while a line whose adjustment amount is 0 does not.
            if(ilObject instanceof InvoiceLineProduct ilp && (ilp.getInvoiceLineType() != null
                    && (ilp.getInvoiceLineType().getType() == 1
                        || ilp.getInvoiceLineType().getType() == 2)
                    && ilp.isExtend()
                    && (ilp.getAdjustmentReason() != null ? ilp.getAdjustmentAmount() : ilp.getAmount()) < 0
                    && ilp.getWearerEmployment() != null)) {
                wearerEmploymentIds.add(ilp.getWearerEmployment().getID());
            }
        }
        return wearerEmploymentIds;
    }

    /**
     * With settlement active, it compares the customer's stored FIRSTSERVICEDATE with the credited
     * invoice's date. Only when they match, meaning this invoice set it, does it ask
     * pdInvoiceHeader to recompute the date; failures go to ExceptionHandlerServer.handle.
     */
    private void updateFirstServiceDate(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        if (getBooleanSettingValue("SETTLEMENTACTIVE")) {
            final Date firstServiceDate = retrieveCustomerFirstServiceDate(invoiceHeader.getCustomer().getID());
            if (ABSDateUtils.compareSQLDates(invoiceHeader.getInvoiceDate(), firstServiceDate) == 0) {
                try {
                    pdInvoiceHeader.updateFirstServiceDate(invoiceHeader);
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
    }

    /**
     * Builds and stores the credit invoice and returns its header with the stored ID. Ordinary
     * lines are stored first; special-charge lines (type ID 16) wait for a second pass because
     * their percentage amounts need the base summed from the ordinary lines.
     */
    public InvoiceHeader createCreditInvoice(InvoiceHeader originalInvoiceHeader, List<String> childComments,
                                                                                          boolean isPartlyCredited,
                                                                                          ReasonCode creditReasonCode)
            throws ServerArchipelException {
        // The HPL branch is chosen by comparing the company short name with CustomerCode.HPL's
        // code; a null short name means no HPL handling.
        boolean isCustomerHPL = getCompanyShortName() != null &&
                CustomerCode.HPL.getCode().equals(getCompanyShortName());
        boolean hasInvoiceCurrency = hasModule(ABSModules.INVOICECURRENCY);
        boolean hasInvoiceLineTax = hasModule(ABSModules.INVOICELINETAX);
        boolean hasVertexTax = hasModule(ABSModules.VERTEXTAX);

        // load invoice line details
        loadInvoiceLineInfo(originalInvoiceHeader, hasInvoiceLineTax);
        if (hasInvoiceCurrency) {
            loadInvoiceHeaderCurrencies(originalInvoiceHeader);
        }

        InvoiceManualMaintenance invoiceManualMaintenance = getBean(InvoiceManualMaintenance.class);
        InvoiceHeader creditInvoiceHeader = createCreditInvoiceHeader(originalInvoiceHeader, childComments,
                invoiceManualMaintenance, creditReasonCode, hasInvoiceCurrency);
        // Null unless the invoice-currency module is on and the credit header has header
        // currencies; callers pass this value on unchanged.
        ArrayList<Currency> currencies = configureCurrencies(hasInvoiceCurrency,
                invoiceManualMaintenance, creditInvoiceHeader);


        // Caches shared across all lines of this credit, so each negated tax group code is looked
        // up in the database at most once.
        Map<String, Boolean> taxCodesPerCustomer = new HashMap<>();
        Map<String, String> taxDescrPerTaxGroupCode = new HashMap<>();

        // Sums the amounts of ordinary lines per non-fixed special charge; the second pass uses it
        // as the base for percentage charges.
        Map<SpecialCharge, Double> overAmountPerSpecialCharge = new HashMap<>();
        int noOfSpecialChargeInvoiceLine = 0;

        // create invoice lines
        if (creditInvoiceHeader.getInvoiceLines() != null) {
            Iterator itInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
            while (itInvLines.hasNext()) {
                // Each line still carries the ID of the original line it was copied from until
                // processInvoiceLine replaces it with the new stored ID.
                InvoiceLine invLine = (InvoiceLine) itInvLines.next();
                if (isCustomerHPL) {
                    // The HPL code change runs on every line, including special-charge and
                    // non-extended lines, before any line is stored.
                    processingForCustomerHPL(originalInvoiceHeader, taxCodesPerCustomer, taxDescrPerTaxGroupCode, invLine);
                }

                // Lines that are neither extended nor special-charge lines are not stored on the
                // credit invoice at all.
                if (invLine.isExtend() && invLine.getInvoiceLineType().getID() != 16L) {
                    long origInvoiceLineID = invLine.getID();
                    processInvoiceLine(originalInvoiceHeader, isPartlyCredited,
                            isCustomerHPL, hasInvoiceCurrency, hasVertexTax, invoiceManualMaintenance,
                            creditInvoiceHeader, currencies, overAmountPerSpecialCharge,
                            invLine, origInvoiceLineID);

                } else if (invLine.getInvoiceLineType().getID() == 16L) {

                    noOfSpecialChargeInvoiceLine++;
                }

            }
            // Has to run after the loop, so that overAmountPerSpecialCharge and the special-charge
            // line count are complete.
            processingForSpecialChargeLines(originalInvoiceHeader, isPartlyCredited, creditInvoiceHeader, currencies,
                    overAmountPerSpecialCharge, noOfSpecialChargeInvoiceLine, invoiceManualMaintenance,
                    isCustomerHPL, hasInvoiceCurrency, hasInvoiceLineTax, hasVertexTax);
            if (hasVertexTax) {
                // Vertex tax lines are rebuilt only after all ordinary and special-charge lines
                // exist, so the tax is worked out on the whole credit invoice.
                createTaxLinesForVertex(creditInvoiceHeader);
            }
            updateInvoiceHeader(isPartlyCredited, invoiceManualMaintenance, creditInvoiceHeader, isCustomerHPL, hasInvoiceCurrency);
        }
        return creditInvoiceHeader;
    }

    /**
     * Stores one ordinary credit line under the credit header and links the original line to it.
     * It copies the line's child records and, for partial non-HPL credits, updates tax group
     * lines. It also adds the line amount to every percentage special charge the line carries.
     */
    private void processInvoiceLine(InvoiceHeader originalInvoiceHeader, boolean isPartlyCredited, boolean isCustomerHPL,
                                    boolean hasInvoiceCurrency, boolean hasVertexTax, InvoiceManualMaintenance invoiceManualMaintenance,
                                    InvoiceHeader creditInvoiceHeader, ArrayList<Currency> currencies,
                                    Map<SpecialCharge, Double> overAmountPerSpecialCharge, InvoiceLine invLine, long origInvoiceLineID) throws ServerArchipelException {
        invLine.setInvoiceHeader(creditInvoiceHeader);
        if (invLine.getProcessingBusinessUnit() == null) {
            invLine.setProcessingBusinessUnit(getCurrentBusinessUnit());
        }
        // create returns the new row ID, and the child records below are stored under that ID.
        // Storing them before this call would attach them to the original line's ID.
        invLine.setID(pdInvoiceLine.create(invLine));
        // Records on the original line which credit line reversed it.
        pdInvoiceLine.updateCreditInvoiceLine(origInvoiceLineID, invLine.getID());

        pdInvoiceLine.createCostCenterInvoiceLines(invLine.getID(),
                invLine.getAllCostCenterInvoiceLines());
        pdInvoiceLine.createCostCenterReport(invLine.getID(),
                invLine.getAllCostCenterReportLines());
        pdInvoiceLine.createInvoiceLineAddition(invLine.getID(),
                invLine.getAllInvoiceLineAdditions());
        pdInvoiceLine.createCostReportExtraInfo(invLine.getID(),
                invLine.getAllCostReportExtraInfoLines());

        if (hasVertexTax) {
            copyInvoiceLineInfoForVertex(invLine, origInvoiceLineID, isPartlyCredited);
        }

        if (hasInvoiceCurrency) {
            createInvoiceLineCurrency(invLine);
        }

        // Extra work for partial credits that are not HPL, on an original that is standalone
        // (parent ID -999) or is its own consolidated parent. Tax group lines are maintained here
        // only without Vertex, since Vertex builds its own tax lines later.
        if (isPartlyCredited && !isCustomerHPL &&
                (originalInvoiceHeader.getParentInvoiceHeaderID() == -999L
                        || originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID())) {
            if (!hasVertexTax) {
                createOrUpdateTaxGroupLines(currencies, invLine, invoiceManualMaintenance);
            }

            pdInvoiceHeader.storeUS(creditInvoiceHeader);
        }

        if (invLine.getAllSpecialCharges() != null) {
            // Fixed-amount charges are left out because their amount does not depend on the base.
            // For example, two lines of -10.0 and -5.5 on the same percentage charge leave -15.5
            // in the map for that charge.
            invLine.getAllSpecialCharges().stream().filter(specialCharge -> !specialCharge.isFixedAmount()).
                    forEach(specialCharge -> overAmountPerSpecialCharge.put(specialCharge,
                            overAmountPerSpecialCharge.getOrDefault(specialCharge, 0.0)
                                    + invLine.getAmount()));
        }
    }

    /**
     * Creates the credit header's currency rows and returns a list of the header currency, the
     * customer's invoice currency and the plant currency for the invoice business unit, in that
     * order. The last two are also set on invoiceManualMaintenance for later tax group
     * calculations.
     */
    private ArrayList<Currency> configureCurrencies(boolean hasInvoiceCurrency,
                                                    InvoiceManualMaintenance invoiceManualMaintenance, InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        ArrayList<Currency> currencies = null;
        if (hasInvoiceCurrency && creditInvoiceHeader.getAllInvoiceHeaderCurrencies() != null) {
            createInvoiceHeaderCurrencies(creditInvoiceHeader);

            Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(
                    creditInvoiceHeader.getInvoiceBusinessUnit().getID());
            invoiceManualMaintenance.setCustomerInvoiceCurrency(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
            invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
            currencies = new ArrayList<Currency>();
            currencies.add(creditInvoiceHeader.getCurrency());
            currencies.add(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
            currencies.add(plantCountryCurrency);
        }
        return currencies;
    }

    /**
     * Recomputes the credit header's stored amounts only for partial non-HPL credits, because only
     * those changed line amounts after copying. With the currency module, the header is reloaded
     * so the header-currency rebuild works from the stored totals.
     */
    private void updateInvoiceHeader(boolean isPartlyCredited, InvoiceManualMaintenance invoiceManualMaintenance,
                                     InvoiceHeader creditInvoiceHeader, boolean isCustomerHPL, boolean hasInvoiceCurrency)
            throws ServerArchipelException {
        if (isPartlyCredited && !isCustomerHPL) {
            pdInvoiceHeader.updateInvoiceHeaderAmounts(
                    creditInvoiceHeader, true, false, true, false);
            if (hasInvoiceCurrency) {
                pdInvoiceHeader.load(creditInvoiceHeader);
                invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(
                        creditInvoiceHeader, false);
            }
        }
    }

    /**
     * Copies the original line's Vertex extra-info and tax rows onto the new line ID. A percentage
     * special-charge line on a partial credit uses the special-charge variant, because its amount
     * was recalculated instead of copied.
     */
    private void copyInvoiceLineInfoForVertex(InvoiceLine invLine,
                                              long origInvoiceLineID, boolean isPartlyCredited)
            throws ServerArchipelException {
        boolean isPartlyCreditedForPercentageSpecialChargeLine = isPartlyCreditedForPercentageSpecialChargeLine(
                invLine, isPartlyCredited);
        pdInvoiceLineExtraInfo.copyLinesForCreditInvoice(origInvoiceLineID,
                invLine.getID(), isPartlyCreditedForPercentageSpecialChargeLine);
        if (isPartlyCreditedForPercentageSpecialChargeLine) {
            pdInvoiceLineTax.copyLinesForCreditInvoiceSpecialChargeLine(origInvoiceLineID,
                    invLine.getID());
        } else {
            pdInvoiceLineTax.copyLinesForCreditInvoice(origInvoiceLineID, invLine.getID());
        }
    }

    /**
     * True only for a special-charge line (type ID 16) whose charge is a percentage charge, and
     * only on a partial credit. Other line types skip the database lookup.
     */
    private boolean isPartlyCreditedForPercentageSpecialChargeLine(InvoiceLine invLine,
                                                                   boolean isPartlyCredited)
            throws ServerArchipelException {
        boolean hasPercentageSpecialCharge = false;
        if (invLine.getInvoiceLineType().getID() == 16L) {
            hasPercentageSpecialCharge = pdSpecialCharge.isPercentageSpecialCharge(invLine.getCode());
        }
        return (isPartlyCredited && hasPercentageSpecialCharge);
    }


    /**
     * Deletes any tax-type lines already stored for the credit header and then has the Vertex
     * service create them, so repeated tax lines are not left behind.
     */
    private void createTaxLinesForVertex(InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        pdInvoiceLine.deleteTaxLinesForInvoiceHeader(creditInvoiceHeader.getID());
        VertexCalculateTaxService vertexCalculateTaxService = getBean(VertexCalculateTaxService.class);
        vertexCalculateTaxService.createInvoiceLinesForTypeTax(creditInvoiceHeader, false);
    }


    /**
     * Each copied header-currency row takes the credit header's ID, so it is stored against the
     * new header instead of the original.
     */
    private void createInvoiceHeaderCurrencies(InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        for (InvoiceHeaderCurrency ihc : creditInvoiceHeader.getAllInvoiceHeaderCurrencies()) {
            ihc.setID(creditInvoiceHeader.getID());
            pdInvoiceHeaderCurrency.create(ihc);
        }
    }

    private void loadInvoiceHeaderCurrencies(InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
            originalInvoiceHeader.setAllInvoiceHeaderCurrencies(
                    pdInvoiceHeaderCurrency.loadAll(originalInvoiceHeader.getID()));
    }

    /**
     * Delegates to InvoiceManualMaintenance with both flags true and no extra argument; currencies
     * may be null when the currency module is off.
     */
    private void createOrUpdateTaxGroupLines(ArrayList<Currency> currencies, InvoiceLine invLine,
                                             InvoiceManualMaintenance invoiceManualMaintenance) throws ServerArchipelException {
        invoiceManualMaintenance.createOrUpdateTaxGroupLines(invLine, true, true, null, currencies);
    }

    /**
     * Second pass over the credit lines that stores only special-charge lines (type ID 16). On
     * partial credits a percentage charge is recalculated from the base summed in
     * overAmountPerSpecialCharge, and the line's tax is recalculated to match. For partial non-HPL
     * credits on a standalone or self-parented original, it also updates the special charge
     * applied to special-charge lines and the tax group lines.
     */
    private void processingForSpecialChargeLines(InvoiceHeader originalInvoiceHeader, boolean isPartlyCredited,
                                                 InvoiceHeader creditInvoiceHeader, ArrayList<Currency> currencies,
                                                 Map<SpecialCharge, Double> overAmountPerSpecialCharge,
                                                 int noOfSpecialChargeInvoiceLine,
                                                 InvoiceManualMaintenance invoiceManualMaintenance,
                                                 boolean isCustomerHPL, boolean hasInvoiceCurrency, boolean hasInvoiceLineTax,
                                                 boolean hasVertexTax) throws ServerArchipelException {
        PricesPDHelper pdPrices = getBean(PricesPDHelper.class);
        Iterator itSCInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
        while (itSCInvLines.hasNext()) {
            InvoiceLine invLine = (InvoiceLine) itSCInvLines.next();

            if (invLine.getInvoiceLineType().getID() == 16L) {
                // On a partial credit with more than one special-charge line, the line whose code
                // matches the charge applied to special-charge lines (compared ignoring case) is
                // skipped here and is not stored.
                if (isPartlyCredited && noOfSpecialChargeInvoiceLine > 1 && invoiceManualMaintenance.spChargeAppliedToSpChargeInvLine != null) {
                    if (invLine.getCode().equalsIgnoreCase(invoiceManualMaintenance.spChargeAppliedToSpChargeInvLine.getCode())) {
                        continue;
                    }
                }

                long originalInvoiceLineID = invLine.getID();
                // The credit header must be set before the rounding below, which reads the
                // currency decimals through invLine.getInvoiceHeader().
                invLine.setInvoiceHeader(creditInvoiceHeader);
                invLine.setProcessingBusinessUnit(getCurrentBusinessUnit());

                double amount = 0;
                double overAmount = 0;
                SpecialCharge currentSpecialCharge = null;

                // Only unselected lines are recalculated from the summed base. Matching is by
                // charge code, for example base -15.5 at 10 % with 2 decimals gives amount -1.55
                // and over amount -15.5.
                if (!invLine.isSelected()) {
                    Set<SpecialCharge> allSpecialCharges = overAmountPerSpecialCharge.keySet();

                    for (SpecialCharge sp : allSpecialCharges) {
                        if (sp.getCode().equals(invLine.getCode())) {
                            currentSpecialCharge = sp;
                            overAmount = overAmountPerSpecialCharge.get(sp);

                            amount = ABSNumberUtils.round(
                                    overAmountPerSpecialCharge.get(sp) *
                                            ((InvoiceLineVarious) invLine).getPercentage() / 100,
                                            invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                            break;
                        }
                    }
                }
                // No matching charge (a selected line, or a code not in the map): the over amount
                // becomes the still-zero amount, and the line keeps its own amount rounded to the
                // currency's decimals.
                if (currentSpecialCharge == null) {
                    overAmount = amount;
                    amount = ABSNumberUtils.round(invLine.getAmount(), 
                            invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                }

                // Only partial credits overwrite the line amount and over amount. A full credit
                // keeps the amounts copied from the original line.
                if (isPartlyCredited) {
                    invLine.setAmount(amount);
                    // Line taxes are recalculated only when the amount actually came from the
                    // summed base.
                    if (hasInvoiceLineTax && currentSpecialCharge != null) {
                        updateSpChargeInvLineTax(invLine);
                    }
                    ((InvoiceLineVarious) invLine).setOverAmount(overAmount);
                }

                // When the credit header has a cost center, default cost-center records are built
                // on the line before it is stored, so the check below finds them.
                if (creditInvoiceHeader.getCostCenter() != null) {
                    CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
                    ccrp.createDefaultCostCenterRecords(invLine, creditInvoiceHeader.getCostCenter(), 0, 0);
                }

                invLine.setID(pdInvoiceLine.create(invLine));

                if (invLine.getAllCostCenterInvoiceLines() != null && !invLine.getAllCostCenterInvoiceLines().isEmpty()) {
                    pdInvoiceLine.createCostCenterInvoiceLines(invLine.getID(), invLine.getAllCostCenterInvoiceLines());
                }

                if (invLine.getAllCostCenterReportLines() != null && !invLine.getAllCostCenterReportLines().isEmpty()) {
                    pdInvoiceLine.createCostCenterReport(invLine.getID(), invLine.getAllCostCenterReportLines());
                }

                pdInvoiceLine.updateCreditInvoiceLine(originalInvoiceLineID, invLine.getID());

                if (hasInvoiceCurrency) {
                    createInvoiceLineCurrency(invLine);
                }

                if (hasVertexTax) {
                    copyInvoiceLineInfoForVertex(invLine, originalInvoiceLineID, isPartlyCredited);
                }

                // Same standalone or self-parent condition as in processInvoiceLine. The
                // customer's special charges are reloaded first so the update uses the current
                // database values.
                if (isPartlyCredited && !isCustomerHPL &&
                        (originalInvoiceHeader.getParentInvoiceHeaderID() == -999L
                                || originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID())) {
                    creditInvoiceHeader.getCustomer().setAllSpecialCharges(
                            pdCustomerSpecialCharge.loadAll(creditInvoiceHeader.getCustomer().getID()));

                    // Loads the customer's active price lists of type 10 at the invoice end date
                    // and passes them to the special-charge update.
                    List<PriceListPerCustomer> specialChargePriceLists = pdPrices.getAllActivePriceLists(
                            creditInvoiceHeader.getCustomer(),
                            10,
                            invLine.getInvoiceHeader().getEndDate(),
                            PriceListPerCustomer.class);

                    invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(
                            creditInvoiceHeader, true, true, specialChargePriceLists, isPartlyCredited);
                    if (!hasVertexTax) {
                        createOrUpdateTaxGroupLines(currencies, invLine, invoiceManualMaintenance);
                    }
                    pdInvoiceHeader.storeUS(creditInvoiceHeader);
                }
            }
        }
    }

    /**
     * Stores the line's currency and various-currency rows under its new ID; each collection is
     * skipped when null.
     */
    private void createInvoiceLineCurrency(InvoiceLine invLine) throws ServerArchipelException {
        if (invLine.getAllInvoiceLineCurrency() != null) {
            pdInvoiceLine.createInvoiceLineCurrency(
                    invLine.getID(), invLine.getAllInvoiceLineCurrency());
        }
        if (invLine.getAllInvoiceLineVariousCurrency() != null) {
            pdInvoiceLine.createInvoiceLineVariousCurrency(
                    invLine.getID(), invLine.getAllInvoiceLineVariousCurrency());
        }
    }

    /**
     * For HPL, a tax line's code and a line's tax group code are replaced by the same code with a
     * leading minus, e.g. tax group "ABC" becomes "-ABC". The change is made only if such a tax
     * group exists for the customer's country. A blank or missing tax group code leaves the line
     * unchanged.
     */
    private void processingForCustomerHPL(InvoiceHeader originalInvoiceHeader,
                                          Map<String, Boolean> taxCodesPerCustomer,
                                          Map<String, String> taxDescrPerTaxGroupCode,
                                          InvoiceLine invLine)
            throws ServerArchipelException {
        String newTaxGroupCode = null;
        if (invLine.getInvoiceLineType().getType() == InvoiceLineTaxes.TAX_LINE_TYPE) {
            newTaxGroupCode = "-" + invLine.getCode();
        } else if (invLine.getTaxGroup() != null && invLine.getTaxGroup().getCode() != null &&
                !"".equals(invLine.getTaxGroup().getCode().trim())) {
            newTaxGroupCode = "-" + invLine.getTaxGroup().getCode();
        }
        changeTaxCodeDescriptionOrCode(originalInvoiceHeader, taxCodesPerCustomer, taxDescrPerTaxGroupCode,
                invLine, newTaxGroupCode);
    }

    /**
     * Copies the original into a credit header, resets status, type, web visibility, cash and
     * print fields, sets addresses and reason, and stores it. It returns the header with its new
     * ID.
     */
    private InvoiceHeader createCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, List<String> childComments,
                                                    InvoiceManualMaintenance invoiceManualMaintenance,
                                                    ReasonCode creditReasonCode, boolean hasInvoiceCurrency)
            throws ServerArchipelException {
        // invoice type 2 together with the unsettled status mark the copy as a new credit
        // document.
        InvoiceHeader creditInvoiceHeader = (InvoiceHeader) originalInvoiceHeader.makeCreditCopy();
        creditInvoiceHeader.setStatus(getStatusUnsettled());
        creditInvoiceHeader.setInvoiceType(2);
        creditInvoiceHeader.setShowOnWeb(0);
        creditInvoiceHeader.setShowOnWebSystemUserId(0L);
        creditInvoiceHeader.setShowOnWebTimestamp(null);
        // When comments are given, the list must hold at least two entries: the first becomes the
        // invoice comment and the second the internal remark.
        if (childComments != null) {
            creditInvoiceHeader.setInvoiceComments(childComments.get(0));
            creditInvoiceHeader.setInternalRemark(childComments.get(1));
        }
        if (creditReasonCode != null) {
            if (creditInvoiceHeader.getInvoiceHeaderReason() == null) {
                creditInvoiceHeader.setInvoiceHeaderReason(new InvoiceHeaderReason());
            }
            creditInvoiceHeader.getInvoiceHeaderReason().setCreditReasonCode(creditReasonCode);
        }

        // The customer is reloaded from the database by ID instead of reusing the original
        // header's customer, so visit address and currency data are current.
        Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
        pdCustomer.loadInfo(customer);
        pdAddress.loadInfo(customer.getVisitAddress());

        // Must run before isSettlementActive() is read, because it refreshes the settings for this
        // customer.
        invoiceManualMaintenance.refreshDBInfoForManualIH(creditInvoiceHeader.getCustomer().getID());
        // With settlement the visit address is used and all route data is cleared. Otherwise a
        // split-up code may pick a cost center, whose invoice address getInvoiceAddress then
        // prefers.
        if (invoiceManualMaintenance.isSettlementActive()) {
            creditInvoiceHeader.setAddress(customer.getVisitAddress());
            creditInvoiceHeader.setDTORouteControl(null);
            creditInvoiceHeader.setDTORouteStop(null);
            creditInvoiceHeader.setRouteStop(null);
        } else {
            if (creditInvoiceHeader.getSplitUpCode() != null) {
                setCostCenter(creditInvoiceHeader);
            }
            creditInvoiceHeader.setAddress(getInvoiceAddress(originalInvoiceHeader,
                    creditInvoiceHeader, customer));
        }
        creditInvoiceHeader.setDeliveryAddress(customer.getVisitAddress());
        creditInvoiceHeader.setCashCollected(0);
        creditInvoiceHeader.setExternalPrintDate(null);

        // A debtor without billing info gets an empty one for its ID, so loadMinimalInfo always
        // has an object to fill.
        if(creditInvoiceHeader.getDebtor().getCustomerBillingInfo() == null) {
            creditInvoiceHeader.getDebtor().setCustomerBillingInfo(
                    new CustomerBillingInfo(creditInvoiceHeader.getDebtor().getID()));
        }
        pdCustomerBillingInfo.loadMinimalInfo(creditInvoiceHeader.getDebtor().getCustomerBillingInfo());

        // An original that belongs to a consolidated invoice (parent ID other than -999) makes the
        // credit join a consolidated invoice too.
        if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999L) {
            creditInvoiceHeader.setAddtoConsolidatedInv(true);
        }
        if (!invoiceManualMaintenance.isSettlementActive()) {
            creditInvoiceHeader.setInvoiceNumber(-999L);
        }

        long creditInvoiceHeaderID = -1L;
        // Only a header with lines goes through InvoiceHeaderCreator. With the currency module,
        // the freshly loaded customer and its invoice currency are set on the header first.
        if (creditInvoiceHeader.getInvoiceLines() != null && !creditInvoiceHeader.getInvoiceLines().isEmpty()) {
            try {
                if (hasInvoiceCurrency) {
                    invoiceManualMaintenance.setRoundTotalAmntInvoice(customer);
                    if (customer.getInvoiceCurrency() != null) {
                        pdCurrency.load(customer.getInvoiceCurrency());
                    }
                    creditInvoiceHeader.setCustomer(customer);
                }
                creditInvoiceHeaderID = Main.getBean(InvoiceHeaderCreator.class).
                        createCreditInvoiceHeader(creditInvoiceHeader).getID();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error when updating the invoice header info");
            }
        }

        // Also reached when the header has no lines, so a credit header is stored in every case
        // that does not throw.
        if (creditInvoiceHeaderID == -1L) {
            creditInvoiceHeaderID = pdInvoiceHeader.create(creditInvoiceHeader);
        }
        creditInvoiceHeader.setID(creditInvoiceHeaderID);
        return creditInvoiceHeader;
    }

    /**
     * Looks up the cost center by the split-up code and the customer ID and loads it onto the
     * credit header.
     */
    private void setCostCenter(InvoiceHeader creditInvoiceHeader) {
        final String[] fieldNames = {"CODE", "CUSTOMER_ID"};
        final Object[] values = {creditInvoiceHeader.getSplitUpCode(), creditInvoiceHeader.getCustomer().getID()};
        long ccID = -1;
        try {
            ccID = HelperService.getIDByCode("COSTCENTER", "COSTCENTER_ID", 2, fieldNames, values);
            creditInvoiceHeader.setCostCenter(new CostCenter(ccID));
            pdCostCenter.loadInfo(creditInvoiceHeader.getCostCenter());
        } catch (ServerArchipelException e) {
            // creditInvoiceHeader.getSplitUpCode is not a cost center code -> don't load anything
        }
    }

    /**
     * Chooses the invoice address in this order: the cost center's invoice address, then the
     * customer's, then the invoice address of the original's debtor, which is loaded fresh. It may
     * return null; a found address is loaded before returning.
     */
    private Address getInvoiceAddress(InvoiceHeader originalInvoiceHeader,
                                      InvoiceHeader creditInvoiceHeader,
                                      Customer customer) throws ServerArchipelException {
        Address invAddress = customer.getInvoiceAddress();
        if (creditInvoiceHeader.getCostCenter() != null &&
                creditInvoiceHeader.getCostCenter().getInvoiceAddress() != null) {
            invAddress = creditInvoiceHeader.getCostCenter().getInvoiceAddress();
        } else {
            if (invAddress == null) {
                Customer debtor = new Customer(originalInvoiceHeader.getDebtor().getID());
                pdCustomer.loadInfo(debtor);
                invAddress = debtor.getInvoiceAddress();
            }
        }
        if (invAddress != null) {
            pdAddress.loadInfo(invAddress);
        }
        return invAddress;
    }

    /**
     * For every original line, it reads cost-center lines, cost-center report lines, cost-report
     * extra info, additions, line currencies and various currencies. With the line-tax module it
     * also reads line taxes. A null line list is skipped.
     */
    private void loadInvoiceLineInfo(InvoiceHeader originalInvoiceHeader, boolean hasInvoiceLineTax)
            throws ServerArchipelException {
        if (originalInvoiceHeader.getInvoiceLines() != null) {
            Iterator itInvLines = originalInvoiceHeader.getInvoiceLines().iterator();
            while (itInvLines.hasNext()) {
                InvoiceLine invLine = (InvoiceLine) itInvLines.next();

                invLine.setAllCostCenterInvoiceLines(
                        pdInvoiceLine.getCostCenterInvoiceLines(invLine.getID()));
                invLine.setAllCostCenterReportLines(
                        pdInvoiceLine.getCostCenterReportLines(invLine.getID()));
                invLine.setAllCostReportExtraInfoLines(
                        pdInvoiceLine.getCostReportExtraInfoLines(invLine.getID()));
                invLine.setAllInvoiceLineAdditions(
                        pdInvoiceLine.getInvoiceLinesAddition(invLine.getID()));
                SelectionCriteria sc = new SelectionCriteria();
                // One criteria object filters by this line's ID and serves both the line-currency
                // query and the line-tax query below.
                sc.addCondition("invoiceLine_id", 1, Long.valueOf(invLine.getID()), 9);
                invLine.setAllInvoiceLineCurrency(pdInvoiceLineCurrency.getCollection(sc));
                invLine.setAllInvoiceLineVariousCurrency(
                        pdInvoiceLineVariousCurrency.loadAll(invLine.getID()));
                if (hasInvoiceLineTax) {
                    invLine.setInvoiceLineTaxes(pdInvoiceLineTax.getCollection(sc));
                }
            }
        }
    }

    /**
     * Looks up the status with type "IN" and code "1" through its unique index; the loaded status
     * is set on every new credit header.
     */
    private Status getStatusUnsettled() throws ServerArchipelException {
        Status status = new Status();
        status.setStatusType("IN");
        status.setCode("1");
        pdStatus.loadByUniqueIndex(status);
        return status;
    }

    /**
     * Sets each line tax to the line amount times the tax percentage, rounded to the currency's
     * decimals. For example, an amount of -2.00 at 21 % gives -0.42; a line without taxes is left
     * as it is.
     */
    private void updateSpChargeInvLineTax(InvoiceLine invoiceLine) {
        List<InvoiceLineTax> invLineTaxes = invoiceLine.getInvoiceLineTaxes();
        if (invLineTaxes == null) {
            return;
        }

        for (InvoiceLineTax ilt : invLineTaxes) {
            double amountInvLineTax = ABSNumberUtils.round(
                    invoiceLine.getAmount()
                            * ilt.getPercentage() / 100,
                            invoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());

            ilt.setAmount(amountInvLineTax);
        }
    }

    /**
     * Uses the caches to decide whether the negated code exists as a tax group for the customer's
     * country. The first line with a given code queries the database and stores both the yes/no
     * answer and the description; later lines read only the caches.
     */
    private void changeTaxCodeDescriptionOrCode(
            InvoiceHeader originalInvoiceHeader,
            Map<String, Boolean> taxCodesPerCustomer,
            Map<String, String> taxDescrPerTaxGroupCode,
            InvoiceLine invLine, String newTaxGroupCode)
            throws ServerArchipelException {
        if (newTaxGroupCode == null) {
            return;
        }
        boolean changeTaxCode = false;
        Boolean isDefinedPerCustomer = taxCodesPerCustomer.get(newTaxGroupCode);
        if (isDefinedPerCustomer == null) {
            TaxGroup newTaxGroup = pdTaxGroup.getTaxGroupForCode(newTaxGroupCode,
                    originalInvoiceHeader.getCustomer().getCountry().getID());
            // A missing tax group is cached as false too, so later lines with the same code do not
            // query again.
            taxCodesPerCustomer.put(newTaxGroupCode, newTaxGroup != null);
            if (newTaxGroup != null) {
                taxDescrPerTaxGroupCode.put(newTaxGroupCode, newTaxGroup.getDescription());
                changeTaxCode = true;
            }
        } else {
            if (isDefinedPerCustomer) {
                changeTaxCode = true;
            }
        }
        // Tax lines get the new code and, when known, the tax group's description. Other lines
        // only get the code on their tax group.
        if (changeTaxCode) {
            String newTaxGroupDescr = taxDescrPerTaxGroupCode.get(newTaxGroupCode);
            if (invLine.getInvoiceLineType().getType() == InvoiceLineTaxes.TAX_LINE_TYPE) {
                invLine.setCode(newTaxGroupCode);
                if (newTaxGroupDescr != null) {
                    invLine.setDescription(newTaxGroupDescr);
                }
            } else {
                invLine.getTaxGroup().setCode(newTaxGroupCode);
            }
        }
    }

    /**
     * Reads the customer's FIRSTSERVICEDATE column by CUSTOMER_ID through the shared
     * getObjectByCode lookup.
     */
    private Date retrieveCustomerFirstServiceDate(long customerID) throws ServerArchipelException {
        final String[] colNames = {"CUSTOMER_ID"};
        final Object[] colValues = {customerID};
        return getObjectByCode("CUSTOMER", "FIRSTSERVICEDATE", 1, colNames, colValues, Date.class);
    }
}
