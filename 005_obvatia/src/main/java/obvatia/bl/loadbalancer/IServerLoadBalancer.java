package obvatia.bl.loadbalancer;

import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.IPlantProcess;

import java.sql.Timestamp;

/**
 * The load balancer of an application server as the other servers of its cluster (and the
 * clients) call it.
 */
public interface IServerLoadBalancer {

	/** Answers the master's heartbeat with this server's; null when no load balancer runs. */
	IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat);

	/**
	 * May throw ServerArchipelException, and returns a heartbeat.
	 */
	IHeartBeat startProcess(Timestamp startedTime, IPlantProcess pp, boolean startedFromClient) throws ServerArchipelException;

	/**
	 * Takes the plant process id alone and declares no checked exception.
	 */
	IHeartBeat killProcess(long plantProcessId);
}
