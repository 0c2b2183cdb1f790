package obvatia.dal.plant;

import obvatia.bl.plant.DistrictPlant;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDDistrictPlant extends PersistenceDelegate<DistrictPlant> {
}
