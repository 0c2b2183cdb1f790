package obvatia.dal.customer;

import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryAmntDetails extends PersistenceDelegate<StandardDeliveryAmntDetails> {
}
