package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.HiveLog;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDHiveLog extends PersistenceDelegate<HiveLog> {
}
