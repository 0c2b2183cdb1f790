package obvatia.dto.pwb;

import java.io.Serializable;

public class DTOResidentialItemScan implements Serializable {
}
