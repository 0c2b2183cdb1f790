/*
 * Plain data holder for one bundle of a container: IDs and quantities with a getter and setter
 * each. The setters store values as given and check nothing.
 */
package obvatia.rest.client.dtos;

public class ContainerBundleDTO {

    /**
     * The long IDs default to 0 when never set, so an unset ID reads as 0.
     */
    private long finishingMethodID;
    private long productLinkID;
    /**
     * The qty fields and quantity are stored separately; nothing here makes them add up or keeps
     * them non-negative.
     */
    private int qtyCOG;
    private int qtyNewItem;
    private int qtyRagged;
    private int qtyRepair;
    private int qtyRewash;
    private int quantity;
    /**
     * An int count that defaults to 0, with no relation to quantity enforced here.
     */
    private int scannedBundles;
    private long sizeDefinitionLinkID;

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public long getProductLinkID() {
        return productLinkID;
    }

    public void setProductLinkID(long productLinkID) {
        this.productLinkID = productLinkID;
    }

    public int getQtyCOG() {
        return qtyCOG;
    }

    public void setQtyCOG(int qtyCOG) {
        this.qtyCOG = qtyCOG;
    }

    public int getQtyNewItem() {
        return qtyNewItem;
    }

    public void setQtyNewItem(int qtyNewItem) {
        this.qtyNewItem = qtyNewItem;
    }

    public int getQtyRagged() {
        return qtyRagged;
    }

    public void setQtyRagged(int qtyRagged) {
        this.qtyRagged = qtyRagged;
    }

    public int getQtyRepair() {
        return qtyRepair;
    }

    public void setQtyRepair(int qtyRepair) {
        this.qtyRepair = qtyRepair;
    }

    public int getQtyRewash() {
        return qtyRewash;
    }

    public void setQtyRewash(int qtyRewash) {
        this.qtyRewash = qtyRewash;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getScannedBundles() {
        return scannedBundles;
    }

    public void setScannedBundles(int scannedBundles) {
        this.scannedBundles = scannedBundles;
    }

    public long getSizeDefinitionLinkID() {
        return sizeDefinitionLinkID;
    }

    public void setSizeDefinitionLinkID(long sizeDefinitionLinkID) {
        this.sizeDefinitionLinkID = sizeDefinitionLinkID;
    }
}
