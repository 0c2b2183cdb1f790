package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SorTexxDeviceConfig;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDSorTexxDeviceConfig extends PersistenceDelegate<SorTexxDeviceConfig> {
}
