package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPrintQueueResidentialItem extends PersistenceDelegate<PrintQueueResidentialItem> {
}
