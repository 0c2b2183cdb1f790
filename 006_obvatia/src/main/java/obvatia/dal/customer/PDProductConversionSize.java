package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversionSize;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionSize extends PersistenceDelegate<ProductConversionSize> {
}
