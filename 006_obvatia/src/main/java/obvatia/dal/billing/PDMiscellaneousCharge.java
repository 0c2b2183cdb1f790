package obvatia.dal.billing;

import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDMiscellaneousCharge extends PersistenceDelegate<MiscellaneousCharge> {
}
