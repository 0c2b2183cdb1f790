package obvatia.dto.garment;

import java.io.Serializable;

public class DTOWearer implements Serializable {
}
