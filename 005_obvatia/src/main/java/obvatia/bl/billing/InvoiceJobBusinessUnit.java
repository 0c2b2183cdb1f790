/*
 * Records one business unit's part in an invoice job and the outcome of running it. It holds the
 * first and last invoice numbers, counts of created, failed and child invoices, VAT-exclusive and
 * VAT-inclusive totals, flags for generation and simulation runs, an email address and a log-file
 * handle. The constructors pass the id to the superclass and then call fillDefaultValues. Every
 * other method reads or writes a single field, so the caller accumulates totals and counters
 * itself through get-then-set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;

public class InvoiceJobBusinessUnit extends PersistentObject {
    private BusinessUnit businessUnit;
    /**
     * Back-reference to the owning job. fillDefaultValues does not reset it, so resetting a unit
     * that is already linked to a job keeps that link.
     */
    private InvoiceJob invoiceJob;
    private String emailAddress;
    /**
     * Declared transient, so Java serialization skips it and a deserialized unit has fileLogOk
     * null. It has to be set again before use after such a round trip.
     */
    private transient IScheduledProcessLogFile fileLogOk;
    /**
     * firstInvNo and lastInvNo are longs, while the counters below are ints. They are set
     * independently, and nothing here checks that first <= last or that the counts match the
     * range.
     */
    private long firstInvNo;
    private boolean generationRun;
    private long lastInvNo;
    private int noOfChildInvoices;
    private int noOfInvoiceCreated;
    private int noOfInvoiceFailed;
    private boolean simulationRun;
    /**
     * The totals are plain doubles and this class does not round them; each holds whatever the
     * caller last set.
     */
    private double totalAmountExclVATforBU;
    private double totalAmountInclVATforBU;

    public InvoiceJobBusinessUnit() {
        this(-1);
    }

    public InvoiceJobBusinessUnit(long id) {
        super(id);
        fillDefaultValues();
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public InvoiceJob getInvoiceJob() {
        return invoiceJob;
    }

    public void setInvoiceJob(InvoiceJob invoiceJob) {
        this.invoiceJob = invoiceJob;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public IScheduledProcessLogFile getFileLogOk() {
        return fileLogOk;
    }

    public void setFileLogOk(IScheduledProcessLogFile fileLogOk) {
        this.fileLogOk = fileLogOk;
    }

    public long getFirstInvNo() {
        return firstInvNo;
    }

    public void setFirstInvNo(long firstInvNo) {
        this.firstInvNo = firstInvNo;
    }

    public boolean isGenerationRun() {
        return generationRun;
    }

    public void setGenerationRun(boolean generationRun) {
        this.generationRun = generationRun;
    }

    public long getLastInvNo() {
        return lastInvNo;
    }

    public void setLastInvNo(long lastInvNo) {
        this.lastInvNo = lastInvNo;
    }

    public int getNoOfChildInvoices() {
        return noOfChildInvoices;
    }

    public void setNoOfChildInvoices(int noOfChildInvoices) {
        this.noOfChildInvoices = noOfChildInvoices;
    }

    public int getNoOfInvoiceCreated() {
        return noOfInvoiceCreated;
    }

    public void setNoOfInvoiceCreated(int noOfInvoiceCreated) {
        this.noOfInvoiceCreated = noOfInvoiceCreated;
    }

    public int getNoOfInvoiceFailed() {
        return noOfInvoiceFailed;
    }

    public void setNoOfInvoiceFailed(int noOfInvoiceFailed) {
        this.noOfInvoiceFailed = noOfInvoiceFailed;
    }

    public boolean isSimulationRun() {
        return simulationRun;
    }

    public void setSimulationRun(boolean simulationRun) {
        this.simulationRun = simulationRun;
    }

    public double getTotalAmountExclVATforBU() {
        return totalAmountExclVATforBU;
    }

    public void setTotalAmountExclVATforBU(double totalAmountExclVATforBU) {
        this.totalAmountExclVATforBU = totalAmountExclVATforBU;
    }

    public double getTotalAmountInclVATforBU() {
        return totalAmountInclVATforBU;
    }

    public void setTotalAmountInclVATforBU(double totalAmountInclVATforBU) {
        this.totalAmountInclVATforBU = totalAmountInclVATforBU;
    }

    public void fillDefaultValues() {
        businessUnit = null;
        emailAddress = "";
        fileLogOk = null;
        firstInvNo = 0;
        generationRun = false;
        lastInvNo = 0;
        noOfChildInvoices = 0;
        noOfInvoiceCreated = 0;
        noOfInvoiceFailed = 0;
        simulationRun = false;
        totalAmountExclVATforBU = 0;
        totalAmountInclVATforBU = 0;
    }
}
