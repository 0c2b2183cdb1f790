/*
 * Abstract base for soil documents, shared by SoilCount and SoilTicket: a count date, a
 * last-delivery date, the processing business unit, a distribution point and an untyped list of
 * lines. Its constructors do not call fillDefaultValues, so subclasses must, as both shown ones
 * do.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.util.List;

public abstract class SoilHeader extends PersistentObject {
    private Date countDate;
    private Date lastDeliveryDate;
    private BusinessUnit processBusinessUnit;
    private DistributionPoint distributionPoint;
    /**
     * A raw List, so each subclass can hold its own line type. Elements are not checked, and the
     * list is null until a setter supplies one.
     */
    private List allSoilLines;

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public Date getLastDeliveryDate() {
        return lastDeliveryDate;
    }

    public void setLastDeliveryDate(Date lastDeliveryDate) {
        this.lastDeliveryDate = lastDeliveryDate;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public List getAllSoilLines() {
        return allSoilLines;
    }

    /**
     * Keeps the caller's list object itself, so later changes made through either reference are
     * seen by both.
     */
    public void setAllSoilLines(List allSoilLines) {
        this.allSoilLines = allSoilLines;
    }

    public void fillDefaultValues() {
        countDate = null;
        lastDeliveryDate = null;
        processBusinessUnit = null;
        distributionPoint = null;
        allSoilLines = null;
    }

    public SoilHeader() {
        this(-1);
    }

    public SoilHeader(long id) {
        super(id);
    }
}
