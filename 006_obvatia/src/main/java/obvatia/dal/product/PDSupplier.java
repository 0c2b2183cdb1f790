package obvatia.dal.product;

import obvatia.bl.product.Supplier;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSupplier extends PersistenceDelegate<Supplier> {
}
