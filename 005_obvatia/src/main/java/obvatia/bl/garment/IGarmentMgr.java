package obvatia.bl.garment;

import obvatia.bl.IGenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.exceptions.ServerArchipelException;

/**
 * LockerAlreadyExistsException extends ServerArchipelException, so a single catch of the latter
 * also covers a refused bank and locker.
 */
public interface IGarmentMgr extends IGenericManager {

	/**
	 * Occupies the locker (and the external locker) by the employment connected to it, making a new
	 * locker of the customer when it has no ID yet; a bank and locker the customer already has are
	 * refused with LockerAlreadyExistsException.
	 */
	void updateLockerStatus(Locker locker, Customer customer, DistributionPoint dip, Locker externalLocker) throws ServerArchipelException;
}
