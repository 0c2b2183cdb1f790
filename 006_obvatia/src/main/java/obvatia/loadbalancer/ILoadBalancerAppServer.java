package obvatia.loadbalancer;

/**
 * A load balancer of an application server, writing to the load balancing log.
 */
public interface ILoadBalancerAppServer {

	void debug(String message);

	void log(String message);

	void log(Exception e);

	/**
	 * Logs the exception together with a message saying what failed.
	 */
	void log(Exception e, String message);
}
