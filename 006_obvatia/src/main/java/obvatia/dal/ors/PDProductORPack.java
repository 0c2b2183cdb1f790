package obvatia.dal.ors;

import obvatia.bl.ors.ProductORPack;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductORPack extends PersistenceDelegate<ProductORPack> {
}
