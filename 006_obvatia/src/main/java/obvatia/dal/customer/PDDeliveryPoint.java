package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryPoint extends PersistenceDelegate<DeliveryPoint> {
}
