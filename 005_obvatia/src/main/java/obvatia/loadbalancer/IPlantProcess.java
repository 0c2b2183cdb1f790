package obvatia.loadbalancer;

/**
 * A plant process as the load balancers of a cluster pass it between their servers.
 */
public interface IPlantProcess {

	/**
	 * The only member, so a plant process is told apart by its ID alone.
	 */
	long getID();
}
