package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.loadbalancer.LoadBalancerMgr;

import java.sql.Timestamp;

/**
 * The master's worker that checks every WAIT_MILLI_SECONDS that the servers of the cluster still
 * run the plant processes given to them, and restarts the processes of those that stopped.
 */
public class MonitorSlaveForProcessExecution implements IStoppableThread, Runnable {

	public static final int WAIT_MILLI_SECONDS = 30000;
	/** Earlier than any time a process can be seen running. */
	public static final Timestamp MIN_TIMESTAMP = new Timestamp(0);

	private final IMasterAppServer loadBalancerMaster;
	private final Object monitor = new Object();
	private volatile boolean shouldStop = false;

	public MonitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster) {
		this.loadBalancerMaster = loadBalancerMaster;
	}

	@Override
	public void run() {
		loadBalancerMaster.debug("MonitorSlaveForProcessExecution-START");
		LoadBalancerMgr loadBalancerMgr = Main.getBean(LoadBalancerMgr.class);
		// Runs once, before the first check round.
		loadBalancerMgr.initializeMonitorSlaveForProcessExecution(loadBalancerMaster);
		// The monitor is held for the whole loop; wait releases it, so stop() blocks while a check
		// runs.
		synchronized (monitor) {
			while (!shouldStop) {
				loadBalancerMgr.monitorSlaveForProcessExecution(loadBalancerMaster, this);
				try {
					// A stop during the check skips the wait.
					if (!shouldStop) {
						monitor.wait(WAIT_MILLI_SECONDS);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the loop with the interrupt flag restored.
					Thread.currentThread().interrupt();
					shouldStop = true;
				}
			}
		}
		loadBalancerMaster.debug("MonitorSlaveForProcessExecution-END");
	}

	public void stop() {
		// Set before the notify so the woken loop ends.
		shouldStop = true;
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}

	@Override
	public boolean isShouldStop() {
		return shouldStop;
	}

	@Override
	public void setShouldStop(boolean shouldStop) {
		// Without a notify the worker ends only after its current wait, up to 30 s.
		this.shouldStop = shouldStop;
	}
}
