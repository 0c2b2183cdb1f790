package obvatia.dal.billing;

import obvatia.bl.billing.RouteControlContainer;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControlContainer extends PersistenceDelegate<RouteControlContainer> {
}
