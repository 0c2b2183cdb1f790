package obvatia.server;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerMgr;
import obvatia.spring.IABSServerConfigurationManager;

import org.springframework.stereotype.Service;

/**
 * The state of the application server for its clients, and whether its SNMP agent runs.
 */
@Service
public class AppServerMgr implements IAppServerMgr, IABSServerConfigurationManager {

	/** Self test: the server started and answers. */
	public static final int SELF_TEST_OK = 0;
	/** Self test: the server is not started. */
	public static final int SELF_TEST_NOT_STARTED = 1;

	/**
	 * Volatile, so a change made by one thread is seen by readers on other threads without
	 * locking.
	 */
	private volatile boolean snmpAgentEnabled;

	private ServerMgr serverMgr;

	@Override
	public boolean isApplicationServerStarted() {
		// Only STATE_STARTED counts as started. Every other server state makes the self test
		// report SELF_TEST_NOT_STARTED.
		return serverMgr.getServerState() == IServerMgr.STATE_STARTED;
	}

	@Override
	public int getServerSelfTestStatus() {
		return isApplicationServerStarted() ? SELF_TEST_OK : SELF_TEST_NOT_STARTED;
	}

	public boolean isSnmpAgentEnabled() {
		return snmpAgentEnabled;
	}

	public void setSnmpAgentEnabled(boolean snmpAgentEnabled) {
		this.snmpAgentEnabled = snmpAgentEnabled;
	}
}
