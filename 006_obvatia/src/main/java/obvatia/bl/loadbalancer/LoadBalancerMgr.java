/*
 * Manages the database side of load balancing: it records which application server has claimed a
 * plant process for fail-over, keeps the cluster's fail-over master record, and runs the master's
 * refresh loop. Methods marked REQUIRES_NEW are reached through runThroughProxy(this) so that each
 * commits in its own transaction instead of joining the caller's. In the master loop, doProcess
 * refreshes the list of active servers and stores each cluster entry, and
 * updateFailoverMasterRecord then renews the master record. The loop then waits on a monitor for
 * up to 30 seconds before the next pass. Several methods pass failures to the caller-supplied log
 * method instead of throwing.
 */
package obvatia.bl.loadbalancer;

import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsServerTransactional;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDFailOverProcess;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPlantProcessHistory;
import obvatia.dto.loadbalancer.ProcessUpdateForFailoverMasterDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.ILoadBalancerAppServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.IStoppableThread;
import obvatia.loadbalancer.IUpdateFailoverMaster;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsServerTransactional
public class LoadBalancerMgr extends GenericManager {

	private LoadBalancerService loadBalancerService;

	private PDFailOverProcess pdFailOverProcess;

	private PDAppServerCluster pdAppServerCluster;

	private PDAppServerClusterContent pdAppServerClusterContent;

	private PDApplicationServer pdApplicationServer;

	private PDPlantProcess pdPlantProcess;

	private PDPlantProcessHistory pdPlantProcessHistory;

	/**
	 * Supplies the ID of the server this code runs on, which createFailOverProcess writes as the
	 * owner of new fail-over records.
	 */
	private AppServerConfig appServerConfig;

	/**
	 * Exceptions from the delete propagate to the caller, unlike
	 * removeFailoverProcessesForApplicationServer, which logs them.
	 */
	@AbsServerTransactional(doCommit = true)
	public void removeAllFailOverProcesses(long currentApplicationServerId, ILoadBalancerAppServer loadBalancer)
			throws ServerArchipelException {
		pdFailOverProcess.removeAllForApplicationServer(currentApplicationServerId);
	}

	/**
	 * The owning server comes from appServerConfig, not from a parameter, so a record is always
	 * claimed for the local server.
	 */
	@AbsServerTransactional(doCommit = true)
	public void createFailOverProcess(long plantProcessId, ILoadBalancerAppServer loadBalancer)
			throws ServerArchipelException {
		FailOverProcess fop = new FailOverProcess(plantProcessId);
		fop.setApplicationServer(new ApplicationServer(this.appServerConfig.getApplicationServer().getID()));
		try {
			pdFailOverProcess.create(fop, false);
		} catch (Exception e) {
			// Creation failed (e.g. record exists): store instead
			pdFailOverProcess.store(fop, false);
		}
	}

	/**
	 * REQUIRES_NEW makes the removal commit on its own, whatever happens later in the caller's
	 * transaction.
	 */
	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeFailOverProcess(long plantProcessId) throws ServerArchipelException {
		pdFailOverProcess.remove(plantProcessId, false);
	}

