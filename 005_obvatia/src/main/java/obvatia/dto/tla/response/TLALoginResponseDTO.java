package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLALoginResponseDTO implements Serializable {

    private String errorCode;
    private String systemUser;
    private String fullUserName;
    private Map<String, String> systemSettings;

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
}
