package obvatia.dto.eca;

import java.io.Serializable;

public class LPSSettingsDTO implements Serializable {

}
