package obvatia.dal.product;

import obvatia.bl.product.PlantProduct;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantProduct extends PersistenceDelegate<PlantProduct> {
}
