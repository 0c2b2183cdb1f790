package obvatia.dal.plant;

import obvatia.bl.plant.Depot;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDDepot extends PersistenceDelegate<Depot> {
}
