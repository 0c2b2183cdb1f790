package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomerProcessing;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The HTS financial stock transaction interface of a plant: collecting the stock transactions into
 * the interface tables and exporting them, both done by the database package PACK_HTS.
 */
@Service
public class HTSFinancialStockTransactionProcessing implements MethodObject {

	private PDCustomerProcessing pdCustomerProcessing;

	public void runCollectProcess(PlantProcess plantProcess) throws ServerArchipelException {
		pdCustomerProcessing.callProcedure(PDCustomerProcessing.PROC_HTS_COLLECT, plantProcess.getPlant().getID(), currentUserID());
	}

	public void runExportProcess(PlantProcess plantProcess) throws ServerArchipelException {
		pdCustomerProcessing.callProcedure(PDCustomerProcessing.PROC_HTS_EXPORT, plantProcess.getPlant().getID(), currentUserID());
	}

	private static long currentUserID() {
		return ServerSessionMgr.getCurrentSession() != null && ServerSessionMgr.getCurrentSession().getSysUserProfile() != null
				? ServerSessionMgr.getCurrentSession().getSysUserProfile().getID()
				: -1;
	}
}
