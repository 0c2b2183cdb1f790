package obvatia.newprintingengine;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What the report server offers to run reports for the application server and its clients. The
 * report server binds it in its RMI registry under BINDING_NAME.
 */
public interface IReportExportServer extends Remote {

	/**
	 * The report server and PrintingEngineManager.connectReportServer must use this same name, or
	 * every lookup fails with NotBoundException. Each remote call may throw RemoteException when
	 * the report server cannot be reached.
	 */
	String BINDING_NAME = "ReportExportServer";

	/**
	 * Runs the report and writes its output in the given format ("PDF") to the export folder of
	 * the report.
	 *
	 * @param workstationCode the workstation the report is run for, null for none
	 * @return the path of the file written
	 */
	String exportReport(ReportEngineNew report, String workstationCode, String format) throws RemoteException;

	/**
	 * As exportReport.
	 *
	 * @return the number of pages of the output
	 */
	int exportReportAndReturnPageCount(ReportEngineNew report, String workstationCode, String format) throws RemoteException;

	/**
	 * Runs the report and prints it on the printer of the report (the default printer when it
	 * names none), as many copies as it asks for.
	 */
	void printReport(ReportEngineNew report, String workstationCode) throws RemoteException;
}
