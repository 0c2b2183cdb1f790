/*
 * An empty serializable type returned by IWebservicesMgr.processWebServiceRequest.
 */
package obvatia.bl.webservice;

import java.io.Serializable;

public class WebServiceResponse implements Serializable {

}
