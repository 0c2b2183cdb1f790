package obvatia.dto.ra;

import java.io.Serializable;

public class ConfigurationDetailDTO implements Serializable {

    private String propertyName;
    private String propertyValue;

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
