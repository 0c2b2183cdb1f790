package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class AppServerClusterContent extends PersistentObject {

	private int actualStatus;
	private String serverName;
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

	public String getServerName() {
		return serverName;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}
}
