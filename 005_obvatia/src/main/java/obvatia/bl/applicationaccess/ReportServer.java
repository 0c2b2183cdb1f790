/*
 * Persistent record of one report server, holding a reference to its cluster. Setting the cluster
 * does not add this server to that cluster's allReportServers list.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ReportServer extends PersistentObject {

	private ReportServerCluster reportServerCluster;

	public ReportServer() {
		this(-1);
	}

	public ReportServer(long id) {
		super(id);
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}
}
