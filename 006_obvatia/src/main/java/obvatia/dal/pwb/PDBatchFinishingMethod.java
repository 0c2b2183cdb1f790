package obvatia.dal.pwb;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The finishing methods a batch goes through at the plant departments (BATCHFINISHINGMETHOD), with
 * their status: 0 open, 1 in progress, 2 completed. A plant department handles the finishing
 * methods listed for it in PLANTDEPARTMENTFINMETHOD.
 */
@Repository
public class PDBatchFinishingMethod implements IPersistenceDelegateBasic {

	/**
	 * Statuses are compared with < and >, so their order matters. In progress (1) has no constant
	 * of its own.
	 */
	public static final int OPEN = 0;
	public static final int COMPLETED = 2;

	/**
	 * Gives the workstation's plant department. For an unknown workstation it yields null, and no
	 * row matches.
	 */
	private static final String PLANTDEPARTMENT_OF_WS = "(select PLANTDEPARTMENT_ID from WORKSTATION where WORKSTATION_ID = ?)";

	/**
	 * Adds the finishing methods of the workstation's plant department the batch does not have yet,
	 * as open.
	 */
	public void createBatchFinishingMethodsIfNotExists(long batchID, long workstationID) throws ServerArchipelException {
		// Only methods the batch lacks at that department are returned, so repeated calls add no
		// duplicates.
		List<Long> finishingMethods = BillingSql.list("select PDFM.FINISHINGMETHOD_ID from PLANTDEPARTMENTFINMETHOD PDFM where PDFM.PLANTDEPARTMENT_ID = "
				+ PLANTDEPARTMENT_OF_WS + " and not exists (select 1 from BATCHFINISHINGMETHOD BFM where BFM.BATCH_ID = ?"
				+ " and BFM.PLANTDEPARTMENT_ID = PDFM.PLANTDEPARTMENT_ID and BFM.FINISHINGMETHOD_ID = PDFM.FINISHINGMETHOD_ID)", rs -> rs.getLong(1), workstationID, batchID);
		for (Long finishingMethodID : finishingMethods) {
			// The department is looked up again from the workstation for each insert. The binds
			// follow the placeholders: batch, workstation, method, status.
			BillingSql.update("insert into BATCHFINISHINGMETHOD (BATCHFINISHINGMETHOD_ID, BATCH_ID, PLANTDEPARTMENT_ID, FINISHINGMETHOD_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (SEQ_BATCHFINISHINGMETHOD.nextval, ?, " + PLANTDEPARTMENT_OF_WS + ", ?, ?, ?, ?)",
					batchID, workstationID, finishingMethodID, OPEN, PDRowSupport.sysUserID(), PDRowSupport.now());
		}
	}

	/** Gives the finishing method of the batch at the workstation's plant department the status. */
	public void setCurrentFinishingMethodsToInProgress(long batchID, long workstationID, long finishingMethodID, int status) throws ServerArchipelException {
		// STATUS < COMPLETED keeps completed methods from being changed by any status passed in.
		BillingSql.update("update BATCHFINISHINGMETHOD set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCH_ID = ? and PLANTDEPARTMENT_ID = "
				+ PLANTDEPARTMENT_OF_WS + " and FINISHINGMETHOD_ID = ? and STATUS < ?", status, PDRowSupport.sysUserID(), PDRowSupport.now(), batchID, workstationID,
				finishingMethodID, COMPLETED);
	}

	/** Completes the batch's finishing methods at the workstation's plant department. */
	public void setBatchFinishingMethodsToCompleted(long batchID, long workstationID) throws ServerArchipelException {
		// Unlike the method above, this has no status guard; every row at the department becomes
		// completed.
		BillingSql.update("update BATCHFINISHINGMETHOD set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCH_ID = ? and PLANTDEPARTMENT_ID = "
				+ PLANTDEPARTMENT_OF_WS, COMPLETED, PDRowSupport.sysUserID(), PDRowSupport.now(), batchID, workstationID);
	}

	/**
	 * Completes the batch's methods at every plant department, whatever their workstation.
	 */
	public void markAllFinishingMethodsAsCompleted(long batchID) throws ServerArchipelException {
		BillingSql.update("update BATCHFINISHINGMETHOD set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCH_ID = ?",
				COMPLETED, PDRowSupport.sysUserID(), PDRowSupport.now(), batchID);
	}

	/** Whether every finishing method of the batch is completed. */
	public boolean canCloseBatch(long batchID) throws ServerArchipelException {
		// A batch without any finishing methods counts as closable.
		return !BillingSql.exists("select 1 from BATCHFINISHINGMETHOD where BATCH_ID = ? and STATUS < ?", batchID, COMPLETED);
	}

	/** Whether the batch has finishing methods at the workstation's plant department, all completed. */
	public boolean isBatchClosedForThisWorkstation(long batchID, long workstationID) throws ServerArchipelException {
		// The first check is needed because a department with no rows for the batch would
		// otherwise count as closed.
		return BillingSql.exists("select 1 from BATCHFINISHINGMETHOD where BATCH_ID = ? and PLANTDEPARTMENT_ID = " + PLANTDEPARTMENT_OF_WS, batchID, workstationID)
				&& !BillingSql.exists("select 1 from BATCHFINISHINGMETHOD where BATCH_ID = ? and PLANTDEPARTMENT_ID = " + PLANTDEPARTMENT_OF_WS + " and STATUS < ?",
						batchID, workstationID, COMPLETED);
	}

	/**
	 * @return 2 when all finishing methods of the batches are completed, 0 when none is started
	 *         (or there are none), else 1
	 */
	public int getOutscanStatusForBatches(List<Long> batchIDs) throws ServerArchipelException {
		// Null or empty input counts as not started.
		if (batchIDs == null || batchIDs.isEmpty()) {
			return OPEN;
		}
		String in = " BATCH_ID in (" + BillingSql.marks(batchIDs) + ")";
		// No method past open, including when the batches have no rows at all, means not started.
		if (!BillingSql.exists("select 1 from BATCHFINISHINGMETHOD where STATUS > ? and" + in, BillingSql.params(batchIDs, OPEN))) {
			return OPEN;
		}
		// Statuses {2, 2} give 2; {0, 2} give 1, since one is started and one is not completed;
		// {0, 0} gave 0 above.
		return BillingSql.exists("select 1 from BATCHFINISHINGMETHOD where STATUS < ? and" + in, BillingSql.params(batchIDs, COMPLETED)) ? 1 : COMPLETED;
	}

	/**
	 * Whether the workstation's plant department handles the finishing method; a plant department
	 * without a list of finishing methods handles all.
	 */
	public boolean isFinishingMethodAllowedOnCurrentPlantDepartment(long finishingMethodID, long workstationID) throws ServerArchipelException {
		// A department with no PLANTDEPARTMENTFINMETHOD rows accepts every finishing method.
		return !BillingSql.exists("select 1 from PLANTDEPARTMENTFINMETHOD where PLANTDEPARTMENT_ID = " + PLANTDEPARTMENT_OF_WS, workstationID)
				|| BillingSql.exists("select 1 from PLANTDEPARTMENTFINMETHOD where PLANTDEPARTMENT_ID = " + PLANTDEPARTMENT_OF_WS + " and FINISHINGMETHOD_ID = ?",
						workstationID, finishingMethodID);
	}
}
