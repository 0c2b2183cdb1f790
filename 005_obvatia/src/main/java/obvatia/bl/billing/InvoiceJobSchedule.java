/*
 * Describes one scheduled run of an InvoiceJob and what came out of it. The input settings cover
 * the run type, priority, the invoice, processing and cut-off dates, the billing period from
 * fromDate to toDate and the next period, weeks in advance, and a set of boolean options. The
 * results cover start and end timestamps, status, counts of created and failed invoices, and
 * VAT-exclusive and VAT-inclusive totals. The constructors pass the id to the superclass and call
 * fillDefaultValues. Every other method reads or writes a single field, so the caller decides the
 * order in which a period is set and read.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

public class InvoiceJobSchedule extends PersistentObject {
    /**
     * This is only a flag; nothing in this class computes the next run, even though
     * fromDateNextPeriod and toDateNextPeriod are kept alongside it.
     */
    private boolean autoScheduleNextRun;
    private boolean clientInvoices;
    private boolean corrections;
    /**
     * The java.sql.Date fields (cutOffDate, fromDate, toDate, invoiceDate, processingDate and the
     * next-period pair) carry no time of day. startTimestamp and endTimestamp are
     * java.sql.Timestamp values that do, down to nanoseconds.
     */
    private Date cutOffDate;
    private Timestamp endTimestamp;
    private boolean exportRevenue;
    /**
     * fromDate/toDate and fromDateNextPeriod/toDateNextPeriod are separate fields. No code here
     * checks that a from date precedes its to date or that the next period follows the current
     * one.
     */
    private Date fromDate;
    private Date fromDateNextPeriod;
    private boolean generateCreditInvoice;
    private int invoiceCreated;
    private Date invoiceDate;
    private int invoiceFailed;
    private InvoiceJob invoiceJob;
    private int priority;
    private Date processingDate;
    /**
     * This is an int, unlike the boolean options around it, so it can carry more than two values.
     * No constants for those values are defined in this class.
     */
    private int residentialServices;
    private Timestamp startTimestamp;
    /**
     * status, typeRun and priority are bare ints, with no named constants or range checks in this
     * class.
     */
    private int status;
    private Date toDate;
    private Date toDateNextPeriod;
    /**
     * The totals are stored as given; this class neither sums lines into them nor rounds them.
     */
    private double totalValueExclVAT;
    private double totalValueInclVAT;
    private int typeRun;
    private boolean weekStatistics;
    /**
     * No bound is enforced, so a negative value is stored as is.
     */
    private int weeksInAdvance;

    public InvoiceJobSchedule() {
        this(-1);
    }

    public InvoiceJobSchedule(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isAutoScheduleNextRun() {
        return autoScheduleNextRun;
    }

    public void setAutoScheduleNextRun(boolean autoScheduleNextRun) {
        this.autoScheduleNextRun = autoScheduleNextRun;
    }

    public boolean isClientInvoices() {
        return clientInvoices;
    }

    public void setClientInvoices(boolean clientInvoices) {
        this.clientInvoices = clientInvoices;
    }

    public boolean isCorrections() {
        return corrections;
    }

    public void setCorrections(boolean corrections) {
        this.corrections = corrections;
    }

    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }

    public Timestamp getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Timestamp endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public boolean isExportRevenue() {
        return exportRevenue;
    }

    public void setExportRevenue(boolean exportRevenue) {
        this.exportRevenue = exportRevenue;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getFromDateNextPeriod() {
        return fromDateNextPeriod;
    }

    public void setFromDateNextPeriod(Date fromDateNextPeriod) {
        this.fromDateNextPeriod = fromDateNextPeriod;
    }

    public boolean isGenerateCreditInvoice() {
        return generateCreditInvoice;
    }

    public void setGenerateCreditInvoice(boolean generateCreditInvoice) {
        this.generateCreditInvoice = generateCreditInvoice;
    }

    public int getInvoiceCreated() {
        return invoiceCreated;
    }

    public void setInvoiceCreated(int invoiceCreated) {
        this.invoiceCreated = invoiceCreated;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public int getInvoiceFailed() {
        return invoiceFailed;
    }

    public void setInvoiceFailed(int invoiceFailed) {
        this.invoiceFailed = invoiceFailed;
    }

    public InvoiceJob getInvoiceJob() {
        return invoiceJob;
    }

    public void setInvoiceJob(InvoiceJob invoiceJob) {
        this.invoiceJob = invoiceJob;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getProcessingDate() {
        return processingDate;
    }

    public void setProcessingDate(Date processingDate) {
        this.processingDate = processingDate;
    }

    public int getResidentialServices() {
        return residentialServices;
    }

    public void setResidentialServices(int residentialServices) {
        this.residentialServices = residentialServices;
    }

    public Timestamp getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Timestamp startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Date getToDateNextPeriod() {
        return toDateNextPeriod;
    }

    public void setToDateNextPeriod(Date toDateNextPeriod) {
        this.toDateNextPeriod = toDateNextPeriod;
    }

    public double getTotalValueExclVAT() {
        return totalValueExclVAT;
    }

    public void setTotalValueExclVAT(double totalValueExclVAT) {
        this.totalValueExclVAT = totalValueExclVAT;
    }

    public double getTotalValueInclVAT() {
        return totalValueInclVAT;
    }

    public void setTotalValueInclVAT(double totalValueInclVAT) {
        this.totalValueInclVAT = totalValueInclVAT;
    }

    public int getTypeRun() {
        return typeRun;
    }

    public void setTypeRun(int typeRun) {
        this.typeRun = typeRun;
    }

    public boolean isWeekStatistics() {
        return weekStatistics;
    }

    public void setWeekStatistics(boolean weekStatistics) {
        this.weekStatistics = weekStatistics;
    }

    public int getWeeksInAdvance() {
        return weeksInAdvance;
    }

    public void setWeeksInAdvance(int weeksInAdvance) {
        this.weeksInAdvance = weeksInAdvance;
    }

    /**
     * Unlike the reset in InvoiceJobBusinessUnit, this one also clears the invoiceJob link, so a
     * schedule reset after setInvoiceJob no longer points at its job. All dates and timestamps
     * become null, so any date arithmetic on a fresh schedule needs null checks first.
     */
    public void fillDefaultValues() {
        autoScheduleNextRun = false;
        clientInvoices = false;
        corrections = false;
        cutOffDate = null;
        endTimestamp = null;
        exportRevenue = false;
        fromDate = null;
        fromDateNextPeriod = null;
        generateCreditInvoice = false;
        invoiceCreated = 0;
        invoiceDate = null;
        invoiceFailed = 0;
        invoiceJob = null;
        priority = 0;
        processingDate = null;
        residentialServices = 0;
        startTimestamp = null;
        status = 0;
        toDate = null;
        toDateNextPeriod = null;
        totalValueExclVAT = 0;
        totalValueInclVAT = 0;
        typeRun = 0;
        weekStatistics = false;
        weeksInAdvance = 0;
    }
}
