package obvatia.bl.session;

import java.io.IOException;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.DTODialogInfo;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Batch;
import obvatia.bl.scan.BatchJob;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.Holder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The sessions of the server. Each thread works in the session on top of its session stack
 * (startSession / startNestedSession) and in the transaction on top of its transaction stack,
 * which the @AbsTransactional handling fills. The bean keeps the list of logged-in sessions, the
 * server's own session, and the locks that sessions hold on batches and import processes.
 */
@Service
public class ServerSessionMgr {

	private static final Logger log = LogManager.getLogger();

	/**
	 * withInitial means get never returns null. Outside any session the stack is empty.
	 */
	private static final ThreadLocal<LinkedList<Holder<Session>>> currentSession = ThreadLocal.withInitial(LinkedList::new);
	/**
	 * This stack has no initial value. It is made on the first push and removed when empty, so a
	 * pooled thread keeps no stack.
	 */
	private static final ThreadLocal<LinkedList<Transaction>> currentTransactions = new ThreadLocal<>();
	private static final ThreadLocal<DTODialogInfo> currentDialog = new ThreadLocal<>();
	private static final ThreadLocal<List<String>> openedDialogsInReadOnlyMode = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> isFromClient = new ThreadLocal<>();

	private final List<Session> allSessions = new CopyOnWriteArrayList<>();
	private final Map<String, Long> lastAccess = new ConcurrentHashMap<>();
	private final AtomicLong sessionIDs = new AtomicLong(0);
	private Session serverSession;

	/** Batches added per session: [added batch, its master batch]. */
	private final Map<Session, Batch[]> addedBatches = new ConcurrentHashMap<>();
	/** Sessions holding the add lock, with the master batch they lock. */
	private final Map<Session, Batch> batchAddLocks = new ConcurrentHashMap<>();

	private ServerMgr serverMgr;
	private AppServerConfig appServerConfig;
	private DatabaseSettingsCache databaseSettingsCache;

	/*
	 * The session and transaction of the calling thread.
	 */

	public static ThreadLocal<LinkedList<Holder<Session>>> getCurrentSessionObject() {
		return currentSession;
	}

	/**
	 * The session the thread works in, null outside any session.
	 */
	public static Session getCurrentSession() {
		LinkedList<Holder<Session>> stack = currentSession.get();
		// push adds at the head, so peek gives the session started last.
		return stack.isEmpty() ? null : stack.peek().value;
	}

	public static long getCurrentSysUserID() {
		Session session = getCurrentSession();
		// Gives 0 outside a session or when the session has no user.
		return session == null || session.getSysUserProfile() == null ? 0 : session.getSysUserProfile().getID();
	}

	/**
	 * Makes the session the only one of the thread.
	 */
	public static void startSession(Session session) {
		// Any nested sessions of the thread are dropped.
		LinkedList<Holder<Session>> stack = new LinkedList<>();
		stack.push(new Holder<>(session));
		currentSession.set(stack);
	}

	public static void endSession() {
		currentSession.remove();
	}

	/**
	 * Works in the session until endNestedSession, then again in the one before.
	 */
	public static void startNestedSession(Session session) {
		currentSession.get().push(new Holder<>(session));
	}

	public static void endNestedSession() {
		LinkedList<Holder<Session>> stack = currentSession.get();
		if (!stack.isEmpty()) {
			// After the last pop the thread-local is removed. The next get starts a new empty
			// stack.
			stack.pop();
		}
		if (stack.isEmpty()) {
			currentSession.remove();
		}
	}

	/**
	 * The transaction the thread works in.
	 * @throws IllegalStateException outside any transaction
	 */
	public static Transaction getCurrentTransaction() {
		// Throws rather than returning null, so work done outside a transaction fails at once.
		LinkedList<Transaction> stack = currentTransactions.get();
		if (stack == null || stack.isEmpty()) {
			throw new IllegalStateException("No transaction is bound to thread " + Thread.currentThread().getName());
		}
		return stack.peek();
	}

	public static int getTransactionsNumber() {
		LinkedList<Transaction> stack = currentTransactions.get();
		return stack == null ? 0 : stack.size();
	}

	public static void pushTransaction(Transaction transaction) {
		LinkedList<Transaction> stack = currentTransactions.get();
		if (stack == null) {
			stack = new LinkedList<>();
			currentTransactions.set(stack);
		}
		stack.push(transaction);
	}

