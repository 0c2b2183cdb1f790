/*
 * Generates US sales-note invoices one customer at a time, splitting each customer's work orders
 * by business unit and passing each group to a customer-level generator bean. initializeFixedData
 * must run first: it sizes the progress bar and opens the job loggers used later. doGenerate runs
 * in its own committed transaction while holding the business unit's consignment sequence lock and
 * the session lock. It loads the customer's US billing data (payment terms, invoice comment,
 * delivery days, state, city and county tax authorities, special charges) before walking the
 * business units. Progress is reported at two levels: one sub-unit tick per business unit and one
 * unit tick per customer.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorSalesNoteUS;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDStates;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This is the InvoiceGeneratorSalesNote - US specific<br>
 * 
 */

@Service
@Scope(value = "prototype")
public class InvoiceGeneratorSalesNoteUS extends InvoiceGeneratorSalesNote {

    /**
     * Data-access objects used only by loadCustomerAndBillingInfo; pdCityCounty serves both the
     * city and the county tax authority.
     */
    private PDCustomerSpecialCharge   pdCustomerSpecialCharge;
    private PDCustomerBillingComment  pdCustomerBillingComment;
    private PDStates                  pdStates;
    private PDCityCounty              pdCityCounty;

    /**
     * Initializes the loggers and the progress bar.
     * 
     * @throws ServerArchipelException
     */
    @Override
    protected void initializeFixedData(List<PersistentObject> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {

        super.initializeFixedData(inputParams, param);

        // One bar unit per input object, matching the single incrementBar call per customer in
        // doGenerate.
        setNoOfUnitsBar(inputParams.size());

        // LoggingInit
        int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();

        // The dialog code comes from the inherited global parameter field, not from the param
        // argument.
        String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();

        // Each logger is bound to the caller's callback object and to the job ID of invoiceLog, so
        // all entries belong to the same process job.
        logMissingPrices = initializeInvoiceLogger(param.getCallbackobject(), "MissingPricesOnDirectInvoice", dialogCode, debugLevel,
                invoiceLog.getAbsLogProcessJobID());
        logNotProcessedNotes = initializeInvoiceLogger(param.getCallbackobject(), "NotProcessedNotesOnDirectInvoice",
                dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
        logFinalization = initializeInvoiceLogger(param.getCallbackobject(), "FinalizeInvoices", dialogCode, debugLevel,
                invoiceLog.getAbsLogProcessJobID());

        logSystemSettingsAndModules(false);

        // The log of unclosed batches is opened only when the PWB basis module is enabled;
        // otherwise logNotClosedBatches keeps its previous value.
        if (getInvoiceSettingAndModulesReader().isModulePWBBasis()) {
            logNotClosedBatches = initializeInvoiceLogger(param.getCallbackobject(), "BatchesNotClosedOnDirectInvoice",
                    dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
        }

        setNoOfUnitsBar(inputParams.size());
    }

    /**
     * Generation<br> - by Customer<br> - by BU<br>
     * */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    @Override
    public ArrayList doGenerate(PersistentObject cu) throws ServerArchipelException {

        try {

            // lock seq
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
            // Both locks are taken before any work, and the finally block releases them on normal
            // exit, on the early empty return and on any exception.
            session.lock();

            Customer customer = (Customer) cu;
            loadCustomerAndBillingInfo(customer);

            // The customer must have an entry in workOrdersPerCustomer; without one, keySet() on
            // the null map throws.
            HashMap<BusinessUnit, ArrayList<WorkOrder>> workOrdersPerCustomerAndBU = workOrdersPerCustomer.get(cu);

            getProxyPL().setNoOfSubunitsBar(workOrdersPerCustomerAndBU.keySet().size());

            for (Iterator<BusinessUnit> itCustomerAndBU = workOrdersPerCustomerAndBU.keySet().iterator(); itCustomerAndBU.hasNext();) {

                BusinessUnit invoiceBU = itCustomerAndBU.next();
                // This local list holds only the work orders of the current business unit and
                // hides the field of the same name inside the loop.
                ArrayList<WorkOrder> workOrdersPerCustomer = workOrdersPerCustomerAndBU.get(invoiceBU);

                for (WorkOrder workOrder : workOrdersPerCustomer) {
                    // A single blocked route control ends the whole customer with an empty list.
                    // Business units handled in earlier iterations have already been generated,
                    // and incrementBar is skipped.
                    if ((workOrder.getRouteControl() != null) && isInvoiceProcessingBlocked(workOrder.getRouteControl())) {
                        return new ArrayList();
                    }
                }

                // A generator is fetched for every business unit and linked back to this object as
                // its parent, so it can reach the shared loggers and settings.
                CustomerInvoiceGeneratorSalesNoteUS cig = Main.getBean(CustomerInvoiceGeneratorSalesNoteUS.class);
                cig.setParentAbstractInvoiceGenerator(this);

                InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
                setParameters(customer, invoiceBU, workOrdersPerCustomer, custParams);

                cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
                validateParameters(customer, invoiceBU);

                // All business units share the same invoiceEntities and global parameters; only
                // custParams differ per unit.
                cig.doGenerate(customer, invoiceEntities, custParams);

                getProxyPL().incrementSubUnitsBar();
            }

            getProxyPL().incrementBar();
        }
        finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
            session.unlock();
        }

        // The result is the inherited invoicesGenerated field; nothing is taken from the per-unit
        // doGenerate calls here.
        return invoicesGenerated;
    }

    @Override
    protected void initializeFixedDataPersistentObjectDependent(PersistentObject obj) throws ServerArchipelException {
        // validation, invoiceLineType "SalesInvoice" will be needed
        if (invoiceEntities.getInvoiceLineTypes() == null) {
            throw new ServerArchipelException("InvoiceLineTypes not defined!");
        }
        // Entry 5 of the line types is the sales invoice line type that this generator needs.
        if (invoiceEntities.getInvoiceLineTypes().get(5) == null) {
            throw new ServerArchipelException("Sales invoice line type not defined per plant!");
        }
    }

    @Override
    protected List<?> collect(PersistentObject po, GlobalCollection name, InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
            throws ServerArchipelException {
        return null;
    }

    @Override
    public void doUpdateStatusOfPersistentObject(PersistentObject obj) throws ServerArchipelException {
    }

    @Override
    protected void loadCustomerAndBillingInfo(Customer customer) throws ServerArchipelException {
        super.loadCustomerAndBillingInfo(customer);

        // getDebtor() must not be null; payment terms are loaded only when billing info exists.
        if (customer.getDebtor().getCustomerBillingInfo() != null) {
            pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
        }

        customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
        // US delivery days load
        customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2)); // 2 - garment
        customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1)); // 1 - linen

