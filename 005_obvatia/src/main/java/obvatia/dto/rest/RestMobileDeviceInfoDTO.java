/*
 * Receives a mobile device's login data over REST: device UUID, business unit, plant, app code and
 * version, system user and password. It can also turn them into the DTOMobileDeviceInfo a login
 * takes.
 */
package obvatia.dto.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import java.io.Serializable;

import obvatia.dto.DTOMobileDeviceInfo;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RestMobileDeviceInfoDTO implements Serializable {

    private String uuid;
    private String businessUnitCode;
    private String plantCode;
    private String appCode;
    private String appVersion;
    private String systemUser;
    private String password;

    public String getUuid() {
        return uuid;
    }

    public String getBusinessUnitCode() {
        return businessUnitCode;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getSystemUser() {
        return systemUser;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The device information the login of a mobile user takes; the device's UUID is its code.
     */
    @JsonIgnore
    public DTOMobileDeviceInfo getMobileDeviceInfo() {
        // Builds a new object on every call in the order app code, version, user, password, plant,
        // uuid and business unit, with -1L as the last argument; @JsonIgnore keeps this derived
        // value out of JSON.
        return new DTOMobileDeviceInfo(appCode, appVersion, systemUser, password, plantCode, uuid, businessUnitCode, -1L);
    }
}
