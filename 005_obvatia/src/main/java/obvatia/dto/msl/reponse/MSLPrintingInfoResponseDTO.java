/*
 * Holds what is needed to send a report to a printer: the host name and port of a web service, the
 * printer, dialog and report names, and a preview flag. Values are set one by one, and Jackson
 * writes them from the private fields because there are no getters.
 */
package obvatia.dto.msl.reponse;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MSLPrintingInfoResponseDTO implements Serializable {

    private String wsCode;
    private String buCode;
    private String hostName;
    private String webSrvPort;
    private String printerName;
    private String dialogCode;
    private String reportName;
    private boolean preview;

    public void setWsCode(String wsCode) {
        this.wsCode = wsCode;
    }

    public void setBuCode(String buCode) {
        this.buCode = buCode;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * The port is kept as a String, so no numeric check happens here.
     */
    public void setWebSrvPort(String webSrvPort) {
        this.webSrvPort = webSrvPort;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setDialogCode(String dialogCode) {
        this.dialogCode = dialogCode;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }
}
