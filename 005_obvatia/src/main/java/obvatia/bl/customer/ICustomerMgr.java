package obvatia.bl.customer;

import obvatia.bl.IGenericManager;

/**
 * Customers, their product lines and delivery schemes. Implemented by the application server's CustomerMgr.
 */
public interface ICustomerMgr extends IGenericManager {
}
