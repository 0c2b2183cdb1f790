/*
 * Describes a recurring invoicing job as a persistent object. It holds a code and description, a
 * cluster with an exclusion flag, the invoice type and frequency, and separate frequency-and-day
 * settings for generation runs and simulation runs. It keeps a list of InvoiceJobBusinessUnit
 * entries, each of which can point back to its job through setInvoiceJob. Nothing here keeps the
 * two sides in step, so a caller that adds a unit to the list sets the unit's job itself. The
 * constructors pass the id to the superclass and then call fillDefaultValues.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;

import java.util.List;

public class InvoiceJob extends PersistentObject {
    private boolean active;
    /**
     * The list reference is stored and returned as given, with no copy, so changes the caller
     * makes through it are seen by this job. It is null after fillDefaultValues.
     */
    private List<InvoiceJobBusinessUnit> allInvoiceJobBusinessUnits;
    private Cluster cluster;
    private String code;
    private String description;
    private String emailAddressSummary;
    /**
     * This is only a flag, and no rule in this class ties it to cluster, so it may be true even
     * when cluster is null.
     */
    private boolean excludeCustomersIncluster;
    private InvoiceFrequency generationRunFrequency;
    /**
     * Stored without any range check, as is simulationRunJobDay.
     */
    private int generationRunJobDay;
    private InvoiceFrequency invoiceFrequency;
    private int invoiceType;
    private InvoiceFrequency simulationRunFrequency;
    private int simulationRunJobDay;

    public InvoiceJob() {
        this(-1);
    }

    public InvoiceJob(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<InvoiceJobBusinessUnit> getAllInvoiceJobBusinessUnits() {
        return allInvoiceJobBusinessUnits;
    }

    public void setAllInvoiceJobBusinessUnits(List<InvoiceJobBusinessUnit> allInvoiceJobBusinessUnits) {
        this.allInvoiceJobBusinessUnits = allInvoiceJobBusinessUnits;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailAddressSummary() {
        return emailAddressSummary;
    }

    public void setEmailAddressSummary(String emailAddressSummary) {
        this.emailAddressSummary = emailAddressSummary;
    }

    public boolean isExcludeCustomersIncluster() {
        return excludeCustomersIncluster;
    }

    public void setExcludeCustomersIncluster(boolean excludeCustomersIncluster) {
        this.excludeCustomersIncluster = excludeCustomersIncluster;
    }

    public InvoiceFrequency getGenerationRunFrequency() {
        return generationRunFrequency;
    }

    public void setGenerationRunFrequency(InvoiceFrequency generationRunFrequency) {
        this.generationRunFrequency = generationRunFrequency;
    }

    public int getGenerationRunJobDay() {
        return generationRunJobDay;
    }

    public void setGenerationRunJobDay(int generationRunJobDay) {
        this.generationRunJobDay = generationRunJobDay;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public InvoiceFrequency getSimulationRunFrequency() {
        return simulationRunFrequency;
    }

    public void setSimulationRunFrequency(InvoiceFrequency simulationRunFrequency) {
        this.simulationRunFrequency = simulationRunFrequency;
    }

    public int getSimulationRunJobDay() {
        return simulationRunJobDay;
    }

    public void setSimulationRunJobDay(int simulationRunJobDay) {
        this.simulationRunJobDay = simulationRunJobDay;
    }

    /**
     * Strings are reset to empty strings, but references, including the business-unit list, are
     * reset to null. A fresh job therefore needs a null check on getAllInvoiceJobBusinessUnits
     * before the list is iterated or added to.
     */
    public void fillDefaultValues() {
        active = false;
        allInvoiceJobBusinessUnits = null;
        cluster = null;
        code = "";
        description = "";
        emailAddressSummary = "";
        excludeCustomersIncluster = false;
        generationRunFrequency = null;
        generationRunJobDay = 0;
        invoiceFrequency = null;
        invoiceType = 0;
        simulationRunFrequency = null;
        simulationRunJobDay = 0;
    }
}
