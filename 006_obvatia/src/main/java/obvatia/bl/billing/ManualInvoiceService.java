/*
 * Creates manually entered invoices and finds or creates the delivery stop that ties a customer to
 * a route control. addManualInvoiceHeader prepares the header through InvoiceManualMaintenance and
 * may attach a stop taken from the header's route control. It then checks exchange rates, persists
 * the header, and adds lines, special charges, minimum-amount lines, recalculated amounts,
 * currency records and Vertex taxes, in that order. Every stop lookup ends in
 * getOrCreateStopForRouteControlAndCustomerTransactionless, which queries stops by route control
 * and customer, creates a stop when none matches, and otherwise returns the first stop after
 * sorting. The PD* data-access fields are shared by all methods.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Spring service; it implements MethodObject, which supplies the hasModule, getIntSettingValue,
 * runThroughProxy and getCurrentLocale calls used below.
 */
@Service
public class ManualInvoiceService implements MethodObject {

    private static final String SPACE = " ";

    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDCurrencyExchangeRate pdCurrencyExchangeRate;
    private PDCurrency pdCurrency;
    private PDRouteControl pdRouteControl;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDRoute pdRoute;
    private BillingService billingService;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns a three-element list: the new header ID, a warning text or null, and the header's
     * invoice business unit. obj and invoiceHeader are the same object, so changes made through
     * either are visible through both.
     */
    public List addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, BusinessUnit invoiceBU) throws ServerArchipelException {
    	InvoiceHeader invoiceHeader = obj;
        boolean hasVertexTax = hasModule(ABSModules.VERTEXTAX);
        boolean throwWarningException = false;
        StringBuilder errorMsg = new StringBuilder("");
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        // A header that carries an invoice header client skips the per-line special charges and is
        // marked as containing residential service.
        boolean isPWBClientInvoice = invoiceHeader.getInvoiceHeaderClient() != null;
        initializeInvoiceHeader(invoiceBU, invoiceHeader, invoiceManualMaintenance, isPWBClientInvoice);
        // False only when the debtor bills on consolidated invoices and this header is added to
        // one; for example, consolidated debtor plus addToConsolidatedInv true gives false unless
        // a client is set.
        boolean updateCreditSqueeze = isPWBClientInvoice || !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || !invoiceHeader.isAddtoConsolidatedInv();
        // Tax lines are built here only without Vertex, which attaches taxes later in
        // setUpVertexTaxes, and only when tax is not carried on the period statement.
        boolean updateTaxLines = updateCreditSqueeze && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant() && !hasVertexTax && !isTaxOnStatement(invoiceHeader);

        // Runs before create so that the stop, or the cleared route control, stop and route stop,
        // are what gets stored with the header.
        if (invoiceHeader.getRouteControl() != null) {
            throwWarningException = setUpInvoiceHeaderBasedOnRouteControl(invoiceHeader, errorMsg);
        }
        // Runs before create, so a missing exchange rate throws before any header row is written.
        if (hasModule(ABSModules.INVOICECURRENCY)) {
            setInvoiceHeaderCurrency(invoiceHeader, invoiceManualMaintenance, errorMsg);
        }
        // The header must be stored and carry its ID before lines and special charges are added
        // against it.
        long id = pdInvoiceHeader.create(true, invoiceHeader);
        invoiceHeader.setID(id);
        setUpSpecialChargesAndTaxes(obj, updateForMinimumInvoiceAmount, updateSpecialCharges, invoiceHeader, invoiceManualMaintenance, updateTaxLines, isPWBClientInvoice);
        // Totals are recomputed only after every line, special charge and minimum-amount line
        // exists; updateCreditSqueeze is passed through as the last flag.
        pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, true, true, updateCreditSqueeze);
        if (hasModule(ABSModules.INVOICECURRENCY)) {
            // Reloads the stored header so the currency records are built from the persisted
            // amounts and lines.
            pdInvoiceHeader.load(invoiceHeader);
            invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, true);
        }
        if (hasVertexTax) {
            setUpVertexTaxes(invoiceHeader, invoiceManualMaintenance, true);
        }
        // Runs only with CONTRACTPO active and SIMPLEINVOICEPO set to 0; a negative sum of
        // remaining values throws, e.g. remaining values 100 and -150 sum to -50.
        if (hasModule(ABSModules.CONTRACTPO) && getIntSettingValue("SIMPLEINVOICEPO") == 0) {
            billingService.setDummyPOAndContractPOList(invoiceHeader);
            double totalRemainingValueOfContractPO = invoiceHeader.getContractPOList() != null ? invoiceHeader.getContractPOList().stream().mapToDouble(DTOContractPONumber::getRemainedValue).sum() : 0d;
            if(totalRemainingValueOfContractPO < 0) {
            	throw new ServerArchipelException(getResourceBundle().getString("msgValueAssignedToPOGreaterRemainingValueContractPO"));
            }
        }
        List idAndMsg = new ArrayList();
        // Only the status-1 stop case keeps its message; a "no active stop" message written for a
        // null stop is dropped here and the second element becomes null.
        if (!throwWarningException) {
            errorMsg = null;
        }
        idAndMsg.add(id);
        idAndMsg.add(errorMsg != null ? errorMsg.toString() : null);
        idAndMsg.add(invoiceHeader.getInvoiceBusinessUnit());
        return idAndMsg;
    }

    /**
     * True only if both statement modules are active, the customer is taxable, its payment method
     * is 2 and the debtor's send-statement value is not 3.
     */
    private boolean isTaxOnStatement(InvoiceHeader invoiceHeader) {
        return (hasModule(ABSModules.PERIODSTATEMENT) &&
                hasModule(ABSModules.TAXONSTATEMENT) &&
                invoiceHeader.getCustomer().isTaxable() &&
                invoiceHeader.getCustomer().getPaymentMethod() == 2 &&
                invoiceHeader.getDebtor().getCustomerBillingInfo().getSendStatement() != 3);
    }

    /**
     * Reloads the header first so lines added earlier, including special-charge lines, are
     * present. Only lines without a tax group get taxes, and each one's tax group and type is
     * stored at once.
     */
    private void setUpVertexTaxes(InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance, boolean hasVertexTax) throws ServerArchipelException {
        pdInvoiceHeader.load(invoiceHeader);
        InvoiceLineTaxes ilt = Main.getBean(InvoiceLineTaxes.class);
        for (InvoiceLine il : invoiceHeader.getInvoiceLines()) {
            if (il.getTaxGroup() == null) {
                Country taxableCountry = invoiceManualMaintenance.getTaxableCountry();
                ilt.attachTaxesToASingleInvoiceLineUS(il, hasVertexTax, taxableCountry, invoiceHeader.getCustomer().getCountry().getID());
                pdInvoiceLine.storeTaxGroupAndType(il);
            }
        }

    }

    /**
     * Order matters: fixed-amount special charges come first, then each product or various line
     * followed by its own special charges. After that come charges that apply to special-charge
     * lines, then amount-dependent charges that need the earlier lines, and last the
     * minimum-invoice-amount lines. Line types other than product and various are ignored.
     */
    private void setUpSpecialChargesAndTaxes(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance, boolean updateTaxLines, boolean isPWBClientInvoice) throws ServerArchipelException {
        // 10 is the special charge price list type
        List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(), PriceListPerCustomer.class);
        // Fixed-amount special charges still apply to client invoices; only the per-line and
        // dependent charges below are skipped for them.
        if (updateSpecialCharges) {
            invoiceManualMaintenance.updateFixedAmountSpecialChargeLines(invoiceHeader, true, updateTaxLines, specialChargePriceLists, true);
        }
        if (obj.getInvoiceLines() != null) {
            for (InvoiceLine invLine : obj.getInvoiceLines()) {
                if (invLine instanceof InvoiceLineProduct) {
                    invoiceManualMaintenance.addManualInvoiceLineProduct((InvoiceLineProduct) invLine, updateTaxLines, false);
                    if (updateSpecialCharges && !isPWBClientInvoice) {
                        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invLine, true, updateTaxLines, specialChargePriceLists, false);
                    }
                }
                if (invLine instanceof InvoiceLineVarious) {
                    invoiceManualMaintenance.addManualInvoiceLineVarious((InvoiceLineVarious) invLine, updateTaxLines, false);
                    if (updateSpecialCharges && !isPWBClientInvoice) {
                        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invLine, true, updateTaxLines, specialChargePriceLists, false);
                    }
                }
            }
        }
        if (updateSpecialCharges && !isPWBClientInvoice) {
            invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, true, updateTaxLines, specialChargePriceLists, false);
            invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader, true, updateTaxLines, specialChargePriceLists);
        }
        if (updateForMinimumInvoiceAmount) {
            // Minimum-amount lines are computed last because they depend on the amount of every
            // other line.
            invoiceManualMaintenance.updateMinimumInvoiceAmountLines(obj, true, updateTaxLines, false, true, null);
        }
    }

    /**
     * Requires an exchange rate on the invoice date from the header currency to the plant's
     * currency and to the customer's invoice currency. If either is missing, errorMsg is
     * overwritten and an exception is thrown. The chosen currencies are also handed to
     * InvoiceManualMaintenance for later currency records.
     */
    private void setInvoiceHeaderCurrency(InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance, StringBuilder errorMsg) throws ServerArchipelException{
        Currency currency = null;
        Currency plantCountryCurrency = null;
        Currency customerInvoiceCurrency = null;
        plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceHeader.getInvoiceBusinessUnit().getID());
        customerInvoiceCurrency = invoiceHeader.getCustomer().getInvoiceCurrency();
        currency = invoiceHeader.getCurrency();
        invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
        invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
        // A header already in the plant currency needs no rate lookup; for example, header
        // currency A against plant currency B requires an A-to-B rate on the invoice date.
        if (!plantCountryCurrency.equals(currency)) {
            ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currency.getID(), plantCountryCurrency.getID(), invoiceHeader.getInvoiceDate());
            if (exchangeRateValues.isEmpty()) {
                errorMsg.replace(0, errorMsg.length(), "No exchangeRate for plantCountryCurrency");
                throw new ServerArchipelException(errorMsg.toString());
            }
        }
        // Customers with no invoice currency of their own skip this second check.
        if (customerInvoiceCurrency != null && !customerInvoiceCurrency.equals(currency)) {
            ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currency.getID(), customerInvoiceCurrency.getID(), invoiceHeader.getInvoiceDate());
            if (exchangeRateValues.isEmpty()) {
                errorMsg.replace(0, errorMsg.length(), "No exchangeRate for currency : " + customerInvoiceCurrency.getCode()); // NOI18N
                throw new ServerArchipelException(errorMsg.toString());
            }

        }
        invoiceHeader.setCurrency(currency);
    }

    /**
     * Returns true only for a status-1 stop, where the message becomes a warning and the header is
     * detached from its route control, stop and route stop. Status 2 throws with the target route
     * number, description and driving date; a null stop only writes a message; any other status
     * attaches the stop.
     */
    private boolean setUpInvoiceHeaderBasedOnRouteControl(InvoiceHeader invoiceHeader, StringBuilder errorMsg) throws ServerArchipelException {
        //try to set stop for invoice header for its route control
        Stop stop = getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), invoiceHeader.getRouteControl());
        boolean throwWarningException = false;
        if (stop == null) {
            errorMsg.replace(0, errorMsg.length(), getResourceBundle().getString("msgCustomer") + SPACE + invoiceHeader.getCustomer().getNumber() + SPACE + getResourceBundle().getString("msgDoesNotHaveActiveStop"));
        } else if (stop.getStatus() == 1) {
            // The driving date is written with String.valueOf, so it uses java.sql.Date formatting
            // rather than a locale format.
            errorMsg.replace(0, errorMsg.length(), getResourceBundle().getString("msgBilling4") + SPACE + stop.getStopNumber() + SPACE + getResourceBundle().getString("msgBilling5") + SPACE + invoiceHeader.getRouteControl().getRoute().getRouteNumber() + "/" + String.valueOf(invoiceHeader.getRouteControl().getDrivingDate()) + SPACE + getResourceBundle().getString("msgBilling6") + SPACE + invoiceHeader.getCustomer().getNumber() + SPACE + getResourceBundle().getString("msgBilling12"));
            throwWarningException = true;
            invoiceHeader.setRouteControl(null);
            invoiceHeader.setStop(null);
            invoiceHeader.setRouteStop(null);
        } else if (stop.getStatus() == 2) {
            // Reads the target stop's route control and route, which fillInfoForMovedOutStop
            // loaded during the lookup.
            errorMsg.replace(0, errorMsg.length(), getResourceBundle().getString("msgBilling2") + SPACE + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + SPACE + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + SPACE + getResourceBundle().getString("msgBilling3") + SPACE + String.valueOf(stop.getMoveToStop().getRouteControl().getDrivingDate()) + " . " + getResourceBundle().getString("msgBilling9"));
            throw new ServerArchipelException(errorMsg.toString());
        } else {
            invoiceHeader.setStop(stop);
        }
        return throwWarningException;
    }

    /**
     * Refreshes cached data for the customer before filling the header, then loads the state tax
     * group when the customer has states.
     */
    private void initializeInvoiceHeader(BusinessUnit invoiceBU, InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance, boolean isPWBClientInvoice) throws ServerArchipelException {
        invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
        invoiceManualMaintenance.fillManualInvoiceHeaderInfo(invoiceHeader, invoiceBU);
        if (invoiceHeader.getCustomer().getStates() != null) {
            invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
        }
        invoiceHeader.setContainResidentialService(isPWBClientInvoice ? 1 : 0);
    }

    /**
     * Passes a null route stop; the chain ends with a null invoice date, so no active-date check
     * is applied.
     */
    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc) throws ServerArchipelException {
        return getStopForRouteControlAndCustomer(customer, rc, (RouteStop) null);
    }

    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, boolean isSpecialOrder) throws ServerArchipelException {
        // Goes through runThroughProxy(this) so the call reaches the annotated seven-argument
        // overload through the proxy and not directly; the delivery-point and exclude-regular
        // flags are false.
        return runThroughProxy(this).getStopForRouteControlAndCustomer(customer, rc, null, null, isSpecialOrder, false, false);
    }

    /**
     * Passes a null invoice date.
     */
    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs) throws ServerArchipelException {
        return getStopForRouteControlAndCustomer(customer, rc, rs, null);
    }

    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate) throws ServerArchipelException {
        // Same proxy route as the special-order overload, with every flag false.
        return runThroughProxy(this).getStopForRouteControlAndCustomer(customer, rc, rs, invoiceDate, false, false, false);
    }
    //transactionless methods, run in the caller's transaction
    public Stop getOrCreateStopForRouteControlAndCustomerTransactionless(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder, boolean matchDeliveryPointForRouteStop, boolean isServicesExcludeRegular) throws ServerArchipelException {
        // isMoved is false, so stops of any status can match.
        FlagsStopForRouteControlAndCustomerTransactionless flags = new FlagsStopForRouteControlAndCustomerTransactionless()
                .setSpecialOrder(isSpecialOrder)
                .setMatchDeliveryPointForRouteStop(matchDeliveryPointForRouteStop)
                .setServicesExcludeRegular(isServicesExcludeRegular)
                .setMoved(false);
        return getOrCreateStopForRouteControlAndCustomerTransactionless(customer, rc, rs, invoiceDate, flags);
    }

    /**
     * Returns null when the route control or customer is null. With no matching stop, a new one is
     * built from the route stop and stored; otherwise the first stop after sorting is returned.
     * That stop is dropped (null) when its route stop is not active on the invoice date.
     */
    public Stop getOrCreateStopForRouteControlAndCustomerTransactionless(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, FlagsStopForRouteControlAndCustomerTransactionless flags) throws ServerArchipelException {
        if (rc == null || customer == null) {
            return null;
        }
        Stop stop = null;
        List<Stop> allStops = getStopListForRouteControlAndCustomer(customer, rc, rs, flags.matchDeliveryPointForRouteStop, flags.isMoved);
        if (ABSCollectionsUtils.isEmpty(allStops)) {
            if (rs == null) {
                // When no route stop is given, the customer's route stop active on the invoice
                // date for this route is used; it may still be null.
                rs = pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customer.getID(), rc.getRoute().getID(), invoiceDate);
            }
            stop = new Stop();
            stop.setRouteControl(rc);
            stop.setRouteStop(rs);
            stop.setCustomer(customer);
            if (rs != null) {
                stop.setStopNumber(rs.getStopNumber());
                stop.setDeliveryPoint(rs.getDeliveryPoint());
                stop.setContactPerson(rs.getContactPerson());
                stop.setStopType(rs.getStopType());
                stop.setDeliveryFee(rs.getDeliveryFee());
                // Instructions are resolved for the route control's driving date, not the invoice
                // date.
                stop.setRouteListInstructions(getRouteListIntructions(rs, rc.getDrivingDate()));
            } else {
                // A stop with no route stop gets stop type 4.
                stop.setStopType(4);
            }
            // Services is set to 1 only while settlement is active for the current session.
            if ((flags.isSpecialOrder || flags.isServicesExcludeRegular) && systemSettingsAndModulesMgr.isSettlementActive(ServerSessionMgr.getCurrentSession())) {
                stop.setServices(1);
            }
            // The stored ID is copied back onto the stop before it is returned.
            stop.setID(pdStop.create(stop, false));
            stop.setHasContact(true);
            return stop;
        } else {
            if (allStops.size() > 1) {
                // Sorted with Stop.MyStopComparator so the first element is the preferred stop
                // when several match.
                Collections.sort(allStops, new Stop.MyStopComparator());
            }
            stop = allStops.get(0);
            // The active date is inclusive and the inactive date exclusive: with invoice date D,
            // an active date after D or an inactive date on or before D returns null. A null
            // invoice date skips the check.
            if (stop != null && stop.getRouteStop() != null && invoiceDate != null &&
                    (ABSDateUtils.compareSQLDates(stop.getRouteStop().getActiveDate(), invoiceDate) > 0
                    || ABSDateUtils.compareSQLDates(stop.getRouteStop().getInactiveDate(), invoiceDate) <= 0)) {
                return null;
            }
            // May throw for a moved-out stop with no target; otherwise it loads the target's
            // details.
            fillInfoForMovedOutStop(stop);
        }
        return stop;
    }

    /**
     * Queries in two passes. The first matches route control, customer and, when given, the route
     * stop. If nothing matches, the second drops the route stop and, only with the delivery-point
     * flag set, restricts to the route stop's delivery point, so a stop under another route stop
     * can still be found.
     */
    private List<Stop> getStopListForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, boolean matchDeliveryPointForRouteStop, boolean isMoved) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
        sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
        if (rs != null) {
            sc.addCondition("routeStop", 1, Long.valueOf(rs.getID()), 9);
        }
        if (isMoved) {
            // Moved lookups keep only stops with status 3.
            sc.addCondition("status", 1, Long.valueOf(3L), 9);
        }
        ArrayList<Stop> allStops = pdStop.getCollection(sc);
        if (ABSCollectionsUtils.isEmpty(allStops)) {
            sc = new SelectionCriteria();
            sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
            sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
            if (matchDeliveryPointForRouteStop && rs != null && rs.getDeliveryPoint() != null) {
                sc.addCondition("deliverypointid", 1, Long.valueOf(rs.getDeliveryPoint().getID()), 9);
            }
            if (isMoved) {
                sc.addCondition("status", 1, Long.valueOf(3L), 9);
            }
            allStops = pdStop.getCollection(sc);
        }
        return allStops;
    }

    /**
     * Acts only on status-2 stops. With no move target, it loads the route control and route so
     * the message can show the route number and driving date, then throws. With a target, it loads
     * that stop, its route control and its route for callers that read them.
     */
    private void fillInfoForMovedOutStop(Stop stop) throws ServerArchipelException {
        if (stop != null && stop.getStatus() == 2) {
            if (stop.getMoveToStop() == null) {
                pdRouteControl.loadInfo(stop.getRouteControl());
                pdRoute.loadInfo(stop.getRouteControl().getRoute());
                throw new ServerArchipelException(getResourceBundle().getString("msgBilling4") + SPACE + stop.getStopNumber() + SPACE + getResourceBundle().getString("msgBilling5") + SPACE + stop.getRouteControl().getRoute().getRouteNumber() + "/" + String.valueOf(stop.getRouteControl().getDrivingDate()) + SPACE + getResourceBundle().getString("msgBilling6") + SPACE + stop.getCustomer().getNumber() + SPACE + getResourceBundle().getString("msgBilling7"));
            } else {
                pdStop.loadInfo(stop.getMoveToStop());
                pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
                pdRoute.loadInfo(stop.getMoveToStop().getRouteControl().getRoute());
            }
        }
    }

    /**
     * Shared body of both transactional entry points; isMoved is always false here.
     */
    private Stop getStopForRouteControlAndCustomerBase(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder, boolean matchDeliveryPointForRouteStop, boolean isServicesExcludeRegular) throws ServerArchipelException {
        FlagsStopForRouteControlAndCustomerTransactionless flags = new FlagsStopForRouteControlAndCustomerTransactionless()
                .setSpecialOrder(isSpecialOrder)
                .setMatchDeliveryPointForRouteStop(matchDeliveryPointForRouteStop)
                .setServicesExcludeRegular(isServicesExcludeRegular)
                .setMoved(false);
        return getOrCreateStopForRouteControlAndCustomerTransactionless(customer, rc, rs, invoiceDate, flags);
    }

    /**
     * Runs in a new transaction that is committed on return, so a stop created here is stored
     * independently of the caller's transaction.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder, boolean matchDeliveryPointForRouteStop, boolean isServicesExcludeRegular) throws ServerArchipelException {
        return getStopForRouteControlAndCustomerBase(customer, rc, rs, invoiceDate, isSpecialOrder, matchDeliveryPointForRouteStop, isServicesExcludeRegular);
    }

    /**
     * Same body and transaction settings as the overload above; only the name differs.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public Stop getStopForRouteControlAndCustomerRO(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder, boolean matchDeliveryPointForRouteStop, boolean isServicesExcludeRegular) throws ServerArchipelException {
        return getStopForRouteControlAndCustomerBase(customer, rc, rs, invoiceDate, isSpecialOrder, matchDeliveryPointForRouteStop, isServicesExcludeRegular);
    }

    /**
     * Uses the route stop's own instructions when present; otherwise it looks up the instructions
     * active on the given date.
     */
    private String getRouteListIntructions(RouteStop rs, Date date) throws ServerArchipelException {
        if (ABSStringUtils.isEmpty(rs.getRoutListInstructions())) {
            return pdRouteStop.getActiveRouteListInstructions(rs.getID(), date);
        }
        return rs.getRoutListInstructions();
    }

    /**
     * Falls back to the JVM default locale when no server session is current.
     */
    public ABSResourceBundle getResourceBundle() {
        return ABSResourceBundle.getBundle("ServerMessages_Res", (ServerSessionMgr.getCurrentSession() == null) ? Locale.getDefault() : getCurrentLocale());
    }

    /**
     * Get stop which was moved
     *
     * @param customer
     * @param rc
     * @param rs
     * @param invoiceDate
     * @param isSpecialOrder
     * @return Stop
     */
    public Stop getMovedStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs,
			Date invoiceDate, boolean isSpecialOrder) throws ServerArchipelException {
    	// Restricts the lookup to status-3 stops. The exclude-regular flag is true, so a newly
    	// created stop gets services 1 while settlement is active. Runs in the caller's
    	// transaction.
    	FlagsStopForRouteControlAndCustomerTransactionless flags = new FlagsStopForRouteControlAndCustomerTransactionless()
                .setSpecialOrder(isSpecialOrder)
                .setMatchDeliveryPointForRouteStop(false)
                .setServicesExcludeRegular(true)
                .setMoved(true);
        return getOrCreateStopForRouteControlAndCustomerTransactionless(customer, rc, rs, invoiceDate, flags);
    }

    /**
     * Option holder whose setters return this for chaining; every flag defaults to false, and the
     * outer class reads the fields directly.
     */
    private static class FlagsStopForRouteControlAndCustomerTransactionless{
        private boolean isSpecialOrder;
        private boolean matchDeliveryPointForRouteStop;
        private boolean isServicesExcludeRegular;
        private boolean isMoved;

        public FlagsStopForRouteControlAndCustomerTransactionless setSpecialOrder(boolean isSpecialOrder) {
            this.isSpecialOrder = isSpecialOrder;
            return this;
        }

        public FlagsStopForRouteControlAndCustomerTransactionless setMatchDeliveryPointForRouteStop(boolean matchDeliveryPointForRouteStop) {
            this.matchDeliveryPointForRouteStop = matchDeliveryPointForRouteStop;
            return this;
        }

        public FlagsStopForRouteControlAndCustomerTransactionless setServicesExcludeRegular(boolean isServicesExcludeRegular) {
            this.isServicesExcludeRegular = isServicesExcludeRegular;
            return this;
        }

        public FlagsStopForRouteControlAndCustomerTransactionless setMoved(boolean isMoved) {
            this.isMoved = isMoved;
            return this;
        }
    }
}
