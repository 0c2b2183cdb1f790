/*
 * Holds a view-scoped diagnostics form: three include options, for webserver logs, an
 * executed-transactions log and screen recording, plus a running flag. init puts a
 * "userInDiagnosticsForm" session flag and destroy removes it, so the flag lasts only while this
 * view lives. Status text comes from a resource bundle. Start is allowed only when not running and
 * webserver logs or screen recording is chosen. The transactions-log option stays on only
 * alongside webserver logs.
 */
package obvatia.x.model;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

@Named
@ViewScoped
public class DiagnosticsForm extends GenericForm<PersistentObject> {

    /**
     * Transient, so it is not serialized with the bean and can come back null;
     * getDiagnosticsStatus reloads it in that case.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WebClientX_General_Res");

    /**
     * Defaults to true, so canStartDiagnostics is already true on a fresh form.
     */
    private boolean includeWebserverLogs = true;
    private boolean includeExecutedTransactionsLog;
    private boolean includeScreenRecording;

    private boolean diagnosticsRunning;

    @PostConstruct
    public void init() {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        facesContext.getExternalContext().getSessionMap().put("userInDiagnosticsForm", true);
    }

    public boolean isIncludeWebserverLogs() {
        return includeWebserverLogs;
    }

    public void setIncludeWebserverLogs(boolean includeWebserverLogs) {
        this.includeWebserverLogs = includeWebserverLogs;
    }

    public boolean isIncludeExecutedTransactionsLog() {
        return includeExecutedTransactionsLog;
    }

    public void setIncludeExecutedTransactionsLog(boolean includeExecutedTransactionsLog) {
        this.includeExecutedTransactionsLog = includeExecutedTransactionsLog;
    }

    public boolean isIncludeScreenRecording() {
        return includeScreenRecording;
    }

    public void setIncludeScreenRecording(boolean includeScreenRecording) {
        this.includeScreenRecording = includeScreenRecording;
    }

    @Override
    public IWebDialog getLicenseDialogCode() {
        //No license attached to the diagnostic form
        return null;
    }

    @PreDestroy
    public void destroy() {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        facesContext.getExternalContext().getSessionMap().remove("userInDiagnosticsForm");
    }

    public String getDiagnosticsStatus() {
        if (res == null) {
            res = ABSResourceBundle.getBundle("WebClientX_General_Res");
        }
        return diagnosticsRunning ? res.getString("txtStatusStarted") : res.getString("txtStatusNotRunning");
    }

    public boolean isDiagnosticsRunning() {
        return diagnosticsRunning;
    }

    public void setDiagnosticsRunning(boolean isDiagnosticsRunning) {
        // The info message appears only when false is passed, webserver logs are included and the
        // JVM logging config property is unset or empty; the flag is assigned either way.
        if (ABSStringUtils.isEmpty(System.getProperty("java.util.logging.config.file"))
                && !isDiagnosticsRunning
                && this.includeWebserverLogs) {
            Utils.addGeneralInfoMessage("WebClientX_General_Res", "msgMissingProperty");
        }
        this.diagnosticsRunning = isDiagnosticsRunning;
    }

    public boolean canStartDiagnostics() {
        // Example: not running, webserver logs off and recording on gives true; the transactions
        // log alone never enables a start.
        return !this.diagnosticsRunning && (this.includeWebserverLogs || this.includeScreenRecording);
    }

    public void updateTransacLogValue() {
        // Clears the transactions-log option when webserver logs are off (false and true gives
        // false); with logs on it keeps its value.
        this.includeExecutedTransactionsLog = this.includeWebserverLogs && this.includeExecutedTransactionsLog;
    }
}
