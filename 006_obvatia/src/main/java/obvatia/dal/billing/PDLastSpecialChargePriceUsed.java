package obvatia.dal.billing;

import obvatia.bl.billing.LastSpecialChargePriceUsed;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLastSpecialChargePriceUsed extends PersistenceDelegate<LastSpecialChargePriceUsed> {
}
