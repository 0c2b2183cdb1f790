package obvatia.bl.billing.bm6;

import obvatia.bl.IGenericManager;

/**
 * Billing method 6 operations on the application server; clients reach it through the proxy.
 * Implemented by the server's BillingMethod6Mgr.
 */
public interface IBillingMethod6Mgr extends IGenericManager {
}
