package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LastUsedGridView;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDLastUsedGridView extends PersistenceDelegate<LastUsedGridView> {
}
