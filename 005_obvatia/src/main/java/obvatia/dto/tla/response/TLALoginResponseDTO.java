/*
 * Login result sent to the client. It holds an error code, the system user and full user name, a
 * map of system settings and a version string. It also holds the local print server's host, port
 * and protocol, and two flags for which reports are available. Only errorCode and systemSettings
 * have getters. Jackson serializes every private field through field visibility, so the JSON
 * property names follow the field names.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLALoginResponseDTO implements Serializable {

    private String errorCode;
    private String systemUser;
    private String fullUserName;
    /**
     * getSystemSettings returns the same map reference that was set, not a copy. Callers share one
     * map with this object.
     */
    private Map<String, String> systemSettings;
    /**
     * The JSON key follows this spelling, so clients must use abssoluteVersion exactly as written.
     */
    private String abssoluteVersion;
    private String localPrintServerHost;
    /**
     * Primitive int, so a port that is never set reads as 0 rather than being absent.
     */
    private int localPrintServerPort;
    private String localPrintServerProtocol;
    private boolean hasConsignmentNoteReport;
    private boolean hasBillOfLadingReport;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }

    public void setFullUserName(String fullUserName) {
        this.fullUserName = fullUserName;
    }

    public Map<String, String> getSystemSettings() {
        return systemSettings;
    }

    public void setSystemSettings(Map<String, String> systemSettings) {
        this.systemSettings = systemSettings;
    }

    public void setAbssoluteVersion(String abssoluteVersion) {
        this.abssoluteVersion = abssoluteVersion;
    }

    public void setLocalPrintServerHost(String localPrintServerHost) {
        this.localPrintServerHost = localPrintServerHost;
    }

    public void setLocalPrintServerPort(int localPrintServerPort) {
        this.localPrintServerPort = localPrintServerPort;
    }

    public void setLocalPrintServerProtocol(String localPrintServerProtocol) {
        this.localPrintServerProtocol = localPrintServerProtocol;
    }

    public void setHasConsignmentNoteReport(boolean hasConsignmentNoteReport) {
        this.hasConsignmentNoteReport = hasConsignmentNoteReport;
    }

    public void setHasBillOfLadingReport(boolean hasBillOfLadingReport) {
        this.hasBillOfLadingReport = hasBillOfLadingReport;
    }
}
