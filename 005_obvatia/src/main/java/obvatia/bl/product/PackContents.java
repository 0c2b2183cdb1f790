package obvatia.bl.product;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class PackContents extends PersistentObject {

    private int amount;
    private Date dateActive;
    private FinishingMethod finishingMethod;
    private Product pack;
    private Product product;
    private short sequenceNumber;
    private SizeDefinition sizeDefinition;
    private boolean uniquelyCoded;
    private Date dateInactive;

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
}
