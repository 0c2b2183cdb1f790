package obvatia.dal.applicationaccess;

import obvatia.bl.webservice.WebServiceProcess;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDWebServiceProcess extends PersistenceDelegate<WebServiceProcess> {
}
