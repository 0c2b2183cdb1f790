package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientBillingInfo extends PersistenceDelegate<ClientBillingInfo> {
}
