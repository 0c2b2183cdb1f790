package obvatia.dal.customer;

import obvatia.bl.customer.MatOrderingInfo;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDMatOrderingInfo extends PersistenceDelegate<MatOrderingInfo> {
}
