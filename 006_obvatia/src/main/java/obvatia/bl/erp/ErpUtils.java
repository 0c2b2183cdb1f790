package obvatia.bl.erp;

import java.sql.Types;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.exceptions.ServerArchipelException;

/**
 * Bookkeeping of the ERP interface transfers, kept in ERP_TRANSFER (TRANSFER_ID, PROCESSED, INFO).
 */
@Service
@Scope("prototype")
public class ErpUtils implements MethodObject {

	private PDAbsLog pdAbsLog;

	/** Marks the transfer as done with its object's value. */
	public void updateSuccessfullyTransferredObject(long transferID, int value) throws ServerArchipelException {
		// A null info leaves INFO untouched.
		updateSuccessfullyTransferredObject(transferID, value, null);
	}

	/** Marks the transfer as done with its object's value and keeps the info text of what was made from it (when given). */
	public void updateSuccessfullyTransferredObject(long transferID, int value, String info) throws ServerArchipelException {
		// These are two separate column updates. PROCESSED is always written. INFO is written only
		// for non-null text, so null keeps the stored INFO instead of clearing it.
		pdAbsLog.updateColumn("ERP_TRANSFER", "TRANSFER_ID", transferID, "PROCESSED", value, Types.NUMERIC);
		if (info != null) {
			pdAbsLog.updateColumn("ERP_TRANSFER", "TRANSFER_ID", transferID, "INFO", info, Types.VARCHAR);
		}
	}
}
