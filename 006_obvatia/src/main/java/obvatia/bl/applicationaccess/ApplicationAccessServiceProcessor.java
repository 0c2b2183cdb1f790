package obvatia.bl.applicationaccess;

import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Steps of the application access service that commit on their own, outside the transaction of
 * the run that calls them.
 */
@Service
public class ApplicationAccessServiceProcessor {

	/**
	 * Sets the status of the invoice job schedule.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateStatusInvoiceJobSchedule(long status, long invoiceJobScheduleID) throws ServerArchipelException {
		// Runs in its own committed transaction, so the new status and its timestamp stay stored
		// even when the calling run later rolls back or fails.
		SqlRunner.update("update INVOICEJOBSCHEDULE set STATUS = ?, TIMESTAMP = ? where INVOICEJOBSCHEDULE_ID = ?", status,
				Timestamp.valueOf(LocalDateTime.now()), invoiceJobScheduleID);
	}
}
