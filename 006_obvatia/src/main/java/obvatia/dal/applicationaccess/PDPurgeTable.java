package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PurgeTable;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPurgeTable extends PersistenceDelegate<PurgeTable> {
}
