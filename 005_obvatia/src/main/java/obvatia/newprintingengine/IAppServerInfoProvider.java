package obvatia.newprintingengine;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

/**
 * What the application server tells about itself: its address, the report servers its clients
 * print on, and its dialogs. Clients reach it without a session.
 */
public interface IAppServerInfoProvider {

	/**
	 * @return the report server clusters with their report servers, by cluster ID
	 */
	Map<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException;

	String getHostNameUpperCase();

	/**
	 * Unlike getRMIDiagnosticsPort, this port and the host name are given without any exception
	 * being declared.
	 */
	int getPortNumber();

	/**
	 * Can fail with ServerArchipelException, so callers must handle that, unlike for
	 * getPortNumber.
	 */
	int getRMIDiagnosticsPort() throws ServerArchipelException;

	/**
	 * @return the dialogs as stored in the database
	 */
	List<Dialogs> getDbCachedDialogs() throws ServerArchipelException;
}
