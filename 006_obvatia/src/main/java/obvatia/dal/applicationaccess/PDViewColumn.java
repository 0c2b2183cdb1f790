package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ViewColumn;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDViewColumn extends PersistenceDelegate<ViewColumn> {
}
