package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.RouteAssistantSyncRequest;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDRouteAssistantSyncRequest extends PersistenceDelegate<RouteAssistantSyncRequest> {
}
