/*
 * Identifies the sender of a request: mobile user, plant code, device code, app version and
 * password, each with a getter and a setter. The download, mark-routes-as-exported and upload
 * requests extend it, so every one of them carries these five fields.
 */
package obvatia.dto.ra.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RAGeneralRequestDTO implements Serializable {

    private String mobileUser;
    private String plantCode;
    private String mobileDeviceCode;
    private String appVersion;
    private String password;

    public String getMobileUser() {
        return mobileUser;
    }

    public void setMobileUser(String mobileUser) {
        this.mobileUser = mobileUser;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public String getMobileDeviceCode() {
        return mobileDeviceCode;
    }

    public void setMobileDeviceCode(String mobileDeviceCode) {
        this.mobileDeviceCode = mobileDeviceCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
