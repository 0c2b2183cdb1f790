package obvatia.dal.billing;

import obvatia.bl.billing.LastPrepChargePriceUsed;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLastPrepChargePriceUsed extends PersistenceDelegate<LastPrepChargePriceUsed> {
}
