package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.TeleservicesImport;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDTeleservicesImport extends PersistenceDelegate<TeleservicesImport> {
}
