package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueIdConfiguration extends PersistenceDelegate<UniqueIdConfiguration> {
}
