package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDOptimaHistory extends PersistenceDelegate<OptimaHistory> {
}