	/**
	 * Returns null when loadInfo throws any exception, so callers cannot tell a missing record
	 * from a load error.
	 */
	public FailOverProcess loadFailOverProcess(long plantProcessId) {
		FailOverProcess ret = new FailOverProcess(plantProcessId);
		try {
			pdFailOverProcess.loadInfo(ret, false);
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Runs in a new transaction, and errors are logged through the master rather than rethrown.
	 */
	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void deleteFailOverMasterRecordForCurrentCluster(long appServerClusterId,
			IMasterAppServer loadBalancerMaster) {
		try {
			loadBalancerService.deleteFailOverMasterRecords(appServerClusterId);
		} catch (ServerArchipelException e) {
			loadBalancerMaster.log(e);
		}
	}

	/**
	 * Delete then create, in one new transaction, leaves the cluster with a single master record
	 * naming this server. Failures are logged and then passed to ExceptionHandlerServer.handle.
	 */
	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void initializeFailoverMaster(long actualApplicationServerId, long appServerClusterId,
			IMasterAppServer loadBalancerMaster)
			throws ServerArchipelException {
		try {
			loadBalancerService.deleteFailOverMasterRecords(appServerClusterId);
			loadBalancerService.createFailOverMasterRecord(appServerClusterId, actualApplicationServerId);
		} catch (Exception e) {
			loadBalancerMaster.log(e);
			ExceptionHandlerServer.handle(e);
		}
	}

	@AbsServerTransactional(doCommit = true)
	public void updateExecutedFailOverProcesses(ApplicationServer currentApplicationServer,
			IStoppableThread stoppableThread, ILoadBalancerAppServer loadBalancer,
			ArrayList<IPlantProcess> executedProcesses) {
		loadBalancerService.updateExecutedFailoverProcesses(currentApplicationServer, stoppableThread,
				executedProcesses);
	}

	/**
	 * Result of one doProcess pass: both flags start false and the server list starts null until
	 * doProcess sets them.
	 */
	public static class UpdateForFailoverMasterDto {
		boolean masterStillActive = false;
		boolean refreshPlantProcessList = false;
		List<AppServerClusterContent> activeApllicationServers = null;

		public boolean isMasterStillActive() {
			return masterStillActive;
		}

		public void setMasterStillActive(boolean masterStillActive) {
			this.masterStillActive = masterStillActive;
		}

		public boolean isRefreshPlantProcessList() {
			return refreshPlantProcessList;
		}

		public void setRefreshPlantProcessList(boolean refreshPlantProcessList) {
			this.refreshPlantProcessList = refreshPlantProcessList;
		}

		public List<AppServerClusterContent> getActiveApllicationServers() {
			return activeApllicationServers;
		}

		public void setActiveApllicationServers(List<AppServerClusterContent> activeApllicationServers) {
			this.activeApllicationServers = activeApllicationServers;
		}
	}

	/**
	 * SUPPORTS joins a caller's transaction if one exists, and each pass's writes go through the
	 * proxied calls below. Returns true when the loop ends on its own: master inactive, no active
	 * servers, a NoDataFoundException, or a stop seen right after doProcess. Returns false only
	 * when the stop flag is already set at the top of an iteration, for example after the wait.
	 */
	@AbsServerTransactional(propagation = AbsPropagation.SUPPORTS)
	public boolean processUpdateForFailoverMaster(long actualApplicationServerId, long appServerClusterId,
			ApplicationServer actualApplicationServer, AppServerCluster appServerCluster,
			IMasterAppServer loadBalancerMaster,
			IUpdateFailoverMaster updateFailoverMaster) throws ServerArchipelException, InterruptedException {
		boolean needsRestart = false;
		while (updateFailoverMaster.isShouldStop() == false) {
			// Update DB:
			UpdateForFailoverMasterDto updateDto = runThroughProxy(this).doProcess(actualApplicationServerId,
					actualApplicationServer, appServerCluster, loadBalancerMaster, updateFailoverMaster);

			List<AppServerClusterContent> activeApllicationServers = updateDto.getActiveApllicationServers();

			// Example: doProcess returns masterStillActive false, so the stop flag is set here,
			// the else branch below sets needsRestart to true and the loop breaks.
			if (updateFailoverMaster.isShouldStop() == false
					&& (updateDto.isMasterStillActive() == false || activeApllicationServers == null
							|| activeApllicationServers.isEmpty())) {
				updateFailoverMaster.setShouldStop(true);
			}
			if (updateFailoverMaster.isShouldStop() == false) {
				loadBalancerMaster.updateListOfAvailableServersInCluster(activeApllicationServers);
				try {
					// Renewed in its own committed transaction after the active-server list has
					// been handed to the master.
					runThroughProxy(this).updateFailoverMasterRecord(appServerClusterId, actualApplicationServerId);
				} catch (NoDataFoundException ndfe) {
					updateFailoverMaster.setShouldStop(true);
					needsRestart = true;
					break;
				}
				if (updateDto.isRefreshPlantProcessList()) {
					loadBalancerMaster.maintainPlantProcessList();
				}
				// Wait 30s or until the monitor is notified:
				Object monitor = updateFailoverMaster.getMonitor();
				synchronized (monitor) {
					monitor.wait(30000);
				}
			} else {
				needsRestart = true;
				break;
			}

		}
		return needsRestart;
	}

	/**
	 * Commits independently, so the renewed record does not depend on the surrounding loop's
	 * transaction.
	 */
	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateFailoverMasterRecord(long appServerClusterId, long actualApplicationServerId)
			throws ServerArchipelException {
		loadBalancerService.updateFailOverMasterRecord(appServerClusterId, actualApplicationServerId);
	}

	/**
	 * If the refresh returns null, the result keeps a null list and masterStillActive false, which
	 * makes the caller stop and report a restart.
	 */
	public UpdateForFailoverMasterDto doProcess(long actualApplicationServerId,
			ApplicationServer actualApplicationServer, AppServerCluster appServerCluster,
			IMasterAppServer loadBalancerMaster,
			IUpdateFailoverMaster updateFailoverMaster) throws ServerArchipelException {
		UpdateForFailoverMasterDto updateDto = new UpdateForFailoverMasterDto();
		// Update list of active servers
		updateDto
				.setActiveApllicationServers(loadBalancerService.refreshApplicationServersInCLuster(appServerCluster, loadBalancerMaster));

		if (updateDto.getActiveApllicationServers() != null) {
			// One heartbeat is built per pass and shared by every entry checked below.
			IHeartBeat masterHeartBeat = loadBalancerMaster.fillHeartBeat(actualApplicationServer);
			Iterator<AppServerClusterContent> it = updateDto.getActiveApllicationServers().iterator();
			// The stop flag is checked before each entry, so entries left after a stop request are
			// neither checked nor stored.
			while ((updateFailoverMaster.isShouldStop() == false) && it.hasNext()) {
				AppServerClusterContent appServerClusterContent = it.next();
				// The current flag values are passed in and replaced by the returned ones, so the
				// flags after the loop are those returned for the last entry processed.
				ProcessUpdateForFailoverMasterDTO processUpdateForFailoverMasterDTO = loadBalancerService.checkRefreshPlantProcessList(
						appServerClusterContent, actualApplicationServer, actualApplicationServerId, masterHeartBeat,
						it, updateDto.isMasterStillActive(), updateDto.isRefreshPlantProcessList(), loadBalancerMaster);

				updateDto.setMasterStillActive(processUpdateForFailoverMasterDTO.isMasterStillActive());
				updateDto.setRefreshPlantProcessList(processUpdateForFailoverMasterDTO.isRefreshPlantProcessList());
				// Store each cluster content in its own transaction
				runThroughProxy(this).innerUpdateAppServerClusterContent(appServerClusterContent);
			}
		}

		return updateDto;
	}

	/**
	 * Each entry commits separately. If one store throws, the exception leaves doProcess, but
	 * entries stored earlier stay committed.
	 */
	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerUpdateAppServerClusterContent(AppServerClusterContent appServerClusterContent)
			throws ServerArchipelException {
		pdAppServerClusterContent.storeInfo(appServerClusterContent);
	}

	/**
	 * On failure the error is logged, and applicationServer is left in whatever state loadInfo
	 * left it.
	 */
	public void loadApplicationServer(ApplicationServer applicationServer,
			ILoadBalancerAppServer loadBalancerAppServer) {
		try {
			pdApplicationServer.loadInfo(applicationServer);
		} catch (ServerArchipelException e) {
			loadBalancerAppServer.log(e);
		}
	}

	/**
	 * Returns null if the cluster has no master or the cluster load fails. If only the server load
	 * fails, the unloaded master object from the cluster is returned. The cast assumes the
	 * cluster's master is an ApplicationServer.
	 */
	public IApplicationServer getMasterInCluster(long appServerClusterId, ILoadBalancerAppServer loadBalancerAppServer) {
		IApplicationServer applicationServer = null;
		try {
			AppServerCluster appServerCluster = new AppServerCluster(appServerClusterId);
			pdAppServerCluster.loadInfo(appServerCluster);
			applicationServer = appServerCluster.getMasterApplicationServer();
			if (applicationServer != null) {
				pdApplicationServer.loadInfo((ApplicationServer) applicationServer);
			}
		} catch (ServerArchipelException e) {
			// A null loadBalancerAppServer is allowed; the error then goes to the server exception
			// handler with log-only handling.
			if (loadBalancerAppServer != null) {
				loadBalancerAppServer.log(e);
			} else {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		return applicationServer;
	}

	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeFailoverProcessesForApplicationServer(long actualApplicationServerId,
			ILoadBalancerAppServer loadBalancerAppServer) {
		try {
			pdFailOverProcess.removeAllForApplicationServer(actualApplicationServerId);
		} catch (ServerArchipelException e) {
			loadBalancerAppServer.log(e);
		}
	}

	/**
	 * Unlike most methods here, service errors propagate to the slave instead of being logged.
	 */
	public Timestamp getMasterAccessTimestamp(ILoadBalancerSlave loadBalancerSlave) throws ServerArchipelException {
		Timestamp timestamp = null;
		timestamp = loadBalancerService.getMasterAccessTimestamp(loadBalancerSlave.getAppServerClusterId());
		return timestamp;
	}

	/**
	 * Any exception is caught and logged, so the new transaction's outcome is not reported to the
	 * caller.
	 */
	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void initializeMonitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster) {
		try {
			loadBalancerService.initializeMonitorSlaveForProcessExecution(loadBalancerMaster);
		} catch (Exception ex) {
			loadBalancerMaster.log(ex);
		}
	}

	/**
	 * Runs under the class-level transactional handling, not in a new transaction, and logs any
	 * exception.
	 */
	public void monitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster,
			IStoppableThread stoppableThread) {
		try {
			loadBalancerService.monitorSlaveForProcessExecution(loadBalancerMaster, stoppableThread);
		} catch (Exception e) {
			loadBalancerMaster.log(e);
		}
	}

	/**
	 * The history object is created here, filled in by the service, and returned so the caller can
	 * later pass it to updatePlantProcessHistory.
	 */
	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public PlantProcessHistory createPlantProcessHistory(PlantProcess plantProcess, boolean rescheduleProcess)
			throws ServerArchipelException {
		PlantProcessHistory plantProcessHistory = new PlantProcessHistory();
		loadBalancerService.createPlantProcessHistory(plantProcess, rescheduleProcess, plantProcessHistory);
		return plantProcessHistory;
	}

	@AbsServerTransactional(doCommit = true)
	public void updatePlantProcessHistory(PlantProcessHistory history) throws ServerArchipelException {
		// Null histories and those with a non-positive ID are ignored, so no end timestamp is
		// written for them.
		if (history == null || history.getID() <= 0) {
			return;
		}

		pdPlantProcessHistory.updatePlantProcessHistoryEndTimestamp(history.getID());
	}

	@AbsServerTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void onProcessException(PlantProcess plantprocess, boolean rescheduleProcess)
			throws ServerArchipelException {
		// A process with status 9 keeps its status; any other status is set to FAILED, with the
		// reschedule flag passed through.
		if (plantprocess.getStatus() == 9) {
			// DO NOT UPDATE THE STATUS
		} else {
			plantProcessService.putStatusFAILED(plantprocess, rescheduleProcess);
		}
	}

	/**
	 * Delegates to the inherited applicationAccessService with the log job ID, in a transaction
	 * that is committed.
	 */
	@AbsServerTransactional(doCommit = true)
	public void onProcessExecFinally(long absLogProcessJobId) {
		applicationAccessService.onProcessExecFinally(absLogProcessJobId);
	}
}
