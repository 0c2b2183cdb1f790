/*
 * Logs the Faces lifecycle phase id at warn level both before and after every phase, but only when
 * the DEBUG constant is true. With it false, as here, both callbacks do nothing.
 */
package obvatia.uhfmonitor.listener;

import obvatia.uhfmonitor.util.UhfMonitorLogger;

import jakarta.faces.event.PhaseEvent;
import jakarta.faces.event.PhaseId;
import jakarta.faces.event.PhaseListener;

public class DebugLifeCycleListener implements PhaseListener {

	/**
	 * Compile-time switch for both callbacks; set it to true to trace each phase of each request.
	 */
	private  static final boolean DEBUG = false;
	private UhfMonitorLogger logger;

	public DebugLifeCycleListener() {
		logger = new UhfMonitorLogger(getClass());
	}

	@Override
	public PhaseId getPhaseId() {
		return PhaseId.ANY_PHASE;
	}

	@Override
	public void beforePhase(PhaseEvent event) {
		if (DEBUG) {
			logger.warn("PHASE: " + event.getPhaseId().toString());
		}
	}

	@Override
	public void afterPhase(PhaseEvent event) {
		if (DEBUG) {
			logger.warn("PHASE: " + event.getPhaseId().toString());
		}
	}
}
