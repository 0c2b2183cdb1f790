package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DwhSettings;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDDwhSettings extends PersistenceDelegate<DwhSettings> {
}
