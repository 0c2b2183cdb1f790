/*
 * Runs on its own thread as the master's failover-table worker. It opens a dummy server session,
 * initializes the failover master record, and then passes control to
 * LoadBalancerMgr.processUpdateForFailoverMaster together with this object. Through that object
 * the callee reaches the shared monitor and shouldStop flag, which stop() sets under the monitor
 * before notifying it. A stop request deletes the cluster's failover master record. A restart
 * request makes the thread poll the database every 30 seconds until it answers, then restart the
 * load balancer service.
 */
package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

public class UpdateFailoverMaster implements IUpdateFailoverMaster, Runnable {

	public static final int WAIT_MILLI_SECONDS = 30000;
	
	private final Object monitor = new Object();
	private boolean shouldStop = false;
	private IMasterAppServer loadBalancerMaster;
	
	/**
	 * Looked up once per instance, when it is constructed.
	 */
	private ServerSessionMgr serverSessionMgr = Main.getBean(ServerSessionMgr.class);
	private ServerLoadBalancer serverLoadBalancer = Main.getBean(ServerLoadBalancer.class);
	private AppServerConfig appServerConfig = Main.getBean(AppServerConfig.class);
	
	public UpdateFailoverMaster(IMasterAppServer loadBalancerMaster) {
		this.loadBalancerMaster = loadBalancerMaster;
	}
	
	@Override
	public void run() {
		boolean needsRestart = false;
		try {
			// Tranzakciok miatt: Fontos, mert igy lesz nyitot adatbazis-kapcsolat,
			// van beallitva UserSession objektum:
			ServerSessionMgr.startSession(serverSessionMgr.createDummySession(null));

			long actualApplicationServerId = appServerConfig.getApplicationServer().getID();
			long appServerClusterId = loadBalancerMaster.getAppServerClusterId();

			try {
				Main.getBean(LoadBalancerMgr.class).initializeFailoverMaster(actualApplicationServerId,
						appServerClusterId, loadBalancerMaster);
			} catch (ServerArchipelException e) {
				// A failed initialization is only logged; the update processing below still runs.
				loadBalancerMaster.log (e);
			}

			ApplicationServer actualApplicationServer = new ApplicationServer(actualApplicationServerId);
			AppServerCluster appServerCluster = new AppServerCluster(appServerClusterId);

			// Holds the monitor for the whole update run; the callee gets this object and can
			// reach the same monitor through getMonitor.
			synchronized (monitor) {
				try {
					needsRestart = Main.getBean(LoadBalancerMgr.class).processUpdateForFailoverMaster(
							actualApplicationServerId, appServerClusterId, actualApplicationServer,
							appServerCluster, loadBalancerMaster, this);
				} catch (Exception e) {
					// Any exception sets both flags, so the failover master record is deleted and
					// a restart follows.
					needsRestart = true;
					shouldStop = true;
					loadBalancerMaster.log(e, "LoadBalancingDebug: Exception in processUpdateForFailoverMaster. Server should restart.");
				}
			}
			if (shouldStop) {
				Main.getBean(LoadBalancerMgr.class).deleteFailOverMasterRecordForCurrentCluster(
						appServerClusterId, loadBalancerMaster);
			}
		} finally {
			// The session ends before the restart loop, so the database test and the restart run
			// outside it.
			ServerSessionMgr.endSession();
			if(needsRestart) {
				loadBalancerMaster.debug("\n UpdateFailoverMaster restarting loadbalancing");

				boolean restarting = true;
				boolean interrupted = false;
				while(restarting) {
					//adatbazis kapcsolat ellenorzese
					try {
						Main.getBean(ServerMgr.class).testDatabaseConnection();
						restarting = false;
					}catch (Exception ex) {
						loadBalancerMaster.debug(" UpdateFailoverMaster restarting error " + ex.getMessage());
						synchronized (monitor) {
							try {
								// Waiting releases the monitor, and a stop() notify can wake it
								// early. The loop only ends once the database test succeeds,
								// though, so it keeps retrying even after an interrupt.
								monitor.wait(WAIT_MILLI_SECONDS);
							} catch (InterruptedException e) {
								interrupted = true;
							}
						}
					}
				}
				if (interrupted) {
					// The interrupt flag is restored only after the database is reachable again,
					// just before the restart.
					Thread.currentThread().interrupt();
				}
				serverLoadBalancer.reStartLoadBalancerService(true);
			}
		}
	}
	
	public void stop() {
		synchronized (monitor) {
			shouldStop = true;
			monitor.notify();
		}
	}
	
	public void setLoadBalancerMaster(IMasterAppServer loadBalancerMaster) {
		this.loadBalancerMaster = loadBalancerMaster;
	}

	@Override
	public Object getMonitor() {
		return monitor;
	}

	@Override
	public boolean isShouldStop() {
		return shouldStop;
	}

	@Override
	public void setShouldStop(boolean shouldStop) {
		this.shouldStop = shouldStop;
	}

}
