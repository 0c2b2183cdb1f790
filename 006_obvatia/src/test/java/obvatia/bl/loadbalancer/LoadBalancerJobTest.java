/*
 * Runs against the shared started JobServer. It stores a second application server and a cluster
 * whose master is that server, then asks twice, each time in its own server session, for this
 * server to become master of the cluster. The first attempt passes -1 where the failed master's ID
 * goes and is refused. The second passes the stored master's ID and succeeds, after which the load
 * balancer names this server's own application server as the cluster's master.
 */
package obvatia.bl.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.session.AppServerConfig;

import org.junit.jupiter.api.Test;

/**
 * Failover between two servers of one cluster on one database: a server takes the master role
 * from another only once it has seen that master fail.
 */
class LoadBalancerJobTest {

	@Test
	void masterIsTakenOverOnlyFromAFailedMaster() throws Exception {
		JobServer server = JobServer.get();
		ApplicationServer other = new ApplicationServer();
		other.setServerName("LBJT-OTHER");
		other.setServerPort(1);
		server.inServerSession(mgr -> mgr.createOrStoreApplicationServer(other, "LBJT"));
		AppServerCluster cluster = new AppServerCluster();
		cluster.setCode("LBJT");
		cluster.setMasterApplicationServer(other);
		server.inServerSession(mgr -> mgr.genericCreate(cluster));
		AppServerConfig config = server.bean(AppServerConfig.class);
		// Read once the cluster has been created; the same ID is passed twice to each takeover
		// call below.
		long id = cluster.getID();

		// With -1 the stored master, the other server, is still in place, so the attempt answers
		// false.
		assertFalse(server.<Boolean>inServerSession(mgr -> mgr.tryToBecomeMaster(id, id, -1, config.getHostNameUpperCase(), config.getPortNumber())));
		assertTrue(server.<Boolean>inServerSession(mgr -> mgr.tryToBecomeMaster(id, id, other.getID(), config.getHostNameUpperCase(), config.getPortNumber())));
		// The configured server itself, not the other one, is now master.
		assertEquals(config.getApplicationServer().getID(), server.bean(LoadBalancerMgr.class).getMasterInCluster(id, null).getID());
	}
}
