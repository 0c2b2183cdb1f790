/*
 * Packages delivery-scheduling values for a work order, a default delivery date plus several day
 * counts and terms, as a PersistentObject that carries an id. All values arrive through the one
 * constructor, and setters can change each of them afterwards.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOWorkOrderDelivery extends PersistentObject {

    /**
     * java.sql.Date rather than java.util.Date; it may be null, since the constructor stores
     * whatever it is given.
     */
    private Date defaultDeliveryDate;
    private int poDeliveryTerm;
    private int serviceDays;
    /**
     * An int, not a boolean, and no range is enforced here; callers decide what its values mean.
     */
    private int custPreWashForGarments;
    private int numberOfPrewashDays;
    private int dayNo;
    private int logisticalDays;

    public Date getDefaultDeliveryDate() {
        return defaultDeliveryDate;
    }

    public void setDefaultDeliveryDate(Date defaultDeliveryDate) {
        this.defaultDeliveryDate = defaultDeliveryDate;
    }

    public int getPoDeliveryTerm() {
        return poDeliveryTerm;
    }

    public void setPoDeliveryTerm(int poDeliveryTerm) {
        this.poDeliveryTerm = poDeliveryTerm;
    }

    public int getServiceDays() {
        return serviceDays;
    }

    public void setServiceDays(int serviceDays) {
        this.serviceDays = serviceDays;
    }

    public int getCustPreWashForGarments() {
        return custPreWashForGarments;
    }

    public void setCustPreWashForGarments(int custPreWashForGarments) {
        this.custPreWashForGarments = custPreWashForGarments;
    }

    public int getNumberOfPrewashDays() {
        return numberOfPrewashDays;
    }

    public void setNumberOfPrewashDays(int numberOfPrewashDays) {
        this.numberOfPrewashDays = numberOfPrewashDays;
    }

    public int getDayNo() {
        return dayNo;
    }

    public void setDayNo(int dayNo) {
        this.dayNo = dayNo;
    }

    public int getLogisticalDays() {
        return logisticalDays;
    }

    public void setLogisticalDays(int logisticalDays) {
        this.logisticalDays = logisticalDays;
    }

    /**
     * The only constructor, so no instance exists without an id and all seven values. super(id)
     * must come first, as Java requires, before the fields are assigned. Day counts are stored as
     * given, including zero or negative numbers.
     */
    public DTOWorkOrderDelivery(long id, Date defaultDeliveryDate, int poDeliveryTerm, int serviceDays, int custPreWashForGarments,
            int numberOfPrewashDays, int dayNo, int logisticalDays) {
        super(id);
        this.defaultDeliveryDate = defaultDeliveryDate;
        this.poDeliveryTerm = poDeliveryTerm;
        this.serviceDays = serviceDays;
        this.custPreWashForGarments = custPreWashForGarments;
        this.numberOfPrewashDays = numberOfPrewashDays;
        this.dayNo = dayNo;
        this.logisticalDays = logisticalDays;
    }
}
