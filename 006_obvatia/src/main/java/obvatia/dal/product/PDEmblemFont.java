package obvatia.dal.product;

import obvatia.bl.product.EmblemFont;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmblemFont extends PersistenceDelegate<EmblemFont> {
}
