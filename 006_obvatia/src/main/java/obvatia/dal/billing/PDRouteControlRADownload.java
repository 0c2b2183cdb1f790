package obvatia.dal.billing;

import obvatia.bl.billing.RouteControlRADownload;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControlRADownload extends PersistenceDelegate<RouteControlRADownload> {
}
