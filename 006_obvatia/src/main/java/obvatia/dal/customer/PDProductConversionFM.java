package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversionFM;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionFM extends PersistenceDelegate<ProductConversionFM> {
}
