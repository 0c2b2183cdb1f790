package obvatia.loadbalancer;

/**
 * The master's worker that keeps the failover-master record; its monitor is held while it updates.
 */
public interface IUpdateFailoverMaster extends IStoppableThread {

	/**
	 * Synchronize on this object to keep out of the worker's update.
	 */
	Object getMonitor();
}
