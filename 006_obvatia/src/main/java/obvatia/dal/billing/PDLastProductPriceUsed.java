package obvatia.dal.billing;

import obvatia.bl.billing.LastProductPriceUsed;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLastProductPriceUsed extends PersistenceDelegate<LastProductPriceUsed> {
}
