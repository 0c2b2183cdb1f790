package obvatia.bl.session;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.NoDatabaseConnectionException;
import obvatia.spring.IABSInjectable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Runs one plant process in a transaction of its own and holds that transaction while it runs, so
 * that killing the process aborts it (its connection is closed under the running statements).
 */
@Service
@Scope("prototype")
public class TransactionHolderForProcess implements IABSInjectable {

	/**
	 * Written by the running thread and read by abortTransaction from another, hence volatile. It
	 * is non-null only while a run is in progress.
	 */
	private volatile Transaction transaction;

	private ApplicationAccessService applicationAccessService;

	/**
	 * @return the ID of the process job log the run wrote, -1 for none
	 */
	public long runProcessWithinTrans(PlantProcess plantProcess, boolean rescheduleProcess, String reference, String comment) throws Exception {
		TransactionManager manager = TransactionManager.getInstance();
		if (manager == null) {
			throw new NoDatabaseConnectionException("The server is not connected to the database", "");
		}
		Transaction trans = manager.getTransaction(ServerSessionMgr.getCurrentSysUserID(), getClass().getSimpleName(), "runProcessWithinTrans");
		// Published before the run starts, so an abort can reach the transaction from the first
		// statement on.
		transaction = trans;
		ServerSessionMgr.pushTransaction(trans);
		try {
			long absLogProcessJobID = applicationAccessService.runProcessWithinTrans(plantProcess, rescheduleProcess, reference, comment);
			// Commit happens only on success. An exception skips it and the transaction is
			// released uncommitted.
			Transaction.commit();
			return absLogProcessJobID;
		} finally {
			ServerSessionMgr.popTransaction();
			// Cleared before the release, so a late abort cannot close a transaction that has
			// already been released.
			transaction = null;
			manager.releaseTransaction(trans);
		}
	}

	/**
	 * Aborts the transaction of the running process, if any.
	 */
	public void abortTransaction() {
		// Read and cleared in one step, so two aborts close the transaction only once.
		Transaction trans = transaction;
		transaction = null;
		if (trans != null && TransactionManager.getInstance() != null) {
			TransactionManager.getInstance().closeTransaction(trans, true);
		}
	}
}
