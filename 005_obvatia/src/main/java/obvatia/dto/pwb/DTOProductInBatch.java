/*
 * Collects, for one product in a batch, the product, its finishing method and its size definition,
 * plus five quantities: checkpoint scanned, counted in and out, and scanned in and out. It is
 * Serializable while holding references to domain objects.
 */
package obvatia.dto.pwb;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.io.Serializable;

public class DTOProductInBatch implements Serializable {

    /**
     * Held as whole objects, not ids; Java serialization of this class also needs these three
     * types to be serializable, or writing it throws.
     */
    private FinishingMethod finishingMethod;
    private Product product;
    /**
     * The five quantities are set one by one, and counted and scanned figures are neither compared
     * nor derived from each other here, so any difference between them is left for the caller to
     * read.
     */
    private int qtyCheckpointScanned;
    private int qtyCountedIn;
    private int qtyCountedOut;
    private int qtyScannedIn;
    private int qtyScannedOut;
    private SizeDefinition sizeDefinition;

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQtyCheckpointScanned() {
        return qtyCheckpointScanned;
    }

    public void setQtyCheckpointScanned(int qtyCheckpointScanned) {
        this.qtyCheckpointScanned = qtyCheckpointScanned;
    }

    public int getQtyCountedIn() {
        return qtyCountedIn;
    }

    public void setQtyCountedIn(int qtyCountedIn) {
        this.qtyCountedIn = qtyCountedIn;
    }

    public int getQtyCountedOut() {
        return qtyCountedOut;
    }

    public void setQtyCountedOut(int qtyCountedOut) {
        this.qtyCountedOut = qtyCountedOut;
    }

    public int getQtyScannedIn() {
        return qtyScannedIn;
    }

    public void setQtyScannedIn(int qtyScannedIn) {
        this.qtyScannedIn = qtyScannedIn;
    }

    public int getQtyScannedOut() {
        return qtyScannedOut;
    }

    public void setQtyScannedOut(int qtyScannedOut) {
        this.qtyScannedOut = qtyScannedOut;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
