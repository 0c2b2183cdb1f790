/*
 * Persistent group of report servers with a description, a report type, active and default flags
 * and a roundRobin value. The server list and each server's own cluster reference are set
 * separately, so nothing here keeps them in step.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class ReportServerCluster extends PersistentObject {

	/**
	 * Stored by reference and null until set, so changes a caller makes to the list it passed in
	 * show up here.
	 */
	private ArrayList<ReportServer> allReportServers;
	private String description;
	private int reportType;
	private boolean active;
	private boolean defaultServerCluster;

	/**
	 * Only stored and returned; this class picks no server from it.
	 */
	private int roundRobin;
	public ReportServerCluster() {
		this(-1);
	}

	public ReportServerCluster(long id) {
		super(id);
	}

	public ArrayList<ReportServer> getAllReportServers() {
		return allReportServers;
	}

	public void setAllReportServers(ArrayList<ReportServer> allReportServers) {
		this.allReportServers = allReportServers;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setDefaultServerCluster(boolean defaultServerCluster) {
		this.defaultServerCluster = defaultServerCluster;
	}

	public int getReportType() {
		return reportType;
	}

	public boolean isDefaultServerCluster() {
		return defaultServerCluster;
	}

	public void setRoundRobin(int roundRobin) {
		this.roundRobin = roundRobin;
	}

	public String getDescription() {
		return description;
	}

	public boolean isActive() {
		return active;
	}

	public int getRoundRobin() {
		return roundRobin;
	}
}
