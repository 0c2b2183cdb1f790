package obvatia.dal.billing;

import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDRouteAssistantTransaction extends PersistenceDelegate<RouteAssistantTransaction> {
}
