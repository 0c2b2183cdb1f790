/*
 * Builds the PDF URL for a fixed test report that takes no report parameters. Only the workstation
 * code from the DTO is used. Its report server cluster is loaded, and then, under a lock on the
 * shared PrintingEngineManager, the manager is set to that workstation and cluster and fills in
 * the report's export URL. Failures come out as a ServerArchipelException whose message is
 * FAILEDCLUSTER or FAILEDREPORTSRV.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.rest.printing.dtos.LPSBasicDTO;
import obvatia.spring.IABSInjectable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"LoggingSimilarMessage", "LoggingStringFormat"})
public class TestReportForLPSPrintingProcessing implements MethodObject, IABSInjectable {

    private PDWorkstation pdWorkstation;

    protected final Logger logger = LogManager.getLogger();

    public String getPDFForTestReportForLPS(LPSBasicDTO dto) throws ServerArchipelException {
        return getReportURL(dto);
    }

    private String getReportURL(LPSBasicDTO dto) throws ServerArchipelException {
        ReportEngineNew ren = new ReportEngineNew("TestReportForLPS.rpt");
        // The cluster lookup happens before the lock is taken, so a workstation failure never
        // holds the shared manager.
        Workstation workstation = getWorkstation(dto.getWsCode());
        // The workstation and cluster settings on the manager are read by setReportURL, so all
        // three calls must run under the same lock.
        synchronized (PrintingEngineManager.getInstance()) {
            PrintingEngineManager.getInstance().setWorkstationCode(workstation);
            PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
            try {
                // report server type of the local print server
                PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF, ren);
            } catch (Exception ex) {
                logger.info("An exception occurred while trying to get the URL for test report for Local Print Server: {}", ex.getMessage(), ex);
                // Any exception from the report server becomes FAILEDREPORTSRV, with the original
                // message appended as the reason.
                throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage());
            }
        }
        // The URL is read from this call's own engine object after the lock is released.
        return ren.getReportURL();
    }

    // Wraps a lookup error in FAILEDCLUSTER so callers can tell a cluster problem from a report
    // server problem.
    private Workstation getWorkstation(String workstationCode) throws ServerArchipelException {
        Workstation workstation = new Workstation();
        workstation.setCode(workstationCode);
        try {
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstation.getCode()));
            return workstation;
        } catch (ServerArchipelException ex) {
            logger.info("An exception occurred while trying to get the report server cluster for workstation code {}: {}", workstation.getCode(), ex.getMessage(), ex);
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + workstation.getCode());
        }
    }

}
