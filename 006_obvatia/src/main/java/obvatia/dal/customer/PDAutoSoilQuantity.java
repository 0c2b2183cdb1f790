package obvatia.dal.customer;

import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDAutoSoilQuantity extends PersistenceDelegate<AutoSoilQuantity> {
}
