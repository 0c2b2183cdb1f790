/*
 * Runs the application server's periodic background work and loads the database-backed caches it
 * depends on. startTimers creates six single-thread scheduled executors, each driving one inner
 * Runnable, and starts the load balancer's scheduled processes only on a master server.
 * startSystemSettingTimer splits the license's plants across a small thread pool and blocks until
 * the latch it hands out reaches zero. stopTimers shuts down all seven executors and then the load
 * balancer's scheduled processes. The cache helpers each wrap one call in a nested server session,
 * and refreshServerCacheFromDatabase runs them in a fixed order, both at the caller's request and
 * every five minutes from TaskUpdateServerCache.
 */
package obvatia.bl.session;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.TaskRefreshTokenCleaner;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSSystemUtils;
import obvatia.util.AbsThreadFactory;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ServerScheduledActions implements IABSServerConfigurationManager {
	/**
	 * Upper bound for the system-settings pool; getNumberOfThreads takes the smaller of this and
	 * the processor count, so 4 cores give 4 threads and 16 cores give 8.
	 */
	public static final int MAX_NUMBER_OF_THREADS = 8;

	private static final Logger log = LogManager.getLogger();

	/**
	 * Each executor is kept in a field so that stopTimers can shut it down later.
	 */
	private ScheduledExecutorService updateServerCacheExecutor;
	private ScheduledExecutorService cleanUpReportParamExecutor;
	private ScheduledExecutorService updateDbLoggingInfoExecutor;
	private ScheduledExecutorService updateServerShutDownTimeExecutor;
	private ScheduledExecutorService imageConversionExecutor;
	private ScheduledExecutorService systemSettingsExecutor;
	private ScheduledExecutorService refreshTokenCleanerExecutor;

	/**
	 * Collaborators shared by the methods below; the inner task classes reach them through the
	 * enclosing instance.
	 */
	private ServerMgr serverMgr;
	private ApplicationAccessMgr applicationAccessMgr;
	private ServerSessionMgr serverSessionMgr;
	private AppServer appServer;
	private AppServerCache appServerCache;
	private RestAppServerCache restAppServerCache;
	private ServerLoadBalancer serverLoadBalancer;
	private AppServerConfig appServerConfig;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * This method starts the timer for TaskCleanUpReportParam that runs the first
	 * time one hour after the next midnight and then repeats every 24 hours.
	 */
	private void startCleanUpReportParamTimer() {
		// Minutes from now until 01:00 of the next calendar day: at 22:30 this is 150, and at
		// 00:30 it is 1470 rather than 30, because the target is always tomorrow's midnight plus
		// one hour.
		Long oneHourAfterMidnight = LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay().plusHours(1),
				ChronoUnit.MINUTES);

		AbsThreadFactory cleanUpReportParamThreadFactory = new AbsThreadFactory("TaskCleanUpReportParam", true);
		cleanUpReportParamExecutor = Executors.newSingleThreadScheduledExecutor(cleanUpReportParamThreadFactory);

		Runnable cleanUpReportParamRunnable = new TaskCleanUpReportParam();
		// The period is 1440 minutes. The task catches its own exceptions, because an uncaught
		// exception would cancel every later run of a fixed-rate schedule.
		cleanUpReportParamExecutor.scheduleAtFixedRate(cleanUpReportParamRunnable, oneHourAfterMidnight, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
	}

	/**
	 * This method starts the timer for TaskUpdateServerShutDownTime that is running every 5 minutes
	 * keeping up to date the information about application server shutdown time to the AppServer class
	 */
	private void startUpdateServerShutDownTimer() {
		AbsThreadFactory updateServerShutDownThreadFactory = new AbsThreadFactory("TaskUpdateServerShutDownTime", true);
		updateServerShutDownTimeExecutor = Executors.newSingleThreadScheduledExecutor(updateServerShutDownThreadFactory);
		Runnable updateServerShutDownTimeRunnable = new TaskUpdateServerShutDownTime();
		// First run comes five minutes after start, then one every five minutes; a run that
		// overruns delays the next instead of overlapping it.
		updateServerShutDownTimeExecutor.scheduleAtFixedRate(updateServerShutDownTimeRunnable, 5, 5, TimeUnit.MINUTES);
	}

	/**
	 * This method starts the timer for refreshing the server cache from the
	 * database and updating the server timestamp and license.
	 */
	private void startUpdateServerCacheTimer() {
		AbsThreadFactory updateServerCacheThreadFactory = new AbsThreadFactory("TaskUpdateServerCache", true);
		updateServerCacheExecutor = Executors.newSingleThreadScheduledExecutor(updateServerCacheThreadFactory);

		Runnable updateServerCacheRunnable = new TaskUpdateServerCache();

		/** update cache every 5 minutes */
		updateServerCacheExecutor.scheduleAtFixedRate(updateServerCacheRunnable, 5, 5, TimeUnit.MINUTES);
	}

	private void startImageConversionTimer() {
		AbsThreadFactory imageConversionThreadFactory = new AbsThreadFactory("ImageConversion", true);
		imageConversionExecutor = Executors.newSingleThreadScheduledExecutor(imageConversionThreadFactory);

		Runnable imageConversionRunnable = new TaskImageConversion();

		/** convert images every 5 minutes */
		imageConversionExecutor.scheduleAtFixedRate(imageConversionRunnable, 5, 5, TimeUnit.MINUTES);
	}

	private void startRefreshTokenCleanerTimer() {
		AbsThreadFactory refreshTokenCleanerThreadFactory = new AbsThreadFactory("TaskRefreshTokenCleaner", true);
		refreshTokenCleanerExecutor = Executors.newSingleThreadScheduledExecutor(refreshTokenCleanerThreadFactory);

		Runnable refreshTokenCleanerRunnable = new TaskRefreshTokenCleaner();

		/** run every 12 hours */
		refreshTokenCleanerExecutor.scheduleAtFixedRate(refreshTokenCleanerRunnable, 0, 12, TimeUnit.HOURS);
	}
	
	/**
	 * Requires a non-empty plantList, which startSystemSettingTimer checks; with no plants
	 * numberOfThreads would be 0 and the modulo in assignJobsForSystemSettingTask would throw. The
	 * map is created once and shared by every round of jobs.
	 */
	public void startSystemSettingTask(List<Plant> plantList, CountDownLatch latch) {
		int numberOfThreads = Math.min(plantList.size(), getNumberOfThreads());
		AbsThreadFactory systemSettingsThreadFactory = new AbsThreadFactory("TaskSystemSettingLoad", true, "SystemSettingsThread");
		ConcurrentHashMap<Plant, Map<String, SystemSettingMin>> systemSettingsAllPlantsMap = new ConcurrentHashMap<>();
		
		// The pool's core size equals the job count per round, and the pool also runs the
		// five-minute scheduling lambda that submits those jobs.
		systemSettingsExecutor = new ScheduledThreadPoolExecutor(numberOfThreads, systemSettingsThreadFactory);

		// Run the Runnable every 5 minutes indefinitely
		int subsetSize = (int) Math.floor((double) plantList.size() / numberOfThreads);
		// Every five minutes, starting now, the lambda submits a fresh set of jobs with the same
		// latch and map. A CountDownLatch that has reached zero stays at zero, so later rounds
		// block no one.
		systemSettingsExecutor.scheduleAtFixedRate(() -> assignJobsForSystemSettingTask(plantList, latch, numberOfThreads, systemSettingsAllPlantsMap, subsetSize), 0, 5,
				TimeUnit.MINUTES);
	}

	/**
	 * Cuts plantList into numberOfThreads contiguous slices that cover it exactly once, with the
	 * first (size % numberOfThreads) slices holding one extra plant.
	 */
	public void assignJobsForSystemSettingTask(List<Plant> plantList, CountDownLatch latch, int numberOfThreads,
			ConcurrentHashMap<Plant, Map<String, SystemSettingMin>> systemSettingsAllPlantsMap, int subsetSize) {
		int extraPlantsToAssign = plantList.size() % numberOfThreads;
		for (int i = 0; i < numberOfThreads; i++) {
			// Offset by the extra plants already handed out: for 10 plants and 4 threads the
			// ranges are [0,3), [3,6), [6,8) and [8,10].
			int fromIndex = i * subsetSize + (i < extraPlantsToAssign ? i : extraPlantsToAssign);
			int toIndex = fromIndex + subsetSize + (i < extraPlantsToAssign ? 1 : 0);
			// subList returns a view backed by plantList, so the list must not change in size
			// while the jobs still read their slices.
			List<Plant> subset = plantList.subList(fromIndex, toIndex);

			// Submit the subset to a TaskSystemSetting with shared access to the
			// ConcurrentHashMap
			TaskSystemSetting systemSettingRunnable = new TaskSystemSetting(subset, systemSettingsAllPlantsMap, latch);
			// The returned Future is dropped, so an exception thrown by a job stays in that Future
			// and is not reported by the pool.
			systemSettingsExecutor.submit(systemSettingRunnable);
		}
	}
	
	/**
	 * The nested session is closed in finally even when the call fails, and the
	 * ServerArchipelException still reaches the caller.
	 */
	public void setPlantsTimezoneHrsDiff() throws ServerArchipelException {
		log.info("setPlantsTimezoneHrsDiff started");

		try {
			// Every cache helper below uses this pattern: open a nested session on the shared
			// server session, make one call, then close it in finally.
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			applicationAccessMgr.setPlantsTimezoneHrsDiff();
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		log.info("setPlantsTimezoneHrsDiff completed");
	}

	/**
	 * The list is fetched outside the lock, so database time does not hold up readers of the flag
	 * cache.
	 */
	private void buildAutoFlagsList() throws ServerArchipelException {
		log.info("buildAutoFlagsList started");

		List<AutomaticFlag> result = null;

		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			result = applicationAccessMgr.getAutomaticFlagsList();
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		synchronized (appServerCache.getFlagSynchronizedAutomaticFlags()) {
			// A null or empty result keeps the cached flags unchanged and returns without logging
			// completion.
			if (result == null || result.isEmpty()) {
				return;
			}

			// The flags are copied into a new list before being stored in the cache.
			appServerCache.setAutomaticFlags(result.stream().collect(Collectors.toList()));
		}

		log.info("buildAutoFlagsList completed");
	}

	/**
	 * A ServerArchipelException here replaces the cache with an empty map and is handled locally,
	 * so only other exceptions escape.
	 */
	private void buildModificationGroupList() throws ServerArchipelException {
		log.info("buildModificationGroupList started");

		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			appServerCache.setModificationGroupsHT(applicationAccessMgr.buildModificationsGroupList());
		} catch (ServerArchipelException e) {
			appServerCache.setModificationGroupsHT(new HashMap<>());
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		log.info("buildModificationGroupList completed");
	}

	/**
	 * Refreshes a cache held by ApplicationAccessMgr instead of storing a result here.
	 */
	private void buildLanguagesList() throws ServerArchipelException {
		log.info("buildLanguagesList started");

		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			applicationAccessMgr.refreshLanguagesCache();
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		log.info("buildLanguagesList completed");
	}

	/**
	 * Same pattern as buildLanguagesList, for the license languages cache.
	 */
	private void buildLicenseLanguagesList() throws ServerArchipelException {
		log.info("buildLicenseLanguagesList started");

		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			applicationAccessMgr.refreshLicenseLanguagesCache();
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		log.info("buildLicenseLanguagesList completed");
	}

	/**
	 * Replaces the cached system-user info with the list fetched in the session.
	 */
	private void buildSysUsersInfoList() throws ServerArchipelException {
		log.info("buildSysUsersInfoList started");

		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			appServerCache.setSysUsersInfo(applicationAccessMgr.getSysUsersInfoList());
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		log.info("buildSysUsersInfoList completed");
	}

	/**
	 * When the business-unit map is empty, the plants are loaded directly; otherwise they are
	 * derived from that map. Because refreshServerCacheFromDatabase calls this before
	 * buildBusinessUnitList, it sees the map left by the previous refresh.
	 */
	private void buildPlantList() throws ServerArchipelException {

		log.info("Build/Refresh PlantList started");

		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			if (restAppServerCache.isBusinessUnitMapNullOrEmpty()) {
				restAppServerCache.setPlants(applicationAccessMgr.loadPlants(null));
			} else {
				restAppServerCache.setPlantsFromBusinessUnitMap();
			}
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Build/Refresh PlantList completed");
	}

	/**
	 * Fills the business-unit cache that the next buildPlantList call reads.
	 */
	private void buildBusinessUnitList() throws ServerArchipelException {

		log.info("Build/Refresh BusinessUnitList started");

		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			restAppServerCache.setBusinessUnits(applicationAccessMgr.getAllBusinessUnitsForServerCache());
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Build/Refresh BusinessUnitList completed");
	}

	/**
	 * Declares no checked exception, so only unchecked errors leave it, after the session is
	 * closed.
	 */
	private void refreshWorkstationList() {
		log.info("Build/Refresh WorkstationList started");
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			restAppServerCache.refreshWorkstationList();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Build/Refresh WorkstationList Completed");

	}

	/**
	 * Same pattern as refreshWorkstationList, for the system-user list.
	 */
	private void refreshSysUserList() {
		log.info("Build/Refresh SysUserList Started");
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			restAppServerCache.refreshSysUserList();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("Build/Refresh SysUserList Completed");
	}

	/**
	 * Looks up the row by upper-case host name and port, forces name and port back to the
	 * configured values, keeps the server key of the current object, and only then swaps the
	 * object in. A failed lookup is only logged and leaves the old object in place.
	 */
	public void refreshApplicationServerInfo() {
		// get the registered Application Server row and store it in appServerConfig,
		// keeping the current server key
		try {
			ApplicationServer as = serverSessionMgr.callInServerSession(mgr -> mgr.getRegisteredServer(appServerConfig.getHostNameUpperCase(), appServerConfig.getPortNumber()));
			as.setServerName(appServerConfig.getHostNameUpperCase());
			as.setServerPort(appServerConfig.getPortNumber());
			as.setServerKey(appServerConfig.getApplicationServer().getServerKey());
			appServerConfig.setApplicationServer(as);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	/**
	 * The steps run in order, and the first exception skips the rest; buildModificationGroupList
	 * is the exception, since it absorbs its own ServerArchipelException.
	 */
	public void refreshServerCacheFromDatabase() throws ServerArchipelException {
		log.info("refreshServerCacheFromDatabase started");
		buildLanguagesList();
		buildLicenseLanguagesList();
		buildSysUsersInfoList();
		buildAutoFlagsList();
		systemSettingsAndModulesMgr.buildDebugSystemSettingsList();
		buildModificationGroupList();
		buildPlantList();
		buildBusinessUnitList();
		refreshSysUserList();
		refreshWorkstationList();
		log.info("refreshServerCacheFromDatabase completed");
	}

	/**
	 * Same nested-session pattern; ApplicationAccessMgr keeps the dialogs cache.
	 */
	public void cacheDialogsList() throws ServerArchipelException {
		log.info("cacheDialogsList started");
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			applicationAccessMgr.cacheDialogsList();
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		log.info("cacheDialogsList completed");
	}

	public void startTimers() throws ServerArchipelException {
		log.info("startTimers started");
		boolean startProcesses = true;

		// instanceof is also false when no load balancer is set, so such a server starts none of
		// the load balancer's scheduled processes.
		startProcesses = serverLoadBalancer.getLoadBalancer() instanceof IMasterAppServer;

		if (startProcesses) {
			serverLoadBalancer.startScheduledProcesses();
		}

		// Run these timers regardless of whether or not the application server is a
		// master.
		startUpdateServerCacheTimer();
		// These timers run on every server. The system-settings pool is not started here but by
		// startSystemSettingTimer.
		startUpdateServerShutDownTimer();
		startCleanUpReportParamTimer();
		startUpdateDatabaseLoggingInfoTimer();
		startImageConversionTimer();
		startRefreshTokenCleanerTimer();

		log.info("startTimers completed");
	}
	
	/**
	 * Builds the plant list from the latest license info and blocks the calling thread until the
	 * latch reaches zero. The latch count equals the number of jobs each round submits, because
	 * both use the same min of plant count and thread count.
	 */
	public void startSystemSettingTimer() {
		log.info("startSystemSettingTimer started");
		
		try {
			List<Plant> plantList = serverMgr.getLatestLicInfo().getPlants().stream()
					.map(temp -> new Plant(temp.getID(), temp.getCode())).collect(Collectors.toList());
			// With no licensed plants nothing is scheduled and the method returns without waiting.
			if (plantList != null && (!plantList.isEmpty())) {
				checkPlantNumberEquality(plantList);

				// Set the number to the minimum between plantList.size() and maxNumberOfThreads
				CountDownLatch latch = new CountDownLatch(Math.min(plantList.size(), getNumberOfThreads()));
				
				log.info("SystemSettings CountDownLatch number of latches {}", latch.getCount());
				
				startSystemSettingTask(plantList, latch);
				waitForTaskSystemSettingLoadThreads(latch);
			}
			
		} catch (ServerArchipelException e) {
			// A failure is only logged; the method still logs completion and returns normally.
			log.error("", e);
		}

		log.info("startSystemSettingTimer completed");
	}
	
	/**
	 * A mismatch only logs a warning; the license list is still used as it is.
	 */
	private void checkPlantNumberEquality(List<Plant> plantList) throws ServerArchipelException {
		int numberOfPlantsInDB = serverSessionMgr.callInServerSession(mgr -> mgr.getNumberOfPlants());
		if (plantList.size() != numberOfPlantsInDB) {
			log.warn(
					"WARNING: Number of plants in the license ({}) and in the database ({}) do not match!",
					plantList.size(), numberOfPlantsInDB);
		}
	}
	
	/**
	 * On interrupt the wait ends early and the interrupt flag is set again, so callers higher up
	 * can still see it.
	 */
	private static void waitForTaskSystemSettingLoadThreads(CountDownLatch latch) {
		try {
			// Wait for all task systemSettings threads to finish
			log.info("Waiting for all TaskSystemSettingLoad threads to finish...");
			latch.await();
			log.info("All TaskSystemSettingLoad threads finished");
		} catch (InterruptedException e) {
			log.error("", e);
			Thread.currentThread().interrupt(); // Restore interrupted state
		}
	}
	
	/**
	 * Never above 8 and never above the processors the JVM reports.
	 */
	private static int getNumberOfThreads() {
		return Math.min(MAX_NUMBER_OF_THREADS, Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Rereads the database logging settings every five minutes, starting five minutes after
	 * startup.
	 */
	private void startUpdateDatabaseLoggingInfoTimer() {
		AbsThreadFactory updateDbLoggingInfoThreadFactory = new AbsThreadFactory("TaskUpdateDatabaseLoggingInfo", true);
		updateDbLoggingInfoExecutor = Executors.newSingleThreadScheduledExecutor(updateDbLoggingInfoThreadFactory);
		Runnable updateDbLoggingInfoRunnable = new TaskUpdateDatabaseLoggingInfo();
		updateDbLoggingInfoExecutor.scheduleAtFixedRate(updateDbLoggingInfoRunnable, 5, 5, TimeUnit.MINUTES);
	}

	/**
	 * Each executor is shut down in turn with a 10,000 ms limit, and the load balancer's scheduled
	 * processes are stopped only after all seven.
	 */
	public void stopTimers() {
		log.info("stopTimers started");
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(updateServerCacheExecutor, TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(cleanUpReportParamExecutor, TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(updateDbLoggingInfoExecutor, TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(updateServerShutDownTimeExecutor, TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(imageConversionExecutor, TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(systemSettingsExecutor, TimeUnit.SECONDS.toMillis(10));
		ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(refreshTokenCleanerExecutor, TimeUnit.SECONDS.toMillis(10));

		serverLoadBalancer.stopScheduledProcesses();
		log.info("stopTimers completed");
	}

	/**
	 * This class represents a Thread that will be used by a Timer that looks to
	 * clean up the ReportParam table.
	 */
	private class TaskCleanUpReportParam implements Runnable {
		@Override
		public void run() {
			try {
				log.info("TaskCleanUpReportParam started");
				// The cleanup runs in the server session through runInServerSession, so this task
				// opens no session of its own.
				serverSessionMgr.runInServerSession(mgr -> mgr.cleanUpReportParam());
				log.info("TaskCleanUpReportParam completed");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			}
		}
	}

	/**
	 * This class represents a Thread that will be used by a Timer that looks to
	 * update server shutdown time to get valid server shutdown time
	 */
	private class TaskUpdateServerShutDownTime implements Runnable {

		@Override
		public void run() {
			try {
				log.info("TaskUpdateServerShutDownTime started");
				/* calling getServerShutDownTime with registered server ID */
				appServer.setServerShutDownTime(serverSessionMgr.callInServerSession(mgr -> mgr.getServerShutDownTime(appServerConfig.getApplicationServer().getID())));

				/*
				 * once a shutdown time is set, stop the load balancer service
				 */
				if (appServer.getServerShutDownTimeObject() != null && serverLoadBalancer.getLoadBalancer() != null) {
					serverLoadBalancer.getLoadBalancer().stopService();
					serverLoadBalancer.setLoadBalancer(null);
				}

				log.info("TaskUpdateServerShutDownTime completed");
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

	}

	/**
	 * This class represents a Thread that will be used by a Timer that looks to
	 * update the cache and check the license.
	 */
	private class TaskUpdateServerCache implements Runnable {
		@Override
		public void run() {
			try {
				log.info("TaskUpdateServerCache started");
				// A top-level session covers the whole run; the helpers' nested sessions open
				// inside it, and it is closed in finally even on failure.
				ServerSessionMgr.startSession(serverSessionMgr.getServerSession());
				updateServerTimestamp();
				serverMgr.updateUI();
				// If the cache refresh throws, the license check below is skipped for this run,
				// and the catch logs the failure.
				updateServerCacheAndProcess();
				serverMgr.checkLicense();
				log.info("TaskUpdateServerCache completed");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			} finally {
				ServerSessionMgr.endSession();
			}
		}

		private void updateServerTimestamp() throws ServerArchipelException {
			try {
				// Skips the update when no server is registered or its ID is not positive.
				if (appServerConfig.getApplicationServer() == null || appServerConfig.getApplicationServer().getID() <= 0) {
					return;
				}

				// Runs before the timestamp write; anything it throws is caught below, which also
				// skips the write.
				appServer.checkAppServerStopped();

				try {
					ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
					applicationAccessMgr.updateServerTimestamp2(appServerConfig.getApplicationServer().getID());
				} finally {
					ServerSessionMgr.endNestedSession();
				}
			} catch (Exception ex) {
				// All failures here are logged and swallowed, so the rest of TaskUpdateServerCache
				// still runs.
				ExceptionHandlerServer.handleWithLogOnly(ex, "Exception in Server Maintenance Task That Update Server Timestamp ");
			}
		}

		/**
		 * Stale sessions are removed first, then the caches and the server row are reloaded before
		 * the load balancer refreshes its service and its list of scheduled processes from them.
		 */
		private void updateServerCacheAndProcess() throws ServerArchipelException {
			log.info("updateServerCacheAndProcess started");
			serverSessionMgr.cleanUpSessions();
			refreshServerCacheFromDatabase();
			refreshApplicationServerInfo();
			serverLoadBalancer.refreshLoadBalancerService();
			serverLoadBalancer.updateServerScheduledProcessesList();
			log.info("updateServerCacheAndProcess completed");
		}
	}

	/**
	 * Opens its own top-level session and closes it in finally, so an exception while reloading
	 * the logging settings leaves no session open.
	 */
	private class TaskUpdateDatabaseLoggingInfo implements Runnable {
		@Override
		public void run() {
			try {
				log.info("TaskUpdateDatabaseLoggingInfo started");
				ServerSessionMgr.startSession(serverSessionMgr.getServerSession());
				appServerConfig.updateDBLoggingSettings();
				log.info("TaskUpdateDatabaseLoggingInfo completed");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			} finally {
				ServerSessionMgr.endSession();
			}
		}
	}
	
	/**
	 * This class represents a Thread that will be used by a Timer that looks to
	 * convert images that are not converted.
	 */
	private class TaskImageConversion implements Runnable {
		@Override
		public void run() {
			try {
				log.info("TaskImageConversion started");
				// Image compression runs through runInServerSession; any exception is caught so
				// the five-minute schedule keeps running.
				serverSessionMgr.runInServerSession(mgr -> mgr.compressImages());
				log.info("TaskImageConversion completed");
			} catch (Exception ex) {
				// The log text includes the exception's own message as well as the exception
				// passed to the handler.
				ExceptionHandlerServer.handleWithLogOnly(ex, "An exception occurred while converting images: " + ex.getMessage());
			}
		}
	}
}
