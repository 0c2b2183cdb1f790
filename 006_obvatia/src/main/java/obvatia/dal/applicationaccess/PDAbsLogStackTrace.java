package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogStackTrace;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDAbsLogStackTrace extends PersistenceDelegate<AbsLogStackTrace> {
}
