package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The manager of the garments as clients reach it through the remote bridge: the generic manager's calls and
 * the occupation of lockers.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class GarmentMgr extends GenericManager implements IGarmentMgr {

	private GarmentService garmentService;

	/**
	 * Marked doCommit so the locker status change is committed. The work itself is done by the
	 * garment service.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public void updateLockerStatus(Locker locker, Customer customer, DistributionPoint dip, Locker externalLocker) throws ServerArchipelException {
		garmentService.updateLockerStatus(locker, customer, dip, externalLocker);
	}
}
