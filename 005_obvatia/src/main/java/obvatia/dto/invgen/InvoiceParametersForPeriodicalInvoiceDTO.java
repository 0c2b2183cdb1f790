/*
 * Holds the parameters of a periodic invoice run on top of the shared invoice parameters. These
 * cover date windows, customer and client number ranges, a cluster with an exclude switch, the
 * invoice business unit and frequency, and flags that narrow or redirect the run. Construction
 * goes through PersistentObject, then the parent constructor, which already dispatches
 * fillDefaultValues to this class's override, then this constructor, which calls it again. Nothing
 * here links or validates fields against each other; each setter stores its value alone.
 */
package obvatia.dto.invgen;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

public class InvoiceParametersForPeriodicalInvoiceDTO extends InvoiceParametersForGlobalUseDTO {
    /**
     * With allCustomers, pwbClients and pwbCustomers, these are separate booleans; setting one
     * does not clear the others.
     */
    private boolean allClients;
    private boolean allCustomers;
    private boolean calledFromCreateCorrectionInvoice;
    /**
     * Read alongside excludeCustomersInCluster; this class stores both independently, and a null
     * cluster is allowed.
     */
    private Cluster cluster;
    private boolean corectionsOnly;
    /**
     * java.sql.Date like every date field here; null until set, since fillDefaultValues resets it
     * to null.
     */
    private Date cutOffDate;
    private boolean directInvoiceAllServices;
    private boolean excludeCustomersInCluster;
    /**
     * No check that fromDate is on or before toDate; a reversed pair is stored as given.
     */
    private Date fromDate;
    /**
     * The in-advance dates form a second from/to pair, separate from fromDate and toDate, and are
     * reset to null along with them.
     */
    private Date fromDateInAdvance;
    private boolean fromInAdvanceToInArrear;
    private boolean generateRevenueInvoices;
    private BusinessUnit invoiceBU;
    private InvoiceFrequency invoiceFrequency;
    /**
     * The four number bounds are longs defaulting to 0. Nothing here checks that each min is at
     * most its max, so with the defaults both ranges read as 0 to 0 until set.
     */
    private long maxClientNo;
    private long maxCustomerNo;
    private long minClientNo;
    private long minCustomerNo;
    private boolean onlyGenerateCorectionInv;
    private boolean onlySales;
    private boolean pwbClients;
    private boolean pwbCustomers;
    /**
     * An int defaulting to 0; this class gives its values no meaning.
     */
    private int pwbSelection;
    /**
     * Its getter is named getSimulationJob rather than isSimulationJob; JavaBeans accepts both for
     * a boolean, so tools that read properties still see simulationJob.
     */
    private boolean simulationJob;
    private boolean tgForecastGen;
    private Date toDate;
    private Date toDateInAdvance;

    public InvoiceParametersForPeriodicalInvoiceDTO() {
        this(-1);
    }

    /**
     * Trace for new InvoiceParametersForPeriodicalInvoiceDTO(): this(-1) reaches super(-1), and
     * the parent passes -1 to PersistentObject and calls fillDefaultValues. That call runs this
     * class's override and resets the parent's seven fields and these 27. Control then returns
     * here, and the same reset runs a second time with the same result.
     */
    public InvoiceParametersForPeriodicalInvoiceDTO(long id) {
        super(id);
        // Because the first reset happens inside the parent constructor, a field initializer added
        // to this class would overwrite that reset, and this call would then overwrite the
        // initializer, so defaults belong in fillDefaultValues.
        fillDefaultValues();
    }

    public boolean isAllClients() {
        return allClients;
    }

    public void setAllClients(boolean allClients) {
        this.allClients = allClients;
    }

    public boolean isAllCustomers() {
        return allCustomers;
    }

    public void setAllCustomers(boolean allCustomers) {
        this.allCustomers = allCustomers;
    }

    public boolean isCalledFromCreateCorrectionInvoice() {
        return calledFromCreateCorrectionInvoice;
    }

    public void setCalledFromCreateCorrectionInvoice(boolean calledFromCreateCorrectionInvoice) {
        this.calledFromCreateCorrectionInvoice = calledFromCreateCorrectionInvoice;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public boolean isCorectionsOnly() {
        return corectionsOnly;
    }

    public void setCorectionsOnly(boolean corectionsOnly) {
        this.corectionsOnly = corectionsOnly;
    }

    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }

    public boolean isDirectInvoiceAllServices() {
        return directInvoiceAllServices;
    }

