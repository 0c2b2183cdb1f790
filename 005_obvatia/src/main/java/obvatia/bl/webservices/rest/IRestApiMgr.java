/*
 * Extends IGenericManager without declaring any methods of its own.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.IGenericManager;

public interface IRestApiMgr extends IGenericManager {
}
