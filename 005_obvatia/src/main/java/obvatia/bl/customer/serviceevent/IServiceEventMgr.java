package obvatia.bl.customer.serviceevent;

import obvatia.bl.IGenericManager;

/**
 * Service events charged to customers. Implemented by the application server's ServiceEventMgr.
 */
public interface IServiceEventMgr extends IGenericManager {
}
