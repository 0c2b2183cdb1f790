/*
 * Drives periodical invoicing over a list of customers through the hooks of
 * AbstractInvoiceGenerator. The list version of doGenerate resolves the customers,
 * initializeFixedData sets up progress and the log files, the per-customer doGenerate invoices
 * each business unit, and endOperations reports the totals. The loggers either come from an
 * invoice job through setLogFilesForInvoiceJob, which must be called before generation, or are
 * created for the run; the logsOfInvoiceJob flag decides which. Loggers, counters and
 * invoiceEntities are inherited fields shared with the customer generators, which get this object
 * as their parent. Prototype scope gives each run its own instance.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Periodical invoices: the customers of the selection (cluster, or invoice frequency and customer number range, or the
 * customers given) are invoiced one by one, per invoice business unit, by CustomerInvoiceGeneratorPeriodical; each
 * customer in its own transaction.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorPeriodical extends AbstractInvoiceGenerator<Customer> {

    /**
     * Supplies a customer's invoice business units and the activities each unit invoices.
     */
    private PDCustomerActivities pdCustomerActivities;

    /**
     * Loads the details of business units found through a customer's activities.
     */
    private PDBusinessUnit pdBusinessUnit;

    /** the loggers were handed over by the invoice job */
    private boolean logsOfInvoiceJob;

    /**
     * Uses the log files of the invoice job instead of creating its own.
     */
    public void setLogFilesForInvoiceJob(ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logNotInvoicedActivities,
            ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches,
            ScheduledProcessLogFile logNotInvoicedCustomers) {
        // Each file handed over is wrapped as an invoice logger, and the processing log also
        // serves as the general invoice log.
        this.invoiceLog = invoiceLoggerForInvoiceJob(logProcessing);
        this.logNotInvoicedActivities = invoiceLoggerForInvoiceJob(logNotInvoicedActivities);
        this.logMissingPrices = invoiceLoggerForInvoiceJob(logMissingPrices);
        this.logNotProcessedNotes = invoiceLoggerForInvoiceJob(logNotProcessedNotes);
        this.logNotClosedBatches = invoiceLoggerForInvoiceJob(logNotClosedBatches);
        this.logNotInvoicedCustomers = invoiceLoggerForInvoiceJob(logNotInvoicedCustomers);
        // Finalization messages go to the processing log instead of a separate file.
        this.logFinalization = this.invoiceLog;
        // This flag stops initializeFixedData from creating its own loggers, so it only takes
        // effect when this method is called before generation.
        this.logsOfInvoiceJob = true;
    }

    /**
     * Without customers given, the customers of the selection of the parameters are invoiced.
     */
    @Override
    public ArrayList<InvoiceHeader> doGenerate(List<Customer> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
        // Null means no customers were given. An empty list is kept as it is and invoices nobody.
        List<Customer> customers = inputParams;
        if (customers == null) {
            // The parameters must then be periodical ones, or the cast throws ClassCastException.
            customers = getCustomersToInvoice((InvoiceParametersForPeriodicalInvoiceDTO) param);
        }
        // A null selection becomes an empty list, so the base run always receives a list.
        return super.doGenerate(customers == null ? new ArrayList<>() : customers, param);
    }

    @Override
    protected void initializeFixedData(List<Customer> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
        // The progress bar gets one unit per customer.
        setNoOfUnitsBar(inputParams.size());
        if (!logsOfInvoiceJob) {
            int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
            String dialogCode = param.getDialogcode();
            // Every new log file shares the job ID of the existing invoice log, so invoiceLog must
            // already be set at this point.
            long jobID = invoiceLog.getAbsLogProcessJobID();
            logMissingPrices = initializeInvoiceLogger(param.getCallbackobject(), MISSING_PRICE_FILE_NAME, dialogCode, debugLevel, jobID);
            logNotProcessedNotes = initializeInvoiceLogger(param.getCallbackobject(), NOT_PROCESSED_FILE_NAME, dialogCode, debugLevel, jobID);
            logNotInvoicedActivities = initializeInvoiceLogger(param.getCallbackobject(), NOT_INVOICED_ACTIVITTIES_FILE_NAME, dialogCode, debugLevel,
                    jobID);
            logNotInvoicedCustomers = initializeInvoiceLogger(param.getCallbackobject(), NOT_INVOICED_CUSTOMERS_FILE_NAME, dialogCode, debugLevel, jobID);
            logFinalization = initializeInvoiceLogger(param.getCallbackobject(), PROCESSING_FILE_NAME_FINALIZATION, dialogCode, debugLevel, jobID);
            logMissingPrices.initLogMissingPrices();
            logNotProcessedNotes.initLogNotProcessedNotes();
            // The not-closed-batches log exists only with the PWB basis module, which is why
            // endOperations checks it for null.
            if (getInvoiceSettingAndModulesReader().isModulePWBBasis()) {
                logNotClosedBatches = initializeInvoiceLogger(param.getCallbackobject(), NOT_CLOSED_BATCHES_FILE_NAME, dialogCode, debugLevel, jobID);
                logNotClosedBatches.initLogNotClosedBatches();
            }
        }
        // The settings and modules are logged whether or not the job's loggers are used.
        logSystemSettingsAndModules(true);
    }

    @Override
    protected void initializeFixedDataPersistentObjectDependent(Customer customer) throws ServerArchipelException {
        pdCustomer.loadCustomerInfoForInvoice(customer);
    }

    /**
     * Invoices the customer for each invoice business unit of its activities (only the one of the parameters when
     * given).
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public ArrayList doGenerate(Customer customer) throws ServerArchipelException {
        // These are the run's global parameters kept by the base class, and they must be
        // periodical ones.
        InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO) invoiceParametersForGlobalUseDTO;
        List<BusinessUnit> invoiceBUs = new ArrayList<>();
        // A business unit given in the parameters limits the customer to that unit; otherwise
        // every invoice business unit found in its activities is loaded.
        if (globalParam.getInvoiceBU() != null) {
            invoiceBUs.add(globalParam.getInvoiceBU());
        } else {
            for (Object buID : pdCustomerActivities.getAllInvoiceBUForCustomer(customer.getID())) {
                BusinessUnit bu = new BusinessUnit((Long) buID);
                pdBusinessUnit.loadInfo(bu);
                invoiceBUs.add(bu);
            }
        }
        // -1 stands in when no invoice frequency is given, and it is passed on to the activity
        // query.
        long frequencyID = globalParam.getInvoiceFrequency() != null ? globalParam.getInvoiceFrequency().getID() : -1;
        for (BusinessUnit invoiceBU : invoiceBUs) {
            // Each business unit gets a fresh customer generator from the context, linked to this
            // one as its parent.
            CustomerInvoiceGeneratorPeriodical cig = Main.getBean(CustomerInvoiceGeneratorPeriodical.class);
            cig.setParentAbstractInvoiceGenerator(this);
            cig.setGlobalParam(globalParam);

            InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
            custParams.setCustomer(customer);
            custParams.setInvoiceBU(invoiceBU);
            custParams.setCluster(globalParam.getCluster());
            custParams.setCustomerChanged(true);
            custParams.setGenerateRevenueInvoices(globalParam.isGenerateRevenueInvoices());
            // The extra names come from the customer when it has its own invoice address or has no
            // debtor, and from the debtor otherwise. For example, a customer with a debtor and no
            // invoice address takes the debtor's extra names.
            Customer nameSource = customer.getInvoiceAddress() != null || customer.getDebtor() == null ? customer : customer.getDebtor();
            custParams.setExtraName1(nameSource.getExtraname1());
            custParams.setExtraName2(nameSource.getExtraname2());
            cig.setParameters(custParams);

            // invoiceEntities is shared and overwritten for each unit, so the generator sees only
            // the current unit's activities and frequency.
            invoiceEntities.setDirectInvoiceAllServices(false);
            invoiceEntities.setInvoiceFrequency(globalParam.getInvoiceFrequency());
            invoiceEntities.setCustomerActivities(pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), invoiceBU.getID(), null, -1, frequencyID));
            cig.doGenerate(customer, invoiceEntities, custParams);
        }
        // Called through runThroughProxy(this) rather than directly; in this class it only writes
        // a debug message.
        runThroughProxy(this).doUpdateStatusOfPersistentObject(customer);
        // Returns the inherited invoicesGenerated field.
        return invoicesGenerated;
    }

    @Override
    protected List<?> collect(Customer customer, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
        // No global collection is supported here, so every name throws IllegalArgumentException.
        throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
    }

    /** The customer's invoicing is recorded on its activities (cut-off dates) by the customer generator: nothing left. */
    @Override
    public void doUpdateStatusOfPersistentObject(Customer customer) throws ServerArchipelException {
        // Written at debug level 3 and identified by the customer number.
        writeDebugMessage(3, "Customer " + customer.getNumber() + " processed");
    }

    @Override
    protected void endOperations(List<Customer> inputParams) throws ServerArchipelException {
        // Each warning needs a positive count and an existing logger. The not-closed-batches
        // logger can be null without the PWB basis module.
        if (noOfMissingPrices > 0 && logMissingPrices != null) {
            writeWarningLOG(noOfMissingPrices + " " + res.getString("missing_prices_see_"));
        }
        if (noOfNotProcessedNotes > 0 && logNotProcessedNotes != null) {
            writeWarningLOG(noOfNotProcessedNotes + " " + res.getString("not_processed_notes"));
        }
        if (noOfNotClosedBatches > 0 && logNotClosedBatches != null) {
            writeWarningLOG(noOfNotClosedBatches + " " + res.getString("not_cloased_batches"));
        }
        // The not-invoiced customers count is reported without checking its logger.
        if (noOfNotInvoicedCustomers > 0) {
            writeWarningLOG("Customers not invoiced: " + noOfNotInvoicedCustomers);
        }
        writeMessageLOG(res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
        // The total amount is rounded to 7 decimals by ABSNumberUtils.round before it is logged.
        writeMessageLOG(res.getString("Total_invoice_amount") + " " + ABSNumberUtils.round(generatedAmount, 7));
    }
}
