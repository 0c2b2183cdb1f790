package obvatia.dal.customer;

import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductGroupPerCustomer extends PersistenceDelegate<ProductGroupPerCustomer> {
}
