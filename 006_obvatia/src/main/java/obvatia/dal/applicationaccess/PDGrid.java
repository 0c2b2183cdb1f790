package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Grid;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDGrid extends PersistenceDelegate<Grid> {
}
