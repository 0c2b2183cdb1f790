package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.dal.billing.BillingSql;

import org.junit.jupiter.api.Test;

/**
 * The default reason for undoing a received purchase order, first by code, deleted through the manager as the reason
 * code dialog does: the flag moves to another reason code, so a default remains.
 */
class ReasonCodeJobTest {

	@Test
	void deletingTheDefaultUndoReceivePOReasonLeavesADefault() throws Exception {
		JobServer server = JobServer.get();
		long id = server.inServerTransaction(mgr -> {
			// A second reason code must exist for the default flag to move to when the flagged one
			// is deleted.
			ReasonCode other = new ReasonCode();
			other.setCode("0RCJ2");
			mgr.genericCreate(other);
			ReasonCode reason = new ReasonCode();
			reason.setCode("0RCJ1");
			reason.setDefaultReasonUndoReceivePO(true);
			return mgr.genericCreate(reason);
		});
		server.inServerTransaction(mgr -> {
			mgr.genericDelete(id, ReasonCode.class);
			return null;
		});
		// Exactly one flagged row is expected: zero would mean the flag was lost, more than one
		// would mean it was copied rather than moved.
		assertThat(server.<Long>inServerTransaction(mgr -> BillingSql.longValue("select count(*) from REASONCODE where DEFAULTREASONUNDORECEIVEPO = ?", "Y")))
				.isEqualTo(1);
	}
}
