package obvatia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;

/**
 * Values that server objects shared by all sessions keep per session, under their class and a
 * name. Without a current session (a process the server runs itself) the values are kept per
 * thread. The values of a session go when the session is gone.
 */
public final class SessionCache {

	/**
	 * Weak keys let a session's values go once the session is unreachable. A value that refers to
	 * its own session keeps the entry alive.
	 */
	private static final Map<Session, Map<String, Object>> PER_SESSION = new WeakHashMap<>();
	/**
	 * Values of server-run processes stay with the thread until removed, also across tasks on a
	 * pooled thread.
	 */
	private static final ThreadLocal<Map<String, Object>> PER_THREAD = ThreadLocal.withInitial(HashMap::new);

	private SessionCache() {
	}

	private static Map<String, Object> variables() {
		Session session = ServerSessionMgr.getCurrentSession();
		if (session == null) {
			return PER_THREAD.get();
		}
		// A session's map is made on first use, inside the caller's lock on PER_SESSION.
		return PER_SESSION.computeIfAbsent(session, s -> new HashMap<>());
	}

	private static String key(Class<?> owner, String name) {
		// E.g. SessionCache.class and "x" give "obvatia.util.SessionCache.x", so two owners can
		// use the same name.
		return owner.getName() + "." + name;
	}

	/**
	 * Keeps the value; null removes it.
	 */
	public static void setSessionVariable(Class<?> owner, String name, Object value) {
		// WeakHashMap is not synchronized; all access goes through this one lock.
		synchronized (PER_SESSION) {
			if (value == null) {
				variables().remove(key(owner, name));
			} else {
				variables().put(key(owner, name), value);
			}
		}
	}

	public static void removeSessionVariable(Class<?> owner, String name) {
		setSessionVariable(owner, name, null);
	}

	/**
	 * The value, of whatever type the caller keeps under the name.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSessionVariable(Class<?> owner, String name) {
		synchronized (PER_SESSION) {
			// Unchecked: a wrong T fails with ClassCastException where the caller assigns the
			// result.
			return (T) variables().get(key(owner, name));
		}
	}

	/**
	 * The value, or the default when none is kept.
	 */
	public static <T> T getSessionVariable(Class<?> owner, String name, T defaultValue) {
		T value = getSessionVariable(owner, name);
		// Null is never stored, so null here means nothing is kept and the default is returned.
		return value == null ? defaultValue : value;
	}
}
