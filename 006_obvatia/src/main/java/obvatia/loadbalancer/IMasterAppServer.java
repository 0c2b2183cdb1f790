package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The load balancer of the cluster's master: it hands the plant processes to the servers of the
 * cluster, watches their heartbeats and restarts the processes of servers that stop answering.
 */
public interface IMasterAppServer extends ILoadBalancerSlave {

	void startUpdatingFailoverTable();

	void stopUpdatingFailoverTable();

	void startMonitorSlaveForProcessExecution();

	void stopMonitorSlaveForProcessExecution();

	void maintainPlantProcessList();

	void updateListOfAvailableServersInCluster(List<AppServerClusterContent> applicationServers);

	/**
	 * Picks the server of the cluster that is to run the given plant process.
	 */
	IAppServerClusterContent getNextAvailableExecutor(int requestNumber, long plantProcesId);

	void monitorPlantProcessExecution(IApplicationServer applicationServer, IPlantProcess plantProcess);

	IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat, ApplicationServer slaveApplicationServer);

	/**
	 * Stores the latest heartbeat per application server id; getLatestHeartBeat reads it back.
	 */
	void updateHeartBeat(long applicationServerId, IHeartBeat heartBeat);

	IHeartBeat getLatestHeartBeat(long applicationServerId);

	void addProcessForMonitoring(FailOverProcess failOverProcess);

	/**
	 * The timestamp object holds when the process was last seen running and whether to kill it
	 * when it is not seen again.
	 */
	void addProcessForMonitoring(FailOverProcess failOverProcess, LoadBalancerTimestampObject timestampObject);

	void removeProcessForMonitoring(FailOverProcess failOverProcess);

	/**
	 * A concurrent map, so the monitor worker and heartbeat handling may read and change it at the
	 * same time.
	 */
	ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> getRunningProcesses();
}
