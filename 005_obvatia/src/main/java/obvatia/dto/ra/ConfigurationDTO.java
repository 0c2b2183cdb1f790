/*
 * Holds one configuration entry (code, value and int type) with an optional list of detail
 * entries, for JSON through Jackson.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

/**
 * Field visibility ANY lets Jackson read and write the private fields directly, so
 * configurationDetailList is serialized even though it has no getter.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ConfigurationDTO implements Serializable {

    private List<ConfigurationDetailDTO> configurationDetailList;

    private String code;
    private String value;
    private int type;
    public void setConfigurationDetailList(List<ConfigurationDetailDTO> configurationDetailList) {
        this.configurationDetailList = configurationDetailList;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    /**
     * Sets the three scalar values; the detail list stays null until setConfigurationDetailList is
     * called.
     */
    public ConfigurationDTO(String code, String value, int type) {
        this.code = code;
        this.value = value;
        this.type = type;
    }
}
