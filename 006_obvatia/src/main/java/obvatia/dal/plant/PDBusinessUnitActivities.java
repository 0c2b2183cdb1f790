package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnitActivities extends PersistenceDelegate<BusinessUnitActivities> {
}
