package obvatia.dal.plant;

import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDInternalBUActivities extends PersistenceDelegate<InternalBUActivities> {
}