        writeDebugMessage(6, "Customer GARMENT DELIVERY DAYS=" + String.valueOf(customer.getGarmentDeliveryDays()));
        writeDebugMessage(6, "Customer LINNEN DELIVERY DAYS=" + String.valueOf(customer.getLinenDeliveryDays()));

        if (customer.getStates() != null) {
            pdStates.loadInfo(customer.getStates());
        }

        if (customer.getCityTaxAuthority() != null) {
            pdCityCounty.load(customer.getCityTaxAuthority());
        }

        if (customer.getCountyTaxAuthority() != null) {
            pdCityCounty.load(customer.getCountyTaxAuthority());
        }

        // Special charges are loaded only when line type entry 16 is defined; otherwise they are
        // set to null, which clears any earlier value.
        if (invoiceEntities.getInvoiceLineTypes().get(16) != null) {
            customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, false, true, false, null));
        }
        else {
            customer.setAllSpecialCharges(null);
        }
    }

    /**
     * Checks whether another invoice was already generated this week for the customer and BU.
     */
    protected boolean validateParameters(PersistentObject customer, BusinessUnit bu) throws ServerArchipelException {

        // -1 means no existing invoice header was found.
        long existingIHNr = -1L;
        boolean existsAnotherInvoice = false;
        // with delivery days US, several invoices within the same period are allowed
        if (!getInvoiceSettingAndModulesReader().isDeliveryDaysUS()) {

            // The search covers the whole week of the invoice date, from ABSDateUtils' first day
            // of that week to its last, so a mid-week invoice date also matches invoices dated
            // earlier or later in the same week.
            existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), bu.getID(),
                    ABSDateUtils.getDateFirstDayOfWeek(invoiceParametersForGlobalUseDTO.getInvoiceDate()),
                    ABSDateUtils.getDateLastDayOfWeek(invoiceParametersForGlobalUseDTO.getInvoiceDate()));

            existsAnotherInvoice = existingIHNr > -1L;

        }

        if (existsAnotherInvoice) {
            writeDebugMessage(2, "Another invoice ( " + existingIHNr + ") found this week for customer " + ((Customer) customer).getNumber());
            return false;
        }
        else {
            return existsAnotherInvoice;
        }
    }

}
