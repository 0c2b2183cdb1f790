package obvatia.loadbalancer;

/**
 * What the servers of a cluster tell each other at each heartbeat: the status of the sender;
 * no status when the sender has no load balancer running.
 */
public interface IHeartBeat {

	/**
	 * Null when the sender runs no load balancer, so check for null before use.
	 */
	ApplicationServerStatus getStatus();

	void setStatus(ApplicationServerStatus status);
}
