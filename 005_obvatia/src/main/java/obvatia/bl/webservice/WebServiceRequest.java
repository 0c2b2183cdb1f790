/*
 * An empty serializable type taken by IWebservicesMgr.processWebServiceRequest.
 */
package obvatia.bl.webservice;

import java.io.Serializable;

public class WebServiceRequest implements Serializable {

}
