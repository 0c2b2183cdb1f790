/*
 * Response to a system-user request. It holds an error code, a left-handed operation flag, a
 * string map of system settings, a customerUNF flag, a list of plant departments, an
 * abssoluteVersion string, and a system user name with its password. Getters exist only for
 * errorCode, systemSettings, systemUser and password. The other fields are set-only but are still
 * serialized because field visibility is ANY.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Map;
import java.util.ArrayList;
import obvatia.dto.DTOCode;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPASystemUserResponseDTO implements Serializable {

    private String errorCode;
    private boolean leftHandedOperation;
    private Map<String, String> systemSettings;
    private boolean customerUNF;
    /**
     * Typed as ArrayList rather than List, so setPlantDepartments accepts only an ArrayList or a
     * subclass of it.
     */
    private ArrayList<DTOCode> plantDepartments;
    private String abssoluteVersion;
    private String systemUser;
    private String password;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setLeftHandedOperation(boolean leftHandedOperation) {
        this.leftHandedOperation = leftHandedOperation;
    }

    /**
     * Returns the stored map itself, not a copy, so changes the caller makes to it change this
     * response.
     */
    public Map<String, String> getSystemSettings() {
        return systemSettings;
    }

    public void setSystemSettings(Map<String, String> systemSettings) {
        this.systemSettings = systemSettings;
    }

    public void setCustomerUNF(boolean customerUNF) {
        this.customerUNF = customerUNF;
    }

    public void setPlantDepartments(ArrayList<DTOCode> plantDepartments) {
        this.plantDepartments = plantDepartments;
    }

    public void setAbssoluteVersion(String abssoluteVersion) {
        this.abssoluteVersion = abssoluteVersion;
    }

    public String getSystemUser() {
        return systemUser;
    }

    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
