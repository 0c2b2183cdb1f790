package obvatia.dal.customer;

import obvatia.bl.customer.StandardDelivery;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDelivery extends PersistenceDelegate<StandardDelivery> {
}
