/*
 * Coordinates a cluster of application servers for scheduled plant processes. It reloads cluster
 * membership and sorts each member by its heartbeat reply, and it maintains the stored record of
 * which server is the failover master. It watches the processes that servers are running, killing
 * and restarting any process whose access time stops advancing, and it writes a history row before
 * a process run starts. The IMasterAppServer passed into most methods holds the heartbeats and the
 * map of monitored processes that these methods share. initializeMonitorSlaveForProcessExecution
 * fills that map, which monitorSlaveForProcessExecution then walks on each cycle.
 */
package obvatia.bl.loadbalancer;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDFailOverMaster;
import obvatia.dal.applicationaccess.PDFailOverProcess;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPlantProcessHistory;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dto.loadbalancer.ProcessUpdateForFailoverMasterDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.IStoppableThread;
import obvatia.loadbalancer.LoadBalancerTimestampObject;
import obvatia.loadbalancer.MonitorSlaveForProcessExecution;
import obvatia.loadbalancer.PlantProcessStatus;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LoadBalancerService extends GenericService {
	
	
	/**
	 * Persistence objects that load and store cluster, failover, process, user and history
	 * records; the public methods reach the database only through these.
	 */
	private PDAppServerCluster pdAppServerCluster;
	private PDFailOverMaster pdFailOverMaster;
	private PDFailOverProcess pdFailOverProcess;
	private PDPlantProcess pdPlantProcess;
	private PDSysUserProfile pdSysUserProfile;
	private PDPlantProcessHistory pdPlantProcessHistory;
	private ServerLoadBalancer serverLoadBalancer;
	private AppServerConfig appServerConfig;
	
	/**
	 * Returns null, not an empty list, when the cluster has no data or loading fails (the failure
	 * is logged through the master), so callers must check for null before iterating.
	 */
	public List<AppServerClusterContent> refreshApplicationServersInCLuster(AppServerCluster appServerCluster, IMasterAppServer loadBalancerMaster) {
		List<AppServerClusterContent> activeApllicationServers;
		
		try {
			pdAppServerCluster.load(appServerCluster);
			activeApllicationServers = appServerCluster.getAllApplicationServers();
			
		} catch (NoDataFoundException e) {
			activeApllicationServers = null;
			
		} catch (Exception e) {
			loadBalancerMaster.log(e);
			activeApllicationServers = null;
		}
		
		return activeApllicationServers;
	}

	/**
	 * A missing record is accepted silently, so this can be called on a cluster that has no
	 * failover master yet.
	 */
	public void deleteFailOverMasterRecords(long appServerClusterId) throws ServerArchipelException {
		try {
			pdFailOverMaster.remove(appServerClusterId, false);
		} catch (NoDataFoundException e) {
		}
	}

	public void createFailOverMasterRecord(long appServerClusterId, long applicationServerId) throws ServerArchipelException {
		FailOverMaster failOverMaster = new FailOverMaster(appServerClusterId);
		failOverMaster.setApplicationServer(new ApplicationServer(applicationServerId));

		pdFailOverMaster.create(failOverMaster);
	}

	/**
	 * Stores a record for the same cluster key as createFailOverMasterRecord, replacing the server
	 * that is recorded as master.
	 */
	public void updateFailOverMasterRecord(long appServerClusterId, long applicationServerId) throws ServerArchipelException {
		FailOverMaster failOverMaster = new FailOverMaster(appServerClusterId);
		failOverMaster.setApplicationServer(new ApplicationServer(applicationServerId));

		pdFailOverMaster.store(failOverMaster, false, false);
	}

	/**
	 * Stops early once the thread is asked to stop, and ignores any store failure per process so
	 * that one bad record does not halt the remaining updates.
	 */
	public void updateExecutedFailoverProcesses(ApplicationServer currentApplicationServer, IStoppableThread stoppableThread, ArrayList<IPlantProcess> executedProcesses) {
		for (Iterator<IPlantProcess> it = executedProcesses.iterator(); !stoppableThread.isShouldStop() && it.hasNext();) {
			IPlantProcess pp = it.next();
			FailOverProcess fop = new FailOverProcess(pp.getID());
			fop.setApplicationServer(currentApplicationServer);

			try {
				pdFailOverProcess.storeInfo(fop);

			} catch (Exception e) { }
		}
	}

	/**
	 * Sorts one slave by its heartbeat reply: status 1 when it answers with a status, 5 when it
	 * answers without one, 2 when it does not answer. In cases 5 and 2 the entry is removed
	 * through it, so it must be the caller's iterator currently positioned on
	 * appServerClusterContent. The connectable and not-connectable messages are logged only when
	 * the status changes.
	 */
	public boolean updateSlaveServerStatus(boolean refreshPlantProcessList, IHeartBeat masterHeartBeat, Iterator<AppServerClusterContent> it,
			AppServerClusterContent appServerClusterContent, IMasterAppServer loadBalancerMaster) {
		
		IHeartBeat slaveHeartBeat = loadBalancerMaster.retrieveSlaveHeartBeat(masterHeartBeat, appServerClusterContent);

		if (slaveHeartBeat != null) {
			if (appServerClusterContent.getActualStatus() != 1) 
				ExceptionHandlerServer.addToLog("\n" + new Date() + 
												": Server " + appServerClusterContent.getServerName() + ":" + 
												appServerClusterContent.getServerPort() + " is connectable!");

			if (slaveHeartBeat.getStatus() != null) {
				appServerClusterContent.setActualStatus(1);
				// The flag is only ORed, so once true it stays true; for example, false coming in
				// with a slave reporting that its list needs a refresh gives true.
				refreshPlantProcessList = refreshPlantProcessList || slaveHeartBeat.getStatus().isPlantProcessListNeedsRefresh();
				loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), slaveHeartBeat);

			} else {
				appServerClusterContent.setActualStatus(5);
				loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), null);
				it.remove();
			}

		} else {
			if (appServerClusterContent.getActualStatus() != 2)
				ExceptionHandlerServer.addToLog("\n" + new Date() +
										    	": Server " + appServerClusterContent.getServerName() + ":" + 
										    	appServerClusterContent.getServerPort() + " NOT connectable!");

			appServerClusterContent.setActualStatus(2);
			loadBalancerMaster.updateHeartBeat(appServerClusterContent.getID(), null);
			it.remove();
		}
		return refreshPlantProcessList;
	}

	/**
	 * Forces a refresh only when the row is this server and its status is 4; in every other case
	 * the incoming flag is returned unchanged.
	 */
	public boolean checkMasterNeedsRefresh(long actualApplicationServerId, boolean refreshPlantProcessList,
			AppServerClusterContent appServerClusterContent) {
		if (appServerClusterContent.getID() == actualApplicationServerId && appServerClusterContent.getActualStatus() == 4) {
			refreshPlantProcessList = true;
		}
		return refreshPlantProcessList;
	}

	/**
	 * Returns null when the cluster has no master, when this server is the master, or when no
	 * failover record exists; otherwise it returns the stored timestamp of the other master.
	 */
	public Timestamp getMasterAccessTimestamp(long appServerClusterId) throws ServerArchipelException {
		Timestamp timestamp = null;
		
		AppServerCluster appServerCluster = new AppServerCluster(appServerClusterId);
		pdAppServerCluster.loadInfo(appServerCluster);

		if (appServerCluster.getMasterApplicationServer() != null
				&& appServerCluster.getMasterApplicationServer().getID() != appServerConfig.getApplicationServer().getID()) {

			FailOverMaster failOverMaster = new FailOverMaster(appServerCluster.getID());
			failOverMaster.setApplicationServer(appServerCluster.getMasterApplicationServer());
			failOverMaster.setAppServerCluster(appServerCluster);

			try {
				pdFailOverMaster.loadInfo(failOverMaster, false);
				timestamp = failOverMaster.getTimestamp();

			} catch (NoDataFoundException e) { }
		}
		return timestamp;
	}

	/**
	 * Loads this cluster's processes with status 1. A process without an assigned server is marked
	 * failed. For the rest, a stored failover record naming a different server is removed, and the
	 * process is registered for monitoring under its assigned server even when the load fails.
	 */
	public void initializeMonitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("APPSERVERCLUSTER_ID", 1, serverLoadBalancer.getAppServerClusterID(), 9);
		sc.addCondition("status", 1, 1, 9);
		ArrayList<PlantProcess> processes = pdPlantProcess.getCollection(sc);

		if (processes != null) {
			for (PlantProcess pp : processes) {
				if (pp.getProcessedByAppSrv() != null) {
					FailOverProcess fop = new FailOverProcess(pp.getID());
					fop.setProcess(pp.getProcess());
					
					try {
						pdFailOverProcess.load(fop);

						if (fop.getApplicationServer().getID() != pp.getProcessedByAppSrv().getID()) {
							pdFailOverProcess.remove(pp.getID());
						}

					} catch (ServerArchipelException e) {
						// plantProcessService is not declared in this class and is used as
						// provided through GenericService.
						plantProcessService.putStatusFAILED(pp, true);
						loadBalancerMaster.log(e);
						
					} finally {
						fop.setApplicationServer(pp.getProcessedByAppSrv());
						loadBalancerMaster.addProcessForMonitoring(fop);
					}
					
				} else {
					plantProcessService.putStatusFAILED(pp, true);
				}
			}
		}
	}

	/**
	 * Takes the access time from the first status entry in the server's latest heartbeat that
	 * matches the process id. It returns null when there is no heartbeat, no status, no status
	 * list or no matching entry.
	 */
	private Timestamp getLastAccessTimeFromHeartBeat(long plantProcessId, ApplicationServer applicationServer, IMasterAppServer loadBalancerMaster) {
		Timestamp t = null;

		IHeartBeat heartBeat = loadBalancerMaster.getLatestHeartBeat(applicationServer.getID());

		if (heartBeat != null && heartBeat.getStatus() != null && heartBeat.getStatus().getPlantProcessStatuses() != null) {
			for (Iterator<PlantProcessStatus> it = heartBeat.getStatus().getPlantProcessStatuses().iterator(); it.hasNext();) {
				PlantProcessStatus pps = it.next();

				if (pps.getPlantProcess().getID() == plantProcessId) {
					t = pps.getLastUpdatedTimestamp();
					break;
				}

			}
		}
		return t;
	}
	/**
	 * A last-run ID of -1 is treated as still running. Otherwise a start is refused if the last
	 * run began less than min(half the frequency, two minutes) ago. Example: a frequency of 600000
	 * ms gives min(300000, 120000) = 120000, so a run that started 90 s ago blocks the start and
	 * one that started 3 min ago allows it.
	 */
	private boolean isProcessSupposedToStart(PlantProcess pp) throws ServerArchipelException {
		PlantProcessHistory lastRun = pdPlantProcessHistory.getLastRunPlantProcess(pp.getID());

		if (lastRun == null) {
			return true;
		}

		if (lastRun.getID() == -1) {
			ExceptionHandlerServer.addToLogOnly(new Date() + 
												"  Process ID=" + pp.getID() + 
												" is running");
			return false;
		}

		long processRunMillis = pp.getMillisecondsScheduledProcessFrequency();
		long twoMinutes = 2 * 60 * 1000;
		long millisSinceLastRun = System.currentTimeMillis() - lastRun.getStartTimestamp().getTime();
		if (millisSinceLastRun < Math.min(
					processRunMillis * 0.5,
					twoMinutes)) {

			ExceptionHandlerServer.addToLogOnly(new Date() + 
												"  Process ID=" + pp.getID() + 
												" already run at " + lastRun.getStartTimestamp() + 
												" on app server " + lastRun.getHost() + ":" + lastRun.getPort());

			return false;
		}


		return true;
	}

	/**
	 * Gives each monitored process two checks before acting. A newer access time resets the entry.
	 * The first check with an unchanged time flags the entry for killing. The next check with an
	 * unchanged time kills the process and restarts it. The stop flag is rechecked between steps
	 * so that a shutdown leaves early.
	 */
	public void monitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster, IStoppableThread stoppableThread)
			throws ServerArchipelException {
		for (Iterator<FailOverProcess> it = loadBalancerMaster.getRunningProcesses().keySet().iterator(); 
					!stoppableThread.isShouldStop() && it.hasNext();) {

			FailOverProcess failOverProcess = it.next();

			if (stoppableThread.isShouldStop()) break;

			FailOverProcess dbFailOverProcess = null;
			try {
				dbFailOverProcess = new FailOverProcess(failOverProcess.getID());
				pdFailOverProcess.load(dbFailOverProcess, false);

			} catch (NoDataFoundException e) {
				dbFailOverProcess = null;
			}

			if (stoppableThread.isShouldStop()) break;

			Timestamp newAccessTime = null;
			if (dbFailOverProcess != null) {
				// A database record that names another server means the process has moved, so this
				// monitor leaves it alone.
				if (dbFailOverProcess.getApplicationServer().getID() != failOverProcess.getApplicationServer().getID()) { 
					loadBalancerMaster.log("WARNING: DB-FailOverProcess appServer: "+dbFailOverProcess.getApplicationServer().getID()+" differs from monitored FOP.appServer: "+failOverProcess.getApplicationServer().getID());
					continue;
				}

				// The heartbeat time is preferred; the stored failover timestamp is the fallback.
				newAccessTime = stoppableThread.isShouldStop() ? null :	getLastAccessTimeFromHeartBeat(failOverProcess.getID(), dbFailOverProcess.getApplicationServer(), loadBalancerMaster);

				if (newAccessTime == null) {
					newAccessTime = dbFailOverProcess.getTimestamp();
				}
			}

			// With no access time at all, monitoring is dropped when the process is no longer
			// status 1; if it is still status 1, the process falls through to the kill-and-restart
			// steps below.
			if (!stoppableThread.isShouldStop() && newAccessTime == null) {
				PlantProcess plantProcess = new PlantProcess(failOverProcess.getID());
				try {
					pdPlantProcess.loadInfo(plantProcess);

				} catch (Exception e) {
					loadBalancerMaster.log(e);
				}
				if (plantProcess.getStatus() != 1) {
					loadBalancerMaster.removeProcessForMonitoring(failOverProcess);
					continue;
				}
			}

			LoadBalancerTimestampObject lastAccessTimeObject = loadBalancerMaster.getRunningProcesses().get(failOverProcess);
			if (lastAccessTimeObject == null) {
				// MIN_TIMESTAMP as the default makes any real access time count as newer on the
				// first check.
				lastAccessTimeObject = new LoadBalancerTimestampObject(MonitorSlaveForProcessExecution.MIN_TIMESTAMP, false);
			}

			if (stoppableThread.isShouldStop()) break;

			// Example: stored 10:00:00 and heartbeat 10:00:30 give a newer time, so the entry is
			// reset with no kill flag; if the next cycle still sees 10:00:30, the entry is
			// flagged; on the cycle after that, the process is killed.
			if (newAccessTime != null && newAccessTime.after(lastAccessTimeObject.getTimestamp())) {
				LoadBalancerTimestampObject timestampObject = new LoadBalancerTimestampObject(newAccessTime, false);
				loadBalancerMaster.addProcessForMonitoring(failOverProcess, timestampObject);
				continue;
			}

			if (!lastAccessTimeObject.isShouldKill() && newAccessTime != null) {
				LoadBalancerTimestampObject timestampObject = new LoadBalancerTimestampObject(newAccessTime, true);
				loadBalancerMaster.addProcessForMonitoring(failOverProcess, timestampObject);
				continue;
			}

			try	{
				ApplicationServer applicationServer = failOverProcess.getApplicationServer();

				// A process on another server is killed through that server's remote instance;
				// remote errors are only logged so that the restart in finally still happens.
				if (loadBalancerMaster.getActualApplicationServerId() != applicationServer.getID()) {
					try	{
						IServerLoadBalancer a = loadBalancerMaster.getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(applicationServer);

						if (a != null) {
							loadBalancerMaster.debug("killProcess remotely on "+applicationServer.getServerName()+":"+applicationServer.getServerPort());
							a.killProcess(failOverProcess.getID());
						} else {
							loadBalancerMaster.log("REMOTEAPPLICATIONSERVER = NULL: "+applicationServer.getID());
						}
					} catch (Exception e) {
						loadBalancerMaster.log(e);
					}
				} else {
					loadBalancerMaster.killProcess(failOverProcess.getID());
				}

			} finally {
				loadBalancerMaster.removeProcessForMonitoring(failOverProcess);
				loadBalancerMaster.startProcess(Timestamp.valueOf(LocalDateTime.now()), failOverProcess, false);
			}
		}
	}

	/**
	 * When rescheduling, this throws WarningException if the process should not start yet, and it
	 * picks the system user PROCESSSCHEDULER, then PROCESS, then 0. It then records this server's
	 * host and port, the start time now and status 1, and stores the new ID before reloading the
	 * details.
	 */
	public void createPlantProcessHistory(PlantProcess plantProcess, boolean rescheduleProcess, PlantProcessHistory plantProcessHistory) throws ServerArchipelException {
		if (rescheduleProcess) {
			if (!isProcessSupposedToStart(plantProcess)) {
				throw new WarningException("Process should not run",""); 
			}
			
			long sysUserId = 0;

			SysUserProfile findSysUser = null;
			
			try {
				findSysUser = pdSysUserProfile.findSysUser("PROCESSSCHEDULER");
			} catch (InvalidSysUserException e) { }
			
			try {
				// A negative ID counts as not found, just as null does, so the PROCESS fallback is
				// tried.
				if (findSysUser == null || findSysUser.getID() < 0) {
					findSysUser = pdSysUserProfile.findSysUser("PROCESS");
				}
			} catch (InvalidSysUserException e) { }

			if (findSysUser != null && findSysUser.getID() >= 0) {
				sysUserId = findSysUser.getID();
			}

			plantProcess.setSystemUserID(sysUserId);
		}

		ApplicationServer appServer = appServerConfig.getApplicationServer();

		plantProcessHistory.setHost(appServer.getServerName());
		plantProcessHistory.setPort(appServer.getServerPort());
		plantProcessHistory.setPlantProcess(new PlantProcess(plantProcess.getID()));
		plantProcessHistory.setStartTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		plantProcessHistory.setEndTimestamp(null);
		plantProcessHistory.setStatus(1);
		plantProcessHistory.setSystemUserID(plantProcess.getSystemUserID());
		plantProcessHistory.setID(pdPlantProcessHistory.create(plantProcessHistory));

		pdPlantProcessHistory.loadDetails(plantProcessHistory); 
	}
	
	/**
	 * Handles one cluster member per call from the caller's loop. A member with a shutdown time
	 * gets status 6 and is removed, and this server's own service is stopped if the member is this
	 * server. Otherwise this server gets status 3 and its own heartbeat, and other members go
	 * through updateSlaveServerStatus. Because the flags are passed by value, both results come
	 * back in the DTO. masterStillActive is only ever set to true here, never reset.
	 */
	public  ProcessUpdateForFailoverMasterDTO checkRefreshPlantProcessList(AppServerClusterContent appServerClusterContent,
			ApplicationServer actualApplicationServer,
			long actualApplicationServerId, IHeartBeat masterHeartBeat,
			Iterator it, boolean masterStillActive, boolean refreshPlantProcessList,
			IMasterAppServer loadBalancerMaster) throws ServerArchipelException
			{
		refreshPlantProcessList = checkMasterNeedsRefresh(actualApplicationServerId, refreshPlantProcessList, appServerClusterContent);
				
		Timestamp clusterShutdownTime = pdAppServerCluster.getClusterShutDownTimeForServer(appServerClusterContent.getID());
		
		if (clusterShutdownTime == null) {
			if (appServerClusterContent.getID() == actualApplicationServerId) {
				masterStillActive = true;

				loadBalancerMaster.updateHeartBeat(actualApplicationServer.getID(), masterHeartBeat);
				appServerClusterContent.setActualStatus(3);

			} else {
				refreshPlantProcessList = updateSlaveServerStatus(
						refreshPlantProcessList, masterHeartBeat, it,
						appServerClusterContent, loadBalancerMaster);
			}
		} else {
			appServerClusterContent.setActualStatus(6);
			it.remove();

			if (appServerClusterContent.getID() == actualApplicationServerId) {
				loadBalancerMaster.stopService();
			}
		}
		ProcessUpdateForFailoverMasterDTO processUpdateForFailoverMasterDTO = new ProcessUpdateForFailoverMasterDTO();
		processUpdateForFailoverMasterDTO.setMasterStillActive(masterStillActive);
		processUpdateForFailoverMasterDTO.setRefreshPlantProcessList(refreshPlantProcessList);
		return processUpdateForFailoverMasterDTO;
	}
}
