package obvatia.dto.ra;

import java.io.Serializable;

public class UniqueIdConfigurationDTO implements Serializable {

}
