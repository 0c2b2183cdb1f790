package obvatia.dto.garment;

import java.io.Serializable;

public class DTOPurchaseOrderPriorityInfo implements Serializable {
}
