/*
 * Runs the cluster master side of load balancing on top of the slave behaviour it extends. The
 * master keeps an ID-sorted list of the cluster's application servers, picks executors from it
 * round-robin, and starts each plant process either on itself or on a remote server reached
 * through a bridge. Two worker threads run beside it: one for the failover table and one that
 * watches running processes. becomeMaster starts them and stopService stops them. Processes being
 * watched sit in runningProcesses, which exists only after startMonitorSlaveForProcessExecution
 * has run. Heartbeats from other servers are kept per server ID.
 */
package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.AbsThreadFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class LoadBalancerMaster extends LoadBalancerSlave
implements IMasterAppServer {

	/**
	 * Source of request numbers for startProcess; incrementAndGet means the first number handed
	 * out is 2.
	 */
	private AtomicInteger eequestNumberGenerator = new AtomicInteger(1);

	private List<AppServerClusterContent> allApplicationServers;

	private HashMap<Long, IHeartBeat> latestHeartBeats = new HashMap<>();

	/**
	 * For each request number, the server IDs already handed out, so one request never gets the
	 * same executor twice.
	 */
	private ConcurrentMap<Integer, ArrayList<Long>>foundExecutorsPerRequestnumber =new ConcurrentHashMap<>();
			
	/**
	 * Round-robin cursor over the sorted server list; at -1 the next scan takes the first server
	 * whose ID is above -1.
	 */
	private long lastUsedApplicationServerId = -1;

	private UpdateFailoverMaster updateFailoverMaster;
	private Thread updateFailoverMasterThread;

	private MonitorSlaveForProcessExecution monitorSlaveForProcessExecution;
	private Thread monitorSlaveForProcessExecutionThread;
	
	private ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> runningProcesses;
	
	/**
	 * Static, so one permit serializes startProcess across every LoadBalancerMaster instance in
	 * the JVM, not just this one.
	 */
	private static Semaphore lock = new Semaphore(1);
	
	private ServerLoadBalancer serverLoadBalancer;
	
	private AppServerConfig appServerConfig;

	@Override
	public void initialize(long appServerClusterId) {
		super.initialize(appServerClusterId);
		debug("LoadBalancerMaster.initialize INIT appServerClusterId = " + appServerClusterId);
	}

	@Override
	public void startUpdatingFailoverTable() {
		debug("LoadBalancerMaster.startUpdatingFailoverTable");
		long clusterId = serverLoadBalancer.getAppServerClusterID();
		String serverName = appServerConfig.getApplicationServer().getServerName();
		long serverPort = appServerConfig.getApplicationServer().getServerPort();
		
		updateFailoverMaster = new UpdateFailoverMaster(this);
		AbsThreadFactory updateFailoverMasterThreadFactory = new AbsThreadFactory(
				"LoadBalancer-Master-UpdateFailOverMaster-Cluster: " + clusterId + "-" +serverName+":"+serverPort);
		updateFailoverMasterThread = updateFailoverMasterThreadFactory.newThread(updateFailoverMaster);
		updateFailoverMasterThread.start();
	}

	@Override
	public void stopUpdatingFailoverTable() {
		debug("LoadBalancerMaster.stopUpdatingFailoverTable");
		if (updateFailoverMaster != null) {
			updateFailoverMaster.stop();
		}
		if (updateFailoverMasterThread != null) {
			try {
				// Skipped when the failover thread stops itself, since a thread joining itself
				// would just sit out the whole 5 second timeout.
				if (!updateFailoverMasterThread.equals(Thread.currentThread())) {
					updateFailoverMasterThread.join(5000);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				updateFailoverMasterThread = null;
			}
		}
	}
	
	@Override
	public void startMonitorSlaveForProcessExecution() {
		debug("LoadBalancerMaster.startMonitorSlaveForProcessExecution");
		// runningProcesses is created here, so addProcessForMonitoring and isProcessRunning need
		// this method to have run first.
		runningProcesses = new ConcurrentHashMap<>();
		long clusterId = serverLoadBalancer.getAppServerClusterID();
		String serverName = appServerConfig.getApplicationServer().getServerName();
		long serverPort = appServerConfig.getApplicationServer().getServerPort();

		monitorSlaveForProcessExecution = new MonitorSlaveForProcessExecution(this);
		AbsThreadFactory monitorSlaveForProcessExecutionThreadFactory = new AbsThreadFactory(
				"LoadBalancer-Master-MonitorProcessExecution-Cluster: " + clusterId + "-" + serverName+":"+serverPort);
		monitorSlaveForProcessExecutionThread = monitorSlaveForProcessExecutionThreadFactory.newThread(monitorSlaveForProcessExecution);
		monitorSlaveForProcessExecutionThread.start();
	}

	@Override
	public void stopMonitorSlaveForProcessExecution() {
		debug("LoadBalancerMaster.stopMonitorSlaveForProcessExecution");
		if (monitorSlaveForProcessExecution != null) {
			monitorSlaveForProcessExecution.stop();
		}
		if (monitorSlaveForProcessExecutionThread != null) {
			try {
				// Unlike the failover thread, this join has no timeout and waits until the monitor
				// thread ends.
				monitorSlaveForProcessExecutionThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				monitorSlaveForProcessExecutionThread = null;
			}
		}

	}

	@Override
	public void maintainPlantProcessList() {
		debug("LoadBalancerMaster.maintainPlantProcessList");
		serverLoadBalancer.updateServerScheduledProcessesList();
	}

	@Override
	public void updateListOfAvailableServersInCluster(List<AppServerClusterContent> applicationServers) {
		debug("LoadBalancerMaster.updateListOfAvailableServersInCluster "
				+ (applicationServers == null ? -1 : applicationServers.size()));
		try {
			appServerClusterLock.writeLock().lock();
			// Sorting happens in place on the caller's list.
			if (applicationServers != null) {
				// Rendezzuk az beanket a beazonosito szerint, hogy a kommunikacio az
				// alkalmazasszerverek kozott mindig ugyanabban a sorrendben legyen!
				Collections.sort(applicationServers, new MyComparator());
			}
		} finally {
			// applicationServers ContentBeans-ek
			allApplicationServers = applicationServers;
			appServerClusterLock.writeLock().unlock();
		}
	}

	@Override
	public IAppServerClusterContent getNextAvailableExecutor(int requestNumber, long plantProcesId) {
		debug("LoadBalancerMaster.getNextAvailableExecutor requestNumber = " + requestNumber + ", plantProcesId = "
				+ plantProcesId);
		AppServerClusterContent content = null;
		// The same list object is reused by later calls with this request number, so earlier picks
		// for the request are remembered.
		ArrayList<Long> serverIDsPerRequest = foundExecutorsPerRequestnumber
				.computeIfAbsent(requestNumber, key -> new ArrayList<>());

		try {
			appServerClusterLock.readLock().lock();
			if (allApplicationServers != null) {
				// Az Iteratorral nem lehet sorban lekerdezni a listan levo elemeket!
				// A Comparator segitsegevel az updateListOfAvailableServersInCluster-ben
				// beallitjuk, hogy a beazonositok szerint ID szerint sorbarendezzuk az
				// elemeket!
				// A HashSet nem jo megoldas, mert az epp a HashCode szerint rendezi az
				// elemeket!
				AppServerClusterContent ascc = null;
				int noOfRetries = 0;
				// Each pass takes the first server with an ID above the cursor, or wraps to the
				// first one. It repeats while that server was already used for this request, at
				// most once per server. With IDs [3,5,9] and cursor 5, server 9 is picked; if 9
				// was already used, the next pass finds nothing above 9 and wraps to 3.
				do {
					boolean found = false;
					Iterator<AppServerClusterContent> it = allApplicationServers.iterator();
					while (!found && it.hasNext()) {
						ascc = it.next();
						// A legelso olyan, amelyik nagyobb, mint az utolso, amit elhasznaltunk!!!
						if (lastUsedApplicationServerId < ascc.getID()) {
							found = true;
						}
					}
					// Ha nem talaltunk ilyet, akkor mar nincs, akkor kezdjuk elorol!
					if (!found) {
						// An empty list makes get(0) throw; the catch below logs it and the method
						// returns null.
						ascc = allApplicationServers.get(0);
					}
					lastUsedApplicationServerId = ascc.getID();
					noOfRetries++;
				} while (serverIDsPerRequest.contains(lastUsedApplicationServerId)
						&& noOfRetries < allApplicationServers.size());

				// Every retry hit an already-used server, so no executor is left: return null and
				// reset the cursor so the next scan starts over.
				if (serverIDsPerRequest.contains(lastUsedApplicationServerId)) {
					ascc = null;
					lastUsedApplicationServerId = -1;
				}

				content = ascc;
			}
		} catch (Exception e ) {
			log(e);
		} finally {
			appServerClusterLock.readLock().unlock();
		}
		
		if (content != null) {
			serverIDsPerRequest.add(((IAppServerClusterContent) content).getID());
			// Re-stores the updated list under the same request number.
			foundExecutorsPerRequestnumber.remove(requestNumber);
			foundExecutorsPerRequestnumber.put(requestNumber, serverIDsPerRequest);
		}
		
		return (IAppServerClusterContent) content;
	}


	@Override
	public void monitorPlantProcessExecution(IApplicationServer applicationServer, IPlantProcess plantProcess) {
		// Only logs; nothing is monitored here.
		debug("LoadBalancerMaster.monitorPlantProcessExecution applicationServer = " + applicationServer
				+ ", plantProcess = " + plantProcess);

	}

	@Override
	public void becomeMaster() {
		debug("LoadBalancerMaster BECOME MASTER");
		// Slave setup runs first. Then comes the failover thread, then the monitor thread that
		// creates runningProcesses, and only after that the plant process list update.
		super.becomeMaster();
		startUpdatingFailoverTable();
		startMonitorSlaveForProcessExecution();
		maintainPlantProcessList();
	}

	@Override
	public void startService() {
		debug("Start loadbalancer Master Service");
		becomeMaster();
	}

	@Override
	public void stopService() {
		debug("Stop loadbalancer Master Service");
		// Scheduled processes stop before the worker threads are shut down, and the other servers
		// are told last.
		serverLoadBalancer.stopScheduledProcesses();
		stopMonitorSlaveForProcessExecution();
		stopUpdatingFailoverTable();
		informSlavesThatMasterIsGoingToSleep();
	}

	private void informSlavesThatMasterIsGoingToSleep() {
		debug("LoadBalancerMaster.informSlavesThatMasterIsGoingToSleep");
		try {
			appServerClusterLock.readLock().lock();
			if (allApplicationServers != null) {
				// Sends one MASTER_GOING_TO_SLEEP heartbeat to every listed server except this
				// one. Any reply is discarded.
				IHeartBeat masterHeartBeat = fillHeartBeat(null);
				masterHeartBeat.getStatus().setApplicationServerStatus(ApplicationServerStatus.MASTER_GOING_TO_SLEEP);
				for (AppServerClusterContent appServer : allApplicationServers) {
					if (appServer.getID() != actualApplicationServerId) {
						retrieveSlaveHeartBeat(masterHeartBeat, appServer);
					}
				}
			}

		} finally {
			appServerClusterLock.readLock().unlock();
		}
	}

	private class MyComparator implements Comparator<ApplicationServer> {

		@Override
		public int compare(ApplicationServer o1, ApplicationServer o2) {
			// Null entries sort before all others.
			if (o1 == null) {
				return -1;
			} else if (o2 == null) {
				return 1;
			}
			// o2 != null && o1 != null
			if (o1.getID() < o2.getID()) {
				return -1;
			}
			if (o1.getID() > o2.getID()) {
				return 1;
			}
			return 0;
		}
	}

	@Override
	public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat, ApplicationServer slaveApplicationServer) {
		IHeartBeat hb = null;
		try {
			// The result is null when no remote instance is found or the call throws. When the
			// remote side answers null, a HeartBeat with null status is returned instead, so a
			// reachable server can be told apart from an unreachable one.
			IServerLoadBalancer srvLoadBalancer = getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(
					slaveApplicationServer);
			if (srvLoadBalancer != null) {
				debug("LoadBalancerMaster.retrieveSlaveHeartBeat " + slaveApplicationServer.getServerName() + ":"
						+ slaveApplicationServer.getServerPort());
				hb = srvLoadBalancer.retrieveSlaveHeartBeat(masterHeartBeat);
				if (hb == null) {
					// ToDo: status legyen alapbol not_available!!!
					hb = new HeartBeat();
					hb.setStatus(null);
				}
			}
		} catch (Exception e) {
			log(e);
		}
		return hb;
	}

	@Override
	public void updateHeartBeat(long applicationServerId, IHeartBeat heartBeat) {
		// A null heartbeat just removes the stored entry for that server.
		Long key = Long.valueOf(applicationServerId);
		latestHeartBeats.remove(key);
		if (heartBeat != null) {
			latestHeartBeats.put(key, heartBeat);
		}
	}

	@Override
	public IHeartBeat getLatestHeartBeat(long applicationServerId) {
		Long key = Long.valueOf(applicationServerId);
		return latestHeartBeats.get(key);
	}

	@Override
	public void addProcessForMonitoring(FailOverProcess failOverProcess) {
		// Fresh processes start at the monitor's minimum timestamp.
		LoadBalancerTimestampObject timestampObject = new LoadBalancerTimestampObject(
				MonitorSlaveForProcessExecution.MIN_TIMESTAMP, false);
		addProcessForMonitoring(failOverProcess, timestampObject);
	}
	

	@Override
	public IHeartBeat startProcess(Timestamp startedTime, IPlantProcess plantprocess, boolean startedFromClient)
			throws ServerArchipelException {

		if (startedFromClient) {
			log("Process started manually (plantProces s= " + plantprocess.getID() + ")");
		} else {
			log("Process started scheduled (plantProcess = " + plantprocess.getID() + ")");
		}

		debug("START PROCESS plantprocess = " + plantprocess);
		IHeartBeat heartBeat = null;
		boolean acquired = false;
		try {
			// The permit is held for the whole check-and-start, so two callers cannot both pass
			// isProcessRunning for one process and start it twice.
			lock.acquire();
			acquired = true;
			if (!isProcessRunning(plantprocess.getID())) {
				int actualRequestNumber = eequestNumberGenerator.incrementAndGet();
				ArrayList<Long> appServerIds = new ArrayList<>();
				boolean started = false;
				// Loops over executors until one start succeeds. It gives up with null when no
				// executor is left or when a server comes back a second time. A remote server that
				// can't be reached, or throws, leaves started false, so the next executor is
				// tried.
				while (!started) {
					IAppServerClusterContent processedByApplicationServer = getNextAvailableExecutor(actualRequestNumber,
							plantprocess.getID());
					if (processedByApplicationServer == null) {
						ExceptionHandlerServer.addToLog("There is no available executor for this process!   " + plantprocess);
						return null;
					} else {
						Long key = processedByApplicationServer.getID();
						if (appServerIds.contains(key)) {
							return null;
						} else {
							appServerIds.add(key);
						}
					}
					started = false;
					ApplicationServer applicationServer = new ApplicationServer(processedByApplicationServer.getID());
					// Fills applicationServer from storage before it is stored in the
					// FailOverProcess entry.
					Main.getBean(LoadBalancerMgr.class).loadApplicationServer(applicationServer, this);
					if (processedByApplicationServer.getID() != actualApplicationServerId) {
						// Remote application server
						try {
							IServerLoadBalancer srvLoadBalancer = getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(
									processedByApplicationServer);
							if (srvLoadBalancer != null) {

								PlantProcess pp = (PlantProcess) plantprocess;
								debug("startProcess ID=" + pp.getID() + "  scheduled at="
										+ pp.getScheduledDateTime() + " remotely on " + processedByApplicationServer.getServerName() + ":"
										+ processedByApplicationServer.getServerPort());

								// Registered for monitoring before the remote call. An exception
								// in that call is only logged, and the loop moves on to another
								// server.
								addProcessForMonitoring(new FailOverProcess(pp, applicationServer));
								
								heartBeat = srvLoadBalancer.startProcess(startedTime, plantprocess, startedFromClient);
								
								if (!startedFromClient) {
									// A scheduled run sets the process's next scheduled time once
									// the remote start is done; a manual start leaves the schedule
									// unchanged.
									pp.setScheduledDateTime(Main.getBean(ApplicationAccessMgr.class).computePlantProcessScheduledDateTime(pp));
								}
								
								started = true;
							}
						} catch (Exception e) {
							log(e);
						}

					} else {
						// local
						debug("startProcess on MASTER (" + processedByApplicationServer.getServerName() + ":"
								+ processedByApplicationServer.getServerPort() + ")");
						addProcessForMonitoring(new FailOverProcess((PlantProcess) plantprocess, applicationServer));
						heartBeat = super.startProcess(startedTime, plantprocess, startedFromClient);
						started = true;
					}
				}
				// Clears the executor history for this request once a start succeeds. The early
				// null returns above leave it in place.
				foundExecutorsPerRequestnumber.remove(actualRequestNumber);
				return heartBeat;
			} else {
				debug("PROCESS NOT STARTED! (Process " + plantprocess.getID() + " is already running)");
				// A process that is already running is an error only for manual starts; a
				// scheduled start falls through and returns null.
				if (startedFromClient) {
					throw new ServerArchipelException(
							"PROCESS NOT STARTED! (Process " + plantprocess.getID() + " is already running)");
				}
			}
		} catch (InterruptedException e) {
			// After an interrupt while waiting for the permit, the flag is restored and null is
			// returned.
			Thread.currentThread().interrupt();
		} finally {
			// Released only when acquired, so an interrupted acquire never hands back a permit it
			// never took.
			if (acquired) {
				lock.release();
			}
		}
		return heartBeat;

	}

	@Override
	public void addProcessForMonitoring(FailOverProcess plantProcess, LoadBalancerTimestampObject timestampObject) {
		runningProcesses.put(plantProcess, timestampObject);
		log("MASTER ADD_PROCESSFORMONITORING: " + plantProcess);
	}
	
	/**
	 * True only when a failover record exists in the database and this master also holds a
	 * matching entry. The lookup key is a FailOverProcess built from the ID alone, so the match
	 * depends on FailOverProcess equality.
	 */
	public boolean isProcessRunning(long plantProcessId) {
		FailOverProcess currentRunningProcess = null;
		currentRunningProcess = Main.getBean(LoadBalancerMgr.class).loadFailOverProcess(plantProcessId);
		log("MASTER ISRUNNING_PROCESSFORMONITORING in database = " + (currentRunningProcess == null ? "false" : "true") + " : " + plantProcessId);
		log("MASTER ISRUNNING_PROCESSFORMONITORING on master = " + runningProcesses.containsKey(new FailOverProcess(plantProcessId)) + " : " + plantProcessId);
		
		if (currentRunningProcess == null) {
			return false;
		}
		
		return runningProcesses.containsKey(new FailOverProcess(plantProcessId));
	}

	@Override
	public void removeProcessForMonitoring(FailOverProcess plantProcess) {
		runningProcesses.remove(plantProcess);
		log("MASTER REMOVE_PROCESSFORMONITORING: " + plantProcess);
	}

	@Override
	public ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> getRunningProcesses() {
		return runningProcesses;
	}
	
}
