package obvatia.dal.product;

import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantProductSizeSettings extends PersistenceDelegate<PlantProductSizeSettings> {
}
