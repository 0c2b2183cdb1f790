package obvatia.loadbalancer;

/**
 * A worker of the load balancer that runs until asked to stop.
 */
public interface IStoppableThread {

	boolean isShouldStop();

	/**
	 * True makes the worker end the next time it checks the flag.
	 */
	void setShouldStop(boolean shouldStop);
}
