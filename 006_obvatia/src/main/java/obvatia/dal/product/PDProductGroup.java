package obvatia.dal.product;

import obvatia.bl.product.ProductGroup;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductGroup extends PersistenceDelegate<ProductGroup> {
}
