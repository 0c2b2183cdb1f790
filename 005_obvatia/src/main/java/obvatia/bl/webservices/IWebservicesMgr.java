package obvatia.bl.webservices;

import obvatia.bl.IGenericManager;

public interface IWebservicesMgr extends IGenericManager {
}
