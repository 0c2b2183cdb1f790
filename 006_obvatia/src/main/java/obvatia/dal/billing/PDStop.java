package obvatia.dal.billing;

import obvatia.bl.billing.Stop;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDStop extends PersistenceDelegate<Stop> {
}
