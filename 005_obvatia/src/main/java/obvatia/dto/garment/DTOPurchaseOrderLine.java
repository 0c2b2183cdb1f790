/*
 * Holds one purchase order line as plain serializable state: the ordered, confirmed, cancelled and
 * received counts, who confirmed it and when, and coded references to product, size, grade and up
 * to three modifications. Every accessor reads or writes one field directly with no checks, so
 * callers must keep any rule that links the counts.
 */
package obvatia.dto.garment;

import obvatia.dto.DTOCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOPurchaseOrderLine implements Serializable {

    /**
     * Starts at 0 until set, like the other long IDs in this class; nothing here tells an unset ID
     * from a real one.
     */
    private long confirmationUserID;
    /**
     * A java.sql.Date, which stands for a calendar day at the SQL level, while timestamp below is
     * a Timestamp that also keeps the time down to nanoseconds.
     */
    private Date confirmedDate;
    private long ID;
    private boolean prewashedBySupplier;
    /**
     * The four quantity counters are independent ints that start at 0. Nothing here keeps
     * confirmed plus cancelled at or below ordered, so a line with 10 ordered and 12 confirmed is
     * stored as given.
     */
    private int quantityCancelled;
    private int quantityConfirmed;
    private int quantityOrdered;
    private int quantityReceived;
    private String remark;
    private long systemUserID;
    private Timestamp timestamp;
    private boolean uniqueItem;
    /**
     * The six DTOCode references start null, so after the default constructor each of their
     * getters returns null until its setter is called.
     */
    private DTOCode grade;
    private DTOCode modification1;
    private DTOCode modification2;
    private DTOCode modification3;
    private DTOCode product;
    private DTOCode size;

    public long getConfirmationUserID() {
        return confirmationUserID;
    }

    public void setConfirmationUserID(long confirmationUserID) {
        this.confirmationUserID = confirmationUserID;
    }

    public Date getConfirmedDate() {
        return confirmedDate;
    }

    /**
     * Stores the caller's Date object itself, so later changes made through that reference show up
     * here too.
     */
    public void setConfirmedDate(Date confirmedDate) {
        this.confirmedDate = confirmedDate;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public boolean isPrewashedBySupplier() {
        return prewashedBySupplier;
    }

    public void setPrewashedBySupplier(boolean prewashedBySupplier) {
        this.prewashedBySupplier = prewashedBySupplier;
    }

    public int getQuantityCancelled() {
        return quantityCancelled;
    }

    public void setQuantityCancelled(int quantityCancelled) {
        this.quantityCancelled = quantityCancelled;
    }

    public int getQuantityConfirmed() {
        return quantityConfirmed;
    }

    public void setQuantityConfirmed(int quantityConfirmed) {
        this.quantityConfirmed = quantityConfirmed;
    }

    public int getQuantityOrdered() {
        return quantityOrdered;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public int getQuantityReceived() {
        return quantityReceived;
    }

    public void setQuantityReceived(int quantityReceived) {
        this.quantityReceived = quantityReceived;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isUniqueItem() {
        return uniqueItem;
    }

    public void setUniqueItem(boolean uniqueItem) {
        this.uniqueItem = uniqueItem;
    }

    public DTOCode getGrade() {
        return grade;
    }

    public void setGrade(DTOCode grade) {
        this.grade = grade;
    }

    public DTOCode getModification1() {
        return modification1;
    }

    public void setModification1(DTOCode modification1) {
        this.modification1 = modification1;
    }

    public DTOCode getModification2() {
        return modification2;
    }

    public void setModification2(DTOCode modification2) {
        this.modification2 = modification2;
    }

    public DTOCode getModification3() {
        return modification3;
    }

    public void setModification3(DTOCode modification3) {
        this.modification3 = modification3;
    }

    public DTOCode getProduct() {
        return product;
    }

    public void setProduct(DTOCode product) {
        this.product = product;
    }

    public DTOCode getSize() {
        return size;
    }

    public void setSize(DTOCode size) {
        this.size = size;
    }
}
