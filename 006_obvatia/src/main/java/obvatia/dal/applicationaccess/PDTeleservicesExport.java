package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.TeleservicesExport;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDTeleservicesExport extends PersistenceDelegate<TeleservicesExport> {
}
