package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemUserAppDefaults;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDSystemUserAppDefaults extends PersistenceDelegate<SystemUserAppDefaults> {
}
