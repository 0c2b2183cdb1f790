package obvatia.util;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts and stops the SNMP reporting of a program: the reporting task of an agent type (the
 * class the type names) runs on a timer once a minute.
 */
public final class ABSSnmpUtils {

	private static final Logger logger = LogManager.getLogger();
	private static final long PERIOD_MS = 60_000L;
	private static final Map<AbsSnmpAgentType, TimerTask> TASKS = new EnumMap<>(AbsSnmpAgentType.class);

	private ABSSnmpUtils() {
	}

	/**
	 * Makes the reporting task of the type with the arguments (the constructor of the task class
	 * that takes them) and runs it on a new timer.
	 *
	 * @return the timer, or null when the task cannot be made
	 */
	public static Timer createAndScheduleSNMPTimer(AbsSnmpAgentType type, Object[] initArgs) {
		TimerTask task;
		try {
			// The class named by the type must extend TimerTask. Otherwise the ClassCastException
			// gives null.
			task = (TimerTask) findConstructor(Class.forName(type.getClazz()), initArgs).newInstance(initArgs);
		} catch (ReflectiveOperationException | ClassCastException e) {
			logger.error("Cannot start the SNMP reporting of " + type.getDescription(), e);
			return null;
		}
		synchronized (TASKS) {
			// Only the latest task of a type is kept, and that is the one stopSNMPAgent cancels.
			TASKS.put(type, task);
		}
		// A daemon thread, so the timer does not keep the JVM running.
		Timer timer = new Timer("SNMP-" + type.name(), true);
		// The first run is at once. At a fixed rate, runs that start late are caught up.
		timer.scheduleAtFixedRate(task, 0L, PERIOD_MS);
		return timer;
	}

	private static Constructor<?> findConstructor(Class<?> taskClass, Object[] args) throws NoSuchMethodException {
		// getConstructors is in no set order; the first one that fits is used.
		for (Constructor<?> constructor : taskClass.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			if (types.length != args.length) {
				continue;
			}
			boolean fits = true;
			for (int i = 0; i < types.length && fits; i++) {
				// A null fits any object parameter. A boxed value never fits a primitive
				// parameter, because isInstance is false for primitive classes.
				fits = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
			}
			if (fits) {
				return constructor;
			}
		}
		throw new NoSuchMethodException(taskClass.getName() + " has no constructor for the arguments");
	}

	/**
	 * Stops the reporting task of the type.
	 */
	public static void stopSNMPAgent(AbsSnmpAgentType type) {
		TimerTask task;
		synchronized (TASKS) {
			task = TASKS.remove(type);
		}
		if (task != null) {
			// Cancels the task only. The timer and its thread stay with the caller of
			// createAndScheduleSNMPTimer.
			task.cancel();
		}
	}
}
