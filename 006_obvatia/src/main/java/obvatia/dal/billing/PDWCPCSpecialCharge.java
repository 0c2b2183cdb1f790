package obvatia.dal.billing;

import obvatia.bl.billing.WCPCSpecialCharge;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDWCPCSpecialCharge extends PersistenceDelegate<WCPCSpecialCharge> {
}
