package obvatia.dal.product;

import obvatia.bl.product.PlantProductGroupSettings;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantProductGroupSettings extends PersistenceDelegate<PlantProductGroupSettings> {
}
