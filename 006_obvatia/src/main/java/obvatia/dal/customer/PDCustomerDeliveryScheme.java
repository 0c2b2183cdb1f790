package obvatia.dal.customer;

import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerDeliveryScheme extends PersistenceDelegate<CustomerDeliveryScheme> {
}
