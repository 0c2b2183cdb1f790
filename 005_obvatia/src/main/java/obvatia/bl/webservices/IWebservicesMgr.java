/*
 * Adds to IGenericManager one operation that turns a WebServiceRequest into a WebServiceResponse
 * and may throw ServerArchipelException.
 */
package obvatia.bl.webservices;

import obvatia.bl.IGenericManager;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;

public interface IWebservicesMgr extends IGenericManager {

	WebServiceResponse processWebServiceRequest(WebServiceRequest webServiceRequest) throws ServerArchipelException;
}
