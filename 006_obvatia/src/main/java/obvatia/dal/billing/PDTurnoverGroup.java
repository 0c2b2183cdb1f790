package obvatia.dal.billing;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDTurnoverGroup extends PersistenceDelegate<TurnoverGroup> {
}