	public static void popTransaction() {
		LinkedList<Transaction> stack = currentTransactions.get();
		if (stack != null && !stack.isEmpty()) {
			stack.pop();
		}
		if (stack != null && stack.isEmpty()) {
			// Removed once empty, so the next push starts a new stack.
			currentTransactions.remove();
		}
	}

	public static void setCurrentDialog(DTODialogInfo dialog) {
		currentDialog.set(dialog);
	}

	public static DTODialogInfo getCurrentDialog() {
		return currentDialog.get();
	}

	public static void removeCurrentDialog() {
		currentDialog.remove();
	}

	public static void setOpenedDialogsInReadOnlyMode(List<String> dialogs) {
		openedDialogsInReadOnlyMode.set(dialogs);
	}

	public static List<String> getOpenedDialogsInReadOnlyMode() {
		List<String> dialogs = openedDialogsInReadOnlyMode.get();
		// Without a list set, each call gets a new empty list. Changes to it are not kept.
		return dialogs == null ? new ArrayList<>() : dialogs;
	}

	public static void removeOpenedDialogsInReadOnlyMode() {
		openedDialogsInReadOnlyMode.remove();
	}

	public static void setIsFromClient(Boolean fromClient) {
		isFromClient.set(fromClient);
	}

	public static boolean isFromClient() {
		// An unset value counts as false.
		return Boolean.TRUE.equals(isFromClient.get());
	}

	public static void removeIsFromClientThreadLocalVar() {
		isFromClient.remove();
	}

	/*
	 * The sessions of the server.
	 */

	public long generateSessionID() {
		// IDs start at 1 and are unique within this run of the server.
		return sessionIDs.incrementAndGet();
	}

	public List<Session> getAllSessions() {
		return allSessions;
	}

	public Session getServerSession() {
		return serverSession;
	}

	public void setServerSession(Session serverSession) {
		this.serverSession = serverSession;
	}

	/**
	 * The session the server does its own work in, under the server user.
	 */
	public Session createServerSession() {
		// The server user has ID 0.
		SysUserProfile serverUser = new SysUserProfile(0);
		serverUser.setName("SERVER");
		serverUser.setFullName("Application server");
		serverUser.setServerSession(true);
		Session session = new Session(generateSessionID(), serverUser, false, null, appServerConfig.getHostName(), appServerConfig.getPortNumber());
		session.setType(SessionType.REGULAR);
		return session;
	}

