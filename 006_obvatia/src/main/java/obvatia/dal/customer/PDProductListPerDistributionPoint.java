package obvatia.dal.customer;

import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerDistributionPoint extends PersistenceDelegate<ProductListPerDistributionPoint> {
}
