package obvatia.dal.customer;

import obvatia.bl.customer.FirstDeliveryScheme;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDFirstDeliveryScheme extends PersistenceDelegate<FirstDeliveryScheme> {
}
