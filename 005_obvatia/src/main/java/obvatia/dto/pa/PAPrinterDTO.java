/*
 * Describes how a workstation prints for a dialog: business unit, a local print server's id,
 * hostname and web port, report name, a preview flag and an int delNotePrintAndProcess setting.
 * Only the workstation code has a getter. Jackson writes everything from the private fields.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PAPrinterDTO implements Serializable {

    private String workstationCode;
    private int delNotePrintAndProcess;
    private String businessUnitCode;
    private long localPrintServerID;
    private String hostname;
    /**
     * A String rather than an int, so the port is stored and sent as text and is not
     * range-checked.
     */
    private String webSrvPort;
    private String dialogCode;
    private String reportName;
    private boolean preview;

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }

    public void setDelNotePrintAndProcess(int delNotePrintAndProcess) {
        this.delNotePrintAndProcess = delNotePrintAndProcess;
    }

    public void setBusinessUnitCode(String businessUnitCode) {
        this.businessUnitCode = businessUnitCode;
    }

    public void setLocalPrintServerID(long localPrintServerID) {
        this.localPrintServerID = localPrintServerID;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setWebSrvPort(String webSrvPort) {
        this.webSrvPort = webSrvPort;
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
