package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversionCPL;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionCPL extends PersistenceDelegate<ProductConversionCPL> {
}
