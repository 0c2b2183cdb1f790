/*
 * One line of a pack's contents: the pack and the contained product as two Product references,
 * with an amount, a size, a finishing method, a sequence number, an active and an inactive date, a
 * coding switch, a location, a remark and a one-character flag. PlantDepartment also implements
 * IPOChild, but here the flag starts as 'X' instead of the char zero value.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

public class PackContents extends PersistentObject implements IPOChild {

    private int amount;
    private Date dateActive;
    private FinishingMethod finishingMethod;
    /**
     * pack and product are both Product references; nothing stops them from pointing to the same
     * object.
     */
    private Product pack;
    private Product product;
    /**
     * A short, so values above 32767 cannot be stored; setSequenceNumber takes a short, so callers
     * holding an int must cast it.
     */
    private short sequenceNumber;
    private SizeDefinition sizeDefinition;
    private boolean uniquelyCoded;
    /**
     * Separate from dateActive; nothing here checks that it falls after dateActive.
     */
    private Date dateInactive;
    /**
     * Starts as 'X' for every new object, because neither constructor changes it, so getDbFlag
     * returns 'X' until setDbFlag is called.
     */
    private char dbFlag = 'X';
    private String location;
    private String remark;

    public PackContents() {
        this(-1);
    }

    public PackContents(long id) {
        super(id);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getPack() {
        return pack;
    }

    public void setPack(Product pack) {
        this.pack = pack;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public boolean isUniquelyCoded() {
        return uniquelyCoded;
    }

    public void setUniquelyCoded(boolean uniquelyCoded) {
        this.uniquelyCoded = uniquelyCoded;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