	/**
	 * A session under the server user for work done for a plant (null for none), e.g. a plant process;
	 * it speaks the plant's language, else the server session's.
	 */
	public Session createDummySession(Plant plant) {
		// serverSession must be set before this is called. Its language is the default.
		Session session = new Session(generateSessionID(), serverSession.getSysUserProfile(), false, null, null, 0);
		session.updateCurrentLanguage(serverSession.getCurrentLanguage());
		if (plant != null) {
			BusinessUnit businessUnit = new BusinessUnit();
			businessUnit.setPlant(plant);
			session.updateBusinessUnit(businessUnit);
			try {
				// The plant's language is read in the server session, nested, so the session of
				// the caller is in force again afterwards.
				Language language = callInServerSession(mgr -> {
					Language ofPlant = mgr.genericLoad(plant.getID(), Plant.class).getLanguage();
					// A plant without a language keeps the server session's language.
					return ofPlant == null ? null : mgr.getLanguageForId(ofPlant.getID());
				});
				if (language != null) {
					session.updateCurrentLanguage(language);
				}
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "The language of plant " + plant.getID() + " could not be read");
			}
		}
		return session;
	}

	/**
	 * A session for work done in the background on behalf of the given one: same user,
	 * workstation, business unit and language, but its own ID and locks.
	 */
	public Session createNewDummySessionFromSession(Session session) {
		// The dummy shares the profile and workstation objects of the given session.
		Session dummy = new Session(generateSessionID(), session.getSysUserProfile(), session.isConversion(), session.getWorkstation(),
				session.getIPAddress(), session.getPortClient());
		dummy.updateBusinessUnit(session.getCurrentBusinessUnit());
		dummy.updateCurrentLanguage(session.getCurrentLanguage());
		dummy.setCurrentLanguageForMenu(session.getCurrentLanguageForMenu());
		dummy.setCurrentPlantDepartmentID(session.getCurrentPlantDepartmentID());
		dummy.setType(session.getType());
		return dummy;
	}

	/**
	 * The logged-in session of the UUID, null when there is none (anymore).
	 */
	public Session getSessionByUUID(String sessionUUID) {
		for (Session session : allSessions) {
			if (session.getSessionUUID().equals(sessionUUID)) {
				// Every lookup counts as access. cleanUpSessions measures idle time from this.
				lastAccess.put(sessionUUID, System.currentTimeMillis());
				return session;
			}
		}
		return null;
	}

	/**
	 * The open transparent session of the user on the workstation from the address, if any.
	 */
	public Session getExistingTransparentSession(long sysUserID, long workstationID, String ipAddress) {
		for (Session session : allSessions) {
			if (session.getType() == SessionType.TRANSPARENT && session.getSysUserProfile() != null
					&& session.getSysUserProfile().getID() == sysUserID && session.getWorkstationID() == workstationID
					&& java.util.Objects.equals(session.getIPAddress(), ipAddress)) {
				return session;
			}
		}
		return null;
	}

	/**
	 * The sessions of logged-in users, the server's own not counted.
	 */
	public long getActiveConnectionsCount() {
		// The server session is left out by identity.
		return allSessions.stream().filter(s -> s != serverSession).count();
	}

	/**
	 * Ends the session: its locks are given back and its user leaves the server's list.
	 */
	public void logout(String sessionUUID) {
		// The list is copy-on-write, so removing inside the loop is allowed. Every session with
		// the UUID is logged out.
		for (Session session : allSessions) {
			if (session.getSessionUUID().equals(sessionUUID) && session != serverSession) {
				allSessions.remove(session);
				lastAccess.remove(sessionUUID);
				addedBatches.remove(session);
				batchAddLocks.remove(session);
				serverMgr.removeUser(session.getObjectID());
				log.info("Session logout. " + session);
			}
		}
	}

	/**
	 * Ends the session whether it is still listed or was taken off the list already; with
	 * removeUser its user also leaves the server's list of users.
	 */
	public void logout(Session session, boolean removeUser) {
		// The server session is never logged out.
		if (session == null || session == serverSession) {
			return;
		}
		allSessions.remove(session);
		if (session.getSessionUUID() != null) {
			lastAccess.remove(session.getSessionUUID());
		}
		addedBatches.remove(session);
		batchAddLocks.remove(session);
		if (removeUser) {
			serverMgr.removeUser(session.getObjectID());
		}
		log.info("Session logout. " + session);
	}

	/**
	 * Logs out the transparent (web and mobile) sessions idle for longer than the connection
	 * timeout of the server.
	 */
	public void cleanUpSessions() {
		// For example, a timeout of 30 minutes gives 1,800,000 ms. A timeout of zero or less
		// switches the cleanup off.
		long timeoutMillis = appServerConfig.getAppConnTimeoutMin() * 60_000L;
		if (timeoutMillis <= 0) {
			return;
		}
		long now = System.currentTimeMillis();
		for (Session session : allSessions) {
			if (session.getType() != SessionType.TRANSPARENT) {
				continue;
			}
			// A session never looked up gets the current time as its first access. It is timed
			// from the first cleanup that sees it.
			Long last = lastAccess.putIfAbsent(session.getSessionUUID(), now);
			if (last != null && now - last > timeoutMillis) {
				logout(session.getSessionUUID());
			}
		}
	}

	public void setStationName(long sessionID, String stationName) throws ServerArchipelException {
		for (Session session : allSessions) {
			if (session.getObjectID() == sessionID) {
				serverMgr.updateUser(sessionID, stationName);
				return;
			}
		}
		throw new ServerArchipelException("No session " + sessionID + " on this server", "");
	}

	/**
	 * The level of the server log from the server settings (ServerLogLevel): 1 shows time and
	 * memory at each login.
	 */
	public int getServerLogLevel() {
		try {
			// Gives 0 when the setting is absent or the file cannot be read.
			return Integer.parseInt(serverMgr.getRefreshedPropertiesFile().getProperty("ServerLogLevel", "0").trim());
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Logs the message when the extra logging of scans is switched on in the database settings.
	 */
	public void logMessage(Logger logger, String message) {
		if (databaseSettingsCache.isScansExtraloggingEnabled()) {
			logger.info(message);
		}
	}

	/*
	 * Work in the server session.
	 */

	/**
	 * A call made to the application access manager in the server session.
	 */
	@FunctionalInterface
	public interface ServerSessionCall<R> {
		R call(ApplicationAccessMgr mgr) throws Exception;
	}

	@FunctionalInterface
	public interface ServerSessionRun {
		void run(ApplicationAccessMgr mgr) throws Exception;
	}

	public <R> R callInServerSession(ServerSessionCall<R> call) throws ServerArchipelException {
		// The server session is started nested, and finally restores the caller's session even
		// when the call fails.
		startNestedSession(serverSession);
		try {
			return call.call(Main.getBean(ApplicationAccessMgr.class));
		} catch (Exception e) {
			// Any exception goes to handle. null is returned only when handle returns normally.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			endNestedSession();
		}
	}

	public void runInServerSession(ServerSessionRun run) throws ServerArchipelException {
		callInServerSession(mgr -> {
			run.run(mgr);
			return null;
		});
	}

	/*
	 * Locks held by sessions.
	 */

	public boolean isBatchJobLockedByAnotherSession(BatchJob batchJob, Session session) {
		for (Session other : allSessions) {
			// Sessions are compared by identity and batch jobs by ID. A null batch job is never
			// locked.
			if (other != session && other.getCurrentBatchJob() != null && batchJob != null
					&& other.getCurrentBatchJob().getID() == batchJob.getID()) {
				return true;
			}
		}
		return false;
	}

	public void checkIfBatchJobIsLockedByAnotherSession(BatchJob batchJob, Session session) throws ServerArchipelException {
		if (isBatchJobLockedByAnotherSession(batchJob, session)) {
			throw new ServerArchipelException("Batch job " + batchJob.getID() + " is in use in another session", "");
		}
	}

	public void setAddedBatch(Session session, Batch batch, Batch masterBatch) {
		if (batch == null) {
			addedBatches.remove(session);
		} else {
			// The entry is stored as [added batch, its master batch]. A null batch clears the
			// session's entry.
			addedBatches.put(session, new Batch[] { batch, masterBatch });
		}
	}

	/**
	 * The batch another session added last, whatever its master batch.
	 */
	public Batch getAddedBatchByAnotherSession(Session session) {
		return getAddedBatchByAnotherSession(session, null);
	}

	/**
	 * The batch another session added under the master batch (any master for null).
	 */
	public Batch getAddedBatchByAnotherSession(Session session, Batch forBulkMaster) {
		for (Map.Entry<Session, Batch[]> entry : addedBatches.entrySet()) {
			Batch master = entry.getValue()[1];
			// When several sessions match, the one returned depends on the iteration order of the
			// map.
			if (entry.getKey() != session && (forBulkMaster == null || (master != null && master.getID() == forBulkMaster.getID()))) {
				return entry.getValue()[0];
			}
		}
		return null;
	}

	public void setBatchAddLocked(Session session, Batch masterBatch, boolean lock) {
		if (lock) {
			batchAddLocks.put(session, masterBatch);
		} else {
			batchAddLocks.remove(session);
		}
	}

	/**
	 * Whether another session holds the lock for adding batches.
	 */
	public boolean isBatchAddLocked(Session session) {
		// The session's own lock does not count.
		return batchAddLocks.keySet().stream().anyMatch(s -> s != session);
	}

	/**
	 * Who holds the lock for adding batches, when another session does: its session ID, the
	 * user and the workstation; null otherwise.
	 */
	public DTOCode getBatchLockedInfo(Session session) {
		for (Session other : batchAddLocks.keySet()) {
			if (other != session) {
				// A holder without a profile is shown with an empty user name.
				String user = other.getSysUserProfile() == null ? "" : other.getSysUserProfile().getName();
				return new DTOCode(other.getObjectID(), user, other.getWorkstationCode());
			}
		}
		return null;
	}

	/**
	 * Marks the session as running the import process of the business unit; the manager clears
	 * the mark (unregisterImportProcessForBusinessUnit).
	 */
	public void registerImportProcessForBusinessUnit(Session session, long businessUnitID) {
		// The mark is stored on the session itself.
		session.setLockedImportBusinessUnitID(businessUnitID);
	}
}
