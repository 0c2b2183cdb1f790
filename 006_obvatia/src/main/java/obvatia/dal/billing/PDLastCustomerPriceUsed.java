package obvatia.dal.billing;

import obvatia.bl.billing.LastCustomerPriceUsed;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLastCustomerPriceUsed extends PersistenceDelegate<LastCustomerPriceUsed> {
}
