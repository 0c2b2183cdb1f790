package obvatia.dal.customer;

import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDTemporaryDeliveryStop extends PersistenceDelegate<TemporaryDeliveryStop> {
}
