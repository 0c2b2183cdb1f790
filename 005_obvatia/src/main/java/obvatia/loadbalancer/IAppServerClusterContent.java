package obvatia.loadbalancer;

/**
 * An application server as member of its cluster.
 */
public interface IAppServerClusterContent extends IApplicationServer {
}
