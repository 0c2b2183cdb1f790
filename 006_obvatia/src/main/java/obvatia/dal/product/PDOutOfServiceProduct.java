package obvatia.dal.product;

import obvatia.bl.product.OutOfServiceProduct;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDOutOfServiceProduct extends PersistenceDelegate<OutOfServiceProduct> {
}
