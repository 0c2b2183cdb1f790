/*
 * Builds the PDF URL for the soil reception ticket report. The business unit code is resolved to a
 * language, and the weighing transaction ID is turned into a report run ID. Both are set as
 * parameters on a new ReportEngineNew. Under a lock on the shared PrintingEngineManager, the
 * workstation's report server cluster is loaded and the manager is told to fill in the export URL.
 * Each failure is raised as a ServerArchipelException whose message is a PrintingStatusCode name
 * (NOLANGUAGE, FAILEDCLUSTER or FAILEDREPORTSRV), so callers can switch on it.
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
import obvatia.rest.printing.dtos.LPSSoilReceptionTicketDTO;
import obvatia.spring.IABSInjectable;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"LoggingSimilarMessage", "LoggingStringFormat"})
public class SoilReceptionTicketPrintingProcessing implements MethodObject, IABSInjectable {

    private PDLanguage pdLanguage;

    private PDWorkstation pdWorkstation;

    protected final Logger logger = LogManager.getLogger();

    public String getPDFForSoilReceptionTicket(LPSSoilReceptionTicketDTO dto) throws ServerArchipelException {
        List<ReportParam> parameters = getReportParameters(dto);
        return getReportURL(dto, parameters);
    }

    private String getReportURL(LPSSoilReceptionTicketDTO dto, List<ReportParam> parameters) throws ServerArchipelException {
        // The language is resolved first, so a business unit without a language fails with
        // NOLANGUAGE before any report parameters are created.
        Language language = getLanguage(dto.getBuCode());
        // The parameter list is turned into a run ID, which the report receives as
        // PARAM_REPORT_RUN_ID next to the raw transaction ID.
        long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);
        ReportEngineNew ren = new ReportEngineNew("SoilReceptionTicket.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_WEIGHINGTRANSACTION_ID}", String.valueOf(dto.getWeighingTransactionID()));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        Workstation workstation = getWorkstation(dto.getWsCode());
        PrintingEngineManager manager = PrintingEngineManager.getInstance();
        // The manager is one shared instance. Its workstation and cluster are set and then read by
        // setReportURL, so the lock stops another thread from changing them between these calls.
        synchronized (manager) {
            manager.setWorkstationCode(workstation);
            manager.setWorkstationCluster(workstation.getReportServerCluster());
            try {
                // report server type of the local print server
                manager.setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF, ren);
            } catch (Exception ex) {
                logger.info("An exception occurred while trying to get the URL for soil reception ticket: {}", ex.getMessage(), ex);
                // Whatever went wrong is reported as FAILEDREPORTSRV. The original text goes only
                // into the second argument and the log.
                throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage());
            }
        }
        // The URL is stored on this call's own engine object, so it can be read outside the lock.
        return ren.getReportURL();
    }

    // The list holds exactly one parameter, built from the weighing transaction ID.
    private static List<ReportParam> getReportParameters(LPSSoilReceptionTicketDTO dto) {
        List<ReportParam> parameters = new ArrayList<>();
        ReportParam reportParam = new ReportParam(dto.getWeighingTransactionID());
        parameters.add(reportParam);
        return parameters;
    }

    // The workstation is built from its code plus the cluster looked up for that code. A lookup
    // failure is replaced by FAILEDCLUSTER, and the original detail is kept only in the log.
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

    private Language getLanguage(String businessUnitCode) throws ServerArchipelException {
        Language language = pdLanguage.getLanguageForBusinessUnitCode(businessUnitCode);
        // A null from the lookup is the only case treated as "no language"; the returned Language
        // is passed on unchecked.
        if (language == null) {
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language for Business Unit code: " + businessUnitCode);
        } else return language;
    }

}
