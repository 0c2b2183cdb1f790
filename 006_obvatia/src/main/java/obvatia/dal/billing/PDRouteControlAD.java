package obvatia.dal.billing;

import obvatia.bl.billing.RouteControlAD;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControlAD extends PersistenceDelegate<RouteControlAD> {
}
