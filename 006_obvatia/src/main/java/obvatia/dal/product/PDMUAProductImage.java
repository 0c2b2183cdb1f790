package obvatia.dal.product;

import obvatia.bl.product.MUAProductImage;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDMUAProductImage extends PersistenceDelegate<MUAProductImage> {
}
