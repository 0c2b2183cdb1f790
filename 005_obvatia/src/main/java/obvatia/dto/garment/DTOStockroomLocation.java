package obvatia.dto.garment;

import java.io.Serializable;

public class DTOStockroomLocation implements Serializable {
}
