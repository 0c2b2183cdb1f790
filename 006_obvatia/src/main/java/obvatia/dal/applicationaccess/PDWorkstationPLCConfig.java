package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstationPLCConfig extends PersistenceDelegate<WorkstationPLCConfig> {
}
