/*
 * Starts USPS EDI imports by calling database procedures through PDCustomerProcessing. Two methods
 * run plant-wide imports, and one imports chosen purchase-order headers one at a time.
 */
package obvatia.bl.contract;

import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomerProcessing;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * USPS interface: imports of the contract purchase orders and Fedstrip purchase orders received by
 * EDI, done by the database package PACK_USPS.
 */
@Service
public class ProcessUSPSImportExport implements MethodObject {

	private PDCustomerProcessing pdCustomerProcessing;

	public void callImportContractPOProcedure(PlantProcess plantProcess, long sysUserID) throws ServerArchipelException {
		// Both plantProcess and its plant must be non-null, because the plant ID is passed to the
		// procedure.
		pdCustomerProcessing.callProcedure(PDCustomerProcessing.PROC_USPS_IMPORT_CONTRACTPO, plantProcess.getPlant().getID(), sysUserID);
	}

	public void callImportFedStripPOProcedure(PlantProcess plantProcess, long sysUserID) throws ServerArchipelException {
		pdCustomerProcessing.callProcedure(PDCustomerProcessing.PROC_USPS_IMPORT_FEDSTRIPPO, plantProcess.getPlant().getID(), sysUserID);
	}

	/**
	 * Imports the selected EDI contract purchase order headers one by one.
	 */
	public void callImportContractPOForSelectedRows(List<DTOEDI_I_ContractPOHeader> selectedRows) throws ServerArchipelException {
		// A null list does nothing, and an empty list makes no calls.
		if (selectedRows == null) {
			return;
		}
		// The session is read once, before the loop, so every header uses the same user ID. That
		// ID is -1 when there is no session or no user profile.
		long sysUserID = ServerSessionMgr.getCurrentSession() != null && ServerSessionMgr.getCurrentSession().getSysUserProfile() != null
				? ServerSessionMgr.getCurrentSession().getSysUserProfile().getID()
				: -1;
		for (DTOEDI_I_ContractPOHeader header : selectedRows) {
			// One call is made per header, in list order. An exception stops the loop, so the
			// headers after it are not called.
			pdCustomerProcessing.callProcedure(PDCustomerProcessing.PROC_USPS_IMPORT_CONTRACTPO_HEADER, header.getID(), sysUserID);
		}
	}
}
