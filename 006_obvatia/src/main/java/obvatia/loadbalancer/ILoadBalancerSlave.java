package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

/**
 * The load balancer of an application server in a cluster: it runs the plant processes the
 * master gives it and answers the master's heartbeats.
 */
public interface ILoadBalancerSlave extends ILoadBalancerAppServer {

	/**
	 * Sets the cluster this server belongs to; call it before startService, which names its
	 * watcher thread after the cluster.
	 */
	void initialize(long appServerClusterId);

	void startService();

	void stopService();

	void becomeMaster();

	long getActualApplicationServerId();

	long getAppServerClusterId();

	IApplicationServer getMasterInMyCluster();

	IHeartBeat getSlaveHeartBeat(IHeartBeat masterHeartBeat);

	/**
	 * A null server gives this server's own heartbeat.
	 */
	IHeartBeat fillHeartBeat(ApplicationServer applicationServer);

	/**
	 * Tells the master, with the next heartbeat, that the plant processes (or the servers) of the
	 * cluster changed.
	 */
	void informMasterForRefresh(boolean plantProcessListChanged, boolean applicationServersChanged);

	/**
	 * Fails when the process already runs on this server; otherwise returns this server's
	 * heartbeat with the new process in it.
	 */
	IHeartBeat startProcess(Timestamp startedTime, IPlantProcess plantProcess, boolean startedFromClient) throws ServerArchipelException;

	IHeartBeat killProcess(long plantProcessId);

	void killAllRunningProcesses();

	/**
	 * Returns null when the server cannot be reached.
	 */
	IServerLoadBalancer getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(IApplicationServer applicationServer);
}
