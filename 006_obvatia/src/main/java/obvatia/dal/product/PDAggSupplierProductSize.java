package obvatia.dal.product;

import obvatia.bl.product.AggSupplierProductSize;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDAggSupplierProductSize extends PersistenceDelegate<AggSupplierProductSize> {
}
