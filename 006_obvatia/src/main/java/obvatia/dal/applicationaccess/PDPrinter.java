package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Printer;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDPrinter extends PersistenceDelegate<Printer> {
}
