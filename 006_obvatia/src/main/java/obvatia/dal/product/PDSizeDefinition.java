package obvatia.dal.product;

import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSizeDefinition extends PersistenceDelegate<SizeDefinition> {
}
