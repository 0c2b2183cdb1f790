/*
 * Extends Client with a delivery point and a distribution point. Both start null and are stored as
 * given.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;

public class ClientPrivatePerson extends Client {

    private DeliveryPoint deliveryPoint;
    private DistributionPoint distributionPoint;

    /**
     * The chain runs from the no-arg constructor to ClientPrivatePerson(long) and then to
     * Client(long), passing id -1.
     */
    public ClientPrivatePerson() {
        this(-1);
    }

    public ClientPrivatePerson(long id) {
        super(id);
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }
}
