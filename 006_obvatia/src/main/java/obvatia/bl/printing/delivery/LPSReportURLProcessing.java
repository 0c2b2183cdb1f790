/*
 * Looks up the business unit's language and stores the one report parameter under a new report run
 * ID. It then sets both on a ReportEngineNew and lets the shared PrintingEngineManager fill in the
 * URL for the workstation's cluster. Every failure is rethrown with a PrintingStatusCode name as
 * the message, in this order: language, cluster, report server.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.spring.IABSInjectable;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Builds the report server URL of a delivery document printed through the local print server,
 * in the language of the business unit and on the workstation's report server cluster.
 * Failures carry a PrintingStatusCode name as their message (NOLANGUAGE, FAILEDCLUSTER, FAILEDREPORTSRV).
 */
@Service
public class LPSReportURLProcessing implements MethodObject, IABSInjectable {

    private PDLanguage pdLanguage;

    private PDWorkstation pdWorkstation;

    public String getReportURL(String reportName, String buCode, String wsCode, ReportParam parameter) throws ServerArchipelException {
        Language language = pdLanguage.getLanguageForBusinessUnitCode(buCode);
        if (language == null) {
            // The status code name must be the message, because calculateResponse compares the
            // exception message with the PrintingStatusCode names to choose the error code.
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language for Business Unit code: " + buCode);
        }
        List<ReportParam> parameters = new ArrayList<>();
        parameters.add(parameter);
        // ReportParamCreator stores the parameter list, here holding only the given one. The
        // report receives just the returned run ID, in the {?PARAM_REPORT_RUN_ID} field below.
        long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);
        ReportEngineNew ren = new ReportEngineNew(reportName);
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        Workstation workstation = new Workstation();
        workstation.setCode(wsCode);
        try {
            // Any ServerArchipelException from this lookup is replaced by one carrying
            // FAILEDCLUSTER, which calculateResponse turns into the general ERROR code.
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(wsCode));
        } catch (ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + wsCode);
        }
        // PrintingEngineManager is one shared instance whose workstation and cluster are set
        // before each URL request. Holding its lock keeps another thread from swapping them
        // between these calls and setReportURL.
        synchronized (PrintingEngineManager.getInstance()) {
            PrintingEngineManager.getInstance().setWorkstationCode(workstation);
            PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
            try {
                PrintingEngineManager.getInstance().setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF, ren);
            } catch (Exception ex) {
                // FAILEDREPORTSRV also ends as the general ERROR code in calculateResponse; the
                // cause's message is kept in the text.
                throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage());
            }
        }
        // setReportURL has stored the URL on ren, so it can be read after the lock is released.
        return ren.getReportURL();
    }
}
