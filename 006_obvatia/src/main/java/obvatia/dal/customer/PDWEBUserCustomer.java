package obvatia.dal.customer;

import obvatia.bl.customer.WEBUserCustomer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDWEBUserCustomer extends PersistenceDelegate<WEBUserCustomer> {
}
