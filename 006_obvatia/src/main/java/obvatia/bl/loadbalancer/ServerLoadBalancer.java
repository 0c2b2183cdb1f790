/*
 * Runs this application server's share of cluster load balancing and the local timing of plant
 * processes. The cluster found through appServerConfig decides whether a master or a slave load
 * balancer bean is started. A failover-monitoring thread is started next to the first load
 * balancer and is handed each new one. Scheduled processes live in a map from process ID to one
 * single-thread executor per process, guarded by one lock object. startScheduledProcesses builds
 * the map from scratch, while updateServerScheduledProcessesList reconciles it with the database
 * on every call.
 */
package obvatia.bl.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerScheduledActions;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.LoadBalancerMaster;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.loadbalancer.UpdateFailoverProcesses;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.AbsThreadFactory;
import obvatia.util.ExceptionHandler;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ServerLoadBalancer implements IServerLoadBalancer , IABSServerConfigurationManager {
	private static final Logger log = LogManager.getLogger();
	/**
	 * Holds the master or slave bean while this server is in a cluster, and null otherwise; most
	 * delegating methods return null in that case.
	 */
	private ILoadBalancerSlave loadBalancer;
	/**
	 * Created only when a restart finds no load balancer and a positive cluster ID, so it stays
	 * null on servers never placed in a cluster.
	 */
	private UpdateFailoverProcesses updateFailoverProcesses;
	private Thread updateFailoverProcessesThread;
	/**
	 * ID of the master last seen by this server, or -1 when unknown or when this server is master;
	 * passed into the master election.
	 */
	private long previousMasterApplicationServerId;
	/**
	 * Stays null until the first computeDaylightSaving call, which only records the current state
	 * as a baseline and reports no transition.
	 */
	private Boolean isDaylightSavingTimePeriod;
	/**
	 * +1 in the pass that sees DST start, -1 in the pass that sees it end, 0 in every other pass.
	 */
	private int daylightSavingTimeHourOffset;
	/**
	 * Keyed by plant process ID; null means nothing is scheduled, and all access happens under
	 * flagSynchronizedScheduledProcesses.
	 */
	private HashMap<Long, ScheduledProcess> scheduledProcesses = null;
	/** Used for synchronization of scheduledProcess map */
	private final Object flagSynchronizedScheduledProcesses = new Object();

	private boolean needsResync;
	/**
	 * IDs of processes flagged for rescheduling; ID 0 is reserved by setResyncNeeded as the "clear
	 * all" signal.
	 */
	private List<Long>desyncProcesses = new ArrayList<>();

	private static final String SPACE = " ";

	/**
	 * Retrieves the slave heart beat answering the given master heart beat.
	 * @param masterHeartBeat
	 * @return HeartBeat from slave, or null when no load balancer is running
	 */
	@Override
	public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat){
		return (loadBalancer != null) ? loadBalancer.getSlaveHeartBeat(masterHeartBeat) : null;
	}
	/**
	 * Starts a process through the running load balancer.
	 * @param pp the process to be started.
	 * @throws ServerArchipelException 
	 */
	@Override
	public IHeartBeat startProcess(Timestamp startedTime, IPlantProcess pp, boolean startedFromClient) throws ServerArchipelException {
		return (loadBalancer != null) ? loadBalancer.startProcess(startedTime, pp, startedFromClient) : null;
	}
	
	/**
	 * Kills a process.
	 * @param plantProcessId the process to be killed.
	 */
	@Override
	public IHeartBeat killProcess(long plantProcessId) {
		// The database is marked killed even when no load balancer runs; a failure there is only
		// logged and the heart beat is still returned.
		IHeartBeat hb = (loadBalancer != null) ? loadBalancer.killProcess(plantProcessId) : null;
		// mark the process as killed
		try {
			serverSessionMgr.runInServerSession((mgr) -> {
				mgr.updatePlantProcessKilled(plantProcessId);
			});
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return hb;
	}

	public List<PlantProcess> getAllServerProcesses() throws ServerArchipelException {
		// Uses this server's cluster ID, which is -1 when the server belongs to no cluster.
		return serverSessionMgr.callInServerSession((mgr) -> {
			return (mgr).getAllServerProcesses(getAppServerClusterID());
		});
	}
	
	/**
	 * Stops the load balancing service.
	 */
	public void stopLoadBalancer() {
		log.debug("Stop loadbalancer");
		if (loadBalancer != null) {
			// Running processes are killed before the service stops, unlike the stop done inside
			// reStartLoadBalancerService.
			loadBalancer.killAllRunningProcesses();
			loadBalancer.stopService();
			loadBalancer = null;
		}
		if (updateFailoverProcesses != null) {
			// The monitor thread keeps running but no longer gets a load balancer.
			updateFailoverProcesses.setLoadBalancer(null);
		}
		// Forgets the master, so the next election is made with no previous master.
		previousMasterApplicationServerId = -1;
	}

	/**
	 * Refresh the service.
	 */
	public void refreshLoadBalancerService() {
		// Same cluster as the running balancer: nothing to do. Different cluster or no balancer:
		// restart as slave. No cluster (ID -1): stop.
		long clusterId = getAppServerClusterID();
		if (clusterId > 0) {
			if (loadBalancer != null) {
				if (loadBalancer.getAppServerClusterId() != clusterId) {
					stopLoadBalancer();
					reStartLoadBalancerService(true);
				}
			} else {
				reStartLoadBalancerService(true);
			}
		} else {
			stopLoadBalancer();
		}
	}

	/**
	 * Restart the service, as master or slave.
	 * Must consider in which cluster the application server has been put.
	 */
	public void reStartLoadBalancerService(boolean asSlave) {
		log.info("reStartLoadBalancerService started");
		Timestamp serverShutDownTime = appServer.getServerShutDownTime();
		// Once a shutdown time is recorded, no load balancer is started again.
		if (serverShutDownTime != null) {
			return;
		}

		// Refreshed first so the cluster ID read next reflects the current database state.
		serverScheduledActions.refreshApplicationServerInfo();
		long clusterId = getAppServerClusterID();
		// An existing balancer is stopped without killing its processes; the failover thread is
		// started only when no balancer existed before.
		if (loadBalancer != null) {
			loadBalancer.stopService();
			loadBalancer = null;
		} else {
			if (clusterId > 0) {
				startUpdateFailoverProcesses();
			}
		}
		if (clusterId > 0) {
			String debugMsg = "Previous Master ApplicationServerId = " + previousMasterApplicationServerId
					+ "	 Application server " + appServerConfig.getHostNameUpperCase() + ":"
					+ appServerConfig.getPortNumber() + ", ID = ";
			// asSlave skips the election entirely; tryToBecomeMaster runs only when asSlave is
			// false, and its failure means slave.
			if (asSlave || !tryToBecomeMaster(clusterId)){
				loadBalancer = Main.getBean(LoadBalancerSlave.class);
				loadBalancer.initialize(clusterId);
				debugMsg = debugMsg + loadBalancer.getActualApplicationServerId() + "  restart as slave";
				log.debug(debugMsg);
				loadBalancer.startService();
				IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
				// The master found by the slave is remembered for the next election, or -1 when
				// none is found.
				previousMasterApplicationServerId = (applicationServer == null ? -1 : applicationServer.getID());
			} else {
				loadBalancer = Main.getBean(LoadBalancerMaster.class);
				loadBalancer.initialize(clusterId);
				debugMsg = debugMsg + loadBalancer.getActualApplicationServerId() + "  restart as master";
				log.debug(debugMsg);
				loadBalancer.startService();
				previousMasterApplicationServerId = -1;
			}
			// Writes the chosen role and master ID together with a short stack trace of the
			// caller.
			ExceptionHandler.addToLog("\n" + ABSCalendar.getInstance().getTime() + " LoadBalancingDebug: "
					+ debugMsg + ". new MasterApplicationServerId = " + previousMasterApplicationServerId
					+ ABSStringUtils.getPrintStackTrace(2, -1));
		} else {
			stopLoadBalancer();
		}
		// Passes the new balancer, or null after stopLoadBalancer, to the monitor thread.
		if (updateFailoverProcesses != null) {
			updateFailoverProcesses.setLoadBalancer(loadBalancer);
		}
		log.info("reStartLoadBalancerService completed");
	}

	/**
	 * Starts the service monitoring the failover processes.
	 * This is running on all servers, both slaves and master.
	 */
	private void startUpdateFailoverProcesses() {
		updateFailoverProcesses = Main.getBean(UpdateFailoverProcesses.class);
		updateFailoverProcessesThread = (new AbsThreadFactory("LoadBalancer-UpdateFailoverProcesses")).newThread(updateFailoverProcesses);
		updateFailoverProcessesThread.start();
	}

	/**
	 * Stops the service monitoring the failover processes.
	 * This is running on all servers, both slaves and master.
	 */
	public void stopUpdateFailoverProcesses() {
		if (updateFailoverProcesses == null) return;
		// Signals the monitor to stop, then waits for its thread to end; an interrupt while
		// waiting is restored on the current thread.
		updateFailoverProcesses.stopUpdate();
		try {
			updateFailoverProcessesThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			updateFailoverProcessesThread = null;
		}
	}

	/**
	 * Adds a process to the failover monitoring.
	 * @param pp
	 */
	public void addProcessForUpdateFailover(IPlantProcess pp) {
		// Requires that startUpdateFailoverProcesses has run, since updateFailoverProcesses is
		// used without a null check.
		updateFailoverProcesses.addService(pp);
	}

	/**
	 * When removed, this ensures the service is no longer monitored.
	 * @param pp
	 */
	public void removeProcessForUpdateFailover(IPlantProcess pp) {
		updateFailoverProcesses.removeService(pp);
	}

	/**
	 * Determines the cluster in which the application should run.
	 * @return the cluster ID, or -1 when the server belongs to no cluster
	 */
	public long getAppServerClusterID() {
		ApplicationServer registeredDBObject = appServerConfig.getApplicationServer();
		// Only an AppServerClusterContent with a non-null cluster yields an ID; any other object,
		// or no cluster, gives -1.
		if(registeredDBObject instanceof AppServerClusterContent){
			if (((AppServerClusterContent) registeredDBObject).getAppServerCluster() != null) {
				return ((AppServerClusterContent) registeredDBObject).getAppServerCluster().getID();
			}
		}
		return -1;
	}

	/**
	 * Returns the load balancing service currently running
	 */
	public ILoadBalancerSlave getLoadBalancer() {
		return loadBalancer;
	}

	/**
	 * Checks if this server has to run as master for the service
	 */
	public boolean tryToBecomeMaster(long clusterId) {
		try {
			// The election runs in a database session with the previous master and this host and
			// port; the info refresh afterwards picks up the outcome, and an exception means "not
			// master".
			boolean ret = serverSessionMgr.callInServerSession((mgr) -> {
				return (mgr).tryToBecomeMaster(clusterId, getAppServerClusterID(), previousMasterApplicationServerId,
						appServerConfig.getHostNameUpperCase(), appServerConfig.getPortNumber());
			});
			serverScheduledActions.refreshApplicationServerInfo();
			return ret;
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}

	public void startScheduledProcesses() throws ServerArchipelException {
		// A full restart: every executor is shut down and all resync flags are cleared through the
		// ID 0 signal before rebuilding.
		stopScheduledProcesses();
		setResyncNeeded(false, 0l);
		synchronized (flagSynchronizedScheduledProcesses) {
			try {
				List<PlantProcess> processes = getAllServerProcesses();
				// With no processes the map stays null; refreshServerProcess creates it later when
				// needed.
				if (processes != null && !processes.isEmpty()) {
					scheduledProcesses = new HashMap<Long, ServerLoadBalancer.ScheduledProcess>();
					Iterator<PlantProcess> it = processes.iterator();
					while (it.hasNext()) {
						PlantProcess plantprocess = it.next();
						createAndScheduleProcess(plantprocess);
					}
				}
			} catch (Exception ex) {
				// One failing process aborts scheduling of the ones after it in the list; the
				// exception is handled here and not rethrown.
				ExceptionHandlerServer.handle(ex, SPACE);

			}
		}
	}

	public void stopScheduledProcesses() {
		synchronized (flagSynchronizedScheduledProcesses) {
			if (scheduledProcesses != null) {
				// when not running as master, only the executors below are shut down
				if (loadBalancer instanceof IMasterAppServer) {
					loadBalancer.killAllRunningProcesses();
				}
				// Each process executor is shut down with a 30 * 1000 wait before the map is
				// dropped.
				scheduledProcesses.forEach((k, v) -> {
					ScheduledExecutorService oldExecutor = (v != null ? v.getScheduledExecutorService() : null);
					if (oldExecutor != null) {
						ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30 * 1000);
					}
				});
				scheduledProcesses.clear();
				// Null marks "nothing scheduled", which startScheduledProcesses and
				// refreshServerProcess rely on.
				scheduledProcesses = null;

				String debugMsg = "All scheduled processes terminated";
				log.debug(debugMsg);
				ExceptionHandler.addToLog("\n" + ABSCalendar.getInstance().getTime() + " LoadBalancingDebug: "
						+ debugMsg + ABSStringUtils.getPrintStackTrace(2, -1));
			}
		}
	}

	/** Unless running as slave, (re)schedules the process locally according to op
	 * ('I' insert, 'U' update, 'D' delete).
	 * A slave asks the master for a refresh instead.
	 */
	public void refreshServerProcess(PlantProcess plantprocess, char op) throws ServerArchipelException {
		// Any explicit refresh clears this process's resync flag first.
		setResyncNeeded(false, plantprocess.getID());
		// With no load balancer, processes are scheduled locally just as on a master.
		if (loadBalancer == null || loadBalancer instanceof IMasterAppServer) {
			synchronized (flagSynchronizedScheduledProcesses) {
				if (scheduledProcesses == null) {
					scheduledProcesses = new HashMap<Long, ServerLoadBalancer.ScheduledProcess>();
				}
				// 'U' and 'D' both drop the current executor; 'D' then stops, since the insert
				// step below accepts only 'I' and 'U'.
				if ((op == 'U' || op == 'D') && !scheduledProcesses.isEmpty()) {
					ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
					// search in scheduled processes list for the process to be scheduled
					ScheduledExecutorService oldExecutor = (v != null ? v.getScheduledExecutorService() : null);
					if (oldExecutor != null) {
						ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30 * 1000);
						scheduledProcesses.remove(plantprocess.getID());
					}
					if (op == 'D') {
						ExceptionHandlerServer.addToLogOnly("	" + Timestamp.valueOf(LocalDateTime.now()) + "	Process "
								+ plantprocess.getProcess().getDescription() + " " + plantprocess.toString() + "  is deleted.", 5);
					}
				}
				// Only active processes of this server's cluster are rescheduled, so an update
				// that deactivates a process or moves it elsewhere just unschedules it.
				if ((op == 'I' || op == 'U') && plantprocess.isActive() &&
						plantprocess.getAppServerCluster().getID() == getAppServerClusterID()) {
					createAndScheduleProcess(plantprocess);
				}
			}
		} else{
			// A slave keeps no local timers here and leaves the refresh to the master.
			loadBalancer.informMasterForRefresh(true, false);
		}
	}

	private void createAndScheduleProcess(PlantProcess plantprocess) throws ServerArchipelException {
		// Each process gets its own task and its own single-thread executor.
		TaskScheduledProcess process = new TaskScheduledProcess(plantprocess, loadBalancer);
		ScheduledExecutorService scheduledProcessExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The caller must hold the lock and have created the map.
		if (scheduledProcesses == null) {
			throw new RuntimeException("Internal error. createTimerScheduledProcess(scheduledProcesses==null,...).");
		}
		ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
		// search in scheduled processes list for the process to be scheduled
		ScheduledExecutorService oldExecutor = (v != null ? v.getScheduledExecutorService() : null);
		// Any timer already present for this ID is shut down before being replaced, so at most one
		// executor runs per process.
		if (oldExecutor != null) {
			ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30 * 1000);
			scheduledProcesses.remove(plantprocess.getID());
		}
		Timestamp firstRun = null;
		// A future scheduled time is used as is; a past one is moved on in the database, which
		// returns the next run time.
		if (plantprocess.getScheduledDateTime().after(Timestamp.valueOf(LocalDateTime.now()))) {
			firstRun = plantprocess.getScheduledDateTime();
			ExceptionHandlerServer.addToLogOnly("	" + Timestamp.valueOf(LocalDateTime.now()) + "	Process "
					+ plantprocess.getProcess().getDescription() + " " + plantprocess.toString() + " is scheduled on " + firstRun + ".", 5);
		} else {
			firstRun = serverSessionMgr.callInServerSession((mgr) -> {
				return (mgr).updatePlantProcessForTimeInfo(plantprocess);
			});
		}
		// Delay is firstRun minus now, e.g. firstRun at 10:05:00 and now 10:00:00 gives 300000 ms;
		// the period comes from the process frequency in milliseconds, and a negative delay runs
		// at once.
		ScheduledFuture<?> future = scheduledProcessExecutorService.scheduleAtFixedRate(process,
				firstRun.getTime() - System.currentTimeMillis(),
				plantprocess.getMillisecondsScheduledProcessFrequency(), TimeUnit.MILLISECONDS);
		ScheduledProcess newScheduledProcess = new ScheduledProcess(process, scheduledProcessExecutorService);
		newScheduledProcess.setFutureExecution(future);
		scheduledProcesses.put(plantprocess.getID(), newScheduledProcess);
	}

	/**
	 * We iterate through current scheduled processes for this AppServerCluster
	 * and after we add new scheduled processes.
	 */
	public void updateServerScheduledProcessesList() {
		final String ERROR_MESSAGE = "Failed to updateServerScheduledProcessesList.";
		try {
			List<PlantProcess> allServerClusterProcesses = getAllServerProcesses();
			// A null list from the database stops all local scheduling.
			if (allServerClusterProcesses == null) {
				stopScheduledProcesses();
				return;
			}
			// Process IDs must be unique: toMap throws IllegalStateException on a duplicate key,
			// which the ServerArchipelException catch below does not handle.
			Map<Long, PlantProcess> allServerClusterProcessesMap = allServerClusterProcesses.stream()
					.collect(Collectors.toMap(PersistentObject::getID, process -> process));
			// Computed once per pass so the same DST offset applies to every process in it.
			computeDaylightSaving();
			synchronized (flagSynchronizedScheduledProcesses) {
				if (scheduledProcesses != null && !scheduledProcesses.isEmpty()) {
					// Iterates over a copy because refreshServerProcess adds to and removes from
					// scheduledProcesses; the nested synchronized block is reentrant on the same
					// lock.
					HashMap<Long, ScheduledProcess> copyOfScheduledProcesses = (HashMap<Long, ScheduledProcess>) scheduledProcesses
							.clone();
					copyOfScheduledProcesses.forEach((k, v) -> {
						try {
							TaskScheduledProcess oldTimerScheduledProcess = v.getTaskScheduledProcess();
							PlantProcess oldPlantProcess = oldTimerScheduledProcess.getPlantProcess();
							log.debug(Timestamp.valueOf(LocalDateTime.now()) + " PlantProcess = "
									+ oldPlantProcess.getID() + ", scheduled time: " + oldPlantProcess.getScheduledDateTime()
									+ ", time to next execution: " + (v.getDelay(TimeUnit.MINUTES)) + " minutes");
							// Missing from the database means deleted, so its timer is removed.
							if (!allServerClusterProcessesMap.containsKey(oldPlantProcess.getID())) {
								// The process has been deleted
								refreshServerProcess(oldPlantProcess, 'D');
								return;
							}
							PlantProcess newPlantProcess = allServerClusterProcessesMap.get(oldPlantProcess.getID());
							if (newPlantProcess == null) {
								return;
							}
							// Status 1 on both sides is left alone so a run in progress keeps its
							// timer.
							if (oldPlantProcess.getStatus() == 1 && newPlantProcess.getStatus() == 1) {
								log.debug(Timestamp.valueOf(LocalDateTime.now()) + " Process in progress " + oldPlantProcess.smallInfo());
								return;
							}
							// Only logs; the actual rescheduling is decided by the timestamp check
							// below.
							if (hasToRescheduleForDaylightSavingTime(newPlantProcess)){								 
								ExceptionHandlerServer.addToLogOnly("	Reschedule Process "
										+ newPlantProcess.getProcess().getDescription() + "  due to DST / [ " + newPlantProcess.smallInfo() + " ].", 5);
							}
							if(isResyncNeeded(newPlantProcess.getID())){
								ExceptionHandlerServer.addToLogOnly("	Reschedule Process "
										+ newPlantProcess.getProcess().getDescription() + "  due to process desynchronisation / [ " + newPlantProcess.smallInfo() + " ].", 5);
							}
							// Compares both modification and scheduled timestamps; a change in
							// either counts as a modified process.
							if (0 == ABSDateUtils.compareTimestamps(oldPlantProcess.getModificationTimestamp(),
									newPlantProcess.getModificationTimestamp(), false)
									&& 0 == ABSDateUtils.compareTimestamps(oldPlantProcess.getScheduledDateTime(),
											newPlantProcess.getScheduledDateTime(), false)) {
								// unchanged process: restart the timer only after a DST transition or a desynchronisation
								if (hasToRescheduleForDaylightSavingTime(newPlantProcess) || isResyncNeeded(newPlantProcess.getID())) {
									refreshServerProcess(newPlantProcess, 'U');
								}
							} else {
								// The process has been modified
								refreshServerProcess(newPlantProcess, 'U');
							}

							// Logs a moved schedule for tracing only.
							if (0 != ABSDateUtils.compareTimestamps(oldPlantProcess.getScheduledDateTime(),
									newPlantProcess.getScheduledDateTime(), false)) {
								log.debug(Timestamp.valueOf(LocalDateTime.now()) + " PlantProcess = "
										+ oldPlantProcess.getID() + ", old/new scheduled time = "	+  oldPlantProcess.getScheduledDateTime()
										+ " / " + newPlantProcess.getScheduledDateTime());
							}
						} catch (ServerArchipelException exc1) {
							ExceptionHandlerServer.handleWithLogOnly(exc1, ERROR_MESSAGE);
						}
					});
					copyOfScheduledProcesses.clear();
				}
				if (scheduledProcesses == null) {
					scheduledProcesses = new HashMap<Long, ServerLoadBalancer.ScheduledProcess>();
				}
				// Any database process without a timer goes through the 'I' path, which still
				// filters out inactive and foreign-cluster processes.
				allServerClusterProcessesMap.forEach((k, v) -> {
					try {
						if (!scheduledProcesses.containsKey(k)) {
							refreshServerProcess(v, 'I');
						}
					} catch (ServerArchipelException exc1) {
						ExceptionHandlerServer.handleWithLogOnly(exc1, ERROR_MESSAGE);
					}
				});
			}
		} catch (ServerArchipelException exc) {
			ExceptionHandlerServer.handleWithLogOnly(exc, ERROR_MESSAGE);
		}
	}

	/**
	 * Detects a DST transition since the previous call and sets the hour offset accordingly.
	 */
	private void computeDaylightSaving() {
		try {
			if (isDaylightSavingTimePeriod == null) {
				// The first call only records a baseline, so no transition is reported then.
				isDaylightSavingTimePeriod = TimeZone.getDefault().inDaylightTime(new Date());
			}
			// Reset on every call so the offset stays non-zero only for the single pass that
			// notices the change.
			daylightSavingTimeHourOffset = 0;
			boolean currDaylightSavingTime = TimeZone.getDefault().inDaylightTime(new Date());
			if (currDaylightSavingTime != isDaylightSavingTimePeriod) {
				// For example, previous false and current true gives +1 ("Summer"); previous true
				// and current false gives -1 ("Normal").
				if (!isDaylightSavingTimePeriod && currDaylightSavingTime) {
					daylightSavingTimeHourOffset = 1;
				}
				if (isDaylightSavingTimePeriod && !currDaylightSavingTime) {
					daylightSavingTimeHourOffset = -1;
				}
				isDaylightSavingTimePeriod = currDaylightSavingTime;
				ExceptionHandlerServer.addToLogOnly("	!!!Detected DST transition to "
						+ (daylightSavingTimeHourOffset > 0 ? "Summer" : "Normal") + " hour.", 5);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"FAILED for DST transition within updateServerScheduledProcessesList().");
		}
	}

	private boolean hasToRescheduleForDaylightSavingTime(PlantProcess rescheduledPlantProcess) {
		// Requires both a transition in this pass and a process frequency of at least 20.
		return (daylightSavingTimeHourOffset != 0 && rescheduledPlantProcess.getFrequency() >= 20);
	}

	public boolean isResyncNeeded(long plantProcessId) {
		return desyncProcesses.contains(plantProcessId);
	}

	public void setResyncNeeded(boolean add, long plantProcessId) {
		// setResyncNeeded(false, 0) clears every flag; (true, 42) adds 42 once; (false, 42)
		// removes 42 if present.
		if(!add && plantProcessId == 0){
			desyncProcesses.clear();
		}
		if(add && !desyncProcesses.contains(plantProcessId)){
			desyncProcesses.add(plantProcessId);
		}
		if(!add && desyncProcesses.contains(plantProcessId)){
			desyncProcesses.remove(plantProcessId);
		}
	}
	
	public void setLoadBalancer(ILoadBalancerSlave loadBalancer) {
		this.loadBalancer = loadBalancer;
	}
	
	/**
	 * Keeps a process's task together with the executor and future that run it, so timers can be
	 * replaced or cancelled by process ID.
	 */
	private static class ScheduledProcess {

		private TaskScheduledProcess process;
		private ScheduledExecutorService executor;
		private ScheduledFuture<?> futureExecution;
		
		public ScheduledProcess(TaskScheduledProcess process, ScheduledExecutorService executor) {
			this.process = process;
			this.executor = executor;
		}
		
		public void setFutureExecution(ScheduledFuture<?> futureExecution) {
			this.futureExecution = futureExecution;
		}
		
		public ScheduledExecutorService getScheduledExecutorService() {
			return executor;
		}

		public TaskScheduledProcess getTaskScheduledProcess() {
			return process;
		}
		
		/**
		 * Valid only after setFutureExecution, which createAndScheduleProcess calls right after
		 * scheduling.
		 */
		public long getDelay(TimeUnit unit) {
			return futureExecution.getDelay(unit);
		}
	}
	
	/**
	 * Runs the database work for processes, elections and kill marks.
	 */
	private ServerSessionMgr serverSessionMgr;
	private AppServer appServer;
	private ServerScheduledActions serverScheduledActions;
	private AppServerConfig appServerConfig;
	
}
