package obvatia.dal.billing;

import obvatia.bl.billing.States;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDStates extends PersistenceDelegate<States> {
}
