/*
 * Holds one line of a WebOrder: the product, size and finishing method ordered, the current and
 * previous quantity, a maximum, a distribution point and a status. The back-reference to its
 * WebOrder is a plain field; setting it does not add the line to the order's list. Quantities are
 * ints that read 0 until set, and no method compares quantityOrdered with maxOrderQty or
 * previousQuantityOrdered.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;

public class WebOrderLine extends PersistentObject {

    private int averageDelivery;
    /**
     * Separate from webUser, as on WebOrder; each is set on its own.
     */
    private WEBUser creationWebUser;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    private int maxOrderQty;
    /**
     * Kept next to quantityOrdered so both values are at hand; this class never copies one into
     * the other.
     */
    private int previousQuantityOrdered;
    private Product product;
    private int quantityOrdered;
    private SizeDefinition sizeDefinition;
    private int status;
    /**
     * Setting this does not touch the order's webOrderLines list, and nothing stops it naming an
     * order whose list lacks this line.
     */
    private WebOrder webOrder;
    private WEBUser webUser;
    /**
     * A long, unlike the Timestamp used for WebOrder's deadline; it is returned exactly as set.
     */
    private long wolTimestamp;

    /**
     * Delegates with id -1; references stay null and numbers 0 until set.
     */
    public WebOrderLine() {
        this(-1);
    }

    public WebOrderLine(long id) {
        super(id);
    }

    public int getAverageDelivery() {
        return averageDelivery;
    }

    public void setAverageDelivery(int averageDelivery) {
        this.averageDelivery = averageDelivery;
    }

    public WEBUser getCreationWebUser() {
        return creationWebUser;
    }

    public void setCreationWebUser(WEBUser creationWebUser) {
        this.creationWebUser = creationWebUser;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getMaxOrderQty() {
        return maxOrderQty;
    }

    public void setMaxOrderQty(int maxOrderQty) {
        this.maxOrderQty = maxOrderQty;
    }

    public int getPreviousQuantityOrdered() {
        return previousQuantityOrdered;
    }

    public void setPreviousQuantityOrdered(int previousQuantityOrdered) {
        this.previousQuantityOrdered = previousQuantityOrdered;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantityOrdered() {
        return quantityOrdered;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public WebOrder getWebOrder() {
        return webOrder;
    }

    public void setWebOrder(WebOrder webOrder) {
        this.webOrder = webOrder;
    }

    public WEBUser getWebUser() {
        return webUser;
    }

    public void setWebUser(WEBUser webUser) {
        this.webUser = webUser;
    }

    public long getWolTimestamp() {
        return wolTimestamp;
    }

    public void setWolTimestamp(long wolTimestamp) {
        this.wolTimestamp = wolTimestamp;
    }
}
