package obvatia.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.JobServer;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.CustomerMgr;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.webservices.WebservicesMgr;

import org.junit.jupiter.api.Test;

/** The transaction settings of the managers' common methods, on the shared job server. */
class AbsTransactionalJobTest {

	/**
	 * The inherited genericLoad follows its manager's class: the web services manager (doCommit) commits the change
	 * made before it in the caller's transaction, the customer manager does not, so the caller's rollback drops it.
	 */
	@Test
	void inheritedMethodCommitsAsItsManagersClassSays() throws Exception {
		assertEquals("committed", loadInFailingTransaction(WebservicesMgr.class, "ATJTWS"));
		assertEquals("before", loadInFailingTransaction(CustomerMgr.class, "ATJTCU"));
	}

	private static String loadInFailingTransaction(Class<? extends GenericManager> managerClass, String code) throws Exception {
		JobServer server = JobServer.get();
		DatabaseScript script = new DatabaseScript();
		script.setCode(code);
		script.setDescription("before");
		script.setActive(true);
		script.setScript(new StringBuilder("select 1 from dual"));
		server.inServerSession(m -> m.genericCreate(script));
		assertThrows(Exception.class, () -> server.inServerTransaction(m -> {
			DatabaseScript changed = m.genericLoad(script.getID(), DatabaseScript.class);
			changed.setDescription("committed");
			PersistenceDelegate.getPersistenceDelegateByPO(DatabaseScript.class).store(changed);
			server.bean(managerClass).genericLoad(script.getID(), DatabaseScript.class);
			throw new IllegalStateException("the caller fails after the load");
		}));
		return server.client().getApplicationAccessMgr(null).genericLoad(script.getID(), DatabaseScript.class).getDescription();
	}
}
