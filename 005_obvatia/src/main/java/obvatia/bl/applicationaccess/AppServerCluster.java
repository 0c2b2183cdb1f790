/*
 * Describes a cluster of application servers: a code, a master ApplicationServer and the member
 * list as AppServerClusterContent entries. Members point back to their cluster through their own
 * field, but nothing here keeps the two sides in step.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.util.List;

public class AppServerCluster extends PersistentObject {

	/**
	 * Typed as a plain ApplicationServer, so the master need not be one of the listed members.
	 */
	private ApplicationServer masterApplicationServer;
	private String code;
	private List<AppServerClusterContent> allApplicationServers;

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

	public void setCode(String code) {
		this.code = code;
	}

	public List<AppServerClusterContent> getAllApplicationServers() {
		return allApplicationServers;
	}

	public void setAllApplicationServers(List<AppServerClusterContent> allApplicationServers) {
		this.allApplicationServers = allApplicationServers;
	}
}
