package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.TaskScheduledProcessExecution;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.spring.IABSInjectable;
import obvatia.util.AbsThreadFactory;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The load balancer of an application server that is not the master of its cluster. It runs the
 * plant processes the master starts on it, each on its own thread, reports them with each
 * heartbeat, and watches the master: when the master's failover record is not renewed for
 * MASTER_TIMEOUT_MILLI_SECONDS, or the master says it goes to sleep, the server tries to become
 * master itself.
 */
@Service
@Primary
@Scope("prototype")
public class LoadBalancerSlave implements ILoadBalancerSlave, IABSInjectable {

	private static final Logger logger = LogManager.getLogger("loadbalancer");

	public static final int WAIT_MILLI_SECONDS = 30000;
	/**
	 * 3 × 30 000 ms = 90 000 ms: three check rounds without renewal before this server takes over.
	 */
	public static final int MASTER_TIMEOUT_MILLI_SECONDS = 3 * WAIT_MILLI_SECONDS;

	protected final ReentrantReadWriteLock appServerClusterLock = new ReentrantReadWriteLock();
	/**
	 * Both ids are -1 until initialize sets them.
	 */
	protected long actualApplicationServerId = -1;
	protected long appServerClusterId = -1;
	/**
	 * Volatile because the watcher thread reads it without a lock; true until startService.
	 */
	private volatile boolean stopped = true;

	/**
	 * Once true, the watcher ends and a sleeping master no longer triggers a takeover.
	 */
	private volatile boolean master = false;
	/**
	 * Set by informMasterForRefresh and cleared when a heartbeat reports it.
	 */
	private volatile boolean plantProcessListNeedsRefresh = false;
	/**
	 * Keyed by plant process id; heartbeats, kills and the process threads change it at once.
	 */
	private final Map<Long, RunningProcess> runningProcesses = new ConcurrentHashMap<>();
	/**
	 * Notified only to end the watcher early, on stop or becomeMaster.
	 */
	private final Object masterWatchMonitor = new Object();
	private Thread masterWatchThread;

	protected AppServerConfig appServerConfig;
	protected ServerLoadBalancer serverLoadBalancer;
	protected ServerSessionMgr serverSessionMgr;

	/** A plant process running here, with the time it was last seen running. */
	private static final class RunningProcess {
		private final IPlantProcess plantProcess;
		/**
		 * Each run has its own execution, so killProcess ends only that run.
		 */
		private final TaskScheduledProcessExecution execution = new TaskScheduledProcessExecution();

		RunningProcess(IPlantProcess plantProcess) {
			this.plantProcess = plantProcess;
		}
	}

	@Override
	public void initialize(long appServerClusterId) {
		this.appServerClusterId = appServerClusterId;
		// appServerConfig must already be injected.
		this.actualApplicationServerId = appServerConfig.getApplicationServer().getID();
		debug("LoadBalancerSlave.initialize appServerClusterId = " + appServerClusterId + ", applicationServerId = " + actualApplicationServerId);
	}

	@Override
	public void startService() {
		debug("Start loadbalancer Slave Service");
		// Cleared before the thread starts, or the watcher loop would end at once.
		stopped = false;
		masterWatchThread = new AbsThreadFactory("LoadBalancer-Slave-WatchMaster-Cluster: " + appServerClusterId).newThread(this::watchMaster);
		masterWatchThread.start();
	}

	@Override
	public void stopService() {
		debug("Stop loadbalancer Slave Service");
		// The flag is set before the notify so the woken watcher sees it and returns.
		stopped = true;
		synchronized (masterWatchMonitor) {
			masterWatchMonitor.notifyAll();
		}
	}

	@Override
	public void becomeMaster() {
		debug("LoadBalancerSlave.becomeMaster: the master is no longer watched");
		master = true;
		synchronized (masterWatchMonitor) {
			masterWatchMonitor.notifyAll();
		}
	}

