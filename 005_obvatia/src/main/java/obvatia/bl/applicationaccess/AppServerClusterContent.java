/*
 * A cluster member: an ApplicationServer, with its name, key and port, that also implements
 * IAppServerClusterContent and adds a current status number and a link to its AppServerCluster.
 */
package obvatia.bl.applicationaccess;

import obvatia.loadbalancer.IAppServerClusterContent;

public class AppServerClusterContent extends ApplicationServer implements IAppServerClusterContent {

	/**
	 * An int status whose values are not interpreted in this class.
	 */
	private int actualStatus;
	private AppServerCluster appServerCluster;

	public AppServerClusterContent() {
		this(-1);
	}

	public AppServerClusterContent(long id) {
		super(id);
	}

	public int getActualStatus() {
		return actualStatus;
	}

	public void setActualStatus(int actualStatus) {
		this.actualStatus = actualStatus;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}
}
