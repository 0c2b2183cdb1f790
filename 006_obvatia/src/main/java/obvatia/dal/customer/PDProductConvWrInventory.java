package obvatia.dal.customer;

import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductConvWrInventory extends PersistenceDelegate<ProductConvWrInventory> {
}