	/**
	 * Until stopped: every WAIT_MILLI_SECONDS, reads when the master last renewed its failover
	 * record; a master silent for longer than MASTER_TIMEOUT_MILLI_SECONDS, or no master at all,
	 * makes this server try to become master.
	 */
	private void watchMaster() {
		while (!stopped) {
			synchronized (masterWatchMonitor) {
				try {
					// The wait is bounded, so the master is checked every 30 s even without a
					// notify.
					masterWatchMonitor.wait(WAIT_MILLI_SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops watching.
					Thread.currentThread().interrupt();
					return;
				}
			}
			// The wake-up may come from stopService or becomeMaster, so the flags are checked
			// before the master is.
			if (stopped || master) {
				return;
			}
			try {
				Timestamp masterAccess = Main.getBean(LoadBalancerMgr.class).getMasterAccessTimestamp(this);
				// With no master at all the server takes over; a master with no access time yet is
				// left alone. Example: last access 100 000 ms ago > 90 000 ms, so take over.
				if (getMasterInMyCluster() == null || (masterAccess != null
						&& System.currentTimeMillis() - masterAccess.getTime() > MASTER_TIMEOUT_MILLI_SECONDS)) {
					log("The master of cluster " + appServerClusterId + " does not answer: trying to become master");
					// The watcher ends here; the restart decides what this server becomes.
					serverLoadBalancer.reStartLoadBalancerService(false);
					return;
				}
			} catch (ServerArchipelException e) {
				// A failed read is only logged; the next round tries again.
				log(e);
			}
		}
	}

	@Override
	public long getActualApplicationServerId() {
		return actualApplicationServerId;
	}

	@Override
	public long getAppServerClusterId() {
		return appServerClusterId;
	}

	@Override
	public IApplicationServer getMasterInMyCluster() {
		return Main.getBean(LoadBalancerMgr.class).getMasterInCluster(appServerClusterId, this);
	}

	/**
	 * Answers the master's heartbeat. A master that goes to sleep leaves the cluster without
	 * master, so this server tries to become master.
	 */
	@Override
	public IHeartBeat getSlaveHeartBeat(IHeartBeat masterHeartBeat) {
		// Only a server that is not master yet reacts, and only to a status that is present.
		if (!master && masterHeartBeat != null && masterHeartBeat.getStatus() != null
				&& masterHeartBeat.getStatus().getApplicationServerStatus() == ApplicationServerStatus.MASTER_GOING_TO_SLEEP) {
			// Restarts on a thread of its own so the master gets its answer without waiting for
			// the takeover.
			new AbsThreadFactory("LoadBalancer-Slave-TakeOver").newThread(() -> serverLoadBalancer.reStartLoadBalancerService(false)).start();
		}
		// The answer is this server's own heartbeat, takeover or not.
		return fillHeartBeat(null);
	}

	/**
	 * This server's heartbeat: running, the plant processes it runs (seen now), and whether the
	 * master must read the plant processes again (asked once).
	 */
	@Override
	public IHeartBeat fillHeartBeat(ApplicationServer applicationServer) {
		ApplicationServerStatus status = new ApplicationServerStatus();
		status.setPlantProcessListNeedsRefresh(plantProcessListNeedsRefresh);
		// Reported once, then cleared, so a refresh is asked for in a single heartbeat.
		plantProcessListNeedsRefresh = false;
		// All processes get the same time: being listed means running now.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (RunningProcess running : runningProcesses.values()) {
			status.getPlantProcessStatuses().add(new PlantProcessStatus(running.plantProcess, now));
		}
		return new HeartBeat(status);
	}

	@Override
	public void informMasterForRefresh(boolean plantProcessListChanged, boolean applicationServersChanged) {
		// The OR keeps a pending request until a heartbeat reports it; false arguments never clear
		// it.
		plantProcessListNeedsRefresh = plantProcessListNeedsRefresh || plantProcessListChanged || applicationServersChanged;
	}

