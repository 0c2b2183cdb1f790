package obvatia.dal.billing;

import obvatia.bl.billing.LastRepairPriceUsed;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLastRepairPriceUsed extends PersistenceDelegate<LastRepairPriceUsed> {
}
