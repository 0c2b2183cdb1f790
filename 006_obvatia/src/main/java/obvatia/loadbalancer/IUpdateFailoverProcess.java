package obvatia.loadbalancer;

/**
 * The worker that keeps the failover records of the plant processes this server runs.
 */
public interface IUpdateFailoverProcess {

	/**
	 * The process's failover record is kept up to date from now on.
	 */
	void addService(IPlantProcess pp);

	void removeService(IPlantProcess pp);

	void stopUpdate();
}
