/*
 * Persistent link between one ApplicationServer and one AppServerCluster, stored and returned
 * through plain accessors with no checks. The no-argument constructor passes ID -1 to
 * PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class FailOverMaster extends PersistentObject {

	private ApplicationServer applicationServer;
	private AppServerCluster appServerCluster;

	public FailOverMaster() {
		this(-1);
	}

	public FailOverMaster(long id) {
		super(id);
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}
}
