package obvatia.dal.plant;

import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDServiceTeam extends PersistenceDelegate<ServiceTeam> {
}
