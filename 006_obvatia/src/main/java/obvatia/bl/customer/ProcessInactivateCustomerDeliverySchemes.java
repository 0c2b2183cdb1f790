package obvatia.bl.customer;

import java.sql.Date;
import java.time.LocalDate;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomerProcessing;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Scheduled process: the delivery schemes of the plant's customers that are no longer active are
 * set inactive.
 */
@Service
public class ProcessInactivateCustomerDeliverySchemes implements MethodObject {

	private PDCustomerProcessing pdCustomerProcessing;

	/**
	 * Returns the number of delivery scheme rows set inactive.
	 */
	public int run(PlantProcess plantProcess) throws ServerArchipelException {
		// Without a session or a user profile, -1 is passed as the user ID.
		long sysUserID = ServerSessionMgr.getCurrentSession() != null && ServerSessionMgr.getCurrentSession().getSysUserProfile() != null
				? ServerSessionMgr.getCurrentSession().getSysUserProfile().getID()
				: -1;
		// Today's date is passed as the reference date of the inactivation.
		return pdCustomerProcessing.inactivateDeliverySchemesOfInactiveCustomers(plantProcess.getPlant().getID(), Date.valueOf(LocalDate.now()), sysUserID);
	}
}
