package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PurgePlantConfig;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPurgePlantConfig extends PersistenceDelegate<PurgePlantConfig> {
}
