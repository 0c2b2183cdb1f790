package obvatia.bl.customer.containerbilling;

import obvatia.bl.IGenericManager;

/**
 * Container billing of customers. Implemented by the application server's ContainerBillingMgr.
 */
public interface IContainerBillingMgr extends IGenericManager {
}