    public void setDirectInvoiceAllServices(boolean directInvoiceAllServices) {
        this.directInvoiceAllServices = directInvoiceAllServices;
    }

    public boolean isExcludeCustomersInCluster() {
        return excludeCustomersInCluster;
    }

    public void setExcludeCustomersInCluster(boolean excludeCustomersInCluster) {
        this.excludeCustomersInCluster = excludeCustomersInCluster;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getFromDateInAdvance() {
        return fromDateInAdvance;
    }

    public void setFromDateInAdvance(Date fromDateInAdvance) {
        this.fromDateInAdvance = fromDateInAdvance;
    }

    public boolean isFromInAdvanceToInArrear() {
        return fromInAdvanceToInArrear;
    }

    public void setFromInAdvanceToInArrear(boolean fromInAdvanceToInArrear) {
        this.fromInAdvanceToInArrear = fromInAdvanceToInArrear;
    }

    public boolean isGenerateRevenueInvoices() {
        return generateRevenueInvoices;
    }

    public void setGenerateRevenueInvoices(boolean generateRevenueInvoices) {
        this.generateRevenueInvoices = generateRevenueInvoices;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public long getMaxClientNo() {
        return maxClientNo;
    }

    public void setMaxClientNo(long maxClientNo) {
        this.maxClientNo = maxClientNo;
    }

    public long getMaxCustomerNo() {
        return maxCustomerNo;
    }

    public void setMaxCustomerNo(long maxCustomerNo) {
        this.maxCustomerNo = maxCustomerNo;
    }

    public long getMinClientNo() {
        return minClientNo;
    }

    public void setMinClientNo(long minClientNo) {
        this.minClientNo = minClientNo;
    }

    public long getMinCustomerNo() {
        return minCustomerNo;
    }

    public void setMinCustomerNo(long minCustomerNo) {
        this.minCustomerNo = minCustomerNo;
    }

    public boolean isOnlyGenerateCorectionInv() {
        return onlyGenerateCorectionInv;
    }

    public void setOnlyGenerateCorectionInv(boolean onlyGenerateCorectionInv) {
        this.onlyGenerateCorectionInv = onlyGenerateCorectionInv;
    }

    public boolean isOnlySales() {
        return onlySales;
    }

    public void setOnlySales(boolean onlySales) {
        this.onlySales = onlySales;
    }

    public boolean isPwbClients() {
        return pwbClients;
    }

    public void setPwbClients(boolean pwbClients) {
        this.pwbClients = pwbClients;
    }

    public boolean isPwbCustomers() {
        return pwbCustomers;
    }

    public void setPwbCustomers(boolean pwbCustomers) {
        this.pwbCustomers = pwbCustomers;
    }

    public int getPwbSelection() {
        return pwbSelection;
    }

    public void setPwbSelection(int pwbSelection) {
        this.pwbSelection = pwbSelection;
    }

    public boolean getSimulationJob() {
        return simulationJob;
    }

    public void setSimulationJob(boolean simulationJob) {
        this.simulationJob = simulationJob;
    }

    public boolean isTgForecastGen() {
        return tgForecastGen;
    }

    public void setTgForecastGen(boolean tgForecastGen) {
        this.tgForecastGen = tgForecastGen;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Date getToDateInAdvance() {
        return toDateInAdvance;
    }

    public void setToDateInAdvance(Date toDateInAdvance) {
        this.toDateInAdvance = toDateInAdvance;
    }

    /**
     * Public, so a caller can reuse an instance: one call restores every field of this class and,
     * through super first, every parent field. A field added later must also be reset here, or it
     * keeps its old value across a reuse.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        allClients = false;
        allCustomers = false;
        calledFromCreateCorrectionInvoice = false;
        cluster = null;
        corectionsOnly = false;
        cutOffDate = null;
        directInvoiceAllServices = false;
        excludeCustomersInCluster = false;
        fromDate = null;
        fromDateInAdvance = null;
        fromInAdvanceToInArrear = false;
        generateRevenueInvoices = false;
        invoiceBU = null;
        invoiceFrequency = null;
        maxClientNo = 0;
        maxCustomerNo = 0;
        minClientNo = 0;
        minCustomerNo = 0;
        onlyGenerateCorectionInv = false;
        onlySales = false;
        pwbClients = false;
        pwbCustomers = false;
        pwbSelection = 0;
        simulationJob = false;
        tgForecastGen = false;
        toDate = null;
        toDateInAdvance = null;
    }
}
