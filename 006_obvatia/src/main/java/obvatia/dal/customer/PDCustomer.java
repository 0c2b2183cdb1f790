package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> {
}
