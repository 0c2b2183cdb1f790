package obvatia.dal.product;

import obvatia.bl.product.Color;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDColor extends PersistenceDelegate<Color> {
}
