package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class AppServerCluster extends PersistentObject {

	private ApplicationServer masterApplicationServer;
	private String code;

	public AppServerCluster() {
		this(-1);
	}

	public AppServerCluster(long id) {
		super(id);
	}

	public ApplicationServer getMasterApplicationServer() {
		return masterApplicationServer;
	}

	public void setMasterApplicationServer(ApplicationServer masterApplicationServer) {
		this.masterApplicationServer = masterApplicationServer;
	}

	public String getCode() {
		return code;
	}
}
