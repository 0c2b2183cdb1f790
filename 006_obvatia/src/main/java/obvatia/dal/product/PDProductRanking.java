package obvatia.dal.product;

import obvatia.bl.product.ProductRanking;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductRanking extends PersistenceDelegate<ProductRanking> {
}
