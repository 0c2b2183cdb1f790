/*
 * One line of a packing note: product, size definition and finishing method, packing sequence,
 * delivered and to-be-delivered quantities with min and max limits, bundle quantity and two status
 * values. The id is fixed by the only constructor and has no setter; everything else goes through
 * setters, and Jackson writes all fields from the private fields.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PAPackingNoteLineDTO implements Serializable {

    private long productId;
    private String productCode;
    private String productDescription;
    private int packingSequence;
    /**
     * deliveredQty, toBeDeliveredQty, minQtyToDeliver and maxQtyToDeliver are plain ints with no
     * checks between them here, and any that are never set read 0.
     */
    private int deliveredQty;
    private int toBeDeliveredQty;
    private int bundleQty;
    private long sizeDefinitionID;
    private long finishingMethodID;
    private int auxiliaryStatus;
    private boolean codeUniquely;
    private int minQtyToDeliver;
    private int maxQtyToDeliver;

    /**
     * id is set only by the constructor. Because that constructor takes an argument, the class has
     * no no-arg constructor.
     */
    private long id;
    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setPackingSequence(int packingSequence) {
        this.packingSequence = packingSequence;
    }

    public void setDeliveredQty(int deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public void setToBeDeliveredQty(int toBeDeliveredQty) {
        this.toBeDeliveredQty = toBeDeliveredQty;
    }

    public void setBundleQty(int bundleQty) {
        this.bundleQty = bundleQty;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public void setAuxiliaryStatus(int auxiliaryStatus) {
        this.auxiliaryStatus = auxiliaryStatus;
    }

    public void setCodeUniquely(boolean codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public void setMinQtyToDeliver(int minQtyToDeliver) {
        this.minQtyToDeliver = minQtyToDeliver;
    }

    public void setMaxQtyToDeliver(int maxQtyToDeliver) {
        this.maxQtyToDeliver = maxQtyToDeliver;
    }

    public long getId() {
        return id;
    }

    /**
     * The only way to set id. Every other field starts at its Java default.
     */
    public PAPackingNoteLineDTO(long id) {
        this.id = id;
    }
}
