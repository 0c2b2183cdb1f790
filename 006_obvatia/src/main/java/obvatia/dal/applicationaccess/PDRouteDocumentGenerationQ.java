package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.RouteDocumentGenerationQ;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDRouteDocumentGenerationQ extends PersistenceDelegate<RouteDocumentGenerationQ> {
}
