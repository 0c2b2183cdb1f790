package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDFailOverMaster extends PersistenceDelegate<FailOverMaster> {
}
