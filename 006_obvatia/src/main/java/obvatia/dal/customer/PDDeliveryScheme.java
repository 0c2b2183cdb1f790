package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScheme extends PersistenceDelegate<DeliveryScheme> {
}
