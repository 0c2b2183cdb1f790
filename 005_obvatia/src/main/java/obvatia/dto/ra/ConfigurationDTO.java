package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

public class ConfigurationDTO implements Serializable {

    private List<ConfigurationDetailDTO> configurationDetailList;

    public void setConfigurationDetailList(List<ConfigurationDetailDTO> configurationDetailList) {
        this.configurationDetailList = configurationDetailList;
    }
}
