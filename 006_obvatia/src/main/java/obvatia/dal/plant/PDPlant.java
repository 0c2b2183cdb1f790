package obvatia.dal.plant;

import obvatia.bl.plant.Plant;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPlant extends PersistenceDelegate<Plant> {
}