	/**
	 * Runs the plant process here on a thread of its own; a process already running here is not
	 * started twice.
	 */
	@Override
	public IHeartBeat startProcess(Timestamp startedTime, IPlantProcess plantProcess, boolean startedFromClient) throws ServerArchipelException {
		if (runningProcesses.containsKey(plantProcess.getID())) {
			throw new ServerArchipelException("Process " + plantProcess.getID() + " is already running on this server", "");
		}
		// A PlantProcess is used as given; any other implementation is loaded by id in a server
		// session.
		PlantProcess loaded = plantProcess instanceof PlantProcess ? (PlantProcess) plantProcess
				: serverSessionMgr.callInServerSession(mgr -> mgr.genericLoad(plantProcess.getID(), PlantProcess.class));
		// Registered, with its failover record, before the thread starts, so the returned
		// heartbeat already lists it.
		RunningProcess running = new RunningProcess(plantProcess);
		runningProcesses.put(plantProcess.getID(), running);
		serverLoadBalancer.addProcessForUpdateFailover(plantProcess);
		debug("startProcess " + plantProcess.getID() + " started at " + startedTime + (startedFromClient ? " by a client" : ""));
		new AbsThreadFactory("PlantProcess-" + plantProcess.getID()).newThread(() -> {
			try {
				// Runs in a session made for the process's plant.
				running.execution.doRun(serverSessionMgr.createDummySession(loaded.getPlant()), loaded, null, false);
			} catch (Exception e) {
				// A failure is only logged; the cleanup below still runs.
				log(e, "Plant process " + plantProcess.getID() + " failed");
			} finally {
				// Removes only this run's entry, not one a later start put under the same id after
				// a kill.
				runningProcesses.remove(plantProcess.getID(), running);
				// The failover record stays while another run of the same id is registered.
				if (!runningProcesses.containsKey(plantProcess.getID())) {
					serverLoadBalancer.removeProcessForUpdateFailover(plantProcess);
				}
			}
		}).start();
		return fillHeartBeat(null);
	}

	@Override
	public IHeartBeat killProcess(long plantProcessId) {
		// Removed first, so the returned heartbeat no longer lists it; the process thread then
		// drops the failover record when it ends.
		RunningProcess running = runningProcesses.remove(plantProcessId);
		if (running != null) {
			log("Kill process " + plantProcessId);
			// An unknown id kills nothing, yet a heartbeat is still returned.
			running.execution.killExecution();
		}
		return fillHeartBeat(null);
	}

	@Override
	public void killAllRunningProcesses() {
		// The concurrent map's key view allows killProcess to remove entries while it is iterated.
		for (Long plantProcessId : runningProcesses.keySet()) {
			killProcess(plantProcessId);
		}
	}

	/**
	 * The load balancer of the server, called through its remote bridge without a session; this
	 * server's own for itself; null when the server cannot be reached.
	 */
	@Override
	public IServerLoadBalancer getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(IApplicationServer applicationServer) {
		// This server answers for itself locally, without a remote call.
		if (applicationServer.getID() == actualApplicationServerId) {
			return serverLoadBalancer;
		}
		try {
			var bridge = ProxyAppServerCommon.retrieveRemoteBridge(true, applicationServer.getServerName(), applicationServer.getServerPort());
			// Every call on the returned proxy is forwarded through the bridge's invoke.
			return (IServerLoadBalancer) Proxy.newProxyInstance(IServerLoadBalancer.class.getClassLoader(),
					new Class<?>[] { IServerLoadBalancer.class }, new RemoteBridgeProxy(IServerLoadBalancer.class, bridge::invoke, null, null, null));
		} catch (Exception e) {
			log(e, "Application server " + applicationServer.getServerName() + ":" + applicationServer.getServerPort() + " not reachable");
			// Callers get null, not an exception, for a server that cannot be reached.
			return null;
		}
	}

	@Override
	public void debug(String message) {
		logger.debug(message);
	}

	@Override
	public void log(String message) {
		logger.info(message);
	}

	@Override
	public void log(Exception e) {
		// Logged with an empty message.
		log(e, "");
	}

	@Override
	public void log(Exception e, String message) {
		logger.warn(message, e);
		// Besides the load balancing log, the exception also goes to the server's exception
		// handler.
		ExceptionHandlerServer.handleWithLogOnly(e, message);
	}
}
