package obvatia.dal.product;

import obvatia.bl.product.PackContents;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackContents extends PersistenceDelegate<PackContents> {
}
