package obvatia.bl.webservices.rest;

import obvatia.bl.GenericManager;

/**
 * Base of the managers behind the REST APIs: the generic manager services of the server.
 */
public abstract class RestApiMgr extends GenericManager implements IRestApiMgr {
}
