package obvatia.dal.applicationaccess.webX;

import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDSystemUserPreference extends PersistenceDelegate<SystemUserPreference> {
}
