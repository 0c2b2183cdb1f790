package obvatia.dal.billing;

import obvatia.bl.billing.LastEmblemPriceUsed;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLastEmblemPriceUsed extends PersistenceDelegate<LastEmblemPriceUsed> {
}
