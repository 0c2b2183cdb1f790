package obvatia.dto.garment;

import java.io.Serializable;

public class DTOShipmentListLineORPack implements Serializable {
}
