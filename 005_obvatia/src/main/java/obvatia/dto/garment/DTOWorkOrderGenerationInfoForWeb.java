package obvatia.dto.garment;

import java.io.Serializable;

public class DTOWorkOrderGenerationInfoForWeb implements Serializable {
}
