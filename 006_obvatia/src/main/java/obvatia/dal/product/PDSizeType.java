package obvatia.dal.product;

import obvatia.bl.product.SizeType;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDSizeType extends PersistenceDelegate<SizeType> {
}
