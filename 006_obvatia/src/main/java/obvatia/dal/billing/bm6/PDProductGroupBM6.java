package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductGroupBM6 extends PersistenceDelegate<ProductGroupBM6> {
}
