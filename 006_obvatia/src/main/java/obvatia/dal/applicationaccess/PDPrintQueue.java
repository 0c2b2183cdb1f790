package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPrintQueue extends PersistenceDelegate<PrintQueue> {
}
