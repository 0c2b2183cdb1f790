package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GridView;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDGridView extends PersistenceDelegate<GridView> {
}
