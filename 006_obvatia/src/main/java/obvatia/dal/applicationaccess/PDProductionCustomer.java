package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ProductionCustomer;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductionCustomer extends PersistenceDelegate<ProductionCustomer> {
}
