package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLog;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDAbsLog extends PersistenceDelegate<AbsLog> {
}
